/*
 * Shared click handler for order action buttons, dispatching on the clicked view's id.
 * Confirm-order and cash-pay both hand a "confirm:" URL with the order number straight to
 * HpApi.dealUrl. The other four buttons first show a confirmation dialog and, once it is accepted,
 * run an OrderTask with an operation code and the order number. Each success path shows a toast
 * and calls the abstract finish hook.
 */
package com.norriro.b2b.listener;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.task.OrderTask;
import com.norriro.b2b.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderBtnListener implements View.OnClickListener{
	
	/**
	 * Order number fixed at construction and sent with every action.
	 */
	private String mOrderNo;
	private String mPostscript;
	private String mPayType;
	
	public OrderBtnListener(String orderNo) {
		mOrderNo = orderNo;
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.confirmOrder:
		case R.id.cashPay:
			// No dialog here: the URL handler takes over immediately.
			HpApi.dealUrl(v.getContext(), "confirm:" + mOrderNo);
			break;
		case R.id.cancelOrder:
			DialogUtils.confirm(v.getContext(), R.string.confirm_cancel_order, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new OrderTask(v.getContext()){

						@Override
						protected void dealJsonObject(JSONObject jObj) throws JSONException {
							HpApi.getInstance().toast(v.getContext(), R.string.operate_success, Toast.LENGTH_SHORT);
							OrderBtnListener.this.finish();
						}
						
					}.execute(2, mOrderNo);
				}
			}, null);
			break;
		case R.id.confirmBtn:
			DialogUtils.confirm(v.getContext(), R.string.sure_confirm_order, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The postscript and pay type are read when the dialog is accepted, so setters
					// called before that point are included; values never set go as null.
					new OrderTask(v.getContext()){

						@Override
						protected void dealJsonObject(JSONObject jObj) throws JSONException {
							HpApi.getInstance().toast(v.getContext(), R.string.operate_success, Toast.LENGTH_SHORT);
							OrderBtnListener.this.finish();
						}
						
					}.execute(0, mOrderNo, mPostscript, mPayType);
				}
			}, null);
			break;
		case R.id.confirmReceive:
			DialogUtils.confirm(v.getContext(), R.string.confirm_confirm_receive, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new OrderTask(v.getContext()){

						@Override
						protected void dealJsonObject(JSONObject jObj) throws JSONException {
							HpApi.getInstance().toast(v.getContext(), R.string.operate_success, Toast.LENGTH_SHORT);
							OrderBtnListener.this.finish();
						}
						
					}.execute(1, mOrderNo);
				}
			}, null);
			break;
		case R.id.delOrder:
			DialogUtils.confirm(v.getContext(), R.string.confirm_delete_order, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new OrderTask(v.getContext()){

						@Override
						protected void dealJsonObject(JSONObject jObj) throws JSONException {
							HpApi.getInstance().toast(v.getContext(), R.string.operate_success, Toast.LENGTH_SHORT);
							OrderBtnListener.this.finish();
						}
						
					}.execute(3, mOrderNo);
				}
			}, null);
			break;
		default:
			break;
		}
	}

	
	/**
	 * Only the confirmBtn action sends this value.
	 */
	public void setPostscript(String postscripts) {
		mPostscript = postscripts;
	}

	public void setPayType(String payType) {
		mPayType = payType;
	}

	/**
	 * Called after a dialog-confirmed OrderTask action succeeds; what follows is up to the
	 * subclass.
	 */
	public abstract void finish();
}
