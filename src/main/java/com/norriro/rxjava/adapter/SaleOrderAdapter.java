/*
 * Shows a paged list of sale orders in a RefreshView, each with its totals and up to three line
 * items. Pages come from SupplyService.list, filtered by optional "orderNo" and "orderStatus"
 * values in mParams. Tapping a row fetches that order's logs and opens OrderActivity only when
 * logs come back. Rows whose status text matches the waiting-for-buyer-confirmation string get
 * confirm and cancel buttons. Confirm hands off to SaleOrderActivity through the fragment; cancel
 * calls cancelOrder and rewrites the row's status in place.
 */
package com.norriro.rxjava.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.OrderActivity;
import com.norriro.rxjava.activity.SaleOrderActivity;
import com.norriro.rxjava.fragment.BaseFragment;
import com.norriro.rxjava.listener.RecycleItemClickListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.widget.view.RefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderAdapter extends RefreshViewAdapter {
	
	private BaseFragment mFragment;
	
	/**
	 * The localized status text that each order's "status" field is compared to, by exact string
	 * equality, to decide whether the confirm and cancel buttons appear.
	 */
	private String mConfirmStr;
	
	public SaleOrderAdapter(final RefreshView refreshView, BaseFragment fragment) {
		super(refreshView, fragment);
		mFragment = fragment;
		mConfirmStr = refreshView.getContext().getString(R.string.waitBuyerConfirmOrder);
		// On tap, a small summary of orderNo, createDate and status is copied from the row, then
		// the order's logs are requested. Navigation waits for that response, so a row missing any
		// of these fields ignores the tap.
		mListener = new RecycleItemClickListener() {
            public void onItemClick(View view, int position) {
            	try {
            		JSONObject obj = mData.getJSONObject(position);
            		final JSONObject info = new JSONObject();
            		info.put("orderNo", obj.getString("orderNo"));
            		info.put("createDate", obj.getString("createDate"));
            		info.put("status", obj.getString("status"));
            		SupplyService service = HpApi.getInstance().getService(SupplyService.class);
            		HpApi.subscribe(mFragment, service.orderLogs(obj.getString("orderNo")), 
            				new BaseObserver<JSONArray>() {
            			@Override
            			public void deal(JSONArray jsonArray) {
            				// An empty logs array is treated as a missing order: a toast is shown
            				// and nothing opens.
            				if (jsonArray.length() > 0) {
            					try {
									info.put("logs", jsonArray);
								} catch (JSONException e) {
								}
            					//跳转到订单明细
                				Intent intent = new Intent(refreshView.getContext(), OrderActivity.class);
                				// The summary, including the logs array, travels as a JSON string,
                				// so OrderActivity has to parse it back.
                				intent.putExtra("info", info.toString());
            					refreshView.getContext().startActivity(intent);
            				} else {
            					Toast.makeText(refreshView.getContext(), 
            	            			R.string.order_not_exist, Toast.LENGTH_SHORT).show();
            				}
            			}
						@Override
						protected Context getContext() {
							return mContext;
						}
            		});
				} catch (JSONException e) {
				}
            }
        };
	}
	
	@Override
	protected int getLayout() {
		return R.layout.sale_order_item;
	}

	//绑定Item
	@Override
	protected void bindItemViewHolder(final RecyclerView.ViewHolder holder, 
			final JSONObject data, int position) throws JSONException {
		TextView orderTextView = (TextView)holder.itemView.findViewById(R.id.status);
		orderTextView.setText(data.getString("status"));
		orderTextView = (TextView)holder.itemView.findViewById(R.id.orderNo);
		orderTextView.setText(data.getString("orderNo"));
		orderTextView = (TextView)holder.itemView.findViewById(R.id.realPay);
		orderTextView.setText(mContext.getString(R.string.order_real_pay, 
																		 data.getDouble("total")));
		orderTextView = (TextView)holder.itemView.findViewById(R.id.store);
		orderTextView.setText(data.getString("name"));
		
		//子元素
		LinearLayout subItems = (LinearLayout)holder.itemView.findViewById(R.id.subItems);
		// Holders are recycled, so child rows left from a previously bound order must be cleared
		// first; otherwise they would pile up.
		subItems.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		JSONArray orderItems = data.getJSONArray("items");
		// At most three line items are drawn; an order with five items shows only the first three.
		for (int i = 0; i < orderItems.length() && i < 3; i++) {
			JSONObject item = orderItems.getJSONObject(i);
			View convertView = inflater.inflate(R.layout.order_item_child, null);
			TextView textView = (TextView)convertView.findViewById(R.id.name);
			textView.setText(item.getString("name"));
			textView = (TextView)convertView.findViewById(R.id.quantity);
			textView.setText(mContext.getString(R.string.quantity, item.getInt("quantity")));
			textView = (TextView)convertView.findViewById(R.id.spec);
			textView.setText(item.getString("spec"));
			textView = (TextView)convertView.findViewById(R.id.price);
			textView.setText(mContext.getString(R.string.subtotal, 
					mContext.getString(R.string.amount_format, item.getDouble("subtotal"))));
			subItems.addView(convertView);
		}
		
		final View confirmOrder = holder.itemView.findViewById(R.id.confirmOrder);
		View cancelOrder = holder.itemView.findViewById(R.id.cancelOrder);
		// Both buttons use the same test, so they are always shown or hidden together.
		confirmOrder.setVisibility(mConfirmStr.equals(data.getString("status")) 
				? View.VISIBLE : View.GONE);
		cancelOrder.setVisibility(mConfirmStr.equals(data.getString("status")) 
				? View.VISIBLE : View.GONE);
		final String orderNo = data.getString("orderNo");
		confirmOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SaleOrderActivity.class);
				intent.putExtra("orderNo", orderNo);
				// Started through the fragment, so the result comes back to the fragment with
				// request code 0.
				mFragment.startActivityForResult(intent, 0);
			}
		});
		cancelOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.confirm(v.getContext(), R.string.confirm_cancel_order, null, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = HpApi.waitDialog(
								mContext, mContext.getString(R.string.submiting));
						SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
						HpApi.subscribe(mFragment, supplyService.cancelOrder(orderNo), 
								new BaseObserver<JSONObject>() {
							@Override
							protected Context getContext() {
								return mContext;
							}
							@Override
							protected void deal(JSONObject jsonData) {
								try {
									//修改状态为交易关闭
									data.put("status", mContext.getString(R.string.tradeClosed));
									notifyDataSetChanged();
								} catch (JSONException e) {
								}
							}
							@Override
							public void onComplete() {
								super.onComplete();
								// The wait dialog is closed only when the request completes.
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
		SupplyService service = HpApi.getInstance().getService(SupplyService.class);
		// Stays null when the parameter is absent or unreadable, and is passed to list as null.
		String orderNo = null;
		if (mParams.has("orderNo")) {
			try {
				orderNo = mParams.getString("orderNo");
			} catch (JSONException e) {
			}
		}
		String orderStatus = null;
		if (mParams.has("orderStatus")) {
			try {
				orderStatus = mParams.getString("orderStatus");
			} catch (JSONException e) {
			}
		}
		// The page counter is raised before the request. For example, a counter of 2 asks for page
		// 3.
		HpApi.subscribe(mFragment, service.list(orderNo, orderStatus, ++mPagerNumber), 
				new BaseObserver<JSONObject>() {
			@Override
			public void deal(JSONObject jsonObject) {
				JSONArray orderArray;
				try {
					int pageCount = jsonObject.getInt("pageCount");
					// If the server reports 3 pages and page 4 was asked for, nothing is appended.
					// The counter is pulled back to 3, so the next load asks for page 4 again
					// instead of running further past the end.
					if (pageCount >= mPagerNumber) {
						orderArray = jsonObject.getJSONArray("list");
						addItems(orderArray);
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
