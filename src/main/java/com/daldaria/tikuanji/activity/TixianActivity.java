package com.daldaria.tikuanji.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaria.tikuanji.BaseActivity;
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
import java.util.List;
import java.util.Vector;

public class TixianActivity extends BaseActivity implements
        View.OnClickListener {

    private MyWebView myWebView;
    private ImageButton back;
    /**
     * Static, so whichever value show or MyWebviewClient set last is visible process-wide; share
     * and portal URLs set it true.
     */
    public static boolean isCopy = false;
    private ImageButton share_btn;//分享按钮
    private TextView title_txt;//标题
    private FrameLayout web_layout;//webView父布局
    private GifView load_bar;//加载进度条
    private MyJSInterfaceGetShareParma jsInterface;//分享接口
    private String url;
    private RelativeLayout main_layout;
    private SharePopupWindow popupWindow;
    private LoadingViewUtil loadingViewUtil;
    private WXUitls wxUitls;//微信工具

    //记录访问过的页面
    private Vector<String> historys = new Vector<String>();
    /**
     * Index in historys of the current page; gotoNext keeps it equal to historys.size() - 1,
     * starting at 0 for the launch URL added in initId.
     */
    private int location = 0;//记录当前页面的位置
    /**
     * Set true the first time gotoNext moves to a new URL and reset to false only when navigation
     * returns to the first history entry.
     */
    private boolean isBack = false;

    /**
     * Grows by one for every title the page reports, repeats included; both startShare methods
     * read its last entry.
     */
    private List<String> titles = new ArrayList<String>();//记录页面标题

    /**
     * Holds the two invite tabs, shown only for portal URLs containing "/invite/".
     */
    private LinearLayout shoutu_layout;
    private Button hb_shoutu;
    private Button mdm_shoutu;

    /**
     * The url extra must not be null, because initId and show call string methods on it straight
     * away.
     */
    public static void startIntent(Activity activity, String url) {
        Intent intent = new Intent(activity, TixianActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        wxUitls = new WXUitls(this);
        initId();
        loadingViewUtil = new LoadingViewUtil(this, findViewById(R.id.fl_loading));
        // Retry after onReceivedError hid the web view: makes it visible again and reloads the
        // history entry at location.
        findViewById(R.id.tv_error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myWebView.setVisibility(View.VISIBLE);
                myWebView.loadUrl(historys.get(location));
            }
        });

        // 设置webClient
        MyWebviewClient mMyWebviewClient = new MyWebviewClient(this);
        mMyWebviewClient.setPageLoadListenter(new WebLoadListenter() {

            @Override
            public void onReceivedError() {
                // Hiding both views leaves the error view reachable, and its click handler
                // restores the web view.
                myWebView.setVisibility(View.GONE);
                load_bar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted() {
                // The whole web layout is hidden while a page loads and shown again in
                // onPageFinished.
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

            // Maintains the back stack. Example: historys [A], location 0; link to B gives [A, B]
            // at 1; link to C gives [A, B, C] at 2; a link back to A removes index 2 then 1, sets
            // location 0, reloads A and clears isBack.
            @Override
            public void gotoNext(WebView view, String url) {
                if (!historys.contains(url)) {
                    if (!isBack) {
                        isBack = true;
                    }
                    location++;
                    historys.add(url);
                } else {
                    int indexOf = historys.indexOf(url);
                    // Removes from the top down so the indices still to be removed stay valid.
                    for (int i = location; i > indexOf; i--) {
                        historys.remove(i);
                    }
                    location = indexOf;

                    // Share links are not reloaded here, since shouldOverrideUrlLoading turns them
                    // into a share popup.
                    if (!url.contains("share://")) {
                        myWebView.loadUrl(historys.get(location));
                    }
                    if (indexOf == 0) {
                        isBack = false;
                    }
                }
            }
        });
        myWebView.setWebViewClient(mMyWebviewClient);
        myWebView.setWebLoadListenter(new com.daldaria.tikuanji.weight.MyWebView.WebLoadListenter() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Branches on the launch URL field, not the current page, so the header title rule
                // stays fixed for the life of the activity.
                if (url.startsWith("share://")) {
                    title_txt.setText(title);
                } else if (url.contains("app.withdraw-portal.example")) {
                    title_txt.setText(title);
                } else {
                    title_txt.setText(getResources().getString(
                            R.string.app_name));
                }
                titles.add(title);

            }
        });
    }

    private void initId() {
        load_bar = (GifView) findViewById(R.id.load_bar);
        load_bar.setMovieResource(R.raw.loading);
        web_layout = (FrameLayout) findViewById(R.id.web_layout);
        main_layout = (RelativeLayout) findViewById(R.id.main_layout);
        back = (ImageButton) findViewById(R.id.back);
        share_btn = (ImageButton) findViewById(R.id.share_btn);
        title_txt = (TextView) findViewById(R.id.title);
        myWebView = (MyWebView) findViewById(R.id.webview);

        // Set before the first loadUrl below, so even the initial request carries the tkj token
        // and app version.
        String agentStr = myWebView.getSettings().getUserAgentString()
                + " tkj/" + Util.getVersion(TixianActivity.this);
        myWebView.getSettings().setUserAgentString(agentStr);

        shoutu_layout = (LinearLayout) findViewById(R.id.shoutu_layout);
        hb_shoutu = (Button) findViewById(R.id.hb_shoutu);
        mdm_shoutu = (Button) findViewById(R.id.mdm_shoutu);

        back.setOnClickListener(this);
        share_btn.setOnClickListener(this);
        hb_shoutu.setOnClickListener(this);
        mdm_shoutu.setOnClickListener(this);

        // The launch URL becomes history entry 0, matching the initial location of 0.
        url = getIntent().getStringExtra("url");
        historys.add(url);
        myWebView.loadUrl(url);
        // The same object that pages reach as "getshare" holds the share parameters that
        // startShare fills and the popup reads.
        jsInterface = new MyJSInterfaceGetShareParma(myWebView);
        myWebView.addJavascriptInterface(jsInterface, "getshare");
        show(url);
    }


    /**
     * Chooses the header layout from the launch URL, and for a share URL parses it and opens the
     * share popup at once.
     */
    private void show(String url) {
        if (url.startsWith("share://")) {
            isCopy = true;
            title_txt.setVisibility(View.VISIBLE);
            shoutu_layout.setVisibility(View.GONE);
            share_btn.setVisibility(View.GONE);
            // Fields stay empty when their key is absent from the query.
            String title = "", shareUrl = "", img = "", desciption = "";

            String query = url.substring("share://".length(),
                    url.length());
            for (String param : query.split("&")) {

                // Each pair is decoded after splitting on the raw '&', so an encoded %26 stays
                // inside its value; if decoding fails the raw pair is kept.
                try {
                    param = URLDecoder.decode(param, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Keys are matched by prefix, and subStr takes the text after the first '='.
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
        } else if (url.contains("app.withdraw-portal.example")) {
            isCopy = true;
            share_btn.setVisibility(View.GONE);
            if (url.contains("/invite/")) {
                title_txt.setVisibility(View.GONE);
                shoutu_layout.setVisibility(View.VISIBLE);
                // Runs the hb_shoutu branch of onClick, which styles that tab as selected.
                hb_shoutu.performClick();
            } else {
                title_txt.setVisibility(View.VISIBLE);
                shoutu_layout.setVisibility(View.GONE);
            }
        } else {
            isCopy = false;
            title_txt.setVisibility(View.VISIBLE);
            shoutu_layout.setVisibility(View.GONE);
            share_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relays page start, finish and error events to the WebLoadListenter and handles link
     * navigation itself.
     */
    public class MyWebviewClient extends WebViewClient {
        private Activity mActivity;

        public MyWebviewClient(Activity activity) {
            mActivity = activity;
        }

        /**
         * Every callback checks for null, so the client works without a listener.
         */
        private WebLoadListenter mWebLoadListenter = null;

        public void setPageLoadListenter(WebLoadListenter li) {
            mWebLoadListenter = li;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mWebLoadListenter != null) {
                mWebLoadListenter.gotoNext(view, url);
            }
            if (url.startsWith("withdraw://?")) {        //授权
                ConstantValues.TIXIAN = true;
                new WXUitls(mActivity).shouquan();
            } else if (url.startsWith("share://")) {        //分享
                // Same parsing as in show, but the popup's URL is the page now in the web view.
                isCopy = true;

                String title = "", shareUrl = "", img = "", desciption = "";
                String query = url.substring("share://".length(),
                        url.length());
                for (String param : query.split("&")) {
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
                share_btn.setVisibility(View.GONE);

                startShare(title, shareUrl, img, desciption);
            } else if (url.contains("app.withdraw-portal.example")) {
                isCopy = true;
                share_btn.setVisibility(View.GONE);
                if (url.contains("/invite/")) {
                }
                view.loadUrl(url);
            } else {
                // Pages off the portal host show the share button again.
                isCopy = true;
                share_btn.setVisibility(View.VISIBLE);
                view.loadUrl(url);
            }
            // Returning true in every branch means the web view never navigates on its own;
            // ordinary pages load only through the view.loadUrl calls above.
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
     * Callbacks MyWebviewClient uses to reach the activity's views and history.
     */
    public interface WebLoadListenter {
        public void onReceivedError();

        public void onPageStarted();

        public void onPageFinished();

        public void gotoNext(WebView view, String url);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key closes the activity through the default handler; only the header
        // back button can step through web history.
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to UMShareAPI so the share SDK receives the outcome of share screens it
        // launched.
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
            case R.id.back:
                // Only pages whose URL contains "/records" step back inside the web view;
                // everywhere else the button closes the activity.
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
            case R.id.share_btn:
                startShare();
                break;
            case R.id.hb_shoutu:
                hb_shoutu.setTextColor(getResources().getColor(R.color.title_bg));
                hb_shoutu.setBackgroundResource(R.drawable.shoutu_btn_bg);
                mdm_shoutu.setTextColor(getResources().getColor(R.color.white));
                mdm_shoutu.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
                if (myWebView != null) {
                    String checkURL = myWebView.getUrl();
                    if (checkURL != null) {
                        // Switches to the invite share page only from the qrcode page, so tapping
                        // the selected tab does not reload it.
                        if (checkURL.contains("qrcode")) {
                            myWebView.loadUrl("http://app.withdraw-portal.example/index.php/invite/share");
                        }
                    }

                }
                break;
            case R.id.mdm_shoutu:
                hb_shoutu.setTextColor(getResources().getColor(R.color.white));
                hb_shoutu.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
                mdm_shoutu.setTextColor(getResources().getColor(R.color.title_bg));
                mdm_shoutu.setBackgroundResource(R.drawable.shoutu_btn_bg);
                if (myWebView != null) {
                    String checkURL = myWebView.getUrl();
                    if (checkURL != null) {
                        // Checks for "share" in the URL, which the invite share page URL contains,
                        // before loading the qrcode page.
                        if (checkURL.contains("share")) {
                            myWebView.loadUrl("http://app.withdraw-portal.example/index.php/invite/qrcode");
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Shares the current page using the latest received title, adding a fixed default title first
     * if none has arrived.
     */
    private void startShare() {
        if (titles.size() <= 0) {
            titles.add("提款机");
        }
        popupWindow = new SharePopupWindow(TixianActivity.this, jsInterface, wxUitls, myWebView.getUrl(), titles.get(titles.size() - 1), main_layout);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.setFocusable(true);
            // Giving the popup a non-null background lets PopupWindow dismiss it on outside
            // touches and the back key.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
        }
    }

    private void startShare(String title, String url, String img,
                            String desc) {
        jsInterface.getShareParam().setDescription(desc);
        jsInterface.getShareParam().setImageUrl(img);
        jsInterface.getShareParam().setTitle(title);
        jsInterface.getShareParam().setUrl(url);
        if (titles.size() <= 0) {
            titles.add(title);
        }
        popupWindow = new SharePopupWindow(TixianActivity.this, jsInterface, wxUitls, myWebView.getUrl(), titles.get(titles.size() - 1), main_layout);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
        }

    }

    /**
     * Returns the text after the first '='; with no '=' indexOf gives -1, so the whole string
     * comes back. Example: "image=a.png" gives "a.png".
     */
    String subStr(String param) {
        return param.substring(param.indexOf("=") + 1, param.length());
    }


}
