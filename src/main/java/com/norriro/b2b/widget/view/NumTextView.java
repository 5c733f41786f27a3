/*
 * A quantity stepper: an editable number field between minus and plus buttons. Typing and button
 * presses both end in setText, and one TextWatcher then turns the text into a clamped integer,
 * writes it back, and updates the button images. When the accepted value changes, the watcher
 * notifies the OnTextChangeListener with the new and previous values after a 500 ms delay. mValue
 * holds the last accepted value, and reset arms mReset so the next programmatic change is taken
 * without a callback.
 */
package com.norriro.b2b.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norriro.b2b.R;
import com.norriro.b2b.listener.OnTextChangeListener;
import com.norriro.b2b.util.StringUtils;

import java.util.regex.Pattern;

/**
 * 数字显示控件
 */
public class NumTextView extends LinearLayout implements View.OnClickListener {

    private EditText mTv;
    /**
     * mValue is the last value the watcher accepted; it is the baseline for spotting a change and
     * the old value sent to the listener.
     */
    private int mMax, mValue, mStep;
    private boolean mIsNullable;
    /**
     * When set, the watcher accepts the next changed value without notifying and then clears the
     * flag.
     */
    private boolean mReset;
    private OnTextChangeListener mOnTextChangeListener;
    private Handler mHandler;
    /**
     * mRunnable is the pending delayed notification; mHandler is created on the first one.
     */
    private Runnable mRunnable;

    private class TextChangeRunnable implements Runnable {
        private String mText;

        private TextChangeRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            // Reads the value when it fires, so after a burst of edits the listener gets the final
            // value, paired with the value held before the latest edit.
            mOnTextChangeListener.onTextChange(NumTextView.this, "" + getValue(), mText);
        }
    }

    public NumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.num_view, this);
        this.setFocusableInTouchMode(true);
        mStep = 1;
        mTv = (EditText) findViewById(R.id.text);
        final ImageView minusBtn = (ImageView) findViewById(R.id.minusBtn);
        final ImageView plusBtn = (ImageView) findViewById(R.id.plusBtn);
        minusBtn.setOnClickListener(this);
        plusBtn.setOnClickListener(this);
        mTv.setSelectAllOnFocus(true);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.numTextAttr);
        // Attribute 0 caps the value (default Integer.MAX_VALUE); a max of 0 turns off both
        // clamping and the plus-button limit.
        mMax = attributes.getInteger(0, Integer.MAX_VALUE);
        mValue = 1;
        mIsNullable = attributes.getBoolean(1, true);
        mTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = mTv.getText().toString().trim();
                // Detached so the setText below does not re-enter this callback; it is attached
                // again at the end.
                mTv.removeTextChangedListener(this);
                boolean isBlank = StringUtils.isBlank(text);

                if (!StringUtils.isNotBlank(text) && mIsNullable) {
                    // 清空时取消尚未发出的变更通知
                    if (mHandler != null && mRunnable != null) {
                        mHandler.removeCallbacks(mRunnable);
                    }
                } else {
                    // Blank text when not nullable parses to 1, and non-digit text when nullable
                    // parses to 0.
                    Integer value = getValue();
                    mTv.removeTextChangedListener(this);
                    //判断当前数量
                    if (mMax > 0) {
                        if (mMax < value) {
                            value = mMax;
                        }
                        if (value == mMax) {
                            plusBtn.setImageResource(R.drawable.plus_unable);
                        } else {
                            plusBtn.setImageResource(R.drawable.plus_enable);
                        }
                    }
                    // Minus shows as disabled at or below one step, which matches onClick, where
                    // the value never drops under mStep.
                    if (value > mStep) {
                        minusBtn.setImageResource(R.drawable.minus_enable);
                    } else {
                        minusBtn.setImageResource(R.drawable.minus_unable);
                    }
                    text = value.toString();
                    mTv.setText(text);
                    mTv.setSelection(text.length());
                    // Blank text has just become the default 1, and selecting it lets the next
                    // keystroke replace it.
                    if (isBlank && !mIsNullable) {
                        mTv.setSelection(0, text.length());
                    }
                    if (mValue != value) {
                        if (mOnTextChangeListener != null) {
                            if (mReset) {
                                mReset = false;
                            } else {
                                // 延迟通知，连续输入时只回调一次
                                if (mHandler == null) {
                                    mHandler = new Handler();
                                } else if (mRunnable != null) {
                                    mHandler.removeCallbacks(mRunnable);
                                }
                                // Carries the value before this change; any pending notification
                                // was removed above, so a burst yields one callback 500 ms after
                                // the last edit.
                                mRunnable = new TextChangeRunnable("" + mValue);
                                mHandler.postDelayed(mRunnable, 500);
                            }
                        }
                        mValue = value;
                    }
                }
                mTv.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }

    public void setMax(int max) {
        mMax = max;
    }

    /**
     * Digits-only text is parsed and capped at Integer.MAX_VALUE, so "3000000000" gives
     * 2147483647; empty or other text gives 0 when nullable and 1 otherwise.
     */
    public int getValue() {
        Integer value = 1;
        final String text = mTv.getText().toString().trim();
        if (Pattern.matches("^\\d+$", text)) {
            Long num;
            try {
                num = Long.valueOf(text);
            } catch (NumberFormatException e) {
                // More digits than a long holds.
                num = Long.MAX_VALUE;
            }
            if (num > Integer.MAX_VALUE) {
                value = Integer.MAX_VALUE;
            } else {
                value = Integer.valueOf(text);
            }
        } else if (mIsNullable) {
            return 0;
        }
        return value;
    }

    public void setValue(int num) {
        mTv.setText("" + num);
    }

    public void reset(int num) {
        // Arms the flag only when num differs from mValue, the case in which the watcher would
        // otherwise notify.
        mReset = mValue != num;
        mTv.setText("" + num);
    }

    public void reset() {
        // The text goes back to mValue, so the watcher sees a change (and would notify) only when
        // a lowered maximum clamps it. Armed otherwise, the flag would swallow the next real edit.
        mReset = mMax > 0 && mValue > mMax;
        mTv.setText("" + mValue);
    }

    public void setStep(int step) {
        mStep = step;
    }

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener) {
        mOnTextChangeListener = onTextChangeListener;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.minusBtn:
                // Steps down but never below mStep: with step 5, 12 becomes 7 and 3 becomes 5.
                int minus = getValue();
                if (minus > mStep) {
                    minus -= mStep;
                }
                if (minus < mStep) {
                    minus = mStep;
                }
                mTv.setText("" + minus);
                break;
            case R.id.plusBtn:
                int plus = getValue();
                // At the maximum no step is added and the value stays; the watcher clamps anything
                // above it.
                if (mMax == 0 || plus < mMax) {
                    plus += mStep;
                    plus = (plus / mStep) * mStep;
                }
                mTv.setText("" + plus);
                break;
        }
    }

    @Override
    public boolean callOnClick() {
        // Forwards programmatic clicks to the text field rather than to this layout.
        return mTv.callOnClick();
    }
}
