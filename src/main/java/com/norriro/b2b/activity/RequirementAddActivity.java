/*
 * Collects a new goods requirement in a seven-field form and posts it to the save endpoint. The ok
 * button checks that name, spec, manufacturer and quantity are filled in, then builds the JSON
 * body and sends it behind a wait dialog. On success the form is cleared and the result code
 * RESULT_REQUIREMENT_ADD is set, which RequirementActivity uses to reload its list. The reset
 * button only clears the form.
 */
package com.norriro.b2b.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.norriro.b2b.Constants;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.view.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class RequirementAddActivity extends BaseActionBarActivity {
    
    private EditTextView mNameTv;
    
    private EditTextView mSpecTv;
    
    private EditTextView mManufacturerTv;
    
    private EditTextView mQuantityTv;
    
    private EditTextView mMarketPriceTv;
    
    private EditTextView mBuyPriceTv;
    
    private EditTextView mExpectPriceTv;
    
    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requirement_add);
        
        this.findViewById(R.id.resetBtn).setOnClickListener(this);
        this.findViewById(R.id.okBtn).setOnClickListener(this);
        
        mNameTv = (EditTextView)this.findViewById(R.id.name);
        mSpecTv = (EditTextView)this.findViewById(R.id.spec);
        mManufacturerTv = (EditTextView)this.findViewById(R.id.manufacturer);
        mQuantityTv = (EditTextView)this.findViewById(R.id.quantity);
        mMarketPriceTv = (EditTextView)this.findViewById(R.id.marketPrice);
        mBuyPriceTv = (EditTextView)this.findViewById(R.id.buyPrice);
        mExpectPriceTv = (EditTextView)this.findViewById(R.id.expectPrice);
    }
    
    /**
     * Empties all seven inputs; used by the reset button and after a successful save, so the form
     * is ready for another entry.
     */
    private void clean() {
        mNameTv.setValue("");
        mSpecTv.setValue("");
        mManufacturerTv.setValue("");
        mQuantityTv.setValue("");
        mMarketPriceTv.setValue("");
        mBuyPriceTv.setValue("");
        mExpectPriceTv.setValue("");
    }
    
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.resetBtn:
            clean();
            break;
        case R.id.okBtn:
            String name = mNameTv.getValue();
            final String spec = mSpecTv.getValue();
            String manufacturer = mManufacturerTv.getValue();
            String quantity = mQuantityTv.getValue();
            String marketPrice = mMarketPriceTv.getValue();
            String buyPrice = mBuyPriceTv.getValue();
            String expectPrice = mExpectPriceTv.getValue();
            
            // Only name, spec, manufacturer and quantity are required. Checking stops at the first
            // blank field, as judged by StringUtils.isBlank, and shows that field's own prompt.
            // The three price fields may stay blank and are sent as they are.
            if (StringUtils.isBlank(name)) {
                HpApi.getInstance().toast(v.getContext(), R.string.input_name, Toast.LENGTH_SHORT);
                return;
            }
            if (StringUtils.isBlank(spec)) {
                HpApi.getInstance().toast(v.getContext(), R.string.input_spec, Toast.LENGTH_SHORT);
                return;
            }
            if (StringUtils.isBlank(manufacturer)) {
                HpApi.getInstance().toast(v.getContext(), R.string.input_manufacturer, Toast.LENGTH_SHORT);
                return;
            }
            if (StringUtils.isBlank(quantity)) {
                HpApi.getInstance().toast(v.getContext(), R.string.input_quantity, Toast.LENGTH_SHORT);
                return;
            }
            
            // Values go out as strings, with no numeric parsing here: quantity is sent under num,
            // the buy price under price and the expected price under expectedPrice.
            final JSONObject jObj = new JSONObject();
            try {
                jObj.put("name", name);
                jObj.put("spec", spec);
                jObj.put("manufacturer", manufacturer);
                jObj.put("num", quantity);
                jObj.put("marketPrice", marketPrice);
                jObj.put("price", buyPrice);
                jObj.put("expectedPrice", expectPrice);
            } catch (JSONException e) {
            }
            
            BaseTask task = new BaseTask(v.getContext()) {
                @Override
                protected Req getRequest() throws JSONException {
                    return new Req("http://www.pharma-mall.example/app/goodsRegister/save.jhtml", jObj);
                }
                
                @Override
                protected void dealJsonObject(JSONObject jObj) throws JSONException {
                    HpApi.getInstance().toast(v.getContext(), R.string.operate_success, Toast.LENGTH_SHORT);
                    
                    clean();
                    // The result is set but the activity does not finish, so the user stays on the
                    // form; RequirementActivity reloads when it later receives this code.
                    RequirementAddActivity.this.setResult(Constants.RESULT_REQUIREMENT_ADD);
                }
            };
            // A wait dialog is shown while the save runs.
            task.setDialog(HpApi.getInstance().waitDialog(v.getContext()));
            task.execute();
            break;
        default:
            super.onClick(v);
            break;
        }
    }
    
}
