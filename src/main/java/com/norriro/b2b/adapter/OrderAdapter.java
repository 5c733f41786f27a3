/*
 * Binds one order's JSON object into an order_item row. The row's status text comes from a string
 * resource named by orderStatus, and the row also shows the order number and the total. Up to
 * three child rows list the line items. Five action buttons are then wired, each with an
 * OrderBtnListener bound to the order number, and only the ones that fit the status are shown.
 * Every button's finish, except cash pay's, forwards to the listener passed to the constructor.
 */
package com.norriro.b2b.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriro.b2b.R;
import com.norriro.b2b.listener.OrderBtnListener;
import com.norriro.b2b.util.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends CommonAdapter {

    private OrderBtnListener mOrderBtnListener;

    public OrderAdapter(Context context, JSONArray data, OrderBtnListener orderBtnListener) {
        super(context, data, R.layout.order_item);
        mOrderBtnListener = orderBtnListener;
    }

    @Override
    public void convert(ViewHolder holder, int position) throws JSONException {
        JSONObject item = mData.getJSONObject(position);
        // orderStatus holds the name of a string resource, and the resolved id is what the switch
        // below compares against. An unknown name resolves to 0, and getString(0) then throws
        // Resources.NotFoundException.
        int status = mContext.getResources().getIdentifier(item.getString("orderStatus"), "string", mContext.getPackageName());
        holder.setText(R.id.status, mContext.getString(status));
        holder.setText(R.id.orderNo, item.getString("orderNo"));
        holder.setText(R.id.realPay, mContext.getString(R.string.order_real_pay, item.getDouble("totalAmount")));

        LinearLayout subItemsContainer = (LinearLayout) holder.getView(R.id.subItems);
        // Clears child rows left from an earlier bind of this same container, so that item rows do
        // not pile up across orders.
        subItemsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        JSONArray orderItemList = item.getJSONArray("orderItemList");
        // At most three line items are shown. For example, with five items only indices 0, 1 and 2
        // are inflated and the rest are not listed.
        for (int i = 0; i < orderItemList.length() && i < 3; i++) {
            JSONObject orderItem = orderItemList.getJSONObject(i);
            // Inflating with a null root means the root layout params of order_item_child are
            // dropped, so addView gives the child the container's default params.
            View subItemView = inflater.inflate(R.layout.order_item_child, null);
            TextView tv_name = (TextView) subItemView.findViewById(R.id.name);
            tv_name.setText(orderItem.getString("productName"));
            TextView tv_quantity = (TextView) subItemView.findViewById(R.id.quantity);
            tv_quantity.setText(mContext.getString(R.string.quantity, orderItem.getInt("quantity")));
            TextView tv_spec = (TextView) subItemView.findViewById(R.id.spec);
            tv_spec.setText(orderItem.getString("specification"));
            TextView tv_price = (TextView) subItemView.findViewById(R.id.price);
            // Two-step format: amount_format turns salePrice into text, and that text fills the
            // goods_price template.
            tv_price.setText(mContext.getString(R.string.goods_price, mContext.getString(R.string.amount_format, orderItem.getDouble("salePrice"))));
            subItemsContainer.addView(subItemView);
        }

        // Made final so the anonymous listeners below can capture it; each listener is tied to
        // this row's order number.
        final String orderNo = item.getString("orderNo");
        // buttons
        final View btn_confirmOrder = holder.getView(R.id.confirmOrder);
        final View btn_cashPay = holder.getView(R.id.cashPay);
        final View btn_confirmReceive = holder.getView(R.id.confirmReceive);
        final View btn_cancelOrder = holder.getView(R.id.cancelOrder);
        final View btn_delOrder = holder.getView(R.id.delOrder);
        btn_confirmOrder.setOnClickListener(new OrderBtnListener(orderNo) {
            @Override
            public void finish() {
                mOrderBtnListener.finish();
            }
        });
        btn_cashPay.setOnClickListener(new OrderBtnListener(orderNo) {
            @Override
            public void finish() {

            }
        });
        btn_confirmReceive.setOnClickListener(new OrderBtnListener(orderNo) {
            @Override
            public void finish() {
                mOrderBtnListener.finish();
            }
        });
        btn_cancelOrder.setOnClickListener(new OrderBtnListener(orderNo) {
            @Override
            public void finish() {
                mOrderBtnListener.finish();
            }
        });
        btn_delOrder.setOnClickListener(new OrderBtnListener(orderNo) {
            @Override
            public void finish() {
                mOrderBtnListener.finish();
            }
        });
        // All buttons and their bar are hidden before the switch runs, so a reused row never keeps
        // buttons from the status of a previous order.
        btn_confirmOrder.setVisibility(View.GONE);
        btn_confirmReceive.setVisibility(View.GONE);
        btn_cashPay.setVisibility(View.GONE);
        btn_cancelOrder.setVisibility(View.GONE);
        btn_delOrder.setVisibility(View.GONE);
        holder.getView(R.id.buttons).setVisibility(View.GONE);

        // Statuses without a case leave all five buttons and their bar hidden.
        switch (status) {
            case R.string.waitBuyerConfirmOrder:
                // 待确认
                holder.getView(R.id.buttons).setVisibility(View.VISIBLE);
                btn_confirmOrder.setVisibility(View.VISIBLE);
                btn_cancelOrder.setVisibility(View.VISIBLE);
                break;
            // For example, an orderStatus of "waitBuyerPay" resolves to R.string.waitBuyerPay,
            // which shows only cash pay and cancel.
            case R.string.waitBuyerPay:
                // 待付款
                holder.getView(R.id.buttons).setVisibility(View.VISIBLE);
                btn_cashPay.setVisibility(View.VISIBLE);
                btn_cancelOrder.setVisibility(View.VISIBLE);
                break;
            case R.string.waitBuyerConfirmGoods:
                // 待收货
                holder.getView(R.id.buttons).setVisibility(View.VISIBLE);
                btn_confirmReceive.setVisibility(View.VISIBLE);
                break;
            case R.string.tradeFinished:
                // 已完成
                holder.getView(R.id.buttons).setVisibility(View.VISIBLE);
                btn_delOrder.setVisibility(View.VISIBLE);
                break;
        }
    }

}
