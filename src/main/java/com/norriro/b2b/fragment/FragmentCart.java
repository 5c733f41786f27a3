/*
 * Shows the shopping cart as one panel per promotion activity, each holding item rows with
 * checkboxes, and turns the checked rows into an order, a batch favourite or a batch delete.
 * refresh() loads the cart from the server and calls loadPanel() for each activity. Each item
 * checkbox writes its item JSON into mSelectedItems, keyed by activity id and then item id, and
 * calls calSub() for that panel's promotion text and cal() for the footer total and count. The
 * select-all box, the panel boxes and the item boxes drive one another; mCascadeChild and
 * mIsRelateAll tell a listener when a change came from below, so it does not push the change back
 * down. A sticky header mirrors the panel scrolled under it, and edit() switches between edit mode
 * and checkout mode, reading the current mode from mEditBtn's text.
 */
package com.norriro.b2b.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.activity.BaseActionBarActivity;
import com.norriro.b2b.activity.MainActivity;
import com.norriro.b2b.listener.OnTextChangeListener;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.task.CartTask;
import com.norriro.b2b.task.CollectTask;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.view.NumTextView;
import com.norriro.pulltorefresh.PullToRefreshBase;
import com.norriro.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.norriro.pulltorefresh.PullToRefreshScrollView;
import com.norriro.pulltorefresh.SpecialScrollView;
import com.norriro.pulltorefresh.extras.OnScrollChangedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCart extends BaseFragment {
    private TextView mEditBtn;
    private TextView mTotalTv;
    private LinearLayout mItemPanel;
    private TextView mCreateBtn;
    private CheckBox mSelectAllBtn;
    private LayoutInflater mInflater;
    /**
     * Selected rows grouped by activity id, then by item id as a string. Each value is the same
     * item JSONObject its row was built from, so quantity and price changes written to that object
     * show up the next time totals are computed. It is replaced with an empty object on refresh,
     * after an order is created and after a batch delete.
     */
    private JSONObject mSelectedItems;
    private TextView mBatchCollectBtn;
    private TextView mBatchDelBtn;
    private InputMethodManager mInputMethodManager;
    private LinearLayout mNoInfoPanel;
    private PullToRefreshScrollView mScrollView;
    private RelativeLayout mActionBar;
    /**
     * Sticky header above the list. It is shown while the list is scrolled, and hidden at scroll
     * position 0 and after each reload.
     */
    private LinearLayout mCurrentInfo;
    private CheckBox mCurrentName;
    private TextView mCurrentRule;
    /**
     * Panel that the sticky header currently mirrors, or null when no panel has been scrolled
     * under it since the last reload. Its checkbox and the header checkbox mCurrentName are kept
     * in step in both directions.
     */
    private LinearLayout mCurrentPanel;
    /**
     * When false, the next change of a panel checkbox must not be pushed down to that panel's
     * rows, because the change was caused by a row click. The panel listener sets it back to true
     * after reading it.
     */
    private boolean mCascadeChild;
    /**
     * True while the cart is in edit mode. It is set only by edit(), from mEditBtn's text, and
     * quantity editors send updates only while it is true.
     */
    private boolean mIsEdit;
    /**
     * When true, the next refresh shows a wait dialog; refresh() clears it once the dialog is
     * attached.
     */
    private boolean mIsInit;
    /**
     * When true, a change of the select-all box is pushed to every panel checkbox. A panel
     * listener clears it just before updating select-all itself, and the select-all listener sets
     * it back to true after every change.
     */
    private boolean mIsRelateAll;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cart;
    }

    @Override
    protected void init(final View v) {
        v.findViewById(R.id.indexBtn).setOnClickListener(this);
        v.findViewById(R.id.goBtn).setOnClickListener(this);
        // Inside MainActivity the back button is hidden; in other hosts its click goes through
        // onClick() to the host activity.
        if (getActivity() instanceof MainActivity) {
            v.findViewById(R.id.backBtn).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.backBtn).setOnClickListener(this);
        }

        mSelectAllBtn = (CheckBox)v.findViewById(R.id.selectAllBtn);
        mSelectAllBtn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Skipped when a panel listener set select-all to match the panels, because the
                // panels already hold that state.
                if (mIsRelateAll) {
                    for (int i = 0; i < mItemPanel.getChildCount(); i++) {
                        LinearLayout layout = (LinearLayout)mItemPanel.getChildAt(i);
                        CheckBox checkBox = (CheckBox)layout.findViewById(R.id.activityName);
                        checkBox.setChecked(isChecked);
                    }
                    // The loop has already set the mirrored panel, so the header listener writes
                    // back an unchanged value and nothing further fires.
                    if (mCurrentPanel != null) {
                        mCurrentName.setChecked(isChecked);
                    }
                }
                mIsRelateAll = true;
            }
        });
        mCurrentInfo = (LinearLayout)v.findViewById(R.id.currentInfo);
        mCurrentRule = (TextView)v.findViewById(R.id.currentRule);
        mCurrentRule.setOnClickListener(this);
        mCurrentName = (CheckBox)v.findViewById(R.id.currentName);
        // Ticking the header checkbox acts exactly like ticking the mirrored panel's own checkbox.
        mCurrentName.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (mCurrentPanel != null) {
                    CheckBox checkBox = (CheckBox)mCurrentPanel.findViewById(R.id.activityName);
                    checkBox.setChecked(isChecked);
                }
            }
        });
        mActionBar = (RelativeLayout)v.findViewById(R.id.actionbarLayout);
        mNoInfoPanel = (LinearLayout)v.findViewById(R.id.noInfo);
        mTotalTv = (TextView)v.findViewById(R.id.total);
        mItemPanel = (LinearLayout)v.findViewById(R.id.itemPanels);
        mCreateBtn = (TextView)v.findViewById(R.id.createBtn);
        mCreateBtn.setOnClickListener(this);
        mEditBtn = (TextView)v.findViewById(R.id.editBtn);
        mEditBtn.setOnClickListener(this);
        mBatchCollectBtn = (TextView)v.findViewById(R.id.batchCollectBtn);
        mBatchCollectBtn.setOnClickListener(this);
        mBatchDelBtn = (TextView)v.findViewById(R.id.batchDelBtn);
        mBatchDelBtn.setOnClickListener(this);
        mScrollView = (PullToRefreshScrollView)v.findViewById(R.id.itemScrollView);
        mScrollView.setOnRefreshListener(new OnRefreshListener2<SpecialScrollView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<SpecialScrollView> refreshView) {
                // Pull-down reloads the whole cart; pull-up is left empty, so there is no paging.
                refresh(v);
            }
            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<SpecialScrollView> refreshView) {
            }
        });
        mScrollView.setOnScrollChangedListener(new OnScrollChangedListener(){
            @Override
            public void onScrollChanged(SpecialScrollView refreshView,
                    int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Panels are checked top to bottom, and the last one whose screen top lies above
                // the header's height becomes the header subject. For example, with a header 80 px
                // high and panel tops at -300, 40 and 500, the second panel is chosen and the loop
                // stops at the third.
                if (scrollY != 0) {
                    int height = mCurrentInfo.getMeasuredHeight();
                    int[] locations = new int[2];
                    for (int i = 0; i < mItemPanel.getChildCount(); i++) {
                        LinearLayout layout = (LinearLayout)mItemPanel.getChildAt(i);
                        layout.getLocationOnScreen(locations);
                        if (locations[1] < height) {
                            mCurrentPanel = layout;
                            CheckBox cb = (CheckBox)layout.findViewById(R.id.activityName);
                            mCurrentName.setText(cb.getText());
                            TextView tv = (TextView)layout.findViewById(R.id.activityInfo);
                            mCurrentRule.setText(tv.getText());
                            mCurrentRule.setVisibility(tv.getVisibility());
                            mCurrentInfo.setVisibility(View.VISIBLE);
                            CheckBox checkBox = (CheckBox)mCurrentPanel.findViewById(R.id.activityName);
                            // Only a real difference is copied, because setChecked on the header
                            // box fires its listener, which writes the value back to the panel.
                            if (checkBox.isChecked() != mCurrentName.isChecked()) {
                                mCurrentName.setChecked(checkBox.isChecked());
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    mCurrentInfo.setVisibility(View.GONE);
                }
            }
        });

        mInflater = LayoutInflater.from(v.getContext());
        // Cascading from panel to rows is on by default; only a row click turns it off for one
        // change.
        mCascadeChild = true;
        // The footer shows a zero amount and a zero count until cal() first runs.
        mTotalTv.setText(getString(R.string.total, getString(R.string.amount_format, 0D)));
        mCreateBtn.setText(getString(R.string.balance, 0));
        // True when no panels have been built yet, so the first load shows a wait dialog.
        mIsInit = mItemPanel.getChildCount() == 0;
        mIsRelateAll = true;
        // Used by edit() to hide the soft keyboard when leaving edit mode.
        mInputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onResume() {
        // The empty-state panel stays visible until loaded data hides it.
        mNoInfoPanel.setVisibility(View.VISIBLE);
        // Set so the refresh after a resume shows the wait dialog again.
        mIsInit = true;
        super.onResume();
    }

    @Override
    protected void refresh(final View v) {
        // With the finish text in place, edit() reads the mode as not editing. Every reload
        // therefore ends in checkout mode, with the edit text on the button and the footer
        // recalculated.
        mEditBtn.setText(getString(R.string.finish));
        mSelectedItems = new JSONObject();
        // If select-all was checked, this also unchecks every panel still on screen and their
        // rows, and those row listeners then write into the fresh selection map.
        mSelectAllBtn.setChecked(false);
        edit();
        BaseTask task = new BaseTask(v.getContext()) {
            @Override
            protected Req getRequest() throws JSONException {
                return new Req("https://www.shop.example/app/cart/list.jhtml");
            }
            @Override
            protected void dealJsonObject(JSONObject jObj) throws JSONException {
                mScrollView.onRefreshComplete();
                mItemPanel.removeAllViewsInLayout();
                mItemPanel.removeAllViews();
                // The header showed a panel that is gone now; the next scroll picks a new one.
                mCurrentPanel = null;
                mCurrentInfo.setVisibility(View.GONE);
                // promotionRules arrives as a JSON string and is parsed here. It maps each
                // promotion key to an array of rule objects.
                final JSONObject promotionRules = new JSONObject(jObj.getString("promotionRules"));
                // Maps promotion key to activity id to activity data; loadPanel() builds one panel
                // per inner entry.
                final JSONObject cartItemMap = jObj.getJSONObject("cartItemMap");
                if (cartItemMap.length() > 0) {
                    mEditBtn.setVisibility(View.VISIBLE);
                    mNoInfoPanel.setVisibility(View.GONE);
                    Iterator<String> it = cartItemMap.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        final JSONObject map = cartItemMap.getJSONObject(key);
                        Iterator<String> i = map.keys();
                        while (i.hasNext()) {
                            final String id = i.next();
                            // An activity whose key has no rule array gets null, so its info line
                            // stays hidden and calSub() leaves it empty.
                            if (promotionRules.has(key)) {
                                loadPanel(id, map.getJSONObject(id), promotionRules.getJSONArray(key), key);
                            } else {
                                loadPanel(id, map.getJSONObject(id), null, key);
                            }
                        }
                    }
                } else {
                    mNoInfoPanel.setVisibility(View.VISIBLE);
                    mEditBtn.setVisibility(View.GONE);
                }
            }
        };
        // Only the first load after init or resume shows a wait dialog; pull-to-refresh loads show
        // only the pull indicator.
        if (mIsInit) {
            task.setDialog(HpApi.getInstance().waitDialog(v.getContext()));
            mIsInit = false;
        }
        task.execute();
    }

    /**
     * Builds one activity panel: one row per entry of data's list, each with a quantity editor,
     * delete button, goods link and checkbox, then the panel checkbox wired to its rows and the
     * first promotion text. id is the activity id and the first-level key in mSelectedItems. rule
     * is the rule array for key, or null.
     */
    private void loadPanel(final String id, final JSONObject data, final JSONArray rule, final String key) {
        final View view = mInflater.inflate(R.layout.cart_item_panel, null);
        final CheckBox nameCb = (CheckBox)view.findViewById(R.id.activityName);
        try {
            nameCb.setText(data.getString("activityName"));
            if (rule != null) {
                view.findViewById(R.id.activityInfo).setVisibility(View.VISIBLE);
            }
            final LinearLayout listView = (LinearLayout)view.findViewById(R.id.itemList);
            final TextView activityInfo = (TextView)view.findViewById(R.id.activityInfo);
            final JSONArray list = data.getJSONArray("list");
            // Row checkboxes of this panel, used by the panel checkbox to cascade down and by each
            // row click to test whether all rows are checked.
            final List<CheckBox> subItems = new ArrayList<CheckBox>();
            for (int i = 0; i < list.length(); i++) {
                final View itemView = mInflater.inflate(R.layout.cart_item, null);
                final JSONObject item = list.getJSONObject(i);
                final JSONObject goods = item.getJSONObject("goods");
                final CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.selectBox);
                TextView tv = (TextView)itemView.findViewById(R.id.name);
                tv.setText(goods.getString("name"));
                tv = (TextView)itemView.findViewById(R.id.manufacturer);
                tv.setText(goods.getString("manufacturer"));
                tv = (TextView)itemView.findViewById(R.id.code);
                tv.setText(goods.getString("code"));
                tv = (TextView)itemView.findViewById(R.id.spec);
                tv.setText(goods.getString("spec"));
                final TextView priceTv = (TextView)itemView.findViewById(R.id.price);
                priceTv.setText(getString(R.string.amount_format, item.getDouble("price")));
                final TextView quantityTv = (TextView)itemView.findViewById(R.id.quantity);
                quantityTv.setText("X" + item.getInt("quantity"));
                final NumTextView quantityEdit = (NumTextView)itemView.findViewById(R.id.quantityEdit);
                quantityEdit.setValue(item.getInt("quantity"));
                quantityEdit.setOnTextChangeListener(new OnTextChangeListener(){
                    @Override
                    public void onTextChange(View view, final String text, final String oldText) {
                        // Updates are sent only in edit mode. Comparing with the quantity stored
                        // in the item skips requests when the editor shows the quantity the server
                        // last confirmed.
                        if (mIsEdit) {
                            final NumTextView ntv = (NumTextView)view;
                            try {
                                if (ntv.getValue() != item.getInt("quantity")) {
                                    // On success the row text and the shared item JSON take the
                                    // new quantity and the price returned by the server. The
                                    // footer is not recomputed here; edit() runs cal() when edit
                                    // mode ends.
                                    new CartTask(view.getContext(), true) {
                                        @Override
                                        protected void dealJsonObject(JSONObject jObj) throws JSONException {
                                            quantityTv.setText("X" + text);
                                            item.put("quantity", ntv.getValue());
                                            item.put("price", jObj.getDouble("price"));
                                            priceTv.setText(getString(R.string.amount_format, jObj.getDouble("price")));
                                            // The panel's promotion text is recomputed only when
                                            // this activity already has a selection entry.
                                            if (mSelectedItems.has(id)) {
                                                calSub(activityInfo, rule, mSelectedItems.getJSONObject(id), key);
                                            }
                                            // An ERROR type still reaches this method with a
                                            // price. Its first tip is shown, prefixed with the
                                            // goods name in 【】 unless the tip already contains the
                                            // name.
                                            if (jObj.getString("type").equals("ERROR")) {
                                                String tip = jObj.getJSONArray("tip").getString(0);
                                                String name = goods.getString("name");
                                                if (!tip.contains(name)) {
                                                    tip  = "【" + name + "】" + tip;
                                                }
                                                HpApi.getInstance().toast(priceTv.getContext(), tip, Toast.LENGTH_SHORT);
                                            }
                                        }
                                        @Override
                                        protected boolean dealError(String error) {
                                            // On a failed request the editor goes back to the
                                            // previous text, which must parse as an integer.
                                            ntv.reset(Integer.valueOf(oldText));
                                            return super.dealError(error);
                                        }
                                    }.execute(1, item.getLong("id"), text);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                TextView delBtn = (TextView)itemView.findViewById(R.id.delBtn);
                delBtn.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(final View v) {
                        DialogUtils.confirm(v.getContext(),
                                R.string.confirm_delete_cart_item, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            new CartTask(v.getContext()) {
                                                @Override
                                                protected void dealJsonObject(JSONObject jObj) throws JSONException {
                                                    // The checked-change listener is detached first, so
                                                    // a later setChecked on this removed box cannot
                                                    // change mSelectedItems.
                                                    checkBox.setOnCheckedChangeListener(null);
                                                    listView.removeView(itemView);
                                                    // The deleted row leaves the selection and the panel
                                                    // text is recomputed without it.
                                                    if (mSelectedItems.has(id)) {
                                                        JSONObject activityObj = mSelectedItems.getJSONObject(id);
                                                        activityObj.remove("" + item.getLong("id"));
                                                        calSub(activityInfo, rule, mSelectedItems.getJSONObject(id), key);
                                                    }
                                                    // A panel disappears with its last row, and the
                                                    // empty-state panel returns when no panels remain.
                                                    if (listView.getChildCount() == 0) {
                                                        mItemPanel.removeView(view);
                                                    }
                                                    if (mItemPanel.getChildCount() == 0) {
                                                        mNoInfoPanel.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }.execute(2, item.getLong("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, null);

                    }
                });
                listView.addView(itemView);
                itemView.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        final String editText = getString(R.string.edit);
                        // Opening the goods page is allowed only outside edit mode, which is read
                        // from the edit button's text.
                        final boolean canRedirect = editText.equals(mEditBtn.getText().toString());
                        if (canRedirect) {
                            try {
                                HpApi.dealUrl(v.getContext(), "goods:" + goods.getLong("id"));
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the panel checkbox to true only when every row is checked. The flag
                        // stops the panel listener from pushing that state back to the rows. For
                        // example, with row A checked, clicking row B on checks the panel;
                        // clicking A off afterwards unchecks it while B stays checked.
                        mCascadeChild = false;
                        CheckBox cb = (CheckBox)v;
                        boolean checked = false;
                        if (cb.isChecked()) {
                            checked = true;
                            for (CheckBox item : subItems) {
                                if (!item.isChecked()) {
                                    checked = false;
                                }
                            }
                        }

                        CheckBox currentCb;
                        // Three levels up from the row checkbox is the panel layout; this depends
                        // on the nesting in the row and panel layouts.
                        LinearLayout layout = (LinearLayout)v.getParent().getParent().getParent();
                        // When this panel is under the sticky header, the header checkbox is
                        // changed instead, and its listener then sets the panel checkbox.
                        if (mCurrentPanel != null && layout.equals(mCurrentPanel)) {
                            currentCb = mCurrentName;
                        } else {
                            currentCb = (CheckBox)layout.findViewById(R.id.activityName);
                        }

                        // When the state does not change, no panel listener fires to reset the
                        // flag, so it is reset here.
                        if (currentCb.isChecked() == checked) {
                            mCascadeChild = true;
                        } else {
                            currentCb.setChecked(checked);
                        }
                    }
                });
                checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            final Long itemId = item.getLong("id");
                            // The panel's rule array is stored into the item JSON, so the selected
                            // entry carries it too.
                            if (rule != null) item.put("rule", rule);
                            // An activity entry is created the first time any of its rows changes;
                            // unchecking can leave it empty rather than removed.
                            if (!mSelectedItems.has(id)) {
                                mSelectedItems.put(id, new JSONObject());
                            }
                            JSONObject activityObj = mSelectedItems.getJSONObject(id);
                            if (isChecked) {
                                activityObj.put(itemId.toString(), item);
                            } else {
                                activityObj.remove(itemId.toString());
                            }
                            // The panel's promotion text goes first, then the footer total and
                            // count over all activities.
                            calSub(activityInfo, rule, activityObj, key);
                            cal();
                        } catch (JSONException e) {}
                    }
                });
                subItems.add(checkBox);
            }

            // Sync the panel checkbox with the state of its items
            for(CheckBox cb : subItems) {
                // The panel checkbox listener is not attached yet, so this pass sets only the
                // panel checkbox and neither cascades to rows nor touches select-all. With an
                // empty list the loop does nothing.
                cb.callOnClick();
            }

            nameCb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Skipped for one change after a row click, so a partial selection is not
                    // overwritten.
                    if (mCascadeChild) {
                        for (CheckBox checkBox : subItems) {
                            checkBox.setChecked(isChecked);
                        }
                    }
                    mCascadeChild = true;
                    // Checking a panel checks select-all only when every panel in mItemPanel is
                    // checked, returning early at the first unchecked one. Unchecking any panel
                    // always unchecks select-all. mIsRelateAll is cleared first so select-all does
                    // not cascade back down.
                    if (mSelectAllBtn.isChecked() != isChecked) {
                        if (isChecked) {
                            for (int i = 0; i < mItemPanel.getChildCount(); i++) {
                                LinearLayout layout = (LinearLayout)mItemPanel.getChildAt(i);
                                CheckBox cb = (CheckBox)layout.findViewById(R.id.activityName);
                                if (!cb.isChecked()) {
                                    return;
                                }
                            }
                            mIsRelateAll = false;
                            mSelectAllBtn.setChecked(true);
                        } else {
                            mIsRelateAll = false;
                            mSelectAllBtn.setChecked(false);
                        }
                    }
                }
            });

            // Panels with a blank key get no link. The others open the activity's promotion page
            // outside edit mode.
            if (StringUtils.isNotBlank(key)) {
                view.findViewById(R.id.goBtn).setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        final String editText = getString(R.string.edit);
                        final boolean canRedirect = editText.equals(mEditBtn.getText().toString());
                        if (canRedirect) {
                            HpApi.dealUrl(v.getContext(), "promotion:activity-" + id);
                        }
                    }
                });
            }

            // The panel starts with the text for its current selection, or for an empty selection;
            // the latter shows only the next threshold.
            if (mSelectedItems.has(id)) {
                calSub(activityInfo, rule, mSelectedItems.getJSONObject(id), key);
            } else {
                calSub(activityInfo, rule, new JSONObject(), key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The panel is added even when parsing threw, holding the rows built up to that point.
        mItemPanel.addView(view);
    }

    /**
     * For the "hignRebate" key. A rule is met when at least itemCount selected rows each have a
     * subtotal of at least perItemAmount and the selected total reaches totalAmount. For example,
     * subtotals 120 and 200 meet {itemCount 2, perItemAmount 100, totalAmount 300, discountRate
     * 0.05}, giving 5. The text names the met rule with the most items and the unmet rule with the
     * fewest.
     */
    private String calHignRebate(final JSONArray rule, final JSONObject activityObj) throws JSONException {
        String info = "";
        double total = 0;
        List<Double> subTotals = new ArrayList<Double>();

        Iterator<String> it = activityObj.keys();
        while (it.hasNext()) {
            final JSONObject item = activityObj.getJSONObject(it.next());
            // Row subtotal is quantity times unit price; the row count, not the quantity, is
            // compared with itemCount.
            double subTotal = item.getInt("quantity") * item.getDouble("price");
            total += subTotal;
            subTotals.add(subTotal);
        }

        JSONObject currentRule = null;
        JSONObject targetRule = null;
        for (int i = 0; i < rule.length(); i++) {
            JSONObject jObj = rule.getJSONObject(i);

            int itemCount = jObj.getInt("itemCount");
            // Fewer selected rows than itemCount cannot meet the rule, so it goes straight to the
            // target candidates.
            if (activityObj.length() >= itemCount) {
                double perItemAmount = jObj.getInt("perItemAmount");
                int count = 0;
                for (Double subTotal : subTotals) {
                    if (subTotal >= perItemAmount) count++;
                }
                if (count >= itemCount && total >= jObj.getDouble("totalAmount")) {
                    // Among met rules the larger itemCount wins; on equal counts the earlier rule
                    // stays.
                    if (currentRule == null || currentRule.getInt("itemCount") < itemCount)
                    currentRule = jObj;
                    continue;
                }
            }

            // Among unmet rules the smallest itemCount becomes the next target; on ties the
            // earlier rule stays.
            if (targetRule == null) {
                targetRule = jObj;
            } else if (targetRule.getInt("itemCount") > jObj.getInt("itemCount")) {
                targetRule = jObj;
            }
        }

        if (currentRule != null) {
            // discountRate is a fraction shown as a rounded percent, for example 0.12 gives 12.
            info = getString(R.string.high_rebate_info,
                    (int)Math.round(currentRule.getDouble("discountRate") * 100));
        }

        // A line break separates the two messages only when the first one exists.
        if (StringUtils.isNotBlank(info)) {
            info += "\n";
        }

        if (targetRule != null) {
            info += getString(R.string.next_high_rebate_info, targetRule.getInt("itemCount"),
                    targetRule.getDouble("perItemAmount"), targetRule.getDouble("totalAmount"),
                    (int)Math.round(targetRule.getDouble("discountRate") * 100));
        }

        return info;
    }

    /**
     * For spend-threshold keys. It finds the best discount among thresholds the selected total has
     * passed, and the smallest threshold not yet passed. For example, rules 500→20 and 1000→50
     * with a total of 600 give discount 20, then 400 still to spend for 50.
     */
    private String calNormal(final JSONArray rule, final JSONObject activityObj, final String key) throws JSONException {
        String info = "";
        double total = 0;

        Iterator<String> it = activityObj.keys();
        while (it.hasNext()) {
            final JSONObject item = activityObj.getJSONObject(it.next());
            total += item.getInt("quantity") * item.getDouble("price");
        }

        double limit = 0;
        int discount = 0;
        int nextDiscount = 0;
        for (int i = 0; i < rule.length(); i++) {
            JSONObject jObj = rule.getJSONObject(i);
            double totalAmount = jObj.getDouble("totalAmount");
            // A threshold equal to the total counts as not yet passed, so the remaining amount can
            // be 0. With an empty selection every rule is unpassed and the smallest one is chosen.
            if ((limit == 0 || limit > totalAmount) && totalAmount >= total) {
                limit = totalAmount;
                nextDiscount = jObj.getInt("discount");
            } else if (totalAmount < total) {
                int d = jObj.getInt("discount");
                if (d > discount) discount = d;
            }
        }

        // Only the keys "oilcard", "ticketDiscount" and "junketing" produce message text here.
        if (discount > 0) {
            if ("oilcard".equals(key)) {
                info += getString(R.string.oil_card_info, discount);
            } else if ("ticketDiscount".equals(key)) {
                info += getString(R.string.ticket_discount, discount);
            } else if ("junketing".equals(key)) {
                info += getString(R.string.junketing_info, discount);
            }
        }

        if (discount > 0 && limit > 0) {
            info += "\n";
        }

        if (limit > 0) {
            if ("oilcard".equals(key)) {
                // The remaining amount is the next threshold minus the current selected total.
                info += getString(R.string.oil_remain_amount, limit - total, nextDiscount);
            } else if ("ticketDiscount".equals(key)) {
                info += getString(R.string.ticked_remain_amount, limit - total, nextDiscount);
            } else if ("junketing".equals(key)) {
                info += getString(R.string.junketing_remain_amount, limit - total, nextDiscount);
            }
        }

        return info;
    }

    /**
     * Recomputes a panel's promotion text from its selected rows, dispatching on key. It does
     * nothing when the panel has no rules.
     */
    private void calSub(final TextView activityInfo, final JSONArray rule, final JSONObject activityObj, final String key) throws JSONException {
        if (rule != null) {
            String info = "";
            if ("hignRebate".equals(key)) {
                info = calHignRebate(rule, activityObj);
            } else {
                info = calNormal(rule, activityObj, key);
            }
            activityInfo.setText(info);
            if (mCurrentPanel != null) {
                // The header copies the text the mirrored panel now shows, which may differ from
                // the panel just recomputed. The first child of a panel holds the rule text as its
                // second child.
                final TextView tv = (TextView)((LinearLayout)mCurrentPanel.getChildAt(0)).getChildAt(1);
                mCurrentRule.setText(tv.getText());
            }
        }
    }

    /**
     * Sums quantity times price over every selected row of every activity into the footer and
     * counts the rows for the order button. The count rises before each row is read, so an
     * unreadable row still counts but adds nothing.
     */
    private void cal() {
        double total = 0;
        int count = 0;
        Iterator<String> it = mSelectedItems.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                JSONObject activityObj = mSelectedItems.getJSONObject(key);
                Iterator<String> itemIt = activityObj.keys();
                while (itemIt.hasNext()) {
                    count++;
                    try {
                        JSONObject item = activityObj.getJSONObject(itemIt.next());
                        total += item.getInt("quantity") * item.getDouble("price");
                    } catch (JSONException e) {}
                }
            } catch (JSONException e) {}
        }
        mTotalTv.setText(getString(R.string.total, getString(R.string.amount_format, total)));
        mCreateBtn.setText(getString(R.string.balance, count));
    }

    /**
     * Toggles the mode based on the edit button's text: the edit text enters edit mode, any other
     * text leaves it. Edit mode shows the batch buttons and per-row editors; checkout mode shows
     * the total and order button.
     */
    private void edit() {
        final String editText = getString(R.string.edit);
        final String finishText = getString(R.string.finish);
        mIsEdit = editText.equals(mEditBtn.getText().toString());
        if (mIsEdit) {
            mBatchDelBtn.setVisibility(View.VISIBLE);
            mBatchCollectBtn.setVisibility(View.VISIBLE);
            mTotalTv.setVisibility(View.GONE);
            mCreateBtn.setVisibility(View.GONE);
            mEditBtn.setText(finishText);
        } else {
            mBatchDelBtn.setVisibility(View.GONE);
            mBatchCollectBtn.setVisibility(View.GONE);
            mTotalTv.setVisibility(View.VISIBLE);
            mCreateBtn.setVisibility(View.VISIBLE);
            mEditBtn.setText(editText);
            // Leaving edit mode recomputes the footer, which picks up quantity and price changes
            // made while editing, and hides the keyboard.
            cal();
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        mEditBtn.setText((mIsEdit ? finishText : editText));

        // The second child of each panel is its row list, and each row's edit panel follows the
        // mode.
        for (int i = 0; i < mItemPanel.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout)mItemPanel.getChildAt(i);
            LinearLayout itemsLayout = (LinearLayout)layout.getChildAt(1);

            for (int j = 0; j < itemsLayout.getChildCount(); j++) {
                View view = ((RelativeLayout)itemsLayout.getChildAt(j)).findViewById(R.id.editPanel);
                view.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch (id) {
            case R.id.backBtn :
                final BaseActionBarActivity activity = (BaseActionBarActivity)getActivity();
                activity.onClick(v);
                break;
            case R.id.indexBtn :
                HpApi.getInstance().goHome(0);
            break;
            case R.id.goBtn :
                // The header's go button forwards to the mirrored panel's own go button, which has
                // a handler only when that panel's key is not blank.
                mCurrentPanel.findViewById(R.id.goBtn).callOnClick();
                break;
            case R.id.editBtn :
                edit();
                break;
            case R.id.createBtn :
            {
                // The order is built from the cart item ids of every selected row, across all
                // activities.
                final List<String> list = new ArrayList<String>();
                Iterator<String> it = mSelectedItems.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        JSONObject activityObj = mSelectedItems.getJSONObject(key);
                        Iterator<String> itemIt = activityObj.keys();
                        while (itemIt.hasNext()) {
                            list.add(itemIt.next());
                        }
                    } catch (JSONException e) {}
                }
                if (list.size() == 0) {
                    HpApi.getInstance().toast(v.getContext(), R.string.select_buy_goods, Toast.LENGTH_SHORT);
                } else {
                    BaseTask task = new BaseTask(v.getContext()) {
                        @Override
                        protected Req getRequest() throws JSONException {
                            JSONObject jObj = new JSONObject();
                            jObj.put("ids", list.toArray(new String[list.size()]));
                            return new Req("https://www.shop.example/app/order/create.jhtml", jObj);
                        }

                        @Override
                        protected void dealJsonObject(JSONObject jObj) throws JSONException {
                            final String type = jObj.getString("type");
                            // result[0] describes the error. A resultCode of "0" shows its tip; a
                            // non-blank goodsCode also unchecks and scrolls to the offending row.
                            if ("ERROR".equals(type)) {
                                JSONArray array = jObj.getJSONArray("result");
                                JSONObject error = array.getJSONObject(0);
                                if (error.has("resultCode") && "0".equals(error.getString("resultCode"))) {
                                    DialogUtils.info(v.getContext(), error.getString("tip"), null, null);
                                } else if (error.has("goodsCode")) {
                                    if (StringUtils.isNotBlank(error.getString("goodsCode"))) {
                                        DialogUtils.info(v.getContext(), error.getJSONArray("tip").getString(0), null, null);
                                        String code = error.getString("goodsCode");
                                        // Rows are matched on their code text. The inner break
                                        // stops at the first match in each panel, so a matching
                                        // row is handled in each panel.
                                        for (int i = 0; i < mItemPanel.getChildCount(); i++) {
                                            LinearLayout layout = (LinearLayout)mItemPanel.getChildAt(i);
                                            LinearLayout itemsLayout = (LinearLayout)layout.getChildAt(1);

                                            for (int j = 0; j < itemsLayout.getChildCount(); j++) {
                                                final RelativeLayout rl = (RelativeLayout)itemsLayout.getChildAt(j);
                                                TextView view = (TextView)rl.findViewById(R.id.code);
                                                final String value = view.getText().toString().trim();

                                                if (code.equals(value)) {
                                                    final CheckBox checkBox = (CheckBox)rl.findViewById(R.id.selectBox);
                                                    // Unchecking and then simulating a click removes the
                                                    // row from the selection and resyncs its panel
                                                    // checkbox.
                                                    checkBox.setChecked(false);
                                                    checkBox.callOnClick();
                                                    mScrollView.scrollBy((int)rl.getX(), (int)rl.getY());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // On success the selection is cleared and the order confirmation
                                // screen opens with the returned order number.
                                mSelectedItems = new JSONObject();
                                final String orderNo = jObj.getString("orderNo");
                                HpApi.dealUrl(v.getContext(), "confirm:" + orderNo);
                            }
                        }
                    };
                    task.setDialog(HpApi.getInstance().waitDialog(v.getContext()));
                    task.execute();
                }
                break;
            }
            case R.id.batchCollectBtn :
            {
                // Favourites use the goods ids inside each selected item, not the cart item ids.
                final List<Long> idList = new ArrayList<Long>();
                Iterator<String> it = mSelectedItems.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        JSONObject activityObj = mSelectedItems.getJSONObject(key);
                        Iterator<String> itemIt = activityObj.keys();
                        while (itemIt.hasNext()) {
                            idList.add(activityObj.getJSONObject(itemIt.next()).getJSONObject("goods").getLong("id"));
                        }
                    } catch (JSONException e) {}
                }
                if (idList.size() == 0) {
                    HpApi.getInstance().toast(v.getContext(), R.string.select_collect_goods, Toast.LENGTH_SHORT);
                } else {
                    new CollectTask(v.getContext()).execute(
                            idList.toArray(new Long[idList.size()]), null);
                }
                break;
            }
            case R.id.batchDelBtn :
            {
                final List<String> itemList = new ArrayList<String>();
                Iterator<String> it = mSelectedItems.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        JSONObject activityObj = mSelectedItems.getJSONObject(key);
                        Iterator<String> itemIt = activityObj.keys();
                        while (itemIt.hasNext()) {
                            itemList.add(itemIt.next());
                        }
                    } catch (JSONException e) {}
                }
                if (itemList.size() == 0) {
                    HpApi.getInstance().toast(v.getContext(), R.string.select_del_goods, Toast.LENGTH_SHORT);
                } else {
                    DialogUtils.confirm(v.getContext(),
                            R.string.confirm_delete_select_cart_item, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new CartTask(v.getContext()) {
                                        @Override
                                        protected void dealJsonObject(JSONObject jObj) throws JSONException {
                                            HpApi.getInstance().toast(v.getContext(), R.string.operate_success, Toast.LENGTH_SHORT);
                                            for (int i = 0; i < mItemPanel.getChildCount(); i++) {
                                                LinearLayout layout = (LinearLayout)mItemPanel.getChildAt(i);
                                                LinearLayout itemsLayout = (LinearLayout)layout.getChildAt(1);

                                                for (int j = 0; j < itemsLayout.getChildCount(); j++) {
                                                    RelativeLayout rl = (RelativeLayout)itemsLayout.getChildAt(j);
                                                    // Each row's checkbox is taken as its second child,
                                                    // so this depends on the row layout.
                                                    CheckBox cb = (CheckBox)rl.getChildAt(1);
                                                    if (cb.isChecked()) {
                                                        cb.setOnCheckedChangeListener(null);
                                                        itemsLayout.removeView(rl);
                                                        // Removal shifts later rows down one index, so j is
                                                        // stepped back. For rows [A checked, B checked, C],
                                                        // A and then B are removed at index 0, and C stays.
                                                        j--;
                                                    }
                                                }
                                                if (itemsLayout.getChildCount() == 0) {
                                                    mItemPanel.removeView(layout);
                                                    // Stepping i back has the same effect for panels
                                                    // emptied by the removal.
                                                    i--;
                                                }
                                            }
                                            if (mItemPanel.getChildCount() == 0) {
                                                mEditBtn.setVisibility(View.GONE);
                                                mNoInfoPanel.setVisibility(View.VISIBLE);
                                            }
                                            // Every selected row is gone, so the selection starts
                                            // over empty.
                                            mSelectedItems = new JSONObject();
                                        }
                                    }.execute(2, itemList.toArray(new String[itemList.size()]));
                                }
                            }, null);
                }
                break;
            }
        }
    }

}
