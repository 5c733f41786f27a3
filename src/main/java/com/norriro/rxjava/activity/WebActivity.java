/*
 * Hosts a WebView for the URL in the "web" extra and sends certain site URLs to native screens.
 * dispatch runs before the first load and on every link the WebView would follow. URLs outside
 * HpApi.BASE_URL close the activity, login URLs open LoginActivity, and goods-detail URLs go to
 * HpApi.dealUrl; anything else loads in the WebView. Before a load or refresh, syncCookie copies
 * the cookies stored for the URL's host into the WebView cookie store. mIsInit is true until the
 * first page finishes, and it decides whether a goods link closes the activity or steps back.
 */
package com.norriro.rxjava.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity {
    @BindView(R.id.webView)
    WebView mWebView;
    /**
     * True from onCreate until the first onPageFinished; dispatch reads it to choose between
     * finish() and goBack() after a goods redirect.
     */
    private boolean mIsInit;
    private String mUrl;

    @Override
    protected int getTopLayout() {
        return R.layout.top_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ButterKnife.bind(this);
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whatever app handles ACTION_VIEW for the URL, and this
                // screen closes.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });
        mIsInit = true;
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any non-null result, including false for a non-site URL, stops the WebView from
                // loading; only null lets the link load in place.
                return dispatch(url) != null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mIsInit = false;
            }
        });
        mUrl = getIntent().getStringExtra("web");
        // The initial URL follows the same rule: only site URLs that dispatch leaves unhandled get
        // their cookies synced and are loaded.
        if (dispatch(mUrl) == null) {
            syncCookie(mUrl);
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * @return true:已处理;false:非本站地址;null:未处理
     */
    private Boolean dispatch(String url) {
        // A URL outside the site closes the whole activity, not just this navigation.
        if (!url.startsWith(HpApi.BASE_URL)) {
            finish();
            return false;
        }
        if (url.contains("/login.jhtml")) {
            //去登录
            startActivity(new Intent(this, LoginActivity.class));
            return true;
        } else if (Pattern.matches(".+/goods/\\d+\\.jhtml$", url)) {
            //跳转到商品详情
            final String id = StringUtils.substringBefore(StringUtils.substringAfterLast(url, "/goods/"), ".jhtml");
            HpApi.dealUrl(WebActivity.this, "goods:" + id);
            // While the first page is still loading, the screen closes; after that, the WebView
            // steps back one page if it has history.
            if (mIsInit) {
                finish();
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
            return true;
        }
        return null;
    }

    /**
     * Clears every WebView cookie, then sets those stored in prefs under the URL's host, each one
     * a JSON string with "name" and "value". A malformed entry is skipped. A malformed URL stops
     * the sync after the clear, leaving no cookies set.
     */
    private void syncCookie(String url) {
        try {
            //同步cookie
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            final String host = new URL(url).getHost();
            Set<String> cookieSet = HpApi.getInstance().getPref().getStringSet(host, new HashSet<String>());
            //同步cookie
            for (String str : cookieSet) {
                try {
                    JSONObject jObj = new JSONObject(str);
                    cookieManager.setAcceptCookie(true);
                    // For example, {"name":"sid","value":"abc"} is set as "sid=abc" for this URL.
                    cookieManager.setCookie(url, jObj.getString("name") + "=" + jObj.getString("value"));
                } catch (JSONException e) {
                }
            }
            CookieSyncManager.getInstance().sync();
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Refresh re-syncs cookies before reloading, so any cookies stored since the page opened take
     * effect.
     */
    @OnClick(R.id.refreshBtn)
    public void onClick() {
        syncCookie(mUrl);
        mWebView.reload();
    }
    /**
     * The back key walks back through the web history first; with no history left, it calls the
     * activity's onClick with the backBtn view. Back is consumed only on ACTION_DOWN.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {// 判断是否按键被按下
            if (mWebView.canGoBack()) {

                mWebView.goBack();

            } else {
                onClick(findViewById(R.id.backBtn));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
