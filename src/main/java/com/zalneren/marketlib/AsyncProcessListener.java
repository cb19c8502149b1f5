package com.zalneren.marketlib;

/**
 * Called once when an asynchronous billing step (e.g. loading sku details) is done.
 */
public interface AsyncProcessListener {
    void onFinish();
}
