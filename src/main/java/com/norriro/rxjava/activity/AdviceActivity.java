/*
 * Loads the first batch of entries into a RefreshView through an AdviceAdapter in onCreate. A
 * reload clears the adapter and restarts from page 0.
 */
package com.norriro.rxjava.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.AdviceAdapter;
import com.norriro.rxjava.widget.view.RefreshView;

/**
 * My advice list. The add button opens AdviceAddActivity and the list reloads when that screen
 * reports Constants.RESULT_REQUIREMENT_ADD.
 */
public class AdviceActivity extends BaseActivity {

    private RefreshView mRefreshView;

    private AdviceAdapter mAdapter;

    @Override
    protected int getTopLayout() {
        return R.layout.top_requirement;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        mRefreshView = (RefreshView) findViewById(R.id.list);
        mAdapter = new AdviceAdapter(mRefreshView, this);
        mRefreshView.setAdapter(mAdapter);
        mAdapter.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; the request code 0 passed by addBtn is not compared.
        if (resultCode == Constants.RESULT_REQUIREMENT_ADD) {
            refresh();
        }
    }

    /**
     * The rows are cleared before the pager is reset to 0, so the first page loaded afterwards
     * does not sit beside stale rows.
     */
    private void refresh() {
        mAdapter.clean();
        mAdapter.setPagerNumber(0);
        mAdapter.loadData();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.addBtn:
                // Started for a result so that onActivityResult can trigger the reload.
                startActivityForResult(new Intent(this, AdviceAddActivity.class), 0);
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
