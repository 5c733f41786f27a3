/*
 * Shows the contact details of the assigned staff member from the "insider" JSON nested in the
 * customer data, and lets the user phone them or open a chat. init stores phone, mobile and the
 * chat id in fields. The call button opens a bottom popup built once from those fields, and its
 * buttons come back to this fragment's onClick.
 */
package com.norriro.b2b.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norriro.b2b.R;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInsider extends BaseFragment {
	
	/**PopupWindow*/
	private SelectCallPopupWindow mWin;
	
	/**主布局*/
	private LinearLayout mMainView;
	
	/**电话*/
	private String mPhone;
	
	/**手机*/
	private String mMobile;
	
	/**QQ*/
	private String mQQ;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_insider;
	}

	@Override
	protected void init(View v) {
		mMainView = (LinearLayout) v.findViewById(R.id.main);
		v.findViewById(R.id.call).setOnClickListener(this);
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				JSONObject info = new JSONObject(bundle.getString("info"));
				JSONObject infoBean = info.getJSONObject("customerBean");
				// "insider" is itself a JSON string inside customerBean. When it is blank an empty
				// object is used, so every has() check below fails and all fields keep their
				// defaults.
				JSONObject insiderBean = StringUtils.isNotBlank(infoBean.getString("insider")) ? new JSONObject(infoBean.getString("insider")) : new JSONObject();
				TextView tv = (TextView) v.findViewById(R.id.name);
				if (insiderBean.has("name") && StringUtils.isNotBlank(insiderBean.getString("name"))) {
					tv.setText(insiderBean.getString("name"));
				}
				tv = (TextView) v.findViewById(R.id.phone);
				if (insiderBean.has("phone") && StringUtils.isNotBlank(insiderBean.getString("phone"))) {
					// Only non-blank values are stored, so the fields stay null when data is
					// missing. Both onClick and the popup constructor use that to decide what to
					// offer.
					mPhone = insiderBean.getString("phone");
					tv.setText(mPhone);
				}
				tv = (TextView) v.findViewById(R.id.mobile);
				if (insiderBean.has("mobile") && StringUtils.isNotBlank(insiderBean.getString("mobile"))) {
					mMobile = insiderBean.getString("mobile");
					tv.setText(mMobile);
				}
				tv = (TextView) v.findViewById(R.id.qq);
				if (insiderBean.has("qq") && StringUtils.isNotBlank(insiderBean.getString("qq"))) {
					mQQ = insiderBean.getString("qq");
					tv.setText(mQQ);
				}
				tv = (TextView) v.findViewById(R.id.wx);
				if (insiderBean.has("wx") && StringUtils.isNotBlank(insiderBean.getString("wx"))) {
					tv.setText(insiderBean.getString("wx"));
				}
			}
		} catch (JSONException e) {}
	}

	@Override
	protected void refresh(View v) {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone:
			if (StringUtils.isNotBlank(mPhone)) {
				// The stored phone number is dialed with a fixed digit prefix added in front,
				// while the mobile number is dialed as stored. ACTION_CALL places the call
				// directly instead of opening the dialer.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0577" + mPhone)));
			}
			mWin.dismiss();
			break;
		case R.id.btn_mobile:
			if (StringUtils.isNotBlank(mMobile)) {
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mMobile)));
			}
			mWin.dismiss();
			break;
		case R.id.btn_qq:
			// Opening the chat is wrapped in a catch so that a device with no handler for the URI
			// scheme does nothing instead of crashing. Unlike the other cases, the popup is
			// dismissed only inside this check.
			if (StringUtils.isNotBlank(mQQ)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + mQQ)));
				} catch(Exception e) {}
				mWin.dismiss();
			}
			break;
		case R.id.btn_cancel:
			mWin.dismiss();
			break;
		case R.id.call:
			// The popup opens only when at least one contact value exists, so it is never shown
			// with just the cancel button.
			if (StringUtils.isNotBlank(mPhone)
					|| StringUtils.isNotBlank(mMobile)
					|| StringUtils.isNotBlank(mQQ)) {
				// The window is created once and reused. Its button visibility is fixed from the
				// field values at first creation, which init has already set.
				if (mWin == null) {
					mWin = new SelectCallPopupWindow(v.getContext(), this);
				}
				mWin.showAtLocation(mMainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 联系内勤弹层
	 *
	 */
	class SelectCallPopupWindow extends PopupWindow {

		private View mMenuView;

		/**
		 * Each contact button is hidden when its value is blank; otherwise its click goes to the
		 * passed listener, which is the fragment. Cancel is always wired.
		 */
		public SelectCallPopupWindow(Context context, View.OnClickListener itemsOnClick) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(R.layout.call_panel, null);
			Button btn = (Button) mMenuView.findViewById(R.id.btn_phone);
			if (StringUtils.isBlank(mPhone)) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setOnClickListener(itemsOnClick);
			}
			btn = (Button) mMenuView.findViewById(R.id.btn_mobile);
			if (StringUtils.isBlank(mMobile)) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setOnClickListener(itemsOnClick);
			}
			btn = (Button) mMenuView.findViewById(R.id.btn_qq);
			if (StringUtils.isBlank(mQQ)) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setOnClickListener(itemsOnClick);
			}
			btn = (Button) mMenuView.findViewById(R.id.btn_cancel);
			btn.setOnClickListener(itemsOnClick);
			this.setContentView(mMenuView);
			this.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
			this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			// Focusable lets the popup take touches and the back key.
			this.setFocusable(true);
			this.setAnimationStyle(R.style.PopupAnimation);
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			this.setBackgroundDrawable(dw);
			// Touches are consumed here, and a release above the top edge of pop_layout, in the
			// dimmed area, closes the popup. For example, with pop_layout starting at y = 600,
			// lifting a finger at y = 200 dismisses it.
			mMenuView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int height = mMenuView.findViewById(R.id.pop_layout).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true;
				}
			});
		}
	}
}
