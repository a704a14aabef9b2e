package com.telvolin.mtsonline.network;

/**
 * AsyncRequest calls onRequest off the UI thread, then at most one other method on it.
 */
public interface RequestListener {
    public void onNoNetwork(int type);

    public void onRequestError(int type, String msg);

    public void onSuccess(int type, Object... result);

    public Object onRequest(int type, Object... params) throws Exception;
}
