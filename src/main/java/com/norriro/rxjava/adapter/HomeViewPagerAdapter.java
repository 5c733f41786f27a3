/*
 * Pages a list of product pictures in groups of mPerCount, one group per page, for a ViewPager.
 * The picture, name and link lists are read at the same index, so the name and link lists must be
 * at least as long as the picture list. instantiateItem inflates a three-slot layout when
 * mPerCount is 3 and a two-slot layout otherwise, then fills the slots that have an item. The
 * inflated view itself is the page key that isViewFromObject compares and destroyItem removes.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import java.util.List;

public class HomeViewPagerAdapter extends PagerAdapter {
    private List<String> mImageViewList;
    private List<String> mUrls;
    private List<String> mNameList;
    /**
     * Items per page. A value of 3 selects the three-slot layout; any other value selects the
     * two-slot layout.
     */
    private int mPerCount;
    /**
     * Side in pixels of each square picture, used both for its layout size and for the Glide load
     * size.
     */
    private int mPerWidth;

    public HomeViewPagerAdapter(List<String> imageViewList, List<String> urls, List<String> nameList,
                                int perCount, int perWidth) {
        mImageViewList = imageViewList;
        mUrls = urls;
        mNameList = nameList;
        mPerCount = perCount;
        mPerWidth = perWidth;
    }

    @Override
    public int getCount() {
        // Rounds up: 7 pictures at 3 per page give (7 + 2) / 3 = 3 pages, the last holding one. An
        // empty list gives 0 pages.
        return (mImageViewList.size() + mPerCount - 1) / mPerCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Gives the same result as getCount, and is used by instantiateItem to wrap the position.
     */
    private int getPageCount() {
        return (mImageViewList.size() + mPerCount - 1) / mPerCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // For any position below getCount the modulo leaves the position unchanged, so page 2 at 3
        // per page starts at item 6.
        final int firstItem = position % getPageCount() * mPerCount;
        final Context context = container.getContext();
        // One params object, mPerWidth square, is shared by every picture on the page.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPerWidth, mPerWidth);
        if (mPerCount == 3) {
            view = inflater.inflate(R.layout.three_product_item, null);
            ImageView image = view.findViewById(R.id.image1);
            String url = mImageViewList.get(firstItem);
            // A blank URL shows the def_img resource instead of loading anything.
            if (StringUtils.isNotBlank(url)) {
                HpApi.glide(container.getContext(), url, mPerWidth, mPerWidth, image);
            } else {
                image.setImageResource(R.mipmap.def_img);
            }
            image.setLayoutParams(params);
            TextView nameTv = view.findViewById(R.id.name1);
            nameTv.setText(mNameList.get(firstItem));
            // firstItem is final, so each click listener opens the link that mUrls holds at its
            // own slot's index.
            view.findViewById(R.id.panel1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HpApi.dealUrl(context, mUrls.get(firstItem));
                }
            });
            // Later slots are filled only when their index exists. With 7 pictures, page 2 fills
            // slot 1 with item 6 and leaves slots 2 and 3 as inflated.
            if (firstItem + 1 < mImageViewList.size()) {
                image = view.findViewById(R.id.image2);
                url = mImageViewList.get(firstItem + 1);
                if (StringUtils.isNotBlank(url)) {
                    HpApi.glide(container.getContext(), url, mPerWidth, mPerWidth, image);
                } else {
                    image.setImageResource(R.mipmap.def_img);
                }
                image.setLayoutParams(params);
                nameTv = view.findViewById(R.id.name2);
                nameTv.setText(mNameList.get(firstItem + 1));
                view.findViewById(R.id.panel2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HpApi.dealUrl(context, mUrls.get(firstItem + 1));
                    }
                });
            }
            if (firstItem + 2 < mImageViewList.size()) {
                image = view.findViewById(R.id.image3);
                url = mImageViewList.get(firstItem + 2);
                if (StringUtils.isNotBlank(url)) {
                    HpApi.glide(container.getContext(), url, mPerWidth, mPerWidth, image);
                } else {
                    image.setImageResource(R.mipmap.def_img);
                }
                image.setLayoutParams(params);
                nameTv = view.findViewById(R.id.name3);
                nameTv.setText(mNameList.get(firstItem + 2));
                view.findViewById(R.id.panel3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HpApi.dealUrl(context, mUrls.get(firstItem + 2));
                    }
                });
            }
        } else {
            // The two-slot page always fills its first slot and fills the second only when
            // firstItem + 1 is in range.
            view = inflater.inflate(R.layout.two_product_item, null);
            ImageView image = view.findViewById(R.id.image1);
            String url = mImageViewList.get(firstItem);
            if (StringUtils.isNotBlank(url)) {
                HpApi.glide(container.getContext(), url, mPerWidth, mPerWidth, image);
            } else {
                image.setImageResource(R.mipmap.def_img);
            }
            image.setLayoutParams(params);
            TextView nameTv = view.findViewById(R.id.name1);
            nameTv.setText(mNameList.get(firstItem));
            view.findViewById(R.id.panel1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HpApi.dealUrl(context, mUrls.get(firstItem));
                }
            });
            if (firstItem + 1 < mImageViewList.size()) {
                image = view.findViewById(R.id.image2);
                url = mImageViewList.get(firstItem + 1);
                if (StringUtils.isNotBlank(url)) {
                    HpApi.glide(container.getContext(), url, mPerWidth, mPerWidth, image);
                } else {
                    image.setImageResource(R.mipmap.def_img);
                }
                image.setLayoutParams(params);
                nameTv = view.findViewById(R.id.name2);
                nameTv.setText(mNameList.get(firstItem + 1));
                view.findViewById(R.id.panel2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HpApi.dealUrl(context, mUrls.get(firstItem + 1));
                    }
                });
            }
        }
        // The view is added to the container and returned as the page key, which isViewFromObject
        // matches by identity.
        container.addView(view);
        return view;
    }
}
