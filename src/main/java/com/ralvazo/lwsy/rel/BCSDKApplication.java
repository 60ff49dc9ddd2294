/*
 * Hooks into the U8SDK application lifecycle. On proxy create it first sets up the TeaAgent
 * analytics SDK and then SensorsDataHelper; the other lifecycle callbacks do nothing. TeaAgent
 * setup runs only in the main process and only when a flag read through Utils is enabled. Sensors
 * setup reaches SensorsDataHelper by reflection with a URL from app metadata, and any exception
 * there is caught and logged.
 */
package com.ralvazo.lwsy.rel;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfig;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.u8.sdk.IApplicationListener;
import com.u8.sdk.U8SDK;

import java.lang.reflect.Method;

public class BCSDKApplication implements IApplicationListener {


    @Override
    public void onProxyCreate() {
        Log.d("LWTag", "On Application Create");
        // TeaAgent setup runs before the Sensors setup; both take the Application from
        // U8SDK.getInstance().
        onHeadline();

        onSensorsDataHelper();
    }

    @Override
    public void onProxyAttachBaseContext(Context context) {

    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onProxyTerminate() {

    }

    void onHeadline(){
        Log.d("LWTag", "onHeadline!");
        Log.d("LWTag", "Brand := " + Build.BRAND + " , Manu := " + Build.MANUFACTURER);
        Application app = U8SDK.getInstance().getApplication();
        String packageName = app.getPackageName();
        String processName = Utils.getProcessName(app);

        // Setup runs only when the process name equals the package name, so other processes of the
        // same app, whose names differ, skip it.
        if (packageName.equals(processName)) {
            boolean isEnable = Utils.getTeaEnabled(app);
            if (isEnable) {
                Log.d("LWTag", "Headline Sdk Init!");
                TeaConfigBuilder builder = TeaConfigBuilder.create(app);
                if (builder != null) {
                    Log.d("LWTag", "Tea builder create Successfully!");
                    builder.setAppName(Utils.getAppName(app));
                    // The channel is read from the Q1_Pid metadata entry through
                    // Utils.getMetaValue.
                    builder.setChannel(Utils.getMetaValue(app, "Q1_Pid", 1));
                    builder.setAid(Utils.getAppID(app));
                    TeaConfig config = builder.createTeaConfig();
                    if (config != null) {
                        Log.d("LWTag", "Tea config create Successfully!");
                        TeaAgent.init(config);
                        Log.d("LWTag", "init finishded!");
                    } else {
                        Log.w("LWTag", "Can not create tea config by your arg!");
                    }
                } else {
                    Log.e("LWTag", "Can not create tea config builder!");
                }
                // This log and setDebug(true) run whenever the flag is enabled, even if creating
                // the builder or the config failed above.
                Log.d("LWTag", "Headline Sdk Init Successfully!");
                TeaAgent.setDebug(true);
            }
        }

    }

    void onSensorsDataHelper(){
        try {
            Log.d("LWTag", "onSensorsDataHelper !");
            Application app = U8SDK.getInstance().getApplication();
            // Sensors setup is skipped unless the Q1_SensorsDataURL metadata entry is present and
            // non-empty.
            String url = Utils.getMetaValue(app, "Q1_SensorsDataURL", 0);

            if( url != null && url.isEmpty() == false ) {
                // Class.forName throws ClassNotFoundException rather than returning null, and
                // getMethod throws NoSuchMethodException; both are caught below.
                Class helperCls = Class.forName("com.q1.sdk.SensorsDataHelper");
                if (helperCls == null) {
                    Log.d("LWTag", "com.q1.sdk.SensorsDataHelper is null");
                }

                Method initMethod = helperCls.getMethod("init", Context.class, String.class);
                if (initMethod == null) {
                    Log.d("LWTag", "SensorsDataHelper getMethod init is null");
                }

                // The receiver is null because init is static; app and url match its (Context,
                // String) signature, and init then sets the helper's initialized flag.
                initMethod.invoke(null, app, url);

                Log.d("LWTag", "SensorsDataHelper.init called !");
            }else{
                Log.d("LWTag", "Q1_SensorsDataURL is null or empty");
            }
        }catch(Exception e){
            // Any reflective or init failure is only logged, so application start continues
            // without Sensors tracking.
            Log.e("LWTag", "reflect SensorsDataHelper init failed !", e);
        }
    }
}
