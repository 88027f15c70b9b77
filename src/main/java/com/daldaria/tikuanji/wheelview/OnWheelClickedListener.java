package com.daldaria.tikuanji.wheelview;

/**
 * 滚轮 click listener 接口
 */
public interface OnWheelClickedListener {
    /**
     * 项点击时调用
     * @param wheel wheel view (滚轮)
     * @param itemIndex 点击的项索引
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
