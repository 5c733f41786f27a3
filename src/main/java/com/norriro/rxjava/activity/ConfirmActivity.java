/*
 * Shows an order for confirmation in two steps and then submits it. The order number from the
 * intent is used to load the order details. When they arrive, a ConfirmFragment with a
 * ConfirmAdapter is shown and an OrderFragment is prepared for choosing the pay type and adding a
 * postscript. The label on confirmBtn tracks the current step, and onKeyDown reads that label and
 * summaryInfo's visibility to decide what back does. Submitting replaces the content with a
 * SuccessFragment and sets the result to 3.
 */
package com.norriro.rxjava.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.ConfirmAdapter;
import com.norriro.rxjava.fragment.ConfirmFragment;
import com.norriro.rxjava.fragment.OrderFragment;
import com.norriro.rxjava.fragment.SuccessFragment;
import com.norriro.rxjava.listener.OrderBtnListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.OrderService;
import com.norriro.rxjava.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmActivity extends BaseActivity {
    @BindView(R.id.total)
    TextView total;
    @BindView(R.id.cancelOrder)
    TextView cancelOrder;
    @BindView(R.id.confirmBtn)
    TextView confirmBtn;

    @BindString(R.string.next)
    String next;
    @BindString(R.string.confirm_order)
    String confirm_order;

    @BindView(R.id.summaryInfo)
    LinearLayout summaryInfo;

    /**
     * Created only inside the order-info callback, so it is null until the order loads. confirmBtn
     * gets its listener in that same callback, which means the button does nothing before then.
     */
    private OrderFragment mOrderFragment ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        ButterKnife.bind(this);
        // Result code 3 is set on cancel (before closing) and on confirm, so the caller can tell a
        // changed order from a plain back press.
        cancelOrder.setOnClickListener(new OrderBtnListener(getIntent().getStringExtra("orderNo"),this){
            @Override
            public void finish() {
                setResult(Constants.RESULT_ORDER_CANCEL);
                ConfirmActivity.this.finish();
            }
        });
        OrderService orderService=HpApi.getInstance().getService(OrderService.class);
        HpApi.subscribe(this, orderService.info(getIntent().getStringExtra("orderNo")),new BaseObserver<JSONObject>() {
            @Override
            protected Context getContext() {
                return ConfirmActivity.this;
            }

            @Override
            public void deal(final JSONObject jsonObject) {
                final ConfirmFragment fragment = new ConfirmFragment();
                final ConfirmAdapter adapter=new ConfirmAdapter(getContext(),ConfirmActivity.this);
                // Recomputes the footer total on every adapter change. For example, a total of
                // 12.5 is formatted with amount_format and shown inside the total string. A total
                // of 0 or less means nothing is left in the order, so the screen shows a toast and
                // closes.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        double money=adapter.getTotalAmount();
                        if(money > 0){
                            total.setText(getString(R.string.total,getString(R.string.amount_format,money)));
                        }else {
                            Toast.makeText(ConfirmActivity.this,R.string.order_canceled,Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
                // The observer is registered before the data is set, so a change notification
                // raised while loading is not missed.
                adapter.setData(jsonObject);
                fragment.setAdapter(adapter);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main,fragment)
                        .commitAllowingStateLoss();

                mOrderFragment =new OrderFragment();
                // If "payTypes" is missing, the exception is swallowed and the OrderFragment
                // simply gets no pay types.
                try {
                    mOrderFragment.setPayTypes(jsonObject.getJSONArray("payTypes"));
                } catch (JSONException e) {
                    ;
                }
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The button text stands for the step: "next" means the items are still
                        // being reviewed, and any other label means the order step is showing and
                        // a tap submits.
                        if(confirmBtn.getText().toString().equals(next)){
                            try {
                                // If the adapter reports nearly items, the user must agree before
                                // moving on, and the return skips the unconditional move below. If
                                // hasNearly throws, the exception is swallowed and the move
                                // happens without asking.
                                if(adapter.hasNearly()){
                                    DialogUtils.confirm(v.getContext(), R.string.confirm_continue_with_nearly, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getSupportFragmentManager().beginTransaction()
                                                    .replace(R.id.main, mOrderFragment)
                                                    .addToBackStack(null)
                                                    .commitAllowingStateLoss();
                                            confirmBtn.setText(confirm_order);
                                        }
                                    }, null);
                                    return;
                                }
                            } catch (Exception e) {
                               ;
                            }
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main, mOrderFragment)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                            confirmBtn.setText(confirm_order);
                        }else {
                            DialogUtils.confirm(v.getContext(), R.string.sure_confirm_order, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stays up until onComplete dismisses it.
                                    final ProgressDialog progressDialog=HpApi.waitDialog(getContext(),getContext().getString(R.string.submiting));
                                    HpApi.subscribe(ConfirmActivity.this,orderService.confirm(getIntent().getStringExtra("orderNo"),
                                            mOrderFragment.getPostscript(),
                                            mOrderFragment.getPayType()),new BaseObserver<JSONObject>() {
                                        @Override
                                        protected Context getContext() {
                                            return ConfirmActivity.this;
                                        }

                                        @Override
                                        protected void deal(JSONObject jObj) {
                                            try {
                                                // Puts the chosen pay type's name into the original
                                                // order JSON, so the success page can show it next
                                                // to the order data.
                                                jsonObject.put("payType",mOrderFragment.getPayTypeName());
                                            } catch (JSONException e) {
                                                ;
                                            }
                                            SuccessFragment successFragment=new SuccessFragment();
                                            successFragment.setData(jsonObject);
                                            getSupportFragmentManager().beginTransaction()
                                                    .replace(R.id.main,successFragment)
                                                    .commitAllowingStateLoss();
                                            setTitle(R.string.order_finish);
                                            // Hiding the summary marks the finished state. After
                                            // this, onKeyDown closes the activity instead of
                                            // stepping back.
                                            summaryInfo.setVisibility(View.GONE);
                                            setResult(3);
                                        }

                                        @Override
                                        public void onComplete() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            }, null);
                        }

                    }
                });
            }
        });
    }

    /**
     * The back button goes through the same logic as the hardware back key. Passing a null event
     * works because the KEYCODE_BACK branch never reads it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // There are three cases. After submission the activity closes; on the order step
                // it pops back to the item list and relabels the button "next"; otherwise it
                // closes. Back is always consumed.
                if(summaryInfo.getVisibility() == View.GONE){
                    finish();
                }else if(confirmBtn.getText().toString().equals(confirm_order)){
                    getSupportFragmentManager().popBackStack();
                    confirmBtn.setText(next);
                }else {
                    finish();
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
