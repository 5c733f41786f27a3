/*
 * Lists the goods of one supplier in a paged RefreshView, starting from the supplier given by the
 * "id" and "name" intent extras. The screen adds a name search box, a scroll-to-top button and a
 * right-side sliding panel that lists suppliers to switch to. onCreate builds the panel and its
 * ListView before ButterKnife binding, then creates a SaleAdapter for the starting supplier and
 * loads its first page. Searching, clearing the search and switching suppliers each run the
 * adapter's clean, page 0, loadData sequence with updated parameters. The panel's list fills
 * asynchronously from SupplyService.suppliers().
 */
package com.norriro.rxjava.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.SaleAdapter;
import com.norriro.rxjava.adapter.SupplyAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.RefreshView;
import com.norriro.slidingmenu.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询指定供应商的货物
 */
public class SaleGoodsActivity extends BaseActivity {
    @BindView(R.id.name)
    EditTextView name;
    @BindView(R.id.goodsList)
    RefreshView goodsList;
    @BindView(R.id.topBtn)
    ImageView topBtn;
    /**
     * Not bound by ButterKnife; it is built in code and used as the sliding panel's menu view.
     */
    ListView supplyList;
    private SaleAdapter adapter;
    private SlidingMenu mSupplyPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_goods);
        // Created before the SlidingMenu so that setMenu can take it.
        supplyList = new ListView(this);

        mSupplyPanel = new SlidingMenu(this);
        mSupplyPanel.setMode(SlidingMenu.RIGHT);
        // Fullscreen touch mode lets a swipe anywhere on the content open the panel. The behind
        // offset below is a fifth of the window width: on a 1080 px wide screen it is 216 px,
        // leaving 864 px for the supplier list.
        mSupplyPanel.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // 设置滑动菜单视图的宽度
        mSupplyPanel.setBehindOffset(AndroidUtils.getWindowSize(SaleGoodsActivity.this).x / 5);
        // 设置渐入渐出效果的值
        mSupplyPanel.setFadeDegree(0.35f);
        // 使SlidingMenu附加在Activity上
        mSupplyPanel.attachToActivity(SaleGoodsActivity.this,
                SlidingMenu.SLIDING_CONTENT);
        mSupplyPanel.setMenu(supplyList);
        mSupplyPanel.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                // The shade view follows the panel: the open listener shows it, and this close
                // listener hides it.
                findViewById(R.id.shade).setVisibility(View.GONE);
            }
        });
        mSupplyPanel.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                findViewById(R.id.shade).setVisibility(View.VISIBLE);
            }
        });

        ButterKnife.bind(this);
        setTitle(getIntent().getStringExtra("name"));
        // Without an "id" extra the starting supplier id is 0.
        adapter = new SaleAdapter(goodsList, getIntent().getLongExtra("id", 0), this);
        goodsList.setAdapter(adapter);
        adapter.loadData();
        // set top button visible
        goodsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The top button appears once the first visible row is past index 0. For example,
                // position 3 shows it, and scrolling back to 0 hides it.
                int position = goodsList.getLinearLayoutManager().findFirstVisibleItemPosition();
                if (position > 0) {
                    topBtn.setVisibility(View.VISIBLE);
                } else {
                    topBtn.setVisibility(View.GONE);
                }
            }
        });
        // top button
        topBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsList.smoothScrollToPosition(0);
            }
        });
        name.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the search or next IME actions or a hardware Enter key. event is null
                // for IME actions, so it is checked before its key code is read. Returning true
                // consumes the action; the release of Enter is consumed without a second search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    // The spinner is shown and the "name" parameter is set before clean and
                    // loadData, so the first page requested already uses the new search term.
                    goodsList.getSwipeRefreshLayout().setRefreshing(true);
                    adapter.setParams("name", name.getValue());
                    adapter.clean();
                    adapter.setPagerNumber(0);
                    adapter.loadData();
                    return true;
                }
                return false;
            }
        });
        // 清空查询条件
        name.setCleanClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any no-results view left by an empty search before the unfiltered list
                // reloads.
                goodsList.hideNoInfoView();
                goodsList.getSwipeRefreshLayout().setRefreshing(true);
                name.setValue("");
                adapter.removeParams("name");
                adapter.clean();
                adapter.setPagerNumber(0);
                adapter.loadData();
            }
        });

        supplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read only for its name; the row id passed to setCustomerId comes
                // from the listener's id argument.
                JSONObject item = (JSONObject) supplyList.getAdapter().getItem(position);
                try {
                    // The boolean from setCustomerId gates the reload: when it is false, the
                    // title, the list and the open panel stay as they are.
                    if (adapter.setCustomerId(id)) {
                        setTitle(item.getString("name"));
                        adapter.clean();
                        adapter.setPagerNumber(0);
                        adapter.loadData();
                        mSupplyPanel.toggle();
                    }
                } catch (JSONException e) {

                }
            }
        });
        SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
        HpApi.subscribe(this, supplyService.suppliers(), new BaseObserver<JSONArray>() {
            @Override
            protected Context getContext() {
                return SaleGoodsActivity.this;
            }

            @Override
            protected void deal(JSONArray items) {
                // Starts true and becomes false only when the starting supplier's id appears in
                // the response.
                boolean notAdd = true;
                try {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject supply = items.getJSONObject(i);
                        if (supply.getLong("id") == getIntent().getLongExtra("id", 0)) {
                            notAdd = false;
                            break;
                        }
                    }
                    // Appends the starting supplier so it can still be picked from the panel. For
                    // example, response ids [3, 5] with a starting id of 7 become [3, 5, 7], with
                    // the intent's name for id 7.
                    if (notAdd) {
                        JSONObject currentSupply = new JSONObject();
                        currentSupply.put("id", getIntent().getLongExtra("id", 0));
                        currentSupply.put("name", getIntent().getStringExtra("name"));
                        items.put(currentSupply);
                    }
                } catch (JSONException e) {
                    // nothing to do
                }
                // The adapter is set even if JSON parsing failed partway, using the items as they
                // stand at that point.
                supplyList.setAdapter(new SupplyAdapter(getContext(), items));
            }
        });
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_sale_goods;
    }

    @Override
    @OnClick(R.id.switchBtn)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                // Opens MainActivity on the purchase tab, passing the adapter's customer id as
                // "customerId".
                final Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("tab", R.id.purchase);
                intent.putExtra("customerId", adapter.getCustomerId());
                startActivity(intent);
                break;
            case R.id.backBtn:
                super.onClick(v);
                break;
            case R.id.switchBtn:
                // The same toggle closes the panel after a supplier is picked from the list.
                mSupplyPanel.toggle();
                break;
        }
    }
}
