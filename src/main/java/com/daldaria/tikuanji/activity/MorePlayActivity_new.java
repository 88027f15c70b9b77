package com.daldaria.tikuanji.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;

/**
 * Menu of platforms. Each entry opens MorePlayIntroActivity with a display title and a "flag". The
 * flag must match a case in MorePlayIntroActivity.setPckCls.
 */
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
		// Only the weixin case uses this bundle; the other cases build their own.
		Bundle bundle=new Bundle();
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.weixin:
			bundle.putString("title", "微信玩法");
			bundle.putString("flag", "wechat");
			MorePlayIntroActivity.startActivity(this, bundle);
			break;
			
		case R.id.qq:
			Bundle bundle3=new Bundle();
			bundle3.putString("title", "QQ玩法");
			bundle3.putString("flag", "qq");
			MorePlayIntroActivity.startActivity(this, bundle3);
			break;
			
		case R.id.weibo:
			Bundle bundle4=new Bundle();
			bundle4.putString("title", "微博玩法");
			bundle4.putString("flag", "weibo");
			MorePlayIntroActivity.startActivity(this, bundle4);
			break;
			
		case R.id.baidu:
			Bundle bundle2=new Bundle();
			bundle2.putString("title", "百度玩法");
			bundle2.putString("flag", "baidu");
			MorePlayIntroActivity.startActivity(this, bundle2);
			break;
			
		case R.id.safari:
			Bundle bundle5=new Bundle();
			bundle5.putString("title", "Safari玩法");
			bundle5.putString("flag", "safari");
			MorePlayIntroActivity.startActivity(this, bundle5);
			break;
			
		case R.id.xiaomi:
			Bundle bundle6=new Bundle();
			bundle6.putString("title", "小米浏览器玩法");
			// The flag is "mi", not "xiaomi". MorePlayIntroActivity compares against this exact
			// string.
			bundle6.putString("flag", "mi");
			MorePlayIntroActivity.startActivity(this, bundle6);
			break;
			
		case R.id.uc:
			Bundle bundle7=new Bundle();
			bundle7.putString("title", "UC浏览器玩法");
			bundle7.putString("flag", "uc");
			MorePlayIntroActivity.startActivity(this, bundle7);
			break;

		default:
			break;
		}
	}
	
}
