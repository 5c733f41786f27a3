/*
 * Shows a paged, pull-to-refreshable list of goods requirement entries, filtered by readiness, and
 * lets the user open details of handled entries, delete entries or add new ones. The radio group
 * sets the mIsReady filter and calls refresh, which resets the page counter and calls loadData.
 * loadData bumps the counter, requests that page, and in the reply either builds the adapter or
 * appends to it, then decides whether pull-up stays enabled. Pull-down, a successful delete and a
 * returned add result also go through refresh, while pull-up calls loadData directly to fetch the
 * next page.
 */
package com.norriro.b2b.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norriro.b2b.Constants;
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

public class RequirementActivity extends BaseActionBarActivity {
    
    private PullToRefreshListView mListView;
    
    /**
     * Created from the first accepted page and reused afterwards; it is null until then, which is
     * why refresh and pull-up check it before use.
     */
    private CommonAdapter mAdapter;
    
    /**
     * Page most recently requested. refresh sets it to 0 and loadData increments it before
     * building the request, so the first request asks for page 1; a server reply with another page
     * number overwrites it.
     */
    private int mPagerNumber;
    
    /**
     * Readiness filter: null for all entries, true or false for one state. Being a boxed Boolean,
     * it is passed to JSONObject.put as an Object, and a null value removes the key, so the
     * request for all entries holds no isReady entry.
     */
    private Boolean mIsReady;
    
    @Override
    protected int getTopLayout() {
        return R.layout.top_requirement;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requirement);
        
        // Resolved once so the listener can colour the checked button without a resource lookup on
        // every change.
        final int blue = this.getResources().getColor(R.color.blue);
        
        RadioGroup radioGroup = (RadioGroup)this.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside the three known buttons leaves the filter unchanged but still
                // reloads the list.
                switch (checkedId) {
                case R.id.all:
                    mIsReady = null;
                    break;
                case R.id.goods_ready:
                    mIsReady = true;
                    break;
                case R.id.goods_un_ready:
                    mIsReady = false;
                    break;
                default:
                    break;
                }
                // The list restarts from page 1 with the new filter.
                refresh();
                
                // Every child is cast to RadioButton, so the group must hold only radio buttons;
                // the checked one turns blue and the rest turn black.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton)group.getChildAt(i);
                    if (radioButton.getId() != checkedId) {
                        radioButton.setTextColor(Color.BLACK);
                    } else {
                        radioButton.setTextColor(blue);
                    }
                }
            }
        });
        
        mListView = (PullToRefreshListView)this.findViewById(R.id.listView);
        mListView.setEmptyView(findViewById(R.id.noInfo));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Next page: the adapter gets setIsClean(false) before loadData, the opposite of
                // the value refresh sets.
                if (mAdapter != null) {
                    mAdapter.setIsClean(false);
                }
                loadData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                try {
                    // Row positions run one ahead of adapter indexes, so the first item arrives as
                    // position 1, hence position - 1. A handled item opens a detail URL built from
                    // its code, e.g. code 42 gives detail:42; other items do nothing.
                    if (mAdapter.getItem(position - 1).getBoolean("handled")) {// 已处理才有详情
                        HpApi.dealUrl(RequirementActivity.this, "detail:"
                                + mAdapter.getItem(position - 1).getLong("code"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        
        // Starting from 0 makes the first loadData request page 1.
        mPagerNumber = 0;
        loadData();
    }
    
    /**
     * Reloads from page 1 with the current filter. Scrolling to the top happens only once a list
     * has already been shown.
     */
    private void refresh() {
        if (mAdapter != null) {
            mAdapter.setIsClean(true);
            mListView.scrollToTop();
        }
        mPagerNumber = 0;
        loadData();
    }
    
    private void loadData() {
        // Incremented before the request so getRequest reads the page being asked for.
        mPagerNumber++;
        
        BaseTask task = new BaseTask(this) {
            @Override
            protected Req getRequest() throws JSONException {
                final JSONObject jObj = new JSONObject();
                jObj.put("pageNumber", mPagerNumber);
                jObj.put("isReady", mIsReady);
                
                return new Req(getUrl("http://www.pharma-mall.example/app/goodsRegister/list.jhtml", jObj));
            }
            
            @Override
            protected void dealJsonObject(JSONObject jObj) throws JSONException {
                // Stops the pull indicator first, including when the reply is then discarded
                // because its page does not match.
                mListView.onRefreshComplete();
                
                int pagerNumber = jObj.getInt("pageNumber");
                int pageCount = jObj.getInt("pageCount");
                int totalCount = jObj.getInt("totalCount");
                // A reply for a different page is not shown; its page number is adopted instead.
                // E.g. asking for page 4 when the server answers page 3 sets mPagerNumber to 3 and
                // adds no rows, so the next pull-up asks for page 4 again.
                if (pagerNumber != mPagerNumber) {
                    mPagerNumber = pagerNumber;
                } else {
                    
                    // The first accepted page builds the adapter around its list; later pages are
                    // appended to it.
                    if (mAdapter == null) {
                        mAdapter = new CommonAdapter(RequirementActivity.this, jObj.getJSONArray("list"),
                                R.layout.stock_notice_item) {
                            @Override
                            public void convert(ViewHolder holder, int position) throws JSONException {
                                // item is final so the close button's listener deletes this row's
                                // own entry.
                                final JSONObject item = mData.getJSONObject(position);
                                
                                holder.setText(R.id.name, item.getString("name"));
                                holder.setText(R.id.manufacturer, item.getString("manufacturer"));
                                holder.setText(R.id.spec, getString(R.string.goods_spec, item.getString("spec")));
                                if (item.getBoolean("handled")) {// 已处理
                                    holder.getView(R.id.state).setVisibility(View.GONE);
                                } else {// 未处理
                                    holder.getView(R.id.state).setVisibility(View.VISIBLE);
                                }
                                
                                // Close asks for confirmation, then posts this item's id to the
                                // delete endpoint behind a wait dialog and reloads from page 1 on
                                // success. If the item has no id, getLong throws, the exception is
                                // dropped and nothing is sent.
                                holder.getView(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        DialogUtils.confirm(v.getContext(),
                                                R.string.confirm_delete_requirement, null,
                                                new DialogInterface.OnClickListener() {
                                                    
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            BaseTask task = new BaseTask(RequirementActivity.this) {
                                                                @Override
                                                                protected Req getRequest() throws JSONException {
                                                                    final JSONObject jObj = new JSONObject();
                                                                    // params holds the values passed to execute()
                                                                    jObj.put("ids", params);
                                                                    return new Req(
                                                                            "http://www.pharma-mall.example/app/goodsRegister/delete.jhtml",
                                                                            jObj);
                                                                }
                                                                
                                                                @Override
                                                                protected void dealJsonObject(JSONObject jObj)
                                                                        throws JSONException {
                                                                    refresh();
                                                                }
                                                            };
                                                            task.setDialog(HpApi.getInstance()
                                                                    .waitDialog(RequirementActivity.this));
                                                            task.execute(item.getLong("id"));
                                                        } catch (JSONException e) {
                                                        }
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
                    
                    // Pull-up is turned off once the last page is loaded or there are no entries.
                    // E.g. with pageCount 3, after page 3 only pull-down remains; after page 2
                    // both directions stay enabled.
                    if (pageCount == mPagerNumber || totalCount == 0) {
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        mListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            }
        };
        // Each page load shows a wait dialog while the task runs.
        task.setDialog(HpApi.getInstance().waitDialog(this));
        task.execute();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the add screen's result code triggers a reload; requestCode is not checked.
        if (resultCode == Constants.RESULT_REQUIREMENT_ADD) {
            refresh();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Opened for a result so that a successful save can refresh this list on return.
        case R.id.addBtn:
            Intent intent = new Intent(v.getContext(), RequirementAddActivity.class);
            startActivityForResult(intent, 0);
            break;
        default:
            super.onClick(v);
            break;
        }
    }
    
}
