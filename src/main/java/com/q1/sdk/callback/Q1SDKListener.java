/*
 * Called by logout once the session has been cleared.
 */
package com.q1.sdk.callback;

public interface Q1SDKListener {

    void onLogout();
}
