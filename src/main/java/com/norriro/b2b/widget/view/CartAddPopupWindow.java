/*
 * Popup that shows one product's image, three price tiers and package sizes from a JSON object,
 * and lets the user pick a quantity to add to the cart. The picker's maximum is capped by stock
 * and its step comes from the minimum purchase. The OK button sends the pick through CartTask and
 * dismisses the popup only when the reply has no tip. A required JSON field that is missing or of
 * the wrong type stops the rest of the setup with a system-error toast, yet the popup still gets
 * its layout and window settings.
 */
package com.norriro.b2b.widget.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.task.CartTask;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAddPopupWindow extends PopupWindow
{
    private View mMenuView;

    public CartAddPopupWindow(final Context context, JSONObject json)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.cart_add_panel, null);
        try
        {
            // Read first, so a missing stock field throws before any view is filled and leaves the
            // OK button with no listener.
            final int stock = json.getInt("stock");
            String packingUnit = json.getString("packingUnit");
            NetworkImageView image = (NetworkImageView) mMenuView.findViewById(R.id.image);
            // The image loads through the image loader that HpApi shares.
            image.setImageUrl(json.getString("image_default"), HpApi.getInstance()
                    .getImageLoader());

            TextView priceTv = (TextView) mMenuView.findViewById(R.id.cart_price);
            // Each price is first formatted with amount_format and then placed into its label
            // string.
            priceTv.setText(context.getString(R.string.goods_pull_price, context.getString(
                    R.string.amount_format, json.getDouble("smallPrice"))));

            TextView midPriceTv = (TextView) mMenuView.findViewById(R.id.cart_midPrice);
            midPriceTv.setText(context.getString(R.string.goods_mid_price, context.getString(
                    R.string.amount_format, json.getDouble("middlePrice"))));
            TextView midPackTv = (TextView) mMenuView.findViewById(R.id.cart_midPack);
            // packingUnit is appended after the formatted package amount rather than passed into
            // the format string.
            midPackTv.setText(context.getString(R.string.goods_mid_package,
                    json.getInt("middlePackageAmount")) + packingUnit);

            TextView bigPriceTv = (TextView) mMenuView.findViewById(R.id.cart_bigPrice);
            bigPriceTv.setText(context.getString(R.string.goods_big_price, context.getString(
                    R.string.amount_format, json.getDouble("bigPrice"))));
            TextView bigPackTv = (TextView) mMenuView.findViewById(R.id.cart_bigPack);
            bigPackTv.setText(context.getString(R.string.goods_big_package,
                    json.getInt("bigPackageAmount")) + packingUnit);

            final TextView minBuyInfo = (TextView) mMenuView.findViewById(R.id.minBuyInfo);
            // Defaults to 1 when minBuy is absent, blank or below 1. A malformed value only hides
            // the hint and leaves the rest of the setup running.
            int minBuy = 1;
            try
            {
                minBuyInfo.setVisibility(View.GONE);
                if (json.has("minBuy") && StringUtils.isNotBlank(json.getString("minBuy")))
                {
                    minBuy = Math.max(json.getInt("minBuy"), 1);
                    // A minimum of exactly 1 is the default case and shows no hint.
                    if (minBuy > 1)
                    {
                        minBuyInfo.setText(context.getString(R.string.goods_min_buy, minBuy));
                        minBuyInfo.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (JSONException e)
            {
                minBuyInfo.setVisibility(View.GONE);
            }

            final NumTextView quantityView = (NumTextView) mMenuView.findViewById(R.id.quantity);
            // Only a stock below 100 becomes the picker's maximum; at 100 or more no maximum is
            // set here.
            if (stock < 100)
            {
                quantityView.setMax(stock);
            }
            quantityView.setStep(minBuy);
            // When stock is below minBuy the starting value is not set; for example, stock 3 with
            // minBuy 5 keeps whatever value the picker started with.
            if (stock >= minBuy)
            {
                quantityView.setValue(minBuy);
            }
            // Final copy for the click listener, since minBuy is reassigned above.
            final int limit = minBuy;
            final long id = json.getLong("id");

            mMenuView.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int num = quantityView.getValue();
                    // Only positive whole multiples of the minimum are accepted: with limit 5, a
                    // quantity of 10 is sent, while 12 or 0 gets the quantity error toast.
                    if (num > 0 && num % limit == 0)
                    {
                        // Passes 0, the product id and the chosen quantity to CartTask, and the
                        // reply is handled in dealJsonObject.
                        new CartTask(context)
                        {
                            @Override
                            protected void dealJsonObject(JSONObject json) throws JSONException
                            {
                                if (json.has("tip"))
                                {
                                    // The tip is an array and its element at index 1 is shown as
                                    // the message; in this branch the popup stays open.
                                    JSONArray valueJson = json.getJSONArray("tip");
                                    HpApi.getInstance().toast(mContext, valueJson.getString(1), Toast.LENGTH_SHORT);
                                }
                                else
                                {
                                    HpApi.getInstance().toast(mContext, mContext.getString(R.string.cart_add_success),
                                            Toast.LENGTH_SHORT);
                                    CartAddPopupWindow.this.dismiss();
                                }
                            }
                        }.execute(0, id, num);
                    }
                    else
                    {
                        HpApi.getInstance().toast(context, R.string.error_cart_quantity, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
        catch (JSONException e)
        {
            HpApi.getInstance().toast(context, R.string.systemError, Toast.LENGTH_SHORT);
        }

        setContentView(mMenuView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Focus together with INPUT_METHOD_NEEDED lets the popup take keyboard input, and
        // ADJUST_RESIZE lets the window resize around the keyboard.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setAnimationStyle(R.style.PopupAnimation);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A release whose y lies above the top of the cartInfo view, in mMenuView's
                // coordinates, dismisses the popup.
                int height = mMenuView.findViewById(R.id.cartInfo).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (y < height)
                    {
                        dismiss();
                    }
                }
                // Returning true consumes every touch that reaches the root, including touches
                // inside the panel that no child handles.
                return true;
            }
        });
    }
}
