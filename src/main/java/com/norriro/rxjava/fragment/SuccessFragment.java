/*
 * Shows the details of a finished order (number, formatted amount, creation date, pay type and
 * address), all read from a JSON object passed in through setData.
 */
package com.norriro.rxjava.fragment;

import android.widget.TextView;

import butterknife.BindView;

import com.norriro.rxjava.R;

import org.json.JSONObject;

public class SuccessFragment extends BaseFragment {
    @BindView(R.id.orderNo)
    TextView orderNo;
    @BindView(R.id.amount)
    TextView amount;
    @BindView(R.id.createDate)
    TextView createDate;
    @BindView(R.id.payType)
    TextView payType;
    @BindView(R.id.address)
    TextView address;

    public SuccessFragment() {
    }

    private JSONObject mData;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_success;
    }

    @Override
    protected void initView() throws Exception {
        // mData must be set through setData before initView runs, and a missing key throws a
        // JSONException out of initView.
        orderNo.setText(mData.getString("orderNo"));
        amount.setText(getString(R.string.amount_format, mData.getDouble("orderAmount")));
        createDate.setText(mData.getString("createDate"));
        payType.setText(mData.getString("payType"));
        address.setText(mData.getString("address"));
    }

    public void setData(JSONObject mData) {
        this.mData = mData;
    }
}
