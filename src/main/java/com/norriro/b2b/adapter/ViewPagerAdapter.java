/*
 * Feeds pages to a looping image banner. Each page is a NetworkImageView that loads one URL from
 * the image list through the shared HpApi image loader. A page gets a click redirect from the urls
 * list at the same index when that entry exists.
 */
package com.norriro.b2b.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.listener.RedirectBtnListener;
import com.norriro.b2b.util.StringUtils;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<String> mImageViewList;
    private List<String> mUrls;

    public ViewPagerAdapter(List<String> imageViewList, List<String> urls) {
        mImageViewList = imageViewList;
        mUrls = urls;
    }

    @Override
    public int getCount() {
        // With two or more images the count is Integer.MAX_VALUE, so the pager seems endless and
        // instantiateItem wraps the position. With zero or one image the real size is used, so
        // there is no looping.
        return mImageViewList.size() <= 1 ? mImageViewList.size() : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Works because instantiateItem returns the page view itself as its key object.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Wraps the virtual position into the list. For example, with 3 images position 7 becomes
        // 1.
        position = position % mImageViewList.size();
        NetworkImageView imageView = new NetworkImageView(container.getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setDefaultImageResId(R.drawable.def_img);
        // A blank URL keeps the def_img placeholder and sets no click listener.
        if(StringUtils.isNotBlank(mImageViewList.get(position))) {
            imageView.setImageUrl(mImageViewList.get(position), HpApi.getInstance().getImageLoader());
            // urls may be null or shorter than the image list; pages past its end get no redirect.
            if (mUrls != null && mUrls.size() > position) {
                imageView.setOnClickListener(new RedirectBtnListener(mUrls.get(position)));
            }
        }
        container.addView(imageView);
        return imageView;
    }

}
