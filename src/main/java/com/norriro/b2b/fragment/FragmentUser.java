/*
 * Account home screen: init wires the view references, a version label and one click listener for
 * each entry, while refresh loads member data and update indicators. Member details are fetched
 * only while mInfo is still empty, whereas the notice count and the update marker are refreshed on
 * every call. onClick turns each entry into an activity Intent, passing the cached member JSON to
 * AccountActivity; the update button instead triggers an update check.
 */
package com.norriro.b2b.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.activity.AccountActivity;
import com.norriro.b2b.activity.AdviceActivity;
import com.norriro.b2b.activity.FavoriteActivity;
import com.norriro.b2b.activity.OrderListActivity;
import com.norriro.b2b.activity.RequirementActivity;
import com.norriro.b2b.activity.SiteNoticeActivity;
import com.norriro.b2b.activity.StockNoticeActivity;
import com.norriro.b2b.task.MemberTask;
import com.norriro.b2b.task.SiteNoticeCountTask;
import com.norriro.b2b.util.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUser extends BaseFragment {

	private TextView mNameTv;
	private ImageView mNoticeCountTv;
	private NetworkImageView mImageView;
	/**
	 * Member JSON from MemberTask; null until the first successful load, and also the gate for
	 * opening the account screen.
	 */
	private JSONObject mInfo;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_user;
	}

	@Override
	protected void init(View v) {
		mNameTv = (TextView)v.findViewById(R.id.name);
		mNoticeCountTv = (ImageView)v.findViewById(R.id.noticeCount);
		mImageView = (NetworkImageView)v.findViewById(R.id.logo);
		// The photo drawable is both the NetworkImageView default and the image shown right away,
		// before any logo URL is set.
		mImageView.setDefaultImageResId(R.drawable.photo);
		mImageView.setImageResource(R.drawable.photo);
		TextView tv = (TextView)v.findViewById(R.id.version);
		tv.setText("V " + AndroidUtils.getVersion(v.getContext()));
		v.findViewById(R.id.topPanel).setOnClickListener(this);
		v.findViewById(R.id.orderBtn).setOnClickListener(this);
		v.findViewById(R.id.collectBtn).setOnClickListener(this);
		v.findViewById(R.id.siteNotice).setOnClickListener(this);
		v.findViewById(R.id.stockNotice).setOnClickListener(this);
		v.findViewById(R.id.require).setOnClickListener(this);
		v.findViewById(R.id.idea).setOnClickListener(this);
		v.findViewById(R.id.updateBtn).setOnClickListener(this);
	}

	@Override
	protected void refresh(View v) {
		if (mInfo == null) {
			new MemberTask(v.getContext()) {

				@Override
				protected void dealJsonObject(JSONObject jObj) throws JSONException {
					mNameTv.setText(jObj.getJSONObject("customerBean").getString("name"));
					mImageView.setImageUrl(jObj.getString("logo"), HpApi.getInstance().getImageLoader());
					// Stored last, so if the name or logo lookup throws, mInfo stays null and the
					// next refresh requests the member again.
					mInfo = jObj;
				}
				
			}.execute();
		}
		new SiteNoticeCountTask(mNoticeCountTv).execute();
		View hasNew = v.findViewById(R.id.hasNew);
		hasNew.setVisibility(HpApi.getInstance().hasUpdate() ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.topPanel:
			intent = new Intent(v.getContext(), AccountActivity.class);
			if (mInfo != null) {
				intent.putExtra("info", mInfo.toString());
			} else {
				// Without loaded member data the account screen is not opened at all.
				return;
			}
			break;
		case R.id.orderBtn:
			intent = new Intent(v.getContext(), OrderListActivity.class);
			break;
		case R.id.collectBtn:
			intent = new Intent(v.getContext(), FavoriteActivity.class);
			break;
		case R.id.siteNotice:
			intent = new Intent(v.getContext(), SiteNoticeActivity.class);
			break;
		case R.id.stockNotice:
			intent = new Intent(v.getContext(), StockNoticeActivity.class);
			break;
		case R.id.require:
			intent = new Intent(v.getContext(), RequirementActivity.class);
			break;
		case R.id.idea:
			intent = new Intent(v.getContext(), AdviceActivity.class);
			break;
		case R.id.updateBtn:
			HpApi.getInstance().checkUpdate(v.getContext(), true);
			break;
		default:
			break;
		}
		// Only the update button and unknown ids leave intent null, so no activity is started for
		// them.
		if (intent != null) {
			startActivity(intent);
		}
	}

}
