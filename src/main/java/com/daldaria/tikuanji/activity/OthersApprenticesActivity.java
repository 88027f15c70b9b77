/*
 * Shows the apprentice list for a given user id and pages through it from a server endpoint.
 * startActivity passes the uid and display name as extras, onCreate reads them, and initId wires
 * the views and issues the first request. Later pages come from pull-up load-more.
 * requstAppentices sends a GET and parses the reply into a count and a bean list, then posts them
 * to the handler with what set to REFRESH or LOADMORE. The handler updates the shared list,
 * currentPage and isLoadingMore, stops the refresh view's indicators and switches between the list
 * and the empty-state text by count.
 */
package com.daldaria.tikuanji.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * 其他用户的徒孙
 */
public class OthersApprenticesActivity extends BaseActivity implements View.OnClickListener,XRefreshView.XRefreshViewListener{
	private ImageButton back;
	private String uid;
	private XRefreshView refreshView;
	private ListView apprentice_listview;
	private List<MyApprenticeBean> list;
	private MyApprenticeAdapter adapter;
	private TextView name_intro;
	private Button no_btn;
	private TextView no_text;
	private TextView no_tusun;
	private TextView title;
	private String name;
	
	private int count;
	private View line;
	
	/**
	 * The "uid" and "name" extras set here are the keys onCreate reads back.
	 */
	public static void startActivity(Context context,String uid,String name){
		Intent intent = new Intent(context, OthersApprenticesActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("name", name);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_apprentice);
		// uid must be read before initId, because initId's first request appends it to the URL.
		uid = getIntent().getStringExtra("uid");
		name = getIntent().getStringExtra("name");
		initId();
		refreshView.startRefresh();
	}

	private void initId() {
		line = findViewById(R.id.line);
		back = (ImageButton) findViewById(R.id.back);
		refreshView = (XRefreshView) findViewById(R.id.refresh);
		apprentice_listview = (ListView) findViewById(R.id.apprentice_list);
		
		list = new ArrayList<MyApprenticeBean>();
		initHeadView();
		
		// The adapter holds the same list instance that the handler clears and fills, so
		// notifyDataSetChanged is enough to show new rows.
		adapter = new MyApprenticeAdapter(this, list);
		apprentice_listview.setAdapter(adapter);
		
		back.setOnClickListener(this);
		refreshView.setPullLoadEnable(true);
		refreshView.setPullRefreshEnable(false);
		refreshView.setXRefreshViewListener(this);
		
		no_btn = (Button) findViewById(R.id.no_btn);
		no_text = (TextView) findViewById(R.id.no_text);
		no_btn.setOnClickListener(this);
		
		no_tusun = (TextView) findViewById(R.id.no_tusun);
		
		title = (TextView) findViewById(R.id.title);
		title.setText("我的徒孙");
	
		requstAppentices(REFRESH);
	}

	private void initHeadView() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.apprentice_head_layout, null, false);
		name_intro = (TextView) view.findViewById(R.id.name_intro);
		apprentice_listview.addHeaderView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * flag is carried through as the message what, so the handler knows whether to replace the
	 * list or append to it. The URL is the GET_APP_LIST base followed by uid, a slash and
	 * currentPage; for example, page 2 for uid 15 ends in "15/2".
	 */
	private void requstAppentices(final int flag){
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, UrlStrings.getUrl(UrlID.GET_APP_LIST)+uid+"/"+currentPage, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson gson = new Gson();
				//解析json
				if (responseInfo!=null&&responseInfo.result!=null&&!"".equals(responseInfo.result)) {
					try {
						JSONObject object = new JSONObject(responseInfo.result);
						// count arrives as a string field and is parsed to int. It is shared with
						// the handler, which uses it for the header text and to choose the empty
						// view.
						count = Integer.parseInt((String) object.get("count"));
						Type type = new TypeToken<ArrayList<MyApprenticeBean>>() {}.getType();
						Message msg = handler.obtainMessage();
						msg.what = flag;
						// The "children" array is turned back into text and handed to Gson with
						// the ArrayList<MyApprenticeBean> type token.
						msg.obj = gson.fromJson(object.get("children").toString(),type);
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						// No message is sent on a parse error, so the indicator for this request
						// kind is stopped here. For load-more, the pending flag is also cleared.
						if (flag == LOADMORE) {
							isLoadingMore = false;
							refreshView.stopLoadMore();
						} else {
							refreshView.stopRefresh();
						}
					}
				}else {
					no_btn.setVisibility(View.GONE);
					no_text.setVisibility(View.GONE);
					name_intro.setVisibility(View.GONE);
					refreshView.setVisibility(View.GONE);
					Toast.makeText(OthersApprenticesActivity.this, "网络错误，请检查您的网络是否连接", Toast.LENGTH_SHORT).show();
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
				Toast.makeText(OthersApprenticesActivity.this, "网络错误，请检查您的网络是否连接", Toast.LENGTH_SHORT).show();
				if (flag == LOADMORE) {
					isLoadingMore = false;
					refreshView.stopLoadMore();
				} else {
					refreshView.stopRefresh();
				}
			}
		});
	}

	private final int STOP_REFRESH = 7777;
	private final int STOP_LOADMORE = 9999;
	private final int REFRESH = 6666;
	private final int LOADMORE = 8888;
	/**
	 * currentPage is the page index sent in the URL. onLoadMore raises it before a request, and a
	 * handled REFRESH resets it to 1.
	 */
	private int currentPage = 1;
	private boolean isLoadingMore = false;
	private boolean loadData = false;
	/**
	 * The handler is created during construction, so it is bound to the thread that built the
	 * activity and applies network results there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.what == REFRESH) {
				List<MyApprenticeBean> newlist = (List<MyApprenticeBean>) msg.obj;
				// A refresh replaces the whole list with the first page.
				currentPage = 1;
				list.clear();
				list.addAll(newlist);
				refreshView.stopRefresh();
				adapter.notifyDataSetChanged();
			}else if (msg.what == LOADMORE) {
				//去重，
				List<MyApprenticeBean> morelist = (List<MyApprenticeBean>) msg.obj;
				// This removes from the new page any bean whose id already appears in list. j is
				// stepped back after each removal so the shifted element is not skipped. For
				// example, list ids [1,2] and a new page [2,3] leave [3] to append.
				for (int i = 0; i < list.size(); i++) {
					for (int j = 0; j < morelist.size(); j++) {
						if (list.get(i).id.equals(morelist.get(j).id)) {
							morelist.remove(j);
							j--;
						}
					}
				}
				list.addAll(morelist);
				refreshView.stopLoadMore();
				adapter.notifyDataSetChanged();
				isLoadingMore = false;
			}else if (msg.what == STOP_REFRESH) {
				refreshView.stopRefresh();
			}else if (msg.what == STOP_LOADMORE) {
				isLoadingMore = false;
				refreshView.stopLoadMore();
			}
			// This runs after every message kind, so the header and the visibility of views always
			// follow the latest count.
			name_intro.setText(name+"有"+count+"名徒弟");
			// A count of zero hides the list, header and divider, and shows no_tusun with the name
			// instead.
			if (count==0) {
				no_btn.setVisibility(View.GONE);
				no_text.setVisibility(View.GONE);
				name_intro.setVisibility(View.GONE);
				refreshView.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
				no_tusun.setVisibility(View.VISIBLE);
				no_tusun.setText(name+"还没有徒弟");
			}else {
				no_btn.setVisibility(View.GONE);
				no_text.setVisibility(View.GONE);
				line.setVisibility(View.VISIBLE);
				name_intro.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.VISIBLE);
				no_tusun.setVisibility(View.GONE);
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// currentPage is reset here as well as in the handler, so the refresh URL asks for page 1.
		loadData = true;
		currentPage = 1;
		requstAppentices(REFRESH);
	}

	@Override
	public void onRelease(float direction) {
	}

	@Override
	public void onHeaderMove(double headerMovePercent, int offsetY) {
		
	}

	@Override
	public void onLoadMore(boolean isSlience) {
		// isLoadingMore blocks a second load-more while one is pending. It is cleared when a LOADMORE
		// or STOP_LOADMORE message is handled, or when the request fails.
		if (!isLoadingMore) {
			isLoadingMore = true;
			currentPage += 1;
			requstAppentices(LOADMORE);
		}
	}
}
