/*
 * Shows a paged product list for one customer, with each row's image, name, manufacturer, spec and
 * stock. The add button opens a CartAddPopupWindow with the row's JSON and the current customer
 * id, unless the stock is "0". loadData filters by the optional "name" key in mParams and appends
 * each page through addItems. setCustomerId changes the customer and reports whether it differed.
 */
package com.norriro.rxjava.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.CartAddPopupWindow;
import com.norriro.rxjava.widget.view.RefreshView;
import com.trello.rxlifecycle2.LifecycleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAdapter extends RefreshViewAdapter {

    /**
     * The click listener reads this field when tapped, not when bound, so a change through
     * setCustomerId affects rows that are already shown.
     */
    private long mCustomerId;

    public SaleAdapter(RefreshView refreshView, long customerId, LifecycleProvider provider) {
        super(refreshView, provider);
        mCustomerId = customerId;
    }


    @Override
    protected int getLayout() {
        return R.layout.sale_item;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, final JSONObject data, final int position) throws JSONException {
        ImageView imageView = holder.itemView.findViewById(R.id.img);
        String image_default = data.getString("image_default");
        // The same pixel size is used for width and height of the image request.
        int imgSize = mContext.getResources().getDimensionPixelOffset(R.dimen.small_img);
        // A blank image_default falls back to the bundled default image.
        if (StringUtils.isNotBlank(image_default)) {
            HpApi.glide(mContext, image_default, imgSize, imgSize, imageView);
        } else {
            imageView.setImageResource(R.mipmap.def_img);
        }
        TextView textView = holder.itemView.findViewById(R.id.name);
        textView.setText(data.getString("name"));
        textView = holder.itemView.findViewById(R.id.manufacturer);
        textView.setText(data.getString("manufacturer"));
        textView = holder.itemView.findViewById(R.id.spec);
        textView.setText(mContext.getString(R.string.goods_spec, data.getString("spec")));
        textView = holder.itemView.findViewById(R.id.stock);
        // The stock is compared as text: only the exact string "0" counts as out of stock.
        final String stock = data.getString("stock");
        textView.setText(mContext.getString(R.string.goods_stock, stock + ""));
        imageView = (ImageView) holder.itemView.findViewById(R.id.addBtn);
        // The disabled icon only changes the look; the click handler below does its own check.
        imageView.setImageResource("0".equals(stock) ? R.mipmap.sale_add_dis : R.mipmap.sale_add);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached whatever the stock, so a tap on an out-of-stock row is
                // ignored here.
                if (!"0".equals(stock)) {
                    CartAddPopupWindow window = new CartAddPopupWindow(mContext, data, mCustomerId, mProvider);
                    // The popup is placed at the bottom centre of the list view.
                    window.showAtLocation(mRefreshView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
    }

    @Override
    public void loadData() {
        mRefreshView.getSwipeRefreshLayout().setRefreshing(true);
        SupplyService saleService = HpApi.getInstance().getService(SupplyService.class);
        String name = null;
        if (mParams.has("name")) {
            try {
                name = mParams.getString("name");
            } catch (JSONException e) {
            }
        }
        // The counter is raised before the request. From 0, the first call asks for page 1.
        HpApi.subscribe(mProvider, saleService.list(name, ++mPagerNumber), new BaseObserver<JSONObject>() {
            @Override
            public void deal(JSONObject jsonObject) {
                try {
                    int pageCount = jsonObject.getInt("pageCount");
                    // If the page asked for is past pageCount, nothing is added and the counter
                    // goes back to pageCount, so the next load asks for the page after the last
                    // one again.
                    if (pageCount >= mPagerNumber) {
                        JSONArray list = jsonObject.getJSONArray("list");
                        addItems(list);
                    } else {
                        setPagerNumber(pageCount);
                    }
                } catch (JSONException e) {
                }
                mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
            }

            @Override
            protected Context getContext() {
                return mContext;
            }

            // On failure the counter goes back to the page before, so the next load asks for the
            // failed page again, and the refresh spinner is stopped before the default error
            // handling runs.
            @Override
            public void onError(Throwable e) {
                setPagerNumber(mPagerNumber - 1);
                mRefreshView.getSwipeRefreshLayout().setRefreshing(false);
                super.onError(e);
            }
        });
    }

    /**
     * Returns false and changes nothing when the id is the same. Otherwise it stores the new id
     * and returns true. The loaded rows are kept either way.
     */
    public boolean setCustomerId(long customerId) {
        if (customerId == mCustomerId) {
            return false;
        } else {
            this.mCustomerId = customerId;
            return true;
        }
    }

    public long getCustomerId() {
        return mCustomerId;
    }
}
