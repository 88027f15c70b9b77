/*
 * Holds profile fields read from JSON, namely nickname, phone, gender, birthday, register_time and
 * avatar, all as strings, so even birthday and register_time stay raw text.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

/** 解析我的信息数据 */
public class MyInfoBean {

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String nickname;

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String phone;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String gender;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String birthday;

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String register_time;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String avatar;

}
