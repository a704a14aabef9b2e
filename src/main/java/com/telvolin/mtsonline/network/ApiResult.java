/*
 * Holds the outcome of one API call. The server's "success" field sets success; on success "data"
 * is kept, otherwise "errorno" and "errormsg" are kept. failed is set for a null response or a
 * caught exception.
 */
package com.telvolin.mtsonline.network;

import com.telvolin.mtsonline.util.FileLog;

import org.json.JSONObject;

public class ApiResult {

    private boolean success;
    private boolean failed = false;
    private JSONObject data;
    private int errorNo = -1;
    private String message;

    /**
     * Parse errors are swallowed, leaving fields as they stood. A response without "success"
     * leaves success false and errorNo -1, and success 1 without "data" leaves success true with
     * null data.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            failed = true;
            message = "json is null";
        } else {
            FileLog.logDebug("Result",json.toString());
            failed = false;

            try {
                success = json.getInt("success") == 1;

                if (success) {
                    data = json.getJSONObject("data");
                } else{
                    errorNo = json.getInt("errorno");
                    message = json.optString("errormsg");
                }

            } catch (Exception ex) {}
        }
    }

    /**
     * data is left untouched, and message may be null when the exception has none.
     */
    public void setError(Exception ex) {
        success = false;
        failed = true;
        errorNo = -1;
        message = ex.getMessage();
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailed() {
        return failed;
    }

    public JSONObject getData() {
        return data;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public String getMessage() {
        return message;
    }
}
