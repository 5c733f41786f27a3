/*
 * Shows a paged list of advice entries on top of RefreshViewAdapter, which supplies the page
 * counter, context, refresh view and lifecycle provider used here. loadData asks UserService for
 * the next page and subscribes through HpApi with the lifecycle provider. It then appends the
 * returned list with addItems, showing the refresh spinner while the request runs. Each row shows
 * a title and a status text.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceAdapter extends RefreshViewAdapter {

	public AdviceAdapter(RefreshView refreshView, LifecycleProvider provider) {
		super(refreshView, provider);
	}

	@Override
	protected int getLayout(){
		return R.layout.advice_item;
	}

	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder holder, JSONObject data, int position) throws JSONException {
		TextView text = (TextView)holder.itemView.findViewById(R.id.title);
		text.setText(data.getString("title"));
		// If any of the three flags is missing, JSONException leaves this method after the title
		// has already been set.
		boolean hasViewed = data.getBoolean("hasViewed");
		boolean isAccepted = data.getBoolean("isAccepted");
		boolean hasRewarded = data.getBoolean("hasRewarded");
		text = (TextView)holder.itemView.findViewById(R.id.state);
		// The status comes from the first false flag, checked in the order viewed, accepted,
		// rewarded. For example, viewed and accepted but not rewarded shows is_accepted, and all
		// three true shows has_rewarded.
		if( !hasViewed ){
			text.setText(mContext.getString(R.string.un_view));
		}
		else if( !isAccepted ){
			text.setText(mContext.getString(R.string.had_viewed));
		}
		else if( !hasRewarded ){
			text.setText(mContext.getString(R.string.is_accepted));
		}
		else {
			text.setText(mContext.getString(R.string.has_rewarded));
		}
	}

	@Override
	public void loadData() {
		mRefreshView.getSwipeRefreshLayout().setRefreshing(true);
		UserService service = HpApi.getInstance().getService(UserService.class);
		// The counter is advanced before the request is built, so it holds the requested page
		// number when the response is checked.
		HpApi.subscribe(mProvider, service.advices(++mPagerNumber), new BaseObserver<JSONObject>(){
			@Override
			public void deal(JSONObject entity){
				try {
					JSONObject pager = entity.getJSONObject("pager");
					int pageCount = pager.getInt("pageCount");
					// A page past the end is not appended. With pageCount 3 and a request for page
					// 4, the counter is set back to 3, so the next load asks for page 4 again.
					if( pageCount >= mPagerNumber ){
						JSONArray array = pager.getJSONArray("list");
						addItems(array);
					}
					else{
						setPagerNumber(pageCount);
						notifyDataSetChanged();
					}
				}
				catch(JSONException e){}
				// Runs after both branches and after a parse failure, since the catch above
				// swallows the exception.
				mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
			}

			@Override
			protected Context getContext(){
				return mContext;
			}

			// On failure the counter goes back so the next load asks for the failed page again,
			// and the refresh spinner is stopped.
			@Override
			public void onError(Throwable e){
				setPagerNumber(mPagerNumber - 1);
				mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
				super.onError(e);
			}
		});
	}
}
