// Stand-in for the U8SDK host's Application: it creates the plug-in that the manifest's meta-data
// U8_APPLICATION_LISTENER names and calls its onProxyCreate.
package com.u8.sdk;

import android.app.Application;
import android.content.pm.PackageManager;

public class U8Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        U8SDK.getInstance().application = this;
        try {
            String name = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("U8_APPLICATION_LISTENER");
            ((IApplicationListener) Class.forName(name).getDeclaredConstructor().newInstance()).onProxyCreate();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot start the application listener", e);
        }
    }
}
