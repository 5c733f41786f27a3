/*
 * Shows one sale order, loaded by the "orderNo" intent extra, and lets the user cancel it or
 * confirm it in two steps. onCreate first wires the cancel button, then requests the order detail.
 * When the detail arrives, it fills the item list, total, store and address, and installs the
 * confirm listener. The confirm button's own label holds the step: the "next" label shows the info
 * panel, and the confirm label submits the contact and postscript. The back key and back button
 * undo that step by hiding info and restoring the "next" label. Cancel and confirm each finish the
 * activity with a result code once the server replies.
 */
package com.norriro.rxjava.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.CommonAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.util.ViewHolder;
import com.norriro.rxjava.widget.view.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderActivity extends BaseActivity {
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.total)
    TextView total;
    @BindView(R.id.confirmBtn)
    TextView confirmBtn;
    @BindView(R.id.info)
    LinearLayout info;
    @BindView(R.id.store)
    TextView store;
    /**
     * Its getValue() is the contact number sent with the confirmation, and it must not be blank
     * for the request to go out.
     */
    @BindView(R.id.contact)
    EditTextView contact;
    @BindView(R.id.postscript)
    EditText postscript;
    @BindView(R.id.address)
    TextView address;
    @BindView(R.id.summaryInfo)
    LinearLayout summaryInfo;
    /**
     * Label the confirm button takes once the info panel is shown; any label other than next makes
     * the button submit.
     */
    @BindString(R.string.confirm_order)
    String confirm_order;
    @BindView(R.id.cancelOrder)
    TextView cancelOrder;
    /**
     * Label compared against the button text to tell which step the confirm button is on, and
     * restored by onKeyDown when stepping back.
     */
    @BindString(R.string.next)
    String next;

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    /**
     * The back button goes through onKeyDown with a null event, so it shares the step-back logic
     * of the hardware key; the back branch there never reads the event, so null is fine.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn: {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_order);
        ButterKnife.bind(this);
        cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user accepts this dialog; the null negative listener
                // just closes it.
                DialogUtils.confirm(v.getContext(), R.string.confirm_cancel_order, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shown for the cancel request and dismissed in onComplete below, after
                        // the base observer's own completion handling.
                        final ProgressDialog progressDialog = HpApi.waitDialog(SaleOrderActivity.this, getString(R.string.submiting));
                        final SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
                        HpApi.subscribe(SaleOrderActivity.this, supplyService.cancelOrder(SaleOrderActivity.this.getIntent().getStringExtra("orderNo"))
                                , new BaseObserver<JSONObject>() {

                                    @Override
                                    protected android.content.Context getContext() {
                                        return SaleOrderActivity.this;
                                    }

                                    @Override
                                    protected void deal(JSONObject o) {
                                        // This result code tells the caller that the order was
                                        // cancelled, as opposed to the 3 used after a
                                        // confirmation.
                                        setResult(Constants.RESULT_ORDER_CANCEL);
                                        finish();
                                    }

                                    @Override
                                    public void onComplete() {
                                        super.onComplete();
                                        progressDialog.dismiss();
                                    }
                                });
                    }
                }, null);
            }
        });
        // Covers the detail request and is dismissed in the observer's onComplete at the end of
        // onCreate.
        final ProgressDialog dialog = HpApi.waitDialog(this, getString(R.string.searching));
        final SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
        // The confirm listener is installed only inside deal, so until the detail arrives the
        // confirm button has no listener from this class.
        HpApi.subscribe(this, supplyService.orderDetail(getIntent().getStringExtra("orderNo")), new BaseObserver<JSONObject>() {
            @Override
            protected Context getContext() {
                return SaleOrderActivity.this;
            }

            @Override
            public void deal(JSONObject jsonObject) {
                CommonAdapter adapter = new CommonAdapter(SaleOrderActivity.this) {

                    @Override
                    protected void bindData(ViewHolder holder, int position) throws JSONException {
                        // mData is the adapter's JSON array, filled by addItems once the adapter
                        // is attached to the list.
                        JSONObject item = mData.getJSONObject(position);
                        holder.setText(R.id.name, item.getString("name"));
                        holder.setText(R.id.manufacturer, item.getString("manufacturer"));
                        holder.setText(R.id.spec, item.getString("spec"));
                        holder.setText(R.id.manufacturerDate, getString(R.string.order_manufacture_date, item.getString("manufacturerDate")));
                        holder.setText(R.id.validDate, getString(R.string.order_valid_date, item.getString("validDate")));
                        double price = item.getDouble("price");
                        holder.setText(R.id.price, getString(R.string.order_price, getString(R.string.amount_format, price)));
                        holder.setText(R.id.quantity, getString(R.string.quantity, item.getInt("quantity")));
                        // Line total is unit price times quantity; for example, price 12.5 and
                        // quantity 4 give 50.0, which is then formatted with amount_format.
                        double summary = price * item.getInt("quantity");
                        holder.setText(R.id.summary, getString(R.string.order_summary, getString(R.string.amount_format, summary)));
                        //去掉删除按钮
                        View delBtn = holder.getView(R.id.delBtn);
                        delBtn.setVisibility(View.GONE);
                    }

                    @Override
                    protected int getLayout() {
                        return R.layout.confirm_order_item;
                    }
                };
                list.setAdapter(adapter);
                // One try block covers every header field, so a missing key stops the steps after
                // it; for example, with no "total" the items show, but store and address stay
                // unset. The exception is dropped.
                try {
                    adapter.addItems(jsonObject.getJSONArray("items"));
                    total.setText(getString(R.string.total, getString(R.string.amount_format, jsonObject.getDouble("total"))));
                    store.setText(jsonObject.getString("name"));
                    address.setText(jsonObject.getString("address"));
                } catch (JSONException e) {
                }
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The step lives only in the button text: next means "reveal info", and
                        // any other text means "submit".
                        if (confirmBtn.getText().toString().equals(next)) {
                            //跳转到提交订单步骤
                            info.setVisibility(View.VISIBLE);
                            confirmBtn.setText(confirm_order);
                        } else {
                            // Final so the dialog and observer callbacks below can capture the
                            // value read at click time.
                            final String str = contact.getValue();
                            if (StringUtils.isBlank(str)) {
                                //联系号码为空
                                contact.setError(getString(R.string.error_contact_empty));
                            } else {
                                // 提交订单
                                DialogUtils.confirm(v.getContext(), R.string.sure_confirm_order, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // getContext() here resolves to the enclosing detail
                                        // observer's method, which returns this activity.
                                        final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getContext().getString(R.string.submiting));
                                        // Reuses the supplyService fetched for the detail request,
                                        // with the order number read again from the intent.
                                        HpApi.subscribe(SaleOrderActivity.this, supplyService.confirm(
                                                getIntent().getStringExtra("orderNo")
                                                , str, postscript.getText().toString())
                                                , new BaseObserver<JSONObject>() {
                                                    @Override
                                                    protected Context getContext() {
                                                        return SaleOrderActivity.this;
                                                    }

                                                    @Override
                                                    protected void deal(JSONObject jObj) {
                                                        // Literal result code 3 reports a confirmed order to
                                                        // the caller, separate from
                                                        // Constants.RESULT_ORDER_CANCEL.
                                                        setResult(3);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        // Overrides onComplete without calling super and
                                                        // only dismisses the submit dialog.
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                    }
                                }, null);

                            }
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
                super.onComplete();
                dialog.dismiss();
            }
        });
    }

    /**
     * The back key is two-level: if the info panel is showing, it returns to the review step;
     * otherwise the activity closes. Both cases consume the key, and other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (info.getVisibility() == View.GONE) {
                    finish();
                } else {
                    info.setVisibility(View.GONE);
                    confirmBtn.setText(next);
                }
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
