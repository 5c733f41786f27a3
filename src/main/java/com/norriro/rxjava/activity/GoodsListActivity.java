/*
 * Shows a paged goods grid that the user can sort and filter, and that loads more items as the
 * user scrolls. loadData merges three sets of key/value pairs into one JSON object: the fixed
 * "baseParam" extra, the filter spinner values and the sort code. It writes them as a "-key-value"
 * string into the mBaseUrl format and requests page ++mPagerNumber. The response handler appends
 * the page's items. The first page it accepts also fills the right-hand sliding panel with
 * FilterSpinners built from selectorMap. refresh clears the grid and resets the page counter
 * before it loads again. mFilters stays null until that first build, and several handlers check it
 * to tell whether filters exist yet.
 */
package com.norriro.rxjava.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.CommonAdapter;
import com.norriro.rxjava.adapter.GoodsAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.util.ViewHolder;
import com.norriro.rxjava.widget.view.FilterSpinner;
import com.norriro.slidingmenu.SlidingMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListActivity extends BaseActivity {
    @BindView(R.id.noInfo) LinearLayout noInfo;
    @BindView(R.id.gridView) GridView gridView;
    @BindView(R.id.swipeLayout) SwipeRefreshLayout swipeLayout;
    @BindView(R.id.sortGroup) RadioGroup sortGroup;
    @BindView(R.id.searchTv) EditText searchTv;
    @BindView(R.id.topBtn) ImageView topBtn;
    @BindView(R.id.switchBtn) ImageView switchBtn;
    @BindView(R.id.backBtn) ImageView backBtn;
    @BindView(R.id.filterPanel) LinearLayout filterPanel;
    @BindView(R.id.optionListView) ListView optionListView;

    private String mBaseUrl;
    private SlidingMenu mFilterPanel;
    private GoodsAdapter mGoodsAdapter;
    private int mPagerNumber, mLastVisibleItem, mSort;
    private List<FilterSpinner> mFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HpApi.getInstance().finishActivity(GoodsListActivity.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_list);

        // One fifth of the window width is passed as the behind offset. For example, a 1080 px
        // wide window gives 216.
        int width = AndroidUtils.getWindowSize(this).x / 5;
        mFilterPanel = new SlidingMenu(this);
        mFilterPanel.setMode(SlidingMenu.RIGHT);
        mFilterPanel.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mFilterPanel.setBehindOffset(width); //设置菜单宽度
        mFilterPanel.setFadeDegree(0.35f); //设置淡入淡出的比例
        mFilterPanel.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mFilterPanel.setMenu(R.layout.goods_list_filter);
        mFilterPanel.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                // The shade is hidden here only once filters have been built. Closing the panel
                // resets every spinner.
                if(mFilters != null) {
                    for (FilterSpinner spinner : mFilters) {
                        spinner.reset();
                    }
                    findViewById(R.id.shade).setVisibility(View.GONE);
                }
            }
        });
        mFilterPanel.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                findViewById(R.id.shade).setVisibility(View.VISIBLE);
            }
        });

        // Binding runs after setContentView and setMenu, so views from both layouts exist when the
        // fields are bound.
        ButterKnife.bind(this);
        // The saved preference picks two columns when true and one when false. The icon shows the
        // layout the button would switch to.
        boolean isBig = HpApi.getInstance().getPref().getBoolean(Constants.PREF_GOODS_LIST_IS_BIG, false);
        switchBtn.setImageResource(isBig ? R.mipmap.small_list : R.mipmap.big_list);
        gridView.setNumColumns(isBig ? 2 : 1);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // This is the load-more trigger. With 20 items and mLastVisibleItem at 18, 18 + 2
                // >= 20 loads the next page. The refreshing flag serves as the in-flight guard,
                // since loadData sets it and onComplete clears it. It is checked on every scroll
                // state change, not only on idle.
                if(mLastVisibleItem + 2 >= mGoodsAdapter.getCount() && !swipeLayout.isRefreshing()) {
                    loadData();
                }

                // The column switch is clickable only while the grid is idle.
                if(scrollState == SCROLL_STATE_IDLE) {
                    switchBtn.setOnClickListener(GoodsListActivity.this);
                } else {
                    switchBtn.setOnClickListener(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is one past the last visible position, i.e. the number of items up to the
                // bottom of the screen.
                mLastVisibleItem = firstVisibleItem + visibleItemCount;

                if(firstVisibleItem > 0) {
                    topBtn.setVisibility(View.VISIBLE);
                } else {
                    topBtn.setVisibility(View.GONE);
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is passed on as a "goods:<id>" link.
                HpApi.dealUrl(GoodsListActivity.this, "goods:" + id);
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The radio buttons map to sort codes 0, 1 and 2. Any other id leaves mSort
                // unchanged but still refreshes.
                switch (checkedId) {
                    case R.id.defSort:
                        mSort = 0;
                        break;
                    case R.id.saleSort:
                        mSort = 1;
                        break;
                    case R.id.hotSort:
                        mSort = 2;
                        break;
                }

                refresh();
            }
        });

        // baseUrl is a format string whose placeholder receives the serialised parameter string in
        // loadData.
        mBaseUrl = getIntent().getStringExtra("baseUrl");
        String keyword = getIntent().getStringExtra("keyword");
        if(StringUtils.isNotBlank(keyword)) {
            searchTv.setText(keyword);
        }
        mGoodsAdapter = new GoodsAdapter(this, swipeLayout, this);
        gridView.setAdapter(mGoodsAdapter);

        loadData();
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_goods_list;
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Without a base URL no request is made, and the refresh indicator is never started.
        if(StringUtils.isBlank(mBaseUrl)) {
            Toast.makeText(this, R.string.systemError, Toast.LENGTH_SHORT).show();
            return;
        }
        noInfo.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        JSONObject requestParams = new JSONObject();

        // baseParam alternates keys and values split on "-". A trailing odd element is dropped by
        // length/2, so "brand-5-type" yields only brand=5.
        String reqUrl = getIntent().getStringExtra("baseParam");
        if(StringUtils.isNotBlank(reqUrl)) {
            String[] reqParams = reqUrl.split("-");
            for(int i=0; i<reqParams.length/2; i++) {
                int index = i*2;
                try {
                    requestParams.put(reqParams[index], reqParams[index + 1]);
                } catch (JSONException ignored) { }
            }
        }

        // put replaces existing keys, so a non-blank filter value overrides a baseParam key of the
        // same name. Blank values, such as the "all" option, are skipped.
        if(mFilters != null) {
            for(FilterSpinner spinner : mFilters) {
                String value = spinner.getValue();
                if(StringUtils.isNotBlank(value)) {
                    try {
                        requestParams.put(spinner.getKey(), value);
                    } catch (JSONException ignored) { }
                }
            }
        }

        try {
            // Sort is added last and so overwrites any "sort" key from baseParam or the filters.
            requestParams.put("sort", mSort);
        } catch (JSONException ignored) { }

        try {
            // Each pair becomes "-key-value", with only the value URL-encoded. For example
            // {brand:5, sort:1} gives "-brand-5-sort-1", in the JSONObject's key order.
            StringBuffer paramStr = new StringBuffer();
            Iterator<String> it = requestParams.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    paramStr.append("-").append(key).append("-").append(URLEncoder.encode(requestParams.get(key).toString(), "UTF-8"));
                } catch (UnsupportedEncodingException ignore) { }
            }
            GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);

            // The page counter is incremented before the response arrives. The last argument is
            // true when the grid already holds items.
            HpApi.subscribe(this, goodsService.list(String.format(mBaseUrl, paramStr.toString()), ++mPagerNumber, searchTv.getText().toString().trim(), mGoodsAdapter.getCount()>0), new BaseObserver<JSONObject>() {

                @Override
                public void deal(JSONObject jsonObject) {
                    try {
                        // The expected response has "pager" (pageNumber, totalCount, list) and a
                        // top-level "selectorMap". A missing field throws and ends handling at the
                        // catch below.
                        JSONObject pager = jsonObject.getJSONObject("pager");
                        int pagerNumber = pager.getInt("pageNumber");
                        int totalCount = pager.getInt("totalCount");

                        // An empty result before any filters exist disables the sliding panel,
                        // since there is nothing to build filters from.
                        if (totalCount == 0) {
                            if(mFilters == null) {
                                mFilterPanel.setSlidingEnabled(false);
                                mFilterPanel.setEnabled(false);
                            }
                            noInfo.setVisibility(View.VISIBLE);
                        } else {
                            noInfo.setVisibility(View.GONE);
                        }

                        // If the server answers with a different page, its number is adopted and
                        // nothing is appended. For example, requesting page 5 and getting 4 sets
                        // mPagerNumber to 4, so the next load asks for 5 again.
                        if (pagerNumber != mPagerNumber) {
                            mPagerNumber = pagerNumber;
                        } else {
                            mGoodsAdapter.addItems(pager.getJSONArray("list"));

                            // Filters are built once, from the first accepted page. After that
                            // mFilters is non-null and this block is skipped.
                            if (mFilters == null) {
                                mFilters = new ArrayList<>();
                                JSONObject selectorMap = jsonObject.getJSONObject("selectorMap");
                                Iterator<String> it = selectorMap.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    // Only selector keys with a string resource named
                                    // "filter_<key>" become spinners. getIdentifier returns 0 when
                                    // none exists.
                                    int resId = getResources().getIdentifier("filter_" + key, "string", getPackageName());
                                    if (resId > 0) {
                                        JSONArray arr = selectorMap.getJSONArray(key);
                                        if (arr.length() == 0) continue;

                                        // Option 0 is "all" with an empty key, so choosing it
                                        // sends no value for this filter.
                                        JSONArray items = new JSONArray();
                                        JSONObject selection = new JSONObject();
                                        selection.put("key", "");
                                        selection.put("name", getString(R.string.all));
                                        items.put(selection);

                                        String filterKey = null;
                                        for (int j = 0; j < arr.length(); j++) {
                                            JSONObject item = arr.getJSONObject(j);

                                            selection = new JSONObject();
                                            selection.put("name", item.getString("name"));
                                            // For manufacturers the key is the name itself. The
                                            // filter key is the URL segment just before
                                            // "-<name>-sort-", so "x-brand-Acme-sort-0" with name
                                            // Acme gives "brand".
                                            if (resId == R.string.filter_manufacturerList) {
                                                selection.put("key", item.getString("name"));

                                                String value = item.getString("name");
                                                filterKey = StringUtils.substringAfterLast(StringUtils.substringBeforeLast(item.getString("url"), "-" + value + "-sort-"), "-");
                                            } else {
                                                // Other filters take the option key from the segment
                                                // before "-sort-" and the filter key from the one
                                                // before that. "a-cat-12-sort-0" gives key "12" and
                                                // filter key "cat". Each item overwrites filterKey,
                                                // so the last item's value is used.
                                                String url = StringUtils.substringBeforeLast(item.getString("url"), "-sort-");
                                                selection.put("key", StringUtils.substringAfterLast(url, "-"));
                                                url = StringUtils.substringBeforeLast(url, "-");
                                                filterKey = StringUtils.substringAfterLast(url, "-");
                                            }
                                            items.put(selection);
                                        }
                                        // A selector whose items produced only the "all" entry
                                        // gets no spinner.
                                        if (items.length() == 1) continue;

                                        final JSONArray finalItems = items;

                                        final FilterSpinner spinner = new FilterSpinner(GoodsListActivity.this, filterKey, getString(resId), items);
                                        spinner.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Each tap builds a fresh adapter over the options.
                                                // The tick shows on the row equal to the spinner's
                                                // current selection.
                                                optionListView.setVisibility(View.VISIBLE);
                                                optionListView.setAdapter(new CommonAdapter(GoodsListActivity.this, finalItems) {
                                                    @Override
                                                    protected void bindData(ViewHolder holder, int position) throws JSONException {
                                                        holder.setText(R.id.text, mData.getJSONObject(position).getString("name"));
                                                        holder.getView(R.id.selected).setVisibility(spinner.getSelected() == position ? View.VISIBLE : View.GONE);
                                                    }

                                                    @Override
                                                    protected int getLayout() {
                                                        return R.layout.filter_spinner_item;
                                                    }

                                                    @Override
                                                    public long getItemId(int position) {
                                                        return 0;
                                                    }
                                                });
                                                optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        // The choice is stored on the spinner and the option
                                                        // list closes. searchBtn commits every spinner
                                                        // before refreshing.
                                                        spinner.setSelected(position);
                                                        optionListView.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        });
                                        filterPanel.addView(spinner);
                                        mFilters.add(spinner);
                                    }
                                }
                            }
                        }
                    } catch (JSONException ignore) {
                    }
                }

                @Override
                protected Context getContext() {
                    return GoodsListActivity.this;
                }

                @Override
                public void onComplete() {
                    // Clearing the indicator here reopens the load-more gate in the scroll
                    // listener.
                    swipeLayout.setRefreshing(false);
                }
            });
        } catch (JSONException ignored) { }
    }

    /**
     * Resetting to 0 makes the pre-increment in loadData request page 1 on an empty grid.
     */
    private void refresh() {
        if(mGoodsAdapter != null) {
            mGoodsAdapter.clean();
        }
        mPagerNumber = 0;
        loadData();
    }

    @OnClick({R.id.filterBtn, R.id.resetBtn, R.id.searchBtn, R.id.topBtn, R.id.switchBtn, R.id.closeBtn})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filterBtn:
            case R.id.closeBtn:
                // The panel opens only once at least one spinner has been added. Any open option
                // list is hidden along with it.
                if(filterPanel != null && filterPanel.getChildCount()>0) {
                    mFilterPanel.toggle();

                    if(optionListView.getVisibility() == View.VISIBLE) {
                        optionListView.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.topBtn:
                gridView.smoothScrollToPositionFromTop(0, 0, 1);
                break;
            case R.id.switchBtn:
                // isBig holds the old value, so the icon, the preference and the column count all
                // flip together. notifyDataSetChanged redraws the existing rows.
                boolean isBig = HpApi.getInstance().getPref().getBoolean(Constants.PREF_GOODS_LIST_IS_BIG, false);
                switchBtn.setImageResource(isBig ? R.mipmap.big_list : R.mipmap.small_list);
                HpApi.getInstance().setPref(Constants.PREF_GOODS_LIST_IS_BIG, !isBig);
                gridView.setNumColumns(isBig ? 1 : 2);
                mGoodsAdapter.notifyDataSetChanged();
                break;
            // Every spinner goes back to "all", but nothing is committed or reloaded until search
            // is pressed.
            case R.id.resetBtn:
                if(mFilters != null) {
                    for (FilterSpinner spinner : mFilters) {
                        spinner.setSelected(0);
                    }
                }
                break;
            case R.id.searchBtn:
                // While the option list is open, this button only closes it. Otherwise it commits
                // the selections, closes the panel and reloads from page 1.
                if(optionListView.getVisibility() == View.VISIBLE) {
                    optionListView.setVisibility(View.GONE);
                } else {
                    if(mFilters != null) {
                        for(FilterSpinner spinner : mFilters) {
                            spinner.commitSelected();
                        }
                    }
                    mFilterPanel.toggle();
                    refresh();
                }
                break;
            case R.id.backBtn:
                // With the panel showing, back first closes an open option list, then the panel.
                // With the panel hidden, the case has no break and falls through to the default
                // handler.
                if(mFilterPanel.isMenuShowing()) {
                    if(optionListView.getVisibility() == View.VISIBLE) {
                        optionListView.setVisibility(View.GONE);
                        break;
                    }
                    mFilterPanel.toggle();
                    break;
                }
            default:
                super.onClick(v);
                break;
        }
    }
}
