package com.norriro.b2b.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.task.BaseTask;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshScrollView;
import com.norriro.pulltorefresh.SpecialScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends BaseActionBarActivity {

    private PullToRefreshScrollView mScrollView;

    private boolean mIsRefresh;

    private int mPagerNumber;

    private LayoutInflater mLayoutInflater;

    private LinearLayout mListView;

    private TextView mActivityInfo;

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        findViewById(R.id.addBtn).setOnClickListener(this);
        mLayoutInflater = LayoutInflater.from(this);
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        mActivityInfo = (TextView) findViewById(R.id.activityInfo);
        mListView = (LinearLayout) findViewById(R.id.listView);

        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SpecialScrollView>() {

            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<SpecialScrollView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<SpecialScrollView> refreshView) {
                mIsRefresh = false;
                loadData();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        mPagerNumber = 0;
        mIsRefresh = true;
        loadData();
    }

    private void loadData() {
        mPagerNumber++;
        BaseTask task = new BaseTask(this) {

            @Override
            protected BaseTask.Req getRequest() throws JSONException {
                final JSONObject jObj = new JSONObject();
                jObj.put("pageNumber", mPagerNumber);
                return new BaseTask.Req(getUrl("http://www.b2b-shop.example/app/appAdvice/list.jhtml", jObj));
            }

            @Override
            protected void dealJsonObject(final JSONObject jObj) throws JSONException {
                mScrollView.onRefreshComplete();
                if (mListView != null && mIsRefresh) {
                    mListView.removeAllViewsInLayout();
                    mListView.removeAllViews();
                }
                if (jObj.has("rewardDescription")) {
                    mActivityInfo.setText(Html.fromHtml(jObj.getString("rewardDescription")));
                    mActivityInfo.setVisibility(View.VISIBLE);
                }
                final JSONObject pager = jObj.getJSONObject("pager");
                final int pagerNumber = pager.getInt("pageNumber");
                final int pageCount = pager.getInt("pageCount");
                final int totalCount = pager.getInt("totalCount");
                if (totalCount != 0) {
                    findViewById(R.id.noInfo).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.noInfo).setVisibility(View.VISIBLE);
                }
                if (pagerNumber != mPagerNumber) {
                    mPagerNumber = pagerNumber;
                } else {
                    final JSONArray jArr = pager.getJSONArray("list");
                    for (int i=0; i < jArr.length(); i++) {
                        final JSONObject item = jArr.getJSONObject(i);
                        final View view = mLayoutInflater.inflate(R.layout.advice_item, null);

                        final TextView tv = (TextView) view.findViewById(R.id.title);
                        tv.setText(item.getString("title"));

                        boolean hasViewed = item.getBoolean("hasViewed");
                        boolean isAccepted = item.getBoolean("isAccepted");
                        boolean hasRewarded = item.getBoolean("hasRewarded");

                        TextView tv1 = (TextView) view.findViewById(R.id.state);
                        if (!hasViewed) {
                            tv1.setText(getString(R.string.un_view));
                        } else if (!isAccepted) {
                            tv1.setText(getString(R.string.had_viewed));
                        } else if (!hasRewarded) {
                            tv1.setText(getString(R.string.is_accepted));
                        } else {
                            tv1.setText(getString(R.string.has_rewarded));
                        }
                        mListView.addView(view);
                    }
                    if (pageCount == mPagerNumber) {
                        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            }
        };
        task.setDialog(HpApi.getInstance().waitDialog(this));
        task.execute();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.addBtn:
                startActivity(new Intent(this, AdviceAddActivity.class));
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
