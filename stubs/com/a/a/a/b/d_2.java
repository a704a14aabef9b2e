// Replacement for the object storage client (obfuscated name): path-style HTTP PUT and ranged GET of <endpoint>/<bucket>/<key> over OkHttp, each request signed by the app's signer callback; callbacks run on worker threads.
package com.a.a.a.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import android.content.Context;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class d_2 implements c_2 {
	private final String endpoint;
	private final com.a.a.a.b.b.a.c_2 signer;
	private final OkHttpClient http;
	private final ExecutorService executor;
	private final int maxErrorRetry;

	public d_2(Context context, String endpoint, com.a.a.a.b.b.a.b_2 credentialProvider, a_2 conf) {
		this.endpoint = endpoint.startsWith("http://") || endpoint.startsWith("https://") ? endpoint : "http://" + endpoint;
		this.signer = (com.a.a.a.b.b.a.c_2) credentialProvider;
		this.http = new OkHttpClient.Builder()
				.connectTimeout(conf.connectionTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(conf.socketTimeout, TimeUnit.MILLISECONDS)
				.writeTimeout(conf.socketTimeout, TimeUnit.MILLISECONDS)
				.build();
		this.executor = Executors.newFixedThreadPool(conf.maxConcurrentRequest, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "oss-worker");
				thread.setDaemon(true);
				return thread;
			}
		});
		this.maxErrorRetry = conf.maxErrorRetry;
	}

	/** asyncPutObject: PUT of the local file, with progress after each chunk sent. */
	@Override
	public com.a.a.a.b.c.c_2 a(final com.a.a.a.b.d.k request,
			final com.a.a.a.b.a.a_2<com.a.a.a.b.d.k, com.a.a.a.b.d.l> callback) {
		final com.a.a.a.b.c.c_2 task = new com.a.a.a.b.c.c_2();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					com.a.a.a.b.d.j meta = request.getMetadata();
					String md5 = meta != null && meta.getContentMD5() != null ? meta.getContentMD5() : "";
					String type = meta != null && meta.getContentType() != null ? meta.getContentType() : "application/octet-stream";
					Request.Builder builder = new Request.Builder()
							.put(new FileBody(request, MediaType.parse(type)));
					if (md5.length() > 0) {
						builder.header("Content-MD5", md5);
					}
					Response response = send(task, builder, "PUT", md5, type, request.getBucketName(), request.b());
					response.close();
					callback.a(request, new com.a.a.a.b.d.l());
				} catch (b_2 e) {
					callback.a(request, e, null);
				} catch (e_2 e) {
					callback.a(request, null, e);
				}
			}
		});
		return task;
	}

	/** asyncGetObject: GET with the request's Range; the callback reads the body stream. */
	@Override
	public com.a.a.a.b.c.c_2 a(final com.a.a.a.b.d.e request,
			final com.a.a.a.b.a.a_2<com.a.a.a.b.d.e, com.a.a.a.b.d.f> callback) {
		final com.a.a.a.b.c.c_2 task = new com.a.a.a.b.c.c_2();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Request.Builder builder = new Request.Builder().get();
					if (request.getRange() != null) {
						builder.header("Range", request.getRange().toString());
					}
					Response response = send(task, builder, "GET", "", "", request.a(), request.b());
					try {
						callback.a(request, new com.a.a.a.b.d.f(response.body().byteStream(), response.body().contentLength()));
					} finally {
						response.close();
					}
				} catch (b_2 e) {
					callback.a(request, e, null);
				} catch (e_2 e) {
					callback.a(request, null, e);
				}
			}
		});
		return task;
	}

	/**
	 * Signs and sends the request: stringToSign = METHOD\nContent-MD5\nContent-Type\nDate\n/bucket/key,
	 * sent as Authorization with the Date. Network errors are retried up to maxErrorRetry times;
	 * an answer outside 2xx is a service error.
	 */
	private Response send(com.a.a.a.b.c.c_2 task, Request.Builder builder, String method, String md5,
			String type, String bucket, String key) throws b_2, e_2 {
		if (task.isCanceled()) {
			throw new b_2("canceled");
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());
		String token = signer.a(method + "\n" + md5 + "\n" + type + "\n" + date + "\n/" + bucket + "/" + key);
		if (token == null) {
			throw new b_2("no signature for " + method + " /" + bucket + "/" + key);
		}
		HttpUrl base = HttpUrl.parse(endpoint);
		if (base == null) {
			throw new b_2("bad endpoint " + endpoint);
		}
		Request httpRequest = builder
				.url(base.newBuilder().addPathSegment(bucket).addPathSegments(key).build())
				.header("Date", date)
				.header("Authorization", token)
				.build();
		Response response;
		for (int attempt = 0; ; attempt++) {
			try {
				Call call = http.newCall(httpRequest);
				task.setCall(call);
				response = call.execute();
				break;
			} catch (IOException e) {
				if (task.isCanceled() || attempt >= maxErrorRetry) {
					throw new b_2(e);
				}
			}
		}
		com.a.a.a.b.b.c_2.log(method + " " + httpRequest.url() + " -> " + response.code());
		if (!response.isSuccessful()) {
			String message;
			try {
				message = response.body().string();
			} catch (IOException e) {
				message = response.message();
			}
			response.close();
			throw new e_2(response.code(), message);
		}
		return response;
	}

	/** The file of a put request, written in chunks with a progress call after each. */
	private static class FileBody extends RequestBody {
		private final com.a.a.a.b.d.k request;
		private final MediaType type;
		private final File file;

		FileBody(com.a.a.a.b.d.k request, MediaType type) {
			this.request = request;
			this.type = type;
			this.file = new File(request.getUploadFilePath());
		}

		@Override
		public MediaType contentType() {
			return type;
		}

		@Override
		public long contentLength() {
			return file.length();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			long total = file.length();
			long sent = 0;
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					sink.write(buffer, 0, len);
					sent += len;
					if (request.getProgressCallback() != null) {
						request.getProgressCallback().a(request, sent, total);
					}
				}
			} finally {
				in.close();
			}
		}
	}
}
