/*
 * Supplies a wheel with one centred, single-line text row for each integer from minValue to
 * maxValue inclusive. A passed TextView is reused, and a new one is created otherwise. Observers
 * are kept in a DataSetObservable, which throws when a null observer is registered or the same one
 * is registered twice.
 */
package com.daldaria.tikuanji.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数字轮适配器，显示 min 到 max 之间的整数
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private Context context;
	private int minValue;
	private int maxValue;
	// 格式化字符串，例如 "%02d"
	private String format;
	private DataSetObservable observable = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends count: 1 to 12 gives 12 - 1 + 1 = 12 rows.
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView textView = convertView instanceof TextView ? (TextView) convertView : createTextView();
		// Index 0 is minValue; with the format "%02d" and minValue 0, index 5 shows 05.
		int value = minValue + index;
		textView.setText(format != null ? String.format(format, value) : Integer.toString(value));
		return textView;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// Rows beyond either end have no view, and the wheel skips a null row when drawing.
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	private TextView createTextView() {
		TextView textView = new TextView(context);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setTextColor(Color.parseColor("#333333"));
		textView.setLines(1);
		return textView;
	}
}
