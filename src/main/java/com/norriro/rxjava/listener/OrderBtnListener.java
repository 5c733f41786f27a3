/*
 * Handles clicks on the cancel-order, confirm-receive and delete-order buttons for one order,
 * choosing the action by the clicked view's id. Each case asks for confirmation through
 * DialogUtils.confirm. It then shows a wait dialog, takes OrderService from the HpApi singleton
 * and subscribes to the matching call through HpApi.subscribe with the stored lifecycle provider.
 * A BaseObserver shows a success toast and calls the subclass's finish when a response arrives,
 * and it dismisses the wait dialog in onComplete. Subclasses supply only finish.
 */
package com.norriro.rxjava.listener;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.OrderService;
import com.norriro.rxjava.util.DialogUtils;
import com.trello.rxlifecycle2.LifecycleProvider;

import io.reactivex.Observable;

import org.json.JSONObject;

public abstract class OrderBtnListener implements View.OnClickListener{

    /**
     * Order number sent as the orderNo form field by all three requests; it is fixed for the life
     * of this listener.
     */
    private String mOrderNo;
    /**
     * Passed unchanged to HpApi.subscribe with every request this listener starts.
     */
    private LifecycleProvider mProvider;

    public OrderBtnListener(String orderNo,LifecycleProvider provider){
        mOrderNo = orderNo;
        mProvider = provider;
    }

    @Override
    public void onClick(final View v) {
        // Ids other than the three handled here match no case, so such a click does nothing.
        switch (v.getId()) {
            case R.id.cancelOrder:
                DialogUtils.confirm(v.getContext(), R.string.confirm_cancel_order, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wait dialog and the request are both created inside this callback,
                        // so nothing is sent until DialogUtils.confirm invokes it.
                        final ProgressDialog progressDialog = HpApi.waitDialog(v.getContext(),v.getContext().getString(R.string.submiting));
                        OrderService orderService = HpApi.getInstance().getService(OrderService.class);
                        Observable<JSONObject> cancel = orderService.cancel(mOrderNo);
                        HpApi.subscribe(mProvider,cancel, new BaseObserver<JSONObject>() {
                            @Override
                            public void deal(JSONObject jsonObject) {
                                Toast.makeText(v.getContext(),R.string.operate_success,Toast.LENGTH_SHORT).show();
                                // finish is reached only from deal, which runs when a response
                                // value arrives; error paths never call it.
                                finish();
                            }

                            @Override
                            protected Context getContext() {
                                return v.getContext();
                            }

                            @Override
                            public void onComplete() {
                                // Runs on normal completion and also from BaseObserver.onError,
                                // which calls onComplete itself, so the wait dialog is closed
                                // whether the request succeeds or fails.
                                progressDialog.dismiss();
                            }
                        });
                    }
                }, null);
                break;
            case R.id.confirmReceive:
                DialogUtils.confirm(v.getContext(), R.string.confirm_confirm_receive, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progressDialog = HpApi.waitDialog(v.getContext(),v.getContext().getString(R.string.submiting));
                        OrderService orderService = HpApi.getInstance().getService(OrderService.class);
                        Observable<JSONObject> confirmReceive = orderService.confirmReceive(mOrderNo);
                        HpApi.subscribe(mProvider,confirmReceive, new BaseObserver<JSONObject>() {
                            @Override
                            public void deal(JSONObject jsonObject) {
                                Toast.makeText(v.getContext(),R.string.operate_success,Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            protected Context getContext() {
                                return v.getContext();
                            }

                            @Override
                            public void onComplete() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }, null);
                break;
            case R.id.delOrder:
                DialogUtils.confirm(v.getContext(), R.string.confirm_delete_order, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same flow as the two cases above; only the service call and the
                        // wait-dialog text differ.
                        final ProgressDialog progressDialog = HpApi.waitDialog(v.getContext(),v.getContext().getString(R.string.deleting));
                        OrderService orderService = HpApi.getInstance().getService(OrderService.class);
                        Observable<JSONObject> delete = orderService.delete(mOrderNo);
                        HpApi.subscribe(mProvider,delete, new BaseObserver<JSONObject>() {
                            @Override
                            public void deal(JSONObject jsonObject) {
                                Toast.makeText(v.getContext(),R.string.operate_success,Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            protected Context getContext() {
                                return v.getContext();
                            }

                            @Override
                            public void onComplete() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }, null);
                break;
        }
    }

    /**
     * Hook for the subclass, called after each successful response and after the success toast.
     */
    public abstract void finish();
}
