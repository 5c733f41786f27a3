/*
 * Shows a paged list of flow records in a RefreshView, filtered by the keys held in mParams, and
 * handles a failed load by checking a separate flow login. loadData reads the filters, requests
 * the next page from SupplyService.flowData, and then either appends the returned list or clamps
 * the page counter when the server reports fewer pages. bindItemViewHolder fills one row from one
 * record of that list. When a load fails, showError asks flowLoginStatus first. An "ERROR" type
 * opens a password dialog: the password is RSA-encrypted with a key fetched from SystemService and
 * sent to flowLogin, after which loadData runs again.
 */
package com.norriro.rxjava.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseConsumer;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.service.SystemService;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.RSAUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.CustomDialog;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and updates the base adapter's fields mContext, mParams, mPagerNumber, mRefreshView and
 * mProvider, and hands each loaded page to the base through addItems and setPagerNumber.
 */
public class FlowAdapter extends RefreshViewAdapter {
    /**
     * Built once in the constructor and shared by the date, code and batch views of every bound
     * row.
     */
    private TableRow.LayoutParams mLayoutParams;

    public FlowAdapter(RefreshView refreshView, LifecycleProvider provider) {
        super(refreshView, provider);
        // Each flagged cell is half the screen width, with WRAP_CONTENT for the height. Example:
        // a 1080 px wide screen gives 540 px cells.
        int width = AndroidUtils.getWindowSize(refreshView.getContext()).x;
        mLayoutParams = new TableRow.LayoutParams(width / 2, TableRow.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected int getLayout() {
        return R.layout.flow_item;
    }

    /**
     * Fills one row from one record. A missing key or a value of the wrong type throws
     * JSONException out of this method, since getString, getInt, getDouble and getBoolean all
     * require their key.
     */
    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, JSONObject json, int position)
            throws JSONException {
        TextView tv = holder.itemView.findViewById(R.id.flowDate);
        tv.setText(mContext.getString(R.string.invoice_date, json.getString("invoiceDate")));
        tv.setLayoutParams(mLayoutParams);

        tv = holder.itemView.findViewById(R.id.type);
        tv.setText(mContext.getString(R.string.flow_type, json.getString("typeName")));

        tv = holder.itemView.findViewById(R.id.customer);
        tv.setText(json.getString("memberName"));

        tv = holder.itemView.findViewById(R.id.name);
        tv.setText(json.getString("productName"));
        tv = holder.itemView.findViewById(R.id.manufacturer);
        tv.setText(json.getString("manufacturer"));

        tv = holder.itemView.findViewById(R.id.code);
        tv.setText(mContext.getString(R.string.flow_goods_code, json.getString("productCode")));
        tv.setLayoutParams(mLayoutParams);

        tv = holder.itemView.findViewById(R.id.spec);
        tv.setText(mContext.getString(R.string.goods_spec, json.getString("productSpec")));

        tv = holder.itemView.findViewById(R.id.batch);
        tv.setText(mContext.getString(R.string.flow_batch, json.getString("batch")));
        tv.setLayoutParams(mLayoutParams);

        tv = holder.itemView.findViewById(R.id.validDate);
        tv.setText(mContext.getString(R.string.order_valid_date, json.getString("validDate")));

        tv = holder.itemView.findViewById(R.id.quantity);
        // Quantity is read as an int and passed straight to the quantity format string.
        tv.setText(mContext.getString(R.string.quantity, json.getInt("quantity")));
        tv = holder.itemView.findViewById(R.id.price);
        // The tax price is read as a double, formatted by amount_format, and the result is then
        // wrapped in goods_price.
        tv.setText(mContext.getString(R.string.goods_price, mContext.getString(R.string.amount_format, json.getDouble("taxPrice"))));
        // Records whose isWebsite flag is true get the gray background and all others get white.
        // Both cases set a colour, so a recycled row never keeps the colour of an earlier record.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, json.getBoolean("isWebsite") ? R.color.order_gray : R.color.white));
    }

    @Override
    public void loadData() {
        // The spinner is switched on before the request and switched off in onComplete of the page
        // observer.
        mRefreshView.getSwipeRefreshLayout().setRefreshing(true);
        // Kept final because the nested observers also call flowLoginStatus and flowLogin on this
        // same service.
        final SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
        // Each of the six filters stays null unless mParams holds its key. They are passed to
        // flowData in this order, ahead of the page number.
        String name = null;
        if (mParams.has("productName")) {
            try {
                name = mParams.getString("productName");
            } catch (JSONException e) {
            }
        }
        String code = null;
        if (mParams.has("productCode")) {
            try {
                code = mParams.getString("productCode");
            } catch (JSONException e) {
            }
        }
        String spec = null;
        if (mParams.has("spec")) {
            try {
                spec = mParams.getString("spec");
            } catch (JSONException e) {
            }
        }
        String type = null;
        if (mParams.has("type")) {
            try {
                type = mParams.getString("type");
            } catch (JSONException e) {
            }
        }
        String startDate = null;
        if (mParams.has("startDate")) {
            try {
                startDate = mParams.getString("startDate");
            } catch (JSONException e) {
            }
        }
        String endDate = null;
        if (mParams.has("endDate")) {
            try {
                endDate = mParams.getString("endDate");
            } catch (JSONException e) {
            }
        }
        // The page counter is advanced before the call, so each load asks for the page after the
        // last one requested; a failed load sets it back.
        HpApi.subscribe(mProvider, supplyService.flowData(name, code, spec, type, startDate, endDate, ++mPagerNumber),
                new BaseObserver<JSONObject>() {
                    @Override
                    protected Context getContext() {
                        return mContext;
                    }

                    @Override
                    protected void deal(JSONObject jsonObject) {
                        try {
                            int pageCount = jsonObject.getInt("pageCount");
                            // Example: with pageCount 3, the fourth load asks for page 4. Since 3
                            // >= 4 fails, the counter is set back to 3 and no items are added, and
                            // the next load asks for page 4 again and ends up here the same way.
                            if (pageCount >= mPagerNumber) {
                                JSONArray jsonArray = jsonObject.getJSONArray("list");
                                addItems(jsonArray);
                            } else {
                                setPagerNumber(pageCount);
                                notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
                    }

                    // On failure the counter goes back to the page before, so the next load, after
                    // the flow login or a scroll, asks for the failed page again.
                    @Override
                    public void onError(Throwable e) {
                        setPagerNumber(mPagerNumber - 1);
                        super.onError(e);
                    }

                    // Overridden so that a failed load first checks the flow login state, with a
                    // wait dialog showing, instead of showing msg at once.
                    @Override
                    protected void showError(String msg) {
                        final ProgressDialog dialog = HpApi.waitDialog(getContext(), mContext.getString(R.string.flow_state));
                        HpApi.subscribe(mProvider, supplyService.flowLoginStatus(), new BaseObserver<JSONObject>() {
                            @Override
                            protected Context getContext() {
                                return mContext;
                            }

                            @Override
                            protected void deal(JSONObject jsonObject) {
                                // The wait dialog is closed before any login dialog opens.
                                // onComplete closes it again to cover a completion that delivered
                                // no value.
                                dialog.dismiss();
                                try {
                                    // Only a status type of "ERROR" opens the login dialog. Any
                                    // other type falls back to the base error display with the
                                    // original msg.
                                    if ("ERROR".equals(jsonObject.getString("type"))) {
                                        final EditTextView view = (EditTextView) LayoutInflater.from(getContext()).inflate(R.layout.flow_login, null);
                                        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                                        builder.setContentView(view);
                                        builder.setTitle(R.string.login);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The password is read when OK is pressed. A blank
                                                // one only shows a toast and sends no request.
                                                final String password = view.getValue();
                                                if (StringUtils.isBlank(password)) {
                                                    Toast.makeText(mContext, R.string.error_pwd_empty, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    final ProgressDialog progressDialog = HpApi.waitDialog(mContext, mContext.getString(R.string.logining));
                                                    SystemService service = HpApi.getInstance().getService(SystemService.class);
                                                    // The public key is fetched on the io scheduler and
                                                    // delivered on the main thread, where the later
                                                    // dialogs and the login request are started.
                                                    service.publicKey().subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(new Consumer<JSONObject>() {
                                                                @Override
                                                                public void accept(JSONObject jsonObject) throws Exception {
                                                                    // The key is built from the modulus and exponent
                                                                    // strings of the response, and only the
                                                                    // RSA-encrypted password is passed to flowLogin.
                                                                    RSAPublicKey publicKey = RSAUtils.getPublicKey(jsonObject.getString("modulus"),
                                                                            jsonObject.getString("exponent"));
                                                                    // The login request goes through HpApi.subscribe
                                                                    // with mProvider, the same way as the page request.
                                                                    HpApi.subscribe(mProvider, supplyService.flowLogin(RSAUtils.encrypt(publicKey, password)),
                                                                            new BaseObserver<JSONObject>() {
                                                                                @Override
                                                                                protected Context getContext() {
                                                                                    return mContext;
                                                                                }

                                                                                @Override
                                                                                protected void deal(JSONObject jsonObject) {
                                                                                    progressDialog.dismiss();
                                                                                    // After a successful login the list loads again; the
                                                                                    // failed load set the counter back, so it asks for the
                                                                                    // failed page.
                                                                                    FlowAdapter.this.loadData();
                                                                                }

                                                                                @Override
                                                                                public void onComplete() {
                                                                                    super.onComplete();
                                                                                    progressDialog.dismiss();
                                                                                }
                                                                            });
                                                                }
                                                            }, new BaseConsumer(mContext) {
                                                                // Receives a failure to fetch the key, or an
                                                                // exception thrown inside accept above. It passes
                                                                // the error to BaseConsumer and then closes the
                                                                // logging-in dialog so it does not stay open.
                                                                @Override
                                                                public void accept(@NonNull Throwable throwable) throws Exception {
                                                                    super.accept(throwable);
                                                                    progressDialog.dismiss();
                                                                }
                                                            });
                                                }
                                            }
                                        });
                                        // Cancel has no listener, so no login is attempted and the
                                        // list stays as loaded until loadData runs again.
                                        builder.setNegativeButton(R.string.cancel, null);
                                        CustomDialog login = builder.create();
                                        login.show();
                                    } else {
                                        super.showError(msg);
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onComplete() {
                                super.onComplete();
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }
}
