/*
 * Carries checkRetrieveAccount's outcome: the account and its mobile number, or the server's code
 * and message.
 */
package com.q1.sdk.callback;

/** Answer of checkRetrieveAccount: the account and its masked mobile number. */
public interface IQ1CheckAccountCallback {

    void onSuccess(String account, String mobile);

    void onFailure(int code, String message);
}
