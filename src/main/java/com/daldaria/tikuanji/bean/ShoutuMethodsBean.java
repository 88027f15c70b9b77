/*
 * Holds one entry of the method array in the sample below: a name, a target url and an icon url.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

/**
 * 
 * {"code":200,"method":[{"name":"朋友圈","url":"http://xadasdfghbgv.html","icon_url":"http://url_of_icon.png"}]}
 * 
 * */
public class ShoutuMethodsBean {
	
	@Expose
	public String name;
	
	@Expose
	public String url;
	
	@Expose
	public String icon_url;

}
