/*
 * Shows and edits the signed-in user's profile. On every resume it GETs the profile for the uid
 * saved in SharedPreferences, parses it with Gson in the callback, and posts the bean to a Handler
 * that fills the avatar, nickname, sex, birthday, phone and registration fields. Row clicks open
 * ChangeInfoActivity, a web page, or a popup for avatar, sex or birthday. The avatar path chains
 * activity results: a TAKE_PHOTO or SELECT_PHOTO result is forwarded to CropActivity under CROP,
 * and the cropped image is decoded, saved under name and uploaded; a reply with affected equal to
 * 1 makes the Handler show the new bitmap. The App Indexing client is connected in onStart and
 * released in onStop.
 */
package com.daldaria.tikuanji.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.bean.MyInfoBean;
import com.daldaria.tikuanji.net.UrlID;
import com.daldaria.tikuanji.net.UrlStrings;
import com.daldaria.tikuanji.popupWindow.AvatarPopupWindow;
import com.daldaria.tikuanji.popupWindow.DatePickerPopWindow;
import com.daldaria.tikuanji.popupWindow.SexPopupWindow;
import com.daldaria.tikuanji.utils.ConstantValues;
import com.daldaria.tikuanji.utils.ImageLoaderUtil;
import com.daldaria.tikuanji.utils.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout avatar_layout;
    private ImageView avatar;
    private RelativeLayout nickname_layout;
    private TextView nickname;
    private RelativeLayout birth_layout;
    private TextView birth;
    private RelativeLayout sex_layout;
    private TextView sex;
    private RelativeLayout tel_layout;
    private TextView tel;
    private RelativeLayout erweima_layout;
    private MyInfoBean myInfo;
    private SharedPreferences sp;
    private RelativeLayout main_layout;
    /**
     * Backdrop shown behind the avatar and sex popups; tapping it dismisses whichever one is open.
     * It is static and reassigned in every initID call.
     */
    public static View bg;
    private SexPopupWindow sexPopupWindow;
    private TextView title;
    private TextView save;
    private ImageButton back;
    /**
     * Birthday text split on "-" and its integer parts, passed to the date picker. curTime stays
     * null until a birthday containing "-" is shown, and keeps its last value when a later text
     * has no "-".
     */
    private String[] time;
    private int[] curTime;
    private ImageButton shareButton;
    /**
     * Cropped avatar decoded in onActivityResult; the Handler's what == 1 branch displays it after
     * a successful upload.
     */
    private Bitmap bitmap;
    /**
     * File name set once per activity instance from the current millisecond clock, as
     * "<millis>.jpg". The saves in showResult and onActivityResult and the upload path all use it,
     * so later crops overwrite the same file.
     */
    private String name;
    private TextView re_id;
    /**
     * Empty string when no uid is stored; it is then used as is in the profile URL and the upload
     * parameter.
     */
    private String uid;
    private TextView re_time;

    /**
     * Extras are copied into the intent only when a bundle is given; a null bundle starts the
     * screen with no extras.
     */
    public static void startActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, PersonalInfoActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_personal_info);
        // Must run before initID, which writes uid into the re_id label.
        sp = getSharedPreferences("tikuanji", MODE_PRIVATE);
        uid = sp.getString("uid", "");
        initID();

        // Only built here; onStart, which runs after onCreate, connects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    private void initID() {
        name = System.currentTimeMillis() + ".jpg";
        main_layout = (RelativeLayout) findViewById(R.id.main_layout);
        save = (TextView) findViewById(R.id.save);
        back = (ImageButton) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        shareButton = (ImageButton) findViewById(R.id.share_btn);
        bg = findViewById(R.id.bg);
        re_id = (TextView) findViewById(R.id.re_id);
        re_time = (TextView) findViewById(R.id.re_time);
        re_id.setText("用户ID: " + uid);

        title.setText("个人资料");
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);
        save.setVisibility(View.GONE);

        avatar_layout = (RelativeLayout) findViewById(R.id.avatar_layout);
        nickname_layout = (RelativeLayout) findViewById(R.id.nickname_layout);
        birth_layout = (RelativeLayout) findViewById(R.id.birthday_layout);
        sex_layout = (RelativeLayout) findViewById(R.id.sex_layout);
        tel_layout = (RelativeLayout) findViewById(R.id.tel_layout);
        erweima_layout = (RelativeLayout) findViewById(R.id.erweima_layout);

        avatar_layout.setOnClickListener(this);
        nickname_layout.setOnClickListener(this);
        birth_layout.setOnClickListener(this);
        sex_layout.setOnClickListener(this);
        tel_layout.setOnClickListener(this);
        erweima_layout.setOnClickListener(this);

        avatar = (ImageView) findViewById(R.id.avatar);
        nickname = (TextView) findViewById(R.id.nickname);
        birth = (TextView) findViewById(R.id.birthday);
        sex = (TextView) findViewById(R.id.sex);
        tel = (TextView) findViewById(R.id.tel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile is fetched again on every resume, so edits made in ChangeInfoActivity (nickname
        // or phone) show up on return.
        requstPersonalInfo();
    }

    /**
     * The avatar URL gets "/" and the current Unix seconds appended, so "…/a.jpg" at second 1234
     * becomes "…/a.jpg/1234". The URL changes from one second to the next, giving the image loader
     * a new key. A null or empty avatar falls back to the default drawable set as background. The
     * text fields then read myInfo directly.
     */
    private void initView(MyInfoBean myInfo) {
        if (myInfo != null && myInfo.avatar != null && !"".equals(myInfo.avatar)) {
            ImageLoader.getInstance().displayImage(myInfo.avatar + "/" + (new Date().getTime() / 1000),
                    avatar, ImageLoaderUtil.getDisplayImageOptions(R.mipmap.default_avatar, 0));
        } else {
            avatar.setBackgroundDrawable(getResources().getDrawable(R.mipmap.default_avatar));
        }
        nickname.setText(myInfo.nickname);
        sex.setText(myInfo.gender);
        birth.setText(myInfo.birthday);
        tel.setText(myInfo.phone);
        re_time.setText("注册时间: " + myInfo.register_time);
    }

    private void requstPersonalInfo() {
        HttpUtils httpUtils = new HttpUtils();
        // The URL is the GET_MY_INFO base, then uid, "/", and the current Unix seconds. For uid
        // "42" at second 1000 it is base + "42/1000".
        httpUtils.send(HttpRequest.HttpMethod.GET, UrlStrings.getUrl(UrlID.GET_MY_INFO) + uid + "/" + (new Date().getTime() / 1000), new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                // A null or empty body is ignored. Malformed JSON is logged and dropped. In both
                // cases the screen keeps the values it already shows.
                if (responseInfo != null && responseInfo.result != null && !"".equals(responseInfo.result)) {
                    MyInfoBean bean;
                    try {
                        bean = gson.fromJson(responseInfo.result, MyInfoBean.class);
                    } catch (JsonSyntaxException e) {
                        Log.d("personalInfo", String.valueOf(e.getMessage()));
                        return;
                    }
                    // The message keeps the default what of 0, so the Handler takes its profile
                    // branch and casts obj to MyInfoBean.
                    Message msg = handler.obtainMessage();
                    msg.obj = bean;
                    msg.sendToTarget();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.d("personalInfo", msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The phone and nickname rows pass the text now shown plus a "tag" that names the field to
        // ChangeInfoActivity. Any change comes back through the refetch in onResume, not through a
        // result.
        switch (v.getId()) {
            case R.id.tel_layout:
                Bundle telBundle = new Bundle();
                telBundle.putString("tel", tel.getText().toString());
                telBundle.putString("tag", "telphone");
                ChangeInfoActivity.startActivity(this, telBundle);
                break;
            case R.id.back:
                finish();
                break;
            // Reached only after startChangeAvatar or startChangeSex has set this activity as bg's
            // listener. It hides the backdrop and dismisses whichever popup is showing.
            case R.id.bg:
                bg.setVisibility(View.GONE);
                if (avatarPopupWindow != null && avatarPopupWindow.isShowing()) {
                    avatarPopupWindow.dismiss();
                }
                if (sexPopupWindow != null && sexPopupWindow.isShowing()) {
                    sexPopupWindow.dismiss();
                }
                break;
            case R.id.avatar_layout:
                startChangeAvatar();
                break;
            case R.id.nickname_layout:
                Bundle nicknameBundle = new Bundle();
                nicknameBundle.putString("tag", "nickname");
                nicknameBundle.putString("nickname", nickname.getText().toString());
                ChangeInfoActivity.startActivity(this, nicknameBundle);
                break;
            case R.id.sex_layout:
                startChangeSex();
                break;
            case R.id.birthday_layout:
                startChangeBirth();
                break;
            case R.id.erweima_layout:
                Bundle qrcodeBundle = new Bundle();
                qrcodeBundle.putString("title", "我的二维码");
                qrcodeBundle.putString("url", "http://app.sample.example/invite/qrcode");
                WebviewShowActivity.startActivity(this, qrcodeBundle);
                break;
            default:
                break;
        }
    }

    private AvatarPopupWindow avatarPopupWindow;

    /**
     * Builds a new AvatarPopupWindow on every call and checks isShowing on that new instance. When
     * it is not showing, bg is made visible and the popup is anchored at the bottom of
     * main_layout. The field keeps the latest instance so the bg click can dismiss it.
     */
    private void startChangeAvatar() {
        avatarPopupWindow = new AvatarPopupWindow(this);
        if (avatarPopupWindow.isShowing()) {
            avatarPopupWindow.dismiss();
            bg.setVisibility(View.GONE);
        } else {
            bg.setVisibility(View.VISIBLE);
            avatarPopupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
        }
        bg.setOnClickListener(this);
    }


    /**
     * A text such as "1995-06-15" becomes time {"1995","06","15"} and curTime {1995,6,15}. Text
     * without "-" skips parsing, and curTime keeps its earlier value or stays null. A part that is
     * not a plain integer makes Integer.parseInt throw NumberFormatException.
     */
    private void startChangeBirth() {
        String curtime = birth.getText().toString();
        if (curtime.contains("-")) {
            time = curtime.split("-");
            curTime = new int[time.length];
            for (int i = 0; i < time.length; i++) {
                curTime[i] = Integer.parseInt(time[i]);
            }
        }
        Date dateTime = new Date();
        // 可以实现与字符串之间的解析和格式化
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        // Default date shown by the picker
        String defaultDate = "19900101";
        // The picker receives the default "19900101", the birth TextView it can write into, and
        // the parsed current date.
        DatePickerPopWindow popWindow = new DatePickerPopWindow(this, defaultDate, birth, curTime);
        // Dims the whole window to half opacity while the picker is open. The dismiss listener
        // below restores alpha 1, so the screen stays dimmed until the picker is closed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        popWindow.showAtLocation((View) findViewById(R.id.main_layout), Gravity.BOTTOM, 0, 0);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Same pattern as startChangeAvatar: a fresh popup each call, the bg backdrop shown behind it,
     * and bg's click routed to onClick. The sex TextView is passed so the popup can update it.
     */
    private void startChangeSex() {
        sexPopupWindow = new SexPopupWindow(this, sex);
        if (sexPopupWindow.isShowing()) {
            sexPopupWindow.dismiss();
            bg.setVisibility(View.GONE);
        } else {
            bg.setVisibility(View.VISIBLE);
            sexPopupWindow.showAtLocation(main_layout, Gravity.BOTTOM, 0, 0);
        }
        bg.setOnClickListener(this);
    }

    /**
     * Request code for CropActivity. showResult starts the crop with it, and onActivityResult
     * matches it to save and upload the result.
     */
    public static final int CROP = 999;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 1:1 aspect and the shared file name are passed. Only the CROP_PHOTO branch reads them
        // and returns a bitmap; the returned value is not used here.
        this.showResult(requestCode, resultCode, data, 1, 1, name);
        // Every result is handed to showResult first. Only the crop request coming back with
        // RESULT_CROP then loads the picture from the returned URI and saves it under the
        // activity's fixed file name.
        if (requestCode == CROP && resultCode == CropActivity.RESULT_CROP) {
            // data.getData() is the cropped image URI returned by CropActivity. If decoding throws
            // IOException, the trace is printed and bitmap keeps whatever it held before.
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                        data.getData());
                Util.saveBitmap2file(bitmap, name);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == CROP && resultCode == CropActivity.RESULT_CROP && bitmap != null) {
            // Uploads the file found at the cache directory path joined with name.
            requstChangeAvatar(Util.getMyCacheDir("") + name);
        }
    }

    /**
     * Routes by request code. TAKE_PHOTO and SELECT_PHOTO start CropActivity and return null.
     * CROP_PHOTO saves the returned thumbnail under name and returns it. Any other code returns
     * null with no effect.
     */
    protected Bitmap showResult(int requestCode, int resultCode, Intent data, int aspectX, int aspectY, String name) {
        Bitmap photo = null;
        // TAKE_PHOTO needs RESULT_OK and a file already at ConstantValues.DIC +
        // "img_head.jpg". SELECT_PHOTO needs a non-null intent. Both forward an image URI to
        // CropActivity under request code CROP, so the crop result comes back through
        // onActivityResult.
        if (requestCode == AvatarPopupWindow.TAKE_PHOTO && resultCode == RESULT_OK) {
            String file_path = ConstantValues.DIC + "img_head.jpg";
            File file = new File(file_path);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(this, CropActivity.class);
                intent.setData(uri);
                this.startActivityForResult(intent, CROP);
            }
        } else if (requestCode == AvatarPopupWindow.SELECT_PHOTO) {
            // A cancelled gallery pick that delivers no intent does nothing.
            if (null != data) {

                Intent intent = new Intent(this, CropActivity.class);
                intent.setData(data.getData());
                this.startActivityForResult(intent, CROP);
            }
        } else if (requestCode == AvatarPopupWindow.CROP_PHOTO) {
            // CROP_PHOTO reads the bitmap from the "data" extra, which startPhotoZoom asks for with
            // return-data. If data or its extras are null, nothing is saved and null is returned.
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    photo = extras.getParcelable("data");
                    Util.saveBitmap2file(photo, name);

                }
            }
        }
        return photo;
    }


    /**
     * The output size is the aspect times 100, so a 1:1 call asks for 100×100. Both return-data
     * and EXTRA_OUTPUT are set, and the output goes to a fixed file under ConstantValues.DIC.
     */
    protected void startPhotoZoom(Uri uri, int aspectX, int aspectY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", aspectX * 100);
        intent.putExtra("outputY", aspectY * 100);
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);

        File f = new File(ConstantValues.DIC + "img_head_test_" + ".jpg");
        Uri outputUri = Uri.fromFile(f);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // CROP_PHOTO routes the result to the extras branch of showResult.
        startActivityForResult(intent, AvatarPopupWindow.CROP_PHOTO);
    }

    /**
     * Sends a multipart POST with the uid and the image file. Callbacks only show toasts or signal
     * the Handler; this method returns before the upload ends.
     */
    private void requstChangeAvatar(String path) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("avatar", new File(path));
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                UrlStrings.getUrl(UrlID.CHANGE_ACATAR),
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (responseInfo != null && responseInfo.result != null && !"".equals(responseInfo.result)) {
                            // A body containing "uid not found" is reported by toast before any
                            // JSON parsing is tried.
                            if (!responseInfo.result.contains("uid not found")) {
                                try {
                                    // Only an affected count of exactly 1 notifies the Handler,
                                    // which then shows the bitmap decoded earlier. Other counts
                                    // change nothing on screen. A missing key throws
                                    // JSONException, which is printed.
                                    int affected = (int) new JSONObject(responseInfo.result).get("affected");
                                    if (affected == 1) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 1;
                                        msg.sendToTarget();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(PersonalInfoActivity.this, "uid not found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // An empty body and a transport failure show the same network-error
                            // toast.
                            Toast.makeText(PersonalInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(PersonalInfoActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Created on the thread that builds the activity, so both branches touch views there. what ==
     * 1 means the avatar upload succeeded. Any other what is taken as a profile message whose obj
     * is a MyInfoBean.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                avatar.setImageBitmap(bitmap);
            } else {
                myInfo = (MyInfoBean) msg.obj;
                initView(myInfo);
            }
        }
    };

    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;

    /**
     * Builds a VIEW action marked completed for the "PersonalInfo Page" item. A new one is built
     * for both the start and end calls.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("PersonalInfo Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the indexing start call that uses it.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The view is ended before the client disconnects, mirroring the order in onStart.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

}
