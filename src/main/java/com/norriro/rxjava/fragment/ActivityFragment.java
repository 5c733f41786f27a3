/*
 * Shows a paged promotions list under a banner, with pull-to-refresh, load-more at the bottom and
 * a button that jumps back to the top. mPagerNumber holds the last page requested: loadData
 * increments it before each request, refresh resets it to 0 and the error path steps it back. The
 * refresh spinner also works as a busy flag. The scroll listener starts a load only when the
 * spinner is off, and both deal and onError turn it off. initBanner and loadData each make their
 * own request through HpApi.subscribe with this fragment.
 */
package com.norriro.rxjava.fragment;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.ActivityAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.service.SystemService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.recycler)
    RecyclerView mRecyclerView;
    @BindView(R.id.swipeLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.topBtn)
    ImageView topBtn;
    private ActivityAdapter mAdapter;
    /**
     * Adapter position of the last visible row; set on every scroll and read when scrolling stops.
     */
    private int mLastVisibleItem;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Last page number requested; 0 means none yet, so the next load asks for page 1.
     */
    private int mPagerNumber;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activity;
    }

    @OnClick({R.id.topBtn})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topBtn:
                mRecyclerView.scrollToPosition(0);
                break;
        }
    }

    @Override
    public void initView() throws Exception {
        mAdapter = new ActivityAdapter(getContext());

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);
        // The spinner sits 24dp from the top, converted to pixels for this display; at density 2.0
        // that is 48px.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        // The spinner starts on because the first loadData is issued below. The deal callback
        // turns it off, or onError when the request fails.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh empties the list and restarts at page 1; the banner is reloaded even
                // when the adapter is null.
                if (mAdapter != null) {
                    mAdapter.clean();
                    mPagerNumber = 0;
                    loadData();
                }
                initBanner();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more fires only when scrolling has stopped, the last item is in view and no
                // load is running; with 20 adapter items the last visible position must be 19.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        mLastVisibleItem + 1 == mAdapter.getItemCount() &&
                        !mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadData();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
                // The top button appears once the first row has scrolled off, that is, when the
                // first visible position is above 0.
                if (mLinearLayoutManager.findFirstVisibleItemPosition() > 0) {
                    topBtn.setVisibility(View.VISIBLE);
                } else {
                    topBtn.setVisibility(View.GONE);
                }
            }
        });
        initBanner();
        loadData();
    }

    public void initBanner() {
        SystemService service = HpApi.getInstance().getService(SystemService.class);
        BaseObserver<JSONArray> observer = new BaseObserver<JSONArray>() {
            @Override
            protected Context getContext() {
                return ActivityFragment.this.getContext();
            }

            @Override
            public void deal(JSONArray jsonArray) {
                mAdapter.setBannerData(jsonArray);
            }
        };
        HpApi.subscribe(this, service.getAdvert("mobile_promotion", 5), observer);
    }

    public void loadData() {
        GoodsService service = HpApi.getInstance().getService(GoodsService.class);
        BaseObserver<JSONObject> observer = new BaseObserver<JSONObject>() {
            @Override
            public void deal(JSONObject jsonObject) {
                try {
                    int pageCount = jsonObject.getInt("pageCount");
                    // A page at or below pageCount is appended. Past the end, for example page 4
                    // with pageCount 3, nothing is added and mPagerNumber drops to 3, so the next
                    // load asks for page 4 again.
                    if (pageCount >= mPagerNumber) {
                        JSONArray list = jsonObject.getJSONArray("list");
                        mAdapter.addItems(list);
                    } else {
                        mPagerNumber = pageCount;
                    }
                } catch (JSONException e) {
                }
                // Checked for null because ButterKnife's unbind clears bound fields once the view
                // is destroyed, and the reply can come later.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            protected Context getContext() {
                return ActivityFragment.this.getContext();
            }

            // On failure the page number goes back, so the next load asks for the failed page
            // again, and the spinner is turned off so that later loads are not blocked.
            @Override
            public void onError(Throwable e) {
                mPagerNumber--;
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                super.onError(e);
            }
        };
        // The pre-increment means the field already holds the page in flight; the first call from
        // initView requests page 1.
        HpApi.subscribe(this, service.getPromotions(++mPagerNumber), observer);
    }
}
