/*
 * Renders a product detail page from the JSON string passed as the "info" argument. It builds an
 * image pager with one indicator dot per image. The pager and four detail panels are sized from
 * half the window width. Name, prices, pack sizes, stock, codes and promotion are then filled in,
 * with "--" for blank values. init keeps the parsed JSON in mInfo so onClick can later turn
 * manufacturer and promotion taps into "list:" or "promotion:" URLs for HpApi.dealUrl. Any
 * uncaught exception in init shows a system-error toast, and fields after the failing one stay as
 * laid out.
 */
package com.norriro.b2b.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.ViewPagerAdapter;
import com.norriro.b2b.util.AndroidUtils;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 商品详情界面
 */
public class FragmentGoods extends BaseFragment {

	/**
	 * Stays null until init parses the argument, and onClick checks for that.
	 */
	private JSONObject mInfo;
	private LinearLayout mPortLayout;
	/**
	 * One params object shared by every indicator dot: half the default margin on the left and the
	 * full margin below.
	 */
	private LinearLayout.LayoutParams mPortLayoutParams;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_goods;
	}

	@Override
	protected void init(View v) {
		mPortLayout = (LinearLayout) v.findViewById(R.id.viewGroup);
		int margin = v.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin);
		mPortLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPortLayoutParams.setMargins(margin/2, 0, 0, margin);
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				// Example: a 1080-pixel-wide window gives 540. The pager becomes 810 by 810, and
				// each of the four panels is at least 540 wide.
				int width = AndroidUtils.getWindowSize(v.getContext()).x/2;
				
				List<String> list = new ArrayList<String>();
				View.OnClickListener l = null;
				List<ImageView> portList = new ArrayList<ImageView>();
				mInfo = new JSONObject(bundle.getString("info"));
				// A missing or blank image_files adds a single null entry, so the pager still gets
				// one page.
				if (!mInfo.has("image_files") || !StringUtils.isNotBlank(mInfo.getString("image_files"))) {
					list.add(null);
				} else {
					JSONArray images = mInfo.getJSONArray("image_files");
					for (int i = 0; i < images.length(); i++) {
						list.add(images.getString(i));
						// Dots are made only for two or more images, with the first white and the
						// rest gray. With a single image portList stays empty.
						if (images.length() > 1) {
							ImageView imageView = new ImageView(v.getContext());
							imageView.setImageResource((i == 0) ? R.drawable.circle_white : R.drawable.circle_gray);
							imageView.setLayoutParams(mPortLayoutParams);
							portList.add(imageView);
							mPortLayout.addView(imageView);
						}
					}
				}
				ViewPager pager = (ViewPager) v.findViewById(R.id.images);
				pager.setAdapter(new ViewPagerAdapter(list, l));
				pager.setPortImages(portList); 
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(3*width/2, 3*width/2);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				pager.setLayoutParams(layoutParams);

				// getString throws if packingUnit is absent, which skips every field below through
				// the outer catch. The unit is appended with no space, so 12 and "box" show
				// "12box".
				String packingUnit = mInfo.getString("packingUnit");
				v.findViewById(R.id.validDatePanel).setMinimumWidth(width);
				v.findViewById(R.id.midPackPanel).setMinimumWidth(width);
				v.findViewById(R.id.bigPackPanel).setMinimumWidth(width);
				v.findViewById(R.id.memberPricePanel).setMinimumWidth(width);
				TextView tv = (TextView) v.findViewById(R.id.name);
				tv.setText(mInfo.getString("name"));
				tv = (TextView) v.findViewById(R.id.manufacturer);
				tv.setText(mInfo.getString("manufacturer"));
				tv.setOnClickListener(this);
				tv = (TextView) v.findViewById(R.id.price);
				// A missing or non-numeric smallPrice shows the no_price text here instead of
				// aborting the page.
				try {
					tv.setText(getString(R.string.amount_format, mInfo.getDouble("smallPrice")));
				} catch (Exception e1) {
					tv.setText(R.string.no_price);
				}
				tv = (TextView) v.findViewById(R.id.validDate);
				String temp = mInfo.getString("validDate");
				tv.setText(StringUtils.isNotBlank(temp) ? temp : "--");
				tv = (TextView) v.findViewById(R.id.midPack);
				tv.setText(mInfo.getInt("middlePackageAmount")+packingUnit);
				tv = (TextView) v.findViewById(R.id.midPrice);
				try {
					tv.setText(getString(R.string.amount_format, mInfo.getDouble("middlePrice")));
				} catch (Exception e) {
					tv.setText("--");
				}
				tv = (TextView) v.findViewById(R.id.bigPack);
				tv.setText(mInfo.getInt("bigPackageAmount")+packingUnit);
				tv = (TextView) v.findViewById(R.id.bigPrice);
				try {
					tv.setText(getString(R.string.amount_format, mInfo.getDouble("bigPrice")));
				} catch (Exception e) {
					tv.setText("--");
				}
				tv = (TextView) v.findViewById(R.id.memberPrice);
				// vipPrice, minSalePrice and marketPrice show "--" when absent or blank. A present
				// but non-numeric value makes getDouble throw into the outer catch.
				if (mInfo.has("vipPrice") && StringUtils.isNotBlank(mInfo.getString("vipPrice")))
					tv.setText(getString(R.string.amount_format, mInfo.getDouble("vipPrice")));
				else tv.setText("--");
				tv = (TextView) v.findViewById(R.id.controlPrice);
				if (mInfo.has("minSalePrice") && StringUtils.isNotBlank(mInfo.getString("minSalePrice")))
					tv.setText(getString(R.string.amount_format, mInfo.getDouble("minSalePrice")));
				else tv.setText("--");
				tv = (TextView) v.findViewById(R.id.marketPrice);
				if (mInfo.has("marketPrice") && StringUtils.isNotBlank(mInfo.getString("marketPrice")))
					tv.setText(getString(R.string.amount_format, mInfo.getDouble("marketPrice")));
				else tv.setText("--");
				tv = (TextView) v.findViewById(R.id.stock);
				int stock = mInfo.getInt("stock");
				// At 100 or more only the has_stock text is shown. Lower counts show the number,
				// e.g. 99 shows "99".
				if (stock >= 100) {
					tv.setText(getString(R.string.has_stock));
				} else {
					tv.setText(stock+"");
				}
				tv = (TextView) v.findViewById(R.id.spec);
				tv.setText(mInfo.getString("spec"));
				tv = (TextView) v.findViewById(R.id.code);
				tv.setText(mInfo.getString("code"));
				tv = (TextView) v.findViewById(R.id.authorizeNumber);
				// authorizeNumber must exist; only a blank value falls back to "--".
				tv.setText(StringUtils.isNotBlank(mInfo.getString("authorizeNumber")) ? mInfo.getString("authorizeNumber") : "--");

				// 为商品添加优惠促销信息
				if (mInfo.has("promotion") && StringUtils.isNotBlank(mInfo.getString("promotion"))) {
					v.findViewById(R.id.promotionInfo).setVisibility(View.VISIBLE);
					tv = (TextView)v.findViewById(R.id.promotion);
					JSONObject promotion = mInfo.getJSONObject("promotion");
					// Without an activity, the promotion name view keeps its layout text.
					if (promotion.has("activity")) {
						JSONObject activity = promotion.getJSONObject("activity");
						tv.setText(activity.getString("name"));
					}
					tv = (TextView) v.findViewById(R.id.promotionRule);
					if (StringUtils.isNotBlank(promotion.getString("content")))
						tv.setText(promotion.getString("content"));
					else tv.setVisibility(View.GONE);
					// The promotion area is only clickable when this block has shown it.
					v.findViewById(R.id.promotionInfo).setOnClickListener(this);
				}
			}
		} catch (Exception e) {
			HpApi.getInstance().toast(v.getContext(), R.string.systemError, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void refresh(View v) {
		
	}

	/* (non-Javadoc)
	 * @see com.norriro.b2b.fragment.BaseFragment#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		String url;
		switch (v.getId()) {
		case R.id.manufacturer:
			// Example: the text " Acme " gives "list:manufacturer-Acme".
			url = "list:manufacturer-" + ((TextView)v).getText().toString().trim();
			HpApi.dealUrl(v.getContext(), url);
			break;
		case R.id.promotionInfo:
			if (mInfo != null && mInfo.has("promotion")) {
				url = "promotion:";
				// Example: promotionType "2" with activity id 15 gives
				// "promotion:promotionType-2-activity-15". A JSONException keeps whatever was
				// already built, at least "promotion:", and that URL is still dispatched.
				try {
					JSONObject promotion = mInfo.getJSONObject("promotion");
					url += "promotionType-" + promotion.getString("promotionType");
					if (promotion.has("activity")) {
						url += "-activity-"+promotion.getJSONObject("activity").getLong("id");
					}
				} catch (JSONException e) {}
				HpApi.dealUrl(v.getContext(), url);
			}
			break;

		default:
			break;
		}
	}
	
}
