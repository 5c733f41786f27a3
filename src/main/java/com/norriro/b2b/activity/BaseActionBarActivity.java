/*
 * Base for the app's activities. It puts a custom view from getTopLayout into the action bar and
 * sends clicks on its views, and on an optional drop-down menu, to onClick, which handles the
 * shared navigation buttons. Subclasses override getTopLayout, getMenuLayout, initBar and onClick,
 * and pass the ids they don't handle on to super.onClick. Each instance registers with HpApi when
 * created; on pause it dismisses that activity's HpApi dialogs, and on resume it forces portrait,
 * with the push library's resume and pause calls paired with the lifecycle.
 */
package com.norriro.b2b.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.norriro.b2b.Constants;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.util.StringUtils;

public class BaseActionBarActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Stays null when the window has no action bar, and setTitle then falls back to the platform
     * title.
     */
    protected View barView = null;

    /**
     * Built on the first menuBtn click and reused afterwards.
     */
    private PopupWindow mMenuWin = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            final LayoutInflater inflater = getLayoutInflater();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            barView = inflater.inflate(getTopLayout(), null);
            if (barView instanceof ViewGroup) {
                setClickListener((ViewGroup) barView);
            }
            // With no menu layout the menu button is hidden, so its click can never try to inflate
            // a null layout id.
            if (getMenuLayout() == null) {
                final View menuBtn = barView.findViewById(R.id.menuBtn);
                if (menuBtn != null) {
                    menuBtn.setVisibility(View.GONE);
                }
            }
            initBar(barView);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(barView, layout);
        }
        // Registered with HpApi, whose finishActivity and goHome calls are used for navigation in
        // onClick.
        HpApi.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        HpApi.getInstance().dismissDialogs(this);
    }

    /**
     * Walks the tree depth-first; every child, group or leaf, that has no click listener yet gets
     * this activity, so listeners set elsewhere are kept.
     */
    private void setClickListener(final ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View sub = group.getChildAt(i);
            if (sub instanceof ViewGroup) {
                setClickListener((ViewGroup) sub);
            }
            if (!sub.hasOnClickListeners()) {
                sub.setOnClickListener(this);
            }
        }
    }

    protected int getTopLayout() {
        return R.layout.top_default;
    }

    protected Integer getMenuLayout() {
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The "url" extra is preferred and "keyword" is used when it is blank; for example an
        // empty url with keyword "milk" calls dealUrl(this, "milk").
        if (requestCode == Constants.RESULT_REQUIREMENT_ADD && resultCode == RESULT_OK) {
            String url = data.getStringExtra("url");
            if (StringUtils.isBlank(url)) {
                url = data.getStringExtra("keyword");
            }
            HpApi.dealUrl(this, url);
        }
    }

    protected void initBar(final View v) {
        setTitle(getTitle());
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The title goes into the bar's title TextView when the layout has one, otherwise to the
        // platform title.
        if (barView == null) {
            super.setTitle(title);
        } else {
            final TextView tv = (TextView) barView.findViewById(R.id.title);
            if (tv != null) {
                tv.setText(title);
            } else {
                super.setTitle(title);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Any click first closes an open menu, including clicks on the menu's own items.
        if (mMenuWin != null) {
            mMenuWin.dismiss();
        }
        switch (v.getId()) {
            case R.id.home:
                HpApi.getInstance().goHome(0);
                break;
            case R.id.backBtn:
                HpApi.getInstance().finishActivity();
                break;
            case R.id.search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.category:
                HpApi.getInstance().goHome(1);
                break;
            case R.id.activity:
                HpApi.getInstance().goHome(2);
                break;
            case R.id.menuBtn:
                // A focusable, outside-touchable popup with a transparent background is dismissed
                // by touches outside it; its views are wired to this onClick like the bar's views.
                if (mMenuWin == null) {
                    final View view = getLayoutInflater().inflate(getMenuLayout(), null);
                    mMenuWin = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mMenuWin.setFocusable(true);
                    mMenuWin.setBackgroundDrawable(new ColorDrawable(0x0));
                    mMenuWin.setOutsideTouchable(true);
                    setClickListener((ViewGroup) view);
                }
                mMenuWin.showAsDropDown(findViewById(R.id.menuBtn));
                break;
        }
    }
}
