/*
 * Pairs a title string with a content string, both private to the class.
 */
package com.daldaria.tikuanji.bean;

public class Pager {
	private String title;
	private String content;
}
