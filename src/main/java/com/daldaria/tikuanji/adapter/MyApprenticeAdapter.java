/*
 * Fills a list with one row per apprentice, showing avatar, nickname and total income, and reuses
 * row views through a view holder kept in each row's tag. The list reference is stored as given,
 * so changes to it show once the adapter is notified.
 */
package com.daldaria.tikuanji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.bean.MyApprenticeBean;
import com.daldaria.tikuanji.utils.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyApprenticeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<MyApprenticeBean> apprenticeList;
	private Context context;

	public MyApprenticeAdapter(Context context, List<MyApprenticeBean> apprenticeList) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.apprenticeList = apprenticeList;
	}

	@Override
	public int getCount() {
		// A null list yields an empty list view rather than a crash.
		return apprenticeList == null ? 0 : apprenticeList.size();
	}

	@Override
	public Object getItem(int position) {
		return apprenticeList == null ? null : apprenticeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MyHolder myHolder;
		// Child views are looked up once per inflated row and kept in the holder for reuse.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_myapprentice, parent, false);
			myHolder = new MyHolder();
			myHolder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			myHolder.money = (TextView) convertView.findViewById(R.id.money);
			myHolder.name = (TextView) convertView.findViewById(R.id.name);
			myHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			convertView.setTag(myHolder);
		} else {
			myHolder = (MyHolder) convertView.getTag();
		}
		// Income is shown as "总收益：<income>元", e.g. an income of 12.5 gives 总收益：12.5元.
		myHolder.money.setText("总收益：" + apprenticeList.get(position).income + "元");
		myHolder.name.setText(apprenticeList.get(position).nickname);
		// A remote avatar is loaded only for a non-empty URL, with default_avatar passed in the
		// display options.
		if (apprenticeList != null && apprenticeList.get(position) != null 
				&& apprenticeList.get(position).avatar != null && !"".equals(apprenticeList.get(position).avatar)) {
			ImageLoader.getInstance().displayImage(apprenticeList.get(position).avatar, myHolder.avatar, 
					ImageLoaderUtil.getDisplayImageOptions(R.mipmap.default_avatar, 0));
		}else {
			// a reused row may still hold, or still be loading, the previous apprentice's avatar
			ImageLoader.getInstance().cancelDisplayTask(myHolder.avatar);
			myHolder.avatar.setImageDrawable(null);
			myHolder.avatar.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.default_avatar));
		}
		
		return convertView;
	}

	class MyHolder {
		public TextView money;
		public TextView name;
		public LinearLayout layout;
		public ImageView avatar;
	}
}
