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
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SecondActivity extends BaseActivity implements OnClickListener {
    private MyWebView myWebView;
    private RelativeLayout main_layout;
    private ImageButton back;
    private ImageButton share_btn;
    private LinearLayout share_layout;
    private TextView share_rule;
    private SharePopupWindow popupWindow;
    private View bg;
    private TextView title_txt;
    private WXUitls wxUitls;
    private GifView load_bar;
    private FrameLayout web_layout;

    private String url;
    private LinearLayout shoutu_layout;
    private Button hb_shoutu;
    private Button mdm_shoutu;
    private ImageButton share_btn_above;
    private TextView tixian_record;

    /**
     * Callers must pass the page address here; onCreate reads the "url" extra first and only falls
     * back to the intent data when it is absent.
     */
    public static void startIntent(Context activity,
                                   String url) {
        Intent intent = new Intent(activity, SecondActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /** 本站页面的域名，外部链接只打开这些 */
    static final List<String> SITE_HOSTS = Arrays.asList("app.sample.example", "app.sample-host.example",
            "app.moneyapp.example", "app.withdraw-portal.example", "app.sample-service.example",
            "app.cashapp.example", "app.cashout.example", "app.sample-site.example");

    /**
     * Manual history of intercepted URLs, with location as the index of the current one; onCreate
     * stores the start URL at index 0, so location 0 matches it.
     */
    private Vector<String> historys = new Vector<String>();
    private int location = 0;
    private boolean isBack = false;
    /**
     * Every received page title is appended, and both startShare overloads use the last entry as
     * the share title.
     */
    private List<String> titles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        wxUitls = new WXUitls(this);

        initId();
        loadingViewUtil = new LoadingViewUtil(this,
                findViewById(R.id.fl_loading));
        // Error retry: onReceivedError hides the WebView, so this makes it visible again and
        // reloads the current history entry rather than the URL that failed.
        findViewById(R.id.tv_error).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myWebView.setVisibility(View.VISIBLE);
                        if (historys.size() > 0) {
                            myWebView.loadUrl(historys
                                    .get(location));
                        }
                    }
                });
        MyWebviewClient mMyWebviewClient = new MyWebviewClient(this);
        mMyWebviewClient
                .setPageLoadListenter(new WebLoadListenter() {

                    // Share buttons stay disabled from page start until onPageFinished, so a share
                    // never uses parameters from a half-loaded page.
                    @Override
                    public void onPageStarted() {
                        loadingViewUtil.show();
                        load_bar.setVisibility(View.VISIBLE);
                        web_layout.setVisibility(View.GONE);
                        // 在加载完成前不能使用分享功能
                        share_btn.setClickable(false);
                        share_btn_above.setClickable(false);
                    }

                    @Override
                    public void onPageFinished() {
                        load_bar.setVisibility(View.GONE);
                        web_layout.setVisibility(View.VISIBLE);
                        loadingViewUtil.dismiss();
                        // 重新加载分享参数
                        jsInterface.initPrame();
                        share_btn.setClickable(true);
                        share_btn_above.setClickable(true);
                        String currentUrl = myWebView.getUrl();
                        if (currentUrl == null || "".equals(currentUrl)) {
                        } else {
                        }
                    }

                    @Override
                    public void onReceivedError() {
                        myWebView.setVisibility(View.GONE);
                        load_bar.setVisibility(View.GONE);
                    }

                    // Runs before every intercepted URL. A new URL is pushed and location
                    // advanced; a URL already in historys is treated as going back. Example:
                    // historys [A, B, C], location 2, then B is requested: indexOf is 1, index 2
                    // is removed, location becomes 1 and B is reloaded.
                    @Override
                    public void gotoNext(WebView view, String url) {
                        if (!historys.contains(url)) {
                            if (!isBack) {
                                isBack = true;
                            }
                            location++;
                            historys.add(url);
                        } else {
                            // 返回上一个页面
                            int indexOf = historys.indexOf(url);
                            // Removes from the top down, so lower indices do not shift while
                            // entries above the target are dropped.
                            for (int i = location; i > indexOf; i--) {
                                historys.remove(i);
                            }
                            location = indexOf;

                            if (!url.contains("share://")) {
                                if (historys.size() > 0
                                        && location < historys.size()) {
                                    myWebView.loadUrl(historys.get(location));
                                }
                            }
                            if (indexOf == 0) {
                                isBack = false;
                            }
                        }
                    }
                });
        myWebView.setWebViewClient(mMyWebviewClient);
        myWebView.setWebLoadListenter(new MyWebView.WebLoadListenter() {

            // Chooses the title from the activity's starting url field, not from the page that
            // sent this title, so every later page keeps the same rule.
            @Override
            public void onReceivedTitle(android.webkit.WebView view,
                                        String title) {
                if (url.contains("guide/share")) {
                    System.out.println(url);
                    title_txt.setText("赚钱攻略");
                } else {
                    if (url.startsWith("share://")) {
                        title_txt.setText(title);
                    } else if (url.contains("app.sample-host.example")) {
                        title_txt.setText(title);
                    } else {
                        title_txt.setText(getResources().getString(
                                R.string.article_title));
                    }
                }
                titles.add(title);
            }

        });

    }

    /**
     * 初始化控件
     */
    private void initId() {
        load_bar = (GifView) findViewById(R.id.load_bar);
        load_bar.setMovieResource(R.raw.loading);
        web_layout = (FrameLayout) findViewById(R.id.web_layout);

        main_layout = (RelativeLayout) findViewById(R.id.main_layout);
        back = (ImageButton) findViewById(R.id.back);
        share_btn = (ImageButton) findViewById(R.id.share_b);
        share_layout = (LinearLayout) findViewById(R.id.share_layout);
        share_rule = (TextView) findViewById(R.id.share_rule);
        title_txt = (TextView) findViewById(R.id.title);
        myWebView = (MyWebView) findViewById(R.id.webview);
        // Appends " tkj/" plus the app version to the default user agent, which lets the web pages
        // see the app's requests.
        String agentStr = myWebView.getSettings().getUserAgentString();
        myWebView.getSettings().setUserAgentString(agentStr + " tkj/" + Util.getVersion(this));
        shoutu_layout = (LinearLayout) findViewById(R.id.shoutu_layout);
        hb_shoutu = (Button) findViewById(R.id.hb_shoutu);
        mdm_shoutu = (Button) findViewById(R.id.mdm_shoutu);
        share_btn_above = (ImageButton) findViewById(R.id.share_btn);
        bg = findViewById(R.id.bg);
        tixian_record = (TextView) findViewById(R.id.tixian_record);
        back.setOnClickListener(this);
        share_btn.setOnClickListener(this);
        hb_shoutu.setOnClickListener(this);
        mdm_shoutu.setOnClickListener(this);
        share_rule.setOnClickListener(this);
        share_btn_above.setOnClickListener(this);
        tixian_record.setOnClickListener(this);

        url = getIntent().getStringExtra("url");
        if (url == null) {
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
            // Links whose host is not in SITE_HOSTS go to MainActivity. The isFinishing check
            // stops a second MainActivity launch when the invite branch already finished.
            if (!SITE_HOSTS.contains(Uri.parse(url).getHost())) {// 外部链接只打开本站的页面
                if (!isFinishing()) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                return;
            }
        }
        historys.add(url);
        myWebView.loadUrl(url);
        System.out.println("url1///" + url);
        jsInterface = new MyJSInterfaceGetShareParma(myWebView);
        myWebView.addJavascriptInterface(jsInterface, "getshare");
        show(url);

    }

    private void show(String url) {

        // 根据URL控制分享按钮是否显示
        if (url.startsWith("share://")) {
            tixian_record.setVisibility(View.GONE);
            isCopy = true;
            title_txt.setVisibility(View.VISIBLE);
            shoutu_layout.setVisibility(View.GONE);
            share_layout.setVisibility(View.GONE);
            share_btn_above.setVisibility(View.GONE);
            String title = "";
            String shareUrl = "";
            String img = "";
            String desciption = "";
            // Each parameter is split on "&" and then URL-decoded on its own, so an encoded "&"
            // inside a value does not break the split. Keys are matched by prefix, e.g. "title=Hi"
            // sets title to "Hi".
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
        } else if (url.contains("app.sample-host.example")) {
            isCopy = true;
            share_layout.setVisibility(View.GONE);
            share_btn_above.setVisibility(View.GONE);
            if (url.contains("/invite/")) {
                tixian_record.setVisibility(View.GONE);
                title_txt.setVisibility(View.GONE);
                shoutu_layout.setVisibility(View.VISIBLE);
                // Selects the red-packet invite tab at start so its highlight matches the page
                // first shown.
                hb_shoutu.performClick();
            } else if (url.contains("index.php/withdraw/index")) {
                tixian_record.setVisibility(View.VISIBLE);
                title_txt.setVisibility(View.VISIBLE);
                shoutu_layout.setVisibility(View.GONE);
            } else {
                tixian_record.setVisibility(View.GONE);
                title_txt.setVisibility(View.VISIBLE);
                shoutu_layout.setVisibility(View.GONE);
            }
        } else {
            isCopy = false;
            title_txt.setVisibility(View.VISIBLE);
            shoutu_layout.setVisibility(View.GONE);
            share_layout.setVisibility(View.VISIBLE);
            share_btn_above.setVisibility(View.VISIBLE);
            tixian_record.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Withdraw pages are reloaded on every resume, so the page is refreshed after returning
        // from the records screen or another activity.
        if (url.contains("/withdraw/index")) {
            myWebView.loadUrl(url);
            show(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the share SDK so it can finish a share started from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:// 返回
                // On a records page the back button walks the WebView's own history first;
                // everywhere else it returns to MainActivity, clearing the activities above it.
                if (myWebView.getUrl() != null && myWebView.getUrl().contains("/records")) {
                    if (myWebView.canGoBack()) {
                        myWebView.goBack();
                    } else {
                        Intent intent = new Intent(SecondActivity.this,
                                MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(SecondActivity.this,
                            MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.share_btn:// 分享
                startShare();
                break;
            case R.id.share_rule:// 分享规则
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://app.sample-host.example/guide/invite");
                bundle.putString("flag", "article");
                WebviewShowActivity.startActivity(this, bundle);
                break;
            case R.id.share_b:
                startShare();
                break;
            // The bg overlay is shown under the share popup, and a tap on it closes the popup and
            // hides the overlay.
            case R.id.bg:
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                bg.setVisibility(View.GONE);
                break;
            case R.id.tixian_record:
                //提现记录
                Bundle recordsBundle = new Bundle();
                recordsBundle.putString("url", "http://app.sample-host.example/index.php/withdraw/records");
                recordsBundle.putString("title", "提现记录");
                WebviewShowActivity.startActivity(this, recordsBundle);
                break;
            // Swaps highlight styles between the two invite tabs and switches the page only when
            // the current URL belongs to the other tab ("qrcode"), so reselecting the active tab
            // does not reload it.
            case R.id.hb_shoutu:// 红包收徒
                hb_shoutu.setTextColor(getResources().getColor(
                        R.color.title_bg));
                hb_shoutu.setBackgroundResource(R.drawable.shoutu_btn_bg);
                mdm_shoutu.setTextColor(getResources().getColor(R.color.white));
                mdm_shoutu.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
                if (myWebView != null && myWebView.getUrl() != null
                        && myWebView.getUrl().contains("qrcode")) {
                    myWebView
                            .loadUrl("http://app.sample-host.example/index.php/invite/share");
                }
                break;
            case R.id.mdm_shoutu:// 面对面
                hb_shoutu.setTextColor(getResources().getColor(R.color.white));
                hb_shoutu.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
                mdm_shoutu.setTextColor(getResources().getColor(
                        R.color.title_bg));
                mdm_shoutu.setBackgroundResource(R.drawable.shoutu_btn_bg);
                // Any URL containing "share" counts as the red-packet tab here, so the qrcode page
                // is loaded only from that state.
                if (myWebView != null && myWebView.getUrl() != null
                        && myWebView.getUrl().contains("share")) {
                    myWebView
                            .loadUrl("http://app.sample-host.example/index.php/invite/qrcode");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Share from the page: a fallback title is added when no page title has arrived, then a new
     * popup is built with the current URL and the latest title.
     */
    private void startShare() {
        if (titles.size() <= 0) {
            titles.add("提款机");
        }
        popupWindow = new SharePopupWindow(this, jsInterface,
                wxUitls, myWebView.getUrl(), titles.get(titles.size() - 1),
                main_layout);
        if (popupWindow.isShowing()) {
            bg.setVisibility(View.GONE);
            popupWindow.dismiss();
        } else {
            bg.setVisibility(View.VISIBLE);
            bg.setFocusable(true);
            popupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
        }
        bg.setOnClickListener(this);
    }

    /**
     * Public and static, so the value set by show or the WebView client is visible outside this
     * instance and is shared by all instances.
     */
    public static boolean isCopy = false;

    private MyJSInterfaceGetShareParma jsInterface;
    private LoadingViewUtil loadingViewUtil;

    private void startShare(String title, String url, String img, String desc) {
        jsInterface.getShareParam().setDescription(desc);
        jsInterface.getShareParam().setImageUrl(img);
        jsInterface.getShareParam().setTitle(title);
        jsInterface.getShareParam().setUrl(url);
        if (titles.size() <= 0) {
            titles.add(title);
        }
        popupWindow = new SharePopupWindow(this, jsInterface,
                wxUitls, myWebView.getUrl(), titles.get(titles.size() - 1),
                main_layout);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            bg.setVisibility(View.GONE);
        } else {
            bg.setVisibility(View.VISIBLE);
            bg.setFocusable(true);
            popupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
        }
        bg.setOnClickListener(this);
    }

    /**
     * Returns everything after the first "=". Example: "url=a=b" gives "a=b". With no "=", indexOf
     * gives -1 and the whole string is returned.
     */
    String subStr(String param) {
        return param.substring(param.indexOf("=") + 1, param.length());
    }

    /**
     * Consumes the hardware back key, so WebView history is never walked by it; the user always
     * returns to MainActivity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(SecondActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inner class so it can reach the activity's views, subStr and startShare directly.
     */
    public class MyWebviewClient extends WebViewClient {
        private WebLoadListenter mWebLoadListenter = null;
        private Activity mActivity;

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
            if (mWebLoadListenter != null) {
                mWebLoadListenter.gotoNext(view, url);
            }
            if (url.startsWith("withdraw://?")) {
                ConstantValues.TIXIAN = true;
                String[] params = url.substring("withdraw://?".length(),
                        url.length()).split("&");
                for (String param : params) {
                    try {
                        param = URLDecoder.decode(param, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // contains, not startsWith, so any parameter whose text includes "price"
                    // overwrites the amount, and the last match wins.
                    if (param.contains("price")) {
                        ConstantValues.TIXIAN_JIN_E = subStr(param);
                    }
                }
                new WXUitls(mActivity).shouquan();

            } else if (url.startsWith("share://")) {
                isCopy = true;
                String title = "";
                String shareUrl = "";
                String img = "";
                String desciption = "";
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
            } else if (url.contains("app.sample-host.example")) {
                isCopy = true;
                share_layout.setVisibility(View.GONE);
                if (url.contains("/invite/")) {
                }
                view.loadUrl(url);
            } else if (url.contains("index.php/withdraw/records")) {
                isCopy = true;
                //提现记录
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putString("title", "提现记录");
                WebviewShowActivity.startActivity(SecondActivity.this, bundle);
            } else {
                isCopy = false;
                share_layout.setVisibility(View.VISIBLE);
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Forwards to the listener, which disables sharing and shows the loading views.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 在开始加载网页时会回调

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

        /**
         * This older callback signature reports the error to the listener, which hides the WebView
         * until the retry view reloads it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // 加载错误的时候会回调
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mWebLoadListenter != null) {
                mWebLoadListenter.onReceivedError();
            }
        }

    }

    /**
     * Callbacks from MyWebviewClient to the activity; gotoNext is called before every intercepted
     * navigation, and the other methods follow the WebView's load events.
     */
    public interface WebLoadListenter {

        public void onPageStarted();

        /**
         * 页面加载完成
         */
        public void onPageFinished();

        /**
         * 页面加载异常
         */
        public void onReceivedError();

        public void gotoNext(WebView view, String url);
    }

}
