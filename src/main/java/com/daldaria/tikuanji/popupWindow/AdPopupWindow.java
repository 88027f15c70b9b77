/*
 * Shows a full-screen popup that displays one string from a list. The user can step through the
 * list, copy the shown text to the clipboard, or tap either of two blank areas to close. The
 * position in the list is the static index, so every instance shares it and it survives between
 * popups, reopening on the last entry shown.
 */
package com.daldaria.tikuanji.popupWindow;

import android.app.Activity;
import android.app.Service;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaria.tikuanji.R;

import java.util.List;

/** 推广语弹出框 */
public class AdPopupWindow extends PopupWindow implements OnClickListener {

	// 用于Java代码导入xml文件描述某个view视图
	private LayoutInflater inflater;

	private View view;

	private List<String> ads;

	// 消息视图中的子控件
	private Button copy_ad;
	private TextView ad_txt;
	private TextView change_one;
	private View kong1;
	private View kong2;

	private Activity activity;

	/** 标记, 用于展示当前推广语 */
	public static int index = 0;

	/**
	 * ads must hold at least one item: an index past the end is reset to 0, but get(0) on an empty
	 * list throws.
	 */
	public AdPopupWindow(final Activity activity, List<String> ads) {
		this.activity = activity;
		this.ads = ads;

		/**
		 * 初始化布局
		 */
		inflater = LayoutInflater.from(activity);
		view = inflater.inflate(R.layout.ad_xml, null, false);

		// 设置显示的view
		this.setContentView(view);

		// 设置PopupWindow的宽度
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置PopupWindow的高度
		this.setHeight(LayoutParams.MATCH_PARENT);

		// 初始化控件
		copy_ad = (Button) view.findViewById(R.id.copy_ad);
		ad_txt = (TextView) view.findViewById(R.id.ad_txt);
		change_one = (TextView) view.findViewById(R.id.change_one);
		kong1 = view.findViewById(R.id.kong1);
		kong2 = view.findViewById(R.id.kong2);

		copy_ad.setOnClickListener(this);
		change_one.setOnClickListener(this);
		kong1.setOnClickListener(this);
		kong2.setOnClickListener(this);
		
		if (index >= ads.size()) {
			index = 0;
		}
		ad_txt.setText(ads.get(index));
		
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.change_one:// 换一条
			// Wraps around: with 3 ads, index goes 0, 1, 2 and then back to 0.
			if (index < ads.size()-1) {
				index++;
			}else {
				index = 0;
			}
			ad_txt.setText(ads.get(index));
			break;
		case R.id.copy_ad:// 复制成功
			if (isShowing()) {
				dismiss();
			}
			// Copies exactly what ad_txt shows, so tapping change_one before copying changes what
			// lands on the clipboard.
			ClipboardManager cm = (ClipboardManager)activity.getSystemService(Service.CLIPBOARD_SERVICE);  
			cm.setText(ad_txt.getText().toString());
			Toast.makeText(activity, "复制成功!", Toast.LENGTH_LONG).show();
			break;
		case R.id.kong1:// 消失
			if (isShowing()) {
				dismiss();
			}
			break;
		case R.id.kong2:// 消失
			if (isShowing()) {
				dismiss();
			}
			break;
		}

	}

}
