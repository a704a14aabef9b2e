/*
 * A String-to-String form-field map: put casts through putParam, so a non-String key or value
 * throws ClassCastException.
 */
package com.telvolin.mtsonline.network;

import java.util.HashMap;

public class Params extends HashMap {
    @Override
    public Object put(Object key, Object value) {
        return putParam((String) key, (String) value);
    }

    public String putParam(String key, String value) {
        return (String) super.put(key, value);
    }
}
