/*
 * Shows a popup 400 pixels high for choosing between two gender values, then posts the choice with
 * the stored uid to the CHANGE_SEX endpoint. On success, the chosen text is written into the
 * TextView passed in. The uid is read once in the constructor from the tikuanji preferences, so a
 * uid saved after the popup is built is not seen. The network callback hands the result to a
 * Handler, which updates the TextView and closes the popup.
 */
package com.daldaria.tikuanji.popupWindow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.activity.PersonalInfoActivity;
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

/** 性别弹出框 */
public class SexPopupWindow extends PopupWindow implements OnClickListener {

	// 用于Java代码导入xml文件描述某个view视图
	private LayoutInflater inflater;
	private View sex_pop_view;

	// 消息视图中的子控件
	private TextView male;
	private TextView famale;
	private Button cancle;

	private Activity activity;

	private String uid; // uid

	private SharedPreferences sp; // sp
	private TextView sex;

	public SexPopupWindow(final Activity activity, TextView sex) {

		this.sex = sex;

		this.activity = activity;

		/**
		 * 初始化布局
		 */
		inflater = LayoutInflater.from(activity);
		sex_pop_view = inflater.inflate(R.layout.pop_sex_xml, null, false);

		// 设置显示的view
		this.setContentView(sex_pop_view);

		// 设置PopupWindow的宽度
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置PopupWindow的高度
		this.setHeight(400);

		// 初始化控件
		male = (TextView) sex_pop_view.findViewById(R.id.male);
		famale = (TextView) sex_pop_view.findViewById(R.id.famale);
		cancle = (Button) sex_pop_view.findViewById(R.id.cancel_pop);

		male.setOnClickListener(this);
		famale.setOnClickListener(this);
		cancle.setOnClickListener(this);

		// An empty uid is used when none is stored, and it is still sent in the request.
		sp = activity.getSharedPreferences("tikuanji", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");

	}

	@Override
	public void onClick(View v) {

		// Dismisses and hides bg on any tap before the switch, so the request runs with the popup
		// already closed.
		if (isShowing()) {
			dismiss();
			if (PersonalInfoActivity.bg!=null) {
				PersonalInfoActivity.bg.setVisibility(View.GONE);
			}
		}
		switch (v.getId()) {
		case R.id.cancel_pop:
			if (isShowing()) {
				dismiss();
			}
			break;
		// 男
		case R.id.male:
			reqestChangeSex("男");
			break;
		// 女
		case R.id.famale:
			reqestChangeSex("女");
			break;
		}

	}

	/** 修改性别 */
	private void reqestChangeSex(final String sex) {
		// Sends uid and gender as POST body fields; the gender sent is the same text later shown
		// in the view.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid",uid);
		params.addBodyParameter("gender",sex);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlStrings.getUrl(UrlID.CHANGE_SEX),params,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// 网上请求己经完成，解析服务器返回json数据
				if (responseInfo == null || responseInfo.result == null
						|| "".equals(responseInfo.result)) {
					Toast.makeText(activity, "网络错误~", Toast.LENGTH_SHORT).show();
				} else {
					// A reply containing this text is shown as a toast and is not parsed as JSON.
					if (responseInfo.result.contains("uid not found")) {
						Toast.makeText(activity, "uid not found",Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(responseInfo.result);
						// Only an affected value of 1 updates the view; any other value is ignored
						// with no message. A missing affected key throws JSONException, which is
						// caught below and shows the network error toast.
						int affected = (Integer) jsonObject.get("affected");
						if (affected==1) {
							// The update goes through the handler instead of setting the text
							// here, and msg.obj carries the chosen value.
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.obj = sex;
							msg.sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(activity, "网络错误~", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onStart() {
				//网络连接开始
			}
			@Override
			public void onLoading(long total, long current,	boolean isUploading) {
				//当前下载进度
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				//网络请求失败
				Toast.makeText(activity, "网络错误~",Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Handler */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Here sex is the TextView field, not the String parameter of reqestChangeSex;
			// msg.what is not checked, so obj must be the String sent from onSuccess.
			sex.setText((String)msg.obj);
			if (isShowing()) {
				dismiss();
			}
		};
	};

}
