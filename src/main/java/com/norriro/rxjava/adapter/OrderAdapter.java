/*
 * Shows a paged list of orders, where each row has a status label, the order number, the amount
 * paid, up to three line items and action buttons picked by status. loadData asks for the next
 * page, filtered by the optional orderNo and orderStatus keys in mParams, and appends it through
 * addItems. Tapping a row fetches that order's logs, puts them into the row's JSON and opens
 * OrderActivity with that JSON as a string extra. The action buttons change the row's JSON in
 * mData and redraw the list; they do not reload it.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.ConfirmActivity;
import com.norriro.rxjava.activity.OrderActivity;
import com.norriro.rxjava.activity.OrderSearchActivity;
import com.norriro.rxjava.listener.OrderBtnListener;
import com.norriro.rxjava.listener.RecycleItemClickListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.OrderService;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.components.support.RxFragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends RefreshViewAdapter {


    /**
     * The same object is handed to the base class as mProvider. It is kept here with its activity
     * type so it can start ConfirmActivity for a result and scope the log request.
     */
    private RxFragmentActivity mActivity;

    public OrderAdapter(final RefreshView refreshView, RxFragmentActivity activity) {
        super(refreshView, activity);
        mActivity = activity;
        // Stored in the base mListener, which ItemViewHolder calls with getAdapterPosition() when
        // a row is tapped.
        this.mListener = new RecycleItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                try {
                    // A position outside mData makes getJSONObject throw JSONException, which the
                    // outer catch swallows, so the tap does nothing.
                    final JSONObject item = mData.getJSONObject(position);
                    OrderService orderService = HpApi.getInstance().getService(OrderService.class);
                    HpApi.subscribe(mActivity, orderService.logs(item.getString("orderNo")), new BaseObserver<JSONArray>() {
                        @Override
                        public void deal(JSONArray jsonArray) {
                            // An empty log array is taken to mean the order does not exist, so a
                            // toast is shown and nothing is opened.
                            if (jsonArray.length() > 0) {
                                try {
                                    // item is the object held in mData, so the logs also stay
                                    // attached to the list entry.
                                    item.put("logs", jsonArray);
                                } catch (JSONException e) {
                                }
                                // The extra carries the whole order JSON, logs included, as a
                                // string.
                                Intent intent = new Intent(refreshView.getContext(), OrderActivity.class);
                                intent.putExtra("info", item.toString());
                                refreshView.getContext().startActivity(intent);
                                HpApi.getInstance().finishActivity(OrderSearchActivity.class);
                            } else {
                                Toast.makeText(refreshView.getContext(), R.string.order_not_exist, Toast.LENGTH_SHORT).show();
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
        return R.layout.order_item;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, final JSONObject data, final int position) throws JSONException {
        // orderStatus is the name of a string resource, e.g. "waitBuyerPay". The resolved id
        // drives both the status label and the button switch below; a status without a resource
        // (id 0) shows its name and no buttons.
        int finalResId = mContext.getResources().getIdentifier(data.getString("orderStatus"), "string", mContext.getPackageName());
        TextView tx = holder.itemView.findViewById(R.id.status);
        tx.setText(finalResId == 0 ? data.getString("orderStatus") : mContext.getString(finalResId));

        tx = holder.itemView.findViewById(R.id.orderNo);
        tx.setText(data.getString("orderNo"));
        tx = holder.itemView.findViewById(R.id.realPay);
        tx.setText(mContext.getString(R.string.order_real_pay, data.getDouble("totalAmount")));
        LinearLayout subItems = holder.itemView.findViewById(R.id.subItems);
        // Holders are recycled, so the child views of the last order bound here must be cleared
        // first or they would pile up.
        subItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        JSONArray children = data.getJSONArray("orderItemList");
        // At most three line items are shown. With five items, only indices 0, 1 and 2 are
        // inflated.
        for (int i = 0; i < children.length() && i < 3; i++) {
            JSONObject child = children.getJSONObject(i);
            View view = inflater.inflate(R.layout.order_item_child, null);
            tx = view.findViewById(R.id.name);
            tx.setText(child.getString("productName"));
            tx = view.findViewById(R.id.quantity);
            tx.setText(mContext.getString(R.string.quantity, child.getInt("quantity")));
            tx = view.findViewById(R.id.spec);
            tx.setText(child.getString("specification"));

            tx = view.findViewById(R.id.price);
            // salePrice is first formatted with amount_format, and that text is then put into the
            // subtotal string.
            tx.setText(mContext.getString(R.string.subtotal, mContext.getString(R.string.amount_format, child.getDouble("salePrice"))));
            subItems.addView(view);
        }

        final String orderNo = data.getString("orderNo");
        View confirmOrder = holder.itemView.findViewById(R.id.confirmOrder);
        View cashPay = holder.itemView.findViewById(R.id.cashPay);
        View confirmReceive = holder.itemView.findViewById(R.id.confirmReceive);
        View cancelOrder = holder.itemView.findViewById(R.id.cancelOrder);
        View delOrder = holder.itemView.findViewById(R.id.delOrder);
        // All buttons start hidden on each bind because a recycled holder may still show another
        // status's buttons; the switch then turns on only the ones for this status.
        confirmOrder.setVisibility(View.GONE);
        confirmReceive.setVisibility(View.GONE);
        cashPay.setVisibility(View.GONE);
        cancelOrder.setVisibility(View.GONE);
        delOrder.setVisibility(View.GONE);
        // For example, "waitBuyerPay" resolves to R.string.waitBuyerPay and shows cash pay and
        // cancel. An id of 0, or any status not listed here, leaves every button hidden.
        switch (finalResId) {
            case R.string.waitBuyerConfirmOrder:
                holder.itemView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                confirmOrder.setVisibility(View.VISIBLE);
                cancelOrder.setVisibility(View.VISIBLE);
                break;
            case R.string.waitBuyerPay:
                holder.itemView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                cashPay.setVisibility(View.VISIBLE);
                cancelOrder.setVisibility(View.VISIBLE);
                break;
            case R.string.waitBuyerConfirmGoods:
                holder.itemView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                confirmReceive.setVisibility(View.VISIBLE);
                break;
            case R.string.tradeClosed:
            case R.string.tradeFinished:
                holder.itemView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                delOrder.setVisibility(View.VISIBLE);
                break;
        }
        // Confirm and cash pay share this listener, which opens ConfirmActivity for the order with
        // request code 0.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ConfirmActivity.class);
                intent.putExtra("orderNo", orderNo);
                mActivity.startActivityForResult(intent, 0);
            }
        };
        confirmOrder.setOnClickListener(onClickListener);
        cashPay.setOnClickListener(onClickListener);
        // When its finish callback runs, the row's status becomes "tradeFinished". The redraw then
        // resolves that status again, so the row shows the delete button.
        confirmReceive.setOnClickListener(new OrderBtnListener(orderNo, mProvider) {
            @Override
            public void finish() {
                try {
                    data.put("orderStatus", "tradeFinished");
                    notifyDataSetChanged();
                } catch (JSONException e) {

                }
            }
        });
        // When its finish callback runs, the status becomes "tradeClosed". On redraw this shows
        // the delete button, as tradeClosed and tradeFinished share one case.
        cancelOrder.setOnClickListener(new OrderBtnListener(orderNo, mProvider) {
            @Override
            public void finish() {
                try {
                    data.put("orderStatus", "tradeClosed");
                    notifyDataSetChanged();
                } catch (JSONException e) {

                }
            }
        });
        // The order number matched here was captured at bind time, not the position, because rows
        // may have moved since.
        delOrder.setOnClickListener(new OrderBtnListener(orderNo, mProvider) {
            @Override
            public void finish() {
                // Removes the row of this order; the list may have changed since it was bound.
                for (int i = 0; i < mData.length(); i++) {
                    if (orderNo.equals(mData.optJSONObject(i).optString("orderNo"))) {
                        mData.remove(i);
                        break;
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void loadData() {
        // The spinner is turned off in deal once a page is handled, and in onError.
        mRefreshView.getSwipeRefreshLayout().setRefreshing(true);
        OrderService orderService = HpApi.getInstance().getService(OrderService.class);
        // Each filter stays null when mParams lacks the key or its value cannot be read as that
        // type.
        String orderNo = null;
        Integer orderStatus = null;
        if (mParams.has("orderNo")) {
            try {
                orderNo = mParams.getString("orderNo");
            } catch (JSONException e) {
            }
        }
        if (mParams.has("orderStatus")) {
            try {
                orderStatus = mParams.getInt("orderStatus");
            } catch (JSONException e) {
            }
        }
        // mPagerNumber holds the last page asked for, so it is raised before the call. Starting
        // from 0, the first call asks for page 1.
        HpApi.subscribe(mActivity, orderService.list(orderNo, orderStatus, ++mPagerNumber), new BaseObserver<JSONObject>() {
            @Override
            public void deal(JSONObject jsonObject) {
                try {
                    int pageCount = jsonObject.getInt("pageCount");
                    // If the server has fewer pages than were asked for, nothing is added and the
                    // counter is pulled back. For example, with pageCount 3 and page 4 asked, the
                    // counter goes back to 3, so the next load asks for page 4 again.
                    if (pageCount >= mPagerNumber) {
                        JSONArray list = jsonObject.getJSONArray("list");
                        addItems(list);
                    } else {
                        setPagerNumber(pageCount);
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
