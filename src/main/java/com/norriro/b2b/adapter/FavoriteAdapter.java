/*
 * Fills each favorite_item row from one goods object with its name, manufacturer, spec, pack
 * sizes, stock and unit price, each formatted through string resources.
 */
package com.norriro.b2b.adapter;

import android.content.Context;

import com.norriro.b2b.R;
import com.norriro.b2b.util.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdapter extends CommonAdapter {
    public FavoriteAdapter(Context context, JSONArray data) {
        super(context, data, R.layout.favorite_item);
    }

    @Override
    public void convert(ViewHolder helper, int position) throws JSONException {
        // Every key read here is required; a missing one throws, and CommonAdapter.getView
        // swallows the exception, so filling stops at that field.
        JSONObject data = mData.getJSONObject(position);
        helper.setText(R.id.name, data.getString("name"));
        helper.setText(R.id.manufacturer, data.getString("manufacturer"));
        helper.setText(R.id.spec, data.getString("spec"));
        helper.setText(R.id.midPack, mContext.getString(R.string.goods_mid_package,
                        data.getInt("middlePackageAmount")));
        helper.setText(R.id.bigPack, mContext.getString(R.string.goods_big_package,
                data.getInt("bigPackageAmount")));
        int stock = data.getInt("stock");
        // A stock of 100 or more shows the has_stock text instead of the number; for example, 150
        // shows has_stock and 37 shows "37".
        if(stock >= 100){
            helper.setText(R.id.stock, mContext.getString(R.string.goods_stock,
                    mContext.getString(R.string.has_stock)));
        }else{
            helper.setText(R.id.stock, mContext.getString(R.string.goods_stock,
                    "" + stock));
        }
        // smallPrice is first formatted with amount_format and then placed into goods_price.
        helper.setText(R.id.price, mContext.getString(R.string.goods_price,
                mContext.getString(R.string.amount_format, data.getDouble("smallPrice"))));
    }
}
