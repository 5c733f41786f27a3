/*
 * Fills goods rows in one of two forms, chosen by whether the row holds an R.id.image view. The
 * grid form shows a large network image, name, manufacturer and one price. The list form shows
 * pack sizes, spec, stock, valid date, member and control prices, promotion and insurance badges,
 * and up to three tier prices. In both forms the cart button opens a CartAddPopupWindow at the
 * bottom of mMainView, but only when stock is positive. Sizes are computed once in the constructor
 * from the window width and reused for every row.
 */
package com.norriro.b2b.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.android.volley.toolbox.NetworkImageView;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.util.AndroidUtils;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.util.ViewHolder;
import com.norriro.b2b.widget.view.CartAddPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAdapter extends CommonAdapter {

    /**
     * Width of the pack text in list rows, two fifths of the window width; for example, 1080 px
     * gives 432 px.
     */
    private TableRow.LayoutParams mLayoutParams;
    /**
     * Square side of grid images: half the window width minus two default paddings; for example,
     * 1080 px with 16 px padding gives 540 - 32 = 508 px.
     */
    private RelativeLayout.LayoutParams mImageLayoutParams;
    /**
     * View that the cart popup is shown against.
     */
    private View mMainView;

    public GoodsAdapter(Context context, JSONArray data, int layoutId, View mainView) {
        super(context, data, layoutId);
        mMainView = mainView;
        int displayWidth = AndroidUtils.getWindowSize(context).x;
        mLayoutParams = new TableRow.LayoutParams(displayWidth * 2 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        int def_padding = context.getResources().getDimensionPixelOffset(R.dimen.default_padding);
        mImageLayoutParams = new RelativeLayout.LayoutParams(displayWidth / 2 - def_padding * 2,
                displayWidth / 2 - def_padding * 2);
    }

    @Override
    public void convert(ViewHolder helper, int position) throws JSONException {
        // Final so the click listener can pass this same object to the popup.
        final JSONObject data = mData.getJSONObject(position);
        helper.setText(R.id.name, data.getString("name"));
        helper.setText(R.id.manufacturer, data.getString("manufacturer"));
        // Captured at bind time, so the listener tests this value, not the JSON at click time.
        final int stock = data.getInt("stock");
        final ImageView imageView = (ImageView) helper.getView(R.id.addCartBtn);
        // A new listener is set on every bind so that a recycled button acts for the item now in
        // the row.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stock > 0) {
                    CartAddPopupWindow popup = new CartAddPopupWindow(mContext, data);
                    popup.showAtLocation(mMainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
        NetworkImageView imageView1 = (NetworkImageView) helper.getView(R.id.image);
        // A null result here selects the list form.
        if(null != imageView1){
            //大图展示
            imageView1.setDefaultImageResId(R.drawable.def_img);
            imageView1.setLayoutParams(mImageLayoutParams);
            String imageUrl1 = data.getString("image_default");
            imageView1.setImageUrl(imageUrl1, HpApi.getInstance().getImageLoader());
            // Out of stock shows the disabled cart image and "--" in place of the price.
            if(stock <= 0){
                imageView.setImageResource(R.drawable.big_add_cart_disabled);
                helper.setText(R.id.price, mContext.getString(R.string.goods_price, "--"));
            }else{
                imageView.setImageResource(R.drawable.big_add_cart);
                double price = data.getDouble("smallPrice");
                helper.setText(R.id.price, mContext.getString(R.string.goods_price,
                                mContext.getString(R.string.amount_format, price)));
            }

        }else{
            //列表展示
            helper.getView(R.id.pack).setLayoutParams(mLayoutParams);
            helper.setText(R.id.pack, mContext.getString(R.string.goods_package,
                    data.getInt("middlePackageAmount"), data.getInt("bigPackageAmount")));
            helper.setText(R.id.spec, mContext.getString(R.string.goods_spec, data.getString("spec")));
            // Same threshold as the favorites row: 100 or more shows has_stock, and anything lower
            // shows the number.
            if(stock >= 100){
                helper.setText(R.id.stock, mContext.getString(R.string.goods_stock,
                        mContext.getString(R.string.has_stock)));
            }else{
                helper.setText(R.id.stock, mContext.getString(R.string.goods_stock,
                        stock + ""));
            }
            // Optional keys that are missing or blank show "--" rather than throwing; for example,
            // a vipPrice of "" prints the member price as "--".
            if(data.has("validDate") && StringUtils.isNotBlank(data.getString("validDate"))){
                helper.setText(R.id.validDate, mContext.getString(R.string.order_valid_date, data.getString("validDate")));
            }else{
                helper.setText(R.id.validDate, mContext.getString(R.string.order_valid_date, "--"));
            }
            if(data.has("vipPrice") && StringUtils.isNotBlank(data.getString("vipPrice"))){
                helper.setText(R.id.memberPrice, mContext.getString(R.string.goods_member_price,
                        mContext.getString(R.string.amount_format, data.getDouble("vipPrice"))));
            }else{
                helper.setText(R.id.memberPrice, mContext.getString(R.string.goods_member_price, "--"));
            }

            if(data.has("minSalePrice") && StringUtils.isNotBlank(data.getString("minSalePrice"))){
                helper.setText(R.id.controlPrice, mContext.getString(R.string.goods_control_price,
                        mContext.getString(R.string.amount_format, data.getDouble("minSalePrice"))));
            }else{
                helper.setText(R.id.controlPrice, mContext.getString(R.string.goods_control_price, "--"));
            }
            // isPromotion is required: a missing key throws and the rest of the row is not filled.
            if(!data.getBoolean("isPromotion")){
                helper.getView(R.id.promotionIcon).setVisibility(View.GONE);
            }else{
                helper.getView(R.id.promotionIcon).setVisibility(View.VISIBLE);
            }
            // The insurance badge shows only for a present, non-blank medicalInsuranceType.
            if(!data.has("medicalInsuranceType") || StringUtils.isBlank(data.getString("medicalInsuranceType"))){
                helper.getView(R.id.insuranceIcon).setVisibility(View.GONE);
            }else{
                helper.getView(R.id.insuranceIcon).setVisibility(View.VISIBLE);
            }
            // With no stock, all three tier prices read "--" and the cart image is the disabled
            // one.
            if(stock <= 0){
                imageView.setImageResource(R.drawable.cart_disable);
                helper.setText(R.id.price, mContext.getString(R.string.goods_price, "--"));
                helper.setText(R.id.midPrice, mContext.getString(R.string.goods_mid_price, "--"));
                helper.setText(R.id.bigPrice, mContext.getString(R.string.goods_big_price, "--"));
            }else{
                imageView.setImageResource(R.drawable.cart_add);
                double price = data.getDouble("smallPrice");
                double midPrice = data.getDouble("middlePrice");
                double bigPrice = data.getDouble("bigPrice");
                helper.setText(R.id.price, mContext.getString(R.string.goods_price,
                        mContext.getString(R.string.amount_format, price)));
                helper.setText(R.id.midPrice, mContext.getString(R.string.goods_mid_price,
                        mContext.getString(R.string.amount_format, midPrice)));
                helper.setText(R.id.bigPrice, mContext.getString(R.string.goods_big_price,
                        mContext.getString(R.string.amount_format, bigPrice)));

                // Tier prices are compared exactly as doubles; the middle price is shown only when
                // it differs from the unit price.
                if(price != midPrice){
                    helper.getView(R.id.midPrice).setVisibility(View.VISIBLE);
                }else{
                    helper.getView(R.id.midPrice).setVisibility(View.GONE);
                }
                // The big price also forces the middle price visible when it differs, and
                // otherwise copies the middle price's visibility. For price 10, mid 10, big 9 both
                // show; for 10, 9, 10 both show; for 10, 10, 10 both are hidden.
                if(price != bigPrice){
                    helper.getView(R.id.bigPrice).setVisibility(View.VISIBLE);
                    helper.getView(R.id.midPrice).setVisibility(View.VISIBLE);
                }else{
                    //大包装价格与小包装相同
                    if(helper.getView(R.id.midPrice).getVisibility() == View.GONE){
                        helper.getView(R.id.bigPrice).setVisibility(View.GONE);
                    }else{
                        helper.getView(R.id.bigPrice).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
