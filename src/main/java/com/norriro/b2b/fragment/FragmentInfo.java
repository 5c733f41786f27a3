/*
 * Fills a read-only customer profile screen from the JSON string passed in the fragment arguments
 * under "info". It reads the nested "customerBean" object and sets one text view per field.
 * Optional fields keep the layout's default text when they are absent or blank. A missing required
 * key throws JSONException, which stops filling the later fields.
 */
package com.norriro.b2b.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norriro.b2b.R;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInfo extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_info;
	}

	@Override
	protected void init(View v) {
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				// Without arguments nothing is filled and the layout's defaults stay visible.
				JSONObject info = new JSONObject(bundle.getString("info"));
				JSONObject infoBean = info.getJSONObject("customerBean");
				TextView tv = (TextView) v.findViewById(R.id.name);
				tv.setText(infoBean.getString("name"));
				tv = (TextView) v.findViewById(R.id.legal_name);
				if (infoBean.has("corporation") && StringUtils.isNotBlank(infoBean.getString("corporation"))) {
					tv.setText(infoBean.getString("corporation"));
				}
				tv = (TextView) v.findViewById(R.id.legal_id_card);
				if (infoBean.has("corporationIDCard") && StringUtils.isNotBlank(infoBean.getString("corporationIDCard"))) {
					tv.setText(infoBean.getString("corporationIDCard"));
				}
				tv = (TextView) v.findViewById(R.id.link_man);
				// Unlike corporation, ID card and telephone, these keys are read without a has()
				// check. If one is missing, getString throws and every field after it keeps its
				// default text.
				tv.setText(infoBean.getString("linkman"));
				tv = (TextView) v.findViewById(R.id.link_man_contact);
				tv.setText(infoBean.getString("contact"));
				tv = (TextView) v.findViewById(R.id.phone);
				if (infoBean.has("telephone") && StringUtils.isNotBlank(infoBean.getString("telephone"))) {
					tv.setText(infoBean.getString("telephone"));
				}
				tv = (TextView) v.findViewById(R.id.type);
				tv.setText(infoBean.getString("unitType"));
				tv = (TextView) v.findViewById(R.id.area);
				tv.setText(infoBean.getString("areaFullName"));
				tv = (TextView) v.findViewById(R.id.address);
				tv.setText(infoBean.getString("address"));
			}
		} catch (JSONException e) {}
	}

	@Override
	protected void refresh(View v) {
		
	}

}
