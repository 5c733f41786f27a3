/*
 * A ListView-style adapter over a JSONArray of supplies given at construction, showing each
 * entry's name. remove deletes an entry by its "id" and redraws.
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

public class SupplyAdapter extends BaseAdapter {
	
	private JSONArray mData;
	private LayoutInflater mInflater;
	
	public SupplyAdapter(Context context, JSONArray data) {
		mData = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// There is no null check, so the constructor must receive a non-null array.
		return mData.length();
	}
	@Override
	public Object getItem(int position) {
		try {
			return mData.get(position);
		} catch (JSONException e) {
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		try {
			return mData.getJSONObject(position).getLong("id");
		} catch (JSONException e) {
		}
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycles convertView when given one. The cast below assumes the root of supply_item is a
		// TextView.
		View view = convertView;
        if (view == null) {
        	view = mInflater.inflate(R.layout.supply_item, null);
        }
        TextView tv = (TextView)view;
		try {
			JSONObject obj = mData.getJSONObject(position);
			tv.setText(obj.getString("name"));
		} catch (JSONException e) {
		}
		return view;
	}
	
	//删除数据
	public boolean remove(long supplyId) {
		for (int i = 0; i < mData.length(); i++) {
			try {
				// Entries that are not objects or lack an "id" are skipped. Only the first match
				// is removed and reported as true; no match returns false.
				if (mData.getJSONObject(i).getLong("id") == supplyId) {
					mData.remove(i);
					notifyDataSetChanged();
					return true;
				}
			} catch (JSONException e) {
			}
		}
		return false;
	}
	
}
