/*
 * Shows the category tree in an ExpandableListView, loaded once in initView from getCateList(true,
 * null). A child click opens "list:cat-<id>" through HpApi.dealUrl, and the search button starts
 * SearchActivity.
 */
package com.norriro.rxjava.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.SearchActivity;
import com.norriro.rxjava.adapter.CategoryAdapter;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.GoodsService;

import org.json.JSONArray;

public class CategoryFragment extends BaseFragment implements View.OnClickListener {

	@BindView(R.id.cteList)
	ExpandableListView mListView;

	@Override
	@OnClick({R.id.searchBtn})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.searchBtn:
				startActivity(new Intent(getContext(), SearchActivity.class));
				break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_category;
	}

	@Override
	public void initView() throws Exception {
		// Uses the id the adapter reports for the clicked child, and returns true to mark the
		// click as handled.
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				HpApi.dealUrl(v.getContext(), "list:cat-" + id);

				return true;
			}
		});

		GoodsService goodsService = HpApi.getInstance().getService(GoodsService.class);
		HpApi.subscribe(this, goodsService.getCateList(true, null), new BaseObserver<JSONArray>() {

			@Override
			protected Context getContext() {
				return CategoryFragment.this.getContext();
			}

			@Override
			public void deal(JSONArray jsonArray) {
				// The adapter is created only when the response arrives, so the list stays empty
				// until then; the null check skips a response that arrives once the view is no
				// longer bound.
				if(mListView != null) {
					mListView.setAdapter(new CategoryAdapter(getContext(), jsonArray, CategoryFragment.this));
				}
			}
		});
	}
}
