/*
 * Runs the search screen: hot-search chips loaded through AdvertTask, live keyword tips fetched as
 * the user types, and a history list read from HistoryDB. Each text change starts a tip request,
 * and its reply is shown only if the field still holds the same text. Tapping a tip, pressing the
 * search button or using the keyboard's search action opens a search: URL through HpApi.dealUrl
 * and records it in history. History rows are rebuilt in onResume, which also creates the
 * HistoryDB instance later used by the search and clean actions, so returning from a search shows
 * the new entry.
 */
package com.norriro.b2b.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.database.HistoryDB;
import com.norriro.b2b.listener.OnTextChangeListener;
import com.norriro.b2b.task.AdvertTask;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.layout.FixGridLayout;
import com.norriro.b2b.widget.view.EditTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivity implements View.OnClickListener {
    
    private EditTextView mSearchInfoTv;
    
    private ListView mTipListView;
    
    private LinearLayout mTipPanel;
    
    /**
     * Created on the first tip reply, then cleared and refilled for later ones.
     */
    private ArrayAdapter<String> mTipAdapter;
    
    /**
     * Last tip reply accepted for the current text. Element i is shown at list row i + 1, because
     * row 0 is the typed keyword.
     */
    private JSONArray mTipData;
    
    /**
     * Assigned in onResume, which runs before the user can tap anything, and replaced with a new
     * instance on each resume.
     */
    private HistoryDB mHistoryDB;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
        // Hot-search items carry a name and a url, and each becomes a padded, rounded text chip
        // that opens its own URL. An empty reply hides the whole panel.
        new AdvertTask(this) {
            @Override
            protected void dealJsonArray(JSONArray jArr) throws JSONException {
                int padding = SearchActivity.this.getResources().getDimensionPixelOffset(
                        R.dimen.default_padding);
                if (jArr.length() == 0) {
                    SearchActivity.this.findViewById(R.id.hotSearchPanel).setVisibility(View.GONE);
                } else {
                    SearchActivity.this.findViewById(R.id.hotSearchPanel).setVisibility(View.VISIBLE);
                    FixGridLayout fixGridLayout = (FixGridLayout)SearchActivity.this.findViewById(R.id.hotSearch);
                    for (int i = 0; i < jArr.length(); i++) {
                        // item is final for each pass of the loop, so each chip's listener reads
                        // its own entry.
                        final JSONObject item = jArr.getJSONObject(i);
                        
                        TextView tv = new TextView(SearchActivity.this);
                        tv.setPadding(padding, padding, padding, padding);
                        tv.setBackgroundResource(R.drawable.text_radius);
                        tv.setText(item.getString("name"));
                        tv.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                try {
                                    HpApi.dealUrl(SearchActivity.this, item.getString("url"),
                                            SearchActivity.this);
                                } catch (JSONException e) {
                                }
                            }
                        });
                        
                        fixGridLayout.addView(tv);
                    }
                }
            }
            
        }.execute("mobile_hot_search", 6);
        
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.searchBtn).setOnClickListener(this);
        findViewById(R.id.cleanHistoryBtn).setOnClickListener(this);
        
        mTipPanel = (LinearLayout)findViewById(R.id.tipPanel);
        
        mTipListView = (ListView)findViewById(R.id.tipList);
        mTipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String name = mSearchInfoTv.getValue();
                    // Row 0 searches the raw field text, and any other row uses the tip name at
                    // position - 1; e.g. tapping row 2 searches the second tip's name. Either way
                    // the search URL is opened and recorded in history.
                    if (position > 0) {
                        name = mTipData.getJSONObject(position - 1).getString("name");
                    }
                    String url = "search:" + name;
                    HpApi.dealUrl(SearchActivity.this, url, SearchActivity.this);
                    mHistoryDB.addHistory(name, url, new Date());
                } catch (JSONException e) {
                }
                
            }
        });
        
        mSearchInfoTv = (EditTextView)findViewById(R.id.searchInfo);
        mSearchInfoTv.setOnTextChangeListener(new OnTextChangeListener() {
            
            @Override
            public void onTextChange(View view, final String text, String oldText) {
                // A blank field hides the tips without a request; any other change starts a new
                // request for the current text.
                if (StringUtils.isBlank(text)) {
                    mTipPanel.setVisibility(View.GONE);
                } else {
                    BaseTask task = new BaseTask(SearchActivity.this) {
                        
                        @Override
                        protected Req getRequest() throws JSONException {
                            Req req;
                            try {
                                // The keyword is URL-encoded as UTF-8 so spaces and non-ASCII text
                                // fit in the query string, e.g. "a b" becomes "a+b".
                                req = new Req(String.format(
                                        "http://www.pharma-mall.example/app/goods/search/tip.jhtml?keyword=%s",
                                        URLEncoder.encode(text, "UTF-8")));
                            } catch (UnsupportedEncodingException e) {
                                req = new Req(String.format(
                                        "http://www.pharma-mall.example/app/goods/search/tip.jhtml?keyword=%s",
                                        text));
                            }
                            
                            return req;
                        }
                        
                        @Override
                        protected void dealJsonArray(JSONArray jArr) throws JSONException {
                            // A reply for an earlier keyword, or for a field cleared since, is
                            // dropped.
                            if (!text.equals(mSearchInfoTv.getValue())) {
                                return;
                            }
                            
                            mTipData = jArr;
                            
                            // first entry searches the typed keyword itself
                            String[] tips = new String[jArr.length() + 1];
                            
                            tips[0] = getString(R.string.search_keyword, text);
                            
                            // E.g. a reply with two names fills a three-row array: the keyword
                            // prompt, then both names in reply order.
                            if (jArr.length() > 0) {
                                for (int i = 0; i < jArr.length(); i++) {
                                    tips[i + 1] = jArr.getJSONObject(i).getString("name");
                                }
                            }
                            
                            if (mTipAdapter == null) {
                                mTipAdapter = new ArrayAdapter<String>(SearchActivity.this,
                                        android.R.layout.simple_list_item_1);
                            }
                            // Clearing before refilling keeps rows from the previous keyword out
                            // of the new list.
                            mTipAdapter.clear();
                            mTipAdapter.addAll(tips);
                            mTipListView.setAdapter(mTipAdapter);
                            // The panel is shown only after the list is filled.
                            mTipPanel.setVisibility(View.VISIBLE);
                        }
                    };
                    
                    task.execute();
                }
            }
        });
        
        mSearchInfoTv.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchInfoTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the IME search action and a hardware Enter key start a search. event can be
                // null for IME actions, hence the check; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        int padding = this.getResources().getDimensionPixelOffset(R.dimen.default_padding);
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.list);
        // The history list is rebuilt on every resume, so old rows are removed first to avoid
        // duplicates after coming back from a search.
        layout.removeAllViewsInLayout();
        layout.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        mHistoryDB = new HistoryDB(this);
        
        Cursor cursor = mHistoryDB.getAllHistories();
        while (cursor.moveToNext()) {
            TextView tv = new TextView(this);
            tv.setLayoutParams(layoutParams);
            // Column 1 supplies the shown text and column 0 the URL that a tap opens.
            tv.setText(cursor.getString(1));
            tv.setBackgroundResource(R.drawable.border_bg_bottom);
            tv.setPadding(padding, padding, padding, padding);
            final String url = cursor.getString(0);
            tv.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    HpApi.dealUrl(SearchActivity.this, url, SearchActivity.this);
                }
            });
            layout.addView(tv);
        }
        // The cursor and the helper are closed once the rows are built.
        cursor.close();
        mHistoryDB.closeDbHelper();
        // The history panel is hidden when the database returned no rows.
        if (layout.getChildCount() == 0) {
            this.findViewById(R.id.historyPanel).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.historyPanel).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Searches the field text through a search: URL and stores it in history; a blank field, as
     * judged by StringUtils.isBlank, does nothing. Used by the search button and the keyboard
     * search action.
     */
    private void doSearch() {
        String keyword = mSearchInfoTv.getValue();
        if (!StringUtils.isBlank(keyword)) {
            String url = "search:" + keyword;
            HpApi.dealUrl(SearchActivity.this, url, SearchActivity.this);
            mHistoryDB.addHistory(mSearchInfoTv.getValue(), url, new Date());
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backBtn:
            // Back just closes the screen.
            finish();
            break;
        case R.id.searchBtn:
            doSearch();
            break;
        case R.id.cleanHistoryBtn:
            // After confirmation the stored history is cleared, and the on-screen rows and panel
            // are removed, matching the empty state that onResume would produce.
            DialogUtils.confirm(this, R.string.confirm_clean_history, null,
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHistoryDB.cleanHistory();
                            
                            LinearLayout layout = (LinearLayout)SearchActivity.this
                                    .findViewById(R.id.list);
                            layout.removeAllViewsInLayout();
                            layout.removeAllViews();
                            
                            SearchActivity.this.findViewById(R.id.historyPanel).setVisibility(
                                    View.GONE);
                        }
                    }, null);
            break;
        default:
            break;
        }
    }
    
}
