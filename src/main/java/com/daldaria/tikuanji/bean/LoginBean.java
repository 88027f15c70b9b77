/*
 * Holds a JSON result with a code, uid, auth and string; toString joins all four as name:value
 * pairs separated by slashes.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public class LoginBean {

	@Expose
	public int code;

	@Expose
	public String uid;

	@Expose
	public String auth;

	@Expose
	public String string;

	@Override
	public String toString() {
		return "code:" + code + "/uid:" + uid + "/auth:" + auth + "/string:" + string;
	}
}
