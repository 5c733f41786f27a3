/*
 * Lists orders through an OrderAdapter attached to a RefreshView, starting with an unfiltered
 * load. Checking a status tab clears the list, resets to page 0, sets or removes the "orderStatus"
 * filter (0 to 3 for the four waiting states) and reloads. The search button opens
 * OrderSearchActivity, and any activity result with code 3 reloads the current filter from page 0.
 */
package com.norriro.rxjava.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.OrderAdapter;
import com.norriro.rxjava.widget.view.RefreshView;

public class OrderListActivity extends BaseActivity {
    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    @BindView(R.id.orderList)
    RefreshView orderList;
    private OrderAdapter mOrderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        ButterKnife.bind(this);
        mOrderAdapter = new OrderAdapter(orderList, this);
        orderList.setAdapter(mOrderAdapter);
        mOrderAdapter.loadData();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkId) {
                // Clearing and resetting the page before the filter changes makes loadData start a
                // fresh first page rather than extend the old list.
                mOrderAdapter.clean();
                mOrderAdapter.setPagerNumber(0);
                switch (checkId) {
                    case R.id.waitConfirm:
                        mOrderAdapter.setParams("orderStatus", 0);
                        break;
                    case R.id.waitPay:
                        mOrderAdapter.setParams("orderStatus", 1);
                        break;
                    case R.id.waitSend:
                        mOrderAdapter.setParams("orderStatus", 2);
                        break;
                    case R.id.waitReceive:
                        mOrderAdapter.setParams("orderStatus", 3);
                        break;
                    default:
                        // Any other tab removes the filter, so all orders are listed.
                        mOrderAdapter.removeParams("orderStatus");
                }
                mOrderAdapter.loadData();
            }
        });
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_order;
    }

    @Override
    @OnClick(R.id.searchBtn)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBtn:
                startActivity(new Intent(this, OrderSearchActivity.class));
                break;
            default:
                super.onClick(v);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any returning activity that reports 3 triggers a
        // reload; other results are ignored.
        if (resultCode == 3) {
            mOrderAdapter.clean();
            mOrderAdapter.setPagerNumber(0);
            mOrderAdapter.loadData();
        }
    }
}
