/*
 * Shows an order being confirmed as an expandable list: each group is a promotion and its children
 * are the cart items under it, each with a delete button. setData must be called to fill the list.
 * It flattens the nested "orderItemMap" into mPromotions (id and name per group), mCartItems (item
 * arrays keyed by promotion id) and mItemInfo (a title per flat row), and it saves the order
 * total. Counts, lookups and views all go from a group position to a promotion id, then to that
 * id's array in mCartItems. Deleting an item asks OrderService to remove it, updates the total
 * from the reply and drops the row locally. Items whose valid date falls within a year from now
 * are drawn in red, and hasNearly reports whether any such item exists.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.OrderService;
import com.norriro.rxjava.util.DialogUtils;
import com.trello.rxlifecycle2.LifecycleProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private LifecycleProvider mProvider;

    /**
     * Pixel padding for group header TextViews, read once from R.dimen.default_padding.
     */
    private int mPadding;
    private int mRed; // 即将过期时，显示为红色
    private int mBlack; // 默认为黑色

    private JSONArray mPromotions; // 优惠的数据集
    private JSONObject mCartItems; // 优惠对应的商品
    private JSONArray mItemInfo; // 每个商品所在优惠信息
    private double mTotalAmount; // 总金额

    /**
     * Parses "validDate" strings in yyyy-MM-dd form for both the row colour and hasNearly; text in
     * another form makes parse throw ParseException.
     */
    private SimpleDateFormat mSimpleDateFormat;

    // 默认为加上12个月之后
    private Date mDate;

    public ConfirmAdapter(Context context, LifecycleProvider provider) {
        this.mContext = context;
        this.mProvider = provider;
        mInflater = LayoutInflater.from(mContext);
        mPadding = context.getResources().getDimensionPixelOffset(R.dimen.default_padding);
        mPromotions = new JSONArray();
        mCartItems = new JSONObject();
        mItemInfo = new JSONArray();
        mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        // The cutoff is one year from now.
        cal.add(Calendar.YEAR, 1);
        // Zeroes HOUR (the 12-hour field), MINUTE and SECOND; MILLISECOND keeps its current value.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        this.mDate = cal.getTime();

        mRed = ContextCompat.getColor(context, android.R.color.holo_red_light);
        mBlack = ContextCompat.getColor(context, android.R.color.black);
    }

    @Override
    public int getGroupCount() {
        return mPromotions.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Stays 0 when the promotion has no id or no item array under it, as with an empty
        // promotion object from setData.
        int size = 0;
        try {
            JSONObject promotion = mPromotions.getJSONObject(groupPosition);
            JSONArray group = mCartItems.getJSONArray(promotion.getString("id"));
            size = group.length();
        } catch (JSONException e) {
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        JSONObject obj = null;
        try {
            obj = mPromotions.getJSONObject(groupPosition);
        } catch (JSONException e) {
        }

        return obj;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONObject obj = null;
        try {
            JSONObject promotion = mPromotions.getJSONObject(groupPosition);
            JSONArray group = mCartItems.getJSONArray(promotion.getString("id"));
            obj = group.getJSONObject(childPosition);
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Parsed from the promotion's string id; promotions whose key was not numeric were given
        // "-1" in setData, so such a group has id -1.
        long id = 0;
        try {
            id = mPromotions.getJSONObject(groupPosition).getLong("id");
        } catch (JSONException e) {
        }
        return id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Object child = getChild(groupPosition, childPosition);
        long id = 0;
        if (child != null) {
            try {
                id = ((JSONObject) child).getLong("id");
            } catch (JSONException e) {
            }
        }
        return id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Builds a new TextView on every call and ignores convertView, so header views are never
        // recycled.
        TextView tv = new TextView(mContext);
        tv.setPadding(mPadding, mPadding, mPadding, mPadding);
        tv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray));

        try {
            tv.setText(mPromotions.getJSONObject(groupPosition).getString("name"));
        } catch (JSONException e) {
        }

        return tv;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call rather than reusing convertView.
        View view = mInflater.inflate(R.layout.confirm_order_item, null);
        try {
            final JSONObject promotion = mPromotions.getJSONObject(groupPosition);
            final JSONArray items = mCartItems.getJSONArray(promotion.getString("id"));
            // items and childPosition are captured by the delete callbacks below, so the later
            // removal acts on this exact array and index.
            final JSONObject item = items.getJSONObject(childPosition);

            TextView tv = (TextView) view.findViewById(R.id.name);
            final String name = item.getString("productName");
            tv.setText(name);

            tv = (TextView) view.findViewById(R.id.manufacturer);
            tv.setText(item.getString("manufacturer"));

            tv = (TextView) view.findViewById(R.id.spec);
            tv.setText(item.getString("specification"));

            tv = (TextView) view.findViewById(R.id.manufacturerDate);
            tv.setText(mContext.getString(R.string.order_manufacture_date, item.getString
                    ("manufacturerDate")));

            tv = (TextView) view.findViewById(R.id.validDate);
            tv.setText(mContext.getString(R.string.order_valid_date, item.getString("validDate")));

            try {
                // Red when the cutoff is on or after the valid date, that is, when the item
                // expires within about a year. For example, an item valid for ten more months
                // compares below the cutoff, so compareTo is positive and the text is red; one
                // valid for two years is black. An unparsable date keeps the layout's colour.
                if (mDate.compareTo(mSimpleDateFormat.parse(item.getString("validDate"))) >= 0) {
                    tv.setTextColor(mRed);
                } else {
                    tv.setTextColor(mBlack);
                }
            } catch (ParseException e) {
            }

            final double price = item.getDouble("salePrice");
            tv = (TextView) view.findViewById(R.id.price);
            tv.setText(mContext.getString(R.string
                    .order_price, mContext.getString(R.string.amount_format, price)));

            tv = (TextView) view.findViewById(R.id.quantity);
            tv.setText(mContext.getString(R.string.quantity, item.getInt("quantity")));

            // Line total is unit price times quantity; for example, 12.5 × 4 = 50.0, formatted
            // with R.string.amount_format.
            final double summary = price * item.getInt("quantity");
            tv = (TextView) view.findViewById(R.id.summary);
            tv.setText(mContext.getString(R.string
                    .order_summary, mContext.getString(R.string.amount_format, summary)));

            final long id = item.getLong("id");
            View del = view.findViewById(R.id.delBtn);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete request is sent only from the listener given with R.string.ok,
                    // after the confirm message naming the product.
                    DialogUtils.confirm(
                            mContext, mContext.getString(R.string.confirm_del_item, name),
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OrderService orderService = HpApi.getInstance().getService
                                            (OrderService.class);
                                    HpApi.subscribe(mProvider, orderService.deleteOrderItem(id),
                                            new BaseObserver<JSONObject>() {
                                                @Override
                                                protected Context getContext() {
                                                    return mContext;
                                                }

                                                @Override
                                                public void deal(JSONObject jsonObject) {
                                                    try {
                                                        // The reply's "totalAmount" replaces mTotalAmount;
                                                        // if it is missing, the previous total stays.
                                                        double orderAmt = jsonObject.getDouble
                                                                ("totalAmount");
                                                        mTotalAmount = orderAmt;
                                                    } catch (JSONException e) {
                                                    }
                                                    // The success toast appears only while the new total
                                                    // is above zero; the row is removed either way.
                                                    if (mTotalAmount > 0) {
                                                        Toast.makeText(mContext, R.string
                                                                .operate_success, Toast
                                                                .LENGTH_SHORT)
                                                                .show();
                                                    }
                                                    // Removes by the childPosition captured when this
                                                    // row was bound, then redraws the list.
                                                    items.remove(childPosition);
                                                    notifyDataSetChanged();
                                                }
                                            });
                                }
                            }, null);
                }
            });
        } catch (JSONException e) {
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }


    /**
     * Expects {"orderAmount": number, "orderItemMap": {activityKey: {promotionKey:
     * {"activityName": ..., "list": [items]}}}}. The three collections are replaced first, so a
     * JSON error partway leaves whatever was built up to that point, and the list is refreshed
     * anyway.
     */
    public void setData(JSONObject data) {
        mPromotions = new JSONArray();
        mCartItems = new JSONObject();
        mItemInfo = new JSONArray();
        try {
            this.mTotalAmount = data.getDouble("orderAmount");
            JSONObject itemMap = data.getJSONObject("orderItemMap");
            Iterator<?> activityIt = itemMap.keys();
            while (activityIt.hasNext()) {
                String key = (String) activityIt.next();
                JSONObject activity = itemMap.getJSONObject(key);
                // One promotion per inner key (promotion id) of the activity.
                JSONObject promotion = new JSONObject();
                Iterator<?> itemMapIt = activity.keys();
                while (itemMapIt.hasNext()) {
                    String id = (String) itemMapIt.next();
                    JSONObject item = activity.getJSONObject(id);
                    // Non-numeric keys are grouped under the id "-1"
                    if (!id.matches("\\d+")) {
                        id = "-1";
                    }
                    // A promotion is written out only when the next inner key starts, and the last
                    // one is written after this loop. So an activity with k inner keys yields k
                    // groups, and an activity with none still adds one empty group.
                    if (promotion.has("id")) {
                        mPromotions.put(promotion);
                        promotion = new JSONObject();
                    }
                    promotion.put("id", id);
                    promotion.put("name", item.get("activityName"));
                    // Keys that map to the same id, such as two non-numeric keys that both become
                    // "-1", share one mCartItems entry: the later list replaces the earlier, while
                    // both groups stay in mPromotions.
                    mCartItems.put(id, item.getJSONArray("list"));
                    // One title per row of the expanded list: the group header and each item.
                    for (int i = 0; i <= item.getJSONArray("list").length(); i++) {
                        mItemInfo.put(item.get("activityName"));
                    }
                }

                mPromotions.put(promotion);
            }
        } catch (JSONException e) {
        }

        notifyDataSetChanged();
    }

    /**
     * Maps a flat row position to its promotion name through mItemInfo. With promotions A and B
     * holding 2 and 3 items, the entries are A,A,A,B,B,B,B, so positions 0–2 give A and 3–6 give
     * B. Past the end it returns null.
     */
    public String getTitle(int pos) {
        String str = null;
        try {
            str = mItemInfo.getString(pos);
        } catch (JSONException e) {
        }
        return str;
    }

    public double getTotalAmount() {
        return mTotalAmount;
    }

    /**
     * Returns true at the first item whose valid date is on or before the one-year cutoff. A
     * missing field or a date not in yyyy-MM-dd form throws out of this method rather than being
     * skipped, unlike the row colouring.
     */
    public boolean hasNearly() throws Exception {
        Iterator<?> keys = mCartItems.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            JSONArray items = mCartItems.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if(mSimpleDateFormat.parse(item.getString("validDate")).compareTo(mDate) <= 0){
                    return true;
                }
            }
        }
        return false;
    }
}
