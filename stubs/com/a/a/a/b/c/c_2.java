// Replacement for the object storage client's async task (obfuscated name): lets a running request be cancelled.
package com.a.a.a.b.c;

import okhttp3.Call;

public class c_2 {
	private volatile boolean canceled;
	private volatile Call call;

	/** cancel: the request stops and its callback gets a client error. */
	public void a() {
		canceled = true;
		Call current = call;
		if (current != null) {
			current.cancel();
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCall(Call call) {
		this.call = call;
		if (canceled) {
			call.cancel();
		}
	}
}
