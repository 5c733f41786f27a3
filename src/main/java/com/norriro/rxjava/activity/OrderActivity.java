/*
 * Shows one order passed as a JSON string in the "info" extra: header fields, one row per item,
 * and one row per log entry. A radio group switches between the item and log scroll views. Views
 * are filled in order inside one try block. A missing required key or a parse failure stops
 * filling at that point and shows a system-error toast, and rows already added stay visible.
 */
package com.norriro.rxjava.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity {
    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;

    @BindView(R.id.itemView)
    ScrollView itemView;
    @BindView(R.id.itemPanel)
    LinearLayout itemPanel;
    @BindView(R.id.logView)
    ScrollView logView;
    @BindView(R.id.logPanel)
    LinearLayout logPanel;

    @BindView(R.id.menuBtn)
    ImageView menuBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        ButterKnife.bind(this);
        // Both panels are hidden first and one is then shown: detailBtn shows the items, and any
        // other checked id shows the logs.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkId) {
                itemView.setVisibility(View.GONE);
                logView.setVisibility(View.GONE);
                switch (checkId) {
                    case R.id.detailBtn:
                        itemView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        logView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        try {
            // A parse failure here jumps to the Exception handler below.
            JSONObject order = new JSONObject(getIntent().getStringExtra("info"));
            //订单编号
            {
                TextView tv = (TextView) findViewById(R.id.orderNo);
                tv.setText(getString(R.string.orderNo, order.getString("orderNo")));
            }
            //下单日期
            {
                TextView tv = (TextView) findViewById(R.id.order_create_date);
                tv.setText(getString(R.string.order_create_date, order.getString("createDate")));
            }
            //付款方式
            if (order.has("paymentTypeName") && StringUtils.isNotBlank(order.getString("paymentTypeName"))) {
                TextView tv = (TextView) findViewById(R.id.order_pay_type);
                tv.setText(getString(R.string.order_pay_type, order.getString("paymentTypeName")));
            } else {
                findViewById(R.id.order_pay_type).setVisibility(View.GONE);
            }
            //订单状态
            {
                TextView tv = (TextView) findViewById(R.id.order_status);
                // A literal "status" text is shown as is. Otherwise "orderStatus" holds the name
                // of a string resource looked up at runtime. An unknown name gives identifier 0,
                // and getString(0) then throws into the handler below.
                if (order.has("status")) {
                    tv.setText(getString(R.string.order_status, order.getString("status")));
                } else {
                    int status = getResources().getIdentifier(order.getString("orderStatus"), "string", getPackageName());
                    tv.setText(getString(R.string.order_status, getString(status)));
                }
            }
            //订单商品
            {
                //明细
                if (order.has("orderItemList")) {
                    JSONArray itemList = order.getJSONArray("orderItemList");
                    for (int i = 0; i < itemList.length(); i++) {
                        final JSONObject item = itemList.getJSONObject(i);
                        View view = inflater.inflate(R.layout.order_detail_item, null);
                        {
                            TextView tv = (TextView) view.findViewById(R.id.name);
                            tv.setText(item.getString("productName"));

                            tv = (TextView) view.findViewById(R.id.manufacturer);
                            tv.setText(item.getString("manufacturer"));

                            tv = (TextView) view.findViewById(R.id.batch);
                            tv.setText(item.getString("batch"));

                            tv = (TextView) view.findViewById(R.id.manufacturerDate);
                            tv.setText(item.getString("manufacturerDate"));

                            tv = (TextView) view.findViewById(R.id.validDate);
                            tv.setText(item.getString("validDate"));

                            // The row subtotal is computed locally as quantity × price, e.g. 3 ×
                            // 12.5 = 37.5, and formatted with amount_format.
                            double price = item.getDouble("salePrice");
                            tv = (TextView) view.findViewById(R.id.price);
                            tv.setText(getString(R.string.amount_format, price));

                            int quantity = item.getInt("quantity");
                            tv = (TextView) view.findViewById(R.id.quantity);
                            // Concatenating with "" turns the int into text; setText(int) would
                            // treat it as a string resource id.
                            tv.setText(quantity + "");

                            tv = (TextView) view.findViewById(R.id.summary);
                            tv.setText(getString(R.string.amount_format, quantity * price));
                        }
                        itemPanel.addView(view);
                        // Opens the item's goods page as "goods:<goodsId>". If goodsId is missing,
                        // the JSONException is swallowed and the click does nothing.
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    HpApi.dealUrl(OrderActivity.this, "goods:" + item.getString("goodsId"));
                                } catch (JSONException e) {
                                }
                            }
                        });
                    }
                } else {//日志
                    // Checking logBtn fires the listener above, which shows the log panel before
                    // the switcher is hidden.
                    radioGroup.check(R.id.logBtn);
                    radioGroup.setVisibility(View.GONE);
                    menuBtn.setVisibility(View.GONE);
                }

            }
            //订单日志
            {
                // "logs" is required; without it getJSONArray throws and the toast is shown.
                JSONArray logList = order.getJSONArray("logs");
                for (int i = 0; i < logList.length(); i++) {
                    JSONObject log = logList.getJSONObject(i);
                    View view = inflater.inflate(R.layout.log_item, null);
                    TextView tv = (TextView) view.findViewById(R.id.operator);
                    tv.setText(log.getString("operatorType"));
                    tv = (TextView) view.findViewById(R.id.content);
                    tv.setText(log.getString("logText"));
                    tv = (TextView) view.findViewById(R.id.time);
                    tv.setText(log.getString("createDate"));
                    logPanel.addView(view);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.systemError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected Integer getMenuLayout() {
        return R.layout.menu_default;
    }
}
