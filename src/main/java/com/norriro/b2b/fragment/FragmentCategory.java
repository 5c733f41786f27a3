/*
 * Shows the top-level product categories in an expandable list. Tapping a child entry opens the
 * product list for that category.
 */
package com.norriro.b2b.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.adapter.CategoryAdapter;
import com.norriro.b2b.task.CategoryTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCategory extends BaseFragment {
	
	private ExpandableListView mListView;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_category;
	}

	@Override
	protected void init(View v) {
		v.findViewById(R.id.searchBtn).setOnClickListener(this);
		mListView = (ExpandableListView) v.findViewById(R.id.cteList);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The link is built from the row id the adapter reports for the child, for example
				// "list:cat-42" for id 42. Returning true marks the click as handled.
				HpApi.dealUrl(v.getContext(), "list:cat-"+id);
				return true;
			}
		});
	}

	@Override
	protected void refresh(final View v) {
		// Loading happens only while no adapter is set, so the task runs until its first success.
		if (mListView.getAdapter() == null) {
			JSONObject cateParams = new JSONObject();
			try {
				// Asks only for top-level categories. The adapter gets the returned array as is.
				cateParams.put("isTop", true);
				CategoryTask cateTask = new CategoryTask(v.getContext()) {
					
					@Override
					protected void dealJsonArray(JSONArray jArr) throws JSONException {
						mListView.setAdapter(new CategoryAdapter(v.getContext(), jArr));
					}
				};
				
				cateTask.execute(cateParams);
			} catch (JSONException e) {
				//ignore
			}
		}
	}

}
