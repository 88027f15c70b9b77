package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

/** 解析微信按钮是否隐藏 */
public class IsVivoHidden {

	/*{
		"hide_wx_button": false
	}*/
	
	@Expose//服务器返回的属性名字必须和下面的一模一样
	public boolean hide_wx_button;

}
