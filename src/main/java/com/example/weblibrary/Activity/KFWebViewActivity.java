/*
 * Shows a web page whose address comes from the "url" intent extra, in a WebView configured for
 * JavaScript, DOM storage and zooming. The WebViewClient keeps http(s) navigation inside the view,
 * hands other schemes to the system, and cancels pages with certificate errors. It also copies
 * each page's title into the toolbar. Back presses walk the WebView history until the starting
 * page is reached, then close the activity.
 */
package com.example.weblibrary.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.view.activity.common.BaseActivity;
import util.LogUtils;

public class KFWebViewActivity extends BaseActivity {

    public WebView webView;

    public String url;

    @Override
    public int getNavigationIcon() {
        return getResources().getIdentifier("ic_close_20dp", "drawable", getPackageName());
    }

    @Override
    public int getDarkLayoutId() {
        return getResources().getIdentifier("activity_kf_webview_black", "layout", getPackageName());
    }

    @Override
    public int getLightLayoutId() {
        return getResources().getIdentifier("activity_kf_webview_white", "layout", getPackageName());
    }

    @Override
    public String getTitleText() {
        return "网页";
    }

    @Override
    public void initData() {
        url = getIntent().getStringExtra("url");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(true); //显示原生的缩放控件
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //优先使用缓存
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8"); //设置编码格式

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        // The client is installed before loadUrl so the first page load already goes through these
        // callbacks.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // An empty title, for example before a page sets one, leaves the current toolbar
                // title in place.
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    setTitleText(title);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Keeps the WebView visible once any page starts loading.
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling after the default handling keeps the page unloaded whenever the
                // certificate is invalid.
                handler.cancel(); //证书无效时不继续加载
            }

            // Returning false lets the WebView load http and https links itself. Other schemes
            // such as tel: or mailto: go to the system through ACTION_VIEW, and true is returned
            // so the WebView does not try them. The caught exception covers schemes with no
            // handling app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.debug("shouldOverrideUrlLoading: "+url);
                if (url.startsWith("http")) {
                    return false;
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }
        });
    }

    @Override
    public void initIntentData() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        webView = findViewById(getResources().getIdentifier("webView", "id", getPackageName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Before any page is in history, getCurrentItem is null and back simply closes the
        // activity.
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        WebHistoryItem webHistoryItem = webBackForwardList.getCurrentItem();
        if (webHistoryItem != null) {
            String originalUrl = webHistoryItem.getOriginalUrl();
            // Going back stops at the starting url, or at url with "/index" appended, so the user
            // is not stepped back through the redirects that led there. From that page, back
            // closes the activity.
            if (webView.canGoBack() && !originalUrl.equals(url) && !originalUrl.equals(url + "/index")) {//退到一开始访问的url时，直接finish
                webView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

}
