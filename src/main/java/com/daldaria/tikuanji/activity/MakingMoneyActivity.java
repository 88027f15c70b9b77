/*
 * Lists the ways to earn, fetched from the server each time the screen resumes. An xUtils GET
 * returns JSON whose "method" array Gson turns into ShoutuMethodsBean objects. The list is posted
 * to the Handler, which rebuilds one row per entry in container_layout. A row whose url contains
 * "/home/invite" closes the screen with result 400; any other row opens its url in
 * WebviewShowActivity. A result of 200 from MyApprenticesActivity (request 100) is passed up the
 * same way, as 400 plus finish.
 */
package com.daldaria.tikuanji.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.bean.ShoutuMethodsBean;
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MakingMoneyActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageButton back;
	private TextView myApprentice;
	
	private RelativeLayout intro_layout;
	private ImageView img;
	
	private LinearLayout container_layout;
	/**
	 * Last list received. It is reset to an empty list at the start of onSuccess and replaced by
	 * the Handler. addView reads this field for row names and for the last-row check, so it must
	 * be the same list as addView's methodList argument; the Handler sets both from one message.
	 */
	private List<ShoutuMethodsBean> methods_list;
	private int width,height;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_making_money);
		
		myApprentice=(TextView) findViewById(R.id.my_apprentice);
		intro_layout=(RelativeLayout) findViewById(R.id.intro_layout);
		container_layout=(LinearLayout) findViewById(R.id.container_layout);
		back=(ImageButton) findViewById(R.id.back);
		img=(ImageView) findViewById(R.id.img);
		
		// The rule icon is loaded asynchronously from a fixed remote address by the shared
		// ImageLoader instance.
		ImageLoader.getInstance().displayImage("http://app.cashapp.example/images/invite/icon_rule@3x.png", img);
		
		back.setOnClickListener(this);
		myApprentice.setOnClickListener(this);
		intro_layout.setOnClickListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetched on every resume, so the rows refresh after returning from a child screen.
		requstShoutuMethods();
	}
	
	private void requstShoutuMethods(){
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, UrlStrings.getUrl(UrlID.GET_SHOUTU_METHODS), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson gson=new Gson();
				// The reset happens before the empty-response check. A null or empty body
				// therefore leaves the field empty but the rows already shown unchanged.
				methods_list=new ArrayList<>();
				if(responseInfo==null||responseInfo.result==null||"".equals(responseInfo.result)){
					return;
				}
				try {
					// Expects an object whose "method" value is an array. Without that key, get
					// throws a JSONException, which is only printed, and no message is sent.
					JSONObject jObject=new JSONObject(responseInfo.result);
					// TypeToken keeps the generic element type, so Gson builds ShoutuMethodsBean
					// objects rather than maps.
					Type type=new TypeToken<ArrayList<ShoutuMethodsBean>>(){}.getType();
					// obtainMessage leaves what at 0, so the Handler's what==1 guard lets this
					// message through.
					Message msg=handler.obtainMessage();
					msg.obj=gson.fromJson(jObject.get("method").toString(), type);
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// Failure is only logged; any rows from an earlier load stay on screen.
				Log.d("shoutuMethod", msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.my_apprentice:
			Intent intent=new Intent(this,MyApprenticesActivity.class);
			// Request code 100 is the one onActivityResult checks.
			startActivityForResult(intent, 100);
			break;
			
		case R.id.intro_layout:
			Bundle bundle=new Bundle();
			bundle.putString("url", "http://app.cashapp.example/guide/share");
			WebviewShowActivity.startActivity(this, bundle);
			break;

		default:
			break;
		}
	}
	
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Child reports 200: this screen finishes with 400, the same code the invite row sets,
			// handing the signal on to its own caller.
			if(requestCode==100&&resultCode==200){
				setResult(400);
				finish();
			}
			
		}
	
	/**
	 * Receives the parsed list from onSuccess and rebuilds the rows. Messages with what==1 are
	 * dropped.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				return;
			}
			methods_list=(List<ShoutuMethodsBean>) msg.obj;
			addView(container_layout, methods_list, MakingMoneyActivity.this);//添加图片
		}
		
	};
	
	/**
	 * Rebuilds one row per entry in methodList, in list order. An empty list leaves the container
	 * empty.
	 */
	private void addView(final LinearLayout layout,final List<ShoutuMethodsBean> methodList,final Context context){
		
		// Clearing first is required because every resume calls addView again; without it the rows
		// would be duplicated.
		layout.removeAllViews();
		
		for(int i=0;i<methodList.size();i++){
			// Final copy of the index for the click listener below.
			final int pos=i;
			// Inflated without a parent, so the item is attached only by layout.addView at the end
			// of the loop.
			View view=LayoutInflater.from(this).inflate(R.layout.shoutu_method_item, null,false);
			
			TextView rule = (TextView) view.findViewById(R.id.rule);
			rule.setText(methods_list.get(i).name);
			ImageView rule_img = (ImageView) view.findViewById(R.id.rule_img);
			ImageLoader.getInstance().displayImage(methodList.get(i).icon_url, rule_img);
			// Fixed 110x110 pixels whatever the screen density. This works only if rule_img's
			// parent is a RelativeLayout, as the params type requires.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(110, 110);
			rule_img.setLayoutParams(params);
			View line = view.findViewById(R.id.line);
			 // With 3 entries, rows 0 and 1 keep the divider and row 2 hides it.
			 if (i == methods_list.size()-1) {
				line.setVisibility(View.GONE);
			}else{
				line.setVisibility(View.VISIBLE);
			}
			
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Substring test, so any url containing "/home/invite" counts, whatever comes
					// before or after it.
					if(methodList.get(pos).url.contains("/home/invite")){
						MakingMoneyActivity.this.setResult(400);
						MakingMoneyActivity.this.finish();
					}else{
						Bundle bundle=new Bundle();
						bundle.putString("url", methodList.get(pos).url);
						bundle.putString("title", methodList.get(pos).name);
						WebviewShowActivity.startActivity(MakingMoneyActivity.this,bundle);
					}
				}
			});
			
			layout.addView(view);
		}
		
		
	}
	
}
