/*
 * Handles a launch carrying an "extra" JSON string. When it parses and contains a "url", the URL
 * is passed to HpApi.dealUrl and the activity closes. Otherwise, whether the extra is blank,
 * malformed or lacks "url", MainActivity is opened and this activity closes.
 */
package com.norriro.rxjava.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        Intent intent = getIntent();
        String extra = intent.getStringExtra("extra");
        if (StringUtils.isNotBlank(extra)) {
            try {
                JSONObject json = new JSONObject(extra);
                String url = json.getString("url");
                HpApi.dealUrl(this, url);
                finish();
                // Skips the MainActivity fallback once the URL has been handled.
                return;
            } catch (JSONException e) {
            }
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
