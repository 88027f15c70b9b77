package com.daldaria.tikuanji.wheelview;

/**
 * 滚轮更改监听器, 在当前项被更改时被调用
 */
public interface OnWheelChangedListener {
	/**
	 * 值更改时调用
	 * 
	 * @param wheel 其值已更改的滚轮
	 * @param oldValue 旧值
	 * @param newValue 新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
