/*
 * Builds a bottom share sheet over an activity with three actions (send to a friend, post to the
 * timeline, copy the link) plus cancel. The constructor inflates the layout, routes every button
 * to onClick, and starts a background download of the share image if it is not cached yet. Each
 * action reads the share parameters from the JS interface when it is clicked, falling back to the
 * page URL and title given to the constructor. Every action ends by dismissing the sheet, and the
 * dismiss listener then hides the activity's dimmed background.
 */
package com.daldaria.tikuanji;

import android.app.Activity;
import android.app.Service;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaria.tikuanji.activity.SecondActivity;
import com.daldaria.tikuanji.utils.DownloadWebImgTask;
import com.daldaria.tikuanji.utils.MyJSInterfaceGetShareParma;
import com.daldaria.tikuanji.wxapi.ShareParam;
import com.daldaria.tikuanji.wxapi.WXUitls;

/** 分享弹出框：微信好友、朋友圈、复制链接 */
public class SharePopupWindow extends PopupWindow implements OnClickListener {

	private Activity activity;
	private MyJSInterfaceGetShareParma jsInterface;
	private WXUitls wxUitls;
	// 当前页面地址和标题，网页没有提供分享参数时使用
	private String pageUrl;
	private String title;

	private View view;
	private TextView wx_friend;
	private TextView wx_circle;
	private TextView copy_link;
	private Button cancel;

	public SharePopupWindow(final Activity activity, MyJSInterfaceGetShareParma jsInterface, WXUitls wxUitls,
			String pageUrl, String title, RelativeLayout parent) {
		this.activity = activity;
		this.jsInterface = jsInterface;
		this.wxUitls = wxUitls;
		this.pageUrl = pageUrl;
		this.title = title;

		view = LayoutInflater.from(activity).inflate(R.layout.pop_share, parent, false);
		this.setContentView(view);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable, together with the non-null transparent background
		// below, lets a touch outside the sheet or the back key dismiss it.
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		wx_friend = (TextView) view.findViewById(R.id.share_wx_friend);
		wx_circle = (TextView) view.findViewById(R.id.share_wx_circle);
		copy_link = (TextView) view.findViewById(R.id.share_copy_link);
		cancel = (Button) view.findViewById(R.id.share_cancel);

		// 只有允许复制时显示复制链接
		copy_link.setVisibility(SecondActivity.isCopy ? View.VISIBLE : View.GONE);

		wx_friend.setOnClickListener(this);
		wx_circle.setOnClickListener(this);
		copy_link.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// 分享图片未缓存时先下载，微信缩略图用它
		String img = getParam() == null ? null : getParam().getImageUrl();
		// A download starts only when there is a non-empty image URL and DownloadWebImgTask finds
		// no non-empty cache file for it; the task then fills that cache file in the background.
		if (!isEmpty(img) && DownloadWebImgTask.isExist(activity, img) == null) {
			new DownloadWebImgTask(activity).execute(img);
		}

		// 关闭时隐藏半透明背景
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// The view is looked up on the activity at dismiss time; if the activity's layout
				// has no R.id.bg view, the hide step is skipped.
				View bg = activity.findViewById(R.id.bg);
				if (bg != null) {
					bg.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The JS interface is asked again on every call, so parameters the page sets after the sheet
	 * opens are still used; with no interface this returns null.
	 */
	private ShareParam getParam() {
		return jsInterface == null ? null : jsInterface.getShareParam();
	}

	private static boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}

	private String getShareUrl() {
		ShareParam param = getParam();
		// If the page gives no URL, or an empty one, the URL the sheet was built with is used.
		return param != null && !isEmpty(param.getUrl()) ? param.getUrl() : pageUrl;
	}

	private void share(boolean timeline) {
		ShareParam param = getParam();
		// The title falls back from the page's title to the constructor title, and the description
		// falls back to that resolved title; with no parameters, both equal the constructor title.
		// The image URL may stay null.
		String shareTitle = param != null && !isEmpty(param.getTitle()) ? param.getTitle() : title;
		String desc = param != null && !isEmpty(param.getDescription()) ? param.getDescription() : shareTitle;
		String img = param == null ? null : param.getImageUrl();
		// Without a share helper nothing is sent, yet onClick still dismisses the sheet.
		if (wxUitls != null) {
			wxUitls.shareWebPage(getShareUrl(), shareTitle, desc, img, timeline);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_wx_friend:// 微信好友
			share(false);
			dismiss();
			break;
		case R.id.share_wx_circle:// 朋友圈
			share(true);
			dismiss();
			break;
		case R.id.share_copy_link:// 复制链接
			// Copies the same URL that sharing would use, through the older text-only clipboard
			// API.
			ClipboardManager cm = (ClipboardManager) activity.getSystemService(Service.CLIPBOARD_SERVICE);
			cm.setText(getShareUrl());
			Toast.makeText(activity, "复制成功!", Toast.LENGTH_SHORT).show();
			dismiss();
			break;
		case R.id.share_cancel:// 取消
			dismiss();
			break;
		}
	}
}
