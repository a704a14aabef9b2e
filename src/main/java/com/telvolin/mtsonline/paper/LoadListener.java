/*
 * Callbacks reporting a load's byte progress, any failure and its final outcome with parameters.
 */
package com.telvolin.mtsonline.paper;

import java.util.Stack;

public interface LoadListener {
	public void onProgress(long fileLength, long totalLength);
	public void onError(Exception e);
	public void onComplete(boolean isSuccess, Stack params);
}
