/*
 * Lists a supplier's licences from a JSON string passed in the "aptitudes" argument. One card is
 * made for each licence that has a non-blank licence number. A card is marked expired when today
 * is later than its expiry date. Any parse failure stops the loop, and cards added before it stay
 * on screen.
 */
package com.norriro.b2b.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriro.b2b.R;
import com.norriro.b2b.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class FragmentAptitudes extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_aptitudes;
	}

	@Override
	protected void init(View v) {
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				// Each key maps to one licence object. The keys themselves are not shown.
				JSONObject licenceInfo = new JSONObject(bundle.getString("aptitudes"));
				LinearLayout licences = (LinearLayout) v.findViewById(R.id.licences);
				Iterator<String> it = licenceInfo.keys();
				Date now = new Date();
				// Only the day part is compared, because formatting and re-parsing "now" drops the
				// time of day.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				while (it.hasNext()) {
					String key = it.next();
					JSONObject licence = licenceInfo.getJSONObject(key);
					if (licence.has("licenceNo")) {
						String licenceNo = licence.getString("licenceNo");
						// Entries without a licence number are skipped, so an empty licence leaves
						// no card.
						if (!StringUtils.isBlank(licenceNo)) {
							View view = LayoutInflater.from(v.getContext()).inflate(R.layout.licence_item, null);
							TextView tv = (TextView) view.findViewById(R.id.licenceName);
							tv.setText(licence.getString("licenceName"));
							
							TextView tv1 = (TextView) view.findViewById(R.id.validDate);
							String expiryDate = licence.getString("expiryDate");
							tv1.setText(getString(R.string.order_valid_date, expiryDate));
							
							TextView tv2 = (TextView) view.findViewById(R.id.scope);
							tv2.setText(licence.getString("scope"));
							
							TextView tv3 = (TextView) view.findViewById(R.id.licenceNo);
							tv3.setText(getString(R.string.licence_no, licence.getString("licenceNo")));
							//判断是否过期
							// Expired only from the day after the expiry date.
							if (dateFormat.parse(dateFormat.format(now)).compareTo(dateFormat.parse(expiryDate)) > 0) {
								view.findViewById(R.id.expiredIcon).setVisibility(View.VISIBLE);
							}
							licences.addView(view);
						}
					}
				}
			}
		} catch (Exception e) {
			//数据不正确,什么也不做
		}
	}

	@Override
	protected void refresh(View v) {
		//什么也不做
	}

}
