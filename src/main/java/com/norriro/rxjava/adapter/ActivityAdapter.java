/*
 * Feeds a RecyclerView with one banner header at adapter position 0, followed by one row per JSON
 * object in mData, so a row's data index is its adapter position minus one. setBannerData and
 * addItems fill the two JSON arrays and refresh the whole list, and clean empties both. Header
 * binding builds parallel image and URL lists for the custom ViewPager and starts it rolling,
 * while item binding fills the row's texts and image. A row click goes through ItemViewHolder to
 * the listener built in the constructor, which turns the row's data into a promotion URL for
 * HpApi.dealUrl.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.RecycleItemClickListener;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_HEAD = 0;
	private static final int TYPE_ITEM = 1;

	private JSONArray mBannerData;
	private JSONArray mData = new JSONArray();
	private RecycleItemClickListener mListener;
	/**
	 * Window width in pixels, read once at construction and used to size the banner.
	 */
	private int mWidth;

	public ActivityAdapter(Context context){
		mWidth = AndroidUtils.getWindowSize(context).x;
		// With activity id 42 and promotion type X the URL is
		// promotion:promotionType-X-activity-42, and an id of zero or less drops the activity
		// part. A row missing activity, id or promotionType throws JSONException, which is
		// swallowed, so the click does nothing.
		mListener = new RecycleItemClickListener(){
			@Override
			public void onItemClick(View v, int pos){
				try {
					// adapter position 0 is the banner header
					JSONObject data = mData.getJSONObject(pos - 1);
					long id = data.getJSONObject("activity").getLong("id");
					String promotionType = data.getString("promotionType");
					if( id > 0 ) {
						HpApi.dealUrl(v.getContext(), "promotion:promotionType-"+promotionType+"-activity-"+id);
					}
					else{
						HpApi.dealUrl(v.getContext(), "promotion:promotionType-"+promotionType);
					}
				}
				catch(JSONException e){}
			}
		};
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RecyclerView.ViewHolder holder;
		View view;
		if( viewType == TYPE_HEAD ){
			view = inflater.inflate(R.layout.activity_header, null);
			ViewPager pager = (ViewPager)view.findViewById(R.id.banner);
			// The banner is the full window width and half as tall, so a width of 1080 gives a
			// 1080 by 540 pager.
			pager.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mWidth / 2));
			holder = new HeaderViewHolder(view);
		}
		else{
			view = inflater.inflate(R.layout.act_item, null);
			holder = new ItemViewHolder(view);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof HeaderViewHolder) {
			// Before any banner data is set, the pager is left as it was. After clean() the array
			// is empty rather than null, so the pager gets an adapter with empty lists.
			if( mBannerData != null ) {
				ViewPager pager = (ViewPager) holder.itemView.findViewById(R.id.banner);
				LinearLayout portLayout = (LinearLayout) holder.itemView.findViewById(R.id.viewGroup);
				// Removes child views left from an earlier bind before the pager gets a new
				// adapter.
				portLayout.removeAllViews();

				List<String> imgList = new ArrayList<>();
				List<String> urlList = new ArrayList<>();
				for( int i = 0; i < mBannerData.length(); ++i ){
					try {
						JSONObject data = mBannerData.getJSONObject(i);
						// Both are read before either is added, so an entry missing one adds
						// neither and the two lists stay aligned.
						String logo = data.getString("logo");
						String url = data.getString("url");
						imgList.add(logo);
						urlList.add(url);
					}
					catch(JSONException e){}
				}
				pager.setAdapter(new ViewPagerAdapter(imgList, urlList, pager.getLayoutParams()));
				pager.startRoll();
			}
		}
		else{
			try{
				JSONObject data = mData.getJSONObject(position-1);
				JSONObject activity = data.getJSONObject("activity");
				TextView text = (TextView) holder.itemView.findViewById(R.id.name);
				text.setText(holder.itemView.getContext().getString(R.string.activity_name, activity.getString("name")));
				text = (TextView)holder.itemView.findViewById(R.id.info);
				// Each optional field is shown or hidden on every bind because row views are
				// recycled. Without the GONE branches, a row could keep the text of an earlier
				// item.
				if( data.has("content")){
					text.setVisibility(View.VISIBLE);
					text.setText(holder.itemView.getContext().getString(R.string.activity_info, data.getString("content")));
				}
				else{
					text.setVisibility(View.GONE);
				}
				text = (TextView)holder.itemView.findViewById(R.id.start_date);
				if( data.has("startDate")) {
					text.setVisibility(View.VISIBLE);
					text.setText(holder.itemView.getContext().getString(R.string.activity_start, data.getString("startDate")));
				}
				else{
					text.setVisibility(View.GONE);
				}
				text = (TextView)holder.itemView.findViewById(R.id.end_date);
				if( data.has("endDate")) {
					text.setVisibility(View.VISIBLE);
					text.setText(holder.itemView.getContext().getString(R.string.activity_end, data.getString("endDate")));
				}
				else{
					text.setVisibility(View.GONE);
				}
				ImageView image = (ImageView)holder.itemView.findViewById(R.id.image);
				// Loads the image at the view's current size, or shows the default image when the
				// activity has none.
				if( activity.has("image" )) {
					HpApi.glide(holder.itemView.getContext(), activity.getString("image"),
							image.getWidth(), image.getHeight(), image);
				}
				else{
					image.setImageResource(R.mipmap.def_img);
				}
			}
			catch(JSONException e){}
		}
	}

	@Override
	public int getItemCount() {
		// The extra slot is the header, so the header is present even when there are no items.
		return mData.length()+1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEAD:TYPE_ITEM;
	}

	public void setBannerData(JSONArray data) {
		mBannerData = data;
		notifyDataSetChanged();
	}

	/**
	 * Appends each element in order after the existing ones; duplicates are kept, and an element
	 * that cannot be read is skipped.
	 */
	public void addItems(JSONArray items){
		for( int i = 0; i < items.length(); ++i ){
			try {
				mData.put(items.get(i));
			}
			catch(JSONException e){}
		}
		notifyDataSetChanged();
	}

	public void clean(){
		mBannerData = new JSONArray();
		mData = new JSONArray();
		notifyDataSetChanged();
	}

	class HeaderViewHolder extends RecyclerView.ViewHolder{
		public HeaderViewHolder(View itemView){
			super(itemView);
		}
	}

	class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public ItemViewHolder(View itemView){
			super(itemView);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v){
			// The adapter position counts the header, and the listener subtracts one to reach the
			// mData index.
			mListener.onItemClick(v, getAdapterPosition());
		}
	}
}
