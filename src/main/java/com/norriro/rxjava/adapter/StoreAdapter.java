/*
 * A ListView-style adapter over a JSONArray of stores, showing each store's name and address. It
 * starts with no data, and setData replaces the whole array and redraws.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norriro.rxjava.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAdapter extends BaseAdapter {
	
	private JSONArray mData;
	private LayoutInflater mInflater;
	
	public StoreAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so the adapter can be attached before setData is
		// called.
		return mData == null ? 0 : mData.length();
	}
	@Override
	public Object getItem(int position) {
		if (mData != null) {
			try {
				return mData.get(position);
			} catch (JSONException e) {
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (mData != null) {
			try {
				// Uses the row's "id" field. It returns 0 when there is no data, the entry is not
				// an object, or the field is missing.
				return mData.getJSONObject(position).getLong("id");
			} catch (JSONException e) {
			}
		}
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call; convertView is not reused.
		View view = mInflater.inflate(R.layout.store_item, null);
		try {
			JSONObject obj = mData.getJSONObject(position);
			TextView textView = (TextView)view.findViewById(R.id.name);
			textView.setText(obj.getString("name"));
			textView = (TextView)view.findViewById(R.id.address);
			textView.setText(obj.getString("address"));
		} catch (JSONException e) {
		}
		return view;
	}

	/**
	 * The array is kept by reference, not copied, so later changes to it show after the next
	 * notify.
	 */
	public void setData(JSONArray data) {
		mData = data;
		notifyDataSetChanged();
	}
}
