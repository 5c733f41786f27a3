/*
 * Builds the user's account page. On every resume it requests the user info and the unread-notice
 * count, fills in the logo, name and notice badge from them, and keeps the info object for the
 * account screen. The header panel gets its click listener only once the info arrives. The shared
 * click handler opens the matching activity for each menu entry, or starts an upgrade check for
 * the update button.
 */
package com.norriro.rxjava.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.AccountActivity;
import com.norriro.rxjava.activity.AdviceActivity;
import com.norriro.rxjava.activity.FavoriteActivity;
import com.norriro.rxjava.activity.OrderListActivity;
import com.norriro.rxjava.activity.RequirementActivity;
import com.norriro.rxjava.activity.SiteNoticeActivity;
import com.norriro.rxjava.activity.StockNoticeActivity;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.StringUtils;
import com.tencent.bugly.beta.Beta;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.logo)
    ImageView mLogo;
    @BindView(R.id.name)
    TextView mName;
    @BindView(R.id.topPanel)
    RelativeLayout topPanel;
    @BindView(R.id.noticeCount)
    ImageView noticeCount;
    @BindView(R.id.hasNew)
    TextView hasNew;
    @BindView(R.id.version)
    TextView mVersion;
    private JSONObject mData;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user;
    }

    public UserFragment() {
    }

    @Override
    public void initView() throws Exception {
        // For a version string of '1.2', the label reads 'V 1.2'.
        mVersion.setText("V " + AndroidUtils.getVersion(getContext()));
        // mData is cleared on each view setup so that info from an earlier view is not passed on
        // before the new response arrives.
        mData = null;
        hasNew.setVisibility(HpApi.getInstance().hasUpdate() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserService userService = HpApi.getInstance().getService(UserService.class);
        HpApi.subscribe(this, userService.info(), new BaseObserver<JSONObject>() {
            @Override
            public void deal(JSONObject jsonObject) {
                mData = jsonObject;
                // the account panel becomes clickable only once the user info is loaded
                topPanel.setOnClickListener(UserFragment.this);
                try {
                    if (jsonObject.has("logo")) {
                        String logo = jsonObject.getString("logo");
                        if (StringUtils.isNotBlank(logo)) {
                            // The logo is requested at the image view's current width and height.
                            HpApi.glide(getContext(), logo, mLogo.getWidth(), mLogo.getHeight(), mLogo);
                        }
                    }
                    // The name comes from the nested customerBean object. If that object or its
                    // name is missing, the exception is printed and the name label keeps its
                    // previous text.
                    JSONObject customer = jsonObject.getJSONObject("customerBean");
                    mName.setText(customer.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected Context getContext() {
                return UserFragment.this.getContext();
            }
        });
        HpApi.subscribe(this, userService.unreadNotice(), new BaseObserver<JSONObject>() {
            @Override
            protected Context getContext() {
                return UserFragment.this.getContext();
            }

            @Override
            protected void deal(JSONObject o) {
                // The badge is hidden first and shown only when count is above zero: 0 keeps it
                // hidden, 2 shows it. A missing count also leaves it hidden.
                noticeCount.setVisibility(View.GONE);
                try {
                    if (o.getInt("count") > 0) {
                        noticeCount.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * topPanel is not in this list. Its clicks arrive through the listener set in the info
     * callback and reach the same switch, where mData is checked for null.
     */
    @OnClick({R.id.siteNotice, R.id.orderBtn, R.id.collectBtn, R.id.stockNotice, R.id.require, R.id.idea, R.id.updateBtn})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.orderBtn:
                startActivity(new Intent(getContext(), OrderListActivity.class));
                break;
            case R.id.collectBtn:
                startActivity(new Intent(getContext(), FavoriteActivity.class));
                break;
            case R.id.topPanel:
                if (mData != null) {
                    Intent intent = new Intent(getContext(), AccountActivity.class);
                    intent.putExtra("info", mData.toString());
                    startActivity(intent);
                }
                break;
            case R.id.siteNotice:
                startActivity(new Intent(getContext(), SiteNoticeActivity.class));
                break;
            case R.id.stockNotice:
                startActivity(new Intent(getContext(), StockNoticeActivity.class));
                break;
            case R.id.require:
                startActivity(new Intent(getContext(), RequirementActivity.class));
                break;
            case R.id.idea:
                startActivity(new Intent(getContext(), AdviceActivity.class));
                break;
            case R.id.updateBtn:
                Beta.checkUpgrade();
                break;
        }
    }
}
