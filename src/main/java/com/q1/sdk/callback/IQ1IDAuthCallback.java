/*
 * Receives the session's idStatus after a login or after a successful real-name check.
 */
package com.q1.sdk.callback;

/** Hears the account's real-name status: 0 unchecked, 1 verified. */
public interface IQ1IDAuthCallback {

    void onResult(int status);
}
