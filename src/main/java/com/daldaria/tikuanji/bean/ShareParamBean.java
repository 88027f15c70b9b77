/*
 * Holds share settings read from JSON: several URL strings, a title, a description, and a list of
 * slogans that the JSON gives as an array.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ShareParamBean {
	
	@Expose
	public String share_url;
	
	@Expose
	public String short_url;
	
	@Expose
	public String title;
	
	@Expose
	public List<String> slogans;
	
	@Expose
	public String description;
	
	@Expose
	public String thumbnail_url;
	
	@Expose
	public String qrcode_url;
	
	@Expose
	public String tutorial_url;
	
	@Expose
	public String video_url;

}
