/*
 * Login outcome: the session's uid and token, or the server's code and message.
 */
package com.q1.sdk.callback;

public interface IQ1SdkLoginCallback {

    void onSuccess(String uid, String token);

    void onFailure(int code, String message);
}
