/*
 * Lists favorites in a RefreshView, with a tag list in a right-side SlidingMenu. Picking a tag
 * resets the adapter's paging, filters by that tag's id, shows the tag name, closes the panel and
 * reloads.
 */
package com.norriro.rxjava.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.FavoriteAdapter;
import com.norriro.rxjava.widget.view.RefreshView;
import com.norriro.slidingmenu.SlidingMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends BaseActivity{
    @BindView(R.id.tagName)
    TextView tagName;
    @BindView(R.id.refreshView)
    RefreshView refreshView;
    @BindView(R.id.tagList)
    ListView tagList;

    private SlidingMenu mTagPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        // The panel is attached and its menu layout set before ButterKnife.bind, so views that
        // live in tag_list, such as tagList, are in the window when binding runs.
        mTagPanel = new SlidingMenu(this);
        mTagPanel.setMode(SlidingMenu.RIGHT);
        mTagPanel.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mTagPanel.setFadeDegree(0.35f);
        mTagPanel.attachToActivity(this,SlidingMenu.SLIDING_WINDOW);
        mTagPanel.setMenu(R.layout.tag_list);

        ButterKnife.bind(this);
        final FavoriteAdapter adapter=new FavoriteAdapter(refreshView, this, tagList);
        refreshView.setAdapter(adapter);
        adapter.loadData();
        tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View mview, int position, long id) {
                // Clearing the items and going back to page 0 makes the filtered list start fresh.
                // If reading the tag JSON fails, the old filter stays but the list is still
                // reloaded.
                adapter.clean();
                adapter.setPagerNumber(0);
                try {
                    JSONObject json=adapter.getTags().getJSONObject(position);
                    adapter.setParams("tagId",json.getLong("id"));
                    tagName.setText(tagList.getAdapter().getItem(position).toString());
                } catch (JSONException e) {
                    ;
                }
                mTagPanel.toggle();
                adapter.loadData();
            }
        });
    }

    /**
     * Both the tag name header and the panel's close button open or close the tag panel.
     */
    @Override
    @OnClick({R.id.tagName,R.id.closeBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tagName:
            case R.id.closeBtn:
                mTagPanel.toggle();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
    @Override
    protected int getTopLayout() {
        return R.layout.top_favorite;
    }
}
