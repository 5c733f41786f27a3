/*
 * A form that collects a new requirement's seven fields and submits them through
 * GoodsService.addRequirements. onClick handles two buttons: reset clears the fields through
 * clean, and OK validates the first four fields in order, then sends the request. On success the
 * observer shows a toast, clears the form and sets RESULT_REQUIREMENT_ADD, so RequirementActivity
 * reloads its list when this screen closes. The activity stays open after a save, so several
 * requirements can be entered in one visit.
 */
package com.norriro.rxjava.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.EditTextView;

import org.json.JSONObject;

public class RequirementAddActivity extends BaseActivity {

    @BindView(R.id.name)
    EditTextView mNameTv;
    @BindView(R.id.spec)
    EditTextView mSpecTv;
    @BindView(R.id.manufacturer)
    EditTextView mManufacturerTv;
    @BindView(R.id.quantity)
    EditTextView mQuantityTv;
    @BindView(R.id.marketPrice)
    EditTextView mMarketPriceTv;
    @BindView(R.id.buyPrice)
    EditTextView mBuyPriceTv;
    @BindView(R.id.expectPrice)
    EditTextView mExpectPriceTv;
    @BindView(R.id.resetBtn)
    Button resetBtn;
    @BindView(R.id.okBtn)
    Button okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requirement_add);
        ButterKnife.bind(this);
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    /**
     * Shared by the reset button and by a successful submit, so the form is empty and ready for
     * the next entry.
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
    @OnClick({R.id.resetBtn, R.id.okBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resetBtn:
                clean();
                break;
            case R.id.okBtn:
                String name = mNameTv.getValue();
                String spec = mSpecTv.getValue();
                String manufacturer = mManufacturerTv.getValue();
                String quantity = mQuantityTv.getValue();
                String marketPrice = mMarketPriceTv.getValue();
                String buyPrice = mBuyPriceTv.getValue();
                String expectPrice = mExpectPriceTv.getValue();
                // Only name, spec, manufacturer and quantity are required; the three price fields
                // are sent as read, even when blank. Each failed check breaks out of the switch,
                // so only the first blank field gets an error. For example, with spec and quantity
                // both blank, only spec is marked.
                if (StringUtils.isBlank(name)) {
                    mNameTv.setError(getString(R.string.input_name));
                    break;
                }
                if (StringUtils.isBlank(spec)) {
                    mSpecTv.setError(getString(R.string.input_spec));
                    break;
                }
                if (StringUtils.isBlank(manufacturer)) {
                    mManufacturerTv.setError(getString(R.string.input_manufacturer));
                    break;
                }
                if (StringUtils.isBlank(quantity)) {
                    mQuantityTv.setError(getString(R.string.input_quantity));
                    break;
                }
                GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
                // The request is subscribed with this activity as the first argument, and the
                // observer's deal receives the response object.
                HpApi.subscribe(RequirementAddActivity.this, goodsService.addRequirements(name, spec, manufacturer, quantity, marketPrice,
                        buyPrice, expectPrice), new BaseObserver<JSONObject>() {
                    @Override
                    public void deal(JSONObject jsonObject) {
                        Toast.makeText(getContext(), R.string.operate_success, Toast.LENGTH_SHORT).show();
                        clean();
                        // The result set here stays in place until the activity finishes, so one
                        // successful save is enough for the list to refresh, even if later
                        // attempts fail.
                        setResult(Constants.RESULT_REQUIREMENT_ADD);
                    }

                    @Override
                    protected Context getContext() {
                        return RequirementAddActivity.this;
                    }
                });
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
