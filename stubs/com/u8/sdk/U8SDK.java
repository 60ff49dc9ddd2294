// Stand-in for the U8SDK host's singleton: it only hands plug-ins the host's Application.
package com.u8.sdk;

import android.app.Application;

public class U8SDK {

    private static final U8SDK instance = new U8SDK();

    Application application;

    public static U8SDK getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }
}
