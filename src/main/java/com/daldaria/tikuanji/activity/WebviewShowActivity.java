package com.daldaria.tikuanji.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.SharePopupWindow;
import com.daldaria.tikuanji.utils.MyJSInterfaceGetShareParma;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.weight.GifView;
import com.daldaria.tikuanji.weight.MyWebView;
import com.daldaria.tikuanji.wxapi.WXUitls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebviewShowActivity extends BaseActivity {
	private MyWebView webView;
	private TextView title;
	private ImageButton back;
	/**
	 * Static, so every instance shares it; each onCreate replaces it with its own dimming view,
	 * which startShare shows under the share popup.
	 */
	public static View bg;  //半透明背景
	private String title_str;
	private String url;
	private SharePopupWindow popupWindow;
	private RelativeLayout main_layout;
	private MyJSInterfaceGetShareParma jsInterface;
	private WXUitls wxUitls;
	private GifView load_bar;
	/**
	 * Media-scanner connection used after saving the QR image: once connected it scans the camera
	 * folder path, and when the scan completes it disconnects, so each connect() in the save
	 * handler starts one scan cycle.
	 */
	final MediaScannerConnection msc = new MediaScannerConnection(WebviewShowActivity.this, new MediaScannerConnection.MediaScannerConnectionClient(){
		  public void onMediaScannerConnected(){
		   msc.scanFile("/sdcard/DCIM/Camera/", "image/jpeg/png");
		   }
		   public void onScanCompleted(String path, Uri uri){
		      msc.disconnect();
		   }
		  });
	private TextView save_erweima;
	private XRefreshView refreshView;
	
	/**
	 * 启动WebviewShowActivity
	 * 
	 * @param context
	 * @param myBundle
	 */
	public static void startActivity(Context context,Bundle myBundle) {
		// Extras are copied only when a Bundle is given; without them onCreate leaves title_str
		// and url null.
		Intent intent = new Intent(context, WebviewShowActivity.class);
		if(myBundle != null)
		{
			intent.putExtras(myBundle);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wxshare_introduce);
		Bundle bundle = getIntent().getExtras();
		wxUitls = new WXUitls(this);
		if (bundle != null) {
			title_str = bundle.getString("title");
			url = bundle.getString("url");
		}
		
		save_erweima = (TextView) findViewById(R.id.save_erweima);
		main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		refreshView = (XRefreshView) findViewById(R.id.refresh);
		bg = findViewById(R.id.bg);
		load_bar = (GifView) findViewById(R.id.load_bar);
		load_bar.setMovieResource(R.raw.loading);
		
		
		webView = (MyWebView) findViewById(R.id.webview);
		String userAgent = webView.getSettings().getUserAgentString();
		// Appends " tkj/" plus the app version to the stock user agent, so every request from this
		// WebView carries that tag.
		webView.getSettings().setUserAgentString(userAgent + " tkj/" + Util.getVersion(this));
		webView.loadUrl(url);
		jsInterface = new MyJSInterfaceGetShareParma(webView);
		webView.addJavascriptInterface(jsInterface, "getshare");
		// The drawing cache must be on for getDrawingCache() in the save handler to return the
		// rendered page.
		webView.setDrawingCacheEnabled(true);	
		
		MyWebviewClient mMyWebviewClient = new MyWebviewClient(this);
		mMyWebviewClient.setPageLoadListenter(new WebLoadListenter() {
			
			@Override
			public void onReceivedError() {
				// A failed load resets the click time kept by Util to 0.
				Util.setLastClickTime_mingxi(0);
			}
			
			@Override
			public void onPageStarted() {
				load_bar.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.GONE);
			}
			
			@Override
			public void onPageFinished() {
				load_bar.setVisibility(View.GONE);
				refreshView.setVisibility(View.VISIBLE);
				// Runs after every finished page, including links loaded in place, so the bridge
				// is set up again for each page.
				jsInterface.initPrame();
			}
			
			@Override
			public void gotoNext(WebView view, String url) {
				
			}
		});
		webView.setWebViewClient(mMyWebviewClient);

		refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
			
			@Override
			public void onRelease(float direction) {
				
			}
			
			@Override
			public void onRefresh() {
				//添加快速点击判断
				if (!Util.mingxi_isFastClick()) {
					// Only a non-fast pull reloads, after a 1000 ms delay, and then ends the
					// refresh animation; a fast repeat just ends the animation so the header does
					// not stay open.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							webView.reload();
							refreshView.stopRefresh();
						}
					}, 1000);
				}else {
					refreshView.stopRefresh();
				}
			}
			
			@Override
			public void onLoadMore(boolean isSlience) {
				
			}
			
			@Override
			public void onHeaderMove(double headerMovePercent, int offsetY) {
				
			}
		});
		
		
		// Pull-to-refresh is enabled only for the income details title; any other title, or none,
		// disables it.
		if (title_str != null && "收益明细".equals(title_str)) {
			refreshView.setEnabled(true);
		}else {
			refreshView.setEnabled(false);
		}
		
		// The save button is shown only for the QR recruiting title.
		if (title_str != null && "二维码收徒".equals(title_str)) {
			save_erweima.setVisibility(View.VISIBLE);
		}else {
			save_erweima.setVisibility(View.GONE);
		}
		
		back = (ImageButton) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		if (title_str != null) {
			title.setText(title_str);
		}
		webView.setWebLoadListenter(new MyWebView.WebLoadListenter() {
			
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// Page titles fill the bar only when no title was passed in; a passed title stays.
				if (title_str == null || "".equals(title_str)) {
					title.setText(pageTitle);
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = getIntent().getExtras();
				// Without a flag the button returns to MainActivity, clearing activities above it,
				// then finishes; with a flag, such as the jrjw_symx set for income links, it first
				// steps back through WebView history and finishes only when there is none.
				String flag = extras == null ? null : extras.getString("flag");
				if (flag == null || "".equals(flag)) {
					Intent intent = new Intent(WebviewShowActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else {
					if (webView.canGoBack()) {
						webView.goBack();
						return;
					}
				}
				finish();
			}
		});
		//二维码推广保存
		save_erweima.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the cache enabled in onCreate, so the saved image is the WebView's current
				// rendering.
				Bitmap bitmap = webView.getDrawingCache();
				try {
					if(Util.saveMyBitmap(bitmap, "qrcode_shoutu")){
						// The scanner starts only after a successful save; an IOException is only
						// logged and no toast appears.
						msc.connect();
						Toast.makeText(WebviewShowActivity.this, "保存成功，请到手机相册查看", Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});		
		
	}
	
	
	/**
	 * Forwards start, finish and error events to the listener set with setPageLoadListenter and
	 * routes every link itself; events before a listener is set are dropped.
	 */
	public class MyWebviewClient extends WebViewClient{
		
		private WebLoadListenter mWebLoadListenter = null;
		private Activity mActivity = null;
        public MyWebviewClient(Activity activity){
        	mActivity = activity;
        }

		public void setPageLoadListenter(WebLoadListenter l){
        	mWebLoadListenter = l;
        }
		
		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url);
		}
		@Override
		//在跳转链接时强制在当前webview中加载
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (mWebLoadListenter != null) {
				mWebLoadListenter.gotoNext(view, url);
			}
			// Set on every intercepted link, before any routing.
			SecondActivity.isCopy = true;
			if (url.startsWith("share://")) {
				String title = "";
				String shareUrl = "";
				String img = "";
				String desciption = "";
				String[] params = url.substring("share://".length(), url.length()).split("&");
				for (String param : params) {
					try {
						param = URLDecoder.decode(param, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						// A part that fails to decode is still matched in its raw form.
						e.printStackTrace();
					}
					// Prefix checks run in order and a later part with the same key overwrites an
					// earlier one; a key missing from the link leaves its field as an empty
					// string.
					if (param.startsWith("title")) {
						title = subStr(param);
					}else if(param.startsWith("url")){
						shareUrl = subStr(param);
					}else if(param.startsWith("image")){
						img = subStr(param);
					}else if(param.startsWith("desciption")){
						desciption = subStr(param);
					}
				}
				startShare(title,shareUrl,img,desciption);
			}else if (url.contains("/sz/bindweixin") || url.contains("/sz/income") || url.contains("/sz/incomedetail/today/self") 
					|| url.contains("/sz/incomedetail/today/children") ||url.contains("/sz/incomedetail/yesterday/self") ||url.contains("/sz/incomedetail/yesterday/children") 
					|| url.contains("/sz/withdraw")  ||url.contains("/sz/withdrawrecord")) {
				// These income, withdrawal and WeChat-binding paths open in a new instance whose
				// flag makes its back button walk history instead of jumping home.
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("flag", "jrjw_symx");
				WebviewShowActivity.startActivity(WebviewShowActivity.this, bundle);
			}else {
				webView.loadUrl(url);
			}
				
			// Returning true stops the WebView from navigating on its own, so every link goes
			// through the branches above.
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
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mWebLoadListenter != null) {
				mWebLoadListenter.onReceivedError();
			}
		}
	}


	/**
	 * Returns the text after the first '=': "title=a=b" gives "a=b"; with no '=' indexOf is -1, so
	 * the whole string is returned.
	 */
	String subStr(String param) {
		return param.substring(param.indexOf("=") + 1, param.length());
	}

	
	/**
	 * Copies the parsed values into the bridge's share parameters and builds a new popup on each
	 * call, passing the page's current URL and the share title.
	 */
	private void startShare(String shareTitle,String url,String img,String desc) {
		jsInterface.getShareParam().setDescription(desc);
		jsInterface.getShareParam().setImageUrl(img);
		jsInterface.getShareParam().setTitle(shareTitle);
		jsInterface.getShareParam().setUrl(url);
		popupWindow = new SharePopupWindow(WebviewShowActivity.this, jsInterface, wxUitls, webView.getUrl(), shareTitle, main_layout);
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			bg.setVisibility(View.GONE);
		} else { // 显示窗口
			bg.setVisibility(View.VISIBLE);
			bg.setFocusable(true);
			popupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
		}
		// Tapping the dim background closes any open popup and hides the background.
		bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				bg.setVisibility(View.GONE);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key always returns to MainActivity and finishes, unlike the on-screen
		// back button, which may step back through WebView history.
		if(keyCode == KeyEvent.KEYCODE_BACK )
		{
			Intent intent = new Intent(WebviewShowActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
			
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Callbacks from MyWebviewClient to the activity; gotoNext fires before each link is routed.
	 */
	public interface WebLoadListenter{
		public void onPageStarted();
		public void onPageFinished();
		public void onReceivedError();
		public void gotoNext(WebView view, String url);   
	}


}
