/*
 * Shows a paged list of requirement records, each with a name, a manufacturer, a spec and a marker
 * shown while the record is unhandled. The close button asks for confirmation, then deletes the
 * record on the server through GoodsService and drops it from mData. loadData reads the optional
 * "isReady" key in mParams as the handled filter and appends each page through addItems.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequirementAdapter extends RefreshViewAdapter {


    public RequirementAdapter(RefreshView refreshView, LifecycleProvider provider) {
        super(refreshView, provider);
    }

    @Override
    protected int getLayout() {
        return R.layout.stock_notice_item;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, final JSONObject data, final int position) throws JSONException {
        TextView tx = holder.itemView.findViewById(R.id.name);
        tx.setText(data.getString("name"));
        tx = holder.itemView.findViewById(R.id.manufacturer);
        tx.setText(data.getString("manufacturer"));
        tx = holder.itemView.findViewById(R.id.spec);
        tx.setText(mContext.getString(R.string.goods_spec, data.getString("spec")));

        // The visibility is set in both branches because recycled holders may keep the state of
        // another record.
        if (data.getBoolean("handled")) {
            holder.itemView.findViewById(R.id.state).setVisibility(View.GONE);
        } else {
            holder.itemView.findViewById(R.id.state).setVisibility(View.VISIBLE);
        }
        // The id is captured for the delete call and for finding the row again once the server
        // answers.
        final Long id = data.getLong("id");
        holder.itemView.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener passed here starts the delete request.
                DialogUtils.confirm(v.getContext(),
                        R.string.confirm_delete_requirement, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
                                // The service takes an array of ids, so a single id is wrapped in
                                // a one-element array.
                                HpApi.subscribe(mProvider, goodsService.deleteRequirements(new Long[]{id}), new BaseObserver<JSONObject>() {
                                    @Override
                                    public void deal(JSONObject jsonObject) {
                                        // The row is removed locally only after the server call
                                        // succeeds. The list is not reloaded. It is looked up by
                                        // id, since the list may have changed since it was bound.
                                        for (int i = 0; i < mData.length(); i++) {
                                            // optLong gives 0 for a row without an id, and the
                                            // boxed id is unboxed for the comparison.
                                            if (mData.optJSONObject(i).optLong("id") == id) {
                                                mData.remove(i);
                                                break;
                                            }
                                        }
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    protected Context getContext() {
                                        return mContext;
                                    }
                                });
                            }
                        }, null);
            }
        });
    }

    @Override
    public void loadData() {
        mRefreshView.getSwipeRefreshLayout().setRefreshing(true);
        // null means no filter on the handled state.
        Boolean handled = null;
        if (mParams.has("isReady")) {
            try {
                handled = mParams.getBoolean("isReady");
            } catch (JSONException e) {
            }
        }
        GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
        // The page counter is raised before the call, so starting from 0 the first request asks
        // for page 1.
        HpApi.subscribe(mProvider, goodsService.requirements(handled, ++mPagerNumber), new BaseObserver<JSONObject>() {
            @Override
            public void deal(JSONObject jsonObject) {
                try {
                    int pageCount = jsonObject.getInt("pageCount");
                    // With pageCount 2 and page 3 asked, nothing is added and the counter goes
                    // back to 2, so the next load asks for page 3 again.
                    if (pageCount >= mPagerNumber) {
                        JSONArray list = jsonObject.getJSONArray("list");
                        addItems(list);
                    } else {
                        setPagerNumber(pageCount);
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                }
                // This runs after the try block, so the spinner also stops when the response
                // cannot be parsed.
                mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
            }

            @Override
            protected Context getContext() {
                return mContext;
            }

            // On failure the counter goes back so the next load asks for the failed page again,
            // and the refresh spinner is stopped.
            @Override
            public void onError(Throwable e) {
                setPagerNumber(mPagerNumber - 1);
                mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
                super.onError(e);
            }
        });
    }
}
