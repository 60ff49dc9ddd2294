package com.q1.sdk.callback;

/** Answer of a payment: onSuccess hands on the paid order's id. */
public interface IQ1SdkPayCallback extends IQ1CheckCallback {
}
