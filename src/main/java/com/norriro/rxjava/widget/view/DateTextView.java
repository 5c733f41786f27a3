/*
 * Provides a read-mostly date field. Tapping the text opens a DatePickerDialog set to the field's
 * current date, or to today when the field is blank, and the chosen date is written back as
 * year-MM-dd with zero padding. A clean button, shown only while the text is non-empty, empties
 * the field. The panel background and the hint come from the textAttr styled attributes.
 */
package com.norriro.rxjava.widget.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import java.util.Calendar;

/**
 * 自定义弹出式时间选择器
 *
 */
public class DateTextView extends RelativeLayout implements View.OnClickListener {

    /**
     * Holds the date string that getValue returns and that onClick parses back into picker values.
     */
    private EditText mTextView;
    /**
     * Created once with today's date and reused; onClick moves it to the field's date before each
     * show.
     */
    private DatePickerDialog mDatePickerDialog;

    public DateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.date_text_view, this);
        mTextView = (EditText) findViewById(R.id.text);
        final ImageView cleanBtn = (ImageView) findViewById(R.id.cleanBtn);
        mTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, typed or from the picker or from setValue, toggles the clean button,
                // so it tracks whether the text is empty.
                if (s.length() > 0) {
                    cleanBtn.setVisibility(View.VISIBLE);
                } else {
                    cleanBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mTextView.setOnClickListener(this);
        cleanBtn.setOnClickListener(this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.textAttr);
        int background = typedArray.getResourceId(R.styleable.textAttr_textPanelBackground, 0);
        // A resource id of 0 means the attribute was not given, so the layout's own background
        // stays.
        if (background > 0) {
            View textComp = findViewById(R.id.textComp);
            textComp.setBackgroundResource(background);
        }
        mTextView.setHint(typedArray.getResourceId(R.styleable.textAttr_textHint, R.string.blank));

        Calendar cal = Calendar.getInstance();
        mDatePickerDialog = new DatePickerDialog(
                context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month,
                                  int dayOfMonth) {
                // DatePicker months start at 0, so 1 is added before padding. Month 0 and day 5
                // become "-01-05".
                month += 1;
                String value = new StringBuilder().append(year).append("-")
                        .append(month > 9 ? month : "0" + month).append("-")
                        .append(dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth)
                        .toString();
                mTextView.setText(value);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text:
                int year, month, day;
                String value = getValue();
                if (StringUtils.isNotBlank(value)) {
                    // Parses the year-MM-dd form written by onDateSet. For example, "-03-09" gives
                    // month 2 and day 9, ready for updateDate's 0-based month.
                    String[] strs = value.split("-");
                    year = Integer.parseInt(strs[0]);
                    month = Integer.parseInt(strs[1]) - 1;
                    day = Integer.parseInt(strs[2]);
                } else {
                    Calendar cal = Calendar.getInstance();
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                }
                mDatePickerDialog.getDatePicker().updateDate(year, month, day);
                mDatePickerDialog.show();
                break;
            case R.id.cleanBtn:
                // Clearing the text fires the watcher, which hides the clean button again.
                mTextView.setText("");
                break;
        }

    }

    public String getValue() {
        return mTextView.getText().toString().trim();
    }

    public void setValue(String val) {
        mTextView.setText(val);
    }
}
