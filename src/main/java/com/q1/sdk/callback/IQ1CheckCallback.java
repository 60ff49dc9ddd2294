/*
 * Gets the server's data as text on success, or else its code and message.
 */
package com.q1.sdk.callback;

/** Answer of a registration, captcha, retrieval, binding or real-name request. */
public interface IQ1CheckCallback {

    void onSuccess(String data);

    void onFailure(int code, String message);
}
