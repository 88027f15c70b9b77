/*
 * Shows a year/month/day wheel picker for the birthday and, on confirm, posts the chosen date to
 * the server for the stored user id. The constructor inflates the layout, reads the uid from
 * shared preferences and seeds the wheels from the current birthday, else from a yyyyMMdd default,
 * else 1990-01-01. Changes to the year or month rebuild the day wheel, so its range follows the
 * length of the month. A response reporting one affected row is passed to a main-looper handler,
 * which writes the date into the given text view.
 */
package com.daldaria.tikuanji.popupWindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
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
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.daldaria.tikuanji.wheelview.OnWheelChangedListener;
import com.daldaria.tikuanji.wheelview.WheelView;
import com.daldaria.tikuanji.wheelview.adapter.NumericWheelAdapter;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/** 生日选择弹出框 */
public class DatePickerPopWindow extends PopupWindow implements OnClickListener {

	/**
	 * Year wheel item i stands for MIN_YEAR + i, and every read and write of the year wheel relies
	 * on this offset.
	 */
	private static final int MIN_YEAR = 1900;

	private Context context;
	private View date_pop_view;

	private WheelView year;
	private WheelView month;
	private WheelView day;
	private Button confirm;
	private Button cancel;

	private int maxYear;
	private String uid; // uid
	private TextView birth;

	/**
	 * @param defaultDate 默认日期，格式 yyyyMMdd，current 为空时使用
	 * @param birth 显示生日的控件，修改成功后显示 yyyy-MM-dd
	 * @param current 当前生日 {年, 月, 日}，可为空
	 */
	public DatePickerPopWindow(Context context, String defaultDate, TextView birth, int[] current) {
		this.context = context;
		this.birth = birth;

		date_pop_view = LayoutInflater.from(context).inflate(R.layout.pop_date_picker, null, false);
		this.setContentView(date_pop_view);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 点击外部关闭
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// The background is set as well, since PopupWindow handles outside touches and the back
		// key through it on older platform versions.
		this.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		year = (WheelView) date_pop_view.findViewById(R.id.wheel_year);
		month = (WheelView) date_pop_view.findViewById(R.id.wheel_month);
		day = (WheelView) date_pop_view.findViewById(R.id.wheel_day);
		confirm = (Button) date_pop_view.findViewById(R.id.date_confirm);
		cancel = (Button) date_pop_view.findViewById(R.id.date_cancel);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);

		SharedPreferences sp = context.getSharedPreferences("tikuanji", Context.MODE_PRIVATE);
		// An empty string is sent as the uid when none was saved.
		uid = sp.getString("uid", "");

		initWheels(defaultDate, current);
	}

	private void initWheels(String defaultDate, int[] current) {
		maxYear = Calendar.getInstance().get(Calendar.YEAR);
		// These defaults apply when neither current nor a parsable defaultDate is given. A partly
		// parsed defaultDate keeps the fields read before the bad one, e.g. "1995ab01" gives
		// 1995-01-01.
		int curYear = 1990, curMonth = 1, curDay = 1;
		if (current != null && current.length >= 3) {
			curYear = current[0];
			curMonth = current[1];
			curDay = current[2];
		} else if (defaultDate != null && defaultDate.length() >= 8) {
			try {
				curYear = Integer.parseInt(defaultDate.substring(0, 4));
				curMonth = Integer.parseInt(defaultDate.substring(4, 6));
				curDay = Integer.parseInt(defaultDate.substring(6, 8));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		year.setViewAdapter(new NumericWheelAdapter(context, MIN_YEAR, maxYear, "%d"));
		// Wheel indices are zero-based, so the year becomes an offset from MIN_YEAR and month and
		// day subtract one: 1995-06-15 selects items 95, 5 and 14.
		year.setCurrentItem(curYear - MIN_YEAR);
		month.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "%02d"));
		month.setCurrentItem(curMonth - 1);
		// The day wheel needs its adapter, sized to the chosen month, before the day can be
		// selected.
		updateDays();
		day.setCurrentItem(curDay - 1);

		// 年或月变化时更新当月天数
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// The listeners are added only after the initial selection, so setting the start date does
		// not run updateDays again.
		year.addChangingListener(listener);
		month.addChangingListener(listener);
	}

	/** 按所选年月设置日的范围，当前日超出时取当月最后一天 */
	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		// Clearing drops today's day and time; otherwise today's day of month could roll a short
		// month into the next one. Example: February 2001 (items 101 and 1) gives 28 days, and a
		// selected index of 30 (the 31st) is pulled back to 27 (the 28th).
		calendar.clear();
		calendar.set(Calendar.YEAR, MIN_YEAR + year.getCurrentItem());
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int curDay = Math.min(day.getCurrentItem(), maxDays - 1);
		day.setViewAdapter(new NumericWheelAdapter(context, 1, maxDays, "%02d"));
		day.setCurrentItem(curDay);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.date_cancel:
			if (isShowing()) {
				dismiss();
			}
			break;
		case R.id.date_confirm:
			// Locale.US keeps the digits ASCII, and the indices are mapped back to values: items
			// 90, 0 and 4 give 1990-01-05.
			String date = String.format(Locale.US, "%04d-%02d-%02d", MIN_YEAR + year.getCurrentItem(),
					month.getCurrentItem() + 1, day.getCurrentItem() + 1);
			// The request is sent and the window dismissed at once; the text view changes only
			// later, when the server confirms.
			reqestChangeBirth(date);
			if (isShowing()) {
				dismiss();
			}
			break;
		}
	}

	/** 修改生日 */
	private void reqestChangeBirth(final String date) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("birthday", date);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlStrings.getUrl(UrlID.CHANGE_BIRTH), params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// 网上请求己经完成，解析服务器返回json数据
				if (responseInfo == null || responseInfo.result == null
						|| "".equals(responseInfo.result)) {
					Toast.makeText(context, "网络错误~", Toast.LENGTH_SHORT).show();
				} else {
					// A body mentioning uid not found is shown as is and not parsed; an empty body
					// above counts as a network error.
					if (responseInfo.result.contains("uid not found")) {
						Toast.makeText(context, "uid not found", Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						// Only exactly one affected row counts as success. Zero or any other count
						// leaves the text unchanged without a message, and malformed JSON is only
						// logged.
						int affected = (Integer) jsonObject.get("affected");
						if (affected == 1) {
							// The date goes through the main-looper handler, so the TextView is
							// updated on the UI thread whichever thread runs this callback.
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.obj = date;
							msg.sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onStart() {
				//网络连接开始
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				//当前下载进度
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				//网络请求失败
				Toast.makeText(context, "网络错误~", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Handler */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		// msg.what is not checked; any message posted here is taken as a date string.
		public void handleMessage(Message msg) {
			birth.setText((String) msg.obj);
		}
	};

}
