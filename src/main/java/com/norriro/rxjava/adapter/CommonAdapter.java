/*
 * Base list adapter that keeps its rows in a JSONArray and leaves the row layout and binding to
 * subclasses through getLayout and bindData. getView gets a holder from ViewHolder.getHolder using
 * the row layout and lets bindData fill it. A JSONException in binding is swallowed, and the
 * holder's view is returned anyway. Items can be appended one at a time or in bulk, or the whole
 * set can be replaced by an empty array.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norriro.rxjava.util.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * Protected so subclasses can read rows by position while binding.
     */
    protected JSONArray mData;

    public CommonAdapter(Context mContext, JSONArray jsonArray) {
        this.mContext = mContext;
        this.mData = jsonArray;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public CommonAdapter(Context mContext) {
        this.mData = new JSONArray();
        this.mContext = mContext;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mData.length();
    }

    @Override
    public Object getItem(int i) {
        Object obj = null;
        try {
            obj = mData.get(i);
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public long getItemId(int i) {
        // Rows without a numeric "id", and rows that are not objects, all get id 0, so several
        // rows can share it.
        long id = 0;
        try {
            id = mData.getJSONObject(i).getLong("id");
        } catch (JSONException e) {
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.getHolder(mContext, convertView, getLayout(), parent,
                position);
        try {
            bindData(holder, position);
        } catch (JSONException e) {
        }
        return holder.getConvertView();
    }

    public void addItem(JSONObject item) {
        // Does not call notifyDataSetChanged; the caller must refresh after adding, unlike
        // addItems.
        mData.put(item);
    }

    public void addItems(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            try {
                mData.put(items.get(i));
            } catch (JSONException e) {
            }
        }
        notifyDataSetChanged();
    }


    protected abstract void bindData(ViewHolder holder, int pos) throws JSONException;

    protected abstract int getLayout();

    public void clean(){
        // Swaps in a new array rather than emptying the old one, so an array passed to the
        // constructor is left unchanged.
        this.mData = new JSONArray();
        notifyDataSetChanged();
    }

    public Context getContext() {
        return this.mContext;
    }

    public String getString(int res, Object... args) {
        return mContext.getString(res, args);
    }
}
