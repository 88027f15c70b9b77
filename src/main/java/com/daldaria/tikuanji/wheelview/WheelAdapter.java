package com.daldaria.tikuanji.wheelview;

/**
 * 接口类，用于提供列表项
 * 列表项必须是字符串
 * 滚轮最大长度
 */
public interface WheelAdapter {
	/**
	 * 获取项值
	 * 
	 * @param index 项索引
	 * @return 项的值，或为 `null`
	 */
	String getItem(int index);
	
	/**
	 * 获取项数
	 * @return 项数
	 */
	int getItemsCount();
	
	/**
	 * 获取滚轮最大长度。
	 * 它可以用于对滚轮的长度进行调整
	 * 
	 * @return 滚轮最大长度，或 `0`（滚轮本身确定长度）
	 */
	int getMaximumLength();
}
