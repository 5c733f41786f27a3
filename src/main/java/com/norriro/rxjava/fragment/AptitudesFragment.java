/*
 * Lists licence entries from a JSON object given through setData, inflating one licence_item row
 * for each entry whose licenceNo is present and not blank. Each row shows the licence's name,
 * expiry, scope and number. An expired marker appears when the current time is later than the
 * expiry date, parsed as yyyy-MM-dd. A JSON or date parse error ends the loop and is caught by
 * BaseFragment, so rows added before it stay and the later entries are not shown.
 */
package com.norriro.rxjava.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.Unbinder;

import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class AptitudesFragment extends BaseFragment {
    @BindView(R.id.licences)
    LinearLayout licences;
    private JSONObject mData;

    Unbinder unbinder;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_aptitudes;
    }

    @Override
    public void initView() throws Exception {
        getActivity().setTitle(getString(R.string.licence_info));
        // Without data the licences container stays empty.
        if (mData != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            Date now = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Entries are visited in the JSON object's key order, and each value must itself be an
            // object, or getJSONObject throws.
            Iterator<String> iterator = mData.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject item = mData.getJSONObject(key);
                if (item.has("licenceNo")) {
                    String licenceNo = item.getString("licenceNo");
                    if (!StringUtils.isBlank(licenceNo)) {
                        View licence = inflater.inflate(R.layout.licence_item, null);
                        TextView v = (TextView) licence.findViewById(R.id.licenceName);
                        v.setText(item.getString("licenceName"));
                        v = (TextView) licence.findViewById(R.id.validDate);
                        String expiryDate = item.getString("expiryDate");
                        v.setText(getString(R.string.order_valid_date, expiryDate));
                        v = (TextView) licence.findViewById(R.id.scope);
                        v.setText(item.getString("scope"));
                        v = (TextView) licence.findViewById(R.id.licenceNo);
                        v.setText(getString(R.string.licence_no, item.getString("licenceNo")));
                        // The parsed expiry is midnight at the start of that day, so a licence
                        // shows as expired during its own expiry day, as soon as that midnight has
                        // passed.
                        if (now.compareTo(dateFormat.parse(expiryDate)) > 0) {
                            licence.findViewById(R.id.expiredIcon).setVisibility(View.VISIBLE);
                        }
                        licences.addView(licence);
                    }
                }

            }
        }
    }


    /**
     * Must be set before the view is created, since initView reads it once.
     */
    public void setData(JSONObject mData) {
        this.mData = mData;
    }
}
