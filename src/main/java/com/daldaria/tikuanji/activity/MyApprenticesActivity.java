/*
 * Shows a paged list of the current user's apprentices loaded from the server, under a header that
 * shows their total count. onCreate reads uid from the "tikuanji" preferences, and initId builds
 * the list and header and then requests page 1. Each request callback parses the JSON "count" and
 * "children" and posts them to handler with what set to REFRESH or LOADMORE. On that message
 * handler either replaces or appends to list, stops the matching indicator, and switches between
 * the list and an empty-state panel based on count. currentPage and isLoadingMore are shared by
 * onLoadMore, the callbacks and handler. Tapping a row opens that apprentice's own apprentices.
 */
package com.daldaria.tikuanji.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.adapter.MyApprenticeAdapter;
import com.daldaria.tikuanji.bean.MyApprenticeBean;
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApprenticesActivity extends BaseActivity implements View.OnClickListener,XRefreshView.XRefreshViewListener {

	private XRefreshView refreshView;
	private List<MyApprenticeBean> list;
	private ListView apprentice_listview;
	private MyApprenticeAdapter adapter;
	private Button no_btn;
	private TextView no_text;
	private TextView no_tusun;
	private ImageButton back;
	private TextView title;
	private TextView name_intro;
	/**
	 * This is the total from the last parsed response. handler uses it for the header text and to
	 * choose between the list and the empty state.
	 */
	private int count;
	private SharedPreferences sp;
	private String uid;
	/**
	 * These are message codes for handler. REFRESH and LOADMORE are also passed as the flag to
	 * requstAppentices, so each callback reports which kind of result it carries.
	 */
	private final int STOP_REFRESH = 7777;
	private final int STOP_LOADMORE = 9999;
	private final int REFRESH = 6666;
	private final int LOADMORE = 8888;
	/**
	 * This is the 1-based page number appended to the request path. onLoadMore increments it
	 * before sending, and onRefresh and a REFRESH result reset it to 1.
	 */
	private int currentPage = 1;
	/**
	 * Lets only one next-page request run at a time; it is cleared when LOADMORE or STOP_LOADMORE
	 * is handled, or when the request fails.
	 */
	private boolean isLoadingMore = false;
	private boolean loadData = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_apprentice);
		sp = MyApprenticesActivity.this.getSharedPreferences("tikuanji", MODE_PRIVATE);
		// When no uid is stored, it defaults to "", and the path then ends with "/" plus the page
		// number.
		uid = sp.getString("uid", "");
		initId();
		refreshView.startRefresh();
	}
	private void initId() {
		back = (ImageButton) findViewById(R.id.back);
		refreshView = (XRefreshView) findViewById(R.id.refresh);
		apprentice_listview = (ListView) findViewById(R.id.apprentice_list);
		list = new ArrayList<MyApprenticeBean>();
		initHeadView();
		adapter = new MyApprenticeAdapter(this, list);
		apprentice_listview.setAdapter(adapter);
		back.setOnClickListener(this);
		// Only pull-up loading is enabled. Pulling down does not refresh, so the first page comes
		// from the request at the end of initId.
		refreshView.setPullLoadEnable(true);
		refreshView.setPullRefreshEnable(false);
		refreshView.setXRefreshViewListener(this);
		no_btn = (Button) findViewById(R.id.no_btn);
		no_text = (TextView) findViewById(R.id.no_text);
		no_btn.setOnClickListener(this);
		no_tusun = (TextView) findViewById(R.id.no_tusun);
		title = (TextView) findViewById(R.id.title);
		title.setText("我的徒弟");
		no_tusun.setVisibility(View.GONE);
		apprentice_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position also counts the header row, so the adapter's item id, not position, is
				// used as the index into list.
				int pos = (int) parent.getAdapter().getItemId(position);
				// the header view reports an id of -1
				if(pos < 0){
					return;
				}
				OthersApprenticesActivity.startActivity(MyApprenticesActivity.this,list.get(pos).id,list.get(pos).nickname);
			}
		});
		// This first request uses REFRESH, so its result replaces list, which is still empty at
		// this point.
		requstAppentices(REFRESH);
	}
	private void initHeadView() {
		// The header is added before setAdapter is called in initId. Older ListView versions
		// reject addHeaderView after an adapter has been set.
		View view = LayoutInflater.from(this).inflate(R.layout.apprentice_head_layout, null, false);
		name_intro = (TextView) view.findViewById(R.id.name_intro);
		apprentice_listview.addHeaderView(view);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * flag decides whether handler replaces or appends the results. On failure it also decides
	 * which indicator is stopped and whether isLoadingMore is cleared.
	 */
	private void requstAppentices(final int flag) {
		HttpUtils httpUtils = new HttpUtils();
		// Path is getUrl(UrlID.GET_APP_LIST) + uid + "/" + page, e.g. uid "42" on page 3 appends "42/3".
		httpUtils.send(HttpRequest.HttpMethod.GET,
				UrlStrings.getUrl(UrlID.GET_APP_LIST)+uid+"/"+currentPage, 
				new RequestCallBack<String>() {
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) { }

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Gson gson = new Gson();
						if(responseInfo!=null&&responseInfo.result!=null&&!"".equals(responseInfo.result)){
							try {
								JSONObject object = new JSONObject(responseInfo.result);
								// "count" must be a JSON string such as "12", because the value is
								// cast to String before Integer.parseInt turns it into 12.
								count = Integer.parseInt((String)object.get("count"));
								Type type = new TypeToken<ArrayList<MyApprenticeBean>>() {}.getType();
								Message msg = handler.obtainMessage();
								msg.what = flag;
								// Gson turns the "children" array into bean objects. All changes
								// to list and the adapter are left to handler.
								msg.obj = gson.fromJson(object.get("children").toString(),type);
								msg.sendToTarget();
							} catch (JSONException e) {
								e.printStackTrace();
								if (flag == LOADMORE) {
									isLoadingMore = false;
									refreshView.stopLoadMore();
								} else {
									refreshView.stopRefresh();
								}
							}
						}else{
							// A blank body is treated like a network failure: the list, header and
							// empty state are all hidden, and an error toast is shown.
							no_btn.setVisibility(View.GONE);
							no_text.setVisibility(View.GONE);
							name_intro.setVisibility(View.GONE);
							refreshView.setVisibility(View.GONE);
							Toast.makeText(MyApprenticesActivity.this, "网络错误，请检查您的网络是否连接", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onStart() { }

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.d("shoutuMethod", msg);
						no_btn.setVisibility(View.GONE);
						no_text.setVisibility(View.GONE);
						name_intro.setVisibility(View.GONE);
						refreshView.setVisibility(View.GONE);
						Toast.makeText(MyApprenticesActivity.this, "网络错误，请检查您的网络是否连接", Toast.LENGTH_SHORT).show();
						if (flag == LOADMORE) {
							isLoadingMore = false;
							refreshView.stopLoadMore();
						} else {
							refreshView.stopRefresh();
						}
					}
				});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.no_btn:
			// The caller receives result code 200 when the user presses the empty-state button.
			setResult(200);
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void onRefresh() {
		loadData = true;
		currentPage = 1 ;
		requstAppentices(REFRESH);
	}
	@Override
	public void onLoadMore(boolean isSlience) {
		// A second load-more that arrives while one is still pending is ignored, so the page is
		// not skipped by incrementing twice.
		if(!isLoadingMore){
			isLoadingMore = true;
			currentPage++ ;
			requstAppentices(LOADMORE);
		}
	}
	@Override
	public void onRelease(float direction) { }

	@Override
	public void onHeaderMove(double headerMovePercent, int offsetY) { }
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == REFRESH){
				List<MyApprenticeBean> newlist = (List<MyApprenticeBean>)msg.obj;
				currentPage = 1;
				list.clear();
				list.addAll(newlist);
				refreshView.stopRefresh();
				adapter.notifyDataSetChanged();
			}else if(msg.what == LOADMORE){
				List<MyApprenticeBean> morelist = (List<MyApprenticeBean>)msg.obj;
				// drop entries that are already shown
				for(int i = 0; i < list.size(); i++){
					for(int j = 0; j < morelist.size(); j++){
						if(list.get(i).id.equals(morelist.get(j).id)){
							morelist.remove(j);
							j--;
						}
					}
				}
				list.addAll(morelist);
				refreshView.stopLoadMore();
				adapter.notifyDataSetChanged();
				isLoadingMore = false;
			}else if(msg.what == STOP_REFRESH){
				refreshView.stopRefresh();
			}else if(msg.what == STOP_LOADMORE){
				isLoadingMore = false;
				refreshView.stopLoadMore();
			}
			// This runs for every message kind. For example, count 0 shows no_btn and no_text and
			// hides the header and the list, while any other count does the reverse.
			name_intro.setText(count+"名徒弟");
			if(count == 0){
				no_btn.setVisibility(View.VISIBLE);
				no_text.setVisibility(View.VISIBLE);
				name_intro.setVisibility(View.GONE);
				refreshView.setVisibility(View.GONE);
			}else{
				no_btn.setVisibility(View.GONE);
				no_text.setVisibility(View.GONE);
				name_intro.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.VISIBLE);
			}
		}
	};

}
