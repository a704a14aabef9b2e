package com.telvolin.mtsonline.callback;

/**
 * Single-method callback that reports one int: ApkDownloader passes the bytes written so far.
 */
public interface ResultCallback {

    public void onResult(int value);
}
