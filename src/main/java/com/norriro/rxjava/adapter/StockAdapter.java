/*
 * Shows a paged list of stock notices in a RefreshView, one per goods item, with name,
 * manufacturer, spec and an out-of-stock marker. Pages come from GoodsService.stockNotices,
 * filtered by an optional "hasStock" value in mParams. Tapping a row opens the goods through
 * HpApi.dealUrl. The close button confirms, calls deleteStockNotices with the notice's own id, and
 * removes the matching entry from mData.
 */
package com.norriro.rxjava.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.RecycleItemClickListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 库存通知
 */
public class StockAdapter extends RefreshViewAdapter {
	
	public StockAdapter(final RefreshView refreshView, LifecycleProvider provider) {
		super(refreshView, provider);
		mListener = new RecycleItemClickListener() {
            public void onItemClick(View view, int position) {
            	try {
            		JSONObject obj = mData.getJSONObject(position);
            		// The URL is built from the nested goods id; goods id 42 becomes "goods:42".
            		JSONObject goods = obj.getJSONObject("goods");
            		HpApi.dealUrl(refreshView.getContext(), "goods:" + goods.getLong("id"));
				} catch (JSONException e) {
				}
            }
        };
	}
	
	@Override
	protected int getLayout() {
		return R.layout.stock_notice_item;
	}

	//绑定Item
	@Override
	protected void bindItemViewHolder(final RecyclerView.ViewHolder holder, 
			final JSONObject data, final int position) throws JSONException {
		//商品数据
		JSONObject goodsObj = data.getJSONObject("goods");
		TextView textView = (TextView)holder.itemView.findViewById(R.id.name);
		textView.setText(goodsObj.getString("name"));
		textView = (TextView)holder.itemView.findViewById(R.id.manufacturer);
		textView.setText(goodsObj.getString("manufacturer"));
		textView = (TextView)holder.itemView.findViewById(R.id.spec);
		// The spec is placed into the goods_spec format string rather than shown bare.
		textView.setText(mContext.getString(R.string.goods_spec, goodsObj.getString("spec")));
		
		// A stock of 0 or below shows the state marker. Both branches set visibility, because a
		// recycled view may still hold the previous row's setting.
		if (goodsObj.getInt("stock") > 0) {
			holder.itemView.findViewById(R.id.state).setVisibility(View.GONE);
		} else {
			holder.itemView.findViewById(R.id.state).setVisibility(View.VISIBLE);
		}
		
		// This is the notice's own id, not the nested goods id used on tap; deletion and removal
		// both key on it.
		final Long id = data.getLong("id");
		holder.itemView.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.confirm(v.getContext(), R.string.confirm_delete_stock_notice, null, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = HpApi.waitDialog(
								mContext, mContext.getString(R.string.submiting));
						GoodsService service = HpApi.getInstance().getService(GoodsService.class);
						// A single-element array, so only this notice is deleted.
						HpApi.subscribe(mProvider, service.deleteStockNotices(
								new Long[]{id}), new BaseObserver<JSONObject>(){
									@Override
									public void deal(JSONObject jsonObject) {
										//删除这个元素
										// It is looked up by id, since the list may have changed since it was bound.
										for (int i = 0; i < mData.length(); i++) {
											// Matches on the notice's top-level "id". optLong
											// gives 0 when it is missing, and the loop stops at
											// the first match.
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
									@Override
									public void onComplete() {
										// The wait dialog is closed only when the request
										// completes.
										progressDialog.dismiss();
									}
								});
					}
				}, null);
			}
		});
	}

	//加载RefreshView数据 
	@Override
	public void loadData() {
		mRefreshView.getSwipeRefreshLayout().setRefreshing(true);
		// Left null when the parameter is absent, and passed to stockNotices as null.
		Boolean hasStock = null;
		if (mParams.has("hasStock")) {
			try {
				hasStock = mParams.getBoolean("hasStock");
			} catch (JSONException e) {
			}
		}
		GoodsService service = HpApi.getInstance().getService(GoodsService.class);
		// The counter is raised before the request, so a counter of 1 asks for page 2.
		HpApi.subscribe(mProvider, service.stockNotices(hasStock, ++mPagerNumber), 
				new BaseObserver<JSONObject>() {
			@Override
			public void deal(JSONObject jsonObject) {
				try {
					int pageCount = jsonObject.getInt("pageCount");
					// Past the last page, nothing is added and the counter drops back to
					// pageCount, so the same out-of-range page is asked for on the next load.
					if (pageCount >= mPagerNumber) {
						JSONArray stockNotices = jsonObject.getJSONArray("list");
						addItems(stockNotices);
					} else {
						setPagerNumber(pageCount);
						//需要更新一下
						notifyDataSetChanged();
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
	
}
