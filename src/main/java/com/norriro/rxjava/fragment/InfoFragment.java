/*
 * Shows a unit's stored profile as read-only text: setData stores a JSON object and initView
 * copies its fields into the bound text views, so setData has to be called before the view is
 * built. Fields read with getString are required, while corporation, corporationIDCard and
 * telephone are filled only when they are present and non-blank.
 */
package com.norriro.rxjava.fragment;

import android.widget.TextView;

import butterknife.BindView;
import butterknife.Unbinder;

import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONObject;

public class InfoFragment extends BaseFragment {
    @BindView(R.id.name)    TextView name;
    @BindView(R.id.legal_name)  TextView legalName;
    @BindView(R.id.legal_id_card)   TextView legalIdCard;
    @BindView(R.id.link_man)    TextView linkMan;
    @BindView(R.id.link_man_contact)    TextView linkManContact;
    @BindView(R.id.phone)   TextView phone;
    @BindView(R.id.type)    TextView type;
    @BindView(R.id.area)    TextView area;
    @BindView(R.id.address) TextView address;

    Unbinder unbinder;

    private JSONObject mData;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_info;
    }

    @Override
    public void initView() throws Exception {
        getActivity().setTitle(getString(R.string.basic_info));

        // With no data, the views keep their layout text; a missing required key throws
        // JSONException out of initView after the earlier fields have already been set.
        if(mData != null){
            name.setText(mData.getString("name"));
            if(mData.has("corporation") && StringUtils.isNotBlank(mData.getString("corporation"))) {
                legalName.setText(mData.getString("corporation"));
            }
            if(mData.has("corporationIDCard") && StringUtils.isNotBlank(mData.getString("corporationIDCard"))) {
                legalIdCard.setText(mData.getString("corporationIDCard"));
            }
            linkMan.setText(mData.getString("linkman"));
            linkManContact.setText(mData.getString("contact"));
            if(mData.has("telephone") && StringUtils.isNotBlank(mData.getString("telephone"))) {
                phone.setText(mData.getString("telephone"));
            }
            type.setText(mData.getString("unitType"));
            area.setText(mData.getString("areaFullName"));
            address.setText(mData.getString("address"));
        }
    }

    /**
     * Only stores the reference; views that are already filled are not updated.
     */
    public void setData(JSONObject data) {
        mData = data;
    }
}
