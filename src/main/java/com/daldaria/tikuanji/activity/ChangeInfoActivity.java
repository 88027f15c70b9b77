/*
 * Lets the signed-in user edit one profile field, chosen by the "tag" extra: "nickname" shows the
 * nickname editor with a Save action, and "telphone" shows the phone entry with a Next button.
 * Save trims the text and calls reqeustChangeNickname; when the server reports one affected row,
 * the handler closes the screen on the main thread. Next checks the phone length and calls
 * requestVerificationCode, which opens VerificationCodeActivity for request 1. A result code 2
 * from that screen is passed back to this screen's caller before it finishes. The uid sent with
 * both requests is read once in onCreate from the "tikuanji" preferences.
 */
package com.daldaria.tikuanji.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton back, shareButton;
    private TextView title, save;
    private EditText nickname_edit, tel_edit;
    private Button next, next_undo;
    private Bundle bundle;
    /**
     * tag picks which editor is shown, nickname pre-fills the editor, and uid holds the stored
     * user id, or an empty string when none is stored.
     */
    private String tag, nickname, uid;
    private LinearLayout change_tel_layout;
    private SharedPreferences sp;
    /**
     * This Handler is created during construction on the main thread, so it is bound to the main
     * looper. A network callback that sends what 1 therefore has finish run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                finish();
            } else if (msg.what == 2) {

            }
        }
    };

    /**
     * The bundle's entries become intent extras, and onCreate reads "tag" and "nickname" back from
     * them.
     */
    public static void startActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ChangeInfoActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_info);
        bundle = getIntent().getExtras();
        tag = bundle.getString("tag");
        nickname = bundle.getString("nickname");
        sp = getSharedPreferences("tikuanji", Context.MODE_PRIVATE);
        // The empty-string default is posted unchanged as "uid" with both requests.
        uid = sp.getString("uid", "");
        initId();
    }

    private void initId() {
        save = (TextView) findViewById(R.id.save);
        back = (ImageButton) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        shareButton = (ImageButton) findViewById(R.id.share_btn);
        nickname_edit = (EditText) findViewById(R.id.change_nickname);
        // Only a non-empty nickname is written, so a missing or empty value leaves the field as
        // the layout defines it.
        if (nickname != null && !"".equals(nickname)) {
            nickname_edit.setText(nickname);
        }
        tel_edit = (EditText) findViewById(R.id.tel_edit);
        next = (Button) findViewById(R.id.next);
        next_undo = (Button) findViewById(R.id.next_undo);
        // next_undo is shown in place of next while the phone field is blank. It is not clickable
        // and gets no listener, so only next can start a request.
        next_undo.setClickable(false);
        change_tel_layout = (LinearLayout) findViewById(R.id.tel_layout);
        // With a missing or unknown tag, every editor keeps its layout visibility, but the
        // listeners below are still attached.
        if (tag != null && !"".equals(tag)) {
            if ("nickname".equals(tag)) {
                title.setText("更改昵称");
                save.setVisibility(View.VISIBLE);
                nickname_edit.setVisibility(View.VISIBLE);
                next.setVisibility(View.GONE);
                next_undo.setVisibility(View.GONE);
                change_tel_layout.setVisibility(View.GONE);
                // The field gets focus at once, but the keyboard is requested 400 ms later from a
                // one-shot Timer thread.
                nickname_edit.setFocusableInTouchMode(true);
                nickname_edit.requestFocus();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) nickname_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(nickname_edit, 0);
                    }

                }, 400);
            } else if ("telphone".equals(tag)) {
                title.setText("更改手机号");
                save.setVisibility(View.GONE);
                nickname_edit.setVisibility(View.GONE);
                change_tel_layout.setVisibility(View.VISIBLE);
            }
        }
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        next.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);
        // The watcher is attached whatever the tag, and it swaps the two buttons on every edit.
        tel_edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check is on trimmed text. Typing "1" shows next; deleting back to "" or to
                // spaces only shows next_undo again.
                if (s.toString() != null && !"".equals(s.toString().trim())) {
                    next_undo.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                } else {
                    next_undo.setVisibility(View.VISIBLE);
                    next.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the verification screen started by requestVerificationCode. Only its result
        // 2 is forwarded; any other result leaves this screen open.
        if (requestCode == 1 && resultCode == 2) {
            setResult(2);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // The text is not trimmed, and only its length is checked: exactly 11 characters
                // passes. For example, a 10-character entry gets the error toast and sends
                // nothing.
                final String tel = tel_edit.getText().toString();
                if (tel == null || "".equals(tel) || tel.length() != 11) {
                    Toast.makeText(this, "请输入正确的手机格式", Toast.LENGTH_SHORT).show();
                } else {
                    requestVerificationCode(tel);
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.save:
                // Trimming here means "  Bob  " is posted as "Bob", while all-space input reaches
                // the empty check and is rejected.
                reqeustChangeNickname(nickname_edit.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    /**
     * Posts uid and phone to the verification-code endpoint. Code 0 opens the verification screen with the phone for
     * request 1; any other code shows the server's "string" field.
     */
    private void requestVerificationCode(final String tel) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("phone", tel);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, UrlStrings.getUrl(UrlID.GET_VERIFICATION_CODE), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // A null response or an empty body is reported with the same network-error
                        // toast as a transport failure.
                        if (responseInfo != null && responseInfo.result != null && !"".equals(responseInfo.result)) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                // A missing "code" or "string" key throws JSONException, shown as a
                                // network error.
                                int code = (int) object.get("code");
                                if (code == 0) {
                                    Intent intent = new Intent(ChangeInfoActivity.this, VerificationCodeActivity.class);
                                    intent.putExtra("phone", tel);
                                    // Request code 1 routes the verification screen's result back
                                    // to onActivityResult.
                                    startActivityForResult(intent, 1);
                                } else {
                                    String string = (String) object.get("string");
                                    Toast.makeText(ChangeInfoActivity.this, string, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ChangeInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ChangeInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(ChangeInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                    }

                });
    }

    /**
     * Posts uid and the new nickname to the nickname endpoint. A body containing "uid not found" is shown as
     * is; otherwise only "affected" == 1 closes the screen, and any other count leaves it open
     * silently.
     */
    private void reqeustChangeNickname(String newName) {
        // Empty names never reach the server. The caller has already trimmed, so blank input lands
        // here too.
        if (newName == null || "".equals(newName)) {
            Toast.makeText(this, "昵称不能为空~", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("nickname", newName);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, UrlStrings.getUrl(UrlID.CHANGE_NICKNAME), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (responseInfo != null && responseInfo.result != null && !"".equals(responseInfo.result)) {
                            // This is a plain substring test on the raw body, run before any JSON
                            // parsing, so a body containing that text is reported even if it is
                            // not JSON.
                            if (!responseInfo.result.contains("uid not found")) {
                                try {
                                    JSONObject object = new JSONObject(responseInfo.result);
                                    int affected = (int) object.get("affected");
                                    // The screen is closed by sending what 1 to the handler, which
                                    // calls finish.
                                    if (affected == 1) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 1;
                                        msg.sendToTarget();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(ChangeInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ChangeInfoActivity.this, "uid not found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ChangeInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(ChangeInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                    }

                });

    }

}
