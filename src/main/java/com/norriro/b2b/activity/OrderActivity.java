/*
 * Shows one order that arrives as a JSON string in the "info" intent extra. It fills in the header
 * fields and the status, then inflates one row per order item and one row per log entry. A radio
 * group switches between the item view and the log view. All parsing happens in a single try
 * block, so a missing key or bad JSON skips everything after it: the error is logged and a
 * system-error toast is shown, and any views already filled stay as they are. The radio listener
 * is attached after the try block, so tab switching still works when parsing fails.
 */
package com.norriro.b2b.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.listener.RedirectBtnListener;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 订单详情
 */
public class OrderActivity extends BaseActionBarActivity {

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected Integer getMenuLayout() {
        return R.layout.menu_default;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        LayoutInflater inflater = getLayoutInflater();
        final LinearLayout itemPanel = (LinearLayout) findViewById(R.id.itemPanel);
        final LinearLayout logPanel = (LinearLayout) findViewById(R.id.logPanel);

        try {
            // If the extra is missing, the null string makes the JSONObject constructor throw, and
            // control goes straight to the catch below.
            JSONObject order = new JSONObject(getIntent().getStringExtra("info"));
            TextView t = (TextView) findViewById(R.id.orderNo);
            t.setText(getString(R.string.orderNo, order.getString("orderNo")));
            t = (TextView) findViewById(R.id.order_create_date);
            t.setText(getString(R.string.order_create_date, order.getString("createDate")));
            // The payment-type line is hidden instead of being shown with an empty value when the
            // key is absent or its text is blank.
            if (order.has("paymentTypeName") && StringUtils.isNotBlank(order.getString("paymentTypeName"))) {
                t = (TextView) findViewById(R.id.order_pay_type);
                t.setText(getString(R.string.order_pay_type, order.
                                getString("paymentTypeName")
                ));
            } else {
                findViewById(R.id.order_pay_type).setVisibility(View.GONE);
            }

            // The raw status value is used as the name of a string resource in this package. When
            // no resource has that name, getIdentifier returns 0, getString(0) throws, and the
            // catch below handles it.
            int resId = getResources().getIdentifier(order.getString("orderStatus"), "string"
                    , getPackageName()
            );
            t = (TextView) findViewById(R.id.order_status);
            t.setText(getString(R.string.order_status, getString(resId)));

            JSONArray itemList = order.getJSONArray("orderItemList");
            for (int i = 0; i < itemList.length(); i++) {
                JSONObject item = itemList.getJSONObject(i);
                // The row is inflated with a null parent, so inflate does not apply the root's
                // layout parameters; addView then gives the row the panel's defaults.
                View view = inflater.inflate(R.layout.order_detail_item, null);
                TextView tv;
                tv = (TextView) view.findViewById(R.id.name);
                tv.setText(item.getString("productName"));
                tv = (TextView) view.findViewById(R.id.manufacturer);
                tv.setText(item.getString("manufacturer"));
                tv = (TextView) view.findViewById(R.id.batch);
                tv.setText(item.getString("batch"));
                tv = (TextView) view.findViewById(R.id.manufacturerDate);
                tv.setText(item.getString("manufacturerDate"));
                tv = (TextView) view.findViewById(R.id.validDate);
                tv.setText(item.getString("validDate"));
                // The price is read as a double so that the amount_format resource can format it
                // and so that the line total below can be computed from it.
                double price = item.getDouble("salePrice");
                tv = (TextView) view.findViewById(R.id.price);
                tv.setText(getString(R.string.amount_format, price));
                int quantity = item.getInt("quantity");
                tv = (TextView) view.findViewById(R.id.quantity);
                tv.setText(quantity + "");
                tv = (TextView) view.findViewById(R.id.summary);
                // The line total is computed here rather than read from the JSON. For example,
                // quantity 3 at price 2.5 gives 7.5, which is then formatted with amount_format.
                tv.setText(getString(R.string.amount_format, (quantity * price)));
                itemPanel.addView(view);
                // A tap on an item row passes a target made of "goods:" plus the item's goodsId to
                // the redirect listener.
                view.setOnClickListener(new RedirectBtnListener(
                        "goods:" + item.getString("goodsId")));
            }

            // Logs are processed after the items. If "logs" is missing, the item rows already
            // added remain and only the log panel stays empty.
            JSONArray logList = order.getJSONArray("logs");
            for (int i = 0; i < logList.length(); i++) {
                JSONObject log = logList.getJSONObject(i);
                View view = inflater.inflate(R.layout.log_item, null);

                TextView tv;
                tv = (TextView) view.findViewById(R.id.operator);
                tv.setText(log.getString("operatorType"));
                tv = (TextView) view.findViewById(R.id.content);
                tv.setText(log.getString("logText"));
                tv = (TextView) view.findViewById(R.id.time);
                tv.setText(log.getString("createDate"));
                logPanel.addView(view);
            }

        } catch (Exception e) {
            e.printStackTrace();
            HpApi.getInstance().toast(this, R.string.systemError, Toast.LENGTH_SHORT);
        }

        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup);
        // On every check both panels are hidden first, then only one is shown. detailBtn shows the
        // item view, and any other checked button shows the log view. The checked button's text
        // turns white and all the others turn blue. No initial check is made here, so the starting
        // visibility comes from the layout.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                findViewById(R.id.itemView).setVisibility(View.GONE);
                findViewById(R.id.logView).setVisibility(View.GONE);
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton.getId() == checkedId) {
                        radioButton.setTextColor(Color.WHITE);
                        if (R.id.detailBtn == checkedId) {
                            findViewById(R.id.itemView).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.logView).setVisibility(View.VISIBLE);
                        }
                    } else {
                        radioButton.setTextColor(getResources().getColor(R.color.blue));
                    }
                }
            }
        });
    }
}
