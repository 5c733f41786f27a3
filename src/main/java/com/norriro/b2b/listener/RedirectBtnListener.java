/*
 * Click handler that passes a fixed URL to HpApi.dealUrl.
 */
package com.norriro.b2b.listener;

import android.view.View;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.util.StringUtils;

public class RedirectBtnListener implements View.OnClickListener {

	private String mUrl;
	
	public RedirectBtnListener(String url) {
		mUrl = url;
	}

	@Override
	public void onClick(View v) {
		// A null or blank URL makes the click do nothing.
		if (StringUtils.isNotBlank(mUrl)) {
			HpApi.dealUrl(v.getContext(), mUrl);
		}
	}

}
