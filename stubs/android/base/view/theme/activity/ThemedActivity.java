// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites.
// The chat screen's frame: reads the intent, shows the dark or light layout (SdkConfig.darkTheme; a non-zero
// getContentId() instead), the title, the chat WebView, then listens for the service name.
package base.view.theme.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import config.SdkConfig;

public abstract class ThemedActivity extends Activity {

    public abstract int getBlackLayoutId();

    public abstract int getWhiteLayoutId();

    public abstract void readIntentExtras();

    public abstract void bindChatListener();

    public abstract String getServiceTitle();

    public abstract void attachWebView();

    public abstract void onAfterViews();

    public abstract int getContentId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig.init(this);
        readIntentExtras();
        int content = getContentId();
        setContentView(content != 0 ? content : SdkConfig.darkTheme ? getBlackLayoutId() : getWhiteLayoutId());
        ActionBar bar = getActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);
        setTitleText(getServiceTitle());
        attachWebView();
        bindChatListener();
        onAfterViews();
    }

    public void setTitleText(String title) {
        setTitle(title);
    }
}
