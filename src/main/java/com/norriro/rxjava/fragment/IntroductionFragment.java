/*
 * Lists a product's descriptive text fields as label and value rows, one row per non-blank field,
 * or a single no-info line when no field has a value. initData can be called before or after the
 * view exists. It keeps the latest non-null data and draws only once the introduction container is
 * bound. initView calls it with null to draw whatever was stored earlier.
 */
package com.norriro.rxjava.fragment;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindDimen;
import butterknife.BindDrawable;
import butterknife.BindView;

import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONObject;

public class IntroductionFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.introduction)
    LinearLayout introduction;
    @BindDimen(R.dimen.default_padding)
    int padding;
    @BindDrawable(R.drawable.border_bg_left_right) Drawable valueBackground;

    private LayoutInflater mLayoutInflater;

    private JSONObject mData;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_introduction;
    }

    @Override
    public void initView() throws Exception {
        mLayoutInflater = LayoutInflater.from(getContext());
        initData(null);
    }

    public void initData(JSONObject data) {
        // A null argument keeps the previous data, which lets initView redraw without new input.
        if(data != null){
            mData = data;
        }

        // Before the view is bound, the data is only stored, and initView draws it later.
        if (mData == null || introduction == null){
            return;
        }

        // Any exception while building rows stops drawing silently and leaves whatever rows were
        // already added.
        try {
            // Rows from an earlier call (a refresh of the page) are dropped before drawing again.
            introduction.removeAllViews();
            // introProperties and introPropertiesLabel are parallel: key i is shown under label i,
            // so both arrays must keep the same order and length.
            String[] introProperties = {"compose", "property", "function", "direction",
                    "badness", "taboo", "notice", "reciprocity", "store", "packing", "validity", "standard"};
            String[] introPropertiesLabel = {getString(R.string.intro_compose),
                    getString(R.string.intro_property),
                    getString(R.string.intro_function),
                    getString(R.string.intro_direction),
                    getString(R.string.intro_badness),
                    getString(R.string.intro_taboo),
                    getString(R.string.intro_notice),
                    getString(R.string.intro_reciprocity),
                    getString(R.string.intro_store),
                    getString(R.string.intro_packing),
                    getString(R.string.intro_validity),
                    getString(R.string.intro_standard)};

            String value;
            TextView labelTv, valueTv;
            View view;
            for(int i=0; i<introProperties.length; i++){
                // A missing key reads as "" and gives no row, like a blank value.
                value = mData.optString(introProperties[i]);
                if(StringUtils.isNotBlank(value)) {
                    view = mLayoutInflater.inflate(R.layout.intro_item, null);
                    labelTv = (TextView) view.findViewById(R.id.label);
                    labelTv.setText(introPropertiesLabel[i]);
                    valueTv = (TextView) view.findViewById(R.id.value);
                    valueTv.setText(value);
                    introduction.addView(view);
                }
            }

            // When all twelve values are blank or absent, a single padded text holding the no_info
            // string, with the bound border background, is added in their place.
            if(introduction.getChildCount() < 1) {
                valueTv = new TextView(getContext());
                valueTv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                valueTv.setBackground(valueBackground);
                valueTv.setPadding(padding, padding, padding, padding);
                valueTv.setText(getString(R.string.no_info));
                introduction.addView(valueTv);
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onClick(View v) {

    }
}
