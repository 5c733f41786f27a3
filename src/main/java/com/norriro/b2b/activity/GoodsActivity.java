/*
 * Shows one product from the JSON passed in the "info" extra, with two tabs that swap fragments
 * and a bottom bar for collecting, opening the cart, adding to cart or registering a stock notice.
 * onCreate must parse the id and stock before any click is handled, because onClick reads mId and
 * mInfo. A parse failure shows an error toast and closes the screen.
 */
package com.norriro.b2b.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.fragment.BaseFragment;
import com.norriro.b2b.fragment.FragmentGoods;
import com.norriro.b2b.fragment.FragmentIntroduction;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.task.CollectTask;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.view.CartAddPopupWindow;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsActivity extends BaseActionBarActivity {
	private RelativeLayout mMainView;
	/**
	 * The parsed product, handed whole to the add-to-cart popup.
	 */
	private JSONObject mInfo;
	/**
	 * The product id sent by the collect and stock-notice requests.
	 */
	private long mId;
	private ImageView mCollectBtn;

	@Override
	protected int getTopLayout() {
		return R.layout.top_goods;
	}

	@Override
	protected Integer getMenuLayout() {
		return R.layout.menu_default;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods);
		mMainView = (RelativeLayout) findViewById(R.id.main);
		mCollectBtn = (ImageView) findViewById(R.id.collectBtn);
		mCollectBtn.setOnClickListener(this);
		findViewById(R.id.cartBtn).setOnClickListener(this);
		findViewById(R.id.addCartBtn).setOnClickListener(this);
		findViewById(R.id.noticeBtn).setOnClickListener(this);

		try {
			// If the extra does not parse or lacks the id or stock, the screen says so and closes.
			mInfo = new JSONObject(getIntent().getStringExtra("info"));
			mId = mInfo.getLong("id");

			// Both fragments get the same extras and are created once, so switching tabs reuses
			// these instances.
			final FragmentGoods fragmentGoods = new FragmentGoods();
			fragmentGoods.setArguments(getIntent().getExtras());
			final FragmentIntroduction fragmentIntroduction = new FragmentIntroduction();
			fragmentIntroduction.setArguments(getIntent().getExtras());
			replaceFragment(fragmentGoods);
			// The colors are resolved once and captured by the tab listener.
			final int white = getResources().getColor(R.color.white);
			final int blue = getResources().getColor(R.color.blue);
			final RadioGroup.OnCheckedChangeListener l = new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Every child is cast to RadioButton, so the group must hold only radio
					// buttons. The checked one turns blue and the rest turn white.
					for (int i = 0; i < group.getChildCount(); i++) {
						RadioButton tempButton = (RadioButton) group
								.getChildAt(i);
						if (tempButton.getId() == checkedId) {
							tempButton.setTextColor(blue);
						} else {
							tempButton.setTextColor(white);
						}
					}
					if (checkedId == R.id.goods) {
						replaceFragment(fragmentGoods);
					} else {
						replaceFragment(fragmentIntroduction);
					}
				}
			};

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
			radioGroup.setOnCheckedChangeListener(l);

			// Zero or negative stock replaces add-to-cart with the stock-notice button.
			if (mInfo.getInt("stock") <= 0) {
				findViewById(R.id.addCartBtn).setVisibility(View.GONE);
				findViewById(R.id.noticeBtn).setVisibility(View.VISIBLE);
			}
			// hasCollected must be present and non-blank. getBoolean throws on a value other than
			// true or false, which lands in the catch and closes the screen.
			if (mInfo.has("hasCollected")
					&& StringUtils.isNotBlank(mInfo.getString("hasCollected"))
					&& mInfo.getBoolean("hasCollected")) {
				mCollectBtn.setImageResource(R.drawable.collected);
			}
		} catch (JSONException e) {
			HpApi.getInstance().toast(this, R.string.systemError, Toast.LENGTH_SHORT);
			finish();
		}
	}

	/**
	 * Every call, including the first one from onCreate, pushes a back-stack entry, so each tab
	 * switch adds one.
	 */
	private void replaceFragment(BaseFragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.mainView, fragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collectBtn:
			// The icon turns to collected only if the task invokes the listener passed here.
			new CollectTask(GoodsActivity.this).execute(mId,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCollectBtn
									.setImageResource(R.drawable.collected);
						}
					});
			break;
		case R.id.cartBtn:
			startActivity(new Intent(v.getContext(), CartActivity.class));
			break;
		case R.id.addCartBtn:
			// The popup is anchored at the bottom center of the main layout with no offset.
			new CartAddPopupWindow(this, mInfo).showAtLocation(mMainView,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.noticeBtn:
			// Posts a JSON body holding only the product id, shows a wait dialog while it runs,
			// and reports success in an info dialog.
			BaseTask noticeTask = new BaseTask(GoodsActivity.this) {
				@Override
				protected Req getRequest() throws JSONException {
					JSONObject jObj = new JSONObject();
					jObj.put("id", mId);
					return new Req(
							"https://www.shop.example/app/stockNotice/register.jhtml",
							jObj);
				}

				@Override
				protected void dealJsonObject(JSONObject jObj)
						throws JSONException {
					DialogUtils.info(GoodsActivity.this, R.string.operate_success, null, null);
				}
			};
			noticeTask.setDialog(HpApi.getInstance().waitDialog(this));
			noticeTask.execute();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key-down goes through the back button's click handling and is reported as handled.
		// Other keys, and the back key's other actions, get default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			onClick(findViewById(R.id.backBtn));
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
