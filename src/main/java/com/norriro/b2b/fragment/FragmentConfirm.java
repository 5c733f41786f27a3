/*
 * Shows the order-confirmation screen built from the JSON "info" argument, which holds the order
 * number, amount, items and pay types. init fills one panel per activity through loadPanel, adds a
 * radio button for each pay type and wires the cancel and confirm buttons to the order number. A
 * floating header shows the name of the panel scrolled under the top. Deleting an item asks the
 * server, removes the row and any panel left empty, and updates the total from the reply. When no
 * panels remain, the screen goes back. A confirmed order replaces this fragment with
 * FragmentSuccess and passes it the updated info.
 */
package com.norriro.b2b.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.activity.ConfirmActivity;
import com.norriro.b2b.listener.OnScrollChangedListener;
import com.norriro.b2b.listener.OrderBtnListener;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.widget.view.EditTextView;
import com.norriro.b2b.widget.view.OverScrollView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentConfirm extends BaseFragment {
	
	/**
	 * The order info parsed from the arguments. It is updated with the chosen pay-type name and
	 * the new total after deletions, then handed to FragmentSuccess.
	 */
	private JSONObject mInfo;
	
	/**
	 * The floating header that repeats the activity name of the panel at the top of the scroll
	 * area.
	 */
	private TextView mCurrentInfo;
	
	private LinearLayout mItemPanel;
	
	private LayoutInflater mInflater;
	
	private TextView mTotalTv;
	
	/**
	 * The "payType" value of the selected pay type, which differs from the display name stored in
	 * mInfo.
	 */
	private String mPayType;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_confirm;
	}

	@Override
	protected void init(View v) {
		final EditTextView etv = (EditTextView) v.findViewById(R.id.postscript);
		mCurrentInfo = (TextView) v.findViewById(R.id.currentInfo);
		mItemPanel = (LinearLayout) v.findViewById(R.id.itemPanels);
		mTotalTv = (TextView) v.findViewById(R.id.total);
		OverScrollView scrollView = (OverScrollView) v.findViewById(R.id.itemScrollView);
		scrollView.setOnScrollChangedListener(new OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged(OverScrollView scrollView, int x, int y, int oldx, int oldy) {
				// Panels are checked top to bottom. Each panel whose screen top lies above twice
				// the header height sets the header text, and the loop stops at the first panel
				// below that line. For example, with a 40-pixel header and panels at 30, 60 and
				// 200, the second panel's name is shown.
				if (y != 0) {
					int height = mCurrentInfo.getMeasuredHeight();
					int[] locations = new int[2];
					for (int i = 0; i < mItemPanel.getChildCount(); i++) {
						LinearLayout layout = (LinearLayout) mItemPanel.getChildAt(i);
						layout.getLocationOnScreen(locations);
						if (locations[1] >= height * 2) {
							return;
						}
						// The panel's first child is taken to be its activity name view.
						TextView tv = (TextView) layout.getChildAt(0);
						mCurrentInfo.setText(tv.getText());
						mCurrentInfo.setVisibility(View.VISIBLE);
					}
				} else {
					mCurrentInfo.setVisibility(View.GONE);
				}
			}
		});
		
		mInflater = LayoutInflater.from(v.getContext());
		
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				mInfo = new JSONObject(bundle.getString("info"));
				v.findViewById(R.id.cancelOrder).setOnClickListener(new OrderBtnListener(mInfo.getString("orderNo")) {
					
					@Override
					public void finish() {
						HpApi.getInstance().finishActivity();
					}
				});
				v.findViewById(R.id.confirmBtn).setOnClickListener(new OrderBtnListener(mInfo.getString("orderNo")) {
					
					@Override
					public void onClick(View v) {
						// The postscript and pay type are copied into the listener before the base
						// click handling runs, so they reflect the user's final input.
						setPostscript(etv.getValue());
						setPayType(FragmentConfirm.this.mPayType);
						super.onClick(v);
					}
					
					@Override
					public void finish() {
						// Swaps the confirm view for the success fragment and retitles the
						// activity.
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						FragmentSuccess fragmentSuccess = new FragmentSuccess();
						Bundle bundle = new Bundle();
						bundle.putString("info", mInfo.toString());
						fragmentSuccess.setArguments(bundle);
						fragmentTransaction.replace(R.id.confirmView, fragmentSuccess);
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fragmentTransaction.commit();
						((ConfirmActivity)getActivity()).setTitle(R.string.order_finish);
					}
				});
				
				mTotalTv.setText(getString(R.string.total, getString(R.string.amount_format, mInfo.getDouble("orderAmount"))));
				JSONObject orderItemMap = mInfo.getJSONObject("orderItemMap");
				// orderItemMap is nested two levels deep. Each inner value is one panel's data,
				// with an activity name and an item list.
				if (orderItemMap.length() > 0) {
					Iterator<String> it = orderItemMap.keys();
					while (it.hasNext()) {
						String key = it.next();
						JSONObject map = orderItemMap.getJSONObject(key);
						Iterator<String> i = map.keys();
						while (i.hasNext()) {
							String id = i.next();
							loadPanel(map.getJSONObject(id));
						}
					}
				}
				
				final TextView payTypeInfo = (TextView) v.findViewById(R.id.payTypeInfo);
				final JSONArray payTypes = mInfo.getJSONArray("payTypes");
				// Weight 1 gives every pay-type button an equal share of the row.
				RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.payType);
				// The group is cleared so that a child's index matches its entry in payTypes. The
				// change listener depends on that match.
				radioGroup.removeAllViews();
				// The listener is attached before the buttons are added, so checking the first
				// button below already sets mPayType, the description and mInfo's payType.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						for (int i = 0; i < radioGroup.getChildCount(); i++) {
							RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
							if (checkedId == radioButton.getId()) {
								try {
									JSONObject jObj = payTypes.getJSONObject(i);
									payTypeInfo.setText(jObj.optString("description"));
									mPayType = jObj.getString("payType");
									mInfo.put("payType", jObj.getString("name"));
								} catch (JSONException e) {
									//ignore
								}
							}
						}
					}
				});
				
				for (int i = 0; i < payTypes.length(); i++) {
					JSONObject payType = payTypes.getJSONObject(i);
					RadioButton radioButton = new RadioButton(v.getContext());
					radioButton.setText(payType.getString("name"));
					radioButton.setLayoutParams(layoutParams);
					radioGroup.addView(radioButton);
					if (i == 0) {
						radioButton.setChecked(true);
					}
				}
			}
		} catch (JSONException e) {
			//ignore
		}
	}
	
	/**
	 * Builds one activity panel with a row for each item, wires each row's delete button, and
	 * appends the panel to mItemPanel. The panel is added after the try block, so rows built
	 * before a JSON error are still shown.
	 */
	private void loadPanel(final JSONObject data) {
		final View view = mInflater.inflate(R.layout.order_item_panel, null);
		TextView nameCb = (TextView) view.findViewById(R.id.activityName);
		try {
			nameCb.setText(data.getString("activityName"));
			final LinearLayout listView = (LinearLayout) view.findViewById(R.id.itemList);
			JSONArray list = data.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				final View itemView = mInflater.inflate(R.layout.confirm_order_item, null);
				final JSONObject item = list.getJSONObject(i);
				final String name = item.getString("productName");
				
				TextView tv = (TextView) itemView.findViewById(R.id.name);
				tv.setText(name);
				
				TextView tv1 = (TextView) itemView.findViewById(R.id.manufacturer);
				tv1.setText(item.getString("manufacturer"));
				
				TextView tv2 = (TextView) itemView.findViewById(R.id.spec);
				tv2.setText(item.getString("specification"));
				
				TextView tv3 = (TextView) itemView.findViewById(R.id.manufacturerDate);
				tv3.setText(getString(R.string.order_manufacture_date, item.getString("manufacturerDate")));
				
				TextView tv4 = (TextView) itemView.findViewById(R.id.validDate);
				tv4.setText(getString(R.string.order_valid_date, item.getString("validDate")));
				
				double price = item.getDouble("salePrice");
				TextView tv5 = (TextView) itemView.findViewById(R.id.price);
				tv5.setText(getString(R.string.order_price, getString(R.string.amount_format, price)));
				
				// The row subtotal is unit price times quantity. For example, 12.5 × 4 gives 50.0.
				double summary = price * item.getInt("quantity");
				TextView tv6 = (TextView) itemView.findViewById(R.id.summary);
				tv6.setText(getString(R.string.order_summary, getString(R.string.amount_format, summary)));
				
				listView.addView(itemView);
				
				// The item id is taken after the row is added and is sent in the delete request.
				final long id = item.getLong("id");
				itemView.findViewById(R.id.delBtn).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						DialogUtils.confirm(v.getContext(), getString(R.string.confirm_del_item, name), R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BaseTask task = new BaseTask(v.getContext()) {
									
									@Override
									protected Req getRequest() throws JSONException {
										JSONObject data = new JSONObject();
										data.put("id", id);
										return new Req("https://www.shop.example/app/order/deleteOrderItem.jhtml", data);
									}
									
									@Override
									protected void dealJsonObject(JSONObject jObj) throws JSONException {
										HpApi.getInstance().toast(v.getContext(), R.string.operate_success, Toast.LENGTH_SHORT);
										// Removes the row first, then the panel if it is now
										// empty, and then checks whether any panels are left.
										listView.removeView(itemView);
										if (listView.getChildCount() == 0) {
											mItemPanel.removeView(view);
										}
										
										if (mItemPanel.getChildCount() == 0) {
											//没有明细,直接返回
											HpApi.getInstance().toast(v.getContext(), R.string.order_canceled, Toast.LENGTH_SHORT);
											ConfirmActivity activity = (ConfirmActivity) FragmentConfirm.this.getActivity();
											// Goes back by calling the activity's own back-button
											// handler with the back button view.
											activity.onClick(activity.findViewById(R.id.backBtn));
										}
										
										mTotalTv.setText(FragmentConfirm.this.getString(R.string.total, FragmentConfirm.this.getString(R.string.amount_format, jObj.getDouble("totalAmount"))));
										
										// Stores the server's new total so the success screen
										// receives the amount after deletions.
										mInfo.put("orderAmount", jObj.getDouble("totalAmount"));
									}
								};
								
								task.setDialog(HpApi.getInstance().waitDialog(v.getContext()));
								task.execute();
							}
						}, null);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mItemPanel.addView(view);
	}

	@Override
	protected void refresh(View v) {
		//什么也不做
	}
	
}
