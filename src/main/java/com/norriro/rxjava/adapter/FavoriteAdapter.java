/*
 * Pages through the user's favourite goods in a RefreshView, and on the first load also fills a
 * side ListView with the favourite tags. loadData shows the refresh spinner and asks
 * GoodsService.favoriteList for the next page, filtered by a "tagId" in mParams when one is set.
 * When the reply's page number matches the one requested, it appends the reply's list through
 * addItems. bindItemViewHolder fills each row with name, manufacturer, spec, package sizes, stock
 * and price, and a tap opens the goods item through HpApi.dealUrl. The paging counter, parameters,
 * listener and item list come from RefreshViewAdapter.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.RecycleItemClickListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdapter extends RefreshViewAdapter {
    /**
     * Tag objects from the first reply; null until that reply arrives.
     */
    private JSONArray mTags;
    private ListView mTagList;

    public FavoriteAdapter(final RefreshView refreshView, LifecycleProvider provider, ListView tagList) {
        super(refreshView, provider);
        this.mTagList = tagList;

        // A tap turns the row's "id" into a "goods:<id>" string, so id 42 gives "goods:42", which
        // is passed to HpApi.dealUrl with the RefreshView's context.
        mListener = new RecycleItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                try {
                    HpApi.dealUrl(refreshView.getContext(),
                            "goods:" + mData.getJSONObject(position).getLong("id"));
                } catch (JSONException e) {
                }
            }
        };
    }

    @Override
    protected int getLayout() {
        return R.layout.favorite_item;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, JSONObject data,
                                      int position) throws JSONException {
        TextView tv = (TextView) holder.itemView.findViewById(R.id.name);
        tv.setText(data.getString("name"));

        tv = (TextView) holder.itemView.findViewById(R.id.manufacturer);
        tv.setText(data.getString("manufacturer"));

        tv = (TextView) holder.itemView.findViewById(R.id.spec);
        tv.setText(data.getString("spec"));

        tv = (TextView) holder.itemView.findViewById(R.id.midPack);
        tv.setText(mContext.getString(R.string.goods_mid_package, data.getInt("middlePackageAmount")));

        tv = (TextView) holder.itemView.findViewById(R.id.bigPack);
        tv.setText(mContext.getString(R.string.goods_big_package, data.getInt("bigPackageAmount")));

        tv = (TextView) holder.itemView.findViewById(R.id.stock);
        int stock = data.getInt("stock");
        // 100 or more shows the has_stock text instead of a count; below that the number is shown,
        // so 37 shows "37".
        if (stock >= 100) {
            tv.setText(mContext.getString(R.string.goods_stock, mContext.getString(R.string
                    .has_stock)));
        } else {
            tv.setText(mContext.getString(R.string.goods_stock, "" + stock));
        }

        tv = (TextView) holder.itemView.findViewById(R.id.price);
        // A zero price is shown as "--" rather than a formatted amount.
        if (data.getDouble("smallPrice") == 0) {
            tv.setText(mContext.getString(R.string.goods_price, "--"));
        } else {
            tv.setText(mContext.getString(R.string.goods_price, mContext.getString(R.string
                    .amount_format, data.getDouble("smallPrice"))));
        }
    }

    @Override
    public void loadData() {
        this.mRefreshView.getSwipeRefreshLayout().setRefreshing(true);

        // Stays null, and is passed to favoriteList as null, when mParams has no numeric "tagId".
        Long tagId = null;
        if (mParams.has("tagId")){
            try {
                tagId = mParams.getLong("tagId");
            } catch (JSONException e) {
            }
        }
        GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
        // mPagerNumber is incremented before the request, so a counter of 0 asks for page 1. The
        // last argument is true once the tag list already has child views.
        HpApi.subscribe(mProvider, goodsService.favoriteList( tagId, ++mPagerNumber,
                mTagList.getChildCount() == 0 ? false : true), new BaseObserver<JSONObject>() {
            @Override
            public void deal(JSONObject jsonObject) {
                try {
                    // Fill the tag list only on the first load
                    if (mTagList.getChildCount() == 0) {
                        // A tag whose "tag" is missing or blank is listed under
                        // R.string.default_tag, so list positions line up with entries in mTags.
                        mTags = jsonObject.getJSONArray("tags");
                        List<String> data = new ArrayList<String>();
                        for(int i = 0; i < mTags.length(); i++) {
                            JSONObject j = mTags.getJSONObject(i);
                            if(j.has("tag") && StringUtils.isNotBlank(j.getString("tag"))){
                                data.add(j.getString("tag"));
                            }else{
                                data.add(mContext.getString(R.string.default_tag));
                            }
                        }
                        mTagList.setAdapter(new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_selectable_list_item,
                                data));
                    }
                    JSONObject pager = jsonObject.getJSONObject("pager");
                    int pagerNumber = pager.getInt("pageNumber");
                    // A reply for a different page is not appended; the counter is set to the
                    // server's page instead. For example, asking for page 4 and getting page 3
                    // sets the counter to 3 and adds no rows.
                    if (pagerNumber == mPagerNumber) {
                        JSONArray array = pager.getJSONArray("list");
                        addItems(array);
                    } else {
                        setPagerNumber(pagerNumber);
                    }
                    mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
                } catch (JSONException e) {
                }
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

    public JSONArray getTags(){
        return this.mTags;
    }
}
