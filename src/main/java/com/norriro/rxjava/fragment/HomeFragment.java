/*
 * Builds the home screen from five separate server requests: a rolling advert banner, three
 * horizontally paged strips of promotions, new goods and proxy goods, and an unread-notice badge.
 * refresh() fires all five through HpApi.subscribe. Each observer's deal callback turns its JSON
 * reply into parallel icon, link and name lists for a pager adapter, or toggles the badge.
 * initView sets mWidth from the screen before its first refresh, and the reply handlers read
 * mWidth to size pagers and adapters; onResume and pull-to-refresh repeat the refresh. Taps on
 * fixed entries either launch screens or pass route strings to HpApi.dealUrl, and a scan result
 * returned to onActivityResult is looked up and opened as a goods page.
 */
package com.norriro.rxjava.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.CaptureActivity;
import com.norriro.rxjava.activity.GoodsActivity;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.activity.SearchActivity;
import com.norriro.rxjava.activity.SiteNoticeActivity;
import com.norriro.rxjava.adapter.HomeViewPagerAdapter;
import com.norriro.rxjava.adapter.ViewPagerAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.service.SystemService;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.banner)
    ViewPager mBanner;
    @BindView(R.id.activityPage)
    ViewPager mActivityBanner;
    @BindView(R.id.newPage)
    ViewPager mNewGoodsBanner;
    @BindView(R.id.proxyPage)
    ViewPager mProxyBanner;
    @BindView(R.id.swipeLayout)
    SwipeRefreshLayout swipeLayout;
    @BindView(R.id.noticeCount)
    ImageView noticeCount;
    /**
     * Screen width in pixels, set in initView and read by every reply handler to size pagers and
     * adapters; it is 0 until initView has run.
     */
    private int mWidth;
    @BindDimen(R.dimen.default_margin)
    int margin;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void initView() throws Exception {
        mWidth = AndroidUtils.getWindowSize(getContext()).x;
        // Both strips share one params object that is full width and a third of the screen width
        // high; on a 1080-pixel-wide screen that is 360 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWidth / 3);
        mActivityBanner.setLayoutParams(layoutParams);
        mNewGoodsBanner.setLayoutParams(layoutParams);

        // The proxy strip is half the width high, 540 pixels on the same screen, which matches the
        // mWidth / 2 its adapter gets in initProxy.
        mProxyBanner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWidth / 2));
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // The spinner is cleared as soon as refresh() returns.
                swipeLayout.setRefreshing(false);
            }
        });
        refresh();
    }

    /**
     * Requests the adverts for the "mobile_index_shuffling" slot, passing 5, and fills the top
     * banner with their logo images and url targets.
     */
    public void initBanner() {
        SystemService systemService = HpApi.getInstance().getService(SystemService.class);
        HpApi.subscribe(this, systemService.getAdvert("mobile_index_shuffling", 5), new BaseObserver<JSONArray>() {
            @Override
            protected Context getContext() {
                return HomeFragment.this.getContext();
            }

            @Override
            public void deal(JSONArray data) {
                // A JSONException on any entry, such as a missing logo or url, skips the rest of
                // this reply and leaves the banner as it was.
                try {
                    // icons and links stay index-aligned: entry i of each list comes from the same
                    // JSON object.
                    List<String> icons = new ArrayList<String>(),
                            links = new ArrayList<String>();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jObj = data.getJSONObject(i);
                        icons.add(jObj.getString("logo"));
                        links.add(jObj.getString("url"));
                    }
                    // The banner is resized on every reply to full width by half width, for
                    // example 1080 by 540, and the adapter is handed those same layout params.
                    mBanner.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mWidth / 2));
                    mBanner.setAdapter(new ViewPagerAdapter(icons, links, mBanner.getLayoutParams()));
                    // Rolling keeps running until onDestroyView calls stopRoll.
                    mBanner.startRoll();
                } catch (JSONException ex) {
                }
            }
        });
    }

    /**
     * Fills the activity strip from getActivityList(9); each link is a route string of the form
     * "promotion:activity-<id>", so id 12 gives "promotion:activity-12".
     */
    public void initPromotion() {
        GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
        HpApi.subscribe(this, goodsService.getActivityList(9), new BaseObserver<JSONArray>() {

            @Override
            public void deal(JSONArray data) {
                // If any entry lacks image, id or name, the exception ends the loop and the strip
                // keeps its previous adapter.
                try {
                    List<String> icons = new ArrayList<String>();
                    List<String> links = new ArrayList<String>();
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jObj = data.getJSONObject(i);
                        icons.add(jObj.getString("image"));
                        links.add("promotion:activity-" + jObj.getLong("id"));
                        names.add(jObj.getString("name"));
                    }
                    // The adapter receives 3 and the same mWidth / 3 that initView used for this
                    // pager's height.
                    mActivityBanner.setAdapter(new HomeViewPagerAdapter(icons, links, names, 3, mWidth / 3));
                } catch (JSONException ex) {
                }
            }

            @Override
            protected Context getContext() {
                return HomeFragment.this.getContext();
            }
        });
    }

    /**
     * Fills the new-goods strip from getGoodsList(9, 1l, null); images come from image_default,
     * and links have the form "goods:<id>", for example "goods:305".
     */
    public void initNew() {
        GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
        HpApi.subscribe(this, goodsService.getGoodsList(9, 1l, null), new BaseObserver<JSONArray>() {

            @Override
            public void deal(JSONArray data) {
                try {
                    List<String> icons = new ArrayList<String>();
                    List<String> links = new ArrayList<String>();
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jObj = data.getJSONObject(i);
                        icons.add(jObj.getString("image_default"));
                        links.add("goods:" + jObj.getLong("id"));
                        names.add(jObj.getString("name"));
                    }
                    mNewGoodsBanner.setAdapter(new HomeViewPagerAdapter(icons, links, names, 3, mWidth / 3));
                } catch (JSONException ex) {
                }
            }

            @Override
            protected Context getContext() {
                return HomeFragment.this.getContext();
            }
        });
    }

    /**
     * Works like initNew but calls getGoodsList(6, null, true), and the adapter receives 2 and
     * mWidth / 2 to match the proxy pager's half-width height.
     */
    public void initProxy() {
        GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
        HpApi.subscribe(this, goodsService.getGoodsList(6, null, true), new BaseObserver<JSONArray>() {

            @Override
            public void deal(JSONArray data) {
                try {
                    List<String> icons = new ArrayList<String>();
                    List<String> links = new ArrayList<String>();
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jObj = data.getJSONObject(i);
                        icons.add(jObj.getString("image_default"));
                        links.add("goods:" + jObj.getLong("id"));
                        names.add(jObj.getString("name"));
                    }
                    mProxyBanner.setAdapter(new HomeViewPagerAdapter(icons, links, names, 2, mWidth / 2));
                } catch (JSONException ex) {
                }
            }

            @Override
            protected Context getContext() {
                return HomeFragment.this.getContext();
            }
        });
    }

    public void noticeCount() {
        UserService userService = HpApi.getInstance().getService(UserService.class);
        HpApi.subscribe(this, userService.unreadNotice(), new BaseObserver<JSONObject>() {

            @Override
            protected Context getContext() {
                return HomeFragment.this.getContext();
            }

            @Override
            protected void deal(JSONObject data) {
                // Hiding first means that a count of 0, a negative count or a reply without
                // "count" all leave the dot hidden, even if an earlier reply showed it.
                noticeCount.setVisibility(View.GONE);
                try {
                    if (data.getInt("count") > 0) {
                        noticeCount.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ex) {
                }
            }
        });
    }

    /**
     * Starts five separate requests; each callback writes only its own view, so none depends on
     * another's reply.
     */
    public void refresh() {
        initBanner();
        initPromotion();
        initNew();
        initProxy();
        noticeCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        //返回首页重新刷一遍数据
        refresh();
    }

    @OnClick({R.id.sweep, R.id.siteNotice, R.id.searchTv, R.id.drugBtn, R.id.careBtn, R.id.instrumentBtn,
            R.id.foodBtn, R.id.moreActivity, R.id.moreNew, R.id.moreProxy})
    @Override
    public void onClick(View v) {
        // Each case either opens a screen directly or passes HpApi.dealUrl a route string in the
        // same "kind:key-value" form as the pager links, for example "list:cat-44".
        switch (v.getId()) {
            case R.id.sweep:
                // Scanning is started for a result so that onActivityResult receives the scanned
                // text; 0 is the request code, which onActivityResult does not check.
                Intent intent = new Intent(getContext(), CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
                break;
            case R.id.siteNotice:
                startActivity(new Intent(v.getContext(), SiteNoticeActivity.class));
                break;
            case R.id.searchTv:
                startActivity(new Intent(v.getContext(), SearchActivity.class));
                break;
            case R.id.drugBtn:
                HpApi.dealUrl(v.getContext(), "list:cat-44");
                break;
            case R.id.careBtn:
                HpApi.dealUrl(v.getContext(), "list:cat-46");
                break;
            case R.id.instrumentBtn:
                HpApi.dealUrl(v.getContext(), "list:cat-45");
                break;
            case R.id.foodBtn:
                HpApi.dealUrl(v.getContext(), "list:cat-47");
                break;
            // The cast requires the hosting activity to be MainActivity; this case switches that
            // activity's tab instead of starting a new screen.
            case R.id.moreActivity:
                ((MainActivity) getActivity()).setCurrentTab(R.id.activity);
                break;
            case R.id.moreNew:
                HpApi.dealUrl(v.getContext(), "recommend:goodsTag-1");
                break;
            case R.id.moreProxy:
                HpApi.dealUrl(v.getContext(), "list:isProxy-true");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only resultCode is examined; a Constants.RESULT_SWEEP result is read for its "result"
        // extra holding the scanned text.
        switch (resultCode) {
            case Constants.RESULT_SWEEP:
                final String result = data.getStringExtra("result");
                GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
                // The scanned text is sent to scan; a successful reply opens GoodsActivity and
                // passes the reply's "id" as the string extra "goodsId".
                HpApi.subscribe(this, goodsService.scan(result), new BaseObserver<JSONObject>() {
                    @Override
                    protected Context getContext() {
                        return HomeFragment.this.getContext();
                    }

                    @Override
                    protected void deal(JSONObject data) {
                        try {
                            Intent intent = new Intent(getContext(), GoodsActivity.class);
                            intent.putExtra("goodsId", data.getString("id"));
                            getContext().startActivity(intent);
                        } catch (JSONException ex) {
                        }
                    }

                    // Any error reported for the scan is replaced by a short toast built from
                    // no_match_goods and the scanned text; result is final so that this anonymous
                    // class can capture it.
                    @Override
                    protected void showError(String msg) {
                        Toast.makeText(getContext(), HomeFragment.this.getString(R.string.no_match_goods, result), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Rolling is stopped before super.onDestroyView, while mBanner is still the bound view.
        mBanner.stopRoll();
        super.onDestroyView();
    }
}
