/*
 * Holds a numeric code and a text string read from JSON; toString renders them as code:X/string:Y.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public class MessageBean {

	@Expose//服务器返回的属性名字必须和下面的一模一样
	public int code;
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public String string;
	
	@Override
	public String toString() {
		return "code:"+code+"/string:"+string;
	}
}
