package com.telvolin.mtsonline.util;

import org.json.JSONObject;

import com.telvolin.mtsonline.network.Params;

public class JsonPoster {
	private static final String TAG = JsonPoster.class.getSimpleName();

	public static JSONObject postPairs(String data, String[]... kvs)
			throws Exception {
		Params param = null;

		if (kvs != null) {
			for (int i = 0; i < kvs.length; i++) {
				if (kvs[i].length == 2) {
					if (param == null) {
						param = new Params();
					}
					param.putParam(kvs[i][0], kvs[i][1]);
				}
			}
		}
		return post(data, param);
	}

	public static JSONObject post(String data, Params param) throws Exception {
		return HttpJsonClient.post(data, param);
	}
}
