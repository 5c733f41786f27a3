/*
 * Shows the account page inside AccountActivity. Every button here passes its click to that
 * activity. Username and email are filled from the JSON string passed as the "info" argument.
 */
package com.norriro.b2b.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norriro.b2b.R;
import com.norriro.b2b.activity.AccountActivity;

import org.json.JSONObject;

/** 账户资料页面
 * 供AccountActivity使用
 */
public class FragmentData extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_account;
	}

	@Override
	protected void init(View v) {
		// onClick casts the host to AccountActivity, so these six buttons only work while this
		// page sits in that activity.
		v.findViewById(R.id.info).setOnClickListener(this);
		v.findViewById(R.id.aptitudes).setOnClickListener(this);
		v.findViewById(R.id.insider).setOnClickListener(this);
		v.findViewById(R.id.pwdBtn).setOnClickListener(this);
		v.findViewById(R.id.emailBtn).setOnClickListener(this);
		v.findViewById(R.id.logoutBtn).setOnClickListener(this);
		
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				// A missing "info" string, bad JSON or a missing field throws into the empty
				// catch. Views not yet filled keep their layout text, so a missing email still
				// leaves the username shown.
				JSONObject info = new JSONObject(bundle.getString("info"));
				TextView tv = (TextView) v.findViewById(R.id.username);
				tv.setText(info.getString("username"));
				tv = (TextView) v.findViewById(R.id.email);
				tv.setText(info.getString("email"));
			}
		} catch (Exception e) {}
	}

	@Override
	protected void refresh(View v) {
		
	}

	/* (non-Javadoc)
	 * @see com.norriro.b2b.fragment.BaseFragment#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The cast fails with ClassCastException under any other host. getActivity returns null
		// once the fragment is detached.
		AccountActivity activity = (AccountActivity) getActivity();
		activity.onClick(v);
	}
	
}
