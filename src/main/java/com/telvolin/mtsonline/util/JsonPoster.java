/*
 * Turns string key/value pairs into Params and hands them to HttpJsonClient for posting.
 */
package com.telvolin.mtsonline.util;

import org.json.JSONObject;

import com.telvolin.mtsonline.network.Params;

public class JsonPoster {
	private static final String TAG = JsonPoster.class.getSimpleName();

	public static JSONObject postPairs(String url, String[]... pairs)
			throws Exception {
		Params param = null;

		if (pairs != null) {
			for (int i = 0; i < pairs.length; i++) {
				// Arrays without exactly two elements are skipped. If none qualify, param stays
				// null and HttpJsonClient creates an empty one.
				if (pairs[i].length == 2) {
					if (param == null) {
						param = new Params();
					}
					param.putParam(pairs[i][0], pairs[i][1]);
				}
			}
		}
		return post(url, param);
	}

	public static JSONObject post(String url, Params param) throws Exception {
		return HttpJsonClient.post(url, param);
	}
}
