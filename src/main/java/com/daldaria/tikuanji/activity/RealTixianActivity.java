/*
 * Shows a screen that fetches and displays the user's balance, plays a help video, opens a records
 * page and asks the server for a code. The code appears in a dialog where it can be copied or
 * another app opened. Both server calls append the "uid" stored in shared preferences to their URL
 * and send through the Volley queue held by MainActivity; responses arrive on listeners that
 * update views directly. The player's completion callback posts a COMPLETE message to the handler,
 * which restores the video placeholder that the play button hid.
 */
package com.daldaria.tikuanji.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.bean.YuEBean;
import com.daldaria.tikuanji.utils.Util;

import java.util.ArrayList;
import java.util.List;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/**
 * 真机版本提现
 */

@SuppressLint("HandlerLeak")
public class RealTixianActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Value of Message.what that the player's completion Runnable sends; the handler reacts only
     * to this value.
     */
    private static final int COMPLETE = 100;
    private String video_url = "http://media.cashout.example/howtowithdraw.mp4";
    private RelativeLayout layout, yue_layout, middle_layout;
    private TextView tixian_record, yu_e;
    private ImageButton back, play_btn;
    private RelativeLayout video_layout;
    private Button get_money;
    private SharedPreferences sp;

    private GiraffePlayer player;
    private ImageView zhanwei;
    private List<View> views = new ArrayList<>();
    /**
     * Built without an explicit Looper while the activity is constructed, so it binds to the main
     * thread and the visibility change runs on the thread that owns the views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == COMPLETE) {
                video_layout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_tixian);
        // Holds the "uid" read by requestYuE and getKouLing; a missing uid becomes an empty path
        // segment in their URLs.
        sp = getSharedPreferences("tikuanji", Context.MODE_PRIVATE);
        // Must run before setOnClick and before the views list is filled, otherwise listeners and
        // the player would get null views.
        initId();
        setOnClick();

        // Sent before the player is built; the balance text fills in later, whenever the response
        // arrives.
        requestYuE();
        views.add(middle_layout);
        views.add(layout);
        views.add(yue_layout);
        // Receives the three layouts added just above plus the R.id.video_ container, so those
        // adds must stay ahead of this call.
        player = new GiraffePlayer(RealTixianActivity.this, views,
                findViewById(R.id.video_), "提现");
        player.setScaleType("fitParent");
        // The Runnable posts to the handler instead of touching video_layout itself, leaving the
        // visibility change to handleMessage.
        player.onComplete(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(COMPLETE);
                msg.sendToTarget();
            }
        });

    }


    /**
     * 初始化各个View控件
     */
    private void initId() {
        tixian_record = (TextView) findViewById(R.id.tixian_record);
        yu_e = (TextView) findViewById(R.id.money);
        back = (ImageButton) findViewById(R.id.back);
        get_money = (Button) findViewById(R.id.get_money);

        zhanwei = (ImageView) findViewById(R.id.video);
        play_btn = (ImageButton) findViewById(R.id.play_btn);
        video_layout = (RelativeLayout) findViewById(R.id.video_layout);

        middle_layout = (RelativeLayout) findViewById(R.id.middle_layout);
        layout = (RelativeLayout) findViewById(R.id.layout);
        yue_layout = (RelativeLayout) findViewById(R.id.yue_layout);


    }


    /**
     * 设置监听
     */
    private void setOnClick() {
        back.setOnClickListener(this);
        tixian_record.setOnClickListener(this);
        get_money.setOnClickListener(this);
        play_btn.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:

                finish();

                break;
            case R.id.play_btn:


                // An empty or null URL leaves the click doing nothing and keeps the placeholder
                // visible.
                if (video_url != null && !"".equals(video_url)) {

                    // Hides the placeholder image and button while the video plays; the COMPLETE
                    // message makes it visible again at the end.
                    video_layout.setVisibility(View.GONE);
                    player.play(video_url);

                }

                break;
            case R.id.tixian_record:

                // The three keys are handed to WebviewShowActivity as a bundle; this screen sets
                // "flag" to "tixian".
                Bundle bundle = new Bundle();
                String url = "http://app.cashout.example/index.php/withdraw/records";
                bundle.putString("url", url);
                bundle.putString("title", "提现记录");
                bundle.putString("flag", "tixian");
                WebviewShowActivity.startActivity(RealTixianActivity.this, bundle);

                break;
            case R.id.get_money:
                getKouLing();
                break;
            default:
                break;
        }
    }

    private void show() {
        findViewById(R.id.layout).setVisibility(View.VISIBLE);
        findViewById(R.id.yue_layout).setVisibility(View.VISIBLE);
        get_money.setVisibility(View.VISIBLE);
    }

    private void hide() {
        findViewById(R.id.layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.yue_layout).setVisibility(View.INVISIBLE);
        get_money.setVisibility(View.INVISIBLE);
    }


    /**
     * 请求余额数据库可用余额
     */
    private void requestYuE() {

        // With uid "42" the request goes to ".../balance/42"; with no stored uid the URL ends in
        // "balance/".
        StringRequest stringRequest = new StringRequest("https://app.cashout.example/index.php/api/user/balance/" + sp.getString("uid", ""),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null && !"".equals(response)) {

                            YuEBean yuEBean = null;
                            try {
                                // Malformed JSON is swallowed here and leaves yuEBean null, so it
                                // falls through to the same log line as a missing balance.
                                yuEBean = new Gson().fromJson(response, YuEBean.class);
                            } catch (JsonSyntaxException e) {
                            }

                            // The TextView keeps its layout text unless a parsed bean with a
                            // non-null balance arrives.
                            if (yuEBean != null && yuEBean.balance != null) {
                                yu_e.setText("￥" + yuEBean.balance);

                            } else {
                                Log.d("tixian", "请求余额网络错误");

                            }


                        } else {
                            Log.d("tixian", "网络错误");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // String.valueOf keeps the log call from receiving a null message.
                        Log.d("tixian", String.valueOf(error.getMessage()));
                    }
                });

        // Uses the static queue on MainActivity rather than one owned by this activity.
        MainActivity.requestQueue.add(stringRequest);
    }

    /**
     * 获取口令
     */
    private void getKouLing() {
        StringRequest stringRequest = new StringRequest("https://app.cashout.example/index.php/api/withdraw/code/" + sp.getString("uid", ""),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Takes the text between the second character after the first colon and
                        // the last double quote. For {"code":"abc"} the colon is at 7, so the
                        // start is 9, the last quote is at 12, and substring(9,12) gives abc. With
                        // no quote the end is -1 and the test fails; with no colon the start is 1.
                        // The test keeps start no greater than end, so substring cannot throw
                        // here.
                        if (response != null && response.indexOf(":") + 2 <= response.lastIndexOf("\"")) {
                            String kouLing = response.substring(response.indexOf(":") + 2, response.lastIndexOf("\""));
                            // "error" is checked before "code", so a body containing both shows a
                            // toast; a body containing neither does nothing.
                            if (response.contains("error")) {
                                // On the error path the extracted text goes through Util.decode
                                // before it is shown; the dialog path shows it unchanged.
                                Toast.makeText(RealTixianActivity.this, Util.decode(kouLing), Toast.LENGTH_SHORT).show();
                            } else if (response.contains("code")) {
                                final Dialog koulingDialog = new Dialog(RealTixianActivity.this, R.style.Theme_AppCompat_Dialog);
                                View contentView = LayoutInflater.from(RealTixianActivity.this).inflate(R.layout.dialog_tixian, null);
                                koulingDialog.setContentView(contentView);
                                // Tapping outside dismisses the dialog; it has no other close
                                // button.
                                koulingDialog.setCanceledOnTouchOutside(true);
                                Button copy = (Button) contentView.findViewById(R.id.copy);
                                Button open = (Button) contentView.findViewById(R.id.open);
                                final TextView kouling = (TextView) contentView.findViewById(R.id.kouling);
                                kouling.setText(kouLing);
                                copy.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Copies only when the dialog's TextView holds non-empty
                                        // text, so an empty code gives no toast.
                                        if (kouling.getText().toString() != null && !"".equals(kouling.getText().toString())) {
                                            // Uses the android.text ClipboardManager imported
                                            // above, whose setText puts plain text on the
                                            // clipboard.
                                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            cmb.setText(kouling.getText().toString());
                                            Toast.makeText(RealTixianActivity.this, "复制口令成功", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                open.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        try {
                                            // Starts a fixed launcher activity of another package
                                            // by explicit component; NEW_TASK lets it open in its
                                            // own task.
                                            Intent intent = new Intent(Intent.ACTION_MAIN);
                                            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setComponent(cmp);
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            // WeChat not installed: open its store page instead
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            Uri content_url = Uri.parse("market://details?id=com.tencent.mm");
                                            intent.setData(content_url);
                                            // A device with no app for the market scheme throws
                                            // again; that second failure is ignored and the click
                                            // does nothing.
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e2) {
                                            }
                                        }

                                    }
                                });
                                // The response can arrive after the activity has started
                                // finishing, and showing a dialog on a closing window can fail, so
                                // the dialog is built but not shown then.
                                if (!isFinishing()) koulingDialog.show();
                            }

                        } else {
                            // Also reached when the body is null or the colon and quote positions
                            // fail the test above, not only on transport failures.
                            Log.d("tixian", "网络错误");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Transport and HTTP failures end here with only a log line; the user sees
                        // no message.
                        Log.d("tixian", String.valueOf(error.getMessage()));
                    }
                });

        MainActivity.requestQueue.add(stringRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while playing, so a stopped or finished video is left as it is.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses playback as the activity is destroyed; the player reference is cleared only
        // inside this branch.
        if (player != null && player.isPlaying()) {
            player.pause();
            player = null;
        }
    }
}
