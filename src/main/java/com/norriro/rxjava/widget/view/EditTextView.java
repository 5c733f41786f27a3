/*
 * Wraps an EditText in a panel whose background, icon, length limit, input type, hint and
 * select-on-focus come from the textAttr styled attributes. A clean button is visible only while
 * the field has focus and text. Every text change is forwarded to an optional
 * OnTextChangeListener. When focus leaves, isValid picks a password, phone or email check from the
 * input type, and any message it returns is shown as the EditText error unless setDoValid(false)
 * was called. The other public methods pass through to the inner EditText.
 */
package com.norriro.rxjava.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.OnTextChangeListener;
import com.norriro.rxjava.util.PasswordUtil;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.util.VerifyUtils;

public class EditTextView extends RelativeLayout {

    private EditText mEditText;
    private OnTextChangeListener mOnTextChangeListener;
    /**
     * Starts true; setDoValid turns off the automatic error shown on focus loss.
     */
    private boolean mDoValid;
    /**
     * Clears the text by default; setCleanClickListener replaces that behaviour.
     */
    private ImageView mCleanBtn;

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_text, this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.textAttr);
        int background = typedArray.getResourceId(R.styleable.textAttr_textPanelBackground, 0);
        if (background > 0) {
            View textComp = findViewById(R.id.textComp);
            textComp.setBackgroundResource(background);
        }
        mDoValid = true;
        mEditText = (EditText) findViewById(R.id.text);
        mCleanBtn = (ImageView) findViewById(R.id.cleanBtn);
        mCleanBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });
        mEditText.setFocusable(true);
        int icon = typedArray.getResourceId(R.styleable.textAttr_textPanelIcon, 0);
        if (icon > 0) {
            ImageView imageView = (ImageView) findViewById(R.id.icon);
            imageView.setImageResource(icon);
            imageView.setVisibility(View.VISIBLE);
            // With an icon shown, the text padding is removed so the text sits next to the icon.
            mEditText.setPadding(0, 0, 0, 0);
        }
        boolean focusSelect = typedArray.getBoolean(R.styleable.textAttr_textSelectAll, false);
        mEditText.setSelectAllOnFocus(focusSelect);
        // The default of -1, or any value of 0 or less, adds no length filter. A positive value
        // replaces any filters set before.
        int maxLength = typedArray.getInt(R.styleable.textAttr_textMaxLength, -1);
        if (maxLength > 0) {
            InputFilter filter = new InputFilter.LengthFilter(maxLength);
            mEditText.setFilters(new InputFilter[]{filter});
        }

        // The textType attribute is a raw InputType value, and isValid compares it exactly, so
        // extra flags send a field past every validation case.
        mEditText.setInputType(typedArray.getInt(R.styleable.textAttr_textType,
                InputType.TYPE_CLASS_TEXT));
        mEditText.setHint(typedArray.getResourceId(R.styleable.textAttr_textHint, R.string.blank));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Needs focus as well as text, so setValue on an unfocused field does not show the
                // button.
                if (s.length() > 0 && mEditText.isFocused()) {
                    mCleanBtn.setVisibility(View.VISIBLE);
                } else {
                    mCleanBtn.setVisibility(View.GONE);
                }
                if (mOnTextChangeListener != null) {
                    // The listener receives this whole view, not the text; callers read the text
                    // with getValue.
                    mOnTextChangeListener.onTextChange(EditTextView.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving the field shows its validation error, unless setDoValid(false).
                    String tip = isValid();
                    if (mDoValid && tip != null) {
                        setError(tip);
                    }
                    mCleanBtn.setVisibility(View.GONE);
                } else if (StringUtils.isNotBlank(getValue())) {
                    mCleanBtn.setVisibility(View.VISIBLE);
                } else {
                    mCleanBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    public String getValue() {
        return mEditText.getText().toString().trim();
    }

    public void setValue(String val) {
        mEditText.setText(val);
    }

    /**
     * Returns an error message, or null when the value passes. Null also comes back for any input
     * type outside the three exact combinations, for example TYPE_CLASS_NUMBER.
     */
    public String isValid() {
        String tip = null;
        switch (mEditText.getInputType()) {
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD:
                tip = PasswordUtil.validPwd(getValue(), getContext());
                break;
            case InputType.TYPE_CLASS_PHONE:
                tip = VerifyUtils.verifyMobile(getValue(), false, getContext());
                break;
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                if (!VerifyUtils.verifyEmail(getValue(), false)) {
                    tip = getContext().getString(R.string.error_email);
                }
                break;
        }
        return tip;
    }

    /**
     * Only the display changes: true shows plain text and false masks it. The input type stays the
     * same, so isValid still applies the same check.
     */
    public void changeInputType(boolean isClear) {
        if (isClear) {
            mEditText
                    .setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
        } else {
            mEditText
                    .setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
        }
    }

    public void setImeOptions(int imeOptions) {
        mEditText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(
            TextView.OnEditorActionListener listener) {
        mEditText.setOnEditorActionListener(listener);
    }

    /**
     * Affects only the error shown on focus loss; callers can still call isValid and setError
     * themselves.
     */
    public void setDoValid(boolean doValid) {
        mDoValid = doValid;
    }

    public void setError(String error) {
        mEditText.setError(error);
    }

    public void setOnTextChangeListener(
            OnTextChangeListener onTextChangeListener) {
        mOnTextChangeListener = onTextChangeListener;
    }

    public void focus() {
        mEditText.requestFocus();
    }

    /**
     * Replaces the default listener, so the field is no longer cleared unless the new listener
     * does it.
     */
    public void setCleanClickListener(OnClickListener listener) {
        mCleanBtn.setOnClickListener(listener);
    }
}
