// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. The host prepares the chat with
// load(): one shared WebView on the chat page, with the bridge "KF" through which the page sends the service agent's
// name (KF.serviceName(name)) to serviceNameListener.
package manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import config.KfConfig;
import config.SdkConfig;
import service.login.LoginClient;

public class ChatManager {
    private static final ChatManager INSTANCE = new ChatManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    public listener.ServiceNameListener serviceNameListener;

    public static ChatManager getInstance() {
        return INSTANCE;
    }

    /** Loads the chat page into the shared WebView (made on first use) and signs the visitor in. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void load(Context context, String chatUrl, String visitor) {
        SdkConfig.init(context);
        if (KfConfig.webView == null) {
            WebView webView = new WebView(context.getApplicationContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.addJavascriptInterface(new Bridge(), "KF");
            KfConfig.webView = webView;
        }
        KfConfig.webView.loadUrl(chatUrl);
        LoginClient.instance.login(visitor, null);
    }

    /** Takes the shared WebView off the closing chat screen, so that the next one can show it. */
    public void release() {
        WebView webView = KfConfig.webView;
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /** What the chat page calls (on a WebView thread); passed on on the main thread. */
    public class Bridge {
        @JavascriptInterface
        public void serviceName(final String name) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (serviceNameListener != null) serviceNameListener.onServiceName(name);
                }
            });
        }
    }
}
