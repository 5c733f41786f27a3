/*
 * Shows the signed-in salesman's name, account and validity period, refreshed from the supply
 * service on every resume, and offers password change and logout. The displayed name comes from
 * stored preferences, while the account and dates come from the response.
 */
package com.norriro.rxjava.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.LoginActivity;
import com.norriro.rxjava.activity.PwdActivity;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesmanFragment extends BaseFragment {

    @BindView(R.id.username)
    TextView username;
    @BindView(R.id.account)
    TextView account;
    @BindView(R.id.valid)
    TextView valid;

    public SalesmanFragment() {
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_salesman;
    }

    @Override
    protected void initView() throws Exception {

    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on each resume, so returning from the password screen fetches the info again.
        SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
        HpApi.subscribe(this, supplyService.info(), new BaseObserver<JSONObject>() {
            @Override
            public void deal(JSONObject o) {
                // The fields are set in order, and the exception is swallowed. A key missing from
                // the response therefore stops at that field and leaves the later labels
                // unchanged.
                try {
                    username.setText(HpApi.getInstance().getPref().getString("username", ""));
                    account.setText(o.getString("name"));
                    // valid_info receives the start and end dates as its two format arguments.
                    valid.setText(getString(R.string.valid_info, o.getString("flowStartDate"), o.getString("flowEndDate")));
                } catch (JSONException e) {
                }
            }

            @Override
            protected Context getContext() {
                return SalesmanFragment.this.getContext();
            }
        });
    }

    @OnClick({R.id.modifyPwd, R.id.logout})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.modifyPwd:
                // The password screen opens as a separate activity, and no result is awaited.
                startActivity(new Intent(view.getContext(), PwdActivity.class));
                break;
            case R.id.logout:
                SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
                // LoginActivity is started only from deal, that is, after the logout call returns
                // a response.
                HpApi.subscribe(this, supplyService.logout(), new BaseObserver<JSONObject>() {
                    @Override
                    public void deal(JSONObject jsonObject) {
                        startActivity(new Intent(getContext(), LoginActivity.class));
                    }

                    @Override
                    protected Context getContext() {
                        return SalesmanFragment.this.getContext();
                    }
                });
                break;
        }
    }
}
