/*
 * Pairs a URL with a title and builds a ContentFragment for that URL on request.
 */
package com.daldaria.tikuanji.bean;

import android.support.v4.app.Fragment;

import com.daldaria.tikuanji.activity.ContentFragment;

public class PagerItem {
	private final String mUrl; // URL链接
	private final CharSequence mTitle; // 标题

	public PagerItem(String url, CharSequence title) {
		mUrl = url;
		mTitle = title;
	}

	/**
	 * position is not used; the result depends only on mUrl.
	 */
	public Fragment createFragment(int position) {
		return ContentFragment.newInstance(mUrl);
	}

	public CharSequence getTitle() {
		return mTitle;
	}

}
