package com.daldaria.tikuanji.wheelview;

/**
 * 接口类，对滚轮滚动事件进行侦听
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开始时调用
	 * 
	 * @param wheel 滚动 wheel view
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚轮停止滚动时调用
	 * 
	 * @param wheel 滚轮 wheel view
	 */
	void onScrollingFinished(WheelView wheel);
}
