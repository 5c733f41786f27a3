/*
 * Searches orders by number. The typed text becomes the "orderNo" parameter of an OrderAdapter
 * attached to a RefreshView. A search runs from the search button or from the keyboard's search or
 * enter action, and nothing is loaded until a non-blank number is submitted.
 */
package com.norriro.rxjava.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.OrderAdapter;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.RefreshView;

public class OrderSearchActivity extends BaseActivity {
    @BindView(R.id.searchInfo)
    EditTextView searchInfo;
    @BindView(R.id.orderList)
    RefreshView orderList;
    private OrderAdapter mOrderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_search);
        ButterKnife.bind(this);
        mOrderAdapter = new OrderAdapter(orderList, this);
        orderList.setAdapter(mOrderAdapter);
        // No load starts on open, so the refresh indicator is switched off.
        orderList.getSwipeRefreshLayout().setRefreshing(false);
        searchInfo.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInfo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                boolean flag;
                // Accepts the keyboard's search action or a hardware enter key; e is null for
                // plain keyboard actions. Returning true consumes the event.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((e != null) && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    OrderSearchActivity.this.onClick();
                    flag = true;
                } else {
                    flag = false;
                }
                return flag;
            }
        });
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_order_search;
    }

    @OnClick(R.id.searchBtn)
    public void onClick() {
        String orderNo = searchInfo.getValue();
        // Blank input is ignored. Each search clears earlier results and restarts at page 0, then
        // hides the keyboard.
        if (StringUtils.isNotBlank(orderNo)) {
            mOrderAdapter.clean();
            mOrderAdapter.setPagerNumber(0);
            mOrderAdapter.setParams("orderNo", orderNo);
            mOrderAdapter.loadData();
            AndroidUtils.hideInput(this);
        }
    }
}
