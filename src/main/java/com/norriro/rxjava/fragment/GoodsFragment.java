/*
 * Shows the details of one product from a JSON object: an image pager with dot indicators, name,
 * pack sizes, prices, stock and an optional promotion panel. initData may be called before the
 * view is bound. It then only stores the object, and initView renders it later by calling
 * initData(null), which reuses the stored object. Tapping the manufacturer or the promotion panel
 * builds a colon-prefixed string from the data and passes it to HpApi.dealUrl.
 */
package com.norriro.rxjava.fragment;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.ViewPagerAdapter;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.images)
    ViewPager images;
    @BindView(R.id.viewGroup)
    LinearLayout viewGroup;
    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.manufacturer)
    TextView manufacturer;
    @BindView(R.id.price)
    TextView price;
    @BindView(R.id.promotion)
    TextView mPromotion;
    @BindView(R.id.promotionRule)
    TextView promotionRule;
    @BindView(R.id.spec)
    TextView spec;
    @BindView(R.id.validDate)
    TextView validDate;
    @BindView(R.id.validDatePanel)
    LinearLayout validDatePanel;
    @BindView(R.id.stock)
    TextView mStock;
    @BindView(R.id.midPack)
    TextView midPack;
    @BindView(R.id.midPackPanel)
    LinearLayout midPackPanel;
    @BindView(R.id.midPrice)
    TextView midPrice;
    @BindView(R.id.bigPack)
    TextView bigPack;
    @BindView(R.id.bigPackPanel)
    LinearLayout bigPackPanel;
    @BindView(R.id.bigPrice)
    TextView bigPrice;
    @BindView(R.id.memberPrice)
    TextView memberPrice;
    @BindView(R.id.memberPricePanel)
    LinearLayout memberPricePanel;
    @BindView(R.id.controlPrice)
    TextView controlPrice;
    @BindView(R.id.marketPrice)
    TextView marketPrice;
    @BindView(R.id.code)
    TextView code;
    @BindView(R.id.authorizeNumber)
    TextView authorizeNumber;
    @BindView(R.id.promotionInfo)
    LinearLayout promotionInfo;
    @BindDimen(R.dimen.default_margin)
    int margin;

    /**
     * Shared by every dot indicator: wrap-content size, half a margin on the left and a full
     * margin below.
     */
    private LinearLayout.LayoutParams mPortLayoutParams;
    /**
     * The last product passed in; kept so the view can be rendered again after it is recreated.
     */
    private JSONObject mData;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_goods;
    }

    @Override
    public void initView() throws Exception {
        mPortLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPortLayoutParams.setMargins(margin / 2, 0, 0, margin);

        // width is half the window width; for a 1080 px wide window it is 540 px.
        Point point = AndroidUtils.getWindowSize(getContext());
        int width = point.x / 2;
        midPackPanel.setMinimumWidth(width);
        validDatePanel.setMinimumWidth(width);
        bigPackPanel.setMinimumWidth(width);
        memberPricePanel.setMinimumWidth(width);

        // The image pager is a centred square of 1.5 × width, i.e. three quarters of the window:
        // 810 px for a 1080 px window.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width * 6 / 4, width * 6 / 4);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        images.setLayoutParams(layoutParams);

        // Renders data that arrived before the view existed, or again after the view is recreated;
        // does nothing if none was stored.
        initData(null);
    }

    @SuppressWarnings("ConstantConditions")
    public void initData(JSONObject jObj) {
        // A null argument keeps the previous object, so initData(null) means re-render the current
        // data.
        if (jObj != null) {
            mData = jObj;
        }
        // viewGroup is null before binding and after unbind, so the object is only stored until
        // initView calls back.
        if (mData == null || viewGroup == null) {
            return;
        }
        try {
            // Old dot indicators are removed so that a re-render does not add a second set.
            viewGroup.removeAllViews();
            List<String> images = new ArrayList<>();
            List<ImageView> portList = new ArrayList<>();
            if (mData.has("image_files") && StringUtils.isNotBlank(mData.getString("image_files"))) {
                JSONArray image_files = mData.getJSONArray("image_files");

                for (int i = 0; i < image_files.length(); i++) {
                    images.add(image_files.getString(i));
                    // Dots are only made when there is more than one image; the first is white and
                    // the rest gray, e.g. 3 images give white, gray, gray.
                    if (image_files.length() > 1) {
                        ImageView btn = new ImageView(getContext());
                        btn.setImageResource(i == 0 ? R.drawable.circle_white : R.drawable.circle_gray);
                        btn.setLayoutParams(mPortLayoutParams);
                        portList.add(btn);
                        viewGroup.addView(btn);
                    }
                }
            } else {
                // With no image data the pager still gets one page, whose image path is null.
                images.add(null);
            }
            this.images.setAdapter(new ViewPagerAdapter(images, null, this.images.getLayoutParams()));
            this.images.setPortImages(portList);

            name.setText(mData.getString("name"));
            manufacturer.setText(mData.getString("manufacturer"));
            code.setText(mData.getString("code"));
            spec.setText(mData.getString("spec"));
            midPack.setText(mData.getString("middlePackageAmount"));
            bigPack.setText(mData.getString("bigPackageAmount"));
            // Unlike the other prices, a non-positive small-unit price hides the view instead of
            // showing "--".
            if (mData.getDouble("smallPrice") > 0) {
                price.setVisibility(View.VISIBLE);
                price.setText(getString(R.string.amount_format, mData.getDouble("smallPrice")));
            } else {
                price.setVisibility(View.GONE);
            }
            authorizeNumber.setText(StringUtils.isNotBlank(mData.getString("authorizeNumber")) ? mData.getString("authorizeNumber") : "--");
            validDate.setText(StringUtils.isNotBlank(mData.getString("validDate")) ? mData.getString("validDate") : "--");

            // At 100 or more a generic in-stock string is shown; below that the exact count, e.g.
            // 37 shows "37".
            int stock = mData.getInt("stock");
            if (stock >= 100) {
                mStock.setText(getString(R.string.has_stock));
            } else {
                mStock.setText(stock + "");
            }


            try {
                // A missing or non-numeric key throws and is caught below, so each optional price
                // falls back to "--" on its own, as does a value of 0 or less.
                if (mData.getDouble("middlePrice") > 0) {
                    midPrice.setText(getString(R.string.amount_format, mData.getDouble("middlePrice")));
                } else {
                    midPrice.setText("--");
                }
            } catch (Exception e) {
                midPrice.setText("--");
            }
            try {
                if (mData.getDouble("bigPrice") > 0) {
                    bigPrice.setText(getString(R.string.amount_format, mData.getDouble("bigPrice")));
                } else {
                    bigPrice.setText("--");
                }
            } catch (Exception e) {
                bigPrice.setText("--");
            }
            try {
                if (mData.getDouble("vipPrice") > 0) {
                    memberPrice.setText(getString(R.string.amount_format, mData.getDouble("vipPrice")));
                } else {
                    memberPrice.setText("--");
                }
            } catch (Exception e) {
                memberPrice.setText("--");
            }
            try {
                if (mData.getDouble("minSalePrice") > 0) {
                    controlPrice.setText(getString(R.string.amount_format, mData.getDouble("minSalePrice")));
                } else {
                    controlPrice.setText("--");
                }
            } catch (Exception e) {
                controlPrice.setText("--");
            }
            try {
                if (mData.getDouble("marketPrice") > 0) {
                    marketPrice.setText(getString(R.string.amount_format, mData.getDouble("marketPrice")));
                } else {
                    marketPrice.setText("--");
                }
            } catch (Exception e) {
                marketPrice.setText("--");
            }

            // Once a promotion exists, its "content" key is required. Blank content hides the rule
            // text. Without a promotion the panel is hidden again.
            if (mData.has("promotion")) {
                JSONObject promotion = mData.getJSONObject("promotion");
                if (promotion != null) {
                    promotionInfo.setVisibility(View.VISIBLE);
                    if (promotion.has("activity")) {
                        JSONObject activity = promotion.getJSONObject("activity");
                        mPromotion.setText(activity.getString("name"));
                    }
                    if (StringUtils.isNotBlank(promotion.getString("content"))) {
                        promotionRule.setText(promotion.getString("content"));
                        promotionRule.setVisibility(View.VISIBLE);
                    } else {
                        promotionRule.setVisibility(View.GONE);
                    }
                }
            } else {
                promotionInfo.setVisibility(View.GONE);
            }
        } catch (JSONException ignore) {
        }
    }

    @OnClick({R.id.manufacturer, R.id.promotionInfo})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.promotionInfo: {
                if (mData != null && mData.has("promotion")) {
                    // Example: promotionType "2" with activity id 15 gives
                    // "promotion:promotionType-2-activity-15"; if a lookup throws, the part built
                    // so far is still passed on.
                    String url = "promotion:";
                    try {
                        JSONObject promotion = mData.getJSONObject("promotion");
                        url += "promotionType-" + promotion.getString("promotionType");
                        if (promotion.has("activity")) {
                            url += "-activity-" + promotion.getJSONObject("activity").getLong("id");
                        }
                    } catch (JSONException ignore) {
                    }
                    HpApi.dealUrl(v.getContext(), url);
                }
            }
            break;
            case R.id.manufacturer:
                // Uses the manufacturer text shown on screen, trimmed, rather than reading it from
                // mData.
                HpApi.dealUrl(v.getContext(), "list:manufacturer-" + ((TextView) v).getText().toString().trim());
                break;
        }
    }
}
