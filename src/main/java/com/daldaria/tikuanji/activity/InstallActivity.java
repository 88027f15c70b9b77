/*
 * Loads a download page picked by the "flag" extra in a WebView and hands any download the page
 * starts to the system through an ACTION_VIEW intent. Starting a download sets status to 1, so the
 * screen closes the next time it stops. When both "pckName" and "clsName" are given, onResume
 * closes the screen once that package reports as installed.
 */
package com.daldaria.tikuanji.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.ImageButton;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.weight.MyWebView;

public class InstallActivity extends BaseActivity {
	
	private MyWebView web_down;
	private ImageButton back;
	private String url, flag, pckName, clsName;
	private int status = 0;
	
	public static void startActivity(Activity activity, Bundle bundle) {
		Intent intent = new Intent(activity, InstallActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install);
		flag = getIntent().getExtras().getString("flag");
		pckName = getIntent().getExtras().getString("pckName");
		clsName = getIntent().getExtras().getString("clsName");
		url = getUrl(flag);
		back = (ImageButton) findViewById(R.id.back);
		web_down = (MyWebView) findViewById(R.id.web_down);
		String agentStr = web_down.getSettings().getUserAgentString();
		web_down.getSettings().setUserAgentString(agentStr + " tkj/" + Util.getVersion(this));
		web_down.setDownloadListener(new MyWebViewDownLoadListener());
		web_down.loadUrl(url);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * Flags without a page, and unknown flags, give an empty string, which onCreate still passes
	 * to loadUrl.
	 */
	private String getUrl(String flag) {
		String pageUrl = "";
		switch (flag) {
		case "wechat":
			pageUrl = "http://app.qq.com/#id=detail&appid=100733732";
			break;
		case "baidu":
			pageUrl = "http://app.qq.com/#id=detail&appid=100784518";
			break;
		case "qq":
			pageUrl = "http://app.qq.com/#id=detail&appid=100686848";
			break;
		case "weibo":
			pageUrl = "http://app.qq.com/#id=detail&appid=100736903";
			break;
		case "safari":
			pageUrl = "";
			break;
		case "mi":
			pageUrl = "";
			break;
		case "uc":
			pageUrl = "http://app.qq.com/#id=detail&appid=1101031180";
			break;
		default:
			break;
		}
		return pageUrl;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check runs on every resume, including the return from the app opened by the download
		// intent.
		if (clsName != null && pckName != null) {
			if (Util.isAppInstalled(this, pckName)) {
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared before finishing, so only the first stop after a download closes the
		// screen.
		if (status == 1) {
			status = 0;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download URL is opened by whichever app handles ACTION_VIEW for it, and status
			// marks that this screen should close when it stops.
			status = 1;
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
