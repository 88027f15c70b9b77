/*
 * Holds a type and a url read from a JSON object like the sample below.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public class PushBean {
	
	/*{"type":"web","url":"http:\/\/www.hao123.com"}*/
	
	@Expose
	public String type;
	
	@Expose
	public String url;

}
