/*
 * Builds a product description screen as a list of label and value rows, taken from the
 * "introduction" object inside the JSON string passed in the arguments under "info". It walks a
 * fixed list of property keys in order and adds a bold label row and a bordered value row for each
 * non-blank value. When nothing was added, a single "no info" row is shown. Any exception stops
 * the build and keeps whatever rows were already added.
 */
package com.norriro.b2b.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriro.b2b.R;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONObject;

public class FragmentIntroduction extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_introduction;
	}

	@Override
	protected void init(View v) {
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				// 所有属性
				String[] introProperties = new String[] {"compose", "property", "function", "direction", "badness", "taboo", "notice", "reciprocity", "store", "packing", "validity", "standard"};
				// 所有属性描述
				String[] introPropertiesLabel = new String[] {
						getString(R.string.intro_compose),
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
						getString(R.string.intro_standard)
						};
				LinearLayout introduction = (LinearLayout) v.findViewById(R.id.introduction);
				// These resources and the layout parameters are shared by every row built in the
				// loop.
				int labelBackground = getResources().getColor(R.color.gray);
		        Drawable valueBackground = getResources().getDrawable(R.drawable.border_bg_left_right);
				int padding = getResources().getDimensionPixelOffset(R.dimen.default_padding);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				JSONObject info = new JSONObject(bundle.getString("info"));
				JSONObject introBean = info.getJSONObject("introduction");
				for (int i = 0; i < introProperties.length; i++) {
					// getString throws if a key is missing. The outer catch then ends the loop,
					// skipping the remaining properties and the no-info row.
					String value = introBean.getString(introProperties[i]);
					// 属性不为空则生成一个属性显示项
					if (StringUtils.isNotBlank(value)) {
						TextView labelTv = new TextView(v.getContext());
						labelTv.setLayoutParams(layoutParams);
						labelTv.setPadding(padding, padding, padding, padding);
						labelTv.setBackgroundColor(labelBackground);
						labelTv.setText(introPropertiesLabel[i]);
						TextPaint tp = labelTv.getPaint(); 
				        tp.setFakeBoldText(true);
						introduction.addView(labelTv);
						TextView valueTv = new TextView(v.getContext());
						valueTv.setLayoutParams(layoutParams);
						valueTv.setBackground(valueBackground);
						valueTv.setPadding(padding, padding, padding, padding);
						valueTv.setText(value);
						introduction.addView(valueTv);
					}
				}
				// 商品简介无任何属性
				if (introduction.getChildCount() <= 1) {
					TextView valueTv = new TextView(v.getContext());
					valueTv.setLayoutParams(layoutParams);
					valueTv.setBackground(valueBackground);
					valueTv.setPadding(padding, padding, padding, padding);
					valueTv.setText(getString(R.string.no_info));
					introduction.addView(valueTv);
				}
			}
		} catch (Exception e) {}
	}

	@Override
	protected void refresh(View v) {
		
	}

}
