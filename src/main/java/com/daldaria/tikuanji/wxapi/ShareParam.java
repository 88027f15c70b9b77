/*
 * A plain holder for the title, description, image URL, link URL and state of one share, each read
 * and written through its own getter and setter. Every field starts as null.
 */
package com.daldaria.tikuanji.wxapi;

/**
 * 分享参数，由网页通过js接口填充
 */
public class ShareParam {
	private String title;
	private String description;
	private String imageUrl;
	private String url;
	private String state;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
