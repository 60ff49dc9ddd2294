/*
 * Receives the permission that was asked for and whether the user granted it.
 */
package com.q1.sdk.callback;

public interface IQ1PermissionCallback {

    void onResult(String permission, boolean granted);
}
