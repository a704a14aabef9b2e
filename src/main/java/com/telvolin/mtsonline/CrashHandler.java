/*
 * Installs itself as the process-wide default handler for uncaught exceptions. Each such exception
 * is printed, logged under the thread's name, and then application.stopAll() is called.
 */
package com.telvolin.mtsonline;

import com.telvolin.mtsonline.util.ConsoleLog;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private CustomApplication application;

	public CrashHandler(CustomApplication application) {

		this.application = application;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread t, final Throwable e) {
		e.printStackTrace();
		ConsoleLog.logThrowable(t.getName(), e);
		this.application.stopAll();
	}
}
