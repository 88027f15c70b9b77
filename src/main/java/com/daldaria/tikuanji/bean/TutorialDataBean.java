/*
 * Holds one item of the data array: a title and a url.
 */
package com.daldaria.tikuanji.bean;

import com.google.gson.annotations.Expose;

public  class TutorialDataBean {

		@Expose
		public String title;

		@Expose
		public String url;
	
}
