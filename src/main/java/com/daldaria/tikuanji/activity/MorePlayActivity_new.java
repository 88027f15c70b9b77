/*
 * Menu of seven channel buttons plus back. Each channel button opens MorePlayIntroActivity with a
 * "title" and a "flag" extra. The flag is the key that screen switches on to pick its target app,
 * video and button behaviour.
 */
package com.daldaria.tikuanji.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;

public class MorePlayActivity_new extends BaseActivity implements View.OnClickListener {

	private ImageButton back;
	private TextView weixin,baidu,qq,weibo,safari,xiaomi,uc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_play_activity_new);
		
		findId();
		setOnClick();
	}

	/**
	 * Must run after setContentView, since findViewById searches the inflated layout. Otherwise
	 * every field is null and setOnClick throws.
	 */
	private void findId() {
		weixin = (TextView) findViewById(R.id.weixin);
		baidu = (TextView) findViewById(R.id.baidu);
		qq = (TextView) findViewById(R.id.qq);
		weibo = (TextView) findViewById(R.id.weibo);
		safari = (TextView) findViewById(R.id.safari);
		xiaomi = (TextView) findViewById(R.id.xiaomi);
		uc = (TextView) findViewById(R.id.uc);
		back = (ImageButton) findViewById(R.id.back);
	}

	private void setOnClick() {
		weixin.setOnClickListener(this);
		baidu.setOnClickListener(this);
		qq.setOnClickListener(this);
		weibo.setOnClickListener(this);
		safari.setOnClickListener(this);
		xiaomi.setOnClickListener(this);
		uc.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Created on every click but filled only in the weixin case; the other channels build
		// their own bundle.
		Bundle bundle=new Bundle();
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.weixin:
			bundle.putString("title", "微信玩法");
			// The flag must match a case in MorePlayIntroActivity.setPckCls. An unknown value
			// leaves that screen's package, class, label and video url null.
			bundle.putString("flag", "wechat");
			MorePlayIntroActivity.startActivity(this, bundle);
			break;
			
		case R.id.qq:
			Bundle qqBundle=new Bundle();
			qqBundle.putString("title", "QQ玩法");
			qqBundle.putString("flag", "qq");
			MorePlayIntroActivity.startActivity(this, qqBundle);
			break;
			
		case R.id.weibo:
			Bundle weiboBundle=new Bundle();
			weiboBundle.putString("title", "微博玩法");
			weiboBundle.putString("flag", "weibo");
			MorePlayIntroActivity.startActivity(this, weiboBundle);
			break;
			
		case R.id.baidu:
			Bundle baiduBundle=new Bundle();
			baiduBundle.putString("title", "百度玩法");
			baiduBundle.putString("flag", "baidu");
			MorePlayIntroActivity.startActivity(this, baiduBundle);
			break;
			
		case R.id.safari:
			Bundle safariBundle=new Bundle();
			safariBundle.putString("title", "Safari玩法");
			safariBundle.putString("flag", "safari");
			MorePlayIntroActivity.startActivity(this, safariBundle);
			break;
			
		case R.id.xiaomi:
			Bundle xiaomiBundle=new Bundle();
			xiaomiBundle.putString("title", "小米浏览器玩法");
			// The xiaomi button sends "mi", the value the intro screen's switch and btnState
			// compare against.
			xiaomiBundle.putString("flag", "mi");
			MorePlayIntroActivity.startActivity(this, xiaomiBundle);
			break;
			
		case R.id.uc:
			Bundle ucBundle=new Bundle();
			ucBundle.putString("title", "UC浏览器玩法");
			ucBundle.putString("flag", "uc");
			MorePlayIntroActivity.startActivity(this, ucBundle);
			break;

		default:
			break;
		}
	}
	
}
