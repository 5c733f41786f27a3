/*
 * Shows a two-level category tree from a JSONArray of group objects, each with "id", "name" and,
 * once loaded, a "child" array of objects with their own "id" and "name". Children are loaded
 * lazily. A group without "child" reports one child row, and drawing that row asks
 * GoodsService.getCateList for the group's id through HpApi.subscribe, bound to the given
 * LifecycleProvider. The reply is stored into the same group object as "child", and
 * notifyDataSetChanged redraws the list so later calls count and bind the real children. JSON
 * errors are swallowed throughout, leaving defaults in place.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private JSONArray mData;
    private LifecycleProvider mProvider;

    public CategoryAdapter(Context mContext, JSONArray jsonArray, LifecycleProvider provider) {
        this.mContext = mContext;
        this.mData = jsonArray;
        this.mProvider = provider;
    }

    @Override
    public int getGroupCount() {
        return mData.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Defaults to 1 so a group whose "child" array is not there yet still shows one row, and
        // drawing that row in getChildView starts the load. A group with an empty "child" array
        // reports 0.
        int size = 1;
        try {
            size = mData.getJSONObject(groupPosition).getJSONArray("child").length();
        } catch (JSONException e) {
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        JSONObject obj = null;
        try {
            obj = mData.getJSONObject(groupPosition);
        } catch (JSONException e) {
        }

        return obj;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Stays null both for a group not yet loaded and for any JSON error, so callers must
        // handle a null child.
        JSONObject obj = null;
        try {
            JSONObject group = mData.getJSONObject(groupPosition);
            if (group.has("child")) {
                obj = group.getJSONArray("child").getJSONObject(childPosition);
            }
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public long getGroupId(int groupPosition) {
        Object group = getGroup(groupPosition);
        // Falls back to the position when the group has no numeric "id"; for example, group 3
        // without "id" gets id 3. Because hasStableIds returns true, these ids are taken as fixed
        // for the same row across data changes.
        long id = groupPosition;
        if (group != null) {
            try {
                id = ((JSONObject) group).getLong("id");
            } catch (JSONException e) {
            }
        }
        return id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Object child = getChild(groupPosition, childPosition);
        // Same fallback as getGroupId: an unloaded or id-less child gets its position as id.
        long id = childPosition;
        if (child != null) {
            try {
                id = ((JSONObject) child).getLong("id");
            } catch (JSONException e) {
            }
        }
        return id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so layout params on the root of cate_parent_item are
            // not applied. A recycled view is reused as is and only its text is replaced.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cate_parent_item, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.text);
        try {
            tv.setText(mData.getJSONObject(groupPosition).getString("name"));
        } catch (JSONException e) {
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cate_item, null);
        }
        try {
            final JSONObject group = mData.getJSONObject(groupPosition);
            if (!group.has("child")) {
                // Children not loaded yet: fetch them and refresh once they arrive
                GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
                // The callback writes into the captured group object, which is the instance held
                // inside mData, so getChildrenCount sees the new "child" array after
                // notifyDataSetChanged. The placeholder row itself gets no text.
                HpApi.subscribe(mProvider, goodsService.getCateList(null, group.getLong("id")),
                        new BaseObserver<JSONArray>() {
                            @Override
                            public void deal(JSONArray jsonArray) {
                                try {
                                    group.put("child", jsonArray);
                                } catch (JSONException e) {
                                }
                                notifyDataSetChanged();
                            }

                            @Override
                            protected Context getContext() {
                                return mContext;
                            }
                        });
            } else {
                // childPosition indexes the loaded array; a position past its end throws, and the
                // view keeps whatever text it had.
                JSONArray jArr = group.getJSONArray("child");

                TextView tv = (TextView) convertView.findViewById(R.id.text);
                tv.setText(jArr.getJSONObject(childPosition).getString("name"));
            }
        } catch (JSONException e) {
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
