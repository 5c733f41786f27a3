/*
 * Opens the "url" field of the JSON passed in the "extra" string and then finishes; a blank extra,
 * malformed JSON or a missing url falls through to goHome(0).
 */
package com.norriro.b2b.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知跳转
 * 
 */
public class NoticeActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		String extra = getIntent().getStringExtra("extra");
		if (StringUtils.isNotBlank(extra)) {
			try {
				JSONObject json = new JSONObject(extra);
				HpApi.dealUrl(this,json.getString("url"));
				finish();
				return;
			} catch (JSONException e) {
			}
		}
		// On this path the activity does not call finish() itself.
		HpApi.getInstance().goHome(0);
	}
}
