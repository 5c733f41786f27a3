/*
 * Shows a paged list of stock notices for goods, filterable by whether the goods are in stock,
 * where tapping opens the goods and a confirmed close deletes the notice. The radio filter and a
 * pull-down both go through refresh, which resets the page counter so loadData fetches page 1. A
 * pull-up calls loadData for the next page. A response is used only when its page number matches
 * the counter. The first such page builds the adapter, later ones are appended, and pull-up is
 * switched off after the last page or an empty result.
 */
package com.norriro.b2b.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.CommonAdapter;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.util.ViewHolder;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class StockNoticeActivity extends BaseActionBarActivity {
    private PullToRefreshListView mListView;
    /**
     * Last page requested; loadData adds one before building the request, so a reset to zero makes
     * the next load ask for page 1.
     */
    private int mPagerNumber;
    /**
     * Null until the first matching page arrives, so refresh and pull-up check it before use.
     */
    private CommonAdapter mAdapter;
    /**
     * Stock filter: null shows all notices, true only goods in stock, false only goods out of
     * stock.
     */
    private Boolean mHasStock;

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_notice);

        final int blue = getResources().getColor(R.color.blue);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id not matched here keeps the current filter but still refreshes.
                switch(checkedId) {
                    case R.id.all:
                        mHasStock = null;
                        break;
                    case R.id.hasStock:
                        mHasStock = true;
                        break;
                    case R.id.noStock:
                        mHasStock = false;
                        break;
                }

                refresh();

                // Recolours each child, the checked one blue and the others black; a child that is
                // not a RadioButton would fail the cast.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton.getId() != checkedId) {
                        radioButton.setTextColor(Color.BLACK);
                    } else {
                        radioButton.setTextColor(blue);
                    }
                }
            }
        });

        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setEmptyView(findViewById(R.id.noInfo));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears the clean flag left by a refresh before appending the next page.
                if (mAdapter != null) mAdapter.setIsClean(false);
                loadData();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // the pull-to-refresh header occupies position 0
                    JSONObject item = mAdapter.getItem(position - 1);
                    // Taps open the goods, not the notice: the nested goods id gives, for example,
                    // goods:42 for id 42. A missing goods object or id ends the tap silently.
                    JSONObject goods = item.getJSONObject("goods");
                    HpApi.dealUrl(StockNoticeActivity.this, "goods:" + goods.getLong("id"));
                } catch (JSONException e) {}
            }
        });

        mPagerNumber = 0;
        loadData();
    }

    /**
     * Reloads from page 1. An existing adapter is flagged with setIsClean(true) and the list
     * scrolled to the top first.
     */
    private void refresh(){
        if (mAdapter != null) {
            mAdapter.setIsClean(true);
            mListView.scrollToTop();
        }

        mPagerNumber = 0;
        loadData();
    }

    private void loadData() {
        mPagerNumber += 1;

        BaseTask task = new BaseTask(this) {
            @Override
            protected Req getRequest() throws JSONException {
                JSONObject jObj = new JSONObject();
                jObj.put("pageNumber", mPagerNumber);
                // A null mHasStock makes org.json's put drop the key, so the all filter sends no
                // hasStock parameter.
                jObj.put("hasStock", mHasStock);
                return new Req(getUrl("http://www.b2b-shop.example/app/stockNotice/list.jhtml", jObj));
            }

            @Override
            protected void dealJsonObject(JSONObject jObj) throws JSONException {
                // Stops the pull indicator before the page check, so it stops even for a discarded
                // response.
                mListView.onRefreshComplete();

                int pagerNumber = jObj.getInt("pageNumber");
                int pageCount = jObj.getInt("pageCount");
                int totalCount = jObj.getInt("totalCount");

                // A mismatched page adds nothing and adopts the reported number; requesting 5 and
                // receiving 4 sets the counter to 4, so the next pull-up requests 5 again.
                if (pagerNumber != mPagerNumber) {
                    mPagerNumber = pagerNumber;
                } else {
                    // The first accepted page creates the adapter; every later page, including
                    // page 1 after a refresh, is passed to addItems.
                    if (mAdapter == null) {
                        mAdapter = new CommonAdapter(StockNoticeActivity.this, jObj.getJSONArray("list"), R.layout.stock_notice_item) {
                            @Override
                            public void convert(ViewHolder holder, int position) throws JSONException {
                                final JSONObject item = mData.getJSONObject(position);
                                JSONObject goods = item.getJSONObject("goods");
                                holder.setText(R.id.name, goods.getString("name"));
                                holder.setText(R.id.manufacturer, goods.getString("manufacturer"));
                                holder.setText(R.id.spec, getString(R.string.goods_spec, goods.getString("spec")));

                                // The out-of-stock marker shows when stock is zero or negative and
                                // hides for any positive count. Both branches set it, so a row
                                // never keeps an earlier item's marker.
                                if (goods.getInt("stock") > 0) {
                                    holder.getView(R.id.state).setVisibility(View.GONE);
                                } else {
                                    holder.getView(R.id.state).setVisibility(View.VISIBLE);
                                }

                                holder.getView(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogUtils.confirm(v.getContext(), R.string.confirm_delete_stock_notice, null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    BaseTask task = new BaseTask(StockNoticeActivity.this) {
                                                        @Override
                                                        protected Req getRequest() throws JSONException {
                                                            JSONObject jObj = new JSONObject();
                                                            // ids carries params; the execute call below passes
                                                            // the notice's own id, not the nested goods id used
                                                            // for opening.
                                                            jObj.put("ids", params);
                                                            return new Req("http://www.b2b-shop.example/app/stockNotice/delete.jhtml", jObj);
                                                        }

                                                        @Override
                                                        protected void dealJsonObject(JSONObject jObj) throws JSONException {
                                                            // A successful delete reloads the list from page 1.
                                                            refresh();
                                                        }
                                                    };
                                                    task.setDialog(HpApi.getInstance().waitDialog(StockNoticeActivity.this));
                                                    task.execute(item.getLong("id"));
                                                } catch (JSONException e) {}
                                            }
                                        }, null);
                                    }
                                });
                            }
                        };

                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.addItems(jObj.getJSONArray("list"));
                        mAdapter.notifyDataSetChanged();
                    }

                    // Pull-up is turned off once the counter equals pageCount or the result is
                    // empty (totalCount 0); otherwise both pull directions stay on.
                    if (pageCount == mPagerNumber || totalCount == 0) {
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        mListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            }
        };
        // Every page load shows a wait dialog, attached before execute.
        task.setDialog(HpApi.getInstance().waitDialog(this));
        task.execute();
    }
}
