/*
 * Pages lists of product image URLs, names and redirect targets in groups of mPerCount per page.
 * It uses a three-slot layout when mPerCount is 3 and a two-slot layout otherwise. getCount and
 * getPageCount both round up, so 7 items at 3 per page make 3 pages, with one item on the last.
 * instantiateItem finds the page's first index, fills each slot whose index is in range, attaches
 * a RedirectBtnListener with the matching URL to that slot's panel, and adds the view to the
 * container. destroyItem removes that same view, which isViewFromObject uses as the page key.
 */
package com.norriro.b2b.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.listener.RedirectBtnListener;
import com.norriro.b2b.util.StringUtils;

import java.util.List;

public class HomeViewPagerAdapter extends PagerAdapter {

    /**
     * Its size sets the item and page counts; names and redirect URLs are read at the same
     * indexes, so those lists need at least as many entries.
     */
    private List<String> mImageViewList;
    private List<String> mUrls;
    private List<String> mNameList;

    /**
     * Items per page; it is used as a divisor, so it must be positive, and the value 3 selects the
     * three-slot layout.
     */
    private int mPerCount;
    /**
     * Side length in pixels of each square image.
     */
    private int mPerWidth;

    public HomeViewPagerAdapter(List<String> imageViewList, List<String> urls, List<String> nameList,
                                int perCount, int perWidth){
        this.mImageViewList = imageViewList;
        this.mUrls = urls;
        this.mNameList = nameList;
        this.mPerCount = perCount;
        this.mPerWidth = perWidth;
    }
    @Override
    public int getCount() {
        // Ceiling division: (7 + 3 - 1) / 3 = 3; an empty list gives 0 pages.
        return (mImageViewList.size() + mPerCount - 1) / mPerCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    private int getPageCount(){
        return (mImageViewList.size() + mPerCount - 1) / mPerCount;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View item;
        // The modulo keeps the position within the page count; for example, position 4 with 3
        // pages maps to page 1, which starts at index 3 when there are 3 per page.
        int startPosition = (position % getPageCount()) * mPerCount;
        ImageLoader imgLoader = HpApi.getInstance().getImageLoader();
        // One LayoutParams instance is shared by every image slot on the page.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mPerWidth, mPerWidth);
        NetworkImageView imageView;
        if(mPerCount == 3){
            item = inflater.inflate(R.layout.three_product_item, null);
            imageView = (NetworkImageView) item.findViewById(R.id.image1);
            imageView.setDefaultImageResId(R.drawable.def_img);
            imageView.setErrorImageResId(R.drawable.def_img);
            // The first slot always exists because the start index of any page below the page
            // count is less than the list size.
            String imageUrl = mImageViewList.get(startPosition);
            if(StringUtils.isNotBlank(imageUrl)){
                imageView.setImageUrl(imageUrl, imgLoader);
            }else{
                // A blank URL shows the default image directly instead of starting a load.
                imageView.setImageResource(R.drawable.def_img);
            }

            imageView.setLayoutParams(layoutParams);
            TextView tv = (TextView)item.findViewById(R.id.name1);
            tv.setText(mNameList.get(startPosition));
            item.findViewById(R.id.panel1).setOnClickListener(new RedirectBtnListener(mUrls.get(startPosition)));
            // Later slots are filled only when their index is in range; on a short last page the
            // unused slots keep the layout's own content and get no listener.
            if(startPosition + 1 < mImageViewList.size()) {
                imageView = (NetworkImageView) item.findViewById(R.id.image2);
                imageView.setDefaultImageResId(R.drawable.def_img);
                imageView.setErrorImageResId(R.drawable.def_img);
                imageUrl = mImageViewList.get(startPosition + 1);
                if (StringUtils.isNotBlank(imageUrl)) {
                    imageView.setImageUrl(imageUrl, imgLoader);
                } else {
                    imageView.setImageResource(R.drawable.def_img);
                }
                imageView.setLayoutParams(layoutParams);
                tv = (TextView) item.findViewById(R.id.name2);
                tv.setText(mNameList.get(startPosition + 1));
                item.findViewById(R.id.panel2).setOnClickListener(new RedirectBtnListener(mUrls.get(startPosition + 1)));
            }

            if(startPosition + 2 < mImageViewList.size()) {
                imageView = (NetworkImageView) item.findViewById(R.id.image3);
                imageView.setDefaultImageResId(R.drawable.def_img);
                imageView.setErrorImageResId(R.drawable.def_img);
                imageUrl = mImageViewList.get(startPosition + 2);
                if (StringUtils.isNotBlank(imageUrl)) {
                    imageView.setImageUrl(imageUrl, imgLoader);
                } else {
                    imageView.setImageResource(R.drawable.def_img);
                }
                imageView.setLayoutParams(layoutParams);
                tv = (TextView) item.findViewById(R.id.name3);
                tv.setText(mNameList.get(startPosition + 2));
                item.findViewById(R.id.panel3).setOnClickListener(new RedirectBtnListener(mUrls.get(startPosition + 2)));
            }
        }else{
            item = inflater.inflate(R.layout.two_product_item, null);
            imageView = (NetworkImageView) item.findViewById(R.id.image1);
            imageView.setDefaultImageResId(R.drawable.def_img);
            imageView.setErrorImageResId(R.drawable.def_img);
            String imageUrl = mImageViewList.get(startPosition);
            // Unlike the three-slot branch, a blank URL here calls neither setImageUrl nor
            // setImageResource.
            if(StringUtils.isNotBlank(imageUrl)) {
                imageView.setImageUrl(imageUrl, imgLoader);
            }
            imageView.setLayoutParams(layoutParams);
            TextView tv = (TextView)item.findViewById(R.id.name1);
            tv.setText(mNameList.get(startPosition));
            item.findViewById(R.id.panel1).setOnClickListener(new RedirectBtnListener(mUrls.get(startPosition)));

            if(startPosition + 1 < mImageViewList.size()) {
                imageView = (NetworkImageView) item.findViewById(R.id.image2);
                imageView.setDefaultImageResId(R.drawable.def_img);
                imageView.setErrorImageResId(R.drawable.def_img);
                imageUrl = mImageViewList.get(startPosition + 1);
                if (StringUtils.isNotBlank(imageUrl)) {
                    imageView.setImageUrl(imageUrl, imgLoader);
                }
                imageView.setLayoutParams(layoutParams);
                tv = (TextView) item.findViewById(R.id.name2);
                tv.setText(mNameList.get(startPosition + 1));
                item.findViewById(R.id.panel2).setOnClickListener(new RedirectBtnListener(mUrls.get(startPosition + 1)));
            }
        }
        // The page must be added to the container here, because the pager only receives the
        // returned object and destroyItem later removes it.
        container.addView(item);
        return item;
    }
}
