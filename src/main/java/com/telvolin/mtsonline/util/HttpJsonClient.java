/*
 * Sends one blocking form POST with OkHttp and turns every outcome into a JSONObject. The caller's
 * parameters get lang, platform and deviceID added, and each value is encoded by PrefUtil. The
 * reply's Date header is passed to TimeCallClient, and the body is Base64-decoded before JSON
 * parsing. Request failures do not come out as exceptions. They become objects with success 0, a
 * message chosen by whether the default locale language is zh, and an errorno: 9002 for a non-2xx
 * reply, 9003 for a connection or other error, 9004 for a TLS handshake failure and 9101 for an
 * unreadable body.
 */
package com.telvolin.mtsonline.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.TimeCallClient;
import com.telvolin.mtsonline.network.Params;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpJsonClient {
	private static final String TAG = JsonPoster.class.getSimpleName();

	/**
	 * Posts the parameters as an encoded form and returns the decoded JSON
	 * reply, or an object with "success", "errormsg" and "errorno" on failure.
	 */
	public static JSONObject post(String url, Params param) throws IOException,
			JSONException {
        JSONObject result = null;

		try {
		    // A new client with 15-second connect, read and write timeouts is built on every call.
		    OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.connectTimeout(15, TimeUnit.SECONDS);
			builder.readTimeout(15, TimeUnit.SECONDS);
			builder.writeTimeout(15, TimeUnit.SECONDS);
            
			if (param == null) {
				param = new Params();
			}
			// These puts modify the Params object the caller passed in.
			param.putParam("lang", Locale.getDefault().toString());
			param.putParam("platform", AppConfig.getInstance()
					.getPlatformCode());
			param.putParam("deviceID", AppConfig.getInstance().getUserAgent());

			RequestBody requestBody = buildBody(param, "UTF-8");


			if ((url.trim().toLowerCase().indexOf("http://") != 0)
					&& (url.trim().toLowerCase().indexOf("https://") != 0)) {
				url = "http://" + url;
			}

			FileLog.logError(TAG, "params :" + param.toString());
			FileLog.logError(TAG, "request url " + url);

			Request request = new Request.Builder().url(url).post(requestBody).build();

			OkHttpClient client = builder.build();
		  
			Response response = client.newCall(request).execute();
			
			if (response.isSuccessful()) {
				Headers headers = response.headers();
                // An unparsable Date header throws here, before the inner try, so the outer catch
                // reports errorno 9003 even though the server answered.
                Date serverDate = new Date(response.header("Date"));
                try {
                    Log.e(TAG, "Date1 "+ PrefUtil.formatMillis(serverDate.getTime()));
                    TimeCallClient.getInstance().setServerTime(serverDate.getTime());

                }catch (Exception e){
                    e.printStackTrace();
                }
				try {
		            for (int i = 0; i < headers.size(); i++) {
			            FileLog.logError(TAG, headers.name(i) + ": " + headers.value(i));
		            }

					// The body is read once as a string and is expected to be Base64 text wrapping
					// JSON. Any decode or parse failure lands in the catch below as 9101.
					String body = response.body().string();


					FileLog.logError(TAG, "response body " + body);

					FileLog.logError(TAG, "response body "
							+ new String(Base64Codec.decode(body)));
					result = new JSONObject(new String(Base64Codec.decode(body)));
				} catch (Exception ex) {
					ex.printStackTrace();
					result = new JSONObject();
					result.put("success", 0);
					result.put("errormsg",
							Locale.getDefault().getLanguage().equals("zh") ? "程序内部错误。"
							: "Internal error.");
					result.put("errorno", 9101);
				}
			} else {
				 result = new JSONObject();
				 result.put("success", 0);
				 result.put("errormsg",
						 Locale.getDefault().getLanguage().equals("zh") ? "无法连接服务器。"
						 : "Failed to connect to server.");
				 result.put("errorno", 9002);
			}
		}
		catch (SSLHandshakeException e) {
            result = new JSONObject();
            result.put("success", 0);
            result.put("errormsg",
                    Locale.getDefault().getLanguage().equals("zh") ? "无法验证证书。"
                    : "Could not validate certificate: null");
            result.put("errorno", 9004);
            return result;
        }
        catch (Exception e) {
			e.printStackTrace();
			result = new JSONObject();
			result.put("success", 0);
			result.put("errormsg",
					Locale.getDefault().getLanguage().equals("zh") ? "无法连接服务器。"
							: "Failed to connect to server.");
			result.put("errorno", 9003);
			return result;
		}
		return result;
	}

	private static RequestBody buildBody(Params params, String enc)
			throws UnsupportedEncodingException {
		// Each value is passed through PrefUtil.encode, using its bytes in the platform default
		// charset, before it is added as a form field.
		FormBody.Builder form = new FormBody.Builder();

		Set<Map.Entry<String, String>> entries = params.entrySet();

		for (Map.Entry<String, String> entry : entries) {
			String key = entry.getKey();
			String val = entry.getValue();

			val = PrefUtil.encode(val.getBytes());

			form.add(key, val);
		}
		return form.build();
	}
}
