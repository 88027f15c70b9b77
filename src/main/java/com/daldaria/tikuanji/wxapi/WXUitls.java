/*
 * Wraps one WeChat API handle, created and registered with the app id at construction, to start an
 * authorisation request or to send a web page share to a chat or the timeline. Both requests first
 * check that WeChat is installed and only show a toast when it is not. The share's thumbnail comes
 * from a cached copy of the share image, with the launcher icon as the fallback.
 */
package com.daldaria.tikuanji.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.utils.DownloadWebImgTask;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

/**
 * 微信授权与分享
 */
public class WXUitls {

	public static final String APP_ID = "YOUR_WX_APP_ID";

	//缩略图边长
	private static final int THUMB_SIZE = 100;

	private Context context;
	private IWXAPI iwxapi;

	public WXUitls(Context context) {
		this.context = context;
		iwxapi = WXAPIFactory.createWXAPI(context, APP_ID, true);
		iwxapi.registerApp(APP_ID);
	}

	public IWXAPI getIwxapi() {
		return iwxapi;
	}

	/**
	 * 微信授权登录，结果由WXEntryActivity.onResp处理
	 */
	public void shouquan() {
		if (!iwxapi.isWXAppInstalled()) {
			Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// The fixed state string is sent with the request, and the auth response carries a state
		// field it can be compared with.
		req.state = "tikuanji";
		iwxapi.sendReq(req);
	}

	/**
	 * 分享网页
	 *
	 * @param timeline true分享到朋友圈，false分享给微信好友
	 */
	public void shareWebPage(String url, String title, String description, String imageUrl, boolean timeline) {
		if (!iwxapi.isWXAppInstalled()) {
			Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		Bitmap thumb = getThumb(imageUrl);
		if (thumb != null) {
			msg.setThumbImage(thumb);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each share its own transaction id.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		iwxapi.sendReq(req);
	}

	/**
	 * 缩略图：已缓存的分享图片，否则用应用图标
	 */
	private Bitmap getThumb(String imageUrl) {
		Bitmap bitmap = null;
		// Only an image that DownloadWebImgTask has already downloaded is used; nothing is fetched
		// here.
		File file = DownloadWebImgTask.isExist(context, imageUrl);
		if (file != null) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		}
		if (bitmap == null) {
			return null;
		}
		// The bitmap is scaled to exactly 100 by 100 px whatever its source proportions, so
		// non-square images are stretched.
		return Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
	}
}
