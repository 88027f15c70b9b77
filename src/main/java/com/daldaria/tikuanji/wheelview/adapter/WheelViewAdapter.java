package com.daldaria.tikuanji.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 列表轮视图适配器。
 * 用于将视图提供给轮视图
 */
public interface WheelViewAdapter {
    
    /**
     * 获取视图中包含的项数
     * @return 项数
     */
    public int getItemsCount();
    
    /**
     * 获取视图与项目关联
     * @param index 项的位置
     * @param convertView 可重复使用的视图，以前显示的任意一个或 {@code null}
     * @param parent 此项将拥有父项的组。
     * @return 显示指定项目的渲染轮视图
     */
    public View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * 获取空项的布局视图
     * @param convertView 可重用视图
     * @param parent parent组
     * @return 空项的布局视图，或 {@code null}
     */
    public View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * 注册观察员的数据集的变化
     * @param observer 观察者对象
     */
    public void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * 取消注册观察员的数据集的变化
     * @param observer 触发通知的事件对象
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
