/*
 * Search screen that combines hot-search chips, live keyword tips and locally stored search
 * history. onCreate loads the hot-search adverts into a grid and requests tips on each text
 * change. It also maps the keyboard search action and the search button to doSearch. onResume
 * rebuilds the history rows from HistoryDB each time the screen comes back, and creates the
 * mHistoryDB instance that later clicks use. Searches and tip taps hand a "search:" URL to
 * HpApi.dealUrl, record history, and close the screen.
 */
package com.norriro.rxjava.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.database.HistoryDB;
import com.norriro.rxjava.listener.OnTextChangeListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.service.SystemService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.layout.FixGridLayout;
import com.norriro.rxjava.widget.view.EditTextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    /**
     * Assigned in onResume, which runs before any user interaction, so the click handlers that
     * call addHistory or cleanHistory see the instance made there.
     */
    private HistoryDB mHistoryDB;
    /**
     * Created on the first tip response, then cleared and refilled on later ones.
     */
    private ArrayAdapter<String> mTipAdapter;

    @BindView(R.id.searchInfo)
    EditTextView searchInfo;
    @BindDimen(R.dimen.default_padding)
    int padding;
    @BindView(R.id.list)
    LinearLayout list;
    @BindView(R.id.tipList)
    ListView tipList;
    @BindView(R.id.tipPanel)
    LinearLayout tipPanel;
    @BindView(R.id.hotSearchPanel)
    LinearLayout hotSearchPanel;
    @BindView(R.id.hotSearch)
    FixGridLayout hotSearch;
    @BindView(R.id.historyPanel)
    LinearLayout historyPanel;

    /**
     * Last tip response; entry i backs row i + 1 of tipList, because row 0 is the raw keyword.
     */
    private JSONArray mTipData;

    @Override
    protected int getTopLayout() {
        return R.layout.top_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);
        final SystemService systemService = HpApi.getInstance().getService(SystemService.class);
        // The observer is bound to this activity through HpApi.subscribe; each advert item needs
        // "name" for the chip label and "url" for its target.
        HpApi.subscribe(this, systemService.getAdvert("mobile_hot_search", 6), new BaseObserver<JSONArray>() {
            @Override
            public void deal(final JSONArray jsonArray) {
                // An empty advert list hides the whole hot-search panel instead of showing an
                // empty grid.
                if (jsonArray.length() == 0) {
                    findViewById(R.id.hotSearchPanel).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.hotSearchPanel).setVisibility(View.VISIBLE);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A malformed item skips only its own chip; the rest are still added.
                        try {
                            final JSONObject item = jsonArray.getJSONObject(i);
                            TextView tv = new TextView(SearchActivity.this);
                            tv.setPadding(padding, padding, padding, padding);
                            tv.setBackgroundResource(R.drawable.text_radius);
                            tv.setText(item.getString("name"));
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Opens the advert's URL and closes search; a missing
                                        // "url" leaves the screen open and does nothing.
                                        HpApi.dealUrl(SearchActivity.this, item.getString("url"));
                                        finish();
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                            hotSearch.addView(tv);
                        } catch (JSONException e) {
                        }
                    }
                }
            }

            @Override
            protected Context getContext() {
                return SearchActivity.this;
            }
        });
        // Row 0 is the "search keyword" row built in the tip observer, so it searches the typed
        // text; other rows read mTipData at position - 1. For example, tapping row 2 uses
        // mTipData[1].
        tipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String name = searchInfo.getValue();
                    if (position > 0) {
                        name = mTipData.getJSONObject(position - 1).getString("name");
                    }
                    final String url = "search:" + name;
                    HpApi.dealUrl(SearchActivity.this, url);
                    // Saves the chosen name and its "search:" URL with the current time, so it
                    // appears in history the next time onResume runs.
                    mHistoryDB.addHistory(name, url, new Date());
                    finish();
                } catch (JSONException e) {
                }
            }
        });
        // Every text change with non-blank text sends a new tips request; blank text just hides
        // the panel and sends no request.
        searchInfo.setOnTextChangeListener(new OnTextChangeListener() {
            @Override
            public void onTextChange(View view) {
                final String text = searchInfo.getValue();
                if (StringUtils.isBlank(text)) {
                    tipPanel.setVisibility(View.GONE);
                } else {
                    final GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
                    HpApi.subscribe(SearchActivity.this, goodsService.tips(text), new BaseObserver<JSONArray>() {
                        @Override
                        protected Context getContext() {
                            return SearchActivity.this;
                        }

                        @Override
                        public void deal(final JSONArray jsonArray) {
                            mTipData = jsonArray;
                            // One extra slot for the keyword row; for example, 3 tips give 4 rows,
                            // with the typed text at index 0.
                            String[] tips = new String[jsonArray.length() + 1];
                            tips[0] = getString(R.string.search_keyword, text);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        // A tip whose "name" can't be read leaves null in its
                                        // slot.
                                        tips[i + 1] = jsonArray.getJSONObject(i).getString("name");
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                            if (mTipAdapter == null) {
                                mTipAdapter = new ArrayAdapter<String>(SearchActivity.this, android.R.layout.simple_list_item_1);
                            }
                            // Clearing before addAll replaces the old rows rather than appending
                            // to them.
                            mTipAdapter.clear();
                            mTipAdapter.addAll(tips);
                            tipList.setAdapter(mTipAdapter);
                            tipPanel.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
        searchInfo.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Fires on the IME search action or on a hardware Enter key; event is null for IME
        // actions, hence the null check.
        searchInfo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs on each return to the screen, so entries added by earlier searches show up; the rows
     * are cleared first so they aren't duplicated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        list.removeAllViewsInLayout();
        list.removeAllViews();
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mHistoryDB = new HistoryDB(this);
        Cursor cursor = mHistoryDB.getAllHistories();
        while (cursor.moveToNext()) {
            TextView tv = new TextView(this);
            tv.setLayoutParams(layoutParams);
            // Column 1 is the text shown and column 0 is the URL opened, by the column order of
            // getAllHistories.
            tv.setText(cursor.getString(1));
            tv.setBackgroundResource(R.drawable.border_bg_bottom);
            tv.setPadding(padding, padding, padding, padding);
            final String url = cursor.getString(0);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HpApi.dealUrl(SearchActivity.this, url);
                    finish();
                }
            });
            list.addView(tv);
        }
        // The cursor and helper are closed once the rows exist; each row's click handler keeps
        // only its own URL string.
        cursor.close();
        mHistoryDB.closeDbHelper();
        // The history panel is hidden when no rows were built.
        if (list.getChildCount() == 0) {
            historyPanel.setVisibility(View.GONE);
        } else {
            historyPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A blank keyword is ignored. finish() only schedules the close, so the history row is still
     * written after it.
     */
    private void doSearch() {
        final String keyword = searchInfo.getValue();
        if (!StringUtils.isBlank(keyword)) {
            final String url = "search:" + keyword;
            HpApi.dealUrl(this, url);
            finish();
            mHistoryDB.addHistory(searchInfo.getValue(), url, new Date());
        }
    }

    @Override
    @OnClick({R.id.backBtn, R.id.searchBtn, R.id.cleanHistoryBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn: {
                finish();
            }
            break;
            case R.id.cleanHistoryBtn: {
                // After the user accepts, the stored history is deleted, the rows are removed and
                // the history panel is hidden.
                DialogUtils.confirm(this, R.string.confirm_clean_history, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHistoryDB.cleanHistory();
                        LinearLayout list = (LinearLayout) findViewById(R.id.list);
                        list.removeAllViewsInLayout();
                        list.removeAllViews();
                        findViewById(R.id.historyPanel).setVisibility(View.GONE);
                    }
                }, null);
            }
            break;
            case R.id.searchBtn: {
                doSearch();
            }
            break;
        }
    }
}
