// Stand-in for the Tea ad-attribution SDK: it keeps and logs the config it is started with, and sends nothing.
package com.ss.android.common.applog;

import android.util.Log;

public class TeaAgent {

    private static TeaConfig config;

    public static void init(TeaConfig teaConfig) {
        config = teaConfig;
        Log.i("TeaAgent", "init: " + teaConfig);
    }

    public static TeaConfig getConfig() {
        return config;
    }

    public static void setDebug(boolean isDebug) {
        Log.i("TeaAgent", "debug: " + isDebug);
    }
}
