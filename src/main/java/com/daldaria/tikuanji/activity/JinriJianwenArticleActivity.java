package com.daldaria.tikuanji.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.SharePopupWindow;
import com.daldaria.tikuanji.utils.ConstantValues;
import com.daldaria.tikuanji.utils.MyJSInterfaceGetShareParma;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.weight.GifView;
import com.daldaria.tikuanji.weight.LoadingViewUtil;
import com.daldaria.tikuanji.weight.MyWebView;
import com.daldaria.tikuanji.wxapi.WXUitls;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * 每日推荐跳转后界面
 */
public class JinriJianwenArticleActivity extends BaseActivity implements
		View.OnClickListener {
	private MyWebView myWebView;
	private GifView load_bar;
	private FrameLayout web_layout;
	private ImageButton back, share_btn, share_btn_above;
	private TextView share_rule;
	private RelativeLayout main_layout;
	private TextView title_txt;
	private String url;
	private String myTitle;
	/**
	 * Visited URLs in order; location is the index of the current page, so entries after location
	 * are pages that were stepped back from and are removed when an earlier entry is visited
	 * again.
	 */
	private Vector<String> historys = new Vector<String>();
	private int location = 0;
	private WXUitls wxUitls;
	private MyJSInterfaceGetShareParma jsInterface;
	/**
	 * Set true once a new URL is added to historys, and set false again when gotoNext returns to
	 * entry 0.
	 */
	private boolean isBack = false;
	public static boolean isCopy = false;// 获取复制功能的按钮是否可见
	private LinearLayout share_layout;
	private LoadingViewUtil loadingViewUtil;

	/**
	 * Both launchers put the address under the "url" key read in initId; when no "url" extra is
	 * present, initId reads the intent data as a deep link instead.
	 */
	public static void startIntent(Context activity, String url) {
		Intent intent = new Intent(activity, JinriJianwenArticleActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	public static void startIntent(Context activity, String url, String title) {
		Intent intent = new Intent(activity, JinriJianwenArticleActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jrjwsecond);
		wxUitls = new WXUitls(this);
		initId();
		loadingViewUtil = new LoadingViewUtil(this,findViewById(R.id.fl_loading));
		// Retry from the error view: shows the WebView again and reloads the history entry at
		// location; with an empty history nothing is loaded.
		findViewById(R.id.tv_error).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myWebView.setVisibility(View.VISIBLE);
				if(historys.size()>0){
					myWebView.loadUrl(historys.get(location));
				}			
			}
		});
		
	}

	/**
	 * Every page title received is appended here; the share popups use the last one, and "提款机" is
	 * added as a default when the list is empty.
	 */
	private List<String> titles = new ArrayList<String>();

	private void initId() {
		load_bar = (GifView) this.findViewById(R.id.load_bar);
		load_bar.setMovieResource(R.raw.loading);
		web_layout = (FrameLayout) findViewById(R.id.web_layout);
		main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		back = (ImageButton) findViewById(R.id.back);
		share_btn = (ImageButton) findViewById(R.id.share_b);
		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		share_rule = (TextView) findViewById(R.id.share_rule);
		title_txt = (TextView) findViewById(R.id.title);
		myWebView = (MyWebView) findViewById(R.id.webview);
		// Appends " tkj/" and the app version to the WebView's own user agent, so every request
		// from these pages carries that suffix.
		String agent = myWebView.getSettings().getUserAgentString();
		myWebView.getSettings().setUserAgentString(
				agent + " tkj/" + Util.getVersion(this));
		share_btn_above = (ImageButton) this.findViewById(R.id.share_btn);
		bg = this.findViewById(R.id.bg);
		back.setOnClickListener(this);
		share_btn.setOnClickListener(this);
		share_btn_above.setOnClickListener(this);
		url = getIntent().getStringExtra("url");
		myTitle = getIntent().getStringExtra("title");
		if (url == null) {// 从浏览器的推荐页面进入
			url = getIntent().getDataString();
			url = url.substring("tikuanji://tkj/".length(), url.length());
			if (url.contains("article/")) {
				url = url.substring("article/".length(), url.length());
				url = url.substring(0, url.lastIndexOf("/") + 1)
						+ new Date().getTime() / 1000;
			} else if (url.contains("invite/")) {
				url = url.substring("invite/".length(), url.length());
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("from", "browser");
				startActivity(intent);
				finish();
			}
			// Only hosts listed in SecondActivity.SITE_HOSTS are loaded; any other host returns to
			// MainActivity (unless the activity is already finishing) and returns before loadUrl.
			if (!SecondActivity.SITE_HOSTS.contains(Uri.parse(url).getHost())) {// 外部链接只打开本站的页面
				if (!isFinishing()) {
					startActivity(new Intent(this, MainActivity.class));
				}
				finish();
				return;
			}
		}
		System.out.println("网页地址：" + url);
		// The first URL is history entry 0, which matches the starting value of location.
		historys.add(url);
		myWebView.loadUrl(url);
		// The "getshare" interface is added after loadUrl is called; its initPrame runs on every
		// finished page.
		jsInterface = new MyJSInterfaceGetShareParma(myWebView);
		myWebView.addJavascriptInterface(jsInterface, "getshare");
		// Applied only to the first URL here; onResume applies it again for withdraw index pages.
		show(url);
		MyWebviewClient mMyWebviewClient = new MyWebviewClient(this);
		mMyWebviewClient.setPageLoadListenter(new WebLoadListenter() {

			@Override
			public void onReceivedError() {
				myWebView.setVisibility(View.GONE);
				load_bar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted() {
				// The web layout stays hidden while a page loads and comes back in onPageFinished.
				loadingViewUtil.show();
				load_bar.setVisibility(View.VISIBLE);
				web_layout.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished() {
				load_bar.setVisibility(View.GONE);
				web_layout.setVisibility(View.VISIBLE);
				loadingViewUtil.dismiss();
				jsInterface.initPrame();
				String url = myWebView.getUrl();
				if (url != null && !"".equals(url)) {
				}
			}

			@Override
			public void gotoNext(WebView view, String url) {
				if (!historys.contains(url)) {
					if (!isBack) {
						isBack = true;
					}
					location++;
					historys.add(url);
				} else {// 多了就删除多的，少了就添加
					int index = historys.indexOf(url);
					for (int i = location; i > index; i--) {
						historys.remove(i);
					}
					location = index;
					if (!url.contains("share://")) {
						if (historys.size() > 0 && location < historys.size()) {
							myWebView.loadUrl(historys.get(location));// 前进界面是返回过的界面，所以要重新加载
						}
					}
					if (index == 0) {
						isBack = false;
					}
				}

			}
		});
		myWebView.setWebViewClient(mMyWebviewClient);
		myWebView.setWebLoadListenter(new MyWebView.WebLoadListenter() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (myTitle != null && !"".equals(myTitle)) {//外面传过来的标题
					title_txt.setText(myTitle);
				} else if (url.contains("guide/share")) {
					title_txt.setText("赚钱攻略");
				} else if (url.startsWith("share://")) {
					title_txt.setText(title);
				} else if(url.contains("app.moneyapp.example")){
					title_txt.setText(title);
				} else if (url != null && url.contains("/sz/article/")) {
					title_txt.setText("闪赚 - 今日荐闻");
				} else {
					title_txt.setText(getResources().getString(
							R.string.article_title));
				}
				titles.add(title);
			}
		});
	}

	private void show(String url) {
		if (url.startsWith("share://")) {
			isCopy = true;
			title_txt.setVisibility(View.VISIBLE);
			share_layout.setVisibility(View.GONE);
			share_btn_above.setVisibility(View.GONE);
			String title = "", shareUrl = "", img = "", desciption = "";
			String[] params = url.substring("share://".length(), url.length())
					.split("&");
			for (String param : params) {
				try {
					param = URLDecoder.decode(param, "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					e.printStackTrace();
				}
				if (param.startsWith("title")) {
					title = subStr(param);
				} else if (param.startsWith("url")) {
					shareUrl = subStr(param);
				} else if (param.startsWith("image")) {
					img = subStr(param);
				} else if (param.startsWith("desciption")) {
					desciption = subStr(param);
				}
			}
			startShare(title, shareUrl, img, desciption);
		} else if (url.contains("/sz/article")) {
			isCopy = false;
			title_txt.setVisibility(View.VISIBLE);
			share_layout.setVisibility(View.VISIBLE);
			share_btn_above.setVisibility(View.VISIBLE);
		} else if(url.contains("app.moneyapp.example")){
			isCopy = true;
			share_layout.setVisibility(View.GONE);
			share_btn_above.setVisibility(View.GONE);
			if(url.contains("/invite/")){
				title_txt.setVisibility(View.GONE);
			}else if(url.contains("index.php/withdraw/index")){				
					title_txt.setVisibility(View.VISIBLE);				
			}else{
				title_txt.setVisibility(View.VISIBLE);	
			}
		}else{
			isCopy = false;
			title_txt.setVisibility(View.VISIBLE);
			share_layout.setVisibility(View.VISIBLE);
			share_btn_above.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Passes page start, finish and error callbacks to the listener and handles every link the
	 * page opens.
	 */
	public class MyWebviewClient extends WebViewClient {
		private Activity mActivity;
		private WebLoadListenter mWebLoadListenter = null;

		public MyWebviewClient(Activity activity) {

			mActivity = activity;

		}

		public void setPageLoadListenter(WebLoadListenter li) {
			mWebLoadListenter = li;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// gotoNext runs first for every URL, including custom schemes, so these enter historys
			// too. The method always returns true, so ordinary pages are loaded by the explicit
			// view.loadUrl calls below.
			if (mWebLoadListenter != null) {
				mWebLoadListenter.gotoNext(view, url);
			}
			if (url.startsWith("withdraw://?")) {// 跳转到授权微信页面
				ConstantValues.TIXIAN = true;
				String[] params = url.substring("withdraw://?".length(),
						url.length()).split("&");
				for (String param : params) {
					try {
						param = URLDecoder.decode(param, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if (param.contains("price")) {
						ConstantValues.TIXIAN_JIN_E = subStr(param);
					}
				}
				// 更新数据，跳转微信登陆页面
				new WXUitls(mActivity).shouquan();
			} else if (url.startsWith("share://")) {
				// Uses the same parsing as show(), but sets the flag on SecondActivity, not this
				// class, and also hides share_layout.
				SecondActivity.isCopy = true;
				String title = "", shareUrl = "", img = "", desciption = "";
				String[] params = url.substring("share://".length(),
						url.length()).split("&");
				for (String param : params) {
					try {
						param = URLDecoder.decode(param, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}
					if (param.startsWith("title")) {
						title = subStr(param);
					} else if (param.startsWith("url")) {
						shareUrl = subStr(param);
					} else if (param.startsWith("image")) {
						img = subStr(param);
					} else if (param.startsWith("desciption")) {
						desciption = subStr(param);
					}
				}
				share_layout.setVisibility(View.GONE);
				startShare(title, shareUrl, img, desciption);
			} else if(url.contains("app.moneyapp.example")){
				SecondActivity.isCopy = true;
				share_layout.setVisibility(View.GONE);
				if(url.contains("/invite/")){
			    		view.loadUrl(url);
				}else{
					view.loadUrl(url);	
				}	
			} else if (url.contains("index.php/withdraw/records")) {// 提现明细
				SecondActivity.isCopy = true;
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("title", "提现记录");
				WebviewShowActivity.startActivity(JinriJianwenArticleActivity.this, bundle);
			} else {
				SecondActivity.isCopy = false;
				share_layout.setVisibility(View.VISIBLE);
				view.loadUrl(url);
			}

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

	public interface WebLoadListenter {
		public void onPageStarted();

		public void onPageFinished();

		public void onReceivedError();

		public void gotoNext(WebView view, String url);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, including the first one right after onCreate, so a withdraw index
		// page is loaded again each time it comes to the front.
		if(url.contains("/withdraw/index")){
			myWebView.loadUrl(url);
			show(url);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results to UMShareAPI so the share SDK can finish its callbacks.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.share_rule:// 免责声明点击
			Bundle bundle = new Bundle();
			bundle.putString("url", "http://app.moneyapp.example/guide/invite");
			bundle.putString("flag", "jrjw_symx");
			WebviewShowActivity.startActivity(this,
					bundle);
			break;
		case R.id.bg:
			// bg is given this listener only in startShare, after popupWindow has been assigned,
			// so popupWindow is set when this runs.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			bg.setVisibility(View.GONE);
			break;
		case R.id.share_btn:
			startShare();
			break;
		case R.id.share_b:
			startShare();
			break;
		case R.id.back:
			// Only pages whose URL contains "/records" step back through the WebView's history;
			// all other pages close the activity.
			if (myWebView.getUrl() != null && myWebView.getUrl().contains("/records")) {
				if (myWebView.canGoBack()) {
					myWebView.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A new SharePopupWindow is built on each call, with the current WebView URL and the last
	 * received title.
	 */
	private void startShare() {
		 if (titles.size() <= 0) {
		 titles.add("提款机");
		 }
		popupWindow = new SharePopupWindow(JinriJianwenArticleActivity.this,
				jsInterface, wxUitls, myWebView.getUrl(),
				titles.get(titles.size() - 1), main_layout);

		if (popupWindow.isShowing()) {
			bg.setVisibility(View.GONE);
			popupWindow.dismiss();
		} else {
			bg.setVisibility(View.VISIBLE);
			bg.setFocusable(true);
			popupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
		}
		bg.setOnClickListener(JinriJianwenArticleActivity.this);

	}

	private void startShare(String title, String url, String img, String desc) {
		// Fills the shared parameters before the popup is built; the given title is added only
		// when no page title has been recorded yet.
		jsInterface.getShareParam().setDescription(desc);
		jsInterface.getShareParam().setImageUrl(img);
		jsInterface.getShareParam().setTitle(title);
		jsInterface.getShareParam().setUrl(url);
		if (titles.size() <= 0) {
			titles.add(title);
		}
		popupWindow = new SharePopupWindow(JinriJianwenArticleActivity.this,
				jsInterface, wxUitls, myWebView.getUrl(),
				titles.get(titles.size() - 1), main_layout);
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			bg.setVisibility(View.GONE);
		} else {
			bg.setVisibility(View.VISIBLE);
			bg.setFocusable(true);
			popupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
		}
		bg.setOnClickListener(JinriJianwenArticleActivity.this);
	}

	/**
	 * 截取等号后面的内容
	 */
	String subStr(String param) {
		// Returns the text after the first '=': "title=a=b" gives "a=b". With no '=', indexOf
		// returns -1 and the whole string is returned.
		return param.substring(param.indexOf("=") + 1, param.length());
	}

	private View bg;
	private SharePopupWindow popupWindow;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The hardware back key always goes to MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
		// closes this page, returning true to mark the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
