/*
 * Shows a paged, pull-to-refresh list of the user's favorites, with a right-hand sliding panel of
 * tags that filters the list. Each call to loadData raises the page counter and runs a task that
 * builds the tag panel on the first response that has tags. The task then either creates the list
 * adapter or appends to it, and sets the pull directions from the returned pager. refresh restarts
 * paging at page one, and choosing a tag stores its id and calls refresh, so the next request
 * carries that tag.
 */
package com.norriro.b2b.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.CommonAdapter;
import com.norriro.b2b.adapter.FavoriteAdapter;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.util.ViewHolder;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshListView;
import com.norriro.slidingmenu.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends BaseActionBarActivity {
	/**
	 * Stays null until a tag is picked, and the request then sends an empty tagId.
	 */
	private Long mTagId;
	private TextView mTagTv;
	private PullToRefreshListView mListView;
	private SlidingMenu mTagPanel;
	private ListView mTagList;
	/**
	 * Holds the page being requested, and is rewritten to the server's page number when the two
	 * differ.
	 */
	private int mPagerNumber;
	private FavoriteAdapter mAdapter;
	/**
	 * When true, the next loadData shows a wait dialog and clears the flag, so only the first load
	 * and tag changes get one.
	 */
	private boolean mIsInit;

	@Override
	protected int getTopLayout() {
		return R.layout.top_favorite;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		mTagTv = (TextView) findViewById(R.id.tagName);
		mListView = (PullToRefreshListView) findViewById(R.id.favoriteList);
		mListView.setEmptyView(findViewById(R.id.noInfo));
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Passing false reloads page one without the wait dialog.
						refresh(false);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (mAdapter != null) {
							// Pull-up appends the next page, so the adapter's clean flag is set
							// false here, while refresh sets it true.
							mAdapter.setIsClean(false);
						}
						loadData();
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is treated as a header row, so list position n maps to adapter item
				// n-1.
				if (position >= 1) {
					try {
						HpApi.dealUrl(FavoriteActivity.this, "goods:"
								+ mAdapter.getItem(position - 1).getLong("id"));
					} catch (JSONException e) {
					}
				}
			}
		});
		mTagPanel = new SlidingMenu(this);
		mTagPanel.setMode(SlidingMenu.RIGHT);
		mTagPanel.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mTagPanel.setFadeDegree(0.35f);
		mTagPanel.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mTagPanel.setMenu(R.layout.tag_list);
		findViewById(R.id.closeBtn).setOnClickListener(this);
		mTagList = (ListView) findViewById(R.id.tagList);
		mIsInit = true;
		loadData();
	}

	private void refresh(boolean isInit) {
		// Reset to 0 because loadData increments before building the request, so page 1 is
		// requested.
		mPagerNumber = 0;
		if (mAdapter != null) {
			mListView.scrollToTop();
			mAdapter.setIsClean(true);
		}
		mIsInit = isInit;
		loadData();
	}

	private void loadData() {
		mPagerNumber++;
		BaseTask task = new BaseTask(FavoriteActivity.this) {
			@Override
			protected Req getRequest() throws JSONException {
				// noFilters is true once any page has been loaded into an adapter.
				return new Req(String.format(
						"https://www.shop.example/app/favorite/list.jhtml?tagId=%s&pageNumber=%d&noFilters=%b",
						mTagId == null ? "" : mTagId.toString(),
						mPagerNumber, mAdapter != null));
			}

			@Override
			protected void dealJsonObject(JSONObject jObj) throws JSONException {
				// The tag panel is built only while the tag ListView has no child views, so later
				// pages skip this block once it is filled.
				if (mTagList.getChildCount() == 0) {
					final JSONArray tags = jObj.getJSONArray("tags");
					final JSONArray items = new JSONArray();
					for (int i = 0; i < tags.length(); i++) {
						JSONObject item = tags.getJSONObject(i);
						if (item.has("tag")
								&& StringUtils.isNotBlank(item
										.getString("tag"))) {
							// A missing or blank tag name is shown with the default tag label,
							// keeping one row per tag so row indexes match the tags array.
							items.put(item.getString("tag"));
						} else {
							items.put(getString(R.string.default_tag));
						}
					}

					final CommonAdapter adapter = new CommonAdapter(
							FavoriteActivity.this, items,
							R.layout.filter_spinner_item) {
						@Override
						public void convert(ViewHolder holder, int position)
								throws JSONException {
							holder.setText(R.id.text,
									mData.getString(position));
							// The check mark shows on the row whose text equals the current tag
							// label after trimming.
							holder.getView(R.id.selected).setVisibility(
									mTagTv
											.getText()
											.toString()
											.trim()
											.equals(mData.getString(position)) ? View.VISIBLE
											: View.GONE);
						}
					};

					mTagList.setAdapter(adapter);
					mTagList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									try {
										JSONObject tag = tags
												.getJSONObject(position);
										// If the chosen tag has no numeric id, the JSONException
										// is swallowed, yet the panel still closes and the list
										// reloads with the previous tag.
										mTagId = tag.getLong("id");
										mTagTv.setText(items
												.getString(position));
										adapter.notifyDataSetChanged();
									} catch (JSONException e) {
									}
									mTagPanel.toggle();
									refresh(true);
								}
							});
				}
				// Stops the refresh indicator before the pager is parsed, so it stops even if
				// parsing later throws.
				mListView.onRefreshComplete();
				JSONObject pager = jObj.getJSONObject("pager");
				int totalCount = pager.getInt("totalCount");
				int pageCount = pager.getInt("pageCount");
				int pagerNumber = pager.getInt("pageNumber");
				// A mismatch means the server answered another page. For example, if page 3 is
				// requested and page 2 comes back, the counter drops to 2, nothing is added, and
				// the next pull-up asks for 3 again.
				if (pagerNumber != mPagerNumber) {
					mPagerNumber = pagerNumber;
				} else {
					if (mAdapter == null) {
						mAdapter = new FavoriteAdapter(FavoriteActivity.this,
								pager.getJSONArray("list"));
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.addItems(pager.getJSONArray("list"));
						mAdapter.notifyDataSetChanged();
					}
					// Pull-up is disabled on the last page or when nothing is found. For example,
					// with pageCount 3 it turns off after page 3 loads.
					if (pageCount == mPagerNumber || totalCount == 0) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						mListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
			}
		};

		if (mIsInit) {
			task.setDialog(HpApi.getInstance().waitDialog(this));
			mIsInit = false;
		}

		task.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			// Back closes an open tag panel first and only otherwise falls through to the default
			// handling.
			if (mTagPanel.isMenuShowing())
				mTagPanel.toggle();
			else
				super.onClick(v);
			break;
		case R.id.tagName:
		case R.id.closeBtn:
			mTagPanel.toggle();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back key-down is routed through the back button logic and the menu key toggles the tag
		// panel, and both are reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			onClick(findViewById(R.id.backBtn));
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			onClick(findViewById(R.id.tagName));
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
