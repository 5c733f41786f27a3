/*
 * Shows a paged, pull-to-refresh list whose query is edited in a right-side sliding search panel
 * attached to the hosting activity. The FlowAdapter holds the current query params: Submit writes
 * the panel inputs into them and reloads, and closing the panel copies them back into the inputs,
 * so unsubmitted edits are discarded. The panel is built once per fragment instance and survives
 * view recreation. onDestroyView disables its sliding and the next initView enables it again. A
 * top button appears once the list is scrolled and jumps back to the first row.
 */
package com.norriro.rxjava.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.CommonAdapter;
import com.norriro.rxjava.adapter.FlowAdapter;
import com.norriro.rxjava.util.ViewHolder;
import com.norriro.rxjava.widget.view.DateTextView;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.RefreshView;
import com.norriro.slidingmenu.SlidingMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.refreshView)
    RefreshView refreshView;
    @BindView(R.id.topBtn)
    ImageView topBtn;

    /**
     * Recreated on every initView because refreshView is a fresh view each time; it holds the
     * paging state and the params that the panel reads on close and writes on submit.
     */
    private FlowAdapter mFlowAdapter;

    /**
     * Attached to the activity rather than to this fragment's view, so it outlives the view; the
     * input fields below are its children and live as long as it does.
     */
    private SlidingMenu mSearchPanel;
    private EditTextView mCodeTv;
    private EditTextView mNameTv;
    private EditTextView mSpecTv;
    private DateTextView mStartDate;
    private DateTextView mEndDate;
    private CommonAdapter mTypeAdapter;
    private Spinner mSpinner;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_flow;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initView() throws Exception {
        // Null only on the first initView of this instance; later calls, after the view is
        // recreated, reuse the existing panel and its inputs.
        if (mSearchPanel == null) {
            mSearchPanel = new SlidingMenu(getContext());
            mSearchPanel.setMode(SlidingMenu.RIGHT);
            mSearchPanel.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            mSearchPanel.setFadeDegree(0.35f);
            mSearchPanel.attachToActivity(getActivity(), SlidingMenu.SLIDING_CONTENT);
            mSearchPanel.setMenu(R.layout.flow_search_panel);
            // These buttons live in the panel layout, outside the bound view tree, so they are
            // wired here instead of through @OnClick.
            mSearchPanel.findViewById(R.id.closeBtn).setOnClickListener(this);
            mSearchPanel.findViewById(R.id.submitBtn).setOnClickListener(this);
            mSearchPanel.findViewById(R.id.resetBtn).setOnClickListener(this);

            // Restores the panel inputs from the adapter's current query params when the panel closes
            mSearchPanel.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose() {
                    JSONObject params = mFlowAdapter.getParams();
                    try {
                        // JSONObject.get throws JSONException when the key is absent, so a param
                        // never set clears its field instead of keeping stale text.
                        Object value = params.get("productCode");
                        mCodeTv.setValue(value.toString());
                    } catch (JSONException e) {
                        mCodeTv.setValue("");
                    }
                    try {
                        Object value = params.get("productName");
                        mNameTv.setValue(value.toString());
                    } catch (JSONException e) {
                        mNameTv.setValue("");
                    }
                    try {
                        Object value = params.get("spec");
                        mSpecTv.setValue(value.toString());
                    } catch (JSONException e) {
                        mSpecTv.setValue("");
                    }
                    try {
                        Object value = params.get("type");
                        // Selects the first entry whose "type" equals the stored value; if none
                        // matches, the selection is left as is, while a missing key resets it to
                        // position 0.
                        for (int i = 0; i < mTypeAdapter.getCount(); i++) {
                            JSONObject item = (JSONObject) mTypeAdapter.getItem(i);
                            if (item.getString("type").equals(value.toString())) {
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        mSpinner.setSelection(0);
                    }
                    try {
                        Object value = params.get("startDate");
                        mStartDate.setValue(value.toString());
                    } catch (JSONException e) {
                        mStartDate.setValue("");
                    }
                    try {
                        Object value = params.get("endDate");
                        mEndDate.setValue(value.toString());
                    } catch (JSONException e) {
                        mEndDate.setValue("");
                    }
                }
            });

            // These are assigned after the close listener is registered; this works because the
            // listener only reads them later, when the panel closes.
            mCodeTv = (EditTextView) mSearchPanel.findViewById(R.id.code);
            mNameTv = (EditTextView) mSearchPanel.findViewById(R.id.name);
            mSpecTv = (EditTextView) mSearchPanel.findViewById(R.id.spec);

            mStartDate = (DateTextView) mSearchPanel.findViewById(R.id.start_date);
            mEndDate = (DateTextView) mSearchPanel.findViewById(R.id.end_date);

            mSpinner = (Spinner) mSearchPanel.findViewById(R.id.type);
            mTypeAdapter = new CommonAdapter(getContext()) {
                @Override
                protected int getLayout() {
                    return R.layout.text;
                }

                @Override
                protected void bindData(ViewHolder viewHolder, int position) throws JSONException {
                    viewHolder.setText(R.id.text, mData.getJSONObject(position).getString("name"));
                }
            };

            // Position 0 has an empty type and acts as the no-filter choice; reset and a missing
            // "type" param both fall back to it.
            JSONObject item = new JSONObject();
            item.put("type", "");
            item.put("name", getString(R.string.type));
            mTypeAdapter.addItem(item);
            String[] typeId = new String[]{
                    "JHA",
                    "JHC",
                    "XSA",
                    "XSC",
                    "DKC"
            };
            for (String aTypeId : typeId) {
                item = new JSONObject();
                item.put("type", aTypeId);
                // The label is looked up by resource name built from the code, e.g. "XSA" gives
                // the string resource "flow_type_XSA".
                int resId = getResources().getIdentifier("flow_type_" + aTypeId, "string", getContext().getPackageName());
                item.put("name", getString(resId));
                mTypeAdapter.addItem(item);
            }
            mSpinner.setAdapter(mTypeAdapter);
        } else {
            // Undoes the setSlidingEnabled(false) from onDestroyView now that a view exists again.
            mSearchPanel.setSlidingEnabled(true);
        }

        mFlowAdapter = new FlowAdapter(refreshView, this);
        refreshView.setAdapter(mFlowAdapter);

        refreshView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The button shows only when row 0 is off screen: first visible position 3 shows
                // it, 0 hides it.
                if (refreshView.getLinearLayoutManager().findFirstVisibleItemPosition() > 0) {
                    topBtn.setVisibility(View.VISIBLE);
                } else {
                    topBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume with whatever params the adapter currently holds.
        mFlowAdapter.loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The panel stays attached to the activity after the view is gone, so swiping is turned
        // off until initView runs again.
        mSearchPanel.setSlidingEnabled(false);
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    @OnClick({
            R.id.topBtn, R.id.searchBtn
    })
    @Override
    public void onClick(View v) {
        // Panel buttons arrive here through setOnClickListener, while topBtn and searchBtn arrive
        // through the @OnClick binding.
        switch (v.getId()) {
            case R.id.submitBtn:
                // The old rows and the page number are reset before the new params are set, so the
                // search starts again at page 0.
                mFlowAdapter.clean();
                mFlowAdapter.setPagerNumber(0);
                mFlowAdapter.setParams("productCode", mCodeTv.getValue());
                mFlowAdapter.setParams("productName", mNameTv.getValue());
                mFlowAdapter.setParams("spec", mSpecTv.getValue());
                mFlowAdapter.setParams("startDate", mStartDate.getValue());
                mFlowAdapter.setParams("endDate", mEndDate.getValue());
                JSONObject item = (JSONObject) mSpinner.getSelectedItem();
                try {
                    // The empty type of the first entry is stored as-is, so choosing it still
                    // writes a "type" param.
                    mFlowAdapter.setParams("type", item.getString("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mFlowAdapter.loadData();
                // falls through to close the search panel
            case R.id.closeBtn:
            // The same toggle both opens and closes the panel; after a submit it closes it, which
            // fires the close listener above.
            case R.id.searchBtn:
                mSearchPanel.toggle();
                break;
            case R.id.topBtn:
                refreshView.scrollToPosition(0);
                break;
            case R.id.resetBtn:
                mCodeTv.setValue("");
                mNameTv.setValue("");
                mSpecTv.setValue("");
                mStartDate.setValue("");
                mEndDate.setValue("");
                // Only the inputs are cleared; the adapter params stay unchanged until Submit, and
                // closing without submitting restores them.
                mSpinner.setSelection(0);
                break;
        }
    }
}
