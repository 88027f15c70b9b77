/*
 * Holds token fields from a JSON reply; expires_in is kept as a string, so it must be parsed
 * before any time arithmetic.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

/** 接收源代码gson解析 */
public class WxShouquanBean {
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String access_token;

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String expires_in;

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String refresh_token;

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String openid;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String scope;
	
}
