/*
 * Stand-in for the WeChat app behind the WeChat SDK's IWXAPI. It answers a request as WeChat
 * does, by starting the app's <packageName>.wxapi.WXEntryActivity with the answer in the extras:
 * a sign-in (SendAuth.Req) gets ERR_OK and a fresh code "wxcode-<random UUID>", a share
 * (SendMessageToWX.Req) gets ERR_OK, with the thumbnail that it received in "_wxapi_thumb".
 * handleIntent rebuilds the answer and hands it to onResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

class WXApiStandIn implements IWXAPI {

    private static final String EXTRA_TYPE = "_wxapi_resp_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_resp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_resp_transaction";
    private static final String EXTRA_CODE = "_wxapi_auth_code";
    private static final String EXTRA_STATE = "_wxapi_auth_state";
    private static final String EXTRA_THUMB = "_wxapi_thumb";
    private static final String TYPE_AUTH = "auth";
    private static final String TYPE_MESSAGE = "message";

    private final Context context;

    WXApiStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    /** The stand-in itself plays WeChat, so WeChat counts as installed. */
    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Intent intent = new Intent();
        String pkg = context.getPackageName();
        intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        intent.putExtra(EXTRA_TRANSACTION, req.transaction);
        if (req instanceof SendAuth.Req) {
            intent.putExtra(EXTRA_TYPE, TYPE_AUTH);
            intent.putExtra(EXTRA_CODE, "wxcode-" + UUID.randomUUID());
            intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
        } else if (req instanceof SendMessageToWX.Req) {
            intent.putExtra(EXTRA_TYPE, TYPE_MESSAGE);
            intent.putExtra(EXTRA_THUMB, ((SendMessageToWX.Req) req).message.thumbData);
        } else {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
        if (type == null || handler == null) {
            return false;
        }
        BaseResp resp;
        if (TYPE_AUTH.equals(type)) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            auth.state = intent.getStringExtra(EXTRA_STATE);
            resp = auth;
        } else {
            resp = new BaseResp();
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
