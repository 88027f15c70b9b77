/*
 * Shows a screen that opens a passed-in URL in one of two specific browser apps, or offers to
 * download that browser when it is not installed. startActivity copies the caller's bundle into
 * the intent, and onCreate reads "url" (URL-decoded as UTF-8), "flag" and "title" from it and
 * wires the back, download and open buttons. onClick branches on flag being "qq" or "uc", checks
 * with Util.isAppInstalled whether the matching package exists, and falls back to dialog when it
 * does not. Any other flag makes download and open do nothing.
 */
package com.daldaria.tikuanji.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.utils.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MoreplayActivity extends BaseActivity implements View.OnClickListener{

	private TextView titleView;
	private Button download;
	private Button open;
	private ImageButton back;
	String url;
	String flag;
	String title;
	/**
	 * The bundle must carry the "url", "flag" and "title" extras, because onCreate reads all three
	 * without defaults.
	 */
	public static void startActivity(Context context,Bundle bundle) {
		Intent intent = new Intent(context,MoreplayActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moreplay);
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		try {
			// The url extra arrives percent-encoded, so "a%2Fb" becomes "a/b". If the charset is
			// rejected, the still-encoded value is kept.
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		flag = bundle.getString("flag");
		title = bundle.getString("title");
		titleView = (TextView) findViewById(R.id.title);
		download = (Button) findViewById(R.id.download);
		open = (Button) findViewById(R.id.open);
		back = (ImageButton) findViewById(R.id.back);
		titleView.setText(title);
		back.setOnClickListener(this);
		download.setOnClickListener(this);
		open.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.download:
			// When the browser is already installed, download only tells the user to press the
			// open button. Otherwise it asks whether to download the browser.
			if("qq".equals(flag)){
				if(Util.isAppInstalled(this, "com.tencent.mtt")){
					Toast.makeText(this, "您已安装了qq浏览器，请点击‘打开浏览器’按钮", Toast.LENGTH_SHORT).show();
				}else{
					dialog();
				}
			}else if("uc".equals(flag)){
				if(Util.isAppInstalled(this, "com.UCMobile")){
					Toast.makeText(this, "您已安装了uc浏览器，请点击‘打开浏览器’按钮", Toast.LENGTH_SHORT).show();
				}else{
					dialog();
				}
			}
			break;
		case R.id.open:
			if("qq".equals(flag)){
				if(Util.isAppInstalled(this, "com.tencent.mtt")){
					Intent qqintent = new Intent();
					qqintent.setData(Uri.parse(url));
					qqintent.setAction(Intent.ACTION_VIEW);
					qqintent.addCategory(Intent.CATEGORY_DEFAULT);
					// setClassName names one activity inside the browser package, so the URL goes
					// straight to that browser instead of through a chooser.
					qqintent.setClassName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
					startActivity(qqintent);
				}else{
					dialog();
				}
			}else if("uc".equals(flag)){
				if(Util.isAppInstalled(this, "com.UCMobile")){
					Intent ucintent = new Intent();
					ucintent.setData(Uri.parse(url));
					ucintent.setAction(Intent.ACTION_VIEW);
					ucintent.addCategory(Intent.CATEGORY_DEFAULT);
					ucintent.setClassName("com.UCMobile", "com.UCMobile.main.UCMobile");
					startActivity(ucintent);
				}else{
					dialog();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * onClick reaches this method only when flag is "qq" or "uc". Each time, one of the two
	 * messages and one of the two download links is therefore set.
	 */
	protected void dialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		if("qq".equals(flag)){
			builder.setMessage("请问要下载qq浏览器吗？");
		}else if("uc".equals(flag)){
			builder.setMessage("请问要下载uc浏览器吗？");
		}
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = null;
				if("qq".equals(flag)){
					uri = Uri.parse("http://124.193.230.12/dd.myapp.com/16891/AC0ECF55A9EB0F59D9F2473373F1AA2A.apk?mkey=574fd93a52e64226&f=2284&c=0&fsname=com.tencent.mtt_6.7.1.2440_6702435.apk&p=.apk");  
				}else if("uc".equals(flag)){
					uri = Uri.parse("http://gdown.baidu.com/data/wisegame/88bd520246e0b80d/UCliulanqi_670.apk");  
				}
				// The download link is handed to whatever app handles an ACTION_VIEW of that uri.
				// This screen does not download anything itself.
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
