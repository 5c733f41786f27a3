/*
 * Shows a paged list of requirements in a RefreshView, filtered by a radio group, and reloads it
 * after the add screen reports a save. onCreate binds the views, connects the adapter to the list
 * and loads the first page. Each radio change and each matching activity result then runs the same
 * reset sequence: clean, page 0, loadData. The "isReady" parameter is the only filter the radio
 * group changes.
 */
package com.norriro.rxjava.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.RequirementAdapter;
import com.norriro.rxjava.widget.view.RefreshView;

public class RequirementActivity extends BaseActivity {
    @BindView(R.id.list)
    RefreshView list;
    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    private RequirementAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requirement);
        ButterKnife.bind(this);
        mAdapter = new RequirementAdapter(list, this);
        list.setAdapter(mAdapter);
        mAdapter.loadData();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clearing the rows and returning to page 0 before the filter changes keeps rows
                // loaded under the old filter out of the new first page.
                mAdapter.clean();
                mAdapter.setPagerNumber(0);
                switch (checkedId) {
                    case R.id.all:
                        // "All" removes the key instead of setting a value, so the adapter holds
                        // no isReady parameter at all.
                        mAdapter.removeParams("isReady");
                        break;
                    case R.id.goods_ready:
                        mAdapter.setParams("isReady", true);
                        break;
                    case R.id.goods_un_ready:
                        mAdapter.setParams("isReady", false);
                        break;
                }
                mAdapter.loadData();
            }
        });
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_requirement;
    }

    @Override
    @OnClick({R.id.addBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addBtn:
                // Request code 0 is never checked in onActivityResult; only the result code
                // decides whether to reload.
                startActivityForResult(new Intent(this, RequirementAddActivity.class), 0);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the code RequirementAddActivity sets after a successful save; any other result
        // code leaves the list as it is.
        if (resultCode == Constants.RESULT_REQUIREMENT_ADD) {
            // refresh
            mAdapter.clean();
            mAdapter.setPagerNumber(0);
            mAdapter.loadData();
        }
    }
}
