/*
 * Compound input field that wraps an EditText with an optional icon, a clear button and type-based
 * validation, set up from the textAttr styled attributes. Both the text watcher and the focus
 * listener drive the clear button, so it shows only while the field is focused and holds text.
 * Losing focus runs isValid. isValid picks a checker by the exact input type and shows the error
 * as a toast unless setDoValid(false) has turned that off.
 */
package com.norriro.b2b.widget.view;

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
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.listener.OnTextChangeListener;
import com.norriro.b2b.util.PasswordUtil;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.util.VerifyUtils;

public class EditTextView extends RelativeLayout
{
    private EditText mEditText;

    private ImageView mCleanBtn;

    private OnTextChangeListener mOnTextChangeListener;

    /**
     * When false, isValid neither toasts nor fails and always returns true.
     */
    private boolean mDoValid;

    public EditTextView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        LayoutInflater.from(context).inflate(R.layout.edit_text, this);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.textAttr);
        // Attributes are read by index into R.styleable.textAttr; index 5 is a drawable for the
        // textComp container and is skipped when it is 0 (unset).
        int borderRes = typedArray.getResourceId(5, 0);
        if (borderRes > 0)
        {
            View textComp = findViewById(R.id.textComp);
            textComp.setBackgroundResource(borderRes);
        }

        mDoValid = true;

        mEditText = (EditText) findViewById(R.id.text);
        mCleanBtn = (ImageView) findViewById(R.id.cleanBtn);
        mCleanBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mEditText.setText("");
            }
        });
        mEditText.setFocusable(true);
        int icon = typedArray.getResourceId(6, 0);
        if (icon > 0)
        {
            ImageView tv = (ImageView) findViewById(R.id.icon);
            tv.setImageResource(icon);
            tv.setVisibility(View.VISIBLE);
            // Padding is cleared only when an icon is set; without one the EditText keeps its
            // layout padding.
            mEditText.setPadding(0, 0, 0, 0);
        }
        boolean selectAll = typedArray.getBoolean(7, false);
        mEditText.setSelectAllOnFocus(selectAll);
        int maxLength = typedArray.getInt(4, -1);
        if (maxLength > 0)
        {
            // A maximum of 0 or less, including the -1 default, leaves the input length unlimited.
            mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        // Defaults to plain text; this stored type is what isValid switches on.
        mEditText.setInputType(typedArray.getInt(8, InputType.TYPE_CLASS_TEXT));
        mEditText.setHint(typedArray.getResourceId(0, R.string.blank));
        mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Focus is checked too, so setValue on an unfocused field does not reveal the
                // clear button.
                if (s.length() > 0 && mEditText.isFocused())
                {
                    mCleanBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    mCleanBtn.setVisibility(View.GONE);
                }

                if (mOnTextChangeListener != null)
                {
                    // Listeners receive the trimmed text rather than s, and always null as the
                    // third argument.
                    mOnTextChangeListener.onTextChange(EditTextView.this, getValue(), null);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // The result is ignored; the check runs here only for its toast.
                    isValid();
                    mCleanBtn.setVisibility(View.GONE);
                }
                else
                {
                    // isNotBlank also treats the literal text "null" as empty, so a field holding
                    // only that keeps the button hidden.
                    if (StringUtils.isNotBlank(getValue()))
                    {
                        mCleanBtn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCleanBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public String getValue()
    {
        return mEditText.getText().toString().trim();
    }

    public void setValue(String value)
    {
        mEditText.setText(value);
    }

    public void setEditable(boolean editable)
    {
        if (editable)
        {
            mEditText.setEnabled(true);
            // Re-enabling shows the clear button for non-blank text even when the field is not
            // focused.
            if (StringUtils.isNotBlank(getValue()))
            {
                mCleanBtn.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            mEditText.setEnabled(false);
            mCleanBtn.setVisibility(View.GONE);
        }
    }

    public boolean isValid()
    {
        boolean valid = false;
        String errorMsg = null;
        // Matches the exact type value only: a phone, email or password type combined with any
        // extra flag falls to default and is not checked.
        switch (mEditText.getInputType())
        {
        case InputType.TYPE_CLASS_PHONE:
            errorMsg = VerifyUtils.verifyMobile(getValue(), false, getContext());
            break;
        case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
            if (VerifyUtils.verifyEmail(getValue(), false))
            {
                errorMsg = getContext().getString(R.string.error_email);
            }
            break;
        case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD:
            // Password errors come from PasswordUtil.validPwd, which returns null when the
            // password passes.
            errorMsg = PasswordUtil.validPwd(getValue(), getContext());
            break;
        default:
            break;
        }

        // A blank message counts as valid, and so does any message while mDoValid is false.
        if (StringUtils.isNotBlank(errorMsg) && mDoValid)
        {
            HpApi.getInstance().toast(getContext(), errorMsg, Toast.LENGTH_SHORT);
        }
        else
        {
            valid = true;
        }

        return valid;
    }

    public void changeInputType(boolean clear)
    {
        if (clear)
        {
            // Only the display changes; the input type, and so the branch that isValid takes,
            // stays the same.
            mEditText.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
        }
        else
        {
            mEditText.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener)
    {
        this.mOnTextChangeListener = onTextChangeListener;
    }

    public void setImeOptions(int imeOptions)
    {
        mEditText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener)
    {
        mEditText.setOnEditorActionListener(onEditorActionListener);
    }

    public void setDoValid(boolean doValid)
    {
        this.mDoValid = doValid;
    }
}
