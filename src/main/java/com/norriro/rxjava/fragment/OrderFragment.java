/*
 * Lets the user pick a payment method and enter a note for an order. setPayTypes must supply the
 * JSON array before initView, because mPayTypes is read without a null check. initView adds one
 * radio button per entry in array order and checks the first. The checked-change listener then
 * copies that entry's description, payType and name into the fields that the getters return.
 */
package com.norriro.rxjava.fragment;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.norriro.rxjava.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单信息片段
 */

public class OrderFragment extends BaseFragment {
    @BindView(R.id.payType)
    RadioGroup payType;
    @BindView(R.id.payTypeInfo)
    TextView payTypeInfo;
    @BindView(R.id.postscript)
    EditText postscript;

    private JSONArray mPayTypes;
    private String mPayType;
    private String mPayTypeName;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order;
    }

    @Override
    protected void initView() throws Exception {
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
        RadioGroup.LayoutParams.WRAP_CONTENT, 1);
        payType.removeAllViews();
        // The listener is set before the buttons are added, so checking the first button below
        // already fills mPayType and mPayTypeName for the default choice.
        payType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's child index serves as the index into mPayTypes, which holds
                // because removeAllViews empties the group before the buttons are added in array
                // order.
                for(int i = 0; i < group.getChildCount(); i++){
                    RadioButton radioButton = (RadioButton)group.getChildAt(i);
                    if(checkedId == radioButton.getId()){
                        try {
                            JSONObject jObj = mPayTypes.getJSONObject(i);
                            // A missing description or payType must not leave the previous
                            // selection's pay type in place.
                            payTypeInfo.setText(jObj.optString("description"));
                            mPayType = jObj.optString("payType", null);
                            mPayTypeName = jObj.getString("name");
                        } catch (JSONException ex){}
                    }
                }
            }
        });
        for(int i = 0; i < mPayTypes.length(); i++){
            JSONObject type = mPayTypes.getJSONObject(i);
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(type.getString("name"));
            // One params object with weight 1 is shared by all buttons, so each takes an equal
            // share of the spare width.
            radioButton.setLayoutParams(layoutParams);
            payType.addView(radioButton);
            if(i == 0){
                radioButton.setChecked(true);
            }
        }
    }

    public void setPayTypes(JSONArray payTypes) {
        mPayTypes = payTypes;
    }

    /**
     * Null until a selected entry has a payType value.
     */
    public String getPayType() {
        return mPayType;
    }

    /**
     * Reads the text field at call time, so it returns whatever the user has typed so far.
     */
    public String getPostscript() {
        return postscript.getText().toString();
    }

    public String getPayTypeName() {
        return mPayTypeName;
    }
}
