/*
 * Base screen for the activities here: it registers itself in HpApi's activity list on create and
 * leaves it on destroy, installs a custom action bar view, and handles shared bar and menu clicks.
 * Subclasses pick the bar layout through getTopLayout and turn on the dropdown menu by returning a
 * layout from getMenuLayout. The bar's views, and later the menu's, get this activity as their
 * click listener, so onClick serves back, search, the menu button and the menu entries that open
 * MainActivity on a tab.
 */
package com.norriro.rxjava.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.trello.rxlifecycle2.components.support.RxFragmentActivity;

public class BaseActivity extends RxFragmentActivity implements OnClickListener {

	private PopupWindow mMenuWin;
	private View mBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is what lets HpApi.finishActivity and finishAllActivity reach this screen.
		HpApi.getInstance().addActivity(this);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			LayoutInflater inflater = getLayoutInflater();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// Inflated without a parent; the action bar layout params below give it its size.
			mBarView = inflater.inflate(getTopLayout(), null);
			// Only views that have no listener of their own are routed to onClick.
			if (mBarView instanceof ViewGroup) setClickListener((ViewGroup) mBarView);
			if (getMenuLayout() != null) {
				View menuBtn = mBarView.findViewById(R.id.menuBtn);
				if (menuBtn != null) menuBtn.setVisibility(View.VISIBLE);
			}
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(mBarView, layout);
			// Pushes the current title into the custom bar's title view through the setTitle
			// override below.
			setTitle(getTitle());
		}
	}

	@Override
	protected void onResume() {
		// Portrait orientation and pan-style keyboard handling are reapplied on every resume,
		// before the superclass resume runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onResume();
		JPushInterface.resumePush(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	protected int getTopLayout() {
		return R.layout.top_default;
	}

	protected Integer getMenuLayout() {
		// null means no menu, and the menu button keeps whatever visibility its layout gives it.
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HpApi.getInstance().removeActivity(this);
	}

	private void setClickListener(ViewGroup view) {
		// Recurses depth first, so nested children get the listener before their parent group; any
		// view that already has a listener keeps it.
		for (int i = 0; i < view.getChildCount(); i++) {
			View sub = view.getChildAt(i);
			if (sub instanceof ViewGroup) {
				setClickListener((ViewGroup) sub);
			}
			if (!sub.hasOnClickListeners()) sub.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.searchTv:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case R.id.menuBtn:
			// The popup is built on the first tap and reused afterwards; being focusable and
			// outside-touchable, it closes when the user taps elsewhere.
			if (mMenuWin == null) {
				View popupView = getLayoutInflater().inflate(getMenuLayout(), null);
				mMenuWin = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mMenuWin.setFocusable(true);
				mMenuWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mMenuWin.setOutsideTouchable(true);
				// Menu entries get this activity as their listener, so when the search, home,
				// activity and category cases below are reached from the popup, mMenuWin is
				// already set.
				setClickListener((ViewGroup) popupView);
			}
			mMenuWin.showAsDropDown(findViewById(R.id.menuBtn));
			break;
		case R.id.search:
			startActivity(new Intent(this, SearchActivity.class));
			mMenuWin.dismiss();
			break;
		case R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab", R.id.home);
			startActivity(intent);
			mMenuWin.dismiss();
			break;
		case R.id.activity:
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("tab", R.id.activity);
			startActivity(intent);
			mMenuWin.dismiss();
			break;
		case R.id.category:
			intent = new Intent(this, MainActivity.class);
			// The category entry selects MainActivity's tab by the cate id, not the category id.
			intent.putExtra("tab", R.id.cate);
			startActivity(intent);
			mMenuWin.dismiss();
			break;
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the bar's title view when the custom bar has one; otherwise the window title
		// is set as usual.
		if (mBarView != null) {
			TextView tv = (TextView) mBarView.findViewById(R.id.title);
			if (tv != null) {
				tv.setText(title);
				return;
			}
		}
		super.setTitle(title);
	}

}
