/*
 * Service that, once created, runs a timer every second which stores the result of getElapsedTime
 * in mOnlineTime.
 */
package com.telvolin.mtsonline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class MTSOnlineService extends Service {

	private Timer mTimer;
	private long mStartTime = 0;
	private long mOnlineTime;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A daemon timer, so its thread does not keep the process alive; the first tick comes
		// after one second.
		mTimer = new Timer(true);
		mTimer.schedule(new TimeTickTask(), 1000, 1000);
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - mStartTime;
	}

	class TimeTickTask extends TimerTask {

		@Override
		public void run() {
			mOnlineTime = getElapsedTime();
		}

	}
}
