/*
 * Callbacks to process one item and to show a wait page by path.
 */
package com.telvolin.mtsonline.paper;

public interface ItemHandler {
	public void handleItem(Item item) throws Exception;
	public void onWaitPage(String path);
}
