/*
 * Shows a paged goods list in a pull-to-refresh grid, with a right-hand sliding panel of filters
 * and a radio group for sort order. Every load goes through loadData(), which joins the intent's
 * baseParam pairs, the committed filter values and the sort code into a request and pages through
 * results with mPagerNumber. The first page that is accepted creates the adapter and builds the
 * filter spinners from its selectorMap; later pages only append items. refresh() restarts from
 * page one and is used by pull-down, sort changes and the filter search button.
 */
package com.norriro.b2b.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.CommonAdapter;
import com.norriro.b2b.adapter.GoodsAdapter;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.AndroidUtils;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.util.ViewHolder;
import com.norriro.b2b.widget.view.FilterSpinner;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshGridView;
import com.norriro.slidingmenu.SlidingMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListActivity extends BaseActionBarActivity {
	/**
	 * Right-hand menu holding the filter spinners; opening it shows the shade view and closing it
	 * hides it again.
	 */
	private SlidingMenu mFilterPanel;
	private PullToRefreshGridView mGoodsGridView;
	private LinearLayout mFilterItemPanel;
	/**
	 * Stays null until the first accepted page builds the spinners; from then on it is non-null,
	 * even if no spinner qualified.
	 */
	private List<FilterSpinner> mFilters;// 筛选条件集合
	private ListView mOptionListView;
	/**
	 * Used as a format string: loadData() fills its %s with the "-key-value" parameter segments.
	 */
	private String mBaseUrl;
	private String mKeyword;
	/**
	 * Page last requested. loadData() increments it before each request, refresh() resets it to 0
	 * so the next request asks for page 1, and a response can overwrite it.
	 */
	private int mPagerNumber;
	/**
	 * When true, the next loadData() attaches a wait dialog and clears the flag, so only the first
	 * page of a refresh shows the dialog.
	 */
	private boolean mIsInit;
	private GoodsAdapter mAdapter;
	private int mVisibleCount;
	/**
	 * Sort code sent as "sort": 0 default, 1 sales, 2 hot.
	 */
	private int mSort;
	private View mMainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		HpApi.getInstance().finishActivity(GoodsListActivity.class);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_list);
		// 实例化滑动菜单
		int width = AndroidUtils.getWindowSize(this).x / 5;
		mFilterPanel = new SlidingMenu(this);
		mFilterPanel.setMode(SlidingMenu.RIGHT);
		mFilterPanel.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mFilterPanel.setBehindOffset(width);
		mFilterPanel.setFadeDegree(0.35f);
		mFilterPanel.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mFilterPanel.setMenu(R.layout.goods_list_filter);
		mFilterPanel.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				// Closing the panel calls reset() on every filter. Only the search button calls
				// commitSelected(). Before the first page has built them there are none.
				if (mFilters != null) {
					for (FilterSpinner filter : mFilters) {
						filter.reset();// 还原设置
					}
				}
				findViewById(R.id.shade).setVisibility(View.GONE);
			}
		});
		mFilterPanel.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				findViewById(R.id.shade).setVisibility(View.VISIBLE);
			}
		});
		final int gray = getResources().getColor(R.color.dark_gray);
		final int red = getResources().getColor(
				android.R.color.holo_red_light);
		final RadioGroup radioGroup = ((RadioGroup) findViewById(R.id.sortGroup));
		// Every child of sortGroup is cast to RadioButton, so the group must hold nothing else.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb;
				for (int i = 0; i < group.getChildCount(); i++) {
					rb = (RadioButton) group.getChildAt(i);
					if (rb.getId() != checkedId) {
						rb.setTextColor(gray);
					} else {
						rb.setTextColor(red);
					}
				}
				// An id outside the three cases leaves mSort unchanged, but the list is still
				// refreshed with the dialog.
				switch (checkedId) {
				case R.id.defSort:
					mSort = 0;
					break;
				case R.id.saleSort:
					mSort = 1;
					break;
				case R.id.hotSort:
					mSort = 2;
					break;
				}
				refresh(true);
			}
		});
		// 设置监听器
		findViewById(R.id.backBtn).setOnClickListener(this);
		findViewById(R.id.topBtn).setOnClickListener(this);
		findViewById(R.id.closeBtn).setOnClickListener(this);
		findViewById(R.id.resetBtn).setOnClickListener(this);
		findViewById(R.id.searchBtn).setOnClickListener(this);
		findViewById(R.id.filterBtn).setOnClickListener(this);
		findViewById(R.id.searchTv).setOnClickListener(this);
		// Adapter数据初始化
		mOptionListView = (ListView) findViewById(R.id.optionListView);
		mGoodsGridView = (PullToRefreshGridView) findViewById(R.id.itemList);
		mGoodsGridView.setEmptyView(LayoutInflater.from(this).inflate(
				R.layout.empty_goods_list_view, null));
		mMainView = findViewById(R.id.main);
		// 设置监听
		mGoodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// A row without a numeric "id" throws JSONException, which is swallowed, so
					// the tap does nothing.
					JSONObject item = mAdapter.getItem(position);
					HpApi.dealUrl(GoodsListActivity.this, "goods:"
									+ item.getLong("id"));
				} catch (JSONException e) {
				}
			}
		});
		mGoodsGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Passing false resets to page 1 without the wait dialog, because the pull
						// header already shows progress.
						refresh(false);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						if (mAdapter != null) {
							// Pull-up keeps the current rows so the next page is appended.
							// refresh() sets the opposite flag.
							mAdapter.setIsClean(false);
						}
						loadData();
					}
				});
		mGoodsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The back-to-top button appears once the first visible row index passes 1.
				if (firstVisibleItem > 1) {
					findViewById(R.id.topBtn).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.topBtn).setVisibility(View.GONE);
				}
				mVisibleCount = visibleItemCount;
			}
		});
		Intent intent = getIntent();
		mBaseUrl = intent.getStringExtra("baseUrl");
		mKeyword = intent.getStringExtra("keyword");
		// Encoded here once. getRequest() then puts mKeyword into the query string as it is.
		if (StringUtils.isNotBlank(mKeyword)) {
			try {
				mKeyword = URLEncoder.encode(mKeyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		boolean isBig = HpApi.getInstance().getPref()
				.getBoolean("goods_list_is_big", false);
		// Two columns for the large layout and one for the small layout, matching the adapter
		// layout chosen in dealJsonObject.
		mGoodsGridView.setColumnCount(isBig ? 2 : 1);// 设置列显示
	}

	/**
	 * isInit decides whether the restarted load shows a wait dialog: the sort and search paths
	 * pass true, pull-down passes false.
	 */
	private void refresh(boolean isInit) {
		mPagerNumber = 0;
		mIsInit = isInit;
		if (mAdapter != null) {
			mAdapter.setIsClean(true);// 首次清空
			// The grid is scrolled to the top only once it has an adapter; before that there is
			// nothing to scroll.
			mGoodsGridView.scrollToTop();
		}
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean isBig = HpApi.getInstance().getPref()
				.getBoolean("goods_list_is_big", false);
		// 设置列表和网格切换图标
		ImageView imageView = (ImageView) findViewById(R.id.switchBtn);
		imageView.setImageResource(isBig ? R.drawable.small_list
				: R.drawable.big_list);
		imageView.setOnClickListener(this);
		// Runs the first load. It also runs again on a later resume while no page has been
		// accepted, for example after a failed request.
		if (mAdapter == null) {
			mPagerNumber = 0;
			mIsInit = true;
			loadData();
		}
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Without a base URL no request can be built, so a system-error toast is shown and the
		// page counter is left untouched.
		if (StringUtils.isBlank(mBaseUrl)) {
			HpApi.getInstance().toast(this, R.string.systemError, Toast.LENGTH_SHORT);
			return;
		}
		// 参数设置
		final JSONObject requestParams = new JSONObject();
		// baseParam 形如 key-value-key-value
		String reqUrl = getIntent().getStringExtra("baseParam");
		if (StringUtils.isNotBlank(reqUrl)) {
			String[] reqParams = reqUrl.split("-");
			// Pairs are read two at a time and a trailing odd element is dropped: "a-1-b-2-c"
			// gives a=1 and b=2 and ignores "c". A value that itself contains "-" is split apart.
			for (int i = 0; i < reqParams.length / 2; i++) {
				try {
					requestParams.put(reqParams[i * 2], reqParams[i * 2 + 1]);
				} catch (JSONException e) {
				}
			}
		}
		// Filter values reach the request only after commitSelected(), through getValue(); a blank
		// value omits the key.
		if (mFilters != null) {
			for (FilterSpinner filter : mFilters) {
				String tmpVal = filter.getValue();
				if (StringUtils.isNotBlank(tmpVal)) {
					try {
						requestParams.put(filter.getKey(), tmpVal);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			requestParams.put("sort", mSort);
		} catch (JSONException e1) {
		}
		// Incremented before execute, so page 1 is requested after refresh() or the first load.
		mPagerNumber++;
		final BaseTask task = new BaseTask(this) {
			@Override
			protected Req getRequest() throws JSONException {
				// params[0] and params[1] are read as the request JSON and the page number passed
				// to execute() at the end of loadData().
				JSONObject reqParams = (JSONObject) params[0];
				StringBuffer paramStr = new StringBuffer();
				for (Iterator<String> iter = reqParams.keys(); iter.hasNext();) {
					String key = iter.next();
					try {
						// Each parameter becomes "-key-value" with a URL-encoded value, so
						// {sort:0, brand:12} yields something like "-sort-0-brand-12". The order
						// follows the JSONObject key iteration.
						paramStr.append("-")
								.append(key)
								.append("-")
								.append(URLEncoder.encode(reqParams.get(key)
										.toString(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
				// noFilters is false only while no adapter exists, which covers the request whose
				// reply builds the filter panel.
				return new Req(String.format(mBaseUrl, paramStr.toString())
						+ "?pageNumber=" + params[1] + "&keyword=" + mKeyword
						+ "&noFilters=" + (mAdapter == null ? false : true));
			}

			@Override
			protected void dealJsonObject(JSONObject jObj) throws JSONException {
				mGoodsGridView.onRefreshComplete();
				JSONObject pager = jObj.getJSONObject("pager");
				int pagerNumber = pager.getInt("pageNumber");
				int totalCount = pager.getInt("totalCount");
				// With no goods and no filters built yet, the panel is locked shut because there
				// would be nothing to filter.
				if (totalCount == 0 && mFilters == null) {
					// 无商品，也无筛选器
					mFilterPanel.setSlidingEnabled(false);
				}
				// If the server reports a different page than the one requested, the counter
				// adopts the server's number and this response adds no rows. For example, asking
				// for page 3 and receiving page 2 leaves mPagerNumber at 2.
				if (pagerNumber != mPagerNumber) {
					mPagerNumber = pagerNumber;
				} else {
					int pageCount = pager.getInt("pageCount");
					if (mAdapter == null) {
						// Created lazily on the first accepted page, with the layout taken from
						// the current big-or-small preference.
						mAdapter = new GoodsAdapter(
								GoodsListActivity.this,
								new JSONArray(),
								HpApi.getInstance().getPref()
										.getBoolean("goods_list_is_big", false) ? R.layout.goods_big_item
										: R.layout.goods_item, mMainView);
						mGoodsGridView.setAdapter(mAdapter);
					}
					// 加载产品列表
					mAdapter.addItems(pager.getJSONArray("list"));
					mAdapter.notifyDataSetChanged();
					// On the last page, or when nothing matched, only pull-down stays enabled so
					// no further page is requested. For example, with pageCount 3, pull-up is
					// turned off after page 3 loads.
					if (pageCount == mPagerNumber || totalCount == 0) {
						// 最后一页或无数据
						mGoodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						mGoodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
					}
					// Runs once, on the first accepted page; later pages and refreshes reuse the
					// spinners built here.
					if (mFilters == null) {
						int tmpResId;
						String path,tmpFilterKey = null;
						String[] v;
						mFilters = new ArrayList<FilterSpinner>();
						mFilterItemPanel = (LinearLayout) findViewById(R.id.filterPanel);
						JSONObject selectorMap = jObj.getJSONObject("selectorMap");
						for (Iterator<String> keys = selectorMap.keys(); keys
								.hasNext();) {
							String key = keys.next();
							// A selector key is kept only if a string resource "filter_<key>"
							// exists; getIdentifier returns 0 otherwise and the key is skipped.
							tmpResId = mContext.getResources().getIdentifier(
									"filter_" + key, "string", mContext.getPackageName());
							if (tmpResId > 0) {
								JSONArray arr = selectorMap.getJSONArray(key);
								if (arr.length() != 0) {
									final JSONArray items = new JSONArray();
									// Index 0 of v stays null and stands for the "all" entry added
									// first to items, so v[i + 1] lines up with items.
									v = new String[arr.length() + 1];
									items.put(getString(R.string.all));
									JSONObject item;
									for (int i = 0; i < arr.length(); i++) {
										item = arr.getJSONObject(i);
										// Reading stops at the first entry flagged isSelected, so
										// that entry and every entry after it are left out.
										if (item.getBoolean("isSelected")) {
											break;
										}
										items.put(item.getString("name"));
										// For manufacturers the value is the display name and the
										// key is cut from the URL just before "-<name>-sort-":
										// "x-m-Acme-sort-0" gives key "m" and value "Acme".
										if (tmpResId == R.string.filter_manufacturerList) {
											v[i + 1] = item.getString("name");
											path = StringUtils.substringBeforeLast(item.getString("url"), "-" + v[i + 1] + "-sort-");
											tmpFilterKey = StringUtils.substringAfterLast(path, "-");
										} else {
											// The two segments before "-sort-" are taken as key
											// and value: "x-c-12-sort-0" becomes "x-c-12", so the
											// value is "12", and then "x-c", so the key is "c".
											path = StringUtils.substringBeforeLast(item.getString("url"), "-sort-");
											v[i + 1] = StringUtils.substringAfterLast(path, "-");
											path = StringUtils.substringBeforeLast(path, "-");
											tmpFilterKey = StringUtils.substringAfterLast(path, "-");
										}
									}
									// Only the "all" entry was added, so there is nothing to
									// choose and no spinner is made.
									if (items.length() == 1)
										continue; // 排除无选择项
									// tmpFilterKey holds the key parsed from the last entry read
									// in the loop above.
									final FilterSpinner spinner = new FilterSpinner(
											GoodsListActivity.this, tmpFilterKey,
											getString(tmpResId), v, items);
									spinner.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Each spinner fills the shared option list with its
											// own items and marks the entry at its current
											// selected position.
											mOptionListView.setVisibility(View.VISIBLE);
											mOptionListView
													.setAdapter(new CommonAdapter(
															GoodsListActivity.this,
															items,
															R.layout.filter_spinner_item) {

														@Override
														public void convert(
																ViewHolder holder,
																int position)
																throws JSONException {
															holder.setText(R.id.text, mData.getString(position));
															holder.getView(R.id.selected).setVisibility(spinner.getSelected() == position ? View.VISIBLE : View.GONE);
														}
													});
											mOptionListView
													.setOnItemClickListener(new AdapterView.OnItemClickListener() {

														@Override
														public void onItemClick(
																AdapterView<?> parent,
																View view,
																int position,
																long id) {
															// This only changes the spinner's pending selection;
															// it reaches requests after the search button calls
															// commitSelected().
															spinner.setSelected(position);
															mOptionListView
																	.setVisibility(View.GONE);
														}
													});
										}
									});
									mFilterItemPanel.addView(spinner);
									mFilters.add(spinner);
								}
							}
						}
					}
				}
			}

			@Override
			protected void onNoPermission() {
				HpApi.getInstance().finishActivity();
			}
		};
		task.setUrl(getIntent().getStringExtra("url"));
		// Only the first load after refresh(true) or the initial resume shows the wait dialog,
		// because the flag is cleared here.
		if (mIsInit) {
			task.setDialog(HpApi.getInstance().waitDialog(this));
			mIsInit = false;
		}
		task.execute(requestParams, mPagerNumber);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switchBtn:
			// isBig is the old value. The icon, the stored preference, the column count and the
			// adapter layout all move to the opposite state: false becomes true, giving two
			// columns and goods_big_item.
			boolean isBig = HpApi.getInstance().getPref().getBoolean("goods_list_is_big", false);
			ImageView imageView = (ImageView) findViewById(R.id.switchBtn);
			imageView.setImageResource(isBig ? R.drawable.big_list : R.drawable.small_list);
			HpApi.getInstance().setPref("goods_list_is_big", !isBig);
			mGoodsGridView.setColumnCount(isBig ? 1 : 2);// 设置列显示
			if (mAdapter != null) {
				mAdapter.switchLayout(isBig ? R.layout.goods_item : R.layout.goods_big_item);// layout切换
			}
			break;
		case R.id.searchTv:
			// 跳转搜索页
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case R.id.backBtn:
			// While the panel is open, back first closes an expanded option list and then the
			// panel itself; it falls through to the inherited handling only when the panel is
			// closed.
			if (mFilterPanel.isMenuShowing()) {
				if (mOptionListView.getVisibility() == View.VISIBLE) {
					// 展开了筛选项
					mOptionListView.setVisibility(View.GONE);
				} else {
					mFilterPanel.toggle();
				}
				break;
			}
			super.onClick(v);
			break;
		case R.id.filterBtn:
		case R.id.closeBtn:
			// The panel opens only if at least one spinner was added. Before the first page, or
			// when every selector was skipped, the button does nothing.
			if (mFilterItemPanel == null || mFilterItemPanel.getChildCount() <= 0) {
				// 没有查找项
			} else {
				mFilterPanel.toggle();
				if (mOptionListView.getVisibility() == View.VISIBLE) {
					// 展开了筛选项
					mOptionListView.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.topBtn:
			mGoodsGridView.scrollToTop();
			break;
		case R.id.resetBtn:
			if (mFilters != null) {
				for (FilterSpinner filter : mFilters) {
					// Position 0 is the "all" entry; this is not committed until the search button
					// is pressed.
					filter.setSelected(0);
				}
			}
			break;
		case R.id.searchBtn:
			// With an option list expanded, the first press only collapses it.
			if (mOptionListView.getVisibility() == View.VISIBLE) {
				mOptionListView.setVisibility(View.GONE);
				break;
			}
			if (mFilters != null) {
				for (FilterSpinner filter : mFilters) {
					// Filters are committed before toggle() because closing the panel calls
					// reset() on every filter.
					filter.commitSelected();
				}
			}
			mFilterPanel.toggle();
			refresh(true);
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key reuses the back-button logic, so it closes panel layers first; the
		// menu key toggles the filter panel the same way.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			onClick(findViewById(R.id.backBtn));
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			onClick(findViewById(R.id.filterBtn));
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

}
