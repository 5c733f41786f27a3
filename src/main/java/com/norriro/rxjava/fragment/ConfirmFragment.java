/*
 * Shows a read-only grouped list with a pinned text header naming the section at the top of the
 * list. The ConfirmAdapter must be handed in through setAdapter before initView runs, because
 * initView binds it, expands each group and reads group 0 straight away.
 */
package com.norriro.rxjava.fragment;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.BindView;

import com.norriro.rxjava.R;
import com.norriro.rxjava.adapter.ConfirmAdapter;
import com.norriro.rxjava.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmFragment extends BaseFragment {

	@BindView(R.id.list)
	ExpandableListView list;

	@BindView(R.id.currentInfo)
	TextView currentInfo;

	private ConfirmAdapter mAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_confirm;
	}

	@Override
	protected void initView() throws Exception {
		// Returning true consumes group clicks, so the groups, all expanded below, cannot be
		// collapsed.
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		list.setAdapter(mAdapter);
		if(list != null) {
			for(int i = 0; i < mAdapter.getGroupCount(); i++){
				list.expandGroup(i);
			}
		}

		// The header starts with the "name" of group 0.
		JSONObject item = (JSONObject) mAdapter.getGroup(0);
		try {
			currentInfo.setText(item.getString("name"));
		} catch (JSONException e) {
		}

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// A blank title for the first visible position keeps the previous header text.
				String title = mAdapter.getTitle(firstVisibleItem);
				if (StringUtils.isNotBlank(title)) {
					currentInfo.setText(title);
				}
			}
		});

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Must be called before the view is set up; initView uses this adapter directly.
	 */
	public void setAdapter(ConfirmAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}
}
