package com.telvolin.mtsonline.util;

import android.util.Log;

import c.aa;
import c.y;
import c.z;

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
		    c.v.a_2 builder = new c.v.a_2();
			builder.a(15, TimeUnit.SECONDS);
			builder.b(15, TimeUnit.SECONDS);
			builder.c(15, TimeUnit.SECONDS);
            
			if (param == null) {
				param = new Params();
			}
			param.putParam("lang", Locale.getDefault().toString());
			param.putParam("platform", AppConfig.getInstance()
					.getPlatformCode());
			param.putParam("deviceID", AppConfig.getInstance().getUserAgent());

			z requestBody = buildBody(param, "UTF-8");


			if ((url.trim().toLowerCase().indexOf("http://") != 0)
					&& (url.trim().toLowerCase().indexOf("https://") != 0)) {
				url = "http://" + url;
			}

			FileLog.logError(TAG, "params :" + param.toString());
			FileLog.logError(TAG, "request url " + url);

			y request = new y.a_2().a(url).a(requestBody).d();

			c.v okhttpclient = builder.a();
		  
			aa response = okhttpclient.a(request).a();
			
			if (response.c()) {
				c.r header = response.e();
				String date =
				response.a("Date");
                Date date2 = new Date(date);
                try {
                    Log.e(TAG, "Date1 "+ PrefUtil.formatMillis(date2.getTime()));
                    long timeMillis = date2.getTime();
                    TimeCallClient.getInstance().setServerTime(timeMillis);

                }catch (Exception e){
                    e.printStackTrace();
                }
				try {
		            for (int i = 0; i < header.a(); i++) {
			            FileLog.logError(TAG, header.a(i) + ": " + header.b(i));
		            }

					String body = response.f().f();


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

	private static z buildBody(Params params, String enc)
			throws UnsupportedEncodingException {
		c.p.a_2 form = new c.p.a_2();

		Set<Map.Entry<String, String>> entrys = params.entrySet();

		for (Map.Entry<String, String> entry : entrys) {
			String key = entry.getKey();
			String val = entry.getValue();

			val = PrefUtil.encode(val.getBytes());

			form.a(key, val);
		}
		return form.a();
	}
}
