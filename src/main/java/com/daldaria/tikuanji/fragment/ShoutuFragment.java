/*
 * A screen for recruiting apprentices, split into three tabs: invite methods, the user's
 * apprentice list and a tutorial list. When the view is created it reads uid from preferences,
 * binds the views and fires four requests: apprentice page 1, the invite info that fills
 * shareParamBean and its slogan, video, QR and short-link fields, the tutorial list via the first
 * tab click, and a channel/version setting that shows or hides the two weixin buttons. The share
 * buttons in onClick read the fields that requestData filled, so they do little until that
 * response arrives. Apprentice pages and the video-complete event go through one Handler, which
 * updates the shared list, currentPage, count and the empty-state views.
 */
package com.daldaria.tikuanji.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.andview.refreshview.XRefreshView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.activity.OthersApprenticesActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.adapter.MyApprenticeAdapter;
import com.daldaria.tikuanji.adapter.TutorialAdapter;
import com.daldaria.tikuanji.bean.IsVivoHidden;
import com.daldaria.tikuanji.bean.MyApprenticeBean;
import com.daldaria.tikuanji.bean.ShareParamBean;
import com.daldaria.tikuanji.bean.TutorialBean;
import com.daldaria.tikuanji.bean.TutorialDataBean;
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.daldaria.tikuanji.popupWindow.AdPopupWindow;
import com.daldaria.tikuanji.popupWindow.DownUcPopupWindow;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.wxapi.WXUitls;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/**
 * Acts as the click listener for every tab and share button and as the XRefreshView listener that
 * drives apprentice paging.
 */
public class ShoutuFragment extends Fragment implements View.OnClickListener,XRefreshView.XRefreshViewListener {
    private WXUitls wxUitls;
    private SharedPreferences sp;
    private String uid;
    /**
     * way, my_apprentice and gonglve are the three tab labels; msg and copy_txt are share and
     * slogan buttons handled in onClick.
     */
    private TextView way,my_apprentice,gonglve,msg,copy_txt;
    /**
     * action_bar_layout and tab_layout are looked up in the host activity in onAttach, not in this
     * fragment's layout.
     */
    private RelativeLayout action_bar_layout;
    private TextView name_intro;
    private ListView listView,apprentice_listview;
    private TutorialAdapter tu_adapter;
    private Button no_btn;
    private TextView no_text;
    private TextView no_tusun;
    /**
     * mode_layout, mytudi_layout and the gonglve ListView are the three tab bodies; onClick shows
     * exactly one of them per tab.
     */
    private LinearLayout main_layout,mode_layout,mytudi_layout,tab_layout,bottom_layout;
    /**
     * Underlines of the three tabs; changeline makes one visible and the others INVISIBLE, so the
     * tab row keeps its height.
     */
    private View line1,line2,line3;
    /**
     * The bean starts non-null and empty, so the null checks in onClick pass before inviteinfo
     * loads. The actions that check title, and weixin and pengyouquan when the browser is
     * installed, stay inert until it loads.
     */
    private ShareParamBean shareParamBean=new ShareParamBean();
    private AdPopupWindow adPopupWindow;
    private List<String> ads=new ArrayList<>();
    private TextView weixin,pengyouquan,qq,qzone,sina,erweima,mylink;
    private XRefreshView refreshView;
    private MyApprenticeAdapter adapter;
    private List<MyApprenticeBean> list;
    /**
     * Message codes read by the handler. REFRESH and LOADMORE also serve as the flag argument of
     * requstAppentices, which copies it into msg.what, so the response reaches the matching
     * branch.
     */
    private final int STOP_REFRESH=7777 , STOP_LOADMORE=9999;
    private final int REFRESH=6666, LOADMORE=8888;
    /**
     * Total apprentice count, parsed from the "count" field of each apprentice response. It starts
     * at 0, so the handler shows the empty state until a response sets it higher.
     */
    private int count;
    /**
     * One-based page number that is appended to the apprentice URL. onLoadMore raises it before
     * sending, and onRefresh and the REFRESH message set it back to 1.
     */
    private int currentPage=1;
    /**
     * isLoadingMore is true while a LOADMORE request is pending, so onLoadMore sends at most one page
     * request at a time. It is cleared when a LOADMORE or STOP_LOADMORE message is handled, or
     * when the request fails.
     */
    private boolean isLoadingMore = false,loadData=false;
    private RelativeLayout video_,zhanwei;
    /**
     * video_url, qrcode_url and short_url are copied from shareParamBean in requestData and stay
     * null until that response arrives.
     */
    private String video_url;
    private int video_width, video_height;
    private ImageView play_btn;
    private String qrcode_url,short_url;
    /**
     * Posted by the player's completion runnable so the play button and placeholder return on the
     * handler's thread.
     */
    private final int COMPLETE=100;
    GiraffePlayer player;
    /**
     * Filled in onViewCreated with the action bar, tab bar and bottom layout, then handed to the
     * GiraffePlayer constructor.
     */
    private List<View> views = new ArrayList<>();
    private boolean isPause=false;
    private DownUcPopupWindow downUcPopupWindow;
    /**
     * Created in requestIfHidden and stopped in onDestroyView.
     */
    private RequestQueue requestQueue;
    /**
     * Shared by reference with tu_adapter, so requestTuData refills this same list in place
     * instead of replacing it.
     */
    private List<TutorialDataBean> dataList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root the inflater does not apply the layout params of the root element; the
        // container sizes the view instead.
        return inflater.inflate(R.layout.shoutu_fragment, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            action_bar_layout = (RelativeLayout) mainActivity.findViewById(R.id.action_bar_layout);
            tab_layout = (LinearLayout) mainActivity.findViewById(R.id.tab_layout);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wxUitls = new WXUitls(getActivity());
        sp = getActivity().getSharedPreferences("tikuanji", Activity.MODE_PRIVATE);
        // An empty string is used when no uid is saved, and that value is still placed into the
        // request URLs.
        uid = sp.getString("uid", "");
        // Must run before the views.add calls, since bottom_layout is only assigned inside
        // initView.
        initView(view);
        views.add(action_bar_layout);
        views.add(tab_layout);
        views.add(bottom_layout);
        // The player is tied to the video_ container in this layout; the last argument is a label
        // string passed through as is.
        player=new GiraffePlayer(getActivity(),views,view.findViewById(R.id.video_),"收徒");
        player.setScaleType("fitParent");
        // The runnable only posts COMPLETE, so the views are changed by the handler and not
        // directly from the player callback.
        player.onComplete(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(COMPLETE);
                msg.sendToTarget();
            }
        });
    }

    /**
     * Binds all views and adapters, then starts the apprentice and invite requests. It selects the
     * first tab through performClick and ends with the settings request. Click listeners for the
     * share buttons are attached after the requests start, but responses only fill fields, so the
     * order does not block them.
     */
    private void initView(View view) {
        main_layout= (LinearLayout) view.findViewById(R.id.main_layout);
        way= (TextView) view.findViewById(R.id.way);
        my_apprentice= (TextView) view.findViewById(R.id.my_apprentice);
        gonglve= (TextView) view.findViewById(R.id.gonglve);
        way.setOnClickListener(this);
        my_apprentice.setOnClickListener(this);
        gonglve.setOnClickListener(this);
        line1=view.findViewById(R.id.line1);
        line2=view.findViewById(R.id.line2);
        line3=view.findViewById(R.id.line3);
        mode_layout= (LinearLayout) view.findViewById(R.id.mode_layout);
        mytudi_layout= (LinearLayout) view.findViewById(R.id.mytudi_layout);
        listView= (ListView) view.findViewById(R.id.gonglve_layout);
        tu_adapter = new TutorialAdapter(getActivity(), dataList);
        listView.setAdapter(tu_adapter);
        // The tutorial list has no header view, so position indexes dataList directly; each item
        // opens its url in the web view screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "提款机");
                bundle.putString("url", dataList.get(position).url);
                WebviewShowActivity.startActivity(getActivity(), bundle);
            }
        });

        copy_txt= (TextView) view.findViewById(R.id.copy_txt);
        weixin= (TextView) view.findViewById(R.id.weixin);
        pengyouquan= (TextView) view.findViewById(R.id.pengyouquan);
        qq= (TextView) view.findViewById(R.id.qq);
        qzone= (TextView) view.findViewById(R.id.qzone);
        sina= (TextView) view.findViewById(R.id.sina);
        msg= (TextView) view.findViewById(R.id.msg);
        erweima= (TextView) view.findViewById(R.id.erweima);
        mylink= (TextView) view.findViewById(R.id.mylink);
        zhanwei= (RelativeLayout) view.findViewById(R.id.zhanwei);
        bottom_layout= (LinearLayout) view.findViewById(R.id.bottom_layout);
        video_= (RelativeLayout) view.findViewById(R.id.video_);
        play_btn= (ImageView) view.findViewById(R.id.play_btn);
        // A single listener is shared by every ShareAction in onClick. onError tells a "not
        // installed" failure apart by checking that the throwable's message contains both a code
        // and a text.
        umShareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                Toast.makeText(getActivity(),platform + " 分享成功啦",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                if(t.getMessage().contains("2008") && t.getMessage().contains("没有安装应用")){
                    Toast.makeText(getActivity(), "未安装应用", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(),platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
                }
                Log.d("share",t.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(getActivity(),platform + " 分享取消了", Toast.LENGTH_SHORT).show();
            }
        };
        refreshView= (XRefreshView) view.findViewById(R.id.refresh);
        apprentice_listview= (ListView) view.findViewById(R.id.apprentice_list);
        list=new ArrayList<MyApprenticeBean>();
        // The header must be added before setAdapter; older Android versions throw
        // IllegalStateException when addHeaderView follows setAdapter.
        initHeadView();
        adapter = new MyApprenticeAdapter(getActivity(),list);
        apprentice_listview.setAdapter(adapter);
        // Pull-to-load-more is on and pull-to-refresh is off, so a refresh only starts from
        // refreshView.startRefresh in the my_apprentice tab.
        refreshView.setPullLoadEnable(true);
        refreshView.setPullRefreshEnable(false);
        refreshView.setXRefreshViewListener(this);

        no_btn= (Button) view.findViewById(R.id.no_btn);
        no_text= (TextView) view.findViewById(R.id.no_text);
        no_btn.setOnClickListener(this);
        no_tusun= (TextView) view.findViewById(R.id.no_tusun);
        no_tusun.setVisibility(View.GONE);
        apprentice_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list wraps its adapter with a header, so the header row is position 0 and
                // gives id -1. For other rows, the returned id is used as the index into list, so
                // MyApprenticeAdapter.getItemId has to return the list index.
                int pos = (int) parent.getAdapter().getItemId(position);
                // the header view reports an id of -1
                if(pos < 0){
                    return;
                }
                OthersApprenticesActivity.startActivity(getActivity(),list.get(pos).id,list.get(pos).nickname);
            }
        });
        // First apprentice page; currentPage is still 1 here.
        requstAppentices(REFRESH);
        requestData();
        copy_txt.setOnClickListener(this);
        weixin.setOnClickListener(this);
        pengyouquan.setOnClickListener(this);
        qq.setOnClickListener(this);
        qzone.setOnClickListener(this);
        sina.setOnClickListener(this);
        msg.setOnClickListener(this);
        erweima.setOnClickListener(this);
        mylink.setOnClickListener(this);
        play_btn.setOnClickListener(this);
        // Runs onClick for the way tab, which selects tab 1 and shows mode_layout.
        way.performClick();
        requestIfHidden();
    }

    /**
     * Adds a header holding name_intro, which the handler later fills with the apprentice count.
     */
    private void initHeadView() {
        View view= LayoutInflater.from(getActivity()).inflate(R.layout.apprentice_head_layout,null,false);
        name_intro= (TextView) view.findViewById(R.id.name_intro);
        apprentice_listview.addHeaderView(view);
    }

    /**
     * Assigned in initView and passed as the callback of every platform share in onClick.
     */
    UMShareListener umShareListener;

    @Override
    public void onClick(View v) {
        // Each case is keyed by view id; tab cases change visibility, and share cases check first
        // that invite info has loaded.
        switch (v.getId()){
            case R.id.way:
                changeline(1);
                mode_layout.setVisibility(View.VISIBLE);
                mytudi_layout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                break;
            // Builds a web card from share_url, title, thumbnail_url and description and shares it
            // to QQ. qzone and sina below do the same with another platform constant.
            case R.id.qq:
                if(shareParamBean!=null&&shareParamBean.title!=null&&!"".equals(shareParamBean.title)){
                    UMImage image=new UMImage(getActivity(),shareParamBean.thumbnail_url);
                    UMWeb web=new UMWeb(shareParamBean.share_url);
                    web.setTitle(shareParamBean.title);
                    web.setThumb(image);
                    web.setDescription(shareParamBean.description);
                    new ShareAction(getActivity()).withMedia(web).setCallback(umShareListener).setPlatform(SHARE_MEDIA.QQ).share();
                }
                break;
            // Shows the apprentice tab and asks the refresh view to refresh, which reloads page 1
            // through onRefresh.
            case R.id.my_apprentice:
                changeline(2);
                mode_layout.setVisibility(View.GONE);
                mytudi_layout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                refreshView.startRefresh();
                break;
            // Hides the placeholder and play button while the video plays; COMPLETE or onPause
            // brings them back.
            case R.id.play_btn:
                if (video_url != null && !"".equals(video_url)) {
                    zhanwei.setVisibility(View.GONE);
                    play_btn.setVisibility(View.GONE);
                    player.play(video_url);
                }
                break;
            // no_btn is only visible when count is 0; it sends the user back to the invite tab.
            case R.id.no_btn:
                way.performClick();
                break;
            // Opens qrcode_url in the web view screen. The title check is used as the sign that
            // inviteinfo has loaded.
            case R.id.erweima:
                if(shareParamBean!=null&&shareParamBean.title!=null&&!"".equals(shareParamBean.title)){
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "二维码收徒");
                    bundle.putString("url", qrcode_url);
                    WebviewShowActivity.startActivity(getActivity(), bundle);
                }
                break;
            // Needs at least one slogan from inviteinfo. A new popup is built on each click, and
            // its isShowing decides whether it is dismissed or shown centered over main_layout.
            case R.id.copy_txt:
                if(ads !=null&&ads.size()>0) {
                    adPopupWindow = new AdPopupWindow(getActivity(), ads);
                    if (adPopupWindow.isShowing()) {
                        adPopupWindow.dismiss();
                    } else {
                        adPopupWindow.showAtLocation(main_layout, Gravity.CENTER, 0, 0);
                    }
                }
                break;
            // Requests the tutorial list each time this tab is selected, replacing its contents.
            case R.id.gonglve:
                changeline(3);
                mode_layout.setVisibility(View.GONE);
                mytudi_layout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                requestTuData();
                break;
            // Opens share_url in a specific activity of the package checked by
            // Util.isAppInstalled, or offers a download popup when it is missing.
            case R.id.weixin:
                if(shareParamBean!=null){
                    if (Util.isAppInstalled(getActivity(), "com.UCMobile")) {
                        Intent intent = new Intent();
                        String url = shareParamBean.share_url;
                        if (url == null) {
                            break;
                        }
                        // Splits share_url after the first "url=". For share_url P?url=T, s_url
                        // becomes P?url= and sub_url becomes T&share=1-weixin. If "url=" is
                        // absent, indexOf gives -1, so the split falls at index 3.
                        String sub_url = url.substring(url.indexOf("url=") + 4);
                        String s_url = url.substring(0, url.indexOf("url=") + 4);
                        sub_url = sub_url + "&share=1-weixin";
                        // Encoding keeps the ? & = characters of the inner URL inside one url
                        // parameter; the one-argument encode uses the platform default charset.
                        sub_url = URLEncoder.encode(sub_url);
                        s_url = s_url + sub_url;
                        intent.setData(Uri.parse(s_url));
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Targets this exact activity class rather than letting the system choose
                        // a handler.
                        intent.setClassName("com.UCMobile", "com.UCMobile.main.UCMobile");
                        startActivity(intent);
                    } else {
                        downUcPopupWindow = new DownUcPopupWindow(getActivity());
                        if (downUcPopupWindow.isShowing()) {
                            downUcPopupWindow.dismiss();
                        } else {
                            downUcPopupWindow.showAtLocation(main_layout, Gravity.CENTER, 0, 0);
                        }
                    }
                }
                break;
            // Same flow as weixin, with the suffix &share=8-weixinFriend added to the inner URL.
            case R.id.pengyouquan:
                if(shareParamBean!=null){
                    if (Util.isAppInstalled(getActivity(), "com.UCMobile")) {
                        Intent intent = new Intent();
                        String url = shareParamBean.share_url;
                        if (url == null) {
                            break;
                        }
                        String sub_url = url.substring(url.indexOf("url=") + 4);
                        String s_url = url.substring(0, url.indexOf("url=") + 4);
                        sub_url = sub_url + "&share=8-weixinFriend";
                        sub_url = URLEncoder.encode(sub_url);
                        s_url = s_url + sub_url;
                        intent.setData(Uri.parse(s_url));
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setClassName("com.UCMobile", "com.UCMobile.main.UCMobile");
                        startActivity(intent);
                    } else {
                        downUcPopupWindow = new DownUcPopupWindow(getActivity());
                        if (downUcPopupWindow.isShowing()) {
                            downUcPopupWindow.dismiss();
                        } else {
                            downUcPopupWindow.showAtLocation(main_layout, Gravity.CENTER, 0, 0);
                        }
                    }
                }
                break;
            case R.id.qzone:
                if(shareParamBean!=null&&shareParamBean.title!=null&&!"".equals(shareParamBean.title)){
                    UMImage image=new UMImage(getActivity(),shareParamBean.thumbnail_url);
                    UMWeb web=new UMWeb(shareParamBean.share_url);
                    web.setTitle(shareParamBean.title);
                    web.setThumb(image);
                    web.setDescription(shareParamBean.description);
                    new ShareAction(getActivity()).withMedia(web).setCallback(umShareListener).setPlatform(SHARE_MEDIA.QZONE).share();
                }
                break;
            case R.id.sina:
                if(shareParamBean!=null&&shareParamBean.title!=null&&!"".equals(shareParamBean.title)){
                    UMImage image=new UMImage(getActivity(),shareParamBean.thumbnail_url);
                    UMWeb web=new UMWeb(shareParamBean.share_url);
                    web.setTitle(shareParamBean.title);
                    web.setThumb(image);
                    web.setDescription(shareParamBean.description);
                    new ShareAction(getActivity()).withMedia(web).setCallback(umShareListener).setPlatform(SHARE_MEDIA.SINA).share();
                }

                break;
            case R.id.msg:
                if(shareParamBean!=null&&shareParamBean.title!=null&&!"".equals(shareParamBean.title)) {
                    UMWeb web_sms = new UMWeb(shareParamBean.short_url);
                    // The SMS text is the slogan at AdPopupWindow.index, or the first one when a shorter
                    // list has come since. The link is short_url, not share_url.
                    new ShareAction(getActivity()).withMedia(web_sms).setPlatform(SHARE_MEDIA.SMS).setCallback(umShareListener).withText(ads.get(AdPopupWindow.index < ads.size() ? AdPopupWindow.index : 0)).share();
                }
                break;
            // The system returns android.content.ClipboardManager, which extends the android.text
            // class cast to here. Copies short_url, not share_url.
            case R.id.mylink:
                if(shareParamBean!=null&&shareParamBean.title!=null&&!"".equals(shareParamBean.title)) {
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(short_url);
                    Toast.makeText(getActivity(),"复制成功!", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 我的徒弟：flag=REFRESH 刷新   flag=LOADMORE 加载更多
     * @param flag
     */

    private void requstAppentices(final int flag) {
        // A new HttpUtils is built per call. flag is captured by the callback so the response and
        // failure paths know whether this was a refresh or a load-more.
        HttpUtils utils=new HttpUtils();
        // The request path is the base from UrlStrings.getUrl(UrlID.GET_APP_LIST) followed by uid and then
        // currentPage.
        utils.send(HttpRequest.HttpMethod.GET, UrlStrings.getUrl(UrlID.GET_APP_LIST)+uid+"/"+currentPage, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson=new Gson();
                if(responseInfo!=null&&responseInfo.result!=null&&!"".equals(responseInfo.result)) {
                    try {
                        JSONObject object=new JSONObject(responseInfo.result);
                        // count is read as a string field and then parsed to an int before the
                        // list is posted.
                        count=Integer.parseInt((String) object.get("count"));
                        // A TypeToken keeps the element type, so Gson builds MyApprenticeBean
                        // objects rather than maps.
                        Type type = new TypeToken<ArrayList<MyApprenticeBean>>() {
                        }.getType();
                        // The parsed page is handed to the handler with msg.what set to flag; list
                        // and adapter are changed only there.
                        Message msg = handler.obtainMessage();
                        msg.what = flag;
                        msg.obj = gson.fromJson(object.get("children").toString(), type);
                        msg.sendToTarget();
                    }catch (JSONException e){
                        e.printStackTrace();
                        if (flag == LOADMORE) {
                            isLoadingMore = false;
                            refreshView.stopLoadMore();
                        } else {
                            refreshView.stopRefresh();
                        }
                    }


                }else {
                    // An empty body hides both the list and the empty-state views and shows a
                    // network toast.
                    no_btn.setVisibility(View.GONE);
                    no_text.setVisibility(View.GONE);
                    name_intro.setVisibility(View.GONE);
                    refreshView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),"网络错误，请检查您的网络是否连接",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.d("shoutuMethod", msg);
                no_btn.setVisibility(View.GONE);
                no_text.setVisibility(View.GONE);
                name_intro.setVisibility(View.GONE);
                refreshView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "网络错误，请检查您的网络是否连接", Toast.LENGTH_SHORT).show();
                if (flag == LOADMORE) {
                    isLoadingMore = false;
                    refreshView.stopLoadMore();
                } else {
                    refreshView.stopRefresh();
                }
            }
        });
    }

    /**
     * Made with no Looper argument, so it uses the looper of the thread that builds the fragment.
     * After every message, COMPLETE included, it rewrites name_intro and switches between list and
     * empty views according to count.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==REFRESH) {
                // A refresh replaces the whole list and sets the page back to 1, whatever page was
                // reached before.
                List<MyApprenticeBean> newlist= (List<MyApprenticeBean>) msg.obj;
                currentPage=1;
                list.clear();
                list.addAll(newlist);
                refreshView.stopRefresh();
                adapter.notifyDataSetChanged();
            } else if(msg.what==LOADMORE){
                // Drops from the new page any item whose id already appears in list. After a
                // removal, j-- makes the next pass read the item that slid into index j. Example:
                // list ids [a,b] and page [b,c,b]; at i=1 both b entries go, leaving [c], which is
                // appended.
                List<MyApprenticeBean> morelist = (List<MyApprenticeBean>) msg.obj;
                for(int i=0;i<list.size();i++){
                    for(int j=0;j<morelist.size();j++){
                        if(list.get(i).id.equals(morelist.get(j).id)){
                            morelist.remove(j);
                            j--;
                        }
                    }
                }
                list.addAll(morelist);
                refreshView.stopLoadMore();
                adapter.notifyDataSetChanged();
                // Cleared after the list has changed, so onLoadMore cannot start the next page
                // before this one is merged.
                isLoadingMore=false;
            } else if(msg.what==STOP_REFRESH){
                refreshView.stopRefresh();
            } else if(msg.what==STOP_LOADMORE){
                isLoadingMore=false;
                refreshView.stopLoadMore();
            } else if (msg.what == COMPLETE) {
                play_btn.setVisibility(View.VISIBLE);
                zhanwei.setVisibility(View.VISIBLE);
            }
            name_intro.setText(count + "名徒弟");
            // Zero apprentices shows no_btn and no_text and hides the header text and list; any
            // other count shows the list.
            if (count == 0) {
                no_btn.setVisibility(View.VISIBLE);
                no_text.setVisibility(View.VISIBLE);
                name_intro.setVisibility(View.GONE);
                refreshView.setVisibility(View.GONE);
            } else {
                no_btn.setVisibility(View.GONE);
                no_text.setVisibility(View.GONE);
                name_intro.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onRefresh() {
         loadData = true;
        currentPage=1;
        requstAppentices(REFRESH);
    }

    @Override
    public void onLoadMore(boolean isSlience) {
        if(!isLoadingMore) {
            isLoadingMore = true;
            currentPage++;
            requstAppentices(LOADMORE);
        }
    }

    @Override
    public void onRelease(float direction) {

    }

    @Override
    public void onHeaderMove(double headerMovePercent, int offsetY) {

    }

    /**
     * Replaces shareParamBean with the parsed inviteinfo response and copies its slogans, video,
     * QR and short-link values into the fields onClick reads. A failed or empty response leaves
     * the initial empty bean, so the title-gated actions stay inert.
     */
    private void requestData() {
        HttpUtils utils=new HttpUtils();
        utils.send(HttpRequest.HttpMethod.GET, "http://server.example/api/app/inviteinfo/"+uid, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson=new Gson();
                if(responseInfo!=null&&responseInfo.result!=null&&!"".equals(responseInfo.result)){
                    System.out.println(responseInfo.result);
                    shareParamBean= gson.fromJson(responseInfo.result, ShareParamBean.class);
                    ads =shareParamBean.slogans;
                    video_url = shareParamBean.video_url;
                    qrcode_url = shareParamBean.qrcode_url;
                    short_url = shareParamBean.short_url;
                }else {
                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(getActivity(),"网络错误，请检查您的网络是否连接",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Clears dataList and fills it from the response's data list in place, then notifies
     * tu_adapter. A failure leaves the previous items on screen.
     */
    private void requestTuData() {
        HttpUtils utils = new HttpUtils();
        utils.send(HttpRequest.HttpMethod.GET, "http://server.example/api/tutorial", new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                if (responseInfo != null && responseInfo.result != null && !"".equals(responseInfo.result)) {
                    System.out.println("收徒攻略：" + responseInfo.result);
                    TutorialBean tutorialBean = gson.fromJson(responseInfo.result, TutorialBean.class);
                    dataList.clear();
                    dataList.addAll(tutorialBean.data);
                    tu_adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(getActivity(), "网络错误，请检查您的网络是否连接", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Accepts 1, 2 or 3 for way, my_apprentice and gonglve. It shows that tab's underline, colors
     * its label with R.color.selected and turns the others black. Other values change nothing.
     */
    private void changeline(int line_num) {
        switch (line_num){
            case 1:
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.INVISIBLE);
                line3.setVisibility(View.INVISIBLE);
                way.setTextColor(getResources().getColor(R.color.selected));
                my_apprentice.setTextColor(getResources().getColor(R.color.black));
                gonglve.setTextColor(getResources().getColor(R.color.black));
                break;
            case 2:
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.VISIBLE);
                line3.setVisibility(View.INVISIBLE);
                way.setTextColor(getResources().getColor(R.color.black));
                my_apprentice.setTextColor(getResources().getColor(R.color.selected));
                gonglve.setTextColor(getResources().getColor(R.color.black));
                break;
            case 3:
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.INVISIBLE);
                line3.setVisibility(View.VISIBLE);
                way.setTextColor(getResources().getColor(R.color.black));
                my_apprentice.setTextColor(getResources().getColor(R.color.black));
                gonglve.setTextColor(getResources().getColor(R.color.selected));
                break;
            default:
                break;
        }
    }

    /**
     * Sends channel and version in the path. The weixin and pengyouquan buttons are hidden only
     * when the body contains hide_wx_button, parses, and has that flag true. An empty body, a body
     * without the key, a null parse or a request error all show them.
     */
    private void requestIfHidden(){
        String channel = Util.getChannel(getActivity());
        String version = Util.getVersion(getActivity());
        StringRequest stringRequest=new StringRequest(Request.Method.GET, "http://server.example/index.php/api/app/setting/"+channel+"/"+version, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Gson gson = new Gson();
                if(s==null||"".equals(s)||!s.contains("hide_wx_button")){
                    weixin.setVisibility(View.VISIBLE);
                    pengyouquan.setVisibility(View.VISIBLE);
                    return;
                }

                IsVivoHidden hidden=gson.fromJson(s,IsVivoHidden.class);
                if (hidden != null) {
                    if (hidden.hide_wx_button) {
                        weixin.setVisibility(View.GONE);
                        pengyouquan.setVisibility(View.GONE);
                    } else {
                        weixin.setVisibility(View.VISIBLE);
                        pengyouquan.setVisibility(View.VISIBLE);
                    }
                }else {
                    weixin.setVisibility(View.VISIBLE);
                    pengyouquan.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                weixin.setVisibility(View.VISIBLE);
                pengyouquan.setVisibility(View.VISIBLE);
            }
        });
        // Volley.newRequestQueue starts its own queue, so this request runs without a shared
        // queue; onDestroyView stops it.
        requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
        zhanwei.setVisibility(View.VISIBLE);
        play_btn.setVisibility(View.VISIBLE);
        isPause = true;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the queue made in requestIfHidden belongs to this view
        requestQueue.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
