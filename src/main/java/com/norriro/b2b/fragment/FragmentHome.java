/*
 * Builds the home tab of the shop app: a top advert banner, three product or promotion carousels,
 * category shortcuts and a notice badge, all filled from network tasks. init sizes the views from
 * the screen width, shows a loading dialog and wires clicks, and a pull-down gesture calls
 * loadData. loadData starts four counted requests and one uncounted notice-count request. Each
 * counted task decrements mRequestCount once, on success or on error, and a polling Handler waits
 * for the count to reach zero before it ends the pull-to-refresh state and hides the dialog.
 * refresh reloads only while a carousel still has no adapter.
 */
package com.norriro.b2b.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.activity.MainActivity;
import com.norriro.b2b.activity.SearchActivity;
import com.norriro.b2b.activity.SiteNoticeActivity;
import com.norriro.b2b.adapter.HomeViewPagerAdapter;
import com.norriro.b2b.adapter.ViewPagerAdapter;
import com.norriro.b2b.scanner.CaptureActivity;
import com.norriro.b2b.task.AdvertTask;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.task.GoodsListTask;
import com.norriro.b2b.task.SiteNoticeCountTask;
import com.norriro.b2b.util.AndroidUtils;
import com.norriro.b2b.widget.ViewPager;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshScrollView;
import com.norriro.pulltorefresh.SpecialScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends BaseFragment {
	
	/**活动推荐轮播*/
	private ViewPager mActivityBanner;
	
	/**推荐商品图轮播*/
	private ViewPager mNewGoodsBanner;
	
	/**代理品种图轮播*/
	private ViewPager mProxyBanner;
	
	/**加载层*/
	private Dialog mLoadingDialog;
	
	/**广告图轮播点布局*/
	private LinearLayout mPortLayout;
	
	/**广告图轮播点LayoutParams*/
	private LinearLayout.LayoutParams mPortLayoutParams;
	
	/**公告数目标识*/
	private ImageView mNoticeCountTv;
	
	/**屏幕宽度*/
	private int mWidth;
	
	/**刷新滚动条*/
	private PullToRefreshScrollView mScrollView;
	
	/**未结束的请求数*/
	private int mRequestCount;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home;
	}

	@Override
	protected void init(final View v) {
		// Every view lookup runs against the inflated layout, so all later sizing and data binding
		// depend on these fields being set here before loadData is called.
		mActivityBanner = (ViewPager) v.findViewById(R.id.activityPage);
		mNewGoodsBanner = (ViewPager) v.findViewById(R.id.newPage);
		mProxyBanner = (ViewPager) v.findViewById(R.id.proxyPage);
		mPortLayout = (LinearLayout) v.findViewById(R.id.viewGroup);
		mNoticeCountTv = (ImageView) v.findViewById(R.id.noticeCount);
		v.findViewById(R.id.drugBtn).setOnClickListener(this);
		v.findViewById(R.id.careBtn).setOnClickListener(this);
		v.findViewById(R.id.instrumentBtn).setOnClickListener(this);
		v.findViewById(R.id.foodBtn).setOnClickListener(this);
		v.findViewById(R.id.moreActivity).setOnClickListener(this);
		v.findViewById(R.id.moreNew).setOnClickListener(this);
		v.findViewById(R.id.moreProxy).setOnClickListener(this);
		v.findViewById(R.id.searchTv).setOnClickListener(this);
		v.findViewById(R.id.siteNotice).setOnClickListener(this);
		v.findViewById(R.id.sweep).setOnClickListener(this);
		// All sizes below come from the window width. For a width of 1080 px, the activity and
		// new-goods banners are 360 px tall, the proxy banner is 540 px tall, and each category
		// button is 270 px wide, which fits exactly four across.
		int margin = v.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin);
		mWidth = AndroidUtils.getWindowSize(v.getContext()).x;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mWidth / 3);
		mActivityBanner.setLayoutParams(layoutParams);
		mNewGoodsBanner.setLayoutParams(layoutParams);
		mProxyBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mWidth / 2));
		// The dot parameters are kept in a field because the advert task reuses one instance for
		// every indicator dot it creates on each load.
		mPortLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    mPortLayoutParams.setMargins(margin / 2, 0, 0, margin);
	    LinearLayout.LayoutParams cateLayoutParams = new LinearLayout.LayoutParams(mWidth / 4, LinearLayout.LayoutParams.WRAP_CONTENT);
	    v.findViewById(R.id.drugBtn).setLayoutParams(cateLayoutParams);
	    v.findViewById(R.id.careBtn).setLayoutParams(cateLayoutParams);
	    v.findViewById(R.id.instrumentBtn).setLayoutParams(cateLayoutParams);
	    v.findViewById(R.id.foodBtn).setLayoutParams(cateLayoutParams);
		mScrollView = (PullToRefreshScrollView) v.findViewById(R.id.content);
		// Only the pull-down gesture reloads; pull-up is left empty, so dragging up at the bottom
		// starts no request.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SpecialScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<SpecialScrollView> refreshView) {
				loadData(v);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<SpecialScrollView> refreshView) {
			}
		});
		// The dialog is shown before any data is requested. The polling runnable in loadData
		// dismisses it once the counted requests finish, and onPause dismisses it if the fragment
		// is left first.
		mLoadingDialog = HpApi.getInstance().waitDialog(v.getContext());
		mLoadingDialog.show();
	}
	
	public void loadData(final View v) {
		// Four is the number of counted tasks below: advert, activity, new goods and proxy goods.
		// Each success or error path subtracts one, and the notice-count task is not counted.
		mRequestCount = 4;
		// 请求广告图数据
        new AdvertTask(v.getContext()) {
			protected void dealJsonArray(JSONArray jArr) throws JSONException {
				// Old dots are removed first, so a reload does not stack a second set of
				// indicators next to the previous ones.
				mPortLayout.removeAllViews();
				ViewPager bannerPager = (ViewPager) v.findViewById(R.id.banner);
				List<String> imgList = new ArrayList<String>();
				List<String> urlList = new ArrayList<String>();
				List<ImageView> portList = new ArrayList<ImageView>();
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject item = jArr.getJSONObject(i);
					imgList.add(item.getString("logo"));
					urlList.add(item.getString("url"));
					// 大于1个才显示轮播点
					if (jArr.length() > 1) {
						ImageView imageView = new ImageView(v.getContext());
						imageView.setImageResource(R.drawable.circle_gray);
						imageView.setLayoutParams(mPortLayoutParams);
						portList.add(imageView);
						mPortLayout.addView(imageView);
					}
				}
				// imgList and urlList are filled in step, so index i in each refers to the same
				// advert. portList is empty when there is at most one advert, and in that case no
				// dots are shown.
				bannerPager.setAdapter(new ViewPagerAdapter(imgList, urlList));
				bannerPager.setPortImages(portList);
				// The height is set only after data arrives, at half the screen width, and rolling
				// starts only once the adapter and dots are in place.
				bannerPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, mWidth / 2));
				bannerPager.startRoll();
				mRequestCount--;
            }
        	protected boolean dealError(String error) {
        		// The error path decrements too, so a failed request still lets the poll finish
        		// instead of waiting forever.
        		mRequestCount--;
        		return super.dealError(error);
        	}
        }.execute("mobile_index_shuffling", 5);
        // 请求活动推荐数据
        new BaseTask(v.getContext()) {
        	
        	protected Req getRequest() throws JSONException {
        		return new Req(String.format("http://www.pharma-shop.example/app/goods/activityList.jhtml?count=%d", 9));
        	}
        	
			protected void dealJsonArray(JSONArray jArr) throws JSONException {
				List<String> imgList = new ArrayList<String>();
				List<String> urlList = new ArrayList<String>();
				List<String> nameList = new ArrayList<String>();
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject item = jArr.getJSONObject(i);
					imgList.add(item.getString("image"));
					// Link targets are built as "promotion:activity-<id>" strings, and the adapter
					// receives them index-aligned with the image and name lists.
					urlList.add("promotion:activity-" + item.getLong("id"));
					nameList.add(item.getString("name"));
				}
				// The divisor 3 passed here matches the banner height of mWidth / 3 set in init.
				mActivityBanner.setAdapter(new HomeViewPagerAdapter(imgList, urlList, nameList, 3, mWidth / 3));
				mRequestCount--;
            }
        	protected boolean dealError(String error) {
        		mRequestCount--;
        		return super.dealError(error);
        	}
        }.execute();
        // 请求最新展示数据
        try {
	        JSONObject jArg = new JSONObject();
	        jArg.put("count", 9);
	        // A tag id of 1 matches the "recommend:goodsTag-1" target that the moreNew button
	        // opens, so the carousel and its "more" page list the same tag.
	        jArg.put("tagId", 1);
	        jArg.put("orderBy", "gtbean.priority desc");
	        new GoodsListTask(v.getContext()) {
	        	protected void dealJsonArray(JSONArray jArr) throws JSONException {
	        		List<String> imgList = new ArrayList<String>();
					List<String> urlList = new ArrayList<String>();
					List<String> nameList = new ArrayList<String>();
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject item = jArr.getJSONObject(i);
						imgList.add(item.getString("image_default"));
						// Goods entries link as "goods:<id>", unlike the "promotion:activity-"
						// prefix used for the activity carousel.
						urlList.add("goods:" + item.getLong("id"));
						nameList.add(item.getString("name"));
					}
					mNewGoodsBanner.setAdapter(new HomeViewPagerAdapter(imgList, urlList, nameList, 3, mWidth / 3));
	                mRequestCount--;
	            }
	        	protected boolean dealError(String error) {
	        		mRequestCount--;
	        		return super.dealError(error);
	        	}
	        }.execute(jArg);
        } catch(JSONException e) {
        	
        }
        // 请求代理数据
        try {
	        JSONObject jArg = new JSONObject();
	        jArg.put("count", 8);
	        // The isProxy flag matches the "list:isProxy-true" target of the moreProxy button.
	        jArg.put("isProxy", true);
	        new GoodsListTask(v.getContext()) {
	        	protected void dealJsonArray(JSONArray jArr) throws JSONException {
	        		List<String> imgList = new ArrayList<String>();
					List<String> urlList = new ArrayList<String>();
					List<String> nameList = new ArrayList<String>();
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject item = jArr.getJSONObject(i);
						imgList.add(item.getString("image_default"));
						urlList.add("goods:" + item.getLong("id"));
						nameList.add(item.getString("name"));
					}
					// The proxy carousel uses 2 and mWidth / 2, which matches its taller height
					// set in init.
					mProxyBanner.setAdapter(new HomeViewPagerAdapter(imgList, urlList, nameList, 2, mWidth / 2));
	                mRequestCount--;
	            }
	        	protected boolean dealError(String error) {
	        		mRequestCount--;
	        		return super.dealError(error);
	        	}
	        }.execute(jArg);
        } catch(JSONException e) {
        	
        }
        // 请求公告数目
        new SiteNoticeCountTask(mNoticeCountTv).execute();
        // 延迟取消刷新状态
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	// Polls every second until all four counted requests have reported. Only then does
            	// it end the refresh indicator and hide the dialog, and it keeps reposting for as
            	// long as the count is above zero. Tasks of an earlier load still running when this
            	// one reset the count also count down, so it can fall below zero.
            	if (mRequestCount <= 0) {
            		mScrollView.onRefreshComplete();
            		if (mLoadingDialog.isShowing()) {
            			mLoadingDialog.dismiss();
            		}
            	} else {
            		handler.postDelayed(this, 1000);
            	}
            }
        }, 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed here unconditionally, so leaving the fragment mid-load does not
		// leave the spinner on screen.
		mLoadingDialog.dismiss();
	}

	@Override
	protected void refresh(View v) {
		// Data is fetched only while at least one of the three carousels has no adapter. After a
		// successful load, returning to the tab reuses what is already shown; the advert banner is
		// not part of this check.
		if (mActivityBanner.getAdapter() == null
				|| mNewGoodsBanner.getAdapter() == null
				|| mProxyBanner.getAdapter() == null) {
			loadData(v);
		}
		// Focus goes to the search field each time the tab is refreshed.
		v.findViewById(R.id.searchTv).requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchTv:
			Intent intent = new Intent(v.getContext(), SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.sweep:
			Intent sweepIntent = new Intent(v.getContext(), CaptureActivity.class);
			// The scanner is started for a result with request code 1.
			startActivityForResult(sweepIntent, 1);
			break;
		case R.id.siteNotice:
			Intent SiteNoticeIntent = new Intent(v.getContext(), SiteNoticeActivity.class);
			startActivity(SiteNoticeIntent);
			break;
		case R.id.drugBtn:
			// Each category button hands a fixed "list:cat-<n>" target to HpApi.dealUrl, which
			// does the navigation.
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
		case R.id.moreActivity:
			((MainActivity)getActivity()).setCurrentTab(2);
			break;
		case R.id.moreNew:
			HpApi.dealUrl(v.getContext(), "recommend:goodsTag-1");
			break;
		case R.id.moreProxy:
			HpApi.dealUrl(v.getContext(), "list:isProxy-true");
			break;
		default:
			// Ids not handled here go to BaseFragment's click handling.
			super.onClick(v);
			break;
		}
	}
}
