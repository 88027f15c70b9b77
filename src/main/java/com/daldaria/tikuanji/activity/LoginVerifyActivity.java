/*
 * Drives the screen where the user types a four-digit SMS code to log in with the phone number
 * passed in as an extra. On start it focuses the first box, triggers the send button to request a
 * code and start a 60-second resend countdown, and reads the device id, version name and channel
 * that the login request needs. A text watcher and a key listener shared by the four boxes move
 * focus forward and back. Once four characters are entered, the code is posted to the login
 * endpoint. On success the uid and cookie are saved and the main screen opens. All error paths
 * show a small dialog that the handler closes 1.5 seconds later.
 */
package com.daldaria.tikuanji.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.bean.LoginBean;
import com.daldaria.tikuanji.bean.MessageBean;
import com.daldaria.tikuanji.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_login_verify)
public class LoginVerifyActivity extends AppCompatActivity {
    @ViewById
    protected TextView phone_num;
    @Extra("phone")
    protected String phone_number;

    /**
     * Filled by initParam; it holds the device id when the phone-state permission is granted,
     * otherwise the literal "forbidden". It is sent as the "device" login parameter.
     */
    private String deviceId;
    private String channel;
    /**
     * Application versionName read in initParam. It stays null if the package lookup fails.
     */
    private String version;

    private SharedPreferences sp;
    /**
     * Countdown for the resend buttons. It must exist before the send click in init, because that
     * click calls time.start().
     */
    private TimeCount time;
    /**
     * Volley queue created lazily by the first request and shared by all three requests. onDestroy
     * stops it.
     */
    private RequestQueue queue;

    @ViewById
    protected Button send;
    @ViewById
    protected TextView voice_code;
    @ViewById
    protected Button back;
    @ViewById
    protected EditText et_code1, et_code2, et_code3, et_code4;
    @ViewById
    protected RelativeLayout login_verify;
    private List<EditText> editTexts;
    /**
     * Concatenation of the four boxes' text, recomputed on each text change and on each delete key
     * press.
     */
    private String enteredCode = "";
    /**
     * The value is 1 in normal typing. The delete key sets it to 0 so the next text change skips
     * the focus-advance loop; that change then resets it to 1.
     */
    private int flag = 1;//标记删除键操作的标志位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences that receive the uid and cookie after a successful login.
        sp = getSharedPreferences("tikuanji", Context.MODE_PRIVATE);
    }

    @AfterViews
    void init() {
        // The tags are the boxes' positions 1–4, read back by MyKeyOnListener to find which box
        // lies before the one where delete was pressed.
        et_code1.setTag(1);
        et_code2.setTag(2);
        et_code3.setTag(3);
        et_code4.setTag(4);

        phone_num.setText(phone_number);
        editTexts = new ArrayList<>();
        editTexts.add(et_code1);
        editTexts.add(et_code2);
        editTexts.add(et_code3);
        editTexts.add(et_code4);
        for (int i = 0; i < editTexts.size(); i++) {
            editTexts.get(i).addTextChangedListener(new MyWatcher());
            editTexts.get(i).setOnKeyListener(new MyKeyOnListener());
        }

        // A one-shot timer fires after 500 ms, by which time the layout can take the keyboard. It
        // asks for the soft keyboard and then posts what=1 so the handler focuses and highlights
        // the first box.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imManager = (InputMethodManager) et_code1.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imManager.showSoftInput(et_code1, 0);
                handler.sendEmptyMessage(1);
                timer.cancel();
            }
        }, 500);
        time = new TimeCount(60000, 1000);
        // The simulated click runs the send branch of btClick, so a code is requested and the
        // countdown starts without user action.
        send.performClick();

        // When offline, a network-error dialog is shown and closed after 1.5 s. The send request
        // has already been queued and will report its own error.
        if (!Util.isNet(this)) {
            AlertDialog dialog = createDialog("网络错误", "请稍后再试");
            cancelDialog(handler, dialog);
        }
        initParam();
    }

    /**
     * Inflates the warning layout, puts the two messages into txt1 and txt2, and sizes the shown
     * window to a fraction of the screen. The caller usually passes the returned dialog to
     * cancelDialog.
     */
    public AlertDialog createDialog(String msg1, String msg2) {
        View view = LayoutInflater.from(this).inflate(R.layout.warning, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this,R.style.dialog).create();
        dialog.setView(view);
        dialog.show();
        TextView txt1 = (TextView) view.findViewById(R.id.txt1);
        TextView txt2 = (TextView) view.findViewById(R.id.txt2);
        txt1.setText(msg1);
        txt2.setText(msg2);
        //按屏幕比例设置dialog的宽高
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // For example, on a 1920×1080 portrait display the dialog becomes 576 px high and 540 px
        // wide.
        p.height = (int) (d.getHeight() * 0.3);  //高度设置为屏幕的0.3
        p.width = (int) (d.getWidth() * 0.5);    //宽度设置为屏幕的0.5
        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Posts a what=2 message that carries the dialog. The handler cancels it 1500 ms later, so
     * error dialogs close by themselves.
     */
    public void cancelDialog(Handler handler, AlertDialog dialog) {
        final Message msg = new Message();
        msg.obj = dialog;
        msg.what = 2;
        handler.sendMessageDelayed(msg, 1500);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Click({R.id.back, R.id.send, R.id.voice_code})
    void btClick(final View button) {
        switch (button.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.send:
                /**
                 * 请求发送验证码
                 */
                requestMessage(phone_number);
                // The countdown disables send and voice_code on each tick, which blocks repeated
                // requests until onFinish re-enables them.
                time.start();
                break;
            case R.id.voice_code:
                /**
                 * 请求发送语音验证码
                 */
                requestVoiceMessage(phone_number);
                break;
        }
    }


    /**
     * Posts the phone with spaces removed, so "12 34" becomes "1234". The response is parsed as
     * MessageBean; code 0 shows a toast, and any other code shows the server's string in a dialog.
     */
    public void requestMessage(String phone) {
        final String cleanPhone = phone.replace(" ","");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.sample-host.example/index.php/api/sms/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Gson gson = new Gson();
                MessageBean messageBean = null;
                try {
                    messageBean = gson.fromJson(s, MessageBean.class);
                } catch (JsonSyntaxException e) {
                }
                // A body that is not valid JSON leaves messageBean null. That case is reported as
                // a network error, the same as a transport failure.
                if (messageBean != null) {
                    if (messageBean.code == 0) {
                        Toast.makeText(LoginVerifyActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog dialog = createDialog(messageBean.string, "");
                        cancelDialog(handler, dialog);
                        // For code 3 the running countdown is cancelled and replaced with a fresh
                        // unstarted one. The button shows "重新发送" but is set not clickable, so only
                        // a later onFinish could re-enable it.
                        if (messageBean.code == 3) {
                            time.cancel();
                            time = new TimeCount(60000, 1000);
                            send.setText("重新发送");
                            send.setTextColor(getResources().getColor(R.color.black));
                            send.setBackgroundResource(R.drawable.coner_verify_send);
                            send.setClickable(false);
                        }
                    }
                } else {
                    AlertDialog dialog = createDialog("网络错误，请稍后重试", "");
                    cancelDialog(handler, dialog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AlertDialog dialog = createDialog("网络错误，请稍后重试", "");
                cancelDialog(handler, dialog);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("phone", cleanPhone);
                return params;
            }
        };
        if (queue == null) queue = Volley.newRequestQueue(LoginVerifyActivity.this);
        queue.add(stringRequest);
    }

    /**
     * Works like requestMessage against the voice endpoint, but it has no code-3 branch and does
     * not touch the countdown.
     */
    public void requestVoiceMessage(String phone) {
        final String cleanPhone = phone.replace(" ","");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.sample-host.example/index.php/api/sms/login/voice", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Gson gson = new Gson();
                MessageBean messageBean = null;
                try {
                    messageBean = gson.fromJson(s, MessageBean.class);
                } catch (JsonSyntaxException e) {
                }
                if (messageBean != null) {
                    if (messageBean.code == 0) {
                        Toast.makeText(LoginVerifyActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog dialog = createDialog(messageBean.string, "");
                        cancelDialog(handler, dialog);
                    }
                } else {
                    AlertDialog dialog = createDialog("网络错误，请稍后重试", "");
                    cancelDialog(handler, dialog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AlertDialog dialog = createDialog("网络错误，请稍后重试", "");
                cancelDialog(handler, dialog);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("phone", cleanPhone);
                return params;
            }
        };
        if (queue == null) queue = Volley.newRequestQueue(LoginVerifyActivity.this);
        queue.add(stringRequest);
    }

    /**
     * Sends the prepared parameter map as form fields. A LoginBean with code 0 means the code was
     * accepted; other codes show the server's message.
     */
    private void login(final Map<String, String> params) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app.sample-host.example/index.php/api/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Gson gson = new Gson();
                LoginBean bean = null;
                try {
                    bean = gson.fromJson(s, LoginBean.class);
                } catch (JsonSyntaxException e) {
                }
                if (bean != null) {
                    if (bean.code == 0) {
                        // For example, uid 42 with auth "abc" gives "uid=42;auth=abc;". That
                        // string is pushed into the web cookie store for the host and also saved
                        // in preferences.
                        String cookie = "uid=" + bean.uid + ";auth=" + bean.auth + ";";
                        Util.synCookies(LoginVerifyActivity.this, "app.sample-host.example", cookie);
                        // commit() writes synchronously, so the uid and cookie are on disk before
                        // MainActivity starts.
                        sp.edit().putString("uid", bean.uid)
                                .putString("cookie", cookie)
                                .commit();
                        Intent intent = new Intent(LoginVerifyActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Result code 1 tells the launching activity that login succeeded before
                        // this screen closes.
                        setResult(1);
                        finish();
                    } else {
                        AlertDialog dialog = createDialog(bean.string, "");
                        cancelDialog(handler, dialog);
                    }
                } else {
                    AlertDialog dialog = createDialog("网络错误，请稍后重试", "");
                    cancelDialog(handler, dialog);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport errors are shown only while a network is available, and the dialog
                // uses Volley's error message as its text.
                if(Util.isNet(LoginVerifyActivity.this)) {
                    AlertDialog dialog = createDialog(volleyError.getMessage(), "");
                    cancelDialog(handler, dialog);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        if (queue == null) queue = Volley.newRequestQueue(LoginVerifyActivity.this);
        queue.add(stringRequest);
    }


    /**
     * Joins the boxes in order 1 to 4. Boxes "1", "", "3", "" give "13", so the length reflects
     * how many boxes hold text, not their positions.
     */
    private String getEnteredCode() {
        String code = "";
        for (int i = 0; i < editTexts.size(); i++) {
            code += editTexts.get(i).getText().toString();
        }
        return code;
    }

    /**
     * 获取DeviceId、版本号和渠道
     */
    private void initParam() {
        PackageManager pkm = this.getPackageManager();
        /**
         * 检查权限
         */
        boolean has_permission = false;
        try {
            // Checks READ_PHONE_STATE for this app's own package. If the package lookup fails,
            // has_permission stays false and the fallback id is used.
            has_permission = (pkm.checkPermission(Manifest.permission.READ_PHONE_STATE, pkm.getPackageInfo(this.getPackageName(), 0).packageName) == PackageManager.PERMISSION_GRANTED);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (has_permission) {
            TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            deviceId = TelephonyMgr.getDeviceId();
        } else {
            deviceId = "forbidden";
            Toast.makeText(this, "为了改善产品的用户体验，我们会根据需要对产品的各项功能使用情况进行统计，请打开'读取手机状态'权限", Toast.LENGTH_SHORT).show();
        }

        /**
         * 获取版本信息
         */
        try {
            PackageInfo info = pkm.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ApplicationInfo appInfo = pkm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the channel string from the application's manifest meta-data. It is sent as
            // the "channel" login parameter.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 延迟验证码重新发送倒计时
     */
    class TimeCount extends CountDownTimer {
        /**
         * In this file it is always built with 60000 ms total and 1000 ms ticks.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {// 计时完毕
            send.setText("重新发送");
            send.setTextColor(getResources().getColor(R.color.black));
            send.setBackgroundResource(R.drawable.coner_verify_send);
            send.setClickable(true);
            voice_code.setClickable(true);
            voice_code.setTextColor(getResources().getColor(R.color.tixian_bg));
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程
            send.setClickable(false);//防止重复点击
            // Integer division truncates, so 45300 ms remaining shows as "45秒后重发".
            send.setText(millisUntilFinished / 1000 + "秒后重发");

            send.setTextColor(getResources().getColor(R.color.login_edit_line));
            send.setBackgroundResource(R.drawable.coner_login_phone);
            voice_code.setClickable(false);//防止重复点击
            voice_code.setTextColor(getResources().getColor(R.color.gray_safari));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from updating the buttons after the screen is gone.
        time.cancel();
        if (queue != null) queue.stop();
    }


    /**
     * 监听验证码文本框变化
     */
    private class MyWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This runs for every change in any box, including the programmatic clears done by the
            // key listener.
            enteredCode = getEnteredCode();
            // While fewer than four characters are present, focus jumps to the first empty box in
            // order. After typing into box 2 with box 3 empty, for example, box 3 gets focus and
            // the blue border.
            if (enteredCode.length() <= 3 && flag == 1) {
                for (int i = 0; i < editTexts.size(); i++) {
                    if ("".equals(editTexts.get(i).getText().toString())) {//轮询文本框状态,确定下一步获取焦点的文本框
                        editTexts.get(i).requestFocus();//文本框获取焦点
                        editTexts.get(i).setBackgroundResource(R.drawable.coner_login_blue_border);//文本框获取焦点时改变背景
                        break;
                    }
                }
            } else if (flag == 0) {
                // A change caused by the delete key skips the loop once, so focus stays where the
                // key listener put it.
                flag = 1;
            }

            // Four characters trigger login right away. The parameter map uses the spaced-stripped
            // phone, the code, and the version, channel and device values that initParam stored
            // earlier.
            if (enteredCode.length() == 4) {
                InputMethodManager imm = (InputMethodManager) editTexts.get(enteredCode.length() - 1).getContext().getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput hides the keyboard here because it is showing while the user
                // types.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//隐藏键盘
                //输入四位验证码,等待验证
                String phone = phone_number.replace(" ","");
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("captcha", enteredCode);
                params.put("version", version);
                params.put("channel", channel);
                params.put("device", deviceId);
                System.out.println("phone" + phone + "version" + version + "channel" + channel + "device" + deviceId);
                login(params);
            }
        }
    }

    /**
     * 监听验证码键盘输入
     */
    private class MyKeyOnListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of delete is handled, so each press acts once rather than on both
            // down and up.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                flag = 0;
                String text = ((EditText) v).getText().toString();//获取操作后文本框内容
                if (text != null) {
                    if ("".equals(text)) {//当前文本框为空,即将焦点移动到前一个文本框
                        // The box is already empty, so the box before it is focused and cleared.
                        // For example, delete in empty box 3 clears box 2. Box 1 maps to itself.
                        switch ((Integer) v.getTag()) {
                            case 1:
                            case 2:
                                et_code1.requestFocus();
                                et_code1.setText("");
                                break;
                            case 3:
                                et_code2.requestFocus();
                                et_code2.setText("");
                                break;
                            case 4:
                                et_code3.requestFocus();
                                et_code3.setText("");
                                break;
                        }
                    } else {//文本框有内容,需要清空之后再删除
                        ((EditText) v).setText("");
                    }
                }
                enteredCode = getEnteredCode();
                // Returning true consumes the key, so the listener's own clearing is the only
                // deletion. Other keys return false and reach the EditText normally.
                return true;
            }
            return false;
        }
    }

    /**
     * 处理首个输入框获取焦点及关闭对话框
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                //进入Activity时,第一个验证码输入框获取焦点,此时边框需要特殊处理
                et_code1.setBackgroundResource(R.drawable.coner_login_blue_border);//文本框获取焦点时改变背景
                et_code1.requestFocus();

            } else if (msg.what == 2) {
                // msg.obj is the dialog that cancelDialog attached. Cancelling it closes it even
                // if the user has not touched outside.
                AlertDialog dialog = (AlertDialog) msg.obj;
                dialog.cancel();
            }
        }
    };

}
