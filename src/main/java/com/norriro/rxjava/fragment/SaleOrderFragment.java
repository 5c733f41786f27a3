/*
 * Shows a paged list of sale orders that can be filtered by status through a radio group and by
 * order number through a search field. Each filter change clears the adapter's items, resets it to
 * page 0 and updates its query parameters before loading, so rows from the old filter are not
 * mixed with the new ones.
 */
package com.norriro.rxjava.fragment;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.SaleOrderAdapter;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.RefreshView;

public class SaleOrderFragment extends BaseFragment {


    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    @BindView(R.id.orderList)
    RefreshView orderList;
    private SaleOrderAdapter mOrderAdapter;
    @BindView(R.id.orderNo)
    EditTextView orderNo;

    public SaleOrderFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sale_order;
    }

    @Override
    protected void initView() throws Exception {
        mOrderAdapter = new SaleOrderAdapter(orderList, this);
        orderList.setAdapter(mOrderAdapter);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, final int id) {
                // The 'all' button removes the orderStatus parameter instead of sending a value.
                // Any other id leaves the parameters unchanged but still triggers a reload.
                mOrderAdapter.clean();
                mOrderAdapter.setPagerNumber(0);
                switch (id) {
                    case R.id.all:
                        mOrderAdapter.removeParams("orderStatus");
                        break;
                    case R.id.waitConfirm:
                        mOrderAdapter.setParams("orderStatus", "waitBuyerConfirmOrder");
                        break;
                    case R.id.waitSend:
                        mOrderAdapter.setParams("orderStatus", "waitSellerSendGoods");
                        break;
                }
                mOrderAdapter.loadData();
            }
        });
        orderNo.setValue("");
        orderNo.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        orderNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int imeType, KeyEvent keyEvent) {
                // Search fires on the IME search or next action, or on an Enter key event.
                // keyEvent is null for plain IME actions, which is why it is checked. Returning
                // true consumes the event.
                if (imeType == EditorInfo.IME_ACTION_SEARCH || imeType == EditorInfo.IME_ACTION_NEXT
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    orderList.getSwipeRefreshLayout().setRefreshing(true);
                    // An empty field still sets orderNo to an empty string here; only the clear
                    // button removes the parameter.
                    mOrderAdapter.setParams("orderNo", orderNo.getValue());
                    mOrderAdapter.clean();
                    mOrderAdapter.setPagerNumber(0);
                    mOrderAdapter.loadData();
                    AndroidUtils.hideInput(getActivity());
                    return true;
                }
                return false;
            }
        });
        orderNo.setCleanClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderList.getSwipeRefreshLayout().setRefreshing(true);
                orderNo.setValue("");
                mOrderAdapter.removeParams("orderNo");
                mOrderAdapter.clean();
                mOrderAdapter.setPagerNumber(0);
                mOrderAdapter.loadData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // No button is checked on the first resume, so checking 'all' here fires the listener
        // above and performs the initial load. Later resumes keep the existing selection and do
        // not reload.
        if (radioGroup.getCheckedRadioButtonId() == -1) {
            radioGroup.check(R.id.all);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 3 from a launched activity reloads the list from page 0; other
        // results leave it as it is.
        if (resultCode == 3) {
            mOrderAdapter.clean();
            mOrderAdapter.setPagerNumber(0);
            mOrderAdapter.loadData();
        }
    }
}
