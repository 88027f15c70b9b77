/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent pass the intent to handleIntent, which
 * calls onResp. onResp turns the error code into a toast message and closes the activity. When a
 * withdrawal authorization succeeds, it exchanges the returned code for an openid through a Volley
 * request. It then builds the withdrawal URL from the openid and the stored amount and opens
 * TixianActivity.
 */
package com.daldaria.tikuanji.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.activity.TixianActivity;
import com.daldaria.tikuanji.bean.WxShouquanBean;
import com.daldaria.tikuanji.utils.ConstantValues;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    /**
     * Set in onCreate; onNewIntent reuses it for intents that arrive later.
     */
    private IWXAPI iwxapi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXUitls wxUitls = new WXUitls(this);
        iwxapi = wxUitls.getIwxapi();
        iwxapi.handleIntent(getIntent(), this);//接收数据

    }


    @Override
    public void onReq(BaseReq baseReq) {

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that getIntent returns the latest one.
        setIntent(intent);
        iwxapi.handleIntent(intent,this);//接收数据

    }

    @Override
    public void onResp(BaseResp baseResp) {
        String hintString = null;

        // Known codes map to fixed messages. Any other code shows the SDK's errStr.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                hintString = "认证被否决";
                break;
            case BaseResp.ErrCode.ERR_COMM:
                hintString = "一般错误";
                break;
            case BaseResp.ErrCode.ERR_OK:
                hintString = "成功";
                // The response is cast to SendAuth.Resp only in withdrawal mode, so share
                // responses never go through the cast.
                if (ConstantValues.TIXIAN) {//提现
                    SendAuth.Resp newResp = (SendAuth.Resp) baseResp;

                    if (newResp != null && newResp.code != null) {
                        // The authorization code is passed on so it can be exchanged for an
                        // openid.
                        requestOpenid(newResp.code);//code给一个获取openid的地址。
                    }
                }

                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                hintString = "发送失败";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                hintString = "不支持错误";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                hintString = "用户取消";
                break;
            default:
                hintString = baseResp.errStr;
                break;
        }
        // Reset on every outcome, so a denied or cancelled authorization also leaves withdrawal
        // mode.
        ConstantValues.TIXIAN = false;//授权结果已处理，之后的回应是分享的

        Toast.makeText(this, hintString, Toast.LENGTH_LONG).show();

        // Runs right after the toast, without waiting for the openid request that requestOpenid
        // queued.
        finish();//关闭该页

    }

    //请求微信提供的服务器，然后返回数据
    private void requestOpenid(String code) {
        // Gson maps the response JSON onto WxShouquanBean fields.
        final Gson gson = new Gson();
        // With a null body this is a GET request, and the authorization code is sent as the code
        // query parameter.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + code + "&grant_type=authorization_code",
                null, new Response.Listener<JSONObject>() {
            @Override

            public void onResponse(JSONObject jsonObject) {
                final WxShouquanBean bean = gson.fromJson(jsonObject.toString(), WxShouquanBean.class);
                // Without an openid nothing further happens and no message is shown. With openid
                // "abc" and amount "5", the URL ends in withdraw/post/abc/5.
                if (bean != null && bean.openid != null) {
                    ConstantValues.TIXIANURL = "https://app.sample-service.example/index.php/withdraw/post/" + bean.openid + "/"+ConstantValues.TIXIAN_JIN_E;
                    TixianActivity.startIntent(WXEntryActivity.this, ConstantValues.TIXIANURL);
                }

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Called on network or HTTP failure of the token request.
                        Toast.makeText(WXEntryActivity.this, "网络错误~", Toast.LENGTH_SHORT).show();
                    }
                });
        // Relies on MainActivity.requestQueue having been created before any response arrives.
        MainActivity.requestQueue.add(jsonObjectRequest);
    }

}
