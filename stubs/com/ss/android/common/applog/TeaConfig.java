// Stand-in for the Tea ad-attribution SDK's config: it only keeps what the builder was given.
package com.ss.android.common.applog;

public class TeaConfig {

    public final String appName;
    public final String channel;
    public final int aid;

    TeaConfig(String appName, String channel, int aid) {
        this.appName = appName;
        this.channel = channel;
        this.aid = aid;
    }

    @Override
    public String toString() {
        return "appName=" + appName + ", channel=" + channel + ", aid=" + aid;
    }
}
