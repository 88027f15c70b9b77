/*
 * Runs the app's main screen, where three bottom tabs switch between a home WebView, a pager of
 * article-category fragments and an apprentice fragment. The WebView client intercepts in-page
 * navigation and sends each URL to a native screen, a share popup or back into the same view.
 * onCreate must keep its order: the Volley queue exists before update(), recordStartTime() and
 * startCount() add requests to it. initParam() fills version, channel and device id before
 * startCount() posts them, and initTab() assigns pager_layout and shoutu_container before page
 * callbacks touch them. Network replies reach the UI through handler, keyed by message code, while
 * historys and location track visited URLs that gotoNext() trims when a known URL appears again.
 */
package com.daldaria.tikuanji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.andview.refreshview.XRefreshView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldaria.tikuanji.activity.ContentFragment;
import com.daldaria.tikuanji.activity.JinRiJianWenMainActivity;
import com.daldaria.tikuanji.activity.MakingMoneyActivity;
import com.daldaria.tikuanji.activity.MyApprenticesActivity;
import com.daldaria.tikuanji.activity.PersonalInfoActivity;
import com.daldaria.tikuanji.activity.RealTixianActivity;
import com.daldaria.tikuanji.activity.SecondActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.bean.MyInfoBean;
import com.daldaria.tikuanji.bean.PagerItem;
import com.daldaria.tikuanji.bean.TabBean;
import com.daldaria.tikuanji.bean.UpdateBean;
import com.daldaria.tikuanji.fragment.ShoutuFragment;
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.daldaria.tikuanji.utils.ConstantValues;
import com.daldaria.tikuanji.utils.ImageLoaderUtil;
import com.daldaria.tikuanji.utils.MyJSInterfaceGetShareParma;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.weight.CircleImageView;
import com.daldaria.tikuanji.weight.GifView;
import com.daldaria.tikuanji.weight.LoadingViewUtil;
import com.daldaria.tikuanji.weight.MyViewPager;
import com.daldaria.tikuanji.weight.MyWebView;
import com.daldaria.tikuanji.weight.SlidingTabLayout;
import com.daldaria.tikuanji.wxapi.WXUitls;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick() handles the tab bar, the avatar button, the
 * income link, the apprentice list, the announcement back button and the dimmed background.
 */
public class MainActivity extends BaseActivity implements OnClickListener{

    private MyJSInterfaceGetShareParma jsInterface;
    /**
     * Rebuilt by each share-button tap and by each startShare() call; the bg click handler
     * dismisses whichever instance was built last.
     */
    private SharePopupWindow  popupWindow;
    /**
     * Static page list shared with FragmentPageAdapter.getCount() and getItem(); requestTabs()
     * clears and refills it, so it is empty until the category reply arrives.
     */
    static List<PagerItem> mPagerItems = new ArrayList<PagerItem>();
    /**
     * Message codes for handler: DOWN_ERROR comes from a failed download thread and TAB comes
     * after the category list is rebuilt; code 0, the default what of obtainMessage(), carries a
     * MyInfoBean.
     */
    private static final int DOWN_ERROR = 100;
    private static final int TAB = 300;

    /**
     * Static so that getMyViewpager() can hand it out without an activity reference; initTab()
     * sets it.
     */
    private static MyViewPager mViewPager;
    private FragmentPageAdapter adapter;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    private SlidingTabLayout mLayout;
    private TextView title_text;
    public static View bg;
    /**
     * Index of the selected category page, updated by the page-change listener and used by the
     * share_make tab to refresh that page's fragment.
     */
    public static int pos;
    private SharedPreferences sp;
    public static LinearLayout share_make,apprentice_make;
    private LinearLayout home,tab_layout;
    private RelativeLayout main_layout,actionBarLayout;
    private TextView share_make_txt,home_txt,apprentice_make_txt,myApprentice,myCount;
    private ImageView share_make_img,home_img,apprentice_make_img;
    public static ImageButton tab_more;
    private ImageButton share_btn;
    private WebView  un_normal_web;//公告界面
    private RelativeLayout normal,un_normal;
    private ImageButton un_normal_back;
    private ShoutuFragment fragment;//收徒
    private WXUitls wxUitls;//微信相关
    private GifView load_bar;
    private FrameLayout web_layout,shoutu_container;
    private RelativeLayout pager_layout;
    /**
     * Visited URLs for the main WebView, with location pointing at the current entry; index 0 is
     * the home URL added in onCreate, and gotoNext() only removes entries after the revisited
     * index, so index 0 stays.
     */
    private Vector<String> historys=new Vector<String>();//存放访问记录历史数据
    /**
     * Index into historys of the page being shown; the retry button reloads
     * historys.get(location).
     */
    private int location = 0;
    /**
     * Set when gotoNext() records a new URL, and cleared when history returns to index 0 or a
     * '/home/' page finishes loading.
     */
    private boolean isBack = false;
    private List<String> titles = new ArrayList<String>();

    private XRefreshView refresh;
    private CircleImageView myInfo;
    private LinearLayout myInfo_btn;
    /**
     * Also decides which throttle pair of Util the pull-to-refresh listener checks and
     * onReceivedError resets.
     */
    private int flag = 0; //tab控制  0home 1赚钱
    private String channel;//渠道号
    private String version;//版本号
    private String deviceId;//设备id号
    private String uid;//用户id号
    private String ucrStringUrl = "http://app.sample.example/index.php/home/index";//首页，主界面
    private LoadingViewUtil loadingViewUtil;
    /**
     * Guards the personal-info request from onPageFinished: it stays 0 until a '/home/' page first
     * finishes, then stays 1 for the rest of this activity instance.
     */
    private int status = 0;
    private MyWebView mWebView;//web主界面
    /**
     * 1 means the article pager, 2 the home web view and 3 the apprentice fragment; onPageFinished
     * keeps web_layout hidden while it is 3.
     */
    private int currentTab = 2;
    /**
     * Time of the last back press that showed the exit toast; onKeyDown measures the next press
     * against it.
     */
    private long exitTime = 0L;

    /**
     * Static queue created in onCreate; each Volley request in this class is added to it.
     */
    public static RequestQueue requestQueue;
    public static List<TabBean> tabs = new ArrayList<TabBean>();
    


    /**
     * Runs on the main thread and applies results posted by network callbacks and by the download
     * thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == DOWN_ERROR){
                Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
                // After a failed download the activity starts a fresh instance of itself and
                // finishes this one.
                Intent intent = new Intent(MainActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
            }else if(msg.what == TAB){
                // Rebinding after requestTabs() rebuilds mPagerItems makes the tab strip build its
                // titles again from the adapter.
                mLayout.setViewPager(mViewPager);
            } else if(msg.what == 0){
                MyInfoBean mInfo = (MyInfoBean) msg.obj;
                if(mInfo!=null){
                    // Appending the current time in seconds makes the image URL differ on each
                    // call, so an entry the image loader cached under an earlier URL is not
                    // reused.
                    ImageLoader.getInstance().displayImage(mInfo.avatar+"/"+new Date().getTime()/1000, myInfo, ImageLoaderUtil.getDisplayImageOptions(R.mipmap.myinfo,0));
                }else{
                    myInfo.setBackground(getResources().getDrawable(R.mipmap.myinfo));//异常情况，显示默认头像
                }
            }            
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // uid, isHomeFirst, isArticleFirst, cookie and the APP_TIME value all live in this one
        // private preferences file.
        sp = this.getSharedPreferences("tikuanji",Context.MODE_PRIVATE);
        
        // Push extras are handled first, so a notification tap opens its target screen on top of
        // this one.
        startOther();
        sp.edit().putLong(ConstantValues.APP_TIME,System.currentTimeMillis()).commit();
        //volley队列
        requestQueue = Volley.newRequestQueue(this);
        //检查更新
        update();
        //记录app激活时间
        recordStartTime(sp.getString("uid", ""));

        //初始化参数
        initParam();
        //用户启动
        startCount();
        //微信
        wxUitls = new WXUitls(this);
        //头部条
        
        actionBarLayout = (RelativeLayout) findViewById(R.id.action_bar_layout);
        // Must run before the WebView listener is attached, because onPageFinished() toggles
        // pager_layout and shoutu_container, which initTab() assigns.
        initTab();
        main_layout = (RelativeLayout) findViewById(R.id.main_layout);
        //公告页面
        normal = (RelativeLayout) findViewById(R.id.normal);
        un_normal = (RelativeLayout) findViewById(R.id.un_normal);
        un_normal_back = (ImageButton) findViewById(R.id.un_normal_back);
        un_normal_web = (WebView) findViewById(R.id.un_normal_web);
        un_normal_back.setOnClickListener(this);
        // JavaScript is enabled, and ' tkj/' plus the app version is appended to the user agent,
        // the same tag the main WebView sends.
        un_normal_web.getSettings().setJavaScriptEnabled(true);
        String unNormalAgentStr = un_normal_web.getSettings().getUserAgentString();
        un_normal_web.getSettings().setUserAgentString(unNormalAgentStr + " tkj/" + Util.getVersion(MainActivity.this));
        // Keeps each link clicked on the announcement page inside this WebView.
        un_normal_web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        web_layout = (FrameLayout) findViewById(R.id.web_layout);
        load_bar = (GifView) findViewById(R.id.load_bar);
        load_bar.setMovieResource(R.raw.loading);
        title_text = (TextView) findViewById(R.id.title_text);
        tab_layout = (LinearLayout) findViewById(R.id.tab_layout);
        refresh = (XRefreshView) findViewById(R.id.refresh);
        bg = findViewById(R.id.bg);
        share_btn = (ImageButton) findViewById(R.id.share_btn);
        share_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // A new popup is built on each tap from the current page URL and header title,
                // then anchored to the bottom of tab_layout.
                popupWindow = new SharePopupWindow(MainActivity.this,jsInterface,wxUitls,mWebView.getUrl(),title_text.getText().toString(),main_layout);
                if( popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());//显示背景
                    popupWindow.showAtLocation(tab_layout, Gravity.BOTTOM, 0, 0);
                }
            }
        });
        //tab
        share_make = (LinearLayout) findViewById(R.id.share_make);
        home = (LinearLayout) findViewById(R.id.home);
        apprentice_make = (LinearLayout) findViewById(R.id.apprentice_make);
        share_make.setOnClickListener(this);
        home.setOnClickListener(this);
        apprentice_make.setOnClickListener(this);
        share_make_txt = (TextView) findViewById(R.id.share_make_txt);
        share_make_img = (ImageView) findViewById(R.id.share_make_img);

        home_txt = (TextView) findViewById(R.id.home_txt);
        home_img = (ImageView) findViewById(R.id.home_img);

        apprentice_make_img = (ImageView) findViewById(R.id.apprentice_make_img);
        apprentice_make_txt = (TextView) findViewById(R.id.apprentice_make_txt);
        myApprentice = (TextView) findViewById(R.id.my_apprentice);
        myApprentice.setOnClickListener(this);
        //mWebView
        mWebView = (MyWebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        final String agentStr = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(agentStr + " tkj/" + Util.getVersion(MainActivity.this));
        //下拉刷新
        refresh.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {

            @Override
            public void onRefresh() {
                // The home tab (flag 0) and the article tab (flag 1) use separate throttle checks;
                // when the check reports a fast click the spinner is stopped at once without a
                // reload.
                if(flag == 0){
                    if(!Util.isFastClick()){
                        // The reload runs one second later on the main thread, and the refresh
                        // header is stopped in the same step.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mWebView.reload();
                                refresh.stopRefresh();
                            }
                        }, 1000);
                    }else{
                        refresh.stopRefresh();
                    }
                }else if(flag == 1){
                    if(!Util.article_isFastClick()){
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mWebView.reload();
                                refresh.stopRefresh();
                            }
                        }, 1000);
                    }else{
                        refresh.stopRefresh();
                    }
                }

            }

            @Override
            public void onLoadMore(boolean isSlience) {

            }

            @Override
            public void onRelease(float direction) {

            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {

            }
        });
        // Seeds the history with the home page at index 0, matching location 0.
        historys.add(ucrStringUrl);
        // loadingViewUtil wraps the fl_loading view; its tv_error child is the retry button wired
        // below.
        loadingViewUtil = new LoadingViewUtil(MainActivity.this,findViewById(R.id.fl_loading));//加载空白页
        findViewById(R.id.tv_error).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry shows the WebView again, since onReceivedError hid it, and reloads the
                // entry that location points at.
                mWebView.setVisibility(View.VISIBLE);
                mWebView.loadUrl(historys.get(location));
            }
        });
        //js接口
        jsInterface = new MyJSInterfaceGetShareParma(mWebView);
        mWebView.addJavascriptInterface(jsInterface, "getshare");
        //webview
        MyWebviewClient mMyWebviewClient = new MyWebviewClient(this);
        mMyWebviewClient.setPageLoadListenter(new WebLoadListenter() {

            @Override
            public void onPageStarted() {
                // The gif loader replaces the web content for the length of each load.
                load_bar.setVisibility(View.VISIBLE);
                web_layout.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished() {
                load_bar.setVisibility(View.GONE);
                // On the apprentice tab the web layout stays hidden even when a page finishes
                // loading in the background.
                if(currentTab==3){
                    web_layout.setVisibility(View.GONE);
                }else{
                    web_layout.setVisibility(View.VISIBLE);
                }
                jsInterface.initPrame();
                String currentUrl = mWebView.getUrl();
                if(currentUrl != null && !"".equals(currentUrl) ){
                    // Login pages hide the tab bar, header, pager and apprentice container and
                    // turn off pull-to-refresh, so the page fills the screen.
                    if(currentUrl.contains("/login")){
                        tab_layout.setVisibility(View.GONE);
                        actionBarLayout.setVisibility(View.GONE);
                        pager_layout.setVisibility(View.GONE);
                        shoutu_container.setVisibility(View.GONE);
                        refresh.setEnabled(false);
                    }else{
                        tab_layout.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.VISIBLE);
                        // Pages under '/home/' report a start-up to the server again, fetch
                        // personal info only the first time, and hide the share button.
                        if(currentUrl.contains("/home/")){
                            startCount();
                            if(status == 0){
                                status = 1;
                                requstPersonalInfo();}
                            isBack = false;
                            share_btn.setVisibility(View.GONE);
                        }
                    }
                }
                //js交互，传送版本号、渠道号、设备号
                sendInfoToJs();
            }

            @Override
            public void onReceivedError() {
                mWebView.setVisibility(View.GONE);
                load_bar.setVisibility(View.GONE);
                // Passes 0 to the last-click setter of the current tab's throttle, the same pair
                // onRefresh() checks.
                if(flag == 0){
                    Util.setLastClickTime(0);
                }else if(flag ==1){
                    Util.setLastClickTime_article(0);
                }
            }

            @Override
            public void gotoNext(WebView view,String url) {
                // A new URL is appended and location advances. Example: history [home, A] at
                // location 1, then navigating to B, gives [home, A, B] at location 2.
                if(!historys.contains(url)){//新的页面
                    if(!isBack){
                        isBack = true;
                    }
                    location++;
                    historys.add(url);
                }else{//已存在的页面
                    // For a known URL, entries from location down to just after it are removed and
                    // location jumps to it. Example: [home, A, B] at location 2, then navigating
                    // to A, removes index 2 and leaves [home, A] at location 1.
                    int index = historys.indexOf(url);
                    for(int i =location;i>index;i--){//删除重复的url元素
                        historys.remove(i);
                    }
                    location = index;

                    // A revisited '/home/' URL is loaded here straight from history.
                    if(url.contains("/home/"))
                    {  
                        if (location < historys.size()) {
                            mWebView.loadUrl(historys.get(location));
                        }

                    }
                    // Reaching index 0, the home page, clears isBack.
                    if(index == 0){
                        isBack = false;
                    }
                }

            }
        });

        mWebView.setWebViewClient(mMyWebviewClient);

        myCount = (TextView) findViewById(R.id.myCount);
        myInfo = (CircleImageView) findViewById(R.id.myInfo);
        myInfo_btn = (LinearLayout) findViewById(R.id.myInfo_btn);
        myCount.setOnClickListener(this);
        myInfo_btn.setOnClickListener(this);

        // onClick ignores every id while mWebView is null, so this first tab selection must come
        // after the WebView is found.
        home.performClick();

        // An intent extra 'from' equal to 'browser' switches straight to the apprentice tab after
        // home has been selected.
        if(getIntent().getStringExtra("from")!=null && !"".equals(getIntent().getStringExtra("from"))){
            if("browser".equals(getIntent().getStringExtra("from"))){
                apprentice_make.performClick();
            } 
        }

        //初始化收徒
        fragmentManager=getSupportFragmentManager();
        fragmentTransaction =fragmentManager.beginTransaction();
        fragment = new ShoutuFragment();
        fragmentTransaction.add(R.id.shoutu_container, fragment).commit();
        fragmentTransaction.hide(fragment);

    }

    private void initTab(){
        //tab
        requestTabs();
        // The adapter reads the static mPagerItems, which stays empty until requestTabs() replies.
        adapter = new FragmentPageAdapter(getSupportFragmentManager());
        pager_layout = (RelativeLayout) findViewById(R.id.pager_layout);
        
        mViewPager = (MyViewPager) findViewById(R.id.id_view_pager);
        mLayout = (SlidingTabLayout) findViewById(R.id.id_sliding_view);
        tab_more = (ImageButton) findViewById(R.id.tab_more);
        mViewPager.setAdapter(adapter);
        pos = 0;
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pos = position;
            }
        });
        mLayout.setViewPager(mViewPager);
        shoutu_container = (FrameLayout) findViewById(R.id.shoutu_container);
    }

    /**
     * Returns the static pager set by the latest initTab(), or null before any MainActivity has
     * set one.
     */
    public static MyViewPager getMyViewpager(){
        if(mViewPager != null)
            return mViewPager;
        return null;
    }

    /**
     * Serves category fragments from mPagerItems and caches each one by position in mFragmentMap,
     * so onClick() gets back the same fragment for a page.
     */
    public class FragmentPageAdapter extends FragmentPagerAdapter{

        private Fragment mContentFragment;

        private Map<Integer, Fragment> mFragmentMap  = new HashMap<Integer, Fragment>();

        public FragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPagerItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned first; otherwise one is created from the PagerItem and
            // cached. With no pager items and nothing cached, it returns null.
            mContentFragment = mFragmentMap.get(position);
            if (mContentFragment == null && mPagerItems != null && mPagerItems.size() > 0) {
                mContentFragment = mPagerItems.get(position).createFragment(position);
                mFragmentMap.put(position, mContentFragment);
            }
            return mContentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
           return mPagerItems.get(position).getTitle();
        }
        
    }

    /**
     * Callback set that MyWebviewClient forwards its page events through; the anonymous listener
     * in onCreate supplies the behaviour here.
     */
    public interface WebLoadListenter{
        public void onPageStarted();
        public void onPageFinished();
        public void onReceivedError();
        public void gotoNext(WebView view,String url);
    }

    /**
     * Forwards page start, finish and error events to a WebLoadListenter and decides where each
     * in-page navigation goes.
     */
    class MyWebviewClient extends WebViewClient {

        private Activity mActivity;
        public MyWebviewClient(Activity activity) {
            mActivity = activity; 
        }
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
            // History is recorded before routing, so URLs handed to other activities are still
            // added to historys.
            if(mWebLoadListenter != null){
                mWebLoadListenter.gotoNext(view,url);
            }
            // Branches are tested in order and the first match wins. '/home/article' and
            // '/home/invite' come before the general '/home/' branch, so those URLs switch tabs
            // instead of loading in this view.
            if(url.contains("/withdraw/index")){
                Intent intent = new Intent(MainActivity.this,RealTixianActivity.class);
                startActivity(intent);
            }else if(url.contains("/sz/index")){
                Intent intent = new Intent(MainActivity.this, JinRiJianWenMainActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }else if(url.contains("guide/more")){
                Bundle bundle = new Bundle();
                bundle.putString("url",url);
                bundle.putString("title", "更多玩法");
                WebviewShowActivity.startActivity(MainActivity.this,bundle);
            }else if(url.startsWith("share://")){
                String title="",shareUrl="",img="",desciption = "";
                String[]  params = url.substring("share://".length(), url.length()).split("&");
                for(String param:params){

                    try {
                        param = URLDecoder.decode(param, "UTF-8");
                    } catch (UnsupportedEncodingException e) {

                        e.printStackTrace();
                    }

                    // Keys are matched by prefix, not by equality; an unlisted key is ignored, and
                    // a missing key stays an empty string.
                    if(param.startsWith("title")){
                        title = subStr(param);
                    }else if(param.startsWith("url")){
                        shareUrl = subStr(param);
                    }else if(param.startsWith("image")){
                        img = subStr(param);
                    }else if(param.startsWith("desciption")){
                        desciption = subStr(param);
                    }
                }
                startShare(title, shareUrl, img, desciption);
            }else if(url.contains("invite://")){
                if(url.contains("invite://?type=qrcode")){
                    // The QR target is everything after the last '=' of the whole URL, URL-decoded
                    // afterwards.
                    String qrcodeUrl = url.substring(url.lastIndexOf("=") + 1);
                        try {
                            qrcodeUrl = URLDecoder.decode(qrcodeUrl, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    Bundle bundle = new Bundle();
                    bundle.putString("url", qrcodeUrl);
                    bundle.putString("title", "二维码收徒");
                    WebviewShowActivity.startActivity(mActivity, bundle);
                }else{
                    // Any other invite URL opens MakingMoneyActivity with request code 300;
                    // onActivityResult switches to the apprentice tab when it returns result 400.
                    SecondActivity.isCopy = true;
                    Intent intent = new Intent(mActivity, MakingMoneyActivity.class);
                    mActivity.startActivityForResult(intent, 300); 
                }
            }else if(url.contains("/home/article")){
                if(share_make!=null)
                 share_make.performClick();
            }else if(url.contains("/home/invite")){
                if(apprentice_make!=null)
                apprentice_make.performClick();
            }else if(url.contains("/login")||url.contains("/home/")){
                // Only login and home URLs that reach this branch are loaded in this WebView; this
                // branch and the fallback both set ConstantValues.TIXIAN to false.
                ConstantValues.TIXIAN = false;
                view.loadUrl(url);
            }else{
                ConstantValues.TIXIAN = false;
                // Every URL no branch above matched opens in SecondActivity.
                SecondActivity.startIntent(mActivity,url);
            }
            // Returning true in every case stops the WebView from loading the URL itself, so only
            // the explicit loadUrl calls above navigate it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(mWebLoadListenter != null){
                mWebLoadListenter.onPageStarted();
            }   
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(mWebLoadListenter != null){
                mWebLoadListenter.onPageFinished();
            }
        }

        @Override  
        public void onReceivedError(WebView view, int errorCode,  
               String description, String failingUrl) {  
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(mWebLoadListenter != null){
                mWebLoadListenter.onReceivedError();
            }  
        }  

   }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms finish the activity, and the first press only shows a
        // toast; the key is consumed in both cases.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) { // System.currentTimeMillis()无论何时调用，肯定大于2000
                Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads uid from the WebView cookies for the home page and, if there is one, posts a start-up
     * record with uid, version, channel and device id. Nothing is sent when the cookie string
     * lacks 'uid'.
     */
    private void startCount(){ //启动

        CookieSyncManager.createInstance(MainActivity.this);
        String cookieStr =  CookieManager.getInstance().getCookie("http://app.sample.example/index.php/home/index");
        if(cookieStr!=null && !"".equals(cookieStr) && cookieStr.contains("uid")){
            // Example: the cookie 'a=1; uid=42' splits into 'a=1' and ' uid=42'; the trimmed key
            // of the second matches, and uid becomes '42'.
            String[] params = cookieStr.split(";");
            for(String param : params){
                // cookie 以 "; " 分隔，需去掉键前面的空格
                String k = param.substring(0,param.indexOf("=")).trim();
                if("uid".equals(k)){
                    uid = param.substring(param.indexOf("=")+1);
                }
            }
            
            // Copied into an effectively final local so that the anonymous request's getParams()
            // can capture it.
            String uidstr = uid;
            // The preference is written only when no uid is stored yet, so a later cookie uid does
            // not replace a stored one.
            if(sp.getString("uid", "") == null || "".equals(sp.getString("uid", ""))){
                sp.edit().putString("uid", uid).commit();
            }

            StringRequest stringRequest = new StringRequest(StringRequest.Method.POST,"http://app.sample.example/index.php/api/startup",new Listener<String>(){

                @Override
                public void onResponse(String response) {
                    if(response!=null && !"".equals(response)){
                        if(response.contains("code")){
                            // Cuts from two characters after the first colon up to the character
                            // before the first comma, or before the first '}' when there is no
                            // comma. Example: {"code":"1","msg":"ok"} gives 1.
                            String result = response.substring(response.indexOf(":")+2,(response.contains(",") ? response.indexOf(",") : response.indexOf("}"))-1);
                            Log.d("startCount",result);
                            }
                        else{
                            System.out.println("返回结果："+response);
                        }
                    }else{
                        Log.d("startCount","返回结果为null");
                    }
                    
                }
            }    , new ErrorListener(){

                @Override
                public void onErrorResponse(VolleyError error) {                 
                }
                
            }){
                // Volley sends this map as form fields of the POST body.
                protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("uid", uidstr);
                    map.put("version", version);
                    map.put("channel", channel);
                    map.put("device_id", deviceId);
                    return map;
                };
            };
            requestQueue.add(stringRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to UMShareAPI first so that its share callbacks finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Request 300 is the invite flow started in shouldOverrideUrlLoading; result 400 from it
        // switches to the apprentice tab.
        if(requestCode == 300 && resultCode == 400){
            apprentice_make.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // uid is read again from preferences on each resume, and personal info is requested only
        // when it is non-empty.
        uid = sp.getString("uid", "");
        if(uid != null && !"".equals(uid)){
            requstPersonalInfo();
        }  
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    
    @Override
    public void onClick(View v) {
        // All clicks are ignored until onCreate has found mWebView.
        if(mWebView != null ){
            switch (v.getId()) {
                case R.id.share_make:
                    // Article tab: highlights its icon, refreshes the selected category fragment,
                    // shows the pager, hides the web and apprentice views and sets flag 1.
                    change(R.id.share_make);
                    currentTab = 1;
                    if(sp.getBoolean("isArticleFirst", true)){
                        sp.edit().putBoolean("isArticleFirst", false).commit();
                    }
                    // getItem(pos) returns the cached fragment for the selected page or creates
                    // one; it returns null while no categories have loaded, hence the check.
                    ContentFragment contentFragment = (ContentFragment)((FragmentPageAdapter)mViewPager.getAdapter()).getItem(pos);
                    if(contentFragment != null){
                        contentFragment.startRefresh();
                    }
                    web_layout.setVisibility(View.GONE);
                    pager_layout.setVisibility(View.VISIBLE);
                    shoutu_container.setVisibility(View.GONE);
                    SecondActivity.isCopy =  false;
                    refresh.setEnabled(false);
                    myInfo_btn.setVisibility(View.GONE);
                    myCount.setVisibility(View.GONE);
                    title_text.setText(getResources().getText(R.string.tab1));
                    myApprentice.setVisibility(View.GONE);
                    // The apprentice fragment is hidden when its tab is left.
                    if(fragment !=null){
                        fragmentManager=getSupportFragmentManager();
                        fragmentTransaction =fragmentManager.beginTransaction();
                        fragmentTransaction.hide(fragment).commit();
                    }
                    flag = 1;
                    break;
                case R.id.home:
                    change(R.id.home);
                    currentTab = 2;
                    // On first use the home index loads without conditions. Afterwards it loads
                    // when another page is showing, or when the home index is showing and the
                    // throttle does not report a fast click.
                    if(sp.getBoolean("isHomeFirst", true)){
                        mWebView.loadUrl("http://app.sample.example/index.php/home/index");
                        sp.edit().putBoolean("isHomeFirst", false).commit();
                    }else{
                        if(mWebView!= null ){
                            if(mWebView.getUrl()!= null && !mWebView.getUrl().contains("/index.php/home/index")){
                                mWebView.loadUrl("http://app.sample.example/index.php/home/index");
                            }else{
                                if(!Util.isFastClick()){
                                    mWebView.loadUrl("http://app.sample.example/index.php/home/index");
                                }
                            }
                        }
                        
                    }
                    web_layout.setVisibility(View.VISIBLE);
                    pager_layout.setVisibility(View.GONE);
                    shoutu_container.setVisibility(View.GONE);
                    refresh.setEnabled(true);
                    myInfo_btn.setVisibility(View.VISIBLE);
                    myCount.setVisibility(View.VISIBLE);
                    title_text.setText(getResources().getText(R.string.tab2));
                    myApprentice.setVisibility(View.GONE);
                    if(fragment !=null){
                        fragmentManager=getSupportFragmentManager();
                        fragmentTransaction =fragmentManager.beginTransaction();
                        fragmentTransaction.hide(fragment).commit();
                    }
                    flag = 0;
                    break;
                case R.id.apprentice_make:
                    change(R.id.apprentice_make);
                    currentTab = 3;
                    web_layout.setVisibility(View.GONE);
                    pager_layout.setVisibility(View.GONE);
                    shoutu_container.setVisibility(View.VISIBLE);
                    refresh.setEnabled(false);
                    myInfo_btn.setVisibility(View.GONE);
                    myCount.setVisibility(View.GONE);
                    myApprentice.setVisibility(View.GONE);
                    title_text.setText(getResources().getText(R.string.tab3));
                    SecondActivity.isCopy =  true;

                    //初始化收徒
                    fragmentManager=getSupportFragmentManager();
                    fragmentTransaction =fragmentManager.beginTransaction();
                    // Each visit replaces the container's fragment with a new ShoutuFragment, so
                    // the tab starts fresh every time.
                    fragment = new ShoutuFragment();
                    fragmentTransaction.replace(R.id.shoutu_container, fragment).show(fragment).commit();
                   
                    break;
                case R.id.myInfo_btn:
                    PersonalInfoActivity.startActivity(MainActivity.this,null);
                    break;
                case R.id.un_normal_back:
                    un_normal.setVisibility(View.GONE);
                    normal.setVisibility(View.VISIBLE);
                    break;
                case R.id.myCount:
                    // Opens the income detail page in WebviewShowActivity with a fixed title.
                    Bundle bundle = new Bundle();
                    bundle.putString("title","收益明细");  
                    bundle.putString("url","http://app.sample.example/income/detail");
                    WebviewShowActivity.startActivity(MainActivity.this,bundle);
                    break;
                case R.id.my_apprentice:
                    Intent intent = new Intent(this,MyApprenticesActivity.class);
                    this.startActivityForResult(intent, 100);
                    break;
                // This case is reached only after startShare() makes this activity bg's click
                // listener; a tap closes the popup and hides the dim layer.
                case R.id.bg:
                    if(popupWindow.isShowing())
                        popupWindow.dismiss();
                    bg.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the parsed share fields into the JS interface's share parameters, then builds a share
     * popup and dims the screen behind it.
     */
    public void startShare(String title,String url,String img,String desc){
        jsInterface.getShareParam().setDescription(desc);
        jsInterface.getShareParam().setImageUrl(img);
        jsInterface.getShareParam().setTitle(title);
        jsInterface.getShareParam().setUrl(url);
        // titles gets a value only while it is empty, so every later popup carries the title from
        // the first share of this activity.
        if(titles.size() == 0){
            titles.add(title);
        }
        popupWindow = new SharePopupWindow(MainActivity.this,jsInterface,wxUitls,mWebView.getUrl(),titles.get(titles.size()-1),main_layout);
        if( popupWindow.isShowing()){
            popupWindow.dismiss();
            bg.setVisibility(View.GONE);
        }
        else{  
            bg.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(1, 200);
            popupWindow.showAtLocation(tab_layout, Gravity.BOTTOM, 0, 0);
        }
        bg.setOnClickListener(this);
    }

    /**
     * Posts a JavaScript call to updateInfo with version, channel and deviceId, each wrapped in
     * single quotes; posting defers it until the current main-thread work, such as the
     * page-finished callback, has returned.
     */
    public void sendInfoToJs(){

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:updateInfo('"+version+"','"+channel+"','"+deviceId+"')");
            }
        });
    }

    /**
     * 初始化数据
     */

    private void initParam() {

        // The device id is read only when READ_PHONE_STATE is granted to this package; otherwise
        // it becomes 'forbidden' and a toast asks the user to grant it.
        PackageManager pkm = getPackageManager();
        boolean has_permission = false;
        try {
            if (pkm.checkPermission("android.permission.READ_PHONE_STATE", (pkm.getPackageInfo(getPackageName(),
                    0)).packageName) == PackageManager.PERMISSION_GRANTED)
                has_permission = true;
        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
        }

        if (has_permission) {
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = TelephonyMgr.getDeviceId();
        } else {
            deviceId = "forbidden";
            Toast.makeText(this, "为了改善产品的用户体验，我们会根据需要对产品的各项功能使用情况进行统计，请打开'读取手机状态'权限",
                    Toast.LENGTH_SHORT).show();
        }
        //版本号
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // version stays null if the package lookup throws.
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        //渠道号
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
            // channel comes from the UMENG_CHANNEL meta-data entry of the application.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

    }
    /**
     * Sets every tab icon and label colour so that only the given tab looks selected; an id
     * outside the three tabs changes nothing.
     */
    private void change(int id){
        if(id == R.id.share_make){
            share_make_img.setImageDrawable(getResources().getDrawable(R.mipmap.reco_selected));
            share_make_txt.setTextColor(getResources().getColor(R.color.selected));
            home_img.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_find_icon_normal));
            home_txt.setTextColor(getResources().getColor(R.color.normal));
            apprentice_make_img.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_me_icon_mormal));
            apprentice_make_txt.setTextColor(getResources().getColor(R.color.normal));
        }else if(id == R.id.home){
            share_make_img.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_home_icon_normal));
            share_make_txt.setTextColor(getResources().getColor(R.color.normal));
            home_img.setImageDrawable(getResources().getDrawable(R.mipmap.dis_selected));
            home_txt.setTextColor(getResources().getColor(R.color.selected));
            apprentice_make_img.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_me_icon_mormal));
            apprentice_make_txt.setTextColor(getResources().getColor(R.color.normal));
        }else if(id == R.id.apprentice_make){
            share_make_img.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_home_icon_normal));
            share_make_txt.setTextColor(getResources().getColor(R.color.normal));
            home_img.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_find_icon_normal));
            home_txt.setTextColor(getResources().getColor(R.color.normal));
            apprentice_make_img.setImageDrawable(getResources().getDrawable(R.mipmap.mine_selected));
            apprentice_make_txt.setTextColor(getResources().getColor(R.color.selected));
        }
    }

    /**
     * Fetches the version record; a non-empty announcement_url shows the announcement WebView in
     * place of the normal layout, and the record then goes to checkUpdate(). Errors are ignored.
     */
    private void update(){

        final Gson gson = new Gson();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://app.sample.example/index.php/api/version?id=1&platform=android", null, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                System.out.println(jsonObject.toString());
                UpdateBean bean = gson.fromJson(jsonObject.toString(), UpdateBean.class);
                if(bean != null && bean.announcement_url != null && !"".equals(bean.announcement_url)){
                    un_normal.setVisibility(View.VISIBLE);
                    normal.setVisibility(View.GONE);
                    un_normal_web.loadUrl(bean.announcement_url);
                }else
                {
                    un_normal.setVisibility(View.GONE);
                    normal.setVisibility(View.VISIBLE);
                }
                checkUpdate(bean);
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    private void checkUpdate(final UpdateBean bean) {
        // A newer server version shows a dialog. force 0 allows cancelling; force 1 has only the
        // update button and cannot be cancelled; other force values show nothing. When the server
        // version is not newer, Util.cleanUpdateFile runs.
        if (check(bean.version, Util.getVersion(MainActivity.this))) {
            if (bean.force == 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("软件升级")
                        .setMessage(bean.desc)
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                boolean permission = false;
                                PackageManager pm = getPackageManager();
                                // The download starts only with WRITE_EXTERNAL_STORAGE granted;
                                // otherwise a toast asks the user to enable storage permission.
                                if (pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", MyApplication.packName) == PackageManager.PERMISSION_GRANTED)
                                    permission = true;
                                else
                                    permission = false;
                                if (permission) {

                                    downLoadApk(bean);
                                } else {
                                    Toast.makeText(MainActivity.this,
                                            "请打开手机应用管理，点击本应用，在权限管理中，打开“存储权限”", Toast.LENGTH_SHORT).show();

                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                            }
                        });
                alert.setCancelable(true);
                alert.create().show();
            } else if (bean.force == 1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("软件升级")
                        .setMessage(bean.desc)
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                boolean permission = false;
                                PackageManager pm = getPackageManager();
                                if (pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", MyApplication.packName) == PackageManager.PERMISSION_GRANTED)
                                    permission = true;
                                else
                                    permission = false;
                                if (permission) {

                                    downLoadApk(bean);
                                } else {
                                    Toast.makeText(MainActivity.this,
                                            "请打开手机应用管理，点击本应用，在权限管理中，打开“存储权限”", Toast.LENGTH_SHORT).show();

                                }
                            }
                        });
                alert.setCancelable(false);
                alert.create().show();
            }
        } else {
            Util.cleanUpdateFile(this);
        }
    }

    /**
     * Returns true only when beanVersion is strictly newer, comparing dot-separated numeric
     * segments left to right and treating missing segments as 0.
     */
    public boolean check(String beanVersion, String mVersion) {
        boolean result = false;
        // Dots become ';' before splitting because split() takes a regex, in which '.' would match
        // every character.
        String beanVersionStr = beanVersion.replace(".", ";");
        String mVersionStr = mVersion.replace(".", ";");
        System.out.println(beanVersionStr + "////////////" + mVersionStr);
        String[] bean_version = beanVersionStr.split(";");
        String[] m_Version = mVersionStr.split(";");
        // Example: '1.2.10' against '1.2.9' ties on 1 and 2, then 10 > 9 gives true. '1.2' against
        // '1.2.0' ties on every segment up to the last index, giving false. A non-numeric segment
        // makes parseInt throw NumberFormatException.
        for (int i = 0; i < Math.max(bean_version.length, m_Version.length); i++) {
            int b = i < bean_version.length ? Integer.parseInt(bean_version[i]) : 0;
            int m = i < m_Version.length ? Integer.parseInt(m_Version[i]) : 0;
            if (b < m) {
                result = false;
                break;
            } else if (b > m) {
                result = true;
                break;
            } else {
                if (i < Math.max(bean_version.length, m_Version.length) - 1) {
                    continue;
                } else {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
    /**
     * Restores the cookies saved under the 'cookie' preference for the given URL after removing
     * session cookies, then flushes them through CookieSyncManager.
     */
    public  void synCookies(Context context, String url  ) {

        String[] cookies = sp.getString("cookie","").split(";");
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        for(String c : cookies){
            cookieManager.setCookie(url, c);
        }
        CookieSyncManager.getInstance().sync();
    }
    private void requstPersonalInfo(){
        HttpUtils  httpUtils = new HttpUtils();
        // The URL ends with uid and the current time in seconds; the parsed MyInfoBean goes to
        // handler with the default what 0, which displays the avatar.
        httpUtils.send(HttpRequest.HttpMethod.GET, UrlStrings.getUrl(UrlID.GET_MY_INFO)+uid+"/"+new Date().getTime()/1000, new RequestCallBack<String>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                // A null or empty reply sends no message, so the avatar stays as it was.
                if(responseInfo != null && responseInfo.result != null && !"".equals(responseInfo.result)){
                    MyInfoBean bean = gson.fromJson(responseInfo.result, MyInfoBean.class);
                    Message msg  = handler.obtainMessage();
                    msg.obj = bean;
                    msg.sendToTarget();
                }


            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.d("personalInfo", msg);
            }
        });

    }

    /**
     * Returns the text after the first '='; with no '=', indexOf gives -1 and the whole string
     * comes back.
     */
    String subStr(String param){
        return param.substring(param.indexOf("=")+1,param.length());


    }

    /**
     * Shows a horizontal progress dialog and downloads on a worker thread, passing the dialog to
     * Util.getFileFromServer; after a three-second pause the installer starts. Any exception posts
     * DOWN_ERROR, which restarts the activity.
     */
    protected void downLoadApk(final UpdateBean bean) {
        final ProgressDialog pd;    //进度条对话框  
        pd = new ProgressDialog(this);  
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");  
        pd.show();  
        new Thread(){  
            @Override  
            public void run() {  
                try {  
                    File file = Util.getFileFromServer(bean.url, pd);  
                    sleep(3000);  
                    installApk(file);  
                    pd.dismiss(); //结束掉进度条对话框  
                } catch (Exception e) { 
                    Message msg = new Message();  
                    msg.what = DOWN_ERROR;  
                    handler.sendMessage(msg);  
                    e.printStackTrace();  
                }  
            }}.start();  
    }
    //安装apk  
    protected void installApk(File file) {  
          // Opens the file with ACTION_VIEW and the APK MIME type so the system package installer
          // handles it, in a new task.
          Intent intent = new Intent();  
        //执行动作  
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setAction(Intent.ACTION_VIEW);  
        //执行的数据类型  
          intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        startActivity(intent);
    }
     
    /**
     * Loads the category list; each TabBean becomes a PagerItem whose URL ends with the category
     * id and whose title is its name.
     */
    private void requestTabs(){
        final Gson gson = new Gson();
        HttpUtils  http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, "http://app.sample.example/index.php/api/category", new  RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if(responseInfo != null && responseInfo.result!= null){
                    Type type = new TypeToken<List<TabBean>>(){}.getType();
                    List<TabBean> tab_list = gson.fromJson(responseInfo.result, type);
                    // A null or empty list leaves the previous pages and tabs in place.
                    if(tab_list != null && tab_list.size()>0){
                        tabs = tab_list;
                        mPagerItems.clear();
                        for(int i = 0; i<tab_list.size();i++){
                            mPagerItems.add(new PagerItem("http://app.sample.example/index.php/home/article/"+tab_list.get(i).id,tab_list.get(i).name));
                        }
                        // The adapter is told of the change first; then TAB makes handler rebind
                        // the tab strip.
                        adapter.notifyDataSetChanged();
                        Message msg = handler.obtainMessage();
                        msg.what = TAB;
                        msg.sendToTarget();
                    }
                }
                
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                
            }
            
        });
       
    }
    /**
     * Handles push extras: push_type 'article' opens push_url in SecondActivity, 'notice' opens it
     * in WebviewShowActivity, and any other type, or none, does nothing.
     */
    public void startOther(){
        if(getIntent()!= null && getIntent().getExtras() != null){
            String push_url = getIntent().getStringExtra("push_url");
            String push_type = getIntent().getStringExtra("push_type");
            if(push_type != null){
                 if("article".equals(push_type)){
                     SecondActivity.startIntent(MainActivity.this,push_url);
                 }else if("notice".equals(push_type)){
                     Bundle bundle = new Bundle();
                     bundle.putString("url",push_url);
                     WebviewShowActivity.startActivity(MainActivity.this,bundle);
                 }
             }

        }
           
     }
    
    /**
     * Posts the stored uid, which may be empty, as a form field to record an app start; the reply
     * is only logged.
     */
    private void recordStartTime(final String uid) {
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST,
                "http://app.sample.example/index.php/api/user/startapp", new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && !"".equals(response)) {
                            Log.d("startapp", "返回结果：" + response);
                            if (response.contains("affected")) {
                                // Takes the text between the first colon and the first '}'.
                                // Example: {"affected":1} gives 1.
                                String affected = response.substring(response.indexOf(":") + 1, response.indexOf('}'));
                                Log.d("startapp", affected);
                            }
                        } else {
                            Log.d("startapp", "返回结果为null");
                        }
                    }
                }, new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                return map;
            };
        };
        requestQueue.add(stringRequest);
    
       }

}
