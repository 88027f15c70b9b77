/*
 * Holds an id and a name, both as strings read from JSON.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public class TabBean {
		@Expose//服务器返回的属性名字必须和下面的一模一样
		public String id;
		
		@Expose//服务器返回的属性名字必须和下面的一模一样
		public String name;
}
