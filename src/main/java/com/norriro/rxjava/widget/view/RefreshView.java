/*
 * Wraps a SwipeRefreshLayout around a vertical RecyclerView and drives a RefreshViewAdapter
 * through its pages. A pull clears the adapter, resets its page number to 0 and loads again;
 * coming to rest at the last row loads more. The end of a load reaches this view only through
 * setRefreshing(false) on the swipe layout, so it must be the SwipeLayout subclass below for the
 * empty-state view to update. setAdapter has to come before any pull or scroll, since both
 * listeners use the adapter.
 */
package com.norriro.rxjava.widget.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.RefreshViewAdapter;

/**
 * 下拉刷新、滑到底部加载下一页的列表。列表为空时显示“暂无信息”。
 * 下拉刷新时清空数据并从第一页重新加载。
 */
public class RefreshView extends FrameLayout {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private View mNoInfoView;
    private RefreshViewAdapter mAdapter;
    private int mLastVisibleItem;

    public RefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SwipeLayout casts its parent to RefreshView, so in refresh_view the swipe layout has to
        // sit directly under this view.
        LayoutInflater.from(context).inflate(R.layout.refresh_view, this);
        mNoInfoView = findViewById(R.id.refreshNoInfo);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshSwipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rows are cleared and the page number reset before loadData, so the reload starts
                // from the first page.
                mAdapter.clean();
                mAdapter.setPagerNumber(0);
                mAdapter.loadData();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.refreshList);
        // Tells the RecyclerView that adapter changes never change its own size, so they need not
        // re-measure it.
        mRecyclerView.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 停止滚动且最后一项可见、并且没有正在加载时加载下一页
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        mLastVisibleItem + 1 == mAdapter.getItemCount() &&
                        !mSwipeRefreshLayout.isRefreshing()) {
                    // Runs when the list stops with the last row in view, e.g. 20 rows and last
                    // visible position 19. The isRefreshing check keeps a pull refresh that is
                    // still showing from being joined by a second load.
                    mAdapter.loadData();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept current on every scroll step, because the idle callback carries no
                // position.
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * 只设置适配器，不加载数据
     */
    public void setAdapter(RefreshViewAdapter adapter) {
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return mLinearLayoutManager;
    }

    public void hideNoInfoView() {
        mNoInfoView.setVisibility(GONE);
    }

    /**
     * 添加滚动监听，不影响加载下一页
     */
    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        mRecyclerView.addOnScrollListener(listener);
    }

    public void smoothScrollToPosition(int position) {
        mRecyclerView.smoothScrollToPosition(position);
    }

    public void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * 刷新结束时调用：没有数据则显示“暂无信息”
     */
    private void onRefreshStop() {
        // Reads the count after the load, so a refresh that brought rows hides the empty view and
        // one that brought none shows it.
        mNoInfoView.setVisibility(mAdapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    /**
     * 适配器加载结束时调用 setRefreshing(false)，由此通知 RefreshView 刷新结束
     */
    public static class SwipeLayout extends SwipeRefreshLayout {
        public SwipeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setRefreshing(boolean refreshing) {
            // Read before the super call, which sets isRefreshing to the new value. Only a change
            // from true to false counts, so a second setRefreshing(false) or the start of a
            // refresh does not call onRefreshStop.
            boolean stop = isRefreshing() && !refreshing;
            super.setRefreshing(refreshing);
            if (stop) {
                ((RefreshView) getParent()).onRefreshStop();
            }
        }
    }
}
