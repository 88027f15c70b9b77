/*
 * A WebView that turns on JavaScript in each constructor and passes every page title its chrome
 * client reports to one optional listener. The listener is read when each title arrives, so it can
 * be set or replaced at any time.
 */
package com.daldaria.tikuanji.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 开启js的WebView，网页标题通过WebLoadListenter回调
 */
public class MyWebView extends WebView {

	private WebLoadListenter mWebLoadListenter = null;

	public MyWebView(Context context) {
		super(context);
		init();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		// A later setWebChromeClient call on this view replaces this client, and the title
		// forwarding goes with it.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Titles that arrive before a listener is set are dropped, since none is stored
				// for later delivery.
				if (mWebLoadListenter != null) {
					mWebLoadListenter.onReceivedTitle(view, title);
				}
			}
		});
	}

	public void setWebLoadListenter(WebLoadListenter li) {
		mWebLoadListenter = li;
	}

	public interface WebLoadListenter {
		void onReceivedTitle(WebView view, String title);
	}
}
