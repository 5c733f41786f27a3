/*
 * Builds a bottom panel for adding a product to a customer's supply list or to the cart. Each
 * constructor inflates cart_add_panel and fills its prices, pack sizes, valid date and minimum-buy
 * label from the product JSON. It then sets the quantity field's maximum from stock and its step
 * and first value from minBuy, and wires the OK button to a server call. The
 * three-argument-plus-customer constructor calls SupplyService.add and reads the "normal*" price
 * keys; the other calls OrderService.addCart and reads plain price keys. Both end in show(), which
 * sets up the window and tap-to-dismiss. Server replies go to result().
 */
package com.norriro.rxjava.widget.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.OrderService;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.util.StringUtils;
import com.trello.rxlifecycle2.LifecycleProvider;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAddPopupWindow extends
        PopupWindow {

    /**
     * The inflated panel; show() makes it the content view and attaches the dismiss touch listener
     * to it.
     */
    private View mMenuView;
    /**
     * Pixel size used for both the width and the height of the product image.
     */
    private int mImageWidth;
    /**
     * Passed to every HpApi.subscribe call made from the OK button.
     */
    private LifecycleProvider mProvider;

    /**
     * Supply-list variant: the OK button adds the chosen quantity for customerId. Unlike the cart
     * variant, stock may be non-numeric here.
     */
    public CartAddPopupWindow(final Context context, JSONObject info, final long customerId,
                              LifecycleProvider lifecycleProvider) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.cart_add_panel, null);
        mImageWidth = context.getResources()
                .getDimensionPixelOffset(R.dimen.small_img);
        mProvider = lifecycleProvider;
        // Any missing or mistyped required key jumps to the outer catch and skips the rest of the
        // setup, including the OK listener; show() still runs afterwards.
        try {
            int minBuy = 1;
            // If stock is not purely digits, it stays 100. The quantity is then uncapped
            // (Integer.MAX_VALUE).
            int stock = 100;
            // getString throws when "stock" is absent, which ends the setup through the outer
            // catch.
            String stockVal = info.getString("stock");
            if (Pattern.matches("\\d+", stockVal)) {
                stock = info.getInt("stock");
            }
            final String packingUnit = info.getString("packingUnit");
            final ImageView imageView = (ImageView) mMenuView
                    .findViewById(R.id.image);
            // The image is requested as a square of mImageWidth on each side.
            HpApi.glide(context, info.getString("image_default"), mImageWidth, mImageWidth,
                    imageView);
            TextView tv = (TextView) mMenuView.findViewById(R.id.cart_price);
            tv.setText(context.getString(R.string.goods_pull_price,
                    context.getString(R.string.amount_format, info.getDouble("normalSmallPrice"))));

            tv = (TextView) mMenuView.findViewById(R.id.cart_midPrice);
            tv.setText(context.getString(R.string.goods_mid_price,
                    context.getString(R.string.amount_format, info.getDouble("normalMiddlePrice"))));

            tv = (TextView) mMenuView.findViewById(R.id.cart_midPack);
            // The pack count is formatted into the string, and the packing unit is appended after
            // it.
            tv.setText(context.getString(R.string.goods_mid_package,
                    info.getInt("middlePackageAmount")) + packingUnit);

            tv = (TextView) mMenuView.findViewById(R.id.cart_bigPrice);
            tv.setText(context.getString(R.string.goods_big_price,
                    context.getString(R.string.amount_format, info.getDouble("normalBigPrice"))));

            tv = (TextView) mMenuView.findViewById(R.id.cart_bigPack);
            tv.setText(context.getString(R.string.goods_big_package,
                    info.getInt("bigPackageAmount")) + packingUnit);

            tv = (TextView) mMenuView.findViewById(R.id.validDate);
            tv.setText(context.getString(R.string.sale_valid_date, info.getString("validDate")));

            tv = (TextView) mMenuView.findViewById(R.id.minBuyInfo);
            try {
                tv.setVisibility(View.GONE);
                // An absent or blank minBuy keeps the default of 1. A value that getInt cannot
                // read throws into the inner catch, which leaves minBuy at 1 and the label hidden.
                if (info.has("minBuy") && StringUtils.isNotBlank(info.getString("minBuy"))) {
                    minBuy = info.getInt("minBuy");
                    // The label only appears when more than one unit is required, for example "min
                    // 5" for a minBuy of 5.
                    if (minBuy > 1) {
                        tv.setText(context.getString(R.string.goods_min_buy, minBuy));
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                tv.setVisibility(View.GONE);
            }
            // A final copy, so the click listener can capture the step that was finally chosen.
            final int limit = minBuy;

            final NumTextView ntv = (NumTextView) mMenuView
                    .findViewById(R.id.quantity);
            // Stock under 100 caps the quantity at the stock; 100 or more, including the
            // non-numeric fallback of 100, lifts the cap. Stock 40 gives a maximum of 40, while
            // stock 250 gives Integer.MAX_VALUE.
            if (stock < 100) {
                ntv.setMax(stock);
            } else {
                ntv.setMax(Integer.MAX_VALUE);
            }
            ntv.setStep(limit);
            // The field starts at minBuy only when stock covers it. With stock 3 and minBuy 5 the
            // field keeps the value it already had.
            if (stock >= limit) {
                ntv.setValue(limit);
            }
            final long id = info.getLong("id");
            mMenuView.findViewById(R.id.okBtn).setOnClickListener(
                    new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getValue can return null, so the check below tests for null before
                            // any arithmetic.
                            Integer num = ntv.getValue();
                            // Only positive multiples of minBuy are sent. With minBuy 5, 10 is
                            // accepted and 12 shows the quantity error; an empty field shows it
                            // too, and a minBuy of 0 sets no step.
                            if ((num != null) && (num > 0) && (limit == 0 || num % limit == 0)) {
                                SupplyService service = HpApi.getInstance().getService(SupplyService.class);
                                // The request runs under mProvider, and a successful reply goes to
                                // deal, which hands it to result() with the supply success text.
                                HpApi.subscribe(mProvider, service.add(customerId, id, num),
                                        new BaseObserver<JSONObject>() {
                                            @Override
                                            public void deal(JSONObject info) {
                                                CartAddPopupWindow.this.result(context, info,
                                                        context.getString(R.string.supply_add_success));
                                            }

                                            @Override
                                            protected Context getContext() {
                                                // Gives the observer the popup's context.
                                                return context;
                                            }

                                        });
                            } else {
                                Toast.makeText(context,
                                        R.string.error_cart_quantity,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        } catch (JSONException e) {

        }
        show();

    }

    /**
     * Cart variant: the OK button adds the product to the cart without a customer id. Here stock
     * must be an integer, or getInt throws and the setup stops at the outer catch.
     */
    public CartAddPopupWindow(final Context context, JSONObject info, LifecycleProvider lifecycleProvider) {
        super(context);
        //获取LayoutInflater实例
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //这里定义的是一个布局
        mMenuView = inflater.inflate(R.layout.cart_add_panel, null);
        mImageWidth = context.getResources().getDimensionPixelOffset(R.dimen.small_img);
        mProvider = lifecycleProvider;
        try {
            int minBuy = 1;
            int stock = info.getInt("stock");
            final String packingUnit = info.getString("packingUnit");
            final ImageView imageView = (ImageView) mMenuView.findViewById(R.id.image);
            HpApi.glide(context, info.getString("image_default"), mImageWidth, mImageWidth, imageView);
            TextView tv = (TextView) mMenuView.findViewById(R.id.cart_price);
            // Prices are read from smallPrice, middlePrice and bigPrice; the supply variant reads
            // the normal* keys instead.
            tv.setText(context.getString(R.string.goods_pull_price,
                    context.getString(R.string.amount_format, info.getDouble("smallPrice"))));

            tv = (TextView) mMenuView.findViewById(R.id.cart_midPrice);
            tv.setText(context.getString(R.string.goods_mid_price,
                    context.getString(R.string.amount_format, info.getDouble("middlePrice"))));

            tv = (TextView) mMenuView.findViewById(R.id.cart_midPack);
            tv.setText(context.getString(R.string.goods_mid_package,
                    info.getInt("middlePackageAmount")) + packingUnit);

            tv = (TextView) mMenuView.findViewById(R.id.cart_bigPrice);
            tv.setText(context.getString(R.string.goods_big_price,
                    context.getString(R.string.amount_format, info.getDouble("bigPrice"))));

            tv = (TextView) mMenuView.findViewById(R.id.cart_bigPack);
            tv.setText(context.getString(R.string.goods_big_package,
                    info.getInt("bigPackageAmount")) + packingUnit);

            tv = (TextView) mMenuView.findViewById(R.id.validDate);
            tv.setText(context.getString(R.string.sale_valid_date, info.getString("validDate")));

            tv = (TextView) mMenuView.findViewById(R.id.minBuyInfo);
            try {
                tv.setVisibility(View.GONE);
                if (info.has("minBuy") && StringUtils.isNotBlank(info.getString("minBuy"))) {
                    minBuy = info.getInt("minBuy");
                    if (minBuy > 1) {
                        tv.setText(context.getString(R.string.goods_min_buy, minBuy));
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                tv.setVisibility(View.GONE);
            }
            final int limit = minBuy;
            final NumTextView ntv = (NumTextView) mMenuView.findViewById(R.id.quantity);
            if (stock < 100) {
                ntv.setMax(stock);
            } else {
                // Here large stock caps the quantity at 10000 rather than Integer.MAX_VALUE.
                ntv.setMax(10000);
            }
            ntv.setStep(limit);
            if (stock >= limit) {
                ntv.setValue(limit);
            }

            final long id = info.getLong("id");
            mMenuView.findViewById(R.id.okBtn).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer num = ntv.getValue();
                    // An empty quantity gets the same error toast as a bad multiple, but it is
                    // checked first so the modulo below never unboxes null.
                    if (num == null) {
                        Toast.makeText(context, R.string.error_cart_quantity,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Same rule as the supply path: only a positive multiple of minBuy goes to
                        // addCart; a minBuy of 0 sets no step.
                        if ((num > 0) && (limit == 0 || num % limit == 0)) {
                            OrderService service = HpApi.getInstance().getService(OrderService.class);
                            // On success the reply is passed to result() together with the cart
                            // success text.
                            HpApi.subscribe(mProvider, service.addCart(id, num), new BaseObserver<JSONObject>() {
                                @Override
                                public void deal(JSONObject info) {
                                    CartAddPopupWindow.this.result(context, info,
                                            context.getString(R.string.cart_add_success));
                                }

                                @Override
                                protected Context getContext() {
                                    return context;
                                }

                            });
                        } else {
                            Toast.makeText(context, R.string.error_cart_quantity,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        } catch (JSONException e) {

        }
        show();
    }

    /**
     * Configures the window built from mMenuView: full width, content height, focusable and
     * animated, with a translucent background. It also adds a touch handler that dismisses on taps
     * above the product info.
     */
    private void show() {

        //设置PopupWindow的View
        this.setContentView(mMenuView);
        //设置PopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置PopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置PopupWindow弹出窗体可获取焦点
        this.setFocusable(true);
        // Lets the soft keyboard open for the quantity field, and resizes the window instead of
        // covering it.
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //设置PopupWindow弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupAnimation);

        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        //设置PopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);

        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The tap counts as outside when it lifts above cartInfo's top edge. With that
                // edge at 600 px, a release at y 200 dismisses the popup and one at 700 keeps it
                // open.
                int height = mMenuView.findViewById(R.id.cartInfo).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Every touch is consumed, so nothing under the panel receives it.
                return true;
            }
        });
    }

    /**
     * A reply with a "tip" array is treated as a refusal: its element at index 1 is toasted and
     * the popup stays open. If that element cannot be read, nothing is shown. Without "tip", the
     * success text is toasted and the popup closes.
     */
    private void result(Context context, JSONObject info, String tip) {
        if (info.has("tip")) {
            try {
                JSONArray jsonArray = info.getJSONArray("tip");
                String jsonString = jsonArray.getString(1);
                Toast.makeText(context, jsonString, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
            }
        } else {
            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
