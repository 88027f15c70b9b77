/*
 * Backs a list view with one text row per tutorial, reusing recycled row views and accepting a
 * null list or null entries.
 */
package com.daldaria.tikuanji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldaria.tikuanji.bean.TutorialDataBean;

import java.util.List;

/** 攻略列表，一行显示一篇攻略的标题 */
public class TutorialAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<TutorialDataBean> tutorialList;

	public TutorialAdapter(Context context, List<TutorialDataBean> tutorialList) {
		inflater = LayoutInflater.from(context);
		this.tutorialList = tutorialList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested from getView.
		return tutorialList == null ? 0 : tutorialList.size();
	}

	@Override
	public Object getItem(int position) {
		return tutorialList == null ? null : tutorialList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row view handed in for reuse is kept; a new platform one-line row is inflated only
		// when none is given, and its text1 view holds the title.
		if (null == convertView) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(android.R.id.text1);
		TutorialDataBean bean = tutorialList.get(position);
		// A null entry shows an empty row instead of failing.
		title.setText(bean == null ? "" : bean.title);
		return convertView;
	}
}
