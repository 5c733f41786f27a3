/*
 * Caches an inflated list row and the child views found in it. getHolder reuses the holder kept in
 * a recycled row's tag when the layout id matches, or else inflates a new row and tags it; getView
 * looks a child up once and serves later calls from the SparseArray, and setText chains on top of
 * it.
 */
package com.norriro.rxjava.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 列表行的视图缓存，保存在行视图的 tag 中
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;
    private final int mLayoutId;

    public ViewHolder(Context context, int layoutId, ViewGroup parent, int position) {
        mLayoutId = layoutId;
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // Storing itself in the tag is what lets getHolder find this holder when the adapter gets
        // the row back as convertView.
        mConvertView.setTag(this);
    }

    /**
     * 复用 convertView，但只在它是由同一个布局生成时
     */
    public static ViewHolder getHolder(Context context, View convertView, int layoutId, ViewGroup parent, int position) {
        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A list with several row layouts can recycle a row of another layout; comparing ids
            // keeps that row's child views from being used.
            if (holder.mLayoutId == layoutId) {
                return holder;
            }
        }
        return new ViewHolder(context, layoutId, parent, position);
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * 行中没有该 id 时返回 null
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // A missing id stores null, which get() cannot tell from no entry, so each later
            // lookup of it repeats findViewById.
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }
}
