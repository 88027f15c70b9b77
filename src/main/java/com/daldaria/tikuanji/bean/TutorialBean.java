/*
 * Wraps a JSON data array whose items each become a TutorialDataBean.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

import java.util.List;

public class TutorialBean {

	@Expose
	public List<TutorialDataBean> data;
	
}
