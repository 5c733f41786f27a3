/*
 * Shows the account screen by placing an AccountFragment, filled with user JSON, into the userView
 * container. The JSON comes from the info intent extra when present; otherwise it is fetched from
 * UserService.info behind a wait dialog, and a failed fetch closes the screen. The back button
 * first pops the fragment back stack and finishes the activity only when that stack is empty.
 */
package com.norriro.rxjava.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.fragment.AccountFragment;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity {

    private AccountFragment mAccountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        mAccountFragment = new AccountFragment();
        // A malformed info extra throws JSONException, which is swallowed here, leaving the
        // container empty.
        try {
            String info = getIntent().getStringExtra("info");
            if (StringUtils.isBlank(info)) {
                final ProgressDialog progressDialog = HpApi.waitDialog(this, getString(R.string.searching));
                UserService userService = HpApi.getInstance().getService(UserService.class);
                HpApi.subscribe(this, userService.info(), new BaseObserver<JSONObject>() {

                    @Override
                    public void deal(JSONObject jsonObject) {
                        mAccountFragment.setData(jsonObject);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // commitAllowingStateLoss lets the fragment be attached even if the
                        // response arrives after the activity has saved its state.
                        fragmentManager.beginTransaction().replace(R.id.userView, mAccountFragment).commitAllowingStateLoss();
                        progressDialog.dismiss();
                    }

                    @Override
                    protected Context getContext() {
                        return AccountActivity.this;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        progressDialog.dismiss();
                        // Without data there is nothing to show, so the screen closes.
                        AccountActivity.this.finish();
                    }
                });
            } else {
                JSONObject jObj = new JSONObject(getIntent().getStringExtra("info"));
                mAccountFragment.setData(jObj);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.userView, mAccountFragment).commitAllowingStateLoss();
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                backFragment(v);
                break;
        }
    }

    public void backFragment(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            // Falls back to BaseActivity.onClick, which finishes the activity for the back button.
            super.onClick(view);
        }
    }

}
