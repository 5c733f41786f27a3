/*
 * Searches customers by name and address and lists them, alongside a second list of suppliers that
 * is reloaded on every resume. A radio group chooses which of the two lists is visible, and a
 * finished search switches it to the results list. Tapping a row in either list opens
 * SaleGoodsActivity with the row id and its name, but only a tap on a search result waits for a
 * result back.
 */
package com.norriro.rxjava.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.SaleGoodsActivity;
import com.norriro.rxjava.adapter.StoreAdapter;
import com.norriro.rxjava.adapter.SupplyAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.util.AndroidUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.EditTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends BaseFragment {


    @BindView(R.id.name)
    EditTextView mName;
    @BindView(R.id.address)
    EditTextView mAddress;
    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    @BindView(R.id.list)
    ListView mList;
    @BindView(R.id.supplyList)
    ListView supplyList;

    private StoreAdapter mStoreAdapter;

    public StoreFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_store;
    }

    @Override
    protected void initView() throws Exception {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // The two lists share one screen area: after either button is checked, one list is
                // visible and the other is gone.
                switch (id) {
                    case R.id.result:
                        mList.setVisibility(View.VISIBLE);
                        supplyList.setVisibility(View.GONE);
                        break;
                    case R.id.history:
                        mList.setVisibility(View.GONE);
                        supplyList.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        mStoreAdapter = new StoreAdapter(getContext());
        mList.setAdapter(mStoreAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getContext(), SaleGoodsActivity.class);
                JSONObject item = (JSONObject) mStoreAdapter.getItem(position);
                // id is the adapter's row id for the tapped position, not a field read from the
                // JSON item.
                intent.putExtra("id", id);
                // If the item has no name, the extra is left unset and the activity still opens.
                try {
                    intent.putExtra("name", item.getString("name"));
                } catch (JSONException e) {
                }
                startActivityForResult(intent, 0);
            }
        });
        supplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getContext(), SaleGoodsActivity.class);
                // The supplier adapter is replaced on each resume, so it is read from the list at
                // tap time rather than kept in a field.
                JSONObject item = (JSONObject) supplyList.getAdapter().getItem(position);
                intent.putExtra("id", id);
                try {
                    intent.putExtra("name", item.getString("name"));
                } catch (JSONException e) {
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
        // This runs on each resume and builds a fresh SupplyAdapter from the whole array each
        // time.
        HpApi.subscribe(this, supplyService.suppliers(), new BaseObserver<JSONArray>() {
            @Override
            protected Context getContext(){
                return StoreFragment.this.getContext();
            }

            @Override
            protected void deal(JSONArray jsonArray) {
                supplyList.setAdapter(new SupplyAdapter(getContext(), jsonArray));
            }
        });
    }

    @OnClick(R.id.search)
    public void onClick() {
        String name = mName.getValue();
        String address = mAddress.getValue();
        // If both fields are blank, nothing happens. Otherwise the name must be at least 4
        // characters: 'abc' is rejected with an error on the name field, while 'abcd' proceeds.
        // The address has no length rule.
        if (StringUtils.isBlank(name) && StringUtils.isBlank(address)) {
        } else if (name.length() < 4) {
            mName.setError(getString(R.string.name_max_length_error));
        } else {
            AndroidUtils.hideInput(getActivity());
            final ProgressDialog dialog = HpApi.waitDialog(getContext(), getString(R.string.searching));
            SupplyService supplyService = HpApi.getInstance().getService(SupplyService.class);
            HpApi.subscribe(this, supplyService.customers(name, address), new BaseObserver<JSONArray>() {
                @Override
                protected Context getContext() {
                    return StoreFragment.this.getContext();
                }

                @Override
                protected void deal(JSONArray jsonArray) {
                    mStoreAdapter.setData(jsonArray);
                }

                @Override
                public void onComplete() {
                    radioGroup.check(R.id.result);
                    dialog.dismiss();
                }
            });
        }
    }
}
