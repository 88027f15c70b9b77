/*
 * Turns push callbacks into activity launches: when a notification is clicked, its content is
 * parsed as JSON into a PushBean, and the bean's type picks the screen to open. An "article" type
 * opens SecondActivity with the url as an extra. A "notice" type opens WebviewShowActivity with
 * the url and a title in a Bundle. A "start" type opens StartActivity or MainActivity, depending
 * on whether the app is in the background. The PushActivityIntent overloads share the same launch
 * flags and differ only in the extras they attach, while start offers a separate route that first
 * checks whether the app process is alive.
 */
package com.daldaria.tikuanji.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.MyApplication;
import com.daldaria.tikuanji.StartActivity;
import com.daldaria.tikuanji.activity.SecondActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.bean.PushBean;
import com.daldaria.tikuanji.utils.Util;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DemoMessageReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        // Only hands the message to the base class; nothing is routed from here.
        super.onReceiveMessage(context, message);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // Logs the whole message at verbose level before the content is parsed.
        Log.v("TAG", "onNotificationMessageClicked is called. " + message.toString());
        String content = message.getContent();
        Gson gson = new Gson();
        // Gson returns null for null content, so the check below covers a missing payload as well
        // as a missing type.
        PushBean pushBean = gson.fromJson(content, PushBean.class);
        // 推送消息
        if (pushBean != null && pushBean.type != null) {
            // Types are compared exactly and case-sensitively; any other type falls through every
            // branch and opens nothing.
            if ("article".equals(pushBean.type)) {
                // Uses the String overload, so the url arrives as a plain extra under the key
                // "url", even when it is null.
                PushActivityIntent(context, SecondActivity.class, pushBean.url);//跳内置页面
            } else if ("notice".equals(pushBean.type)) {
                // The Bundle overload is used here so the target gets both the "url" key and a
                // fixed title.
                Bundle bundle = new Bundle();
                bundle.putString("url", pushBean.url);
                bundle.putString("title", "通知");
                PushActivityIntent(context, WebviewShowActivity.class, bundle);//跳外链页面
            } else if ("start".equals(pushBean.type)) {
                // Util.isBackground picks the target, and both choices use the no-extras overload,
                // so nothing from the push reaches the opened screen.
                if (Util.isBackground(context)) {
                    PushActivityIntent(context, StartActivity.class);//跳程序
                } else {
                    PushActivityIntent(context, MainActivity.class);//跳程序
                }
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Only logs the arrival; routing waits until the user clicks the notification.
        Log.v("TAG", "onNotificationMessageArrived is called. " + message.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    /**
     * Reads the command name and up to two arguments, then matches the command against known names
     * and checks for result code 0 in each branch.
     */
    private void resule(Context context, MiPushCommandMessage message) {
        Log.v("TAG", "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The size checks keep short or null lists from throwing: with arguments ["a"], cmdArg1 is
        // "a" and cmdArg2 is null, and with null arguments both are null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {

            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {

            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {

            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {

            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
            }
        } else {
            message.getReason();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    /**
     * Follows the same pattern for registration: a "register" command is checked for result code
     * 0, and any other command reads the reason.
     */
    private void registerResult(Context context, MiPushCommandMessage message) {
        Log.v("TAG", "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
            }
        } else {
            message.getReason();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getSimpleDate() {
        // "hh" is the 12-hour clock and there is no AM/PM marker, so a time of 14:05:09 prints as
        // 02:05:09; default locale and time zone apply.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd hh:mm:ss");
        return df.format(new Date());
    }

    /**
     * 跳转主页面或详情页面
     *
     * @param context
     */
    public void PushActivityIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // Starting an activity from a non-Activity Context requires NEW_TASK. CLEAR_TOP brings an
        // existing instance of the target forward and finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 跳转详情页面，带有跳转页面url
     *
     * @param context
     * @param url
     */
    public void PushActivityIntent(Context context, Class<?> activityClass, String url) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Same flags as the plain overload, plus the url under "url", the key that the notice
        // Bundle in onNotificationMessageClicked also uses.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 跳转详情页面，带有跳转页面参数
     *
     * @param context
     * @param bundle
     */
    public void PushActivityIntent(Context context, Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // putExtras copies every key of the Bundle into the Intent, so the target reads them as
        // ordinary extras.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public void start(Context context, Class activity, String url, String flag) {
        // Routes by flag like onNotificationMessageClicked, but first asks Util.isAppAlive whether
        // the process for MyApplication.packName is running.
        if (Util.isAppAlive(context, MyApplication.packName)) {
            Log.i("NotificationReceiver", "the app process is alive");
            if ("article".equals(flag)) {
                Intent startIntent = new Intent(context, StartActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent intent = new Intent(context, activity);
                intent.putExtra("url", url);
                // startActivities launches both Intents in one call, leaving the target on top
                // with StartActivity beneath it for back navigation.
                Intent[] intents = {startIntent, intent};
                context.startActivities(intents);
            } else if ("notice".equals(flag)) {
                Intent startIntent = new Intent(context, StartActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent intent = new Intent(context, activity);
                // Unlike the article branch, the url is wrapped in a Bundle, yet it lands under
                // the same "url" extra.
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                Intent[] intents = {startIntent, intent};
                context.startActivities(intents);
            } else if ("start".equals(flag)) {
                // "start" opens StartActivity alone; with the process alive, an unrecognised flag
                // opens nothing.
                Intent intent = new Intent(context, StartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } else {

            Log.i("NotificationReceiver", "the app process is dead");

            // With the process dead, the package's launcher Intent is used, and url and flag
            // travel under other keys, "push_url" and "push_type".
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(MyApplication.packName);
            // setFlags replaces any flags the launch Intent already carried rather than adding to
            // them.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Bundle bundle = new Bundle();
            bundle.putString("push_url", url);
            bundle.putString("push_type", flag);
            launchIntent.putExtras(bundle);
            context.startActivity(launchIntent);
        }
    }
}
