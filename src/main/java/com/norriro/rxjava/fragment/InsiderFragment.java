/*
 * Shows a contact person's details and lets the user reach them by phone, by mobile or through a
 * chat link. setData stores the JSON before initView fills the views and caches the three
 * reachable values in fields; the call button is made visible only when at least one of them is
 * non-blank. The fragment is the click listener for the call button and for every button of
 * SelectCallPopupWindow. That popup is built on the first tap and lists only the channels that
 * have a value.
 */
package com.norriro.rxjava.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;

import com.norriro.rxjava.R;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONObject;

public class InsiderFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.main)
    LinearLayout main;
    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.phone)
    TextView phone;
    @BindView(R.id.mobile)
    TextView mobile;
    @BindView(R.id.qq)
    TextView qq;
    @BindView(R.id.wx)
    TextView wx;
    @BindView(R.id.call)
    Button call;


    private JSONObject mData;
    /**
     * Created on the first tap of call and reused afterwards, so its buttons reflect mPhone,
     * mMobile and mQQ as they were at that moment.
     */
    private SelectCallPopupWindow mWin;
    /**
     * Each field is set only when its key held a non-blank value and stays null otherwise; the
     * popup and onClick test them with StringUtils.
     */
    private String mPhone, mMobile, mQQ;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_insider;
    }

    @Override
    public void initView() throws Exception {
        getActivity().setTitle(getString(R.string.my_insider));

        if(mData != null){
            boolean showCall = false;

            if(mData.has("name") && StringUtils.isNotBlank(mData.getString("name"))) {
                name.setText(mData.getString("name"));
            }
            if(mData.has("phone") && StringUtils.isNotBlank(mData.getString("phone"))) {
                mPhone = mData.getString("phone");
                phone.setText(mPhone);
                showCall = true;
            }
            if(mData.has("mobile") && StringUtils.isNotBlank(mData.getString("mobile"))) {
                mMobile = mData.getString("mobile");
                mobile.setText(mMobile);
                showCall = true;
            }
            if(mData.has("qq") && StringUtils.isNotBlank(mData.getString("qq"))) {
                mQQ = mData.getString("qq");
                qq.setText(mQQ);
                showCall = true;
            }
            // wx is shown but not cached and does not count toward showCall, so it gets no popup
            // button.
            if(mData.has("wx") && StringUtils.isNotBlank(mData.getString("wx"))) {
                wx.setText(mData.getString("wx"));
            }
            // If no channel is found, the button's visibility and listener stay as the layout
            // defines them.
            if(showCall){
                call.setVisibility(View.VISIBLE);
                call.setOnClickListener(this);
            }
        }
    }

    public void setData(JSONObject data) {
        mData = data;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_phone:
                if(StringUtils.isNotBlank(mPhone)) {
                    // A fixed "0577" prefix is put before the landline number, while the mobile
                    // number below is dialed as given; ACTION_CALL dials without a confirmation
                    // screen and needs the call-phone permission.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0577" + mPhone)));
                }
                // mWin is non-null here because these buttons exist only inside the popup, which
                // is created before it is shown.
                mWin.dismiss();
                break;
            case R.id.btn_mobile:
                if(StringUtils.isNotBlank(mMobile)) {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mMobile)));
                }
                mWin.dismiss();
                break;
            case R.id.btn_qq:
                if(StringUtils.isNotBlank(mQQ)) {
                    try {
                        // The chat link is opened through a view intent built from mQQ; any
                        // exception, such as no app handling the scheme, is swallowed and the tap
                        // does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + mQQ)));
                    } catch (Exception ex) {
                    }
                    mWin.dismiss();
                }
                break;
            case R.id.btn_cancel:
                mWin.dismiss();
                break;
            case R.id.call:
                // This is the same check initView used, so the call button never opens a panel
                // that has only the cancel button.
                if(StringUtils.isNotBlank(mPhone) || StringUtils.isNotBlank(mMobile)
                        || StringUtils.isNotBlank(mQQ)) {
                    if (mWin == null)
                        mWin = new SelectCallPopupWindow(v.getContext(), this);
                    // The panel is anchored to the bottom of main and centered horizontally.
                    mWin.showAtLocation(main, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                break;
        }
    }

    /**
     * A non-static inner class, so its constructor can read the fragment's mPhone, mMobile and mQQ
     * directly.
     */
    class SelectCallPopupWindow extends PopupWindow {
        private View mMenuView;

        public SelectCallPopupWindow(Context context, View.OnClickListener itemsOnClick) {
            super(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mMenuView = inflater.inflate(R.layout.call_panel, null);
            Button phoneBtn = (Button) mMenuView.findViewById(R.id.btn_phone);
            // A channel without a value has its button removed from the layout; only buttons that
            // stay visible get the listener, and cancel is always wired.
            if(StringUtils.isBlank(mPhone)){
                phoneBtn.setVisibility(View.GONE);
            } else {
                phoneBtn.setOnClickListener(itemsOnClick);
            }
            Button mobileBtn = (Button) mMenuView.findViewById(R.id.btn_mobile);
            if(StringUtils.isBlank(mMobile)){
                mobileBtn.setVisibility(View.GONE);
            } else {
                mobileBtn.setOnClickListener(itemsOnClick);
            }
            Button qqBtn = (Button) mMenuView.findViewById(R.id.btn_qq);
            if(StringUtils.isBlank(mQQ)){
                qqBtn.setVisibility(View.GONE);
            } else {
                qqBtn.setOnClickListener(itemsOnClick);
            }
            Button cancelBtn = (Button) mMenuView.findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(itemsOnClick);

            this.setContentView(mMenuView);
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setFocusable(true);
            this.setAnimationStyle(R.style.PopupAnimation);
            ColorDrawable dw = new ColorDrawable(0xb0000000);
            this.setBackgroundDrawable(dw);
            // Dismiss when the touch is released above the panel content
            mMenuView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // With pop_layout's top at 400, releasing at y 150 dismisses the window and
                    // releasing at y 500 does not.
                    int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height) {
                            dismiss();
                        }
                    }
                    // Returning true consumes every touch that reaches the content view, including
                    // touches that do not dismiss.
                    return true;
                }
            });
        }
    }
}
