/*
 * Holds version-check fields from JSON; force is an int flag, while version stays a string.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public class UpdateBean {

	@Expose
	public String announcement_url; 	//公告地址
	@Expose
	public String desc; 				//版本描述
	@Expose
	public String url; 					//下载地址
	@Expose
	public int force; 					//是否强制更新0-不强制,1-强制
	@Expose
	public String version; 				//最新版本号

}
