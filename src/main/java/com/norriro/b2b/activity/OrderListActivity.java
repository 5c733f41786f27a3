/*
 * Lists orders page by page, filtered by a status tab. Pulling down reloads from the first page,
 * and pulling up appends the next page. refresh resets the page counter and sets the adapter's
 * clean flag, then calls loadData. loadData advances the counter and fetches that page. Its
 * response handler creates the OrderAdapter on the first response and appends rows on later ones.
 * Tapping a row fetches that order's log, stores it in the row's JSON and opens OrderActivity with
 * the result. The listeners and the task callbacks share mStatus, mPagerNumber and mIsInit.
 */
package com.norriro.b2b.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.CommonAdapter;
import com.norriro.b2b.adapter.OrderAdapter;
import com.norriro.b2b.listener.OrderBtnListener;
import com.norriro.b2b.task.BaseTask;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActionBarActivity {

    private PullToRefreshListView mListView;

    private CommonAdapter mAdapter;

    /**
     * Holds the number of the page most recently requested. refresh sets it to 0, so the next
     * loadData asks for page 1.
     */
    private int mPagerNumber;

    //状态 -1:所有，0:待确认，1：待支付,2：待发货，3：待签收
    private int mStatus;

    /**
     * Placeholder text for the empty view. Its wording is rebuilt from the selected tab's label
     * each time the tab changes.
     */
    private TextView mNoInfoTv;

    /**
     * When true, the next loadData attaches a wait dialog and clears this flag. A load therefore
     * shows the dialog only if a tab change or onCreate has set the flag since the previous load.
     */
    private boolean mIsInit;

    @Override
    protected int getTopLayout() {
        return R.layout.top_order;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        findViewById(R.id.indexBtn).setOnClickListener(this);
        findViewById(R.id.searchBtn).setOnClickListener(this);
        mNoInfoTv = (TextView) findViewById(R.id.noOrderText);
        mListView = (PullToRefreshListView) findViewById(R.id.orderList);
        mListView.setEmptyView(findViewById(R.id.noInfo));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Before the next page is fetched, the clean flag is turned off; refresh turns it
                // on. The response handler then calls addItems with the new page.
                if (mAdapter != null) {
                    mAdapter.setIsClean(false);
                }
                loadData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Position 0 is not an adapter row, so adapter indexes are shifted by one; for
                // example, position 3 reads adapter item 2.
                if (position >= 1) {
                    final JSONObject item = mAdapter.getItem(position - 1);
                    BaseTask task = new BaseTask(OrderListActivity.this) {
                        @Override
                        protected BaseTask.Req getRequest() throws JSONException {
                            return new BaseTask.Req(String.format("http://www.b2b-shop.example/app/order/log.jhtml?orderNo=%s"
                                    , item.getString("orderNo")
                            ));

                        }

                        @Override
                        protected void dealJsonArray(JSONArray jArr) throws JSONException {
                            // An empty log array is treated as the order not existing, and a toast
                            // is shown instead of opening the details. Otherwise the logs are
                            // stored under "logs", the key OrderActivity reads.
                            if (jArr.length() > 0) {
                                item.put("logs", jArr);
                                Intent intent = new Intent(view.getContext(), OrderActivity.class);
                                intent.putExtra("info", item.toString());
                                startActivity(intent);
                            } else {
                                HpApi.getInstance().toast(OrderListActivity.this,
                                        R.string.order_not_exist,
                                        Toast.LENGTH_SHORT
                                );
                            }
                        }
                    };

                    task.setDialog(HpApi.getInstance().waitDialog(OrderListActivity.this));
                    task.execute();
                }
            }
        });

        // The colour is resolved once, so the listener does not look it up on every tab change.
        final int blue = getResources().getColor(R.color.blue);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int whichOne = checkedId;
                // Maps the checked tab to the status code that is sent to the server. Any id not
                // listed, including R.id.all, gives -1 and forces whichOne to R.id.all, so the
                // "all" button is the one highlighted.
                switch (checkedId) {
                    case R.id.waitConfirm:
                        mStatus = 0;
                        break;
                    case R.id.waitPay:
                        mStatus = 1;
                        break;
                    case R.id.waitSend:
                        mStatus = 2;
                        break;
                    case R.id.waitReceive:
                        mStatus = 3;
                        break;
                    default:
                        mStatus = -1;
                        whichOne = R.id.all;
                        break;
                }
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton.getId() != whichOne) {
                        radioButton.setTextColor(Color.BLACK);
                    } else {
                        radioButton.setTextColor(blue);
                        // For the "all" tab the placeholder is formatted with an empty argument.
                        // For any other tab, that tab's own text is inserted.
                        if (whichOne == R.id.all) {
                            mNoInfoTv.setText(getString(R.string.no_order_info, ""));
                        } else {
                            mNoInfoTv.setText(getString(R.string.no_order_info, radioButton.getText()));
                        }
                    }
                }
                // Setting the flag makes the refresh below show the wait dialog.
                mIsInit = true;
                refresh();
            }
        });
        // If "all" is not already checked, this fires the listener above. The listener runs the
        // first load, which clears mIsInit. The next line sets the flag again, so the load that
        // onResume triggers also shows a dialog.
        radioGroup.check(R.id.all);
        mIsInit = true;
    }

    /**
     * The counter is reset to 0 so that loadData requests page 1. Scrolling to the top is done
     * only when an adapter exists, because before the first response there are no rows.
     */
    private void refresh() {
        mPagerNumber = 0;
        if (mAdapter != null) {
            mAdapter.setIsClean(true);
            mListView.scrollToTop();
        }
        loadData();
    }

    /**
     * Reloads from page 1 every time the activity comes back to the front, for example after
     * returning from OrderActivity or the search screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * The counter is advanced before the task is built. getRequest reads the field itself, not a
     * copy, so it sends whatever value the field holds when the request is built.
     */
    private void loadData() {
        mPagerNumber++;
        BaseTask task = new BaseTask(this) {
            @Override
            protected BaseTask.Req getRequest() throws JSONException {
                // orderNo is sent empty, so this screen filters only by the status code.
                return new BaseTask.Req(String.format("http://www.b2b-shop.example/app/order/list.jhtml?del=false&status=%d&orderNo=%s&pageNumber=%d"
                        , mStatus
                        , ""
                        , mPagerNumber
                ));
            }

            @Override
            protected void dealJsonObject(JSONObject jObj) throws JSONException {
                // The pull indicator is stopped first, whichever branch runs below.
                mListView.onRefreshComplete();
                int totalCount = jObj.getInt("totalCount");
                int pagerNumber = jObj.getInt("pageNumber");
                int pageCount = jObj.getInt("pageCount");
                // If the server reports a different page from the one requested, the counter is
                // set to the server's page and this response's list is not shown. For example, if
                // page 3 is requested and page 2 comes back, mPagerNumber becomes 2 and no rows
                // are added.
                if (pagerNumber != mPagerNumber) {
                    mPagerNumber = pagerNumber;
                } else {
                    if (mAdapter == null) {
                        // The first response creates the adapter from this page's list. The button
                        // listener's finish callback reloads from page 1.
                        mAdapter = new OrderAdapter(
                                OrderListActivity.this,
                                jObj.getJSONArray("list"),
                                new OrderBtnListener(null) {
                                    @Override
                                    public void finish() {
                                        refresh();
                                    }
                                }
                        );
                        mListView.setAdapter(mAdapter);
                        mAdapter.registerDataSetObserver(new DataSetObserver() {
                            @Override
                            public void onChanged() {
                                super.onChanged();
                            }
                        });
                    } else {
                        // Later pages are added to the existing adapter, and notifyDataSetChanged
                        // redraws the list.
                        mAdapter.addItems(jObj.getJSONArray("list"));
                        mAdapter.notifyDataSetChanged();
                    }
                    // Pull-up is turned off when the current page equals the page count or there
                    // are no orders at all. With pageCount 4, page 4 allows only pull-down, while
                    // page 2 allows both directions.
                    if (pageCount == mPagerNumber || totalCount == 0) {
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        mListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            }
        };

        // The dialog is attached only while mIsInit is set, and the flag is cleared at once, so it
        // is not attached again on a later load.
        if (mIsInit) {
            task.setDialog(HpApi.getInstance().waitDialog(OrderListActivity.this));

            mIsInit = false;
        }
        task.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.indexBtn:
                // Index button goes home with argument 0; the search button opens the search
                // screen, and other clicks go to the base activity.
                HpApi.getInstance().goHome(0);
                break;
            case R.id.searchBtn:
                Intent intent = new Intent(this, OrderSearchActivity.class);
                startActivity(intent);
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
