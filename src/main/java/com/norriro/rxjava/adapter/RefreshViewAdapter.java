/*
 * Base class for paged RecyclerView lists backed by a JSONArray. Subclasses supply the row layout,
 * the binding of one row's JSON and loadData. loadData reads filters from mParams, which are set
 * through setParams and removeParams, raises mPagerNumber and passes each page to addItems. A
 * tapped row is passed to mListener, if one is set.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norriro.rxjava.listener.RecycleItemClickListener;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RefreshViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context mContext;
    /**
     * The last page number asked for. It starts at 0, and subclasses raise it before each request
     * and lower it on failure.
     */
    protected int mPagerNumber;
    protected RefreshView mRefreshView;
    protected JSONObject mParams;
    protected RecycleItemClickListener mListener;
    protected LifecycleProvider mProvider;
    /**
     * The only source of rows: getItemCount and onBindViewHolder both read it.
     */
    protected JSONArray mData = new JSONArray();

    public RefreshViewAdapter(RefreshView refreshView, LifecycleProvider provider) {
        mContext = refreshView.getContext();
        mRefreshView = refreshView;
        mParams = new JSONObject();
        mProvider = provider;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayout(), parent, false);
        // Rows take the full width of the list and the height of their content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions beyond mData are not bound. A row whose data a subclass cannot read (a
        // JSONException) is hidden, so a recycled holder never shows or acts on the data of the
        // row it was last bound to.
        if (mData.length() > position) {
            holder.itemView.setVisibility(View.VISIBLE);
            try {
                bindItemViewHolder(holder, mData.getJSONObject(position), position);
            } catch (JSONException e) {
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.length();
    }

    public void setPagerNumber(int pagerNumber) {
        mPagerNumber = pagerNumber;
    }

    public void addItems(JSONArray array) {
        // Elements that cannot be read are skipped, and the list is redrawn once after all have
        // been added.
        for (int i = 0; i < array.length(); i++) {
            try {
                mData.put(array.get(i));
            } catch (JSONException e) {
            }
        }
        notifyDataSetChanged();
    }

    protected abstract int getLayout();

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, final JSONObject data, final int position) throws JSONException;

    public abstract void loadData();

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ItemViewHolder(View itemView) {
            super(itemView);
            // Each holder is its own click listener, so a tap reports the holder's current adapter
            // position, not the position it was bound at.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public void clean() {
        // A new empty array replaces the data. mPagerNumber is left as it is; it is reset
        // separately through setPagerNumber.
        mData = new JSONArray();
        notifyDataSetChanged();
        mRefreshView.hideNoInfoView();
    }

    public void setParams(String key, Object value) {
        try {
            // In org.json, putting a null value removes the key, and a non-finite number throws
            // JSONException, which is swallowed here.
            mParams.put(key, value);
        } catch (JSONException e) {
        }
    }

    public void removeParams(String key) {
        mParams.remove(key);
    }

    public JSONObject getParams() {
        return mParams;
    }
}
