/*
 * Shows a paged list of promotion activities under a rolling banner, inside a pull-to-refresh
 * scroll view. Pulling down, or opening the fragment while the banner has no pages, runs reload,
 * which fetches the banner and page 1 of the list together. Pulling up runs loadData alone for the
 * next page. The two tasks share mRequestCount: each response or error lowers it, and at zero the
 * refresh spinner stops. A one-second poll closes the wait dialog once the count reaches zero.
 */
package com.norriro.b2b.fragment;

import android.app.Dialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.ViewPagerAdapter;
import com.norriro.b2b.task.AdvertTask;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.AndroidUtils;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.ViewPager;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshScrollView;
import com.norriro.pulltorefresh.SpecialScrollView;
import com.norriro.pulltorefresh.extras.OnScrollChangedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAct extends BaseFragment {
	
	/**
	 * Number of the last page requested. It is raised before each request, reset to 0 by reload so
	 * the next request asks for page 1, and replaced by the server's page number when the two
	 * differ.
	 */
	private int mPagerNumber;
	
	private LinearLayout mListView;
	
	private LayoutInflater mLayoutInflater;
	
	private Dialog mDialog;
	
	private PullToRefreshScrollView mScrollView;
	
	/**
	 * Requests still pending in the current refresh. Reload sets it to 2 and pull-up sets it to 1,
	 * and the spinner only completes when it falls to exactly 0.
	 */
	private int mRequestCount;
	
	/**
	 * When true, the next page response clears the list before adding rows. Reload sets it and
	 * pull-up clears it, so later pages are appended.
	 */
	private boolean mIsRefresh;
	
	private LinearLayout mPortLayout;
	
	/**
	 * One params object is shared by every banner indicator dot.
	 */
	private LinearLayout.LayoutParams mPortLayoutParams;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_activity;
	}
	
	@Override
	protected void init(final View v) {
		mLayoutInflater = LayoutInflater.from(v.getContext());
		mListView = (LinearLayout) v.findViewById(R.id.activityList);
		mScrollView = (PullToRefreshScrollView) v.findViewById(R.id.activityScrollView);
		// Pull-down rebuilds banner and list from page 1. Pull-up only appends the next page, so
		// it waits for one request instead of two.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SpecialScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<SpecialScrollView> refreshView) {
				reload(v);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<SpecialScrollView> refreshView) {
				mRequestCount = 1;
				mIsRefresh = false;
				loadData(v);
			}
		});
		mScrollView.setOnScrollChangedListener(new OnScrollChangedListener() {

			@Override
			public void onScrollChanged(SpecialScrollView who, int l, int t, int oldl, int oldt) {
				// The back-to-top button shows only while the view is scrolled away from the top.
				if (t > 0) {
					v.findViewById(R.id.topBtn).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.topBtn).setVisibility(View.GONE);
				}
			}
		});
		v.findViewById(R.id.topBtn).setOnClickListener(this);
		mPortLayout = (LinearLayout) v.findViewById(R.id.viewGroup);
		int margin = v.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin);
		mPortLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each dot gets half the default margin on its left and the full margin below.
		mPortLayoutParams.setMargins(margin / 2, 0, 0, margin);
		mDialog = HpApi.getInstance().waitDialog(v.getContext());
	}
	
	private void loadData(final View v) {
		// Raised before the request is built, so getRequest sends the new value. For example,
		// after page 2 has loaded, a pull-up asks for page 3.
		mPagerNumber++;
		BaseTask task = new BaseTask(v.getContext()) {
			
			@Override
			protected Req getRequest() throws JSONException {
				JSONObject jObj = new JSONObject();
				jObj.put("pageNumber", mPagerNumber);
				return new Req(getUrl("https://www.shop.example/app/goods/promotion.jhtml", jObj));
			}
			
			@Override
			protected void dealJsonObject(JSONObject jObj) throws JSONException {
				// The count is lowered before any field is read, so a response missing
				// "pageNumber" still counts toward stopping the spinner.
				mRequestCount--;
				if (mRequestCount == 0) {
					mScrollView.onRefreshComplete();
				}
				// Clearing waits until the response arrives, so old rows stay visible during a
				// pull-down.
				if (mListView != null && mIsRefresh) {
					mListView.removeAllViewsInLayout();
					mListView.removeAllViews();
				}
				
				int pagerNumber = jObj.getInt("pageNumber");
				int pageCount = jObj.getInt("pageCount");
				// If the server answers with another page, for example page 3 when page 4 was
				// asked for, no rows are added and mPagerNumber becomes 3, so the next pull-up
				// asks for page 4 again.
				if (pagerNumber != mPagerNumber) {
					mPagerNumber = pagerNumber;
				} else {
					JSONArray jArr = jObj.getJSONArray("list");
					for (int i = 0; i < jArr.length(); i++) {
						View view = mLayoutInflater.inflate(R.layout.act_item, null);
						final JSONObject item = jArr.getJSONObject(i);
						final JSONObject activity = item.getJSONObject("activity");
						NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.image);
						imageView.setDefaultImageResId(R.drawable.def_img);
						if (activity.has("image")) {
							String image = activity.getString("image");
							if (StringUtils.isNotBlank(image)) {
								imageView.setImageUrl(image, HpApi.getInstance().getImageLoader());
							}
						}
						
						TextView tv = (TextView) view.findViewById(R.id.name);
						tv.setText(FragmentAct.this.getString(R.string.activity_name, activity.getString("name")));
						
						TextView tv1 = (TextView) view.findViewById(R.id.info);
						if (item.has("content")) {
							tv1.setText(FragmentAct.this.getString(R.string.activity_info, item.getString("content")));
						} else {
							tv1.setVisibility(View.GONE);
						}
						
						tv1 = (TextView) view.findViewById(R.id.start_date);
						if (item.has("startDate")) {
							tv1.setText(FragmentAct.this.getString(R.string.activity_start, item.getString("startDate")));
						} else {
							tv1.setVisibility(View.GONE);
						}
						
						tv1 = (TextView) view.findViewById(R.id.end_date);
						if (item.has("endDate")) {
							tv1.setText(FragmentAct.this.getString(R.string.activity_end, item.getString("endDate")));
						} else {
							tv1.setVisibility(View.GONE);
						}
						
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									long activityId = item.getJSONObject("activity").getLong("id");
									String promotionType = item.getString("promotionType");
									// With an activity id, for example type X and id 12, the link
									// is "promotion:promotionType-X-activity-12". Otherwise only
									// the type is sent.
									if (activityId > 0) {
										HpApi.dealUrl(v.getContext(), "promotion:promotionType-"+promotionType+"-activity-"+activityId);
									} else {
										HpApi.dealUrl(v.getContext(), "promotion:promotionType-"+promotionType);
									}
								} catch (JSONException e) {
									//ignore
								}
							}
						});
						
						mListView.addView(view);
					}
					
					// Pull-up is switched off once the last page is shown. For example, with
					// pageCount 3, page 3 leaves only pull-down.
					if (pageCount == mPagerNumber) {
						mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
			}

			@Override
			protected boolean dealError(String error) {
				// A failed page request counts down too, so the spinner and the wait dialog end.
				mRequestCount--;
				if (mRequestCount == 0) {
					mScrollView.onRefreshComplete();
				}
				return super.dealError(error);
			}
		};
		
		task.execute();
	}
	
	private void reload(final View v) {
		// One for the banner task and one for the first list page started below.
		mRequestCount = 2;
		AdvertTask advertTask = new AdvertTask(v.getContext()) {

			@Override
			protected void dealJsonArray(JSONArray jArr) throws JSONException {
				// Counted first, so a banner that fails to parse still counts down.
				mRequestCount--;
				if (mRequestCount == 0) {
					mScrollView.onRefreshComplete();
				}
				mPortLayout.removeAllViews();
				ViewPager bannerPager = (ViewPager) v.findViewById(R.id.banner);
				List<String> imgList = new ArrayList<String>();
				List<String> urlList = new ArrayList<String>();
				List<ImageView> portList = new ArrayList<ImageView>();
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject item = jArr.getJSONObject(i);
					imgList.add(item.getString("logo"));
					urlList.add(item.getString("url"));
					// Indicator dots are made only when there are at least two banner items, and
					// the layout is cleared first so a repeated reload does not stack them.
					if (jArr.length() > 1) {
						ImageView imageView = new ImageView(v.getContext());
						imageView.setImageResource(R.drawable.circle_gray);
						imageView.setLayoutParams(mPortLayoutParams);
						portList.add(imageView);
						mPortLayout.addView(imageView);
					}
				}
				
				bannerPager.setAdapter(new ViewPagerAdapter(imgList, urlList));
				bannerPager.setPortImages(portList);
				// The banner height is half the window width. On a 1080-pixel-wide screen it is
				// 540 pixels.
				bannerPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AndroidUtils.getWindowSize(v.getContext()).x / 2));
				bannerPager.startRoll();
			}

			@Override
			protected boolean dealError(String error) {
				mRequestCount--;
				if (mRequestCount == 0) {
					mScrollView.onRefreshComplete();
				}
				return super.dealError(error);
			}
		};
		
		advertTask.execute("mobile_promotion", 5);
		// Set after the banner task starts but before loadData, which raises the page to 1 and
		// clears the list on response.
		mPagerNumber = 0;
		mIsRefresh = true;
		loadData(v);
		// Checks the count every second and reposts itself until both requests have ended, then
		// dismisses the dialog.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRequestCount == 0) {
					mDialog.dismiss();
				} else {
					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	@Override
	protected void refresh(View v) {
		ViewPager bannerPager = (ViewPager) v.findViewById(R.id.banner);
		
		// Loads only when the banner is empty, so coming back to an already filled fragment does
		// not fetch again.
		if (bannerPager.getAdapter() == null || bannerPager.getAdapter().getCount() == 0) {
			mDialog.show();
			reload(v);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topBtn:
			mScrollView.scrollToTop();
			break;
		}
	}
	
}
