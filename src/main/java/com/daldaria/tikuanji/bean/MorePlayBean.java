/*
 * Holds a url and a timeout, both kept as strings from JSON; toString prints them as
 * url:X/timeout:Y.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

/** 解析更多赚钱jsong数据 */
public class MorePlayBean {

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String url;

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String timeout;
	
	@Override
	public String toString() {
		return "url:"+url+"/timeout:"+timeout;
	}
	
}
