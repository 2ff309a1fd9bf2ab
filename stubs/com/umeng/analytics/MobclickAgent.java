// Stand-in for Umeng analytics' MobclickAgent (library not served): the analytics service is not
// part of this build, so there is nothing to flush when the process is killed.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onKillProcess(Context context) {
    }
}
