/*
 * Shows a full-screen popup with four buttons. One opens an app-store listing by package id, one
 * opens a fixed APK download link through ACTION_VIEW, one starts MorePlayActivity_new, and one
 * only closes. Every click dismisses the popup before acting, and changeColor can mark one of the
 * four buttons by text colour.
 */
package com.daldaria.tikuanji.popupWindow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.activity.MorePlayActivity_new;

public class DownUcPopupWindow  extends PopupWindow implements OnClickListener{
	// 用于Java代码导入xml文件描述某个view视图
	private LayoutInflater inflater;
	
	private View view;
	
	// 消息视图中的子控件
		private Button market;
		private Button local;
		private Button more;
		private Button close;
		
		private Activity activity;
		
		/**
		 * All four buttons, including close, share this one listener.
		 */
		public DownUcPopupWindow(Activity activity) {
			this.activity = activity;

			/**
			 * 初始化布局
			 */
			inflater = LayoutInflater.from(activity);
			view = inflater.inflate(R.layout.down_uc_xml, null, false);

			// 设置显示的view
			this.setContentView(view);
			
			// 设置PopupWindow的宽度
			this.setWidth(LayoutParams.MATCH_PARENT);
			// 设置PopupWindow的高度
			this.setHeight(LayoutParams.MATCH_PARENT);
			
			
			market = (Button) view.findViewById(R.id.market);
			local = (Button) view.findViewById(R.id.local);
			more = (Button) view.findViewById(R.id.more);
			close = (Button) view.findViewById(R.id.close);

			market.setOnClickListener(this);
			local.setOnClickListener(this);
			close.setOnClickListener(this);
			more.setOnClickListener(this);
			
		}

		@Override
		public void onClick(View v) {
			
			// Every click dismisses first, so close needs no case of its own in the switch below.
			if (isShowing()) {
				dismiss();
			}

			switch (v.getId()) {
			case R.id.market:
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				// A market: URI needs an app that handles it; if none is installed, startActivity
				// throws ActivityNotFoundException.
				marketIntent.setData(Uri.parse("market://details?id=com.UCMobile"));
				activity.startActivity(marketIntent);
				break;
			case R.id.local:
				// A fixed http link to an APK file; the system chooses whichever app handles
				// ACTION_VIEW for it.
				Uri uri = Uri.parse("http://gdown.baidu.com/data/wisegame/88bd520246e0b80d/UCliulanqi_670.apk");
				Intent it =new Intent(Intent.ACTION_VIEW,uri);
				activity.startActivity(it);
				break;
			case R.id.more:
				Intent intent = new Intent(activity, MorePlayActivity_new.class);
				activity.startActivity(intent);
				break;
		
		}

	}
		
		/** 设置点击后按钮的颜色 */
		private void changeColor(int flag) {
			// flag values 1 to 4 turn market, local, more or close black and the other three
			// white; for example, flag 3 makes more black. Any other value changes nothing.
			if (flag==1) {
				market.setTextColor(activity.getResources().getColor(R.color.black));
				local.setTextColor(activity.getResources().getColor(R.color.white));
				more.setTextColor(activity.getResources().getColor(R.color.white));
				close.setTextColor(activity.getResources().getColor(R.color.white));
			}else if (flag==2) {
				market.setTextColor(activity.getResources().getColor(R.color.white));
				local.setTextColor(activity.getResources().getColor(R.color.black));
				more.setTextColor(activity.getResources().getColor(R.color.white));
				close.setTextColor(activity.getResources().getColor(R.color.white));
			}else if (flag==3) {
				market.setTextColor(activity.getResources().getColor(R.color.white));
				local.setTextColor(activity.getResources().getColor(R.color.white));
				more.setTextColor(activity.getResources().getColor(R.color.black));
				close.setTextColor(activity.getResources().getColor(R.color.white));
			}
			else if (flag==4) {
				market.setTextColor(activity.getResources().getColor(R.color.white));
				local.setTextColor(activity.getResources().getColor(R.color.white));
				more.setTextColor(activity.getResources().getColor(R.color.white));
				close.setTextColor(activity.getResources().getColor(R.color.black));
			}
		}
		
}
