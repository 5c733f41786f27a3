/*
 * Shows a shopping cart as an expandable list of promotion groups, each holding its cart items.
 * setData splits the server's cart response into mPromotions (the group rows) and mCartItems (each
 * group id string mapped to its item array), and the adapter callbacks read both by position. Each
 * item JSONObject carries its own isChecked flag. The group and child checkboxes and the public
 * bulk methods write that flag, and it drives the selected totals, the selected ids and each
 * group's promotion text from calHignRebate or calNormal. switchState moves between a read-only
 * layout and an edit layout, where quantity changes and deletions go to OrderService through HpApi
 * and update the shared JSON in place before notifyDataSetChanged redraws.
 */
package com.norriro.rxjava.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.OnTextChangeListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.OrderService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.NumTextView;
import com.trello.rxlifecycle2.LifecycleProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Group rows in display order. Each is a JSONObject with id and name; promotion groups also
     * have type and rules, plus the "rule" text that getGroupView writes.
     */
    private JSONArray mPromotions;
    /**
     * Maps a group's id, as a string, to the JSONArray of its cart items; the group without rules
     * uses the key "-1". Views and listeners hold these same item objects and mutate them in
     * place.
     */
    private JSONObject mCartItems;
    /**
     * Handed to HpApi.subscribe with every cart request made from a child row.
     */
    private LifecycleProvider mProvider;

    public CartAdapter(Context context, LifecycleProvider provider) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Both structures start empty, so every count is zero until setData runs.
        mPromotions = new JSONArray();
        mCartItems = new JSONObject();
        this.mProvider = provider;
    }

    @Override
    public int getGroupCount() {
        return mPromotions.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any JSON failure, such as a group id with no item array, leaves the count at 0 and the
        // group shows no children.
        int count = 0;
        try {
            JSONObject promotion = mPromotions.getJSONObject(groupPosition);
            JSONArray items = mCartItems.getJSONArray(promotion.getString("id"));
            count = items.length();
        } catch (JSONException e) {
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        JSONObject promotion = null;
        try {
            // Out-of-range positions throw inside the try and return null.
            promotion = mPromotions.getJSONObject(groupPosition);
        } catch (JSONException e) {

        }
        return promotion;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONObject item = null;
        try {
            JSONObject promotion = mPromotions.getJSONObject(groupPosition);
            JSONArray items = mCartItems.getJSONArray(promotion.getString("id"));
            item = items.getJSONObject(childPosition);
        } catch (JSONException e) {

        }
        return item;
    }

    @Override
    public long getGroupId(int groupPosition) {
        long id = 0;
        try {
            // The no-rules group stores -1L and reads back as -1; a promotion id string that does
            // not parse as a number makes getLong throw, and the result is then 0.
            id = mPromotions.getJSONObject(groupPosition).getLong("id");
        } catch (JSONException e) {

        }
        return id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the cart item's own id, or 0 when the item or its id is missing.
        Object object = getChild(groupPosition, childPosition);
        if (object != null) {
            try {
                return ((JSONObject) object).getLong("id");
            } catch (JSONException e) {

            }
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Header views are recycled, so every visible field and listener below must be set again
        // for each group.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cart_item_group, null);
        }

        try {
            JSONObject data = mPromotions.getJSONObject(groupPosition);
            CheckBox nameCb = (CheckBox) convertView.findViewById(R.id.activityName);
            // Clearing the listener first keeps setChecked from firing the listener of the group
            // this view showed before, which would rewrite that group's items.
            nameCb.setOnCheckedChangeListener(null);
            final String id = data.getString("id");
            final JSONArray items = mCartItems.getJSONArray(id);
            // isAllChecked starts true, so a group with no items shows as checked. total and
            // subTotals take only checked items, each as quantity times price; for example, 3 at
            // 12.5 adds 37.5.
            boolean isAllChecked = true;
            double total = 0D;
            List<Double> subTotals = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                boolean isChecked = item.has("isChecked") && item.getBoolean("isChecked");
                isAllChecked = isAllChecked && isChecked;
                if (isChecked) {
                    double subtotal = item.getInt("quantity") * item.getDouble("price");
                    total += subtotal;
                    subTotals.add(subtotal);
                }
            }
            nameCb.setChecked(isAllChecked);
            nameCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        // Toggling the header writes the same flag into every item of this group;
                        // the redraw then recomputes this header and the child boxes from the
                        // items.
                        for (int i = 0; i < items.length(); i++) {
                            items.getJSONObject(i).put("isChecked", b);
                        }
                    } catch (JSONException e) {
                    }
                    notifyDataSetChanged();
                }
            });
            nameCb.setText(data.getString("name"));
            // The info line is shown only for groups carrying rules, which the no-rules group
            // never has.
            if (data.has("rules")) {
                convertView.findViewById(R.id.activityInfo).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.activityInfo).setVisibility(View.GONE);
            }
            if ("-1".equals(id)) {
                convertView.findViewById(R.id.goBtn).setVisibility(View.GONE);
                // The no-rules group keeps no "rule" text.
                data.remove("rule");
            } else {
                // A recycled header may come from the "-1" group, which hid the button.
                convertView.findViewById(R.id.goBtn).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.goBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HpApi.dealUrl(view.getContext(), "promotion:activity-" + id);
                    }
                });
                // "hignRebate" selects the item-count tiers; every other type uses the amount
                // thresholds in calNormal.
                String type = data.getString("type");
                String info;
                if ("hignRebate".equals(type)) {
                    info = calHignRebate(data.getJSONArray("rules"), subTotals, total);
                } else {
                    info = calNormal(data.getJSONArray("rules"), total, type);
                }
                ((TextView) convertView.findViewById(R.id.activityInfo)).setText(info);
                // The computed text is kept on the group object, where getGroup callers can read
                // it.
                data.put("rule", info);
            }
        } catch (JSONException e) {

        }
        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        try {
            // convertView is ignored and a view is inflated on every call from the layout that
            // matches mIsEdit. A row therefore never keeps another item's listeners or the other
            // mode's layout.
            convertView = mInflater.inflate(mIsEdit ? R.layout.edit_cart_item : R.layout.cart_item, null);
            JSONObject promotion = mPromotions.getJSONObject(groupPosition);
            final JSONArray items = mCartItems.getJSONArray(promotion.getString("id"));
            final JSONObject item = items.getJSONObject(childPosition);
            final JSONObject goods = item.getJSONObject("goods");
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.selectBox);
            if (!convertView.hasOnClickListeners()) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mIsEdit is read at click time, so a row opens its goods page only while
                        // the cart is not being edited.
                        if (!mIsEdit) {
                            try {
                                HpApi.dealUrl(view.getContext(), "goods:" + goods.getLong("id"));
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            }

            // Cleared for the same reason as the header box: setChecked must not fire an old
            // listener.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(item.has("isChecked") && item.getBoolean("isChecked"));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        // Only this item changes; the redraw then updates the header box and the
                        // group's promotion text from the new flags.
                        item.put("isChecked", b);
                    } catch (JSONException e) {
                    }
                    notifyDataSetChanged();
                }
            });
            TextView tv = (TextView) convertView.findViewById(R.id.name);
            tv.setText(goods.getString("name"));
            if (mIsEdit) {
                final int minBuy = goods.getInt("minBuy");
                final NumTextView quantityEdit = (NumTextView) convertView.findViewById(R.id.quantityEdit);
                quantityEdit.setValue(item.getInt("quantity"));
                // The editor steps by minBuy. Its maximum is the stock when stock is under 100,
                // otherwise 10000; for example, stock 40 gives 40 and stock 500 gives 10000.
                quantityEdit.setStep(minBuy);
                final Integer stock = goods.getInt("stock");
                if (stock < 100) {
                    quantityEdit.setMax(stock);
                } else {
                    quantityEdit.setMax(10000);
                }
                quantityEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Opens a number dialog with minBuy as the minimum and the same stock
                            // limit, using Integer.MAX_VALUE instead of 10000. The text it returns
                            // is parsed with Integer.parseInt and put into quantityEdit.
                            DialogUtils.num(mContext, mContext.getString(R.string.modify_cart_item), goods.getString("name"),
                                    minBuy > 1 ? mContext.getString(R.string.goods_min_buy, minBuy) : null,
                                    new Double(minBuy), stock < 100 ? new Double(stock) : Integer.MAX_VALUE, goods.getDouble("minBuy"),
                                    new Double(quantityEdit.getValue()), 0, new OnTextChangeListener() {
                                        @Override
                                        public void onTextChange(View v) {
                                            TextView ntv = (TextView) v;
                                            quantityEdit.setValue(Integer.parseInt(ntv.getText().toString()));
                                        }
                                    });
                        } catch (JSONException e) {
                        }
                    }
                });
                quantityEdit.setOnTextChangeListener(new OnTextChangeListener() {
                    @Override
                    public void onTextChange(View view) {
                        if (mIsEdit) {
                            try {
                                Integer quantity = quantityEdit.getValue();
                                // An empty editor yields null; the stored quantity is put back and
                                // no request is sent.
                                if (quantity == null) {
                                    quantityEdit.setValue(item.getInt("quantity"));
                                    return;
                                }
                                // A request is made only when the value differs from the stored
                                // quantity, so restoring the old value sends nothing.
                                if (quantity != item.getInt("quantity")) {
                                    OrderService orderService = HpApi.getInstance().getService(OrderService.class);
                                    final ProgressDialog progressDialog = HpApi.waitDialog(mContext, mContext.getString(R.string.submiting));
                                    HpApi.subscribe(mProvider, orderService.modifyCartItem(item.getLong("id"), quantityEdit.getValue()),
                                            new BaseObserver<JSONObject>() {
                                                @Override
                                                public void deal(JSONObject jsonObject) {
                                                    try {
                                                        // Price and quantity are written before the type
                                                        // check, so the item holds the server's price and
                                                        // the new quantity even when the answer is ERROR. In
                                                        // that case only a toast shows and no redraw
                                                        // happens.
                                                        item.put("price", jsonObject.get("price"));
                                                        item.put("quantity", quantityEdit.getValue());
                                                        if (jsonObject.getString("type").equals("ERROR")) {
                                                            String tips = jsonObject.getJSONArray("tip").getString(0);
                                                            String name = goods.getString("name");
                                                            // The goods name is prefixed in 【】 unless the tip
                                                            // already contains it; for example, tip "stock
                                                            // short" for goods "A" becomes "【A】stock short".
                                                            if (!tips.contains(name)) {
                                                                tips = "【" + name + "】" + tips;
                                                            }
                                                            Toast.makeText(mContext, tips, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            notifyDataSetChanged();
                                                            quantityEdit.focus();
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                }

                                                @Override
                                                protected Context getContext() {
                                                    return mContext;
                                                }

                                                @Override
                                                public void onComplete() {
                                                    super.onComplete();
                                                    // The wait dialog is closed once the request
                                                    // completes.
                                                    progressDialog.dismiss();
                                                }
                                            });

                                }
                            } catch (JSONException e) {
                            }

                        }
                    }
                });
                convertView.findViewById(R.id.delBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.confirm(view.getContext(), R.string.confirm_delete_cart_item, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The wait dialog and the request start only after the user
                                // confirms the deletion.
                                final ProgressDialog progressDialog = HpApi.waitDialog(mContext, mContext.getString(R.string.deleting));
                                OrderService orderService = HpApi.getInstance().getService(OrderService.class);
                                try {
                                    HpApi.subscribe(mProvider, orderService.delCartItem(new Long[]{item.getLong("id")}), new BaseObserver<JSONObject>() {
                                        @Override
                                        public void deal(JSONObject jsonObject) {
                                            Toast.makeText(mContext, R.string.operate_success, Toast.LENGTH_SHORT).show();
                                            // Removes by the child position captured when this
                                            // view was built. items is the array held in
                                            // mCartItems, so totals, selections and counts lose
                                            // the item too.
                                            items.remove(childPosition);
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        protected Context getContext() {
                                            return mContext;
                                        }

                                        @Override
                                        public void onComplete() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                } catch (JSONException e) {
                                }
                            }
                        }, null);
                    }
                });
            } else {
                TextView tv1 = (TextView) convertView.findViewById(R.id.manufacturer);
                tv1.setText(goods.getString("manufacturer"));
                TextView tv2 = (TextView) convertView.findViewById(R.id.spec);
                tv2.setText(goods.getString("spec"));
                TextView priceTv = (TextView) convertView.findViewById(R.id.price);
                // Read mode shows the unit price through amount_format and the quantity prefixed
                // with "X", for example "X3".
                priceTv.setText(mContext.getString(R.string.amount_format, item.getDouble("price")));
                TextView quantityTv = (TextView) convertView.findViewById(R.id.quantity);
                quantityTv.setText("X" + item.getInt("quantity"));
            }
        } catch (JSONException e) {
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setData(JSONObject data) {
        // Both structures are replaced, so isChecked flags from the previous data are not carried
        // over.
        mPromotions = new JSONArray();
        mCartItems = new JSONObject();
        try {
            // promotionRules arrives as a JSON string and is parsed a second time here. Each key
            // of cartItemMap is a promotion type; a type with rules adds one group per promotion
            // id, any other type one group.
            JSONObject rules = new JSONObject(data.getString("promotionRules"));
            // A response without cartItemMap leaves the cart empty but still redraws.
            if (data.has("cartItemMap")) {
                JSONObject cartItemMap = data.getJSONObject("cartItemMap");
                Iterator<String> keys = cartItemMap.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject items = cartItemMap.getJSONObject(key);
                    JSONObject promotion = new JSONObject();
                    if (rules.has(key)) {
                        Iterator<String> promotionIds = items.keys();
                        while (promotionIds.hasNext()) {
                            String id = promotionIds.next();
                            JSONObject item = items.getJSONObject(id);
                            // A further promotion of the same type starts a group of its own.
                            if (promotion.has("id")) {
                                mPromotions.put(promotion);
                                promotion = new JSONObject();
                            }
                            // Promotion ids stay strings here, while the no-rules group stores
                            // -1L; both read back through getString("id") as the key into
                            // mCartItems.
                            promotion.put("id", id);
                            promotion.put("name", item.get("activityName"));
                            promotion.put("type", key);
                            promotion.put("rules", rules.getJSONArray(key));
                            mCartItems.put(id, item.getJSONArray("list"));
                        }
                    } else {
                        // A type without rules is read from the entry under its own key, and its
                        // list is stored under "-1".
                        JSONObject item = items.getJSONObject(key);
                        promotion.put("id", -1L);
                        promotion.put("name", item.get("activityName"));
                        mCartItems.put("-1", item.getJSONArray("list"));
                    }

                    // Adds the last, or only, group built for this key; in the rules branch the
                    // earlier groups were added at the top of the inner loop.
                    mPromotions.put(promotion);
                }
            }
        } catch (JSONException e) {
        }
        notifyDataSetChanged();
    }

    private boolean mIsEdit;

    /**
     * Flips the mode and returns the new value; the redraw inflates every child again with the
     * other layout.
     */
    public boolean switchState() {
        mIsEdit = !mIsEdit;
        notifyDataSetChanged();
        return mIsEdit;
    }

    /**
     * Finds the tier already reached and the nearest tier not reached. For example, checked
     * subtotals [120, 80, 50] with total 250 and tiers A{itemCount 2, perItemAmount 60,
     * totalAmount 150} and B{3, 60, 300}: A has two subtotals of at least 60 and 250 ≥ 150, so it
     * is reached; B needs three such items, so it becomes the next tier.
     */
    private String calHignRebate(JSONArray rules, List<Double> subTotals, double total) throws JSONException {
        String remain = "";
        JSONObject maxFit = null;
        JSONObject nextNearFit = null;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject jObj = rules.getJSONObject(i);
            int counts = jObj.getInt("itemCount");
            // A tier needing more checked items than exist skips the counting and goes straight to
            // the next-tier check.
            if (subTotals.size() >= counts) {
                // perItemAmount is read with getInt, so a fractional amount is truncated before
                // the comparison.
                double itemAmout = jObj.getInt("perItemAmount");
                int fitItems = 0;
                for (Double d : subTotals) {
                    if (d >= itemAmout) {
                        fitItems++;
                    }
                }
                if (fitItems >= counts && total >= jObj.getDouble("totalAmount")) {
                    // Among reached tiers the one with the most required items wins; on equal
                    // counts the first one stays.
                    if (maxFit == null || maxFit.getInt("itemCount") < counts) {
                        maxFit = jObj;
                    }
                    continue;
                }
            }
            // Among unreached tiers the one needing the fewest items is shown as the next goal.
            if (nextNearFit == null || nextNearFit.getInt("itemCount") > jObj.getInt("itemCount")) {
                nextNearFit = jObj;
            }
        }
        if (maxFit != null) {
            // The percentage is discountRate times 100, truncated to an int.
            remain = mContext.getString(R.string.high_rebate_info, (int) (maxFit.getDouble("discountRate") * 100));
        }
        // A newline follows the reached-tier line whenever one was written.
        if (StringUtils.isNotBlank(remain)) {
            remain += "\n";
        }
        if (nextNearFit != null) {
            remain += mContext.getString(R.string.next_high_rebate_info, nextNearFit.getInt("itemCount"),
                    nextNearFit.getDouble("perItemAmount"), nextNearFit.getDouble("totalAmount"),
                    (int) (nextNearFit.getDouble("discountRate") * 100));
        }
        return remain;
    }

    /**
     * Finds the largest discount already reached and the smallest threshold still ahead. For
     * example, total 250 and rules {100:10}, {200:30}, {300:50}, {500:80} give discount 30
     * reached; 300 becomes maxFit with need 50, and 500 is skipped because it is neither lower
     * than 300 nor passed.
     */
    private String calNormal(JSONArray rules, double total, String type) throws JSONException {
        String remain = "";
        double maxFit = 0D;
        int discount = 0;
        int need = 0;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject jObj = rules.getJSONObject(i);
            double threshold = jObj.getDouble("totalAmount");
            // A threshold equal to the total counts as not yet reached, because the comparison is
            // ≥. maxFit at 0 means no candidate has been found yet.
            if ((maxFit == 0D || maxFit > threshold) && threshold >= total) {
                maxFit = threshold;
                need = jObj.getInt("discount");
            } else {
                if (threshold < total) {
                    int dis = jObj.getInt("discount");
                    if (dis > discount) {
                        discount = dis;
                    }
                }
            }
        }
        // Text is produced only for the three known types; other types add nothing here.
        if (discount > 0) {
            if ("oilcard".equals(type)) {
                remain += mContext.getString(R.string.oil_card_info, discount);
            } else if ("ticketDiscount".equals(type)) {
                remain += mContext.getString(R.string.ticket_discount, discount);
            } else if ("junketing".equals(type)) {
                remain += mContext.getString(R.string.junketing_discount, discount);
            }
        }
        if (discount > 0 && maxFit > 0) {
            remain += "\n";
        }
        if (maxFit > 0) {
            if ("oilcard".equals(type)) {
                // The remaining amount is maxFit minus total; in the example, 300 − 250 = 50.
                remain += mContext.getString(R.string.oil_remain_amount, (maxFit - total), need);
            } else if ("ticketDiscount".equals(type)) {
                remain += mContext.getString(R.string.ticked_remain_amount, (maxFit - total), need);
            } else if ("junketing".equals(type)) {
                remain += mContext.getString(R.string.junketing_remain_amount, (maxFit - total), need);
            }
        }
        return remain;
    }

    /**
     * Counts checked items across all groups and sums price times quantity, returned as {"count",
     * "total"}; with nothing checked both are 0.
     */
    public JSONObject subtotal() throws JSONException {
        int count = 0;
        double total = 0D;
        JSONObject jObj = new JSONObject();
        Iterator<String> keys = mCartItems.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray items = mCartItems.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.has("isChecked") && item.getBoolean("isChecked")) {
                    count++;
                    total += (item.getDouble("price") * item.getInt("quantity"));
                }
            }
        }
        jObj.put("count", count);
        jObj.put("total", total);
        return jObj;
    }

    /**
     * Sets the flag on every item of every group, then redraws so headers and rows follow.
     */
    public void changeAllCheck(boolean isChecked) throws JSONException {
        Iterator<String> keys = mCartItems.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray items = mCartItems.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                items.getJSONObject(i).put("isChecked", isChecked);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true only if every item is checked; an empty cart also returns true.
     */
    public boolean isAllCheck() throws JSONException {
        boolean isAllCheck = true;
        Iterator<String> keys = mCartItems.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray items = mCartItems.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                isAllCheck = isAllCheck && item.has("isChecked") && item.getBoolean("isChecked");
            }
        }
        return isAllCheck;
    }

    /**
     * Returns the cart item ids of checked items, in group key order.
     */
    public Long[] getSelectedIds() throws JSONException {
        List<Long> selectIds = new ArrayList<>();
        Iterator<String> keys = mCartItems.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray items = mCartItems.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.has("isChecked") && item.getBoolean("isChecked")) {
                    selectIds.add(item.getLong("id"));
                }
            }
        }
        return selectIds.toArray(new Long[selectIds.size()]);
    }

    /**
     * Same walk as getSelectedIds, but returns each checked item's goods id.
     */
    public Long[] getSelectedGoodsIds() throws JSONException {
        List<Long> selectIds = new ArrayList<>();
        Iterator<String> keys = mCartItems.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray items = mCartItems.getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.has("isChecked") && item.getBoolean("isChecked")) {
                    selectIds.add(item.getJSONObject("goods").getLong("id"));
                }
            }
        }
        return selectIds.toArray(new Long[selectIds.size()]);
    }

    /**
     * Counts positions in a fully expanded list where each header and each item takes one slot,
     * starting at 0. With groups of 2 and 1 items, the headers are at 0 and 3 and the items at 1,
     * 2 and 4. Returns null when no goods code matches.
     */
    public JSONObject getPositionByCode(String code) {
        try {
            int index = -1;
            for (int i = 0; i < mPromotions.length(); i++) {
                JSONObject promotion = mPromotions.getJSONObject(i);
                index += 1;
                JSONArray items = mCartItems.getJSONArray(promotion.getString("id"));
                for (int j = 0; j < items.length(); j++) {
                    index += 1;
                    JSONObject item = items.getJSONObject(j);
                    if (code.equals(item.getJSONObject("goods").getString("code"))) {
                        JSONObject object = new JSONObject();
                        object.put("position", index);
                        object.put("name", item.getJSONObject("goods").getString("name"));
                        return object;
                    }
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    // Finds the promotion whose group contains the given position in the flattened list.
    public JSONObject getPromotion(int position) {
        // The position is decremented before each check, so 1 is the first header. With groups of
        // 2 and 1 items, 1 to 3 map to the first group and 4 to 5 to the second; 0 or less, or a
        // position past the end, returns null.
        for (int i = 0; i < mPromotions.length(); i++) {
            position -= 1;
            try {
                JSONObject promotion = mPromotions.getJSONObject(i);
                if (position == 0) {
                    return promotion;
                } else {
                    JSONArray items = mCartItems.getJSONArray(promotion.getString("id"));
                    for (int j = 0; j < items.length(); j++) {
                        position -= 1;
                        if (position == 0) {
                            return promotion;
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        return null;
    }

    /**
     * Returns true when every item of the group with this id is checked, including a group with no
     * items; an unknown id returns false.
     */
    public boolean isChecked(String id) {
        try {
            JSONArray items = mCartItems.getJSONArray(id);
            boolean isAllChecked = true;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                isAllChecked = isAllChecked && item.has("isChecked") && item.getBoolean("isChecked");
            }
            return isAllChecked;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Sets the flag on all items of one group; an unknown id changes nothing but still redraws.
     */
    public void check(String id, boolean isChecked) {
        try {
            JSONArray items = mCartItems.getJSONArray(id);
            for (int i = 0; i < items.length(); i++) {
                items.getJSONObject(i).put("isChecked", isChecked);
            }
        } catch (JSONException e) {
        }
        notifyDataSetChanged();
    }
}
