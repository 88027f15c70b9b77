/*
 * Holds one JSON record with id, nickname, avatar, count and income, each kept as a string, so any
 * numeric value arrives as text.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public class MyApprenticeBean {

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String income;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String count;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String avatar;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String nickname;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String id;
	
}
