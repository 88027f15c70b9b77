/*
 * Shows the web page whose address comes in the "url" intent extra, sets the title bar from each
 * page title, and reloads the page on pull-to-refresh. The inner WebViewClient reports page start,
 * finish and error through WebLoadListenter. On start, the activity shows a loading GIF and hides
 * the web layout. On finish, it reverses that, resets the JS share parameters, hides the action
 * bar and refresh on login pages, and saves a fixed URL's cookie in the "tikuanji" preferences.
 * Links tapped in the page never load in place: each one opens another activity chosen by a URL
 * substring. startShare fills the share parameters and opens a popup over the dim bg view, and a
 * tap on bg closes both.
 */
package com.daldaria.tikuanji.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.SharePopupWindow;
import com.daldaria.tikuanji.utils.MyJSInterfaceGetShareParma;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.weight.GifView;
import com.daldaria.tikuanji.weight.LoadingViewUtil;
import com.daldaria.tikuanji.weight.MyWebView;
import com.daldaria.tikuanji.wxapi.WXUitls;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * 闪赚支线
 *
 */
public class JinRiJianWenMainActivity extends BaseActivity implements View.OnClickListener {

	/** 顶部标题栏，登录页时隐藏 */
	private RelativeLayout actionBarLayout;
	/** 访问的网址 */
	private String url;

	/**
	 * Dim overlay shown under the share popup; startShare makes it visible and routes its clicks
	 * to onClick, which dismisses the popup and hides it.
	 */
	private View bg;
	/**
	 * Refreshed from the "uid" preference on every onResume, falling back to an empty string when
	 * none is stored.
	 */
	private String uid;

	/**
	 * normal and un_normal form a pair; un_normal_back hides un_normal and shows normal again.
	 */
	private RelativeLayout normal;
	private RelativeLayout un_normal;
	private ImageButton un_normal_back;
	private WebView un_normal_web;

	// 为页面添加cookie
	private String ucrStringUrl = "http://app.sample-site.example/index.php/home/index";

	private int location = 0;
	/**
	 * Reset to false whenever a finished page URL contains "/home/".
	 */
	private boolean isBack = false;
	/** 存放标题的集合 */
	private List<String> titles = new ArrayList<String>();

	private RelativeLayout main_layout;// 主布局
	private FrameLayout web_layout;
	private GifView load_bar;
	private ImageButton back;
	private TextView title_text;
	private XRefreshView refresh;
	/**
	 * The "tikuanji" preferences, holding both "uid" and the saved "cookie" string.
	 */
	private SharedPreferences sp;
	private MyWebView mWebView;
	private MyJSInterfaceGetShareParma jsInterface;
	private WXUitls wxUitls;
	private SharePopupWindow popupWindow;
	private LoadingViewUtil loadingViewUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jrjwmain);
		sp = getSharedPreferences("tikuanji", Context.MODE_PRIVATE);
		// Read once and reused by the error view's retry, so a retry returns to the first page,
		// not the current one.
		url = getIntent().getStringExtra("url");
		wxUitls = new WXUitls(this);

		actionBarLayout = (RelativeLayout) findViewById(R.id.action_bar_layout);
		main_layout = (RelativeLayout) findViewById(R.id.main_layout);

		normal = (RelativeLayout) findViewById(R.id.normal);
		un_normal = (RelativeLayout) findViewById(R.id.un_normal);
		un_normal_back = (ImageButton) findViewById(R.id.un_normal_back);
		un_normal_web = (WebView) findViewById(R.id.un_normal_web);

		un_normal_back.setOnClickListener(this);

		un_normal_web.getSettings().setJavaScriptEnabled(true);
		String agentStr = un_normal_web.getSettings().getUserAgentString();
		// Appends " tkj/" and the app version to the default agent; for version 1.0 the agent ends
		// in "tkj/1.0". The main WebView gets the same suffix below.
		un_normal_web.getSettings().setUserAgentString(
				agentStr + " tkj/" + Util.getVersion(this));
		un_normal_web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every link inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		web_layout = (FrameLayout) findViewById(R.id.web_layout);
		load_bar = (GifView) findViewById(R.id.load_bar);
		load_bar.setMovieResource(R.raw.loading);
		title_text = (TextView) findViewById(R.id.title_text);

		refresh = (XRefreshView) findViewById(R.id.refresh);
		bg = findViewById(R.id.bg);

		mWebView = (MyWebView) findViewById(R.id.webview);

		mWebView.getSettings().setJavaScriptEnabled(true);
		String userAgent = mWebView.getSettings().getUserAgentString()
				+ " tkj/" + Util.getVersion(JinRiJianWenMainActivity.this);
		mWebView.getSettings().setUserAgentString(userAgent);
		// Loading starts here, but the custom WebViewClient is only attached at the end of
		// onCreate.
		mWebView.loadUrl(url);

		mWebView.setWebLoadListenter(new MyWebView.WebLoadListenter() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				title_text.setText(title);
				// A title is appended for every page received, so the list only grows; startShare
				// takes its last entry.
				titles.add(title);
			}
		});

		refresh.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {

			@Override
			public void onRelease(float direction) {

			}

			@Override
			public void onRefresh() {
				// A refresh counted as a fast repeat just stops the indicator; otherwise the page
				// reloads after 1000 ms and the indicator stops then.
				if (!Util.isFastClick()) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							mWebView.reload();
							refresh.stopRefresh();
						}
					}, 1000);
				} else {
					refresh.stopRefresh();
				}
			}

			@Override
			public void onLoadMore(boolean isSlience) {

			}

			@Override
			public void onHeaderMove(double headerMovePercent, int offsetY) {

			}
		});

		loadingViewUtil = new LoadingViewUtil(this, findViewById(R.id.fl_loading));
		findViewById(R.id.tv_error).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry makes the WebView visible again and reloads the intent URL.
				mWebView.setVisibility(View.VISIBLE);
				mWebView.loadUrl(url);
			}
		});

		// 添加js交互
		jsInterface = new MyJSInterfaceGetShareParma(mWebView);
		// Page scripts reach this object under the global name "getshare".
		mWebView.addJavascriptInterface(jsInterface,
				"getshare");

		MyWebviewClient mMyWebviewClient = new MyWebviewClient(this);
		mMyWebviewClient
				.setPageLoadListenter(new WebLoadListenter() {

					@Override
					public void onReceivedError() {

					}

					@Override
					public void onPageStarted() {
						load_bar.setVisibility(View.VISIBLE);
						web_layout.setVisibility(View.GONE);
					}

					@Override
					public void onPageFinished() {
						load_bar.setVisibility(View.GONE);
						web_layout.setVisibility(View.VISIBLE);
						// Runs after every finished page, so share parameters set by an earlier
						// page are not carried over.
						jsInterface.initPrame(); //js 初始化参数
						String currentUrl = mWebView.getUrl();
						if (currentUrl != null && !"".equals(currentUrl)) {
							// A substring match is used, so any URL containing "/login" counts as
							// the login page, which hides the bar and disables pull-to-refresh.
							if (currentUrl.contains("/login")) {
								actionBarLayout.setVisibility(View.GONE);
								refresh.setEnabled(false);
							} else {
								actionBarLayout.setVisibility(View.VISIBLE);
								refresh.setEnabled(true);
								if (currentUrl.contains("/home/")) {
									isBack = false;
								}
							}
						}
						// If no cookie exists, getCookie returns null, and putString with null
						// removes the key, so synCookies then falls back to an empty string.
						String cookieStr = CookieManager.getInstance().getCookie(
								"http://app.sample-site.example/index.php/home/index");
						sp.edit().putString("cookie", cookieStr).commit();
					}

					@Override
					public void gotoNext(WebView view, String url) {

					}
				});
		mWebView.setWebViewClient(mMyWebviewClient);
	}

	@Override
	public void onBackPressed() {
		// Back always closes the activity; it never steps back through WebView history.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		uid=sp.getString("uid","");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the share SDK so its share callbacks can complete.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 点击事件
	 *
	 */
	@Override
	public void onClick(View v) {
		if (mWebView != null) {

			switch (v.getId()) {
				case R.id.back:
					finish();
					break;

				case R.id.bg:
					// popupWindow is only assigned in startShare, which also sets the bg listener
					// that leads here.
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					bg.setVisibility(View.GONE);
					break;

				case R.id.un_normal_back:
					un_normal.setVisibility(View.GONE);
					normal.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	/**
	 * 添加cookie
	 *
	 * @param context
	 * @param url
	 */
	public void synCookies(Context context, String url) {
		// createInstance must run before CookieSyncManager.getInstance() at the end. Session
		// cookies are cleared, then the whole saved string is set as the cookie for url.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();// 移除
		cookieManager.setCookie(url, sp.getString("cookie", ""));
		CookieSyncManager.getInstance().sync();
	}

	public void startShare(String title, String url, String img, String desc) {
		jsInterface.getShareParam().setDescription(desc);
		jsInterface.getShareParam().setImageUrl(img);
		jsInterface.getShareParam().setTitle(title);
		jsInterface.getShareParam().setUrl(url);
		// With no page title received yet, the share title stands in, so titles.get below always
		// has an element.
		if (titles.size() == 0) {
			titles.add(title);
		}
		// The popup is rebuilt on every call with the current page URL and the latest title.
		popupWindow = new SharePopupWindow(this, jsInterface, wxUitls,
				mWebView.getUrl(), titles.get(titles.size() - 1), main_layout);
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			bg.setVisibility(View.GONE);
		} else {
			bg.setVisibility(View.VISIBLE);
			popupWindow.showAtLocation(web_layout, Gravity.BOTTOM, 0, 0);
		}
		bg.setOnClickListener(this);
	}

	/**
	 * 截取字符串
	 *
	 * @param param
	 * @return
	 */
	String subStr(String param) {
		// Returns the text after the first '=': "a=b=c" gives "b=c". With no '=', indexOf gives
		// -1, so the whole string comes back.
		return param.substring(param.indexOf("=") + 1, param.length());
	}

	/**
	 * Forwards page start, finish and error events to the registered WebLoadListenter and routes
	 * tapped links to other activities; events are dropped while no listener is set.
	 */
	class MyWebviewClient extends WebViewClient {
		private Activity mActivity;

		public void setPageLoadListenter(WebLoadListenter li) {
			mWebLoadListenter = li;
		}

		/**
		 * 各项监听
		 *
		 */
		private WebLoadListenter mWebLoadListenter = null;

		public MyWebviewClient(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (mWebLoadListenter != null) {
				// Called before routing; the listener set in onCreate leaves it empty.
				mWebLoadListenter.gotoNext(view, url);
			}
			// 跳转到收徒赚钱
			if (url.contains("/invite/redpacket")) {
				SecondActivity.isCopy = true;
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("title", "收徒赚钱");
				bundle.putString("flag", "jrjw_symx");
				WebviewShowActivity.startActivity(JinRiJianWenMainActivity.this,
						bundle);
			} else if (url.contains("/sz/income")) {
				// 跳转到收入明细
				SecondActivity.isCopy = true;
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("flag", "jrjw_symx");
				WebviewShowActivity.startActivity(JinRiJianWenMainActivity.this,
						bundle);
			} else if (url.contains("/sz/article/")) {
				SecondActivity.isCopy = false;
				JinriJianwenArticleActivity.startIntent(mActivity, url,
						"闪赚 - 今日荐闻");
			} else {
				SecondActivity.isCopy = false;
				JinriJianwenArticleActivity.startIntent(mActivity, url,
						"闪赚 - 今日荐闻");
			}
			// Returning true means the main WebView never navigates on a tap; only loadUrl and
			// reload change its page.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (mWebLoadListenter != null) {
				mWebLoadListenter.onPageStarted();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mWebLoadListenter != null) {
				mWebLoadListenter.onPageFinished();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mWebLoadListenter != null) {
				mWebLoadListenter.onReceivedError();
			}
		}
	}

	/**
	 * Page callbacks from MyWebviewClient; gotoNext receives the tapped URL before it is routed.
	 */
	public interface WebLoadListenter {
		void onReceivedError();

		void onPageStarted();

		void onPageFinished();

		void gotoNext(WebView view, String url);
	}

	/**
	 * 打开其他页面
	 *
	 */
	public void startOther() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			String push_url = getIntent().getStringExtra("push_url");
			String push_type = getIntent().getStringExtra("push_type");
			// A push_type of "article" opens SecondActivity, and "notice" opens
			// WebviewShowActivity with push_url; a null or other type does nothing.
			if (push_type != null) {
				if ("article".equals(push_type)) {
					SecondActivity.startIntent(this, push_url);
				} else if ("notice".equals(push_type)) {
					Bundle bundle = new Bundle();
					bundle.putString("url", push_url);
					WebviewShowActivity.startActivity(this, bundle);
				}
			}
		}
	}
}
