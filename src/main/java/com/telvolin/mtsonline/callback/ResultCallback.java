package com.telvolin.mtsonline.callback;

/**
 * Single-method callback that reports a result as an int index.
 */
public interface ResultCallback {

    public void onResult(int idx);
}
