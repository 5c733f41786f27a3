/*
 * Base list adapter that shows each object of a JSON array in rows built from one layout id.
 * getView gets a new or reused row through ViewHolder.getHolder and passes it to the subclass's
 * convert, which fills the controls for that position. A JSONException thrown by convert is
 * swallowed, and the row is returned in whatever state it reached. Callers grow the data with
 * addItem or addItems, and setIsClean decides whether addItems first drops the old entries.
 */
package com.norriro.b2b.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norriro.b2b.util.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用Adapter 
 */
abstract public class CommonAdapter extends BaseAdapter {
	protected Context mContext;
	protected JSONArray mData;
	protected int mLayoutId;
	private boolean mIsClean;

	public CommonAdapter(Context context, JSONArray data, int layoutId) {
		this.mContext = context;
		this.mData = data;
		this.mLayoutId = layoutId;
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public JSONObject getItem(int i) {
        JSONObject item = null;
        try {
            item = mData.getJSONObject(i);
        } catch (JSONException e) {
            // ignored
        }
        return item;
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.getHolder(mContext, convertView, mLayoutId, parent, position);
        try {
            convert(holder, position);
        } catch (JSONException e) {
            // ignored
        }
        return holder.getConvertView();
	}

	/**
	 * 将所有控件转换成可读数据
	 */
	abstract public void convert(ViewHolder helper, int position) throws JSONException;
	
	/**
	 * Neither add method calls notifyDataSetChanged; the caller must refresh the list afterwards.
	 */
	public void addItem(JSONObject data){
		mData.put(data);
	}
	
	public void addItems(JSONArray data){
		// With mIsClean set, each call replaces the data, so only the new batch remains; otherwise
		// the batch is appended.
		if(mIsClean){
			mData = new JSONArray();
		}
		for(int i = 0; i < data.length(); i++){
            try {
                // Entries that are not JSON objects are skipped one by one rather than aborting
                // the batch.
                mData.put(data.getJSONObject(i));
            } catch (JSONException e) {
                // ignored
            }
        }
	}

    public void setIsClean(boolean isClean){
        this.mIsClean = isClean;
    }

	public void switchLayout(int layoutId){
		mLayoutId = layoutId;
		// Refreshing makes getView run again, passing the new layout id to ViewHolder.getHolder.
		notifyDataSetChanged();
	}
}
