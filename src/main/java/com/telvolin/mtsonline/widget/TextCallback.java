/*
 * Reports one of three outcomes: success with a JSON string, or failure or cancel with a message.
 */
package com.telvolin.mtsonline.widget;

public interface TextCallback {
    void onSuccess(String json);

    void onFailure(String message);

    void onCancel(String message);
}
