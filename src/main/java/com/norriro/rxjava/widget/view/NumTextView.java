/*
 * Provides a quantity picker that inflates an EditText between minus and plus image buttons and
 * keeps the number a positive multiple of a step, capped by an optional maximum. Every text change
 * goes through one TextWatcher, whether typed, set by setValue or written by the buttons. That
 * watcher notifies an OnTextChangeListener, rounds and clamps the number, swaps the button icons
 * and rewrites the text when it changed. The buttons only add or remove one step, and the watcher
 * does the final rounding.
 */
package com.norriro.rxjava.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.OnTextChangeListener;
import com.norriro.rxjava.util.StringUtils;

import java.util.regex.Pattern;

public class NumTextView extends LinearLayout implements View.OnClickListener {
    private EditText mTv;
    private ImageView minusBtn;
    private ImageView plusBtn;
    private int mStep;
    /**
     * Defaults to Integer.MAX_VALUE when numMax is absent; a value of 0 or less disables clamping
     * in the watcher.
     */
    private int mMax;
    /**
     * Last value passed to the listener; it starts at 1, so text reading 1 raises no change event.
     */
    private int mValue;
    private OnTextChangeListener mOnTextChangeListener;

    public NumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.num_view, this);
        setFocusableInTouchMode(true);
        mStep = 1;
        mTv = (EditText) findViewById(R.id.text);
        minusBtn = (ImageView) findViewById(R.id.minusBtn);
        plusBtn = (ImageView) findViewById(R.id.plusBtn);
        minusBtn.setOnClickListener(this);
        plusBtn.setOnClickListener(this);

        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.numTextAttr);
        mMax = types.getInteger(R.styleable.numTextAttr_numMax, Integer.MAX_VALUE);

        mValue = 1;
        mTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTv.selectAll();
            }
        });
        mTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String num = s.toString().trim();
                // When an edit removes text and replaces at least as many characters as the
                // trimmed text holds, the text is reset to its trimmed form with the cursor at the
                // end.
                if (after == 0 && num.length() <= count) {
                    mTv.setText(num);
                    mTv.setSelection(num.length());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Integer num = getValue();
                // The listener runs before mValue is updated, so getValue gives it the new number
                // while mValue still holds the old one; unparsable text is ignored.
                if (num != null && mValue != num) {
                    if (mOnTextChangeListener != null) {
                        mOnTextChangeListener.onTextChange(NumTextView.this);
                    }
                    mValue = num;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                if (!StringUtils.isBlank(str)) {
                    // Read through getValue, so a number past the int range counts as
                    // Integer.MAX_VALUE.
                    Integer num = getValue();
                    // Rounds up to the next multiple of the step, and 0 becomes one step; with
                    // step 5, typing 7 gives (7/5+1)*5 = 10. The result stays within the int range.
                    if (num % mStep != 0 || num == 0) {
                        num = (int) Math.min((num / mStep + 1L) * mStep, Integer.MAX_VALUE);
                    }

                    // With step 5 and max 8, typing 7 rounds up to 10, is clamped to 8, and the
                    // plus icon turns disabled.
                    if (mMax > 0) {
                        if (mMax < num) num = mMax;
                        if (num == mMax) {
                            plusBtn.setImageResource(R.mipmap.plus_unable);
                        } else {
                            plusBtn.setImageResource(R.mipmap.plus_enable);
                        }
                    }

                    if (num > mStep) {
                        minusBtn.setImageResource(R.mipmap.minus_enable);
                    } else {
                        minusBtn.setImageResource(R.mipmap.minus_unable);
                    }
                    // Writing the text re-enters this watcher; the next pass finds the text equal
                    // to its number and stops.
                    if (!str.equals(num.toString())) {
                        str = num.toString();
                        mTv.setText(str);
                        mTv.setSelection(str.length());
                    }
                }
            }
        });
    }

    public void setMax(int max) {
        mMax = max;
        if (getValue() >= max) {
            plusBtn.setImageResource(R.mipmap.plus_unable);
        } else {
            plusBtn.setImageResource(R.mipmap.plus_enable);
        }
    }

    public Integer getValue() {
        Integer num = null;
        String str = mTv.getText().toString().trim();
        // Empty, signed or spaced text yields null; parsing as a Long first lets 3000000000 become
        // Integer.MAX_VALUE instead of overflowing.
        if (Pattern.matches("^\\d+$", str)) {
            Long l = Long.valueOf(str);
            if (l > Integer.MAX_VALUE) {
                num = Integer.MAX_VALUE;
            } else {
                num = Integer.valueOf(str);
            }
        }

        return num;
    }

    public void setValue(int v) {
        // The text passes through the watcher, so with step 5 a value of 7 shows as 10.
        mTv.setText(v + "");
    }

    public void setStep(int step) {
        // A step of 0 (no minimum purchase) counts in ones.
        mStep = step == 0 ? 1 : step;
        // Compares against the step as passed, not the adjusted mStep.
        if (getValue() <= step) {
            minusBtn.setImageResource(R.mipmap.minus_unable);
        } else {
            minusBtn.setImageResource(R.mipmap.minus_enable);
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener) {
        this.mOnTextChangeListener = onTextChangeListener;
    }

    @Override
    public void onClick(View v) {
        Integer val = getValue();
        if (val == null) {
            val = 0;
        }
        switch (v.getId()) {
            case R.id.minusBtn:
                // With step 5, 12 becomes 7, which the watcher rounds back up to 10; values at or
                // below one step become exactly one step.
                if (val > mStep) {
                    val = val - mStep;
                }
                if (val < mStep) val = mStep;
                mTv.setText(val + "");
                mTv.clearFocus();
                break;
            case R.id.plusBtn:
                // Here only a max of 0 means no cap; the sum is rounded down to a multiple of the
                // step, so 7 with step 5 becomes 12, then 10.
                if (mMax == 0 || val < mMax) {
                    val = val + mStep;
                }
                val = (val / mStep) * mStep;
                mTv.setText(val + "");
                mTv.clearFocus();
                break;
        }
    }

    public void focus() {
        mTv.requestFocus();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Replaces the select-all listener and makes the EditText unfocusable, so the number can
        // no longer be typed.
        mTv.setOnClickListener(l);
        mTv.setFocusable(false);
    }
}
