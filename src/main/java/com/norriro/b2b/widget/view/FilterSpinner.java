/*
 * Labelled filter control that keeps two indices into parallel arrays. One is a pending selection
 * shown in the value label; the other is a committed index whose mValues entry getValue returns.
 * setSelected moves the pending index, commitSelected copies it to the committed one, and reset
 * rolls the pending index back to the committed one.
 */
package com.norriro.b2b.widget.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriro.b2b.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FilterSpinner extends LinearLayout
{
    private String mKey;

    private String[] mValues;

    private JSONArray mNames;

    private int mSelected;

    /**
     * Starts at 0, so getValue returns mValues[0] until the first commit.
     */
    private int mValue;

    private TextView mTv;

    public FilterSpinner(Context context, String key, String name, String[] values, JSONArray names)
    {
        super(context);

        this.mKey = key;
        this.mValues = values;
        this.mNames = names;

        View root = LayoutInflater.from(context).inflate(R.layout.filter_spinner, this);
        TextView tv = (TextView) root.findViewById(R.id.label);
        tv.setText(name);
        mTv = (TextView) root.findViewById(R.id.value);
    }

    public void commitSelected()
    {
        mValue = mSelected;
    }

    public void reset()
    {
        this.mSelected = mValue;
        try
        {
            // A name index outside the JSON array is silently ignored, and the label keeps its old
            // text.
            mTv.setText(mNames.getString(mSelected));
        }
        catch (JSONException e)
        {
        }
    }

    public String getKey()
    {
        return mKey;
    }

    public String getValue()
    {
        return mValues[mValue];
    }

    public int getSelected()
    {
        return mSelected;
    }

    public void setSelected(int selected)
    {
        this.mSelected = selected;
        try
        {
            mTv.setText(mNames.getString(selected));
        }
        catch (JSONException e)
        {
        }
    }

}
