/*
 * Shows the shopping cart in an ExpandableListView, reloading it from OrderService.cart() on every
 * resume and on swipe-to-refresh. The JSON goes into a CartAdapter created in initView, which
 * loadData and every handler depend on. A DataSetObserver on that adapter keeps the select-all
 * box, the total and the item count in step with each change. A scroll listener shows a pinned
 * header for the promotion at the first visible position, with its own checkbox tied to the
 * adapter. The footer buttons switch edit mode, create an order, batch-collect or batch-delete the
 * selected items.
 */
package com.norriro.rxjava.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.adapter.CartAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.OrderService;
import com.norriro.rxjava.util.DialogUtils;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends BaseFragment implements View.OnClickListener {

	@BindView(R.id.list)
	ExpandableListView list;

	@BindView(R.id.swipeLayout)
	SwipeRefreshLayout swipeLayout;

	@BindView(R.id.backBtn)
	ImageView backBtn;

	@BindView(R.id.goBtn)
	ImageView goBtn;

	@BindView(R.id.editBtn)
	ImageView editBtn;

	@BindView(R.id.selectAllBtn)
	CheckBox selectAllBtn;

	@BindView(R.id.batchCollectBtn)
	TextView batchCollectBtn;

	@BindView(R.id.batchDelBtn)
	TextView batchDelBtn;

	@BindView(R.id.total)
	TextView total;

	@BindView(R.id.createBtn)
	TextView createBtn;

	@BindView(R.id.currentInfo)
	LinearLayout currentInfo;

	@BindView(R.id.currentName)
	CheckBox currentName;

	@BindView(R.id.currentRule)
	TextView currentRule;

	@BindView(R.id.noInfo)
	LinearLayout noInfo;

	/**
	 * Holds the cart JSON, the selection and the edit state; it is built once in initView and read
	 * by loadData, the observers and each click case.
	 */
	private CartAdapter mAdapter;

	/**
	 * Kept as a field so the data-set observer can detach and reattach it around its own
	 * setChecked call.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_cart;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	protected void initView() throws Exception {
		if (getActivity() instanceof MainActivity) {
			backBtn.setVisibility(View.GONE);
		} else {
			backBtn.setOnClickListener(this);
		}

		// Select-all passes the box's new state to the adapter's changeAllCheck.
		mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					mAdapter.changeAllCheck(isChecked);
				} catch (JSONException e) {
				}
			}
		};

		// Listener for the pinned header's checkbox: it looks up the promotion at the first
		// visible position, the same one the scroll listener displayed, and checks or unchecks it
		// by id. Nothing happens when no promotion is found there.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final JSONObject promotion = mAdapter.getPromotion(list.getFirstVisiblePosition());
				if (promotion != null) {
					try {
						mAdapter.check(promotion.getString("id"), isChecked);
					} catch (JSONException e) {
					}
				}
			}
		};

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});

		mAdapter = new CartAdapter(getContext(), this);
		// Runs on each adapter change; the select-all listener is removed before setChecked so
		// this programmatic update does not call changeAllCheck and overwrite the user's
		// individual choices.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				try {
					selectAllBtn.setOnCheckedChangeListener(null);
					selectAllBtn.setChecked(mAdapter.isAllCheck());
					selectAllBtn.setOnCheckedChangeListener(mCheckedChangeListener);

					// subtotal supplies "total", formatted with amount_format into the total
					// label, and "count", shown on the create button.
					final JSONObject jObj = mAdapter.subtotal();
					total.setText(getString(R.string.total, getString(R.string.amount_format, jObj.getDouble("total"))));
					createBtn.setText(getString(R.string.balance, jObj.getInt("count")));
				} catch (JSONException e) {
				}
			}
		});
		list.setAdapter(mAdapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// At position 0 the pinned header is hidden; it appears only once the list has
				// scrolled past the first row.
				if (firstVisibleItem > 0) {
					currentInfo.setVisibility(View.VISIBLE);

					final JSONObject promotion = mAdapter.getPromotion(firstVisibleItem);
					// A promotion with a "rule" shows the rule text and the go button; otherwise
					// both are hidden, which is also what onClick checks before opening it.
					if (promotion.has("rule")) {
						currentRule.setVisibility(View.VISIBLE);
						goBtn.setVisibility(View.VISIBLE);

						try {
							currentRule.setText(promotion.getString("rule"));
						} catch (JSONException e) {
						}
					}
					else {
						currentRule.setVisibility(View.GONE);
						goBtn.setVisibility(View.GONE);
					}

					try {
						currentName.setText(promotion.getString("name"));
						// Same detach pattern: setting the header's checked state while scrolling
						// must not call adapter.check.
						currentName.setOnCheckedChangeListener(null);
						currentName.setChecked(mAdapter.isChecked(promotion.getString("id")));
						currentName.setOnCheckedChangeListener(listener);
					} catch (JSONException e) {
					}
				} else {
					currentInfo.setVisibility(View.GONE);
				}
			}
		});

		// Attached here as well so the header checkbox works before the first scroll event.
		currentName.setOnCheckedChangeListener(listener);

		// Placeholder totals of 0.0 and 0 shown until the first response arrives.
		total.setText(getString(R.string.total, getString(R.string.amount_format, 0.0)));
		createBtn.setText(getString(R.string.balance, 0));
	}

	/**
	 * Called from onResume and from swipe refresh; its response replaces the adapter's data each
	 * time.
	 */
	private void loadData() {
		// The spinner is turned off in onComplete, after a response or a failure.
		swipeLayout.setRefreshing(true);

		OrderService orderService = HpApi.getInstance().getService(OrderService.class);
		HpApi.subscribe(this, orderService.cart(), new BaseObserver<JSONObject>() {
			@Override
			protected Context getContext() {
				return CartFragment.this.getContext();
			}

			@Override
			public void deal(JSONObject jsonObject) {
				mAdapter.setData(jsonObject);

				// The null checks on list and swipeLayout guard a response that arrives when the
				// bound views are no longer set; every group is expanded after each load so all
				// items are shown.
				if (list != null) {
					for (int i = 0; i < mAdapter.getGroupCount(); i++) {
						list.expandGroup(i);
					}
				}

				// noInfo is the empty-cart view, shown only when the response yields zero groups.
				if (mAdapter.getGroupCount() > 0) {
					noInfo.setVisibility(View.GONE);
				} else {
					noInfo.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onComplete() {
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(false);
				}
			}
		});
	}

	@Override
	@OnClick ({R.id.backBtn, R.id.editBtn, R.id.createBtn, R.id.batchDelBtn, R.id.batchCollectBtn, R.id.goBtn})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backBtn:
				getActivity().finish();
				break;
			case R.id.goBtn:
				// Opens "promotion:activity-<id>" for the promotion at the first visible position,
				// only when it has a rule.
				final JSONObject promotion = mAdapter.getPromotion(list.getFirstVisiblePosition());
				if (promotion != null && promotion.has("rule")) {
					try {
						HpApi.dealUrl(getContext(), "promotion:activity-" + promotion.getString("id"));
					} catch (JSONException e) {
					}
				}
				break;
			case R.id.editBtn:
				// switchState flips edit mode and returns the new state: edit mode shows the tick
				// icon and the batch buttons, normal mode shows the total and the create button.
				final boolean isEdit = mAdapter.switchState();
				editBtn.setImageResource(isEdit ? R.mipmap.tick : R.mipmap.edit);

				if(isEdit) {
					batchDelBtn.setVisibility(View.VISIBLE);
					batchCollectBtn.setVisibility(View.VISIBLE);
					total.setVisibility(View.GONE);
					createBtn.setVisibility(View.GONE);
				} else {
					batchDelBtn.setVisibility(View.GONE);
					batchCollectBtn.setVisibility(View.GONE);
					total.setVisibility(View.VISIBLE);
					createBtn.setVisibility(View.VISIBLE);
				}

				break;
			case R.id.createBtn:
				try {
					// With no selected ids a toast is shown and onClick returns without sending a
					// request.
					final Long[] ids = mAdapter.getSelectedIds();
					if (ids.length == 0) {
						Toast.makeText(getContext(), R.string.select_buy_goods, Toast.LENGTH_SHORT).show();
						return;
					}

					final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getContext().getString(R.string.creating));
					OrderService orderService = HpApi.getInstance().getService(OrderService.class);
					HpApi.subscribe(this, orderService.create(ids), new BaseObserver<JSONObject>() {
						@Override
						public void deal(final JSONObject jsonObject) {
							try {
								// An "ERROR" reply is read from the first element of "result":
								// resultCode "0" shows its tip as a plain dialog; a non-blank
								// goodsCode is looked up with getPositionByCode so the dialog can
								// name the item with the first tip, and dismissing it scrolls to
								// that item's position. Any other type opens "confirm:<orderNo>".
								String type = jsonObject.getString("type");
								if ("ERROR".equals(type)) {
									JSONObject object = jsonObject.getJSONArray("result").getJSONObject(0);
									if(object.has("resultCode") && "0".equals(object.getString("resultCode"))) {
										DialogUtils.info(getContext(), object.getString("tip"), null, null);
									} else if (object.has("goodsCode") && StringUtils.isNotBlank(object.getString("goodsCode"))) {
										final JSONObject jObj = mAdapter.getPositionByCode(object.getString("goodsCode"));
										DialogUtils.info(getContext(), jObj != null ? getContext().getString(R.string.error_cart_item, jObj.getString("name"), object.getJSONArray("tip").getString(0)) : object.getJSONArray("tip").getString(0), null, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													if (jObj != null) {
														list.smoothScrollToPosition(jObj.getInt("position"));
													}
												} catch (JSONException e) {
												}
											}
										});
									}
								} else {
									String orderNo = jsonObject.getString("orderNo");
									HpApi.dealUrl(getContext(), "confirm:" + orderNo);
								}
							} catch (JSONException e) {
							}
						}

						@Override
						protected Context getContext() {
							return CartFragment.this.getContext();
						}

						@Override
						public void onComplete() {
							progressDialog.dismiss();
						}
					});
				} catch (JSONException e) {
				}
				break;
			case R.id.batchCollectBtn:
				try {
					// Collecting uses getSelectedGoodsIds, while create and delete use
					// getSelectedIds.
					final Long[] ids = mAdapter.getSelectedGoodsIds();
					if (ids.length == 0) {
						Toast.makeText(getContext(), R.string.select_collect_goods, Toast.LENGTH_SHORT).show();
						return;
					}

					DialogUtils.collect(getContext(), this, ids, null);
				} catch (JSONException e) {
				}

				break;
			case R.id.batchDelBtn:
				try {
					final Long[] ids = mAdapter.getSelectedIds();
					if (ids.length == 0) {
						Toast.makeText(getContext(), R.string.select_del_goods, Toast.LENGTH_SHORT).show();
						return;
					}

					// Deletion is sent only after the confirm dialog is accepted; on success a
					// toast is shown and loadData reloads the cart.
					DialogUtils.confirm(getContext(), R.string.confirm_delete_select_cart_item, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getContext().getString(R.string.deleting));
							OrderService orderService = HpApi.getInstance().getService(OrderService.class);
							HpApi.subscribe(CartFragment.this, orderService.delCartItem(ids), new BaseObserver<JSONObject>() {
								@Override
								public void deal(JSONObject jsonObject) {
									Toast.makeText(getContext(), R.string.operate_success, Toast.LENGTH_SHORT).show();
									loadData();
								}

								@Override
								protected Context getContext() {
									return CartFragment.this.getContext();
								}

								@Override
								public void onComplete() {
									progressDialog.dismiss();
								}
							});
						}
					}, null);
				} catch (JSONException e) {
				}
				break;
		}
	}
}
