/*
 * Wraps the method array of the sample reply; the code key has no field here, so Gson skips it.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 
 * {"code":200,"method":[{"name":"朋友圈","url":"http://xadasdfghbgv.html","icon_url":"http://url_of_icon.png"}]}
 * 
 * */
public class ShoutuMethodsJson {
	
	@Expose
	public List<ShoutuMethodsBean> method;

}
