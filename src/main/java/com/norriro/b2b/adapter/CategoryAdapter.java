/*
 * Backs an expandable category list with a JSON array of group objects, reading each group's
 * "name", "id" and optional "child" array. A group without "child" reports a single child row.
 * When getChildView draws that row, it asks CategoryTask for the group's sub-categories, stores
 * the returned array under "child" on that same group object, and calls notifyDataSetChanged so
 * counts and rows are read again. The constructor keeps the caller's array reference, so fetched
 * children also appear in the caller's data. Every JSONException is swallowed, and the method
 * returns its default or null instead.
 */
package com.norriro.b2b.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norriro.b2b.R;
import com.norriro.b2b.task.CategoryTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to inflate row layouts and to construct CategoryTask.
     */
    private Context mContext;

    /**
     * Top-level groups; child arrays are added to these objects in place as they load.
     */
    private JSONArray mData;

    public CategoryAdapter(Context context, JSONArray data){
        mContext = context;
        mData = data;
    }

    @Override
    public int getGroupCount() {
        return mData.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Starts at 1 so a group whose children are not loaded yet still shows one placeholder
        // row; drawing that row is what starts the load.
        int length = 1;
        try {
            // Once "child" is stored, its real length replaces the default: an array of 4 gives 4,
            // and an empty array gives 0.
            length = mData.getJSONObject(groupPosition).getJSONArray("child").length();
        } catch (JSONException e) {
            // ignored
        }
        return length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Null when the position is out of range or not an object, because the exception is
        // swallowed.
        JSONObject group = null;
        try {
            group = mData.getJSONObject(groupPosition);
        } catch (JSONException e) {
            // ignored
        }
        return group;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try {
            JSONObject group = mData.getJSONObject(groupPosition);
            // For the placeholder row of an unloaded group this falls through and returns null.
            if(group.has("child")){
                return group.getJSONArray("child").getJSONObject(childPosition);
            }
        } catch (JSONException e) {
            // ignored
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        Object group = getGroup(groupPosition);
        // Falls back to the position when the group is missing or has no numeric "id"; for
        // example, group 2 without "id" gets id 2.
        long id = groupPosition;
        if(null != group){
            try {
                id = ((JSONObject)group).getLong("id");
            } catch (JSONException e) {
                // ignored
            }
        }
        return id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Object childObj = getChild(groupPosition, childPosition);
        // The placeholder row has no child object, so its id is its position, 0.
        long id = childPosition;
        if(null != childObj){
            try {
                id = ((JSONObject)childObj).getLong("id");
            } catch (JSONException e) {
                // ignored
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
        if(null == convertView){
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cate_parent_item, null);
        }
        TextView tv = (TextView)convertView.findViewById(R.id.text);
        try {
            tv.setText(mData.getJSONObject(groupPosition).getString("name"));
        } catch (JSONException e) {
            // ignored
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(null == convertView){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cate_item, null);
        }
        try {
            final JSONObject group = mData.getJSONObject(groupPosition);
            // No "child" key means this is the placeholder row, so the group's children are
            // requested instead of filling the text.
            if(!group.has("child")){
                //加载子目录
                JSONObject cateParams = new JSONObject();
                // The group's "id" is sent as "parentId"; a group without "id" throws here and no
                // request is made.
                cateParams.put("parentId", group.getLong("id"));
                new CategoryTask(mContext) {
                    @Override
                    protected void dealJsonArray(JSONArray jArr) throws JSONException {
                        // Stores the children on the group object itself so later
                        // getChildrenCount, getChild and getChildView calls see them, then
                        // refreshes the list.
                        group.put("child", jArr);
                        notifyDataSetChanged();
                    }
                }.execute(cateParams);
            }else{
                JSONArray jArr = group.getJSONArray("child");
                TextView tv = (TextView)convertView.findViewById(R.id.text);
                tv.setText(jArr.getJSONObject(childPosition).getString("name"));
            }
        } catch (JSONException e) {
            // ignored
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
