/*
 * Intro screen for one channel chosen by the "flag" extra. setPckCls maps the flag to a target app
 * package and activity, a button label, a tutorial video and a placeholder image. On each resume
 * an RxJava request sends the stored uid and the flag, then fills web_url on the main thread and
 * calls btnState to style the copy button. The copy button puts web_url's text on the clipboard.
 * For mi, uc and safari it then opens the text in the target app, or that app's store page if
 * missing; for other flags a dialog offers to launch the app. GiraffePlayer plays the video, and
 * its completion is routed through the Handler to show the play overlay again. onPause cancels the
 * request and pauses playback.
 */
package com.daldaria.tikuanji.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.bean.MorePlayBean;
import com.daldaria.tikuanji.utils.Util;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class MorePlayIntroActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton back;
	private TextView title;
	
	private RelativeLayout layout, bottom_layout;
	private ImageButton play_btn;
	private RelativeLayout video_layout;
	private ImageView zhanwei;
	
	private TextView web_url;
	private Button copy;
	private LinearLayout web_bg;
	
	private SharedPreferences sp;
	private String flag;
	private String pckName,clsName;
	private String btn_str;
	private String url_str;
	private String video_url;
	
	/**
	 * Callers must put "flag" and "title" in the bundle, because onCreate reads both from the
	 * extras.
	 */
	public static void startActivity(Activity activity,Bundle bundle){
		Intent intent=new Intent(activity,MorePlayIntroActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_play_intro);
		sp=getSharedPreferences("tikuanji", MODE_PRIVATE);
		// A missing flag makes the String switch in setPckCls throw NullPointerException.
		flag=getIntent().getExtras().getString("flag");
		
		findId();
		// Must follow findId, because setPckCls sets the placeholder image on zhanwei.
		setPckCls();
		setClick();
		title.setText(getIntent().getExtras().getString("title"));
		
		views.add(bottom_layout);
		views.add(layout);

		player = new GiraffePlayer(MorePlayIntroActivity.this, views, findViewById(R.id.video_), "更多玩法");
		player.setScaleType("fitParent");
		// Completion goes through the Handler, so the overlay change runs on the Handler's looper
		// whatever thread calls the Runnable.
		player.onComplete(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(COMPLETE);
				msg.sendToTarget();
			}
		});
	}

	/**
	 * The only message code the Handler acts on.
	 */
	private static final int COMPLETE = 100;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == COMPLETE) {
				// Restores the play overlay that play_btn hid, so the video can be played again.
				video_layout.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		requestUrl();

	}

	private void findId() {
		bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
		layout = (RelativeLayout) findViewById(R.id.layout);
		zhanwei = (ImageView) findViewById(R.id.video);
		copy = (Button) findViewById(R.id.copy);
		web_url = (TextView) findViewById(R.id.web_url);
		title=(TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.back);
		web_bg = (LinearLayout) findViewById(R.id.web_bg);
		play_btn = (ImageButton) findViewById(R.id.play_btn);
		video_layout = (RelativeLayout) findViewById(R.id.video_layout);
	}

	private void setClick() {
		copy.setOnClickListener(this);
		back.setOnClickListener(this);
		play_btn.setOnClickListener(this);
		
	}

	/**
	 * Styles the copy button from flag and runs only after a successful response. safari is always
	 * disabled. mi is enabled only when Build.MANUFACTURER contains "Xiaomi", a case-sensitive
	 * test. uc is enabled with btn_str. Every other flag is enabled with web_url visible; weibo is
	 * labelled as copying text with a background, the rest as copying a url.
	 */
	private void btnState() {
		if (null != flag && "safari".equals(flag)) {
			copy.setBackground(getResources().getDrawable(R.drawable.coner_gray));
			copy.setText("只支持苹果手机");
			copy.setTextColor(getResources().getColor(R.color.safari_text));
			copy.setClickable(false);
			web_url.setVisibility(View.GONE);
		}else if(null != flag && "mi".equals(flag)){
			if (Build.MANUFACTURER.contains("Xiaomi")) {//Xiaomi 是小米手机的MANUFACTURER
				copy.setBackground(getResources().getDrawable(R.drawable.coner));
				copy.setText(btn_str);
				copy.setTextColor(getResources().getColor(R.color.white));
				copy.setClickable(true);
				web_url.setVisibility(View.GONE);
			}else {
				copy.setBackground(getResources().getDrawable(R.drawable.coner_gray));
				copy.setText("只支持小米/红米手机");
				copy.setTextColor(getResources().getColor(R.color.safari_text));
				copy.setClickable(false);
				web_url.setVisibility(View.GONE);
			}
		}else if(null != flag && "uc".equals(flag)){
			copy.setBackground(getResources().getDrawable(R.drawable.coner));
			copy.setText(btn_str);
			copy.setTextColor(getResources().getColor(R.color.white));
			copy.setClickable(true);
			web_url.setVisibility(View.GONE);
		}else {
			copy.setBackground(getResources().getDrawable(R.drawable.coner));
			copy.setTextColor(getResources().getColor(R.color.white));
			copy.setClickable(true);
			web_url.setVisibility(View.VISIBLE);
			if(null != flag && "weibo".equals(flag)){
				copy.setText("复制文字");
				web_bg.setBackground(getResources().getDrawable(R.mipmap.copy_bg));
			}else {
				copy.setText("复制网址");
				web_bg.setBackground(null);
			}
		}
	}
	
	private void requestUrl(){
		// uid falls back to "" when the preference is absent. The network call runs on the io
		// scheduler, and results come back on the main thread so the callbacks can touch views.
		subscription = Util.getService().getMoreplayInfo(sp.getString("uid", ""), flag)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(new Subscriber<MorePlayBean>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// On failure the copy button is greyed and made unclickable, and the user
						// is asked to check the network.
						copy.setClickable(false);
						copy.setBackground(getResources().getDrawable(R.drawable.coner_gray));
						copy.setTextColor(getResources().getColor(R.color.safari_text));
						Toast.makeText(MorePlayIntroActivity.this, "请检查网络是否正常链接", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onNext(MorePlayBean morePlayBean) {
						// A null bean or url gets the same treatment as a network error.
						if (morePlayBean == null || morePlayBean.url == null) {
							copy.setClickable(false);
							copy.setBackground(getResources().getDrawable(R.drawable.coner_gray));
							copy.setTextColor(getResources().getColor(R.color.safari_text));
							Toast.makeText(MorePlayIntroActivity.this, "请检查网络是否正常链接", Toast.LENGTH_SHORT).show();
							return;
						}
						if (null != flag && "weibo".equals(flag)) {
							// For weibo the R.string.weibo text is put in front of the url, so the
							// copy button copies the combined text.
							web_url.setText(getResources().getString(R.string.weibo) + morePlayBean.url);
						}else {
							web_url.setText(morePlayBean.url);
						}
						btnState();
					}
				});
	}

	private Subscription subscription;

	private List<View> views = new ArrayList<View>();

	private void setPckCls(){
		// An unknown flag matches no case and leaves all four fields null. play_btn then returns
		// early because video_url is null.
		switch(flag){
			case "wechat":
				pckName="com.tencent.mm";
				clsName="com.tencent.mm.ui.LauncherUI";
				btn_str="打开微信";
				video_url="http://video.cdn.example/weixin2.mp4";
				zhanwei.setBackground(getResources().getDrawable(R.mipmap.wechat_zhanwei));
				break;
			case "baidu":
				pckName="com.baidu.searchbox";
				clsName="com.baidu.searchbox.SplashActivity";
				btn_str="打开手机百度";
				video_url="http://video.cdn.example/baidu2.mp4";
				zhanwei.setBackground(getResources().getDrawable(R.mipmap.baidu_zhanwei));
				break;
			case "qq":
				pckName="com.tencent.mobileqq";
				clsName="com.tencent.mobileqq.activity.SplashActivity";
				btn_str="打开QQ";
				video_url="http://video.cdn.example/qq2.mp4";
				zhanwei.setBackground(getResources().getDrawable(R.mipmap.qq_zhanwei));
				break;
			case "weibo":
				pckName="com.sina.weibo";
				clsName="com.sina.weibo.SplashActivity";
				btn_str="打开微博";
				video_url="http://video.cdn.example/weibo2.mp4";
				zhanwei.setBackground(getResources().getDrawable(R.mipmap.weibo_zhanwei));
				break;
			case "safari":
				// Empty target for safari; btnState disables the copy button for this flag.
				pckName="";
				clsName="";
				btn_str="";
				video_url="http://video.cdn.example/safari3.mp4";
				zhanwei.setBackground(getResources().getDrawable(R.mipmap.safari_zhanwei));
				break;
			case "mi":
				// For mi the target is the stock browser package and activity.
				pckName= "com.android.browser";
				clsName= "com.android.browser.BrowserActivity";
				btn_str="打开浏览器";
				video_url="http://video.cdn.example/xiaomi2.mp4";
				zhanwei.setBackground(getResources().getDrawable(R.mipmap.xiaomi_zhanwei));
				break;
			case "uc":
				pckName="com.UCMobile";
				clsName="com.UCMobile.main.UCMobile";
				btn_str="打开UC浏览器";
				video_url="http://video.cdn.example/uc2.mp4";
				zhanwei.setBackground(getResources().getDrawable(R.mipmap.uc_zhanwei));
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.play_btn:
			// Null or empty video_url means no video, so the tap is ignored.
			if (video_url == null||"".equals(video_url)) {
				return;
			}
			// The overlay is hidden while playing; the COMPLETE message brings it back.
			video_layout.setVisibility(View.GONE);
			player.play(video_url);
			break;

		case R.id.copy:
			// Copies whatever web_url shows, including the weibo prefix. Before the response
			// arrives, this is the layout's initial text.
			url_str=web_url.getText().toString();
			// android.text.ClipboardManager takes plain text through setText.
			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(url_str);
			// mi, uc and safari open the copied text directly; every other flag (wechat, qq,
			// weibo, baidu) shows a launch dialog.
			if (!"mi".equals(flag) && !"uc".equals(flag) && !"safari".equals(flag)) {
				final Dialog dialog=new Dialog(this
						, R.style.Theme_AppCompat_Dialog);
				View contentView=LayoutInflater.from(this).inflate(R.layout.dialog_moreplay, null);
				dialog.setContentView(contentView);
				dialog.setCanceledOnTouchOutside(true);
				TextView line1=(TextView) contentView.findViewById(R.id.line1);
				TextView url=(TextView) contentView.findViewById(R.id.url);
				Button open=(Button) contentView.findViewById(R.id.open);
				if (null != flag && "weibo".equals(flag)) {
					line1.setVisibility(View.GONE);
					url.setVisibility(View.GONE);
					open.setText("复制文字");
				}else {
					line1.setVisibility(View.VISIBLE);
					url.setVisibility(View.VISIBLE);
					open.setText("复制网址");
				}
				url.setText(url_str);
				// Runs after the branch above, so the button's final label is btn_str, e.g. "打开微信"
				// for wechat.
				open.setText(btn_str);
				open.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {                                                                                          
							ComponentName cmp = new ComponentName(pckName,clsName);
							Intent intent = new Intent(Intent.ACTION_MAIN);   
							intent.addCategory(Intent.CATEGORY_LAUNCHER);   
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
							intent.setComponent(cmp);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Intent intent=new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="+pckName));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException noStore) {
								// no app store either: nothing to open
							}
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}else {
				// Installed: the copied text is sent as ACTION_VIEW data to the app's named
				// activity, e.g. the uc flag opens it in com.UCMobile.main.UCMobile.
				if(Util.isAppInstalled(this, pckName)){
					Intent intent = new Intent();
					intent.setData(Uri.parse(url_str));
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClassName(pckName, clsName);
					startActivity(intent);
				}else {
					Intent intent=new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="+pckName));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no app store: nothing to open
					}
				}
			}
			break;

		default:
			break;
		}
	}
	
	GiraffePlayer player;

	@Override
	protected void onPause() {
		super.onPause();
		// The request is made again on each resume.
		subscription.unsubscribe();

		// Pauses only when a video is playing; the player is kept so playback can resume later.
		if (player != null && player.isPlaying()) {
			player.pause();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The reference is cleared only inside this branch, that is, only if the player is still
		// playing at destroy.
		if (player != null && player.isPlaying()) {
			player.pause();
			player = null;
		}
	}

}
