/*
 * Holds a numeric code and a text string read from JSON; toString prints them as code:X/string:Y.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public class LoginErrorBean {

	@Expose
	public int code;
	
	@Expose
	public String string;
	
	@Override
	public String toString() {
		return "code:"+code+"/string:"+string;
	}
}
