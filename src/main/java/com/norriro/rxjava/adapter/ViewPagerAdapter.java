/*
 * A pager of images loaded through HpApi.glide from a list of image URLs, sized by the given
 * layout params. With more than one image it reports a nearly endless page count and maps each
 * position back onto the list by modulo, so swiping wraps around. When a parallel list of link
 * URLs is given, tapping an image passes the matching link to HpApi.dealUrl.
 */
package com.norriro.rxjava.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norriro.rxjava.HpApi;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	
	private List<String> mImageViewList;
	private List<String> mUrls;
	private ViewGroup.LayoutParams mLayoutParams;
	
	public ViewPagerAdapter(List<String> imageViewList, List<String> urls, ViewGroup.LayoutParams lp) {
		mImageViewList = imageViewList;
		mUrls = urls;
		mLayoutParams = lp;
	}
	
	@Override
	public int getCount() {
		// Three images report Integer.MAX_VALUE pages, one image reports 1, and an empty list
		// reports 0.
		return mImageViewList.size() > 1 ? Integer.MAX_VALUE : mImageViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The ImageView returned by instantiateItem is itself the page key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Position 7 with three images gives index 1. mUrls, when present, must be at least as
		// long as the image list.
		final int index = position % mImageViewList.size();
		ImageView imageView = new ImageView(container.getContext());
		if (mUrls != null) {
			imageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					HpApi.dealUrl(v.getContext(), mUrls.get(index));
				}
			});
		}
		HpApi.glide(container.getContext(), mImageViewList.get(index), 
				mLayoutParams.width, mLayoutParams.height, imageView);
		// The view is added before being returned; destroyItem removes the same object later.
		container.addView(imageView); 
		//这个方法返回生成的对象
		return imageView;
	}
		
}
