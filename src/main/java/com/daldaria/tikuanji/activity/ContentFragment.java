/*
 * Shows one web page, whose URL is passed to newInstance, in a WebView inside a pull-to-refresh
 * view, with a loading overlay driven by page start, finish and error callbacks. Each link the
 * page follows goes through MyWebviewClient.shouldOverrideUrlLoading. It turns share, invite,
 * notice and moreplatform schemes into native screens or the share popup, reloads login and home
 * links in place, and opens other URLs in SecondActivity. Sharing fills the JavaScript interface's
 * share parameters and shows SharePopupWindow over MainActivity's shared background view. The
 * static status flag decides whether touches near the page top lock refreshing and pager swipes.
 */
package com.daldaria.tikuanji.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.andview.refreshview.XRefreshView;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.SharePopupWindow;
import com.daldaria.tikuanji.utils.ConstantValues;
import com.daldaria.tikuanji.utils.MyJSInterfaceGetShareParma;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.weight.GifView;
import com.daldaria.tikuanji.weight.MyWebView;
import com.daldaria.tikuanji.wxapi.WXUitls;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ContentFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the page URL, which onViewCreated reads back.
     */
    private static final String KEY_TITLE = "title";
    /**
     * Static, so one value is shared by every instance. Nothing here writes it, and only the value
     * 1 changes touch handling.
     */
    public static int status = 0;

    /**
     * Page events that MyWebviewClient forwards. gotoNext runs for each intercepted URL before the
     * scheme checks.
     */
    public interface WebLoadListenter {
        void gotoNext(WebView view, String url);

        void onPageStarted();

        void onPageFinished();

        void onReceivedError();
    }

    private MyWebView webView;
    private String url;

    private SharePopupWindow popupWindow;
    private WXUitls wxUitls;
    private RelativeLayout main_layout, load_layout;
    private MyJSInterfaceGetShareParma jsInterface;

    private GifView load_bar;

    /**
     * Time in milliseconds of the last accepted refresh. It is reset to 0 after a load error.
     */
    private long lastClickTime_article;

    private XRefreshView refreshView;

    public static ContentFragment newInstance(CharSequence url) {

        ContentFragment fragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putCharSequence(KEY_TITLE, url);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        url = getArguments().getString(KEY_TITLE);
        wxUitls = new WXUitls(getActivity());
        main_layout = (RelativeLayout) view.findViewById(R.id.main_layout);
        load_bar = (GifView) view.findViewById(R.id.load_bar);
        load_bar.setMovieResource(R.raw.loading);
        load_layout = (RelativeLayout) view.findViewById(R.id.load_layout);
        webView = (MyWebView) view.findViewById(R.id.webview);
        String agentStr = webView.getSettings().getUserAgentString();
        // Appends " tkj/" and the app version to the default user agent, so requests from this
        // view carry the app version.
        webView.getSettings().setUserAgentString(agentStr + " tkj/" + Util.getVersion(getActivity()));
        refreshView = (XRefreshView) view.findViewById(R.id.refresh);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                // Refreshes at most once per 30 s. An accepted pull reloads after 1 s and then
                // stops the spinner; a pull within 30 s of it stops the spinner without reloading.
                // For example, pulls at 0 s and 10 s give one reload, and a pull at 31 s reloads
                // again.
                if (!article_isFastClick()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.reload();
                            refreshView.stopRefresh();
                        }
                    }, 1000);
                } else {
                    refreshView.stopRefresh();
                }
            }

            @Override
            public void onLoadMore(boolean isSilence) {

            }

            @Override
            public void onRelease(float direction) {

            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {

            }
        });
        // Page scripts see this object as "getshare", and startShare fills the share parameters
        // held in the same object.
        jsInterface = new MyJSInterfaceGetShareParma(
                webView);
        webView.addJavascriptInterface(jsInterface, "getshare");
        MyWebviewClient mMyWebviewClient = new MyWebviewClient(getActivity());
        mMyWebviewClient.setPageLoadListenter(new WebLoadListenter() {
            @Override
            public void gotoNext(WebView view, String url) {

            }

            @Override
            public void onPageStarted() {
                load_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished() {
                // initPrame runs after every finished load, just before the overlay is hidden.
                jsInterface.initPrame();
                load_layout.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError() {
                load_layout.setVisibility(View.GONE);
                // Clearing the last refresh time lets the user pull to refresh right after a
                // failed load instead of waiting out 30 s.
                lastClickTime_article = 0;
            }
        });
        webView.setWebViewClient(mMyWebviewClient);
        webView.loadUrl(url);
        // While status is 1, touches in the top band disable pull-to-refresh and pager swiping
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (status == 1) {
                    if (MainActivity.getMyViewpager() != null) {
                        // Touch coordinates are relative to the WebView, so the locked band is y
                        // between 45 and 400 pixels from its top. Touches outside it re-enable
                        // both.
                        if (event.getY() < 400 && event.getY() > 45) {
                            refreshView.setEnabled(false);
                            MainActivity.getMyViewpager().setScrollble(false);
                        } else {
                            refreshView.setEnabled(true);
                            MainActivity.getMyViewpager().setScrollble(true);
                        }
                    } else {
                        refreshView.setEnabled(true);
                    }
                } else {
                    refreshView.setEnabled(true);
                    MainActivity.getMyViewpager().setScrollble(true);
                }
                // Returning false leaves the touch unconsumed, so the WebView still scrolls and
                // clicks normally.
                return false;
            }
        });
    }

    /**
     * Does nothing until onViewCreated has found the refresh view.
     */
    public void startRefresh() {
        if (refreshView != null)
            refreshView.startRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // popupWindow is set by startShare, which also registers this fragment on the
            // background, so the popup exists by the time this runs.
            case R.id.bg:
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                MainActivity.bg.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards page start, finish and error to the registered WebLoadListenter, and intercepts
     * every navigation.
     */
    class MyWebviewClient extends WebViewClient {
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

        @SuppressWarnings("static-access")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (mWebLoadListenter != null) {
                mWebLoadListenter.gotoNext(view, url);
            }
            if (url.startsWith("share://")) {
                String title = "", shareUrl = "", img = "", desciption = "";
                String[] params = url.substring("share://".length(), url.length()).split("&");
                for (String param : params) {
                    try {
                        param = URLDecoder.decode(param, "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Keys match by prefix, and a later pair with the same key overwrites an
                    // earlier one.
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
            } else if (url.contains("invite://")) {
                SecondActivity.isCopy = true;
                Intent intent = new Intent(mActivity, MakingMoneyActivity.class);
                mActivity.startActivityForResult(intent, 300);
            } else if (url.contains("notice://")) {
                String noticeUrl;
                try {
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                noticeUrl = url.replace("notice://?url=", "");
                Bundle bundle = new Bundle();
                bundle.putString("url", noticeUrl);
                bundle.putString("title", "通知");
                WebviewShowActivity.startActivity(getActivity(), bundle);
            } else if (url.contains("moreplatform://")) {
                Intent intent = new Intent(getActivity(), MorePlayActivity_new.class);
                startActivity(intent);
            } else if (url.contains("/login") || url.contains("/home/")) {
                ConstantValues.TIXIAN = false;
                view.loadUrl(url);
            } else {
                ConstantValues.TIXIAN = false;
                SecondActivity.startIntent(mActivity, url);
            }
            // Returning true for every URL means the WebView never navigates by itself, only
            // through the explicit loadUrl above.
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
     * Returns everything after the first "=", so "url=a=b" gives "a=b". With no "=", indexOf is -1
     * and the whole param comes back.
     */
    String subStr(String param) {
        return param.substring(param.indexOf("=") + 1, param.length());
    }

    /**
     * The four values are written into the interface's share parameters before the popup is built.
     * The current page URL and the title are also passed to it.
     */
    public void startShare(String title, String url, String img,
                           String desc) {
        jsInterface.getShareParam().setDescription(desc);
        jsInterface.getShareParam().setImageUrl(img);
        jsInterface.getShareParam().setTitle(title);
        jsInterface.getShareParam().setUrl(url);
        popupWindow = new SharePopupWindow(getActivity(),
                jsInterface, wxUitls, webView.getUrl(), title, main_layout);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            MainActivity.bg.setVisibility(View.GONE);
        } else {
            MainActivity.bg.setVisibility(View.VISIBLE);
            popupWindow.showAtLocation(main_layout,
                    Gravity.BOTTOM, 0, 0);
        }
        // Registers this fragment on the shared background, so a tap outside the popup runs
        // onClick and closes it.
        MainActivity.bg.setOnClickListener(this);
    }

    /**
     * Synchronized. The stored time moves forward only when the call returns false, so a rejected
     * pull does not extend the 30 s window.
     */
    public synchronized boolean article_isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime_article < 30000) {
            return true;
        }
        lastClickTime_article = time;
        return false;
    }
}
