/*
 * Lists site notices in a RefreshView through SiteNoticeAdapter, filtered by read state with a
 * radio group. The first load runs with no "isRead" parameter. Each radio change clears the rows,
 * resets the page number to 0 and reloads, with "isRead" set to true or false, or removed for
 * "all".
 */
package com.norriro.rxjava.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.SiteNoticeAdapter;
import com.norriro.rxjava.widget.view.RefreshView;

public class SiteNoticeActivity extends BaseActivity {

    @BindView(R.id.list)
    RefreshView list;
    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_notice);
        ButterKnife.bind(this);
        final SiteNoticeAdapter adapter = new SiteNoticeAdapter(list,this);
        list.setAdapter(adapter);
        adapter.loadData();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clearing and resetting the page first makes the reload start from page 0 under
                // the new filter instead of adding to rows loaded under the old one.
                adapter.clean();
                adapter.setPagerNumber(0);
                // A checked id outside these three cases leaves the previous "isRead" value in
                // place for the reload.
                switch (checkedId){
                    case R.id.all:
                        adapter.removeParams("isRead");
                        break;
                    case R.id.msg_read:
                        adapter.setParams("isRead",true);
                        break;
                    case R.id.msg_unread:
                        adapter.setParams("isRead",false);
                        break;
                }
                adapter.loadData();
            }
        });
    }
}
