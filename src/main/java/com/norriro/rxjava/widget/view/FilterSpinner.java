/*
 * Offers a labelled filter choice over a JSONArray whose items carry "name" and "key". It tracks a
 * pending index, mSelected, which is shown in the value text, and a committed index, mValue. Both
 * start at 0. commitSelected makes the pending choice final, reset reverts the pending choice to
 * the committed one and redisplays it, and getValue returns the committed item's "key".
 */
package com.norriro.rxjava.widget.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriro.rxjava.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSpinner extends LinearLayout {

    private String mKey;
    private TextView mTv;
    private int mValue;
    private int mSelected;
    private JSONArray mItems;

    public FilterSpinner(Context context, String key, String label, JSONArray items) {
        super(context);
        mKey = key;
        mItems = items;
        View v = LayoutInflater.from(context).inflate(R.layout.filter_spinner, this);
        TextView tv = (TextView) v.findViewById(R.id.label);
        tv.setText(label);
        // The value text stays empty until setSelected or reset shows an item name.
        mTv = (TextView) v.findViewById(R.id.value);
    }

    public void commitSelected() {
        mValue = mSelected;
    }

    public void reset() {
        mSelected = mValue;
        try {
            JSONObject obj = mItems.getJSONObject(mSelected);
            // An index out of range or an item without "name" leaves the old text, but the index
            // has already changed.
            mTv.setText(obj.getString("name"));
        } catch (JSONException e) {

        }
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        String v = null;
        try {
            // Returns null when the committed index is out of range or the item has no "key".
            v = mItems.getJSONObject(mValue).getString("key");
        } catch (JSONException e) {
        }
        return v;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        // The index is stored before the lookup, so a bad index is still kept as the pending
        // choice.
        mSelected = selected;
        try {
            JSONObject obj = mItems.getJSONObject(selected);
            mTv.setText(obj.getString("name"));
        } catch (JSONException e) {

        }
    }

}
