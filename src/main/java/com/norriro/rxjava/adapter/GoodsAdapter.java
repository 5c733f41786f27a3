/*
 * Binds product records from mData into one of two item layouts, chosen by a saved preference each
 * time getLayout is called. Cell and picture sizes are worked out once in the constructor from the
 * screen width. bindData always fills the name and manufacturer and wires the add-to-cart button;
 * when the product has stock, the button opens a CartAddPopupWindow anchored to the swipe layout.
 * It then either loads a square picture with one price, or fills the detailed fields: package,
 * stock, dates, member and control prices, promotion and insurance icons, and three price tiers.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.util.ViewHolder;
import com.norriro.rxjava.widget.view.CartAddPopupWindow;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsAdapter extends CommonAdapter {
    private SwipeRefreshLayout mSwipeLayout;
    private LifecycleProvider mProvider;
    /**
     * Shared by the pack, stock, member price and mid price views.
     */
    private TableRow.LayoutParams mLayoutParams;
    /**
     * Square size used both for the picture view and for the Glide load.
     */
    private RelativeLayout.LayoutParams mImageLayoutParams;

    public GoodsAdapter(Context context, SwipeRefreshLayout swipeLayout, LifecycleProvider provider) {
        super(context);
        mSwipeLayout = swipeLayout;
        mProvider = provider;
        // Example: a 1080 px wide screen gives 432 px text cells (two fifths). With a 16 px
        // default padding it gives a 508 px square picture (540 - 32).
        int width = AndroidUtils.getWindowSize(context).x;
        mLayoutParams = new TableRow.LayoutParams(width * 2 / 5, TableRow.LayoutParams.WRAP_CONTENT);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.default_padding);
        mImageLayoutParams = new RelativeLayout.LayoutParams(width / 2 - padding * 2, width / 2 - padding * 2);
    }

    @Override
    protected void bindData(ViewHolder holder, int position) throws JSONException {
        final JSONObject item = mData.getJSONObject(position);
        holder.setText(R.id.name, item.getString("name"));
        holder.setText(R.id.manufacturer, item.getString("manufacturer"));
        // Read once and captured by the click listener, so the check made at click time uses the
        // stock from when this row was bound.
        final int stock = item.getInt("stock");
        final ImageView cartImg = holder.getView(R.id.addCartBtn);
        cartImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stock a click does nothing; the disabled cart icon set below shows that
                // state.
                if (stock > 0) {
                    new CartAddPopupWindow(getContext(), item, mProvider).showAtLocation(mSwipeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
        ImageView img = holder.getView(R.id.image);
        // A null image view means the bound layout has no picture, and the else branch fills the
        // detailed text fields instead.
        if (img != null) {
            img.setLayoutParams(mImageLayoutParams);
            HpApi.glide(getContext(), item.getString("image_default"), mImageLayoutParams.width, mImageLayoutParams.width, img);
            if (stock <= 0) {
                cartImg.setImageResource(R.mipmap.big_add_cart_disabled);
                // Without stock the price shows "--" and smallPrice is never read.
                holder.setText(R.id.price, getString(R.string.goods_price, "--"));
            } else {
                cartImg.setImageResource(R.mipmap.big_add_cart);
                double smallPrice = item.getDouble("smallPrice");
                holder.setText(R.id.price, getString(R.string.goods_price,
                        getString(R.string.amount_format, smallPrice)));
            }
        } else {
            TextView tv = holder.getView(R.id.pack);
            tv.setLayoutParams(mLayoutParams);
            tv.setText(getString(R.string.goods_package,
                    item.getInt("middlePackageAmount"), item.getInt("bigPackageAmount")));
            holder.setText(R.id.spec, getString(R.string.goods_spec, item.getString("spec")));
            tv = holder.getView(R.id.stock);
            tv.setLayoutParams(mLayoutParams);
            // Stocks of 100 or more show the has_stock text instead of a count. For example, 250
            // shows that text and 42 shows "42".
            if (stock >= 100) {
                tv.setText(getString(R.string.goods_stock, getString(R.string.has_stock)));
            } else {
                tv.setText(getString(R.string.goods_stock, stock + ""));
            }
            tv = holder.getView(R.id.validDate);
            // The valid date, member price and control price each fall back to "--" when the key
            // is missing or blank. A non-blank price must parse as a number, or getDouble throws.
            if (item.has("validDate") && StringUtils.isNotBlank(item.getString("validDate"))) {
                tv.setText(getString(R.string.order_valid_date, item.getString("validDate")));
            } else {
                tv.setText(getString(R.string.order_valid_date, "--"));
            }

            tv = holder.getView(R.id.memberPrice);
            tv.setLayoutParams(mLayoutParams);
            if (item.has("vipPrice") && StringUtils.isNotBlank(item.getString("vipPrice"))) {
                tv.setText(getString(R.string.goods_member_price,
                        getString(R.string.amount_format, item.getDouble("vipPrice"))));
            } else {
                tv.setText(getString(R.string.goods_member_price, "--"));
            }
            tv = holder.getView(R.id.controlPrice);
            if (item.has("minSalePrice") && StringUtils.isNotBlank(item.getString("minSalePrice"))) {
                tv.setText(getString(R.string.goods_control_price,
                        getString(R.string.amount_format, item.getDouble("minSalePrice"))));
            } else {
                tv.setText(getString(R.string.goods_control_price, "--"));
            }
            ImageView imageView = holder.getView(R.id.promotionIcon);
            // isPromotion is read with getBoolean, so unlike the optional fields it must be
            // present in every record.
            if (!item.getBoolean("isPromotion")) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }
            imageView = holder.getView(R.id.insuranceIcon);
            // The insurance icon shows for any non-blank medicalInsuranceType and hides otherwise.
            if (!item.has("medicalInsuranceType") || StringUtils.isBlank(item.getString("medicalInsuranceType"))) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }
            TextView priceTv = holder.getView(R.id.price), midPriceTv = holder.getView(R.id.midPrice);
            midPriceTv.setLayoutParams(mLayoutParams);
            TextView bigPriceTv = holder.getView(R.id.bigPrice);
            if (stock <= 0) {
                cartImg.setImageResource(R.mipmap.cart_disable);
                priceTv.setText(getString(R.string.goods_price, "--"));
                midPriceTv.setText(getString(R.string.goods_mid_price, "--"));
                bigPriceTv.setText(getString(R.string.goods_big_price, "--"));
                // A recycled row may have hidden these rows for equal prices.
                midPriceTv.setVisibility(View.VISIBLE);
                bigPriceTv.setVisibility(View.VISIBLE);
            } else {
                cartImg.setImageResource(R.mipmap.cart_add);
                double smallPrice = item.getDouble("smallPrice");
                double middlePrice = item.getDouble("middlePrice");
                double bigPrice = item.getDouble("bigPrice");
                priceTv.setText(getString(R.string.goods_price,
                        getString(R.string.amount_format, smallPrice)));
                midPriceTv.setText(getString(R.string.goods_mid_price,
                        getString(R.string.amount_format, middlePrice)));
                bigPriceTv.setText(getString(R.string.goods_big_price,
                        getString(R.string.amount_format, bigPrice)));
                // Example: small 10 with mid 12 shows the mid row. Small and mid both at 10 hide
                // it, unless a big price of 12 brings it back below.
                if (smallPrice != middlePrice) {
                    midPriceTv.setVisibility(View.VISIBLE);
                } else {
                    midPriceTv.setVisibility(View.GONE);
                }
                // A big price that differs also forces the mid row visible. When small, mid and
                // big are all equal, both rows are hidden; otherwise the big row shows.
                if (smallPrice != bigPrice) {
                    bigPriceTv.setVisibility(View.VISIBLE);
                    midPriceTv.setVisibility(View.VISIBLE);
                } else {
                    if (midPriceTv.getVisibility() == View.GONE) {
                        bigPriceTv.setVisibility(View.GONE);
                    } else {
                        bigPriceTv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected int getLayout() {
        // The preference is read on every call, so a changed setting picks the other layout the
        // next time this is called.
        return HpApi.getInstance().getPref().getBoolean(Constants.PREF_GOODS_LIST_IS_BIG, false) ?
                R.layout.goods_big_item : R.layout.goods_item;
    }
}
