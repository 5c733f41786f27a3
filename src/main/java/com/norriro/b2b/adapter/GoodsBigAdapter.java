/*
 * Shows a JSON array of goods as a list where each row holds two goods side by side, each half the
 * screen wide with a square image. getCount halves the item count, and convert maps a row to array
 * indices position*2 and position*2+1, filling image, name, manufacturer and price and wiring
 * click handlers. The second slot is hidden when the array has no item left for it. Tapping a
 * goods redirects to "goods:<id>", and its cart button opens a popup at the bottom of the given
 * main view only while stock is positive.
 */
package com.norriro.b2b.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.listener.RedirectBtnListener;
import com.norriro.b2b.util.AndroidUtils;
import com.norriro.b2b.util.ViewHolder;
import com.norriro.b2b.widget.view.CartAddPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsBigAdapter extends CommonAdapter {
    private View mMainView;
    private int mWidth;

    private RelativeLayout.LayoutParams mImageLayoutParams;
    private LinearLayout.LayoutParams mLayoutParams;

    public GoodsBigAdapter(Context context, JSONArray data, View mainView) {
        super(context, data, R.layout.goods_big_item);
        mMainView = mainView;
        // Each of the two columns gets half the window width in pixels.
        mWidth = AndroidUtils.getWindowSize(context).x / 2;
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.default_padding);
        mLayoutParams = new LinearLayout.LayoutParams(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The image is square and inset by the padding on both sides, so a 1080px window with 16px
        // padding gives 540px columns and 508x508 images.
        mImageLayoutParams = new RelativeLayout.LayoutParams(mWidth - padding * 2, mWidth - padding * 2);
    }

    // Two goods are shown per row
    @Override
    public int getCount() {
        // Rounds up so an odd last goods still gets a row: 5 goods give 3 rows, 4 give 2, and an
        // empty array gives 0.
        return (mData.length() + 1) / 2;
    }

    @Override
    public void convert(ViewHolder helper, int position) throws JSONException {
        // Row 2 shows goods 4 and, if present, 5.
        int pos = position * 2;

        final JSONObject item1 = mData.getJSONObject(pos);

        helper.getView(R.id.item1).setLayoutParams(mLayoutParams);

        NetworkImageView image1 = (NetworkImageView) helper.getView(R.id.image1);

        image1.setLayoutParams(mImageLayoutParams);

        image1.setDefaultImageResId(R.drawable.def_img);
        image1.setImageUrl(item1.getString("image_default"),
                HpApi.getInstance().getImageLoader());

        helper.setText(R.id.name1, item1.getString("name"));
        helper.setText(R.id.manufacturer1, item1.getString("manufacturer"));
        helper.setText(R.id.price1, mContext.getString(R.string.amount_format, item1.getDouble("smallPrice")));

        helper.getView(R.id.item1).setOnClickListener(new RedirectBtnListener("goods:" + item1.getLong("id")));

        ImageView btn1 = (ImageView) helper.getView(R.id.addCartBtn1);

        final int stock1 = item1.getInt("stock");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stock is captured when the row is bound, so a tap acts on that value rather
                // than re-reading the JSON.
                if (stock1 > 0) {
                    new CartAddPopupWindow(mContext, item1).showAtLocation(mMainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });

        // The icon shows the disabled look when stock is zero or less, matching the check in the
        // listener.
        btn1.setImageResource(stock1 > 0 ? R.drawable.big_add_cart : R.drawable.big_add_cart_disabled);

        // True only when a second goods exists for this row: with 5 goods, row 2 has pos 4 and 4 <
        // 4 fails, so the slot is hidden.
        if (pos < mData.length() - 1) {
            final JSONObject item2 = mData.getJSONObject(pos + 1);

            helper.getView(R.id.item2).setLayoutParams(mLayoutParams);

            NetworkImageView image2 = (NetworkImageView) helper.getView(R.id.image2);
            image2.setLayoutParams(mImageLayoutParams);

            image2.setDefaultImageResId(R.drawable.def_img);
            image2.setImageUrl(item2.getString("image_default"),
                    HpApi.getInstance().getImageLoader());

            helper.setText(R.id.name2, item2.getString("name"));
            helper.setText(R.id.manufacturer2, item2.getString("manufacturer"));
            helper.setText(R.id.price2, mContext.getString(R.string.amount_format, item2.getDouble("smallPrice")));

            // Visibility is set back explicitly because the else branch hides this slot, and a
            // view hidden there may later be bound to a full row.
            helper.getView(R.id.item2).setVisibility(View.VISIBLE);
            helper.getView(R.id.item2).setOnClickListener(new RedirectBtnListener("goods:" + item2.getLong("id")));

            ImageView btn2 = (ImageView) helper.getView(R.id.addCartBtn2);

            final int stock2 = item2.getInt("stock");

            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stock2 > 0) {
                        new CartAddPopupWindow(mContext, item2).showAtLocation(mMainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                }
            });

            btn2.setImageResource(stock2 > 0 ? R.drawable.big_add_cart : R.drawable.big_add_cart_disabled);
        } else {
            helper.getView(R.id.item2).setVisibility(View.GONE);
        }
    }
}
