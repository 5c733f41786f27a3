/*
 * Shows the purchase items of one selected supplier, with a sliding side panel that lists all
 * suppliers. onResume fetches the suppliers into a new SupplyAdapter, and that adapter's change
 * observer settles the selection in mCustomerId and calls refresh. refresh clears the rows and,
 * when a supplier is selected, loadData fetches its items. Price and quantity edits on a row are
 * first sent to SupplyService.modify, then written into that row's JSONObject, and cal recomputes
 * the total. mCustomerId is the shared state read by every request. It is changed by
 * setCustomerId, by a click in the panel and by the supplier observer, and it is set to null
 * before a supplier is removed so that the observer picks another one.
 */
package com.norriro.rxjava.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.SaleGoodsActivity;
import com.norriro.rxjava.activity.SaleOrderActivity;
import com.norriro.rxjava.adapter.CommonAdapter;
import com.norriro.rxjava.adapter.SupplyAdapter;
import com.norriro.rxjava.listener.OnTextChangeListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.util.ViewHolder;
import com.norriro.rxjava.widget.view.CustomDialog;
import com.norriro.rxjava.widget.view.NumTextView;
import com.norriro.slidingmenu.SlidingMenu;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A null mCustomerId means no supplier is selected: refresh then sends no item request and hides
 * the tip and summary views.
 */
public class PurchaseFragment extends BaseFragment {
    @BindView(R.id.swipeLayout)
    SwipeRefreshLayout swipeLayout;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.list)
    ListView mListView;
    @BindView(R.id.total)
    TextView mTotal;
    @BindView(R.id.tip)
    TextView tip;
    @BindView(R.id.noInfo)
    LinearLayout noInfo;
    @BindView(R.id.summaryInfo)
    LinearLayout summaryInfo;
    /**
     * The list inside the sliding panel. onResume gives it a fresh SupplyAdapter on every supplier
     * load, and the delete handlers cast its adapter back to SupplyAdapter.
     */
    private ListView mSupplyList;
    /**
     * Built once and kept when the fragment's view is recreated; onDestroyView and initView turn
     * its sliding off and on.
     */
    private SlidingMenu mSupplyPanel;
    /**
     * Each row is a JSONObject whose id, code, name, manufacturer, spec, stock, price, num and
     * minBuy keys are read by the code below.
     */
    private CommonAdapter mPurchaseAdapter;
    /**
     * Supplier id passed to items, createOrder and delSupply.
     */
    private Long mCustomerId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_purchase;
    }

    @Override
    protected void initView() throws Exception {
        // The offset given to the panel is a fifth of the window width, which is 216 pixels for a
        // window 1080 pixels wide.
        if (mSupplyPanel == null) {
            mSupplyPanel = new SlidingMenu(getContext());
            mSupplyPanel.setMode(SlidingMenu.RIGHT);
            mSupplyPanel.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            mSupplyPanel.setBehindOffset(AndroidUtils.getWindowSize(getContext()).x / 5);
            mSupplyPanel.setFadeDegree(0.35f);
            mSupplyPanel.attachToActivity(getActivity(), SlidingMenu.SLIDING_CONTENT);
            mSupplyPanel.setMenu(R.layout.supply_list);
            // The shade view is shown while the panel is open and hidden again when it closes.
            mSupplyPanel.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose() {
                    findViewById(R.id.shade).setVisibility(View.GONE);
                }
            });
            mSupplyPanel.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen() {
                    findViewById(R.id.shade).setVisibility(View.VISIBLE);
                }
            });
            mSupplyList = (ListView) mSupplyPanel.findViewById(R.id.supplyList);
            mSupplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Supplier rows are JSONObjects. Picking the supplier that is already selected
                    // does nothing and leaves the panel open; any other one becomes the selection,
                    // renames the title, reloads the items and closes the panel.
                    JSONObject item = (JSONObject) mSupplyList.getAdapter().getItem(position);
                    try {
                        if (item.getLong("id") != mCustomerId) {
                            mCustomerId = item.getLong("id");
                            title.setText(item.getString("name"));
                            refresh();
                            mSupplyPanel.toggle();
                        }
                    } catch (JSONException e) {
                    }
                }
            });
            mSupplyPanel.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSupplyPanel.toggle();
                }
            });
        } else {
            // When initView runs again, the existing panel is reused and only its sliding is
            // switched back on.
            mSupplyPanel.setSlidingEnabled(true);
        }
        // Pull to refresh clears the rows and loads them again for the current supplier.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // convertView is never passed to ViewHolder, so each getView builds its row from the
        // layout and attaches new listeners to it.
        mPurchaseAdapter = new CommonAdapter(getContext()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = new ViewHolder(getContext(), getLayout(), parent, position);
                try {
                    bindData(holder, position);
                } catch (JSONException e) {
                }
                return holder.getConvertView();
            }

            @Override
            protected void bindData(ViewHolder holder, final int position) throws JSONException {
                try {
                    final JSONObject data = mData.getJSONObject(position);
                    holder.setText(R.id.name, data.getString("name"));
                    holder.setText(R.id.manufacturer, data.getString("manufacturer"));
                    holder.setText(R.id.spec, data.getString("spec"));
                    holder.setText(R.id.stock, data.getString("stock"));
                    holder.setText(R.id.name, data.getString("name"));
                    EditText editText = (EditText) holder.getView(R.id.price);
                    // The price is shown rounded half up to two decimals, so 0.125 is shown as
                    // 0.13 and 12.5 as 12.50.
                    editText.setText(new BigDecimal(data.getDouble("price")).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    // The field cannot take focus, so a tap does not open the keyboard; the click
                    // listener opens the number dialog instead.
                    editText.setFocusable(false);
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                DialogUtils.num(getContext(), getString(R.string.modify_price), data.getString("name"), null, 0.1, null, null, data.getDouble("price"), 2, new OnTextChangeListener() {
                                    @Override
                                    public void onTextChange(View view) {
                                        final TextView tv = (TextView) view;
                                        // The dialog text is parsed as a double. It is stored in
                                        // the row only after the server accepts it.
                                        final double price = Double.parseDouble(tv.getText().toString().trim());
                                        try {
                                            SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
                                            final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getString(R.string.submiting));
                                            // modify takes the item id, the price and the
                                            // quantity, so a price change also sends the row's
                                            // stored num again.
                                            HpApi.subscribe(PurchaseFragment.this, supplyService.modify(data.getLong("id"), price, data.getInt("num")), new BaseObserver() {
                                                @Override
                                                protected Context getContext() {
                                                    return PurchaseFragment.this.getContext();
                                                }

                                                @Override
                                                protected void deal(Object o) {
                                                    try {
                                                        data.put("price", price);
                                                        cal();
                                                    } catch (JSONException e) {
                                                    }
                                                }

                                                @Override
                                                protected void showError(String error) {
                                                    super.showError(error);
                                                }

                                                @Override
                                                public void onComplete() {
                                                    // notifyDataSetChanged in onComplete redraws the
                                                    // rows with the new price. It also fires the
                                                    // observer registered on this adapter, so cal runs a
                                                    // second time.
                                                    super.onComplete();
                                                    progressDialog.dismiss();
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        } catch (JSONException e) {
                                        }

                                    }
                                });
                            } catch (JSONException e) {
                            }
                        }
                    });
                    final NumTextView numTextView = (NumTextView) holder.getView(R.id.quantity);
                    // The control steps by minBuy. Pattern.matches needs the whole string to be
                    // digits, so a stock of "12" caps the quantity at 12 while "12+" leaves it
                    // uncapped.
                    numTextView.setStep(data.getInt("minBuy"));
                    // a non-numeric stock value means no upper limit
                    if (Pattern.matches("\\d+", data.getString("stock"))) {
                        numTextView.setMax(data.getInt("stock"));
                    } else {
                        numTextView.setMax(Integer.MAX_VALUE);
                    }
                    // The start value is the row's num, which is the quantity loaded with the
                    // items or the last one the server accepted.
                    numTextView.setValue(data.getInt("num"));
                    numTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The dialog gets the same stock bound as the control: the stock
                                // number when it is all digits, otherwise Integer.MAX_VALUE. A
                                // minimum-purchase message is passed only when minBuy is above 1.
                                DialogUtils.num(getContext(), getString(R.string.modify_cart_item), data.getString("name"),
                                        data.getInt("minBuy") > 1 ? getString(R.string.goods_min_buy, data.getInt("minBuy")) : null,
                                        data.getDouble("minBuy"),
                                        Pattern.matches("\\d+", data.getString("stock")) ? data.getDouble("stock") : Integer.MAX_VALUE,
                                        data.getDouble("minBuy"),
                                        new Double(numTextView.getValue()), 0, new OnTextChangeListener() {
                                            @Override
                                            public void onTextChange(View view) {
                                                final TextView ntv = (TextView) view;
                                                // The dialog text is parsed as an int and set on the
                                                // control. No request is sent from here; that is
                                                // done by the change listener registered below.
                                                numTextView.setValue(Integer.parseInt(ntv.getText().toString()));
                                            }
                                        });
                            } catch (JSONException e) {
                            }
                        }
                    });
                    numTextView.setOnTextChangeListener(new OnTextChangeListener() {
                        @Override
                        public void onTextChange(View view) {
                            try {
                                SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
                                final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getString(R.string.submiting));
                                // The new quantity is sent together with the row's stored price.
                                HpApi.subscribe(PurchaseFragment.this, supplyService.modify(data.getLong("id"), data.getDouble("price"), numTextView.getValue()), new BaseObserver() {
                                    @Override
                                    protected Context getContext() {
                                        return PurchaseFragment.this.getContext();
                                    }

                                    @Override
                                    protected void deal(Object o) {
                                        try {
                                            // num is written into the row only here, so a rejected
                                            // change leaves the old num in the JSON.
                                            data.put("num", numTextView.getValue());
                                            cal();
                                        } catch (JSONException e) {
                                        }
                                    }

                                    @Override
                                    protected void showError(String error) {
                                        super.showError(error);
                                        // Redrawing after an error resets the control from the
                                        // row's num, which is still the old one.
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onComplete() {
                                        super.onComplete();
                                        progressDialog.dismiss();
                                    }
                                });
                            } catch (JSONException e) {
                            }
                        }
                    });
                    // Deletes one row after a confirmation dialog.
                    holder.getView(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.confirm(PurchaseFragment.this.getContext(), R.string.confirm_delete_supply_item, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
                                            try {
                                                final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getString(R.string.deleting));
                                                HpApi.subscribe(PurchaseFragment.this, supplyService.delItem(data.getLong("id")), new BaseObserver<JSONObject>() {
                                                    @Override
                                                    protected Context getContext() {
                                                        return PurchaseFragment.this.getContext();
                                                    }

                                                    @Override
                                                    protected void deal(JSONObject o) {
                                                        // The row is removed from the local data only after
                                                        // the server call reaches deal, at the position this
                                                        // row was bound with.
                                                        mData.remove(position);
                                                        if (mData.length() == 0) {
                                                            SupplyAdapter supplyAdapter = (SupplyAdapter) mSupplyList.getAdapter();
                                                            // The id is copied before the field is cleared. With
                                                            // the field null, a change notification from the
                                                            // supplier list makes the onResume observer pick the
                                                            // first remaining supplier instead of looking for
                                                            // the deleted one. That observer also reloads the
                                                            // list, so refresh runs here only when no supplier
                                                            // was removed.
                                                            long customerId = mCustomerId;
                                                            mCustomerId = null;
                                                            if (!supplyAdapter.remove(customerId)) {
                                                                refresh();
                                                            }
                                                        } else
                                                            notifyDataSetChanged();
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                            } catch (JSONException e) {
                                            }
                                        }
                                    }

                                    , null);
                        }
                    });
                } catch (JSONException e) {
                }
            }

            @Override
            protected int getLayout() {
                return R.layout.purchase_item;
            }
        };
        // The observer is registered after setAdapter. From then on, every notifyDataSetChanged on
        // the purchase adapter, including the ones in the deal and onComplete handlers above,
        // recomputes the total.
        mListView.setAdapter(mPurchaseAdapter);
        mPurchaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                cal();
            }
        });
    }

    /**
     * Shows the refresh spinner, requests the items of mCustomerId, and hides the spinner in
     * onComplete. The only caller is refresh, which calls it only when mCustomerId is non-null.
     */
    private void loadData() {
        swipeLayout.setRefreshing(true);
        SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
        HpApi.subscribe(this, supplyService.items(mCustomerId), new BaseObserver<JSONArray>() {
            @Override
            protected Context getContext() {
                return PurchaseFragment.this.getContext();
            }

            @Override
            protected void deal(JSONArray jsonArray) {
                // Items are appended to a list that refresh has just cleared.
                mPurchaseAdapter.addItems(jsonArray);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Sums price times num over every row; for example, rows of 2.50 x 4 and 1.20 x 3 give 13.6.
     * The loop sits inside the try, so a JSONException stops it and the sum up to that row is
     * shown.
     */
    private void cal() {
        double total = 0;
        int i;
        try {
            for (i = 0; i < mPurchaseAdapter.getCount(); i++) {
                JSONObject item = (JSONObject) mPurchaseAdapter.getItem(i);
                total += item.getDouble("price") * item.getInt("num");
            }
        } catch (JSONException e) {
        }
        mTotal.setText(getString(R.string.total, getString(R.string.amount_format, total)));
    }

    /**
     * The rows are always cleared first. With a supplier selected, its items are loaded and the
     * tip and summary are shown. Without one, the list stays empty and both views are hidden.
     */
    private void refresh() {
        mPurchaseAdapter.clean();
        if (mCustomerId != null) {
            loadData();
            tip.setVisibility(View.VISIBLE);
            summaryInfo.setVisibility(View.VISIBLE);
        } else {
            tip.setVisibility(View.GONE);
            summaryInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Each resume fetches the suppliers again and replaces the panel's adapter. From then on, that
     * adapter's observer settles the selection and reloads the items.
     */
    @Override
    public void onResume() {
        super.onResume();
        final ProgressDialog dialog = HpApi.waitDialog(getContext(), getString(R.string.searching));
        SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
        HpApi.subscribe(this, supplyService.suppliers(), new BaseObserver<JSONArray>() {
            @Override
            protected Context getContext() {
                return PurchaseFragment.this.getContext();
            }

            @Override
            protected void deal(JSONArray items) {
                final SupplyAdapter supplyAdapter = new SupplyAdapter(getContext(), items);
                supplyAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // A non-null selection is kept, and the title is renamed only when that id
                        // is found in the list; if it is not found, the old title stays. A null
                        // selection, as set before a supplier is removed, takes the first supplier
                        // in the list.
                        if (supplyAdapter.getCount() > 0) {
                            try {
                                if (mCustomerId != null) {
                                    for (int i = 0; i < supplyAdapter.getCount(); i++) {
                                        JSONObject item = (JSONObject) supplyAdapter.getItem(i);
                                        if (item.getLong("id") == mCustomerId) {
                                            title.setText(item.getString("name"));
                                            break;
                                        }
                                    }
                                } else {
                                    JSONObject item = (JSONObject) supplyAdapter.getItem(0);
                                    mCustomerId = item.getLong("id");
                                    title.setText(item.getString("name"));
                                }
                            } catch (JSONException e) {
                            }
                            noInfo.setVisibility(View.GONE);
                        } else {
                            // An empty supplier list clears the selection, restores the default
                            // title and shows noInfo. refresh then hides the tip and summary.
                            mCustomerId = null;
                            title.setText(R.string.purchase);
                            noInfo.setVisibility(View.VISIBLE);
                        }
                        // Runs on every change of the supplier list, so removing a supplier
                        // reloads the items for whichever supplier is now selected.
                        refresh();
                    }
                });
                mSupplyList.setAdapter(supplyAdapter);
                // Notifying right after setAdapter runs the observer above once, which makes the
                // first selection and the first item load.
                supplyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sliding stays off while the view is gone; initView turns it back on when the view is
        // built again.
        mSupplyPanel.setSlidingEnabled(false);
    }

    /**
     * The title opens the goods screen with the current supplier's id and the shown name, but only
     * when a supplier is selected. submitBtn creates an order, switchBtn opens or closes the
     * panel, and delSupply deletes the selected supplier after a confirmation.
     */
    @OnClick({R.id.title, R.id.delSupply, R.id.switchBtn, R.id.submitBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                if (mCustomerId != null) {
                    Intent intent = new Intent(getContext(), SaleGoodsActivity.class);
                    intent.putExtra("id", mCustomerId);
                    intent.putExtra("name", title.getText().toString());
                    startActivity(intent);
                }
                break;
            case R.id.submitBtn:
                SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
                final ProgressDialog dialog = HpApi.waitDialog(getContext(), getString(R.string.submiting));
                // Creates an order for mCustomerId. The reply's type field chooses between showing
                // an error and opening the order screen.
                HpApi.subscribe(this, supplyService.createOrder(mCustomerId), new BaseObserver<JSONObject>() {
                    @Override
                    protected Context getContext() {
                        return PurchaseFragment.this.getContext();
                    }

                    @Override
                    protected void deal(JSONObject jsonObject) {
                        try {
                            String type = jsonObject.getString("type");
                            if ("ERROR".equals(type)) {
                                // Only the first entry of result is shown. A resultCode of "0"
                                // gives an info dialog that reads tip as a string. A non-blank
                                // goodsCode reads tip as an array instead and looks up the
                                // matching row by its code.
                                JSONArray result = jsonObject.getJSONArray("result");
                                if (result.length() == 0)
                                    Toast.makeText(getContext(), R.string.systemError, Toast.LENGTH_SHORT).show();
                                else {
                                    JSONObject error = result.getJSONObject(0);
                                    if (error.has("resultCode") && "0".equals(error.getString("resultCode"))) {
                                        DialogUtils.info(getContext(), error.getString("tip"), null, null);
                                    } else if (error.has("goodsCode") && StringUtils.isNotBlank(error.getString("goodsCode"))) {
                                        String goodsCode = error.getString("goodsCode");
                                        String title = null;
                                        Integer index = null;
                                        // The search stops at the first row whose code matches.
                                        // With no match, index stays null, the dialog gets no
                                        // title and OK scrolls nowhere.
                                        for (int i = 0; i < mPurchaseAdapter.getCount(); i++) {
                                            JSONObject item = (JSONObject) mPurchaseAdapter.getItem(i);
                                            if (item.getString("code").equals(goodsCode)) {
                                                index = i;
                                                title = item.getString("name");
                                                break;
                                            }
                                        }
                                        final Integer position = index;
                                        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
                                        builder.setMessage(error.getJSONArray("tip").getString(0));
                                        if (StringUtils.isNotBlank(title)) {
                                            builder.setTitle(getContext().getString(R.string.error_cart_item, title, ""));
                                        }
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK scrolls the list to the row that caused the
                                                // error, so the user can correct it.
                                                if (position != null)
                                                    mListView.smoothScrollToPosition(position);
                                            }
                                        });
                                        final CustomDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                }
                            } else {
                                // Any type other than ERROR is treated as success, and the reply
                                // must then carry orderNo; otherwise the JSONException is caught
                                // and nothing opens.
                                String orderNo = jsonObject.getString("orderNo");
                                Intent intent = new Intent(getContext(), SaleOrderActivity.class);
                                intent.putExtra("orderNo", orderNo);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Also runs after a failed request, so the wait dialog never stays.
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.switchBtn:
                mSupplyPanel.toggle();
                break;
            case R.id.delSupply:
                DialogUtils.confirm(getContext(), R.string.confirm_delete_supply, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
                        final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getString(R.string.submiting));
                        // The request uses the selected id, so the supplier removed is the one
                        // shown in the title.
                        HpApi.subscribe(PurchaseFragment.this, supplyService.delSupply(mCustomerId), new BaseObserver<JSONObject>() {
                            @Override
                            protected Context getContext() {
                                return PurchaseFragment.this.getContext();
                            }

                            @Override
                            protected void deal(JSONObject o) {
                                SupplyAdapter supplyAdapter = (SupplyAdapter) mSupplyList.getAdapter();
                                // As with deleting the last item, the id is copied before the
                                // field is nulled. This lets the supplier list's observer choose
                                // the next selection and reload, or show noInfo when no supplier
                                // is left.
                                Long customerId = mCustomerId;
                                mCustomerId = null;
                                supplyAdapter.remove(customerId);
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
     * Sets the supplier to select and starts no load. On the next supplier load, onResume's
     * observer keeps this id and only takes the title from the list.
     */
    public void setCustomerId(Long mCustomerId) {
        this.mCustomerId = mCustomerId;
    }
}
