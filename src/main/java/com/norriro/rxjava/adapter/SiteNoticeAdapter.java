/*
 * Shows a paged list of in-site notices in a RefreshView, with read/unread state, optional content
 * text and a delete button. Pages come from UserService.siteNotices, filtered by an optional
 * "isRead" value in mParams. Tapping an unread notice tells the server it was viewed and marks it
 * read locally once that succeeds. A non-blank "appUrl" is passed to HpApi.dealUrl right away,
 * without waiting for that request. Deleting asks for confirmation, calls deleteSiteNotices, and
 * removes the entry from mData by its noticeTextId.
 */
package com.norriro.rxjava.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.RecycleItemClickListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站内通知
 */
public class SiteNoticeAdapter extends RefreshViewAdapter {

	public SiteNoticeAdapter(final RefreshView refreshView, LifecycleProvider provider) {
		super(refreshView, provider);
		mListener = new RecycleItemClickListener() {
            public void onItemClick(View view, int position) {
            	try {
            		// Final so the async callback can flip "isRead" on this same row object.
            		final JSONObject obj = mData.getJSONObject(position);
            		// Notices already read skip the server call and go straight to the URL check.
            		if (!obj.getBoolean("isRead")) {
            			UserService service = HpApi.getInstance().getService(UserService.class);
            			HpApi.subscribe(mProvider, service.viewSiteNotice(obj.getLong("noticeTextId")),
        						new BaseObserver<JSONObject>(){
									@Override
									public void deal(JSONObject jsonObject) {
										try {
											obj.put("isRead", true);
											notifyDataSetChanged();
										} catch (JSONException e) {
										}
									}
									@Override
									protected Context getContext() {
										return mContext;
									}
								});
            		}
            		// This runs at once, before the view request above completes; the "has" check
            		// keeps a missing key from throwing.
            		if (obj.has("appUrl") && StringUtils.isNotBlank(obj.getString("appUrl"))) {
            			HpApi.dealUrl(mContext, obj.getString("appUrl"));
            		}
				} catch (JSONException e) {
				}
            }
        };
	}
	
	@Override
	protected int getLayout() {
		return R.layout.site_notice_item;
	}

	//绑定Item
	@Override
	protected void bindItemViewHolder(final RecyclerView.ViewHolder holder, 
			final JSONObject data, final int position) throws JSONException {
		TextView textView = (TextView)holder.itemView.findViewById(R.id.title);
		textView.setText(data.getString("title"));
		textView = (TextView)holder.itemView.findViewById(R.id.createDate);
		textView.setText(data.getString("createDate"));
		textView = (TextView)holder.itemView.findViewById(R.id.state);
		// A missing "isRead" makes getBoolean throw, and the whole bind ends with the declared
		// JSONException.
		Boolean isRead = data.getBoolean("isRead");
		textView.setText(mContext.getString(isRead ? R.string.msg_read : R.string.msg_unread));
		textView.setTextColor(ContextCompat.getColor(mContext, 
				isRead ? android.R.color.black : android.R.color.holo_red_light));
		textView = (TextView)holder.itemView.findViewById(R.id.content);
		// Content is shown only when the key is present and not blank. It is hidden otherwise, so
		// a recycled view does not keep an earlier notice's text.
		if (data.has("appContent") && StringUtils.isNotBlank(data.getString("appContent"))) {
			textView.setText(data.getString("appContent"));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		// Captured here so the delete request and the later removal use this row's id even if
		// positions shift.
		final Long id = data.getLong("noticeTextId");
		holder.itemView.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.confirm(v.getContext(), R.string.confirm_delete_site_notice, null, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = HpApi.waitDialog(
								mContext, mContext.getString(R.string.submiting));
						UserService service = HpApi.getInstance().getService(UserService.class);
						HpApi.subscribe(mProvider, service.deleteSiteNotices(
								new Long[]{id}), new BaseObserver<JSONObject>(){
									@Override
									public void deal(JSONObject jsonObject) {
										//删除这个元素
										// It is looked up by id, since the list may have changed since it was bound.
										for (int i = 0; i < mData.length(); i++) {
											// optLong yields 0 for a missing id, and only the
											// first match is removed, so a duplicate id leaves
											// later copies in the list.
											if (mData.optJSONObject(i).optLong("noticeTextId") == id) {
												mData.remove(i);
												break;
											}
										}
										notifyDataSetChanged();
									}
									@Override
									protected Context getContext() {
										return mContext;
									}
									@Override
									public void onComplete() {
										progressDialog.dismiss();
									}
								});
					}
				}, null);
			}
		});
	}

	//加载RefreshView数据 
	@Override
	public void loadData() {
		mRefreshView.getSwipeRefreshLayout().setRefreshing(true);
		// Left null when the parameter is absent, and passed to siteNotices as null.
		Boolean isRead = null;
		if (mParams.has("isRead")) {
			try {
				isRead = mParams.getBoolean("isRead");
			} catch (JSONException e) {
			}
		}
		UserService service = HpApi.getInstance().getService(UserService.class);
		// The counter is raised before the request, so a counter of 4 asks for page 5.
		HpApi.subscribe(mProvider, service.siteNotices(isRead, ++mPagerNumber), 
				new BaseObserver<JSONObject>() {
			@Override
			public void deal(JSONObject jsonObject) {
				try {
					int pageCount = jsonObject.getInt("pageCount");
					// When the requested page is past pageCount, nothing is appended and the
					// counter is set back to pageCount. For example, with pageCount 2 and page 3
					// requested, the counter becomes 2, so the next load asks for page 3 again.
					if (pageCount >= mPagerNumber) {
						JSONArray siteNotices = jsonObject.getJSONArray("list");
						addItems(siteNotices);
					} else {
						setPagerNumber(pageCount);
						//需要更新一下
						notifyDataSetChanged();
					}
				} catch (JSONException e) {
				}
				// Placed outside the try, so the spinner stops even when the response lacks
				// "pageCount" or "list".
				mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
			}
			@Override
			protected Context getContext() {
				return mContext;
			}
			// On failure the counter goes back so the next load asks for the failed page again,
			// and the refresh spinner is stopped.
			@Override
			public void onError(Throwable e) {
				setPagerNumber(mPagerNumber - 1);
				mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
				super.onError(e);
			}
		});
	}
	
}
