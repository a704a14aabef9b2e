/*
 * Receives the result of a background form load together with the caller's parameters.
 */
package com.telvolin.mtsonline.paper;

import java.util.Stack;

public interface FormLoadListener {
	public void onLoadFinished(boolean result, Stack params, boolean loaded);
}
