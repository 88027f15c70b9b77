/*
 * Stand-in for the Umeng analytics MobclickAgent: page-session reporting to an analytics
 * service; here a no-op.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
