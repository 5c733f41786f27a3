/*
 * Order-confirmation screen that parses a JSON string from the "info" argument and writes its
 * order number, amount, creation date, address and payment type into five text views; with no
 * arguments the layout is left as it is.
 */
package com.norriro.b2b.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norriro.b2b.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSuccess extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_success;
	}

	@Override
	protected void init(View v) {
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				JSONObject info = new JSONObject(bundle.getString("info"));
				TextView tv = (TextView)v.findViewById(R.id.orderNo);
				tv.setText(info.getString("orderNo"));
				tv = (TextView)v.findViewById(R.id.amount);
				tv.setText(getString(R.string.amount_format, info.getDouble("orderAmount")));
				tv = (TextView)v.findViewById(R.id.createDate);
				tv.setText(info.getString("createDate"));
				tv = (TextView)v.findViewById(R.id.address);
				tv.setText(info.getString("address"));
				tv = (TextView)v.findViewById(R.id.payType);
				tv.setText(info.getString("payType"));
			}
		} catch (JSONException e) {
			// A missing or mistyped key stops the filling at that point, so fields set before it
			// keep their new text and the rest keep their layout defaults.
			e.printStackTrace();
		}
	}

	@Override
	protected void refresh(View v) {

	}

}
