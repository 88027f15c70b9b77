/*
 * Screen where the user enters an SMS code sent to the phone number from the intent in order to
 * change the account's phone. The resend countdown is shared through myApp.time_find, which holds
 * the countdown's start time or -1: initID resumes the remaining time, a non-empty reply to a code
 * request restarts it, and TimeCount.onFinish resets it to -1 and makes the send label clickable
 * again. The next button posts uid, phone and the typed code; a reply containing "affected" sets
 * result 2 and closes the screen.
 */
package com.daldaria.tikuanji.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.MyApplication;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeActivity extends BaseActivity implements View.OnClickListener {

	private MyApplication myApp;
	private SharedPreferences sp;
	private TextView close;
	private EditText verificationCode_edit;
	private TextView tel_text;
	/**
	 * uid comes from the "tikuanji" preferences and phone from the intent; code is read only when
	 * next is tapped.
	 */
	private String uid,phone,code;
	/**
	 * next_undo stands in for next while the code field is blank.
	 */
	private Button next,next_undo;
	public TimeCount timer;
	private TextView send;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_code);
		myApp = (MyApplication)getApplication();
		sp = getSharedPreferences("tikuanji", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		phone = getIntent().getStringExtra("phone");
		initID();
	}
	
	//获取ID
	private void initID(){
		close = (TextView)findViewById(R.id.close);
		verificationCode_edit = (EditText)findViewById(R.id.verfi_edit);
		tel_text = (TextView)findViewById(R.id.tel_text);
		send = (TextView)findViewById(R.id.send);
		next = (Button)findViewById(R.id.next);
		next_undo = (Button)findViewById(R.id.next_undo);
		// next_undo is never clickable, so a blank code cannot be submitted.
		next_undo.setClickable(false);
		
		// Resumes a running window or starts a new one. Example: opened 25 s after time_find was
		// set, TimeCount gets 35000 ms; after more than 60 s, or with -1, a fresh 60000 ms
		// countdown starts and time_find is reset.
		if (myApp.time_find == -1) {
			myApp.time_find = System.currentTimeMillis();
			timer = new TimeCount(60000, 1000);
		}else{
			if (System.currentTimeMillis() - myApp.time_find > 60000) {
				myApp.time_find = System.currentTimeMillis();
				timer = new TimeCount(60000, 1000);
			}else {
				timer = new TimeCount(60000-(System.currentTimeMillis() - myApp.time_find), 1000);
			}
		}
		// The timer always starts, so the send label stays unclickable until onFinish.
		timer.start();				
		tel_text.setText(phone);
		
		send.setOnClickListener(this);
		close.setOnClickListener(this);
		next.setOnClickListener(this);
		verificationCode_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only input counts as empty; the two buttons swap visibility on each
				// edit.
				if (s.toString() == null || "".equals(s.toString().trim())){
					next_undo.setVisibility(View.VISIBLE);
					next.setVisibility(View.GONE);
				}else{
					next_undo.setVisibility(View.GONE);
					next.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.next:
			code = verificationCode_edit.getText().toString();
			requestChangePhone();
			break;
			
		case R.id.send:
			requestVerificationCode();
			break;
			
		case R.id.close:			
			finish();
			break;

		}
	}
	
	/**
	 * 请求验证码
	 */
	private void requestVerificationCode(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("phone",phone);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlStrings.getUrl(UrlID.GET_VERIFICATION_CODE), params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (responseInfo == null || responseInfo.result == null || "".equals(responseInfo.result)) {
					Toast.makeText(VerificationCodeActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
				}else{
					// Any non-empty reply restarts the 60 s window before the code field is read,
					// whether or not the request succeeded.
					myApp.time_find = System.currentTimeMillis();
					timer = new TimeCount(60000, 1000);
					timer.start();
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						// Code 0 means the SMS was sent; any other value shows the server text
						// from "string".
						int code = (Integer)json.get("code");
						if (code == 0) {						
							Toast.makeText(VerificationCodeActivity.this, "获取验证码成功", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(VerificationCodeActivity.this, (String)json.get("string"), Toast.LENGTH_SHORT).show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(VerificationCodeActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
					}					
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(VerificationCodeActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 提交验证码，修改手机号
	 */
	private void requestChangePhone(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("phone",phone);
		params.addBodyParameter("code", code);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlStrings.getUrl(UrlID.CHANGE_PHONE), params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (responseInfo == null || responseInfo.result == null || "".equals(responseInfo.result)) {
					Toast.makeText(VerificationCodeActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						// Success is detected by the substring "affected" in the raw reply and
						// checked before "code"; the reply is parsed first, so text that is not
						// JSON goes to the catch.
						if (responseInfo.result.contains("affected")) {
							Toast.makeText(VerificationCodeActivity.this, "修改手机号成功！", Toast.LENGTH_SHORT).show();
							// Result code 2 tells the calling activity the phone was changed.
							setResult(2);
							finish();
						}else if (responseInfo.result.contains("code")) {	
							String message = (String)json.get("string");
							Toast.makeText(VerificationCodeActivity.this, message, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(VerificationCodeActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
						}	
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(VerificationCodeActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
					}					
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(VerificationCodeActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// timer is always assigned in initID; cancelling stops ticks from updating views after
		// destroy.
		timer.cancel();
	}
	
	/**
	 * Countdown that locks the send label while ticking and unlocks it when done.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// -1 tells the next initID there is no running window, so a fresh 60 s countdown
			// starts.
			myApp.time_find = -1;
			send.setText("重新发送");
			send.setTextColor(getResources().getColor(R.color.myBlue));
			send.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			send.setClickable(false);
			send.setTextColor(getResources().getColor(R.color.stroke));
			// Integer division rounds down: 34999 ms left shows 34 seconds.
			send.setText(millisUntilFinished / 1000 + "秒后重发");
			
		}
	}
}
