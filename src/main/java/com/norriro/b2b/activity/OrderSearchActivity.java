/*
 * Searches orders by the text in the search field across all statuses, using the same paging,
 * row-tap and adapter logic as the order list. A search starts from the keyboard's search action
 * or Enter key, from the search button, or from a pull-down; each of these calls refresh. A
 * pull-up appends the next page. When the field is blank, loadData only stops the pull indicator.
 * Unlike the order list, every load here shows a wait dialog, and returning to the screen does not
 * reload.
 */
package com.norriro.b2b.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.CommonAdapter;
import com.norriro.b2b.adapter.OrderAdapter;
import com.norriro.b2b.listener.OrderBtnListener;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.view.EditTextView;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSearchActivity extends BaseActionBarActivity {
    private PullToRefreshListView mListView;

    private CommonAdapter mAdapter;

    /**
     * Holds the number of the page last requested. refresh sets it to 0 so the next load asks for
     * page 1.
     */
    private int mPagerNumber;

    private EditTextView mSearchInfo;

    @Override
    protected int getTopLayout() {
        return R.layout.top_order_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_search);
        findViewById(R.id.searchBtn).setOnClickListener(this);

        mSearchInfo = (EditTextView) findViewById(R.id.searchInfo);
        mSearchInfo.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchInfo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The event can be null for editor actions, so it is checked before its key code
                // is read. Returning true marks the action as consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    refresh();
                    handled = true;
                }

                return handled;
            }
        });
        mListView = (PullToRefreshListView) findViewById(R.id.orderList);
        mListView.setEmptyView(findViewById(R.id.noInfo));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The clean flag is turned off before the next page is fetched; refresh turns it
                // on.
                if (mAdapter != null) {
                    mAdapter.setIsClean(false);
                }
                loadData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Position 0 is not an adapter row, so the adapter index is position minus one.
                if (position >= 1) {
                    final JSONObject item = mAdapter.getItem(position - 1);
                    BaseTask task = new BaseTask(OrderSearchActivity.this) {
                        @Override
                        protected BaseTask.Req getRequest() throws JSONException {
                            return new BaseTask.Req(String.format("http://www.b2b-shop.example/app/order/log.jhtml?orderNo=%s"
                                    , item.getString("orderNo")
                            ));

                        }

                        @Override
                        protected void dealJsonArray(JSONArray jArr) throws JSONException {
                            // An empty log array results in a "not exist" toast. Otherwise the
                            // logs are stored under "logs", and the row JSON is passed to
                            // OrderActivity.
                            if (jArr.length() > 0) {
                                item.put("logs", jArr);
                                Intent intent = new Intent(view.getContext(), OrderActivity.class);
                                intent.putExtra("info", item.toString());
                                startActivity(intent);
                            } else {
                                HpApi.getInstance().toast(OrderSearchActivity.this,
                                        R.string.order_not_exist,
                                        Toast.LENGTH_SHORT
                                );
                            }
                        }
                    };

                    task.setDialog(HpApi.getInstance().waitDialog(OrderSearchActivity.this));
                    task.execute();
                }
            }
        });
    }

    /**
     * Resets paging and sets the clean flag, but unlike the order list it does not scroll to the
     * top.
     */
    private void refresh() {
        mPagerNumber = 0;
        if (mAdapter != null) {
            mAdapter.setIsClean(true);
        }
        loadData();
    }

    private void loadData() {
        // The search text is captured once in a final local, so the request uses the text as it
        // was when the load started.
        final String value = mSearchInfo.getValue();
        // For blank input only the indicator is stopped, and the page counter is left unchanged.
        if (!StringUtils.isBlank(value)) {
            mPagerNumber++;
            BaseTask task = new BaseTask(this) {
                @Override
                protected BaseTask.Req getRequest() throws JSONException {
                    BaseTask.Req req;
                    // The text is percent-encoded so that characters such as spaces or "&" do not
                    // break the query; "A B&C" becomes "A+B%26C". UTF-8 is always supported, and
                    // the catch sends the raw text only if encoding throws anyway.
                    try {
                        // The status is fixed at -1, so orders of every status are matched.
                        req = new BaseTask.Req(String.format("http://www.b2b-shop.example/app/order/list.jhtml?del=false&status=%d&orderNo=%s&pageNumber=%d"
                                , -1
                                , URLEncoder.encode(value, "UTF-8")
                                , mPagerNumber
                        ));
                    } catch (UnsupportedEncodingException e) {
                        req = new BaseTask.Req(String.format("http://www.b2b-shop.example/app/order/list.jhtml?del=false&status=%d&orderNo=%s&pageNumber=%d"
                                , -1
                                , value
                                , mPagerNumber
                        ));
                    }
                    return req;
                }

                @Override
                protected void dealJsonObject(JSONObject jObj) throws JSONException {
                    // The pull indicator is stopped first, in every branch.
                    mListView.onRefreshComplete();
                    int totalCount = jObj.getInt("totalCount");
                    int pagerNumber = jObj.getInt("pageNumber");
                    int pageCount = jObj.getInt("pageCount");
                    // If the server's page differs from the requested one, the counter takes the
                    // server's value and no rows are added; for example, requesting 3 and getting
                    // back 2 sets the counter to 2.
                    if (pagerNumber != mPagerNumber) {
                        mPagerNumber = pagerNumber;
                    } else {
                        if (mAdapter == null) {
                            // The first response creates the adapter. The button listener's finish
                            // callback reruns the search from page 1.
                            mAdapter = new OrderAdapter(
                                    OrderSearchActivity.this,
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
                            mAdapter.addItems(jObj.getJSONArray("list"));
                            mAdapter.notifyDataSetChanged();
                        }
                        // Pull-up stays enabled only while more pages remain. With pageCount 2 it
                        // is off at page 2, and it is also off when totalCount is 0.
                        if (pageCount == mPagerNumber || totalCount == 0) {
                            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            mListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    }
                }
            };

            // Every search load shows the wait dialog. There is no first-load flag here as there
            // is on the list screen.
            task.setDialog(HpApi.getInstance().waitDialog(OrderSearchActivity.this));
            task.execute();
        } else {
            mListView.onRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchBtn:
                // The search button runs the same path as the keyboard search action: it restarts
                // from page 1.
                refresh();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
