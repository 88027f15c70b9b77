/*
 * Stand-in for the Xiaomi push SDK's PushMessageReceiver: a BroadcastReceiver (action
 * "com.xiaomi.mipush.RECEIVE_MESSAGE") that turns the broadcast's extras into a message and hands
 * it to the callback named by the extra "message_type":
 *   "notification_clicked" -> onNotificationMessageClicked
 *   "notification_arrived" -> onNotificationMessageArrived
 *   "pass_through"         -> onReceivePassThroughMessage
 *   "command_result"       -> onCommandResult
 *   "register_result"      -> onReceiveRegisterResult
 *   anything else          -> onReceiveMessage
 * Message extras: "message_id", "title", "description", "content" (the payload).
 * Command extras: "command", "command_arguments" (string list), "result_code" (number), "reason".
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("message_type");
        if ("command_result".equals(type) || "register_result".equals(type)) {
            Object code = intent.getExtras() == null ? null : intent.getExtras().get("result_code");
            List<String> arguments = intent.getStringArrayListExtra("command_arguments");
            MiPushCommandMessage command = new MiPushCommandMessage(intent.getStringExtra("command"), arguments,
                    code instanceof Number ? ((Number) code).longValue() : 0L, intent.getStringExtra("reason"));
            if ("register_result".equals(type)) {
                onReceiveRegisterResult(context, command);
            } else {
                onCommandResult(context, command);
            }
            return;
        }
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("message_id"), intent.getStringExtra("title"),
                intent.getStringExtra("description"), intent.getStringExtra("content"));
        if ("notification_clicked".equals(type)) {
            onNotificationMessageClicked(context, message);
        } else if ("notification_arrived".equals(type)) {
            onNotificationMessageArrived(context, message);
        } else if ("pass_through".equals(type)) {
            onReceivePassThroughMessage(context, message);
        } else {
            onReceiveMessage(context, message);
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
