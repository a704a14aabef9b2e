/*
 * Keeps a timer-driven estimate of server time and reports queued timed tasks to a bound client
 * over AIDL. A caller sends a server time through syncTime, which stores its distance from
 * DateUtils.getElapsedRealtime() so getServerTime can rebuild it at any moment. Every second a
 * daemon Timer refreshes the serverTime field from that estimate and walks the pendingTasks list,
 * which the binder methods and the timer share by locking on it. Due tasks go to the IClient bound
 * in onCreate. When no client is bound, the first due task found is dropped instead.
 */
package com.telvolin.mtsonline.ui;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.telvolin.mtsonline.IClient;
import com.telvolin.mtsonline.IServer;
import com.telvolin.mtsonline.util.ConsoleLog;
import com.telvolin.mtsonline.util.DateUtils;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.NetworkUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*******************************************************************************
* Description:在线客户端后台服务
* 功能：每隔一秒同步服务器时间做为服务器的系统时间
* 根据任务的类型做报时处理
*******************************************************************************/
public class MTSOnlineService extends Service{
	/**
	 * Sort tasks whose countdown starts are stamped from getServerTime() when each PendingTask is
	 * built, so each start follows the synced clock rather than the wall clock.
	 */
	static final String logTag = MTSOnlineService.class.getSimpleName();
	Timer syncTimer;
	
	//服务端（client端）的IClient
	IClient remoteClient;
	/**
	 * Created lazily by the first addTimeCall and never reset to null, so every reader checks it
	 * for null before locking on it.
	 */
	List<PendingTask> pendingTasks;
	
	private MTSOnlineService.DateChangeReceiver dateChangeReceiver;

	/**
	 * The AIDL endpoint handed out by onBind. Tasks are matched by uuid and type, and a null
	 * param1..param3 argument acts as a wildcard for that field.
	 */
	IServer.Stub binder = new IServer.Stub() {
		@Override
		public boolean syncTime(long serverTime) throws RemoteException {
			setServerTime(serverTime);
			return true;
		}
		
		@Override
		public long getServerTime() throws RemoteException {
			// Returns the field the timer refreshes once a second, not a fresh estimate. It can
			// lag by up to a second and stays 0 until the first tick.
			return serverTime;
		}
		
		@Override
		public boolean addTimeCall(String uuid, int type, boolean countdown, long time, String param1, String param2, 
				String param3) throws RemoteException {
			// Nothing is removed here; a due task stays queued until removeTimeCalls or a clear removes
			// it.
			if (pendingTasks == null) {
				pendingTasks = new ArrayList<>();
			}
			
			synchronized (pendingTasks) {
				// The PendingTask constructor stamps startTime from the current estimate only when
				// countdown is true. Otherwise startTime stays 0.
				pendingTasks.add(new PendingTask(uuid, type, countdown, time, param1, param2, param3));
			}
			
			// Returns false even though the task was queued.
			return false;
		}
		
		@Override
		public boolean removeTimeCalls(String uuid, int type, boolean countdown, String param1, String param2, String param3)
				throws RemoteException {
			if (pendingTasks == null) return true;
			
			synchronized (pendingTasks) {
				for (int i=0; i<pendingTasks.size(); i++) {
					PendingTask task = pendingTasks.get(i);
					if (task.uuid.equals(uuid) && task.type == type) {
						// A non-null argument must equal the task's field exactly. A task whose
						// field is null never matches a non-null argument.
						if (param1 != null && (task.param1 == null || !task.param1.equals(param1))) continue;
						if (param2 != null && (task.param2 == null || !task.param2.equals(param2))) continue;
						if (param3 != null && (task.param3 == null || !task.param3.equals(param3))) continue;
						
						pendingTasks.remove(task);
						// Steps back so the element shifted into slot i after the removal is still
						// checked. All matching tasks are removed, not just the first.
						i--;
					}
				}
			}

			return true;
		}

		@Override
		public long[] getTimes(String uuid, int type, String param1,
				String param2, String param3) throws RemoteException {
			PendingTask result = null;
			
			long ptime;
			long rtime;
			if (pendingTasks != null) {
				synchronized (pendingTasks) {
					for (PendingTask task : pendingTasks) {
						if (task.uuid.equals(uuid) && task.type == type) {
							if (param1 != null && (task.param1 == null || !task.param1.equals(param1))) continue;
							if (param2 != null && (task.param2 == null || !task.param2.equals(param2))) continue;
							if (param3 != null && (task.param3 == null || !task.param3.equals(param3))) continue;
							
							result = task;
							
							// ptime is the time elapsed since the countdown began and rtime the
							// time left. For example, startTime 10000, now 13000 and time 5000
							// give {3000, 2000}. Only the first match is used, and {0, 0} means
							// nothing matched.
							ptime = MTSOnlineService.this.getServerTime() - result.startTime;
							rtime = result.time - ptime;
							return new long[]{ptime, rtime};
						}
					}
				}
			}
			
			return new long[]{0, 0};
		}
		
		// Returns only the remaining time of the first match, as in getTimes, or -1 when
		// nothing matches.
		@Override
		public long getRemainTime(String uuid, int type, String param1,
				String param2, String param3) throws RemoteException {
			
			PendingTask result = null;
			
			long ptime;
			long rtime;
			if (pendingTasks != null) {
				synchronized (pendingTasks) {
					for (PendingTask task : pendingTasks) {
						if (task.uuid.equals(uuid) && task.type == type) {
							if (param1 != null && (task.param1 == null || !task.param1.equals(param1))) continue;
							if (param2 != null && (task.param2 == null || !task.param2.equals(param2))) continue;
							if (param3 != null && (task.param3 == null || !task.param3.equals(param3))) continue;
							
							result = task;
							
							ptime = MTSOnlineService.this.getServerTime() - result.startTime;
							rtime = result.time - ptime;
							// Goes negative once the task is overdue, for example -500 when 5500
							// ms have passed on a 5000 ms task.
							return rtime;
						}
					}
				}
			}
			
			return -1;
		}

		@Override
		public boolean clearTimeCalls() throws RemoteException {
			
			if (pendingTasks != null) {
				synchronized (pendingTasks) {
					pendingTasks.clear();
				}
			}
			
			// Returns false even after clearing.
			return false;
		}
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		dateChangeReceiver = new DateChangeReceiver();
		registerReceiver(dateChangeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
		
		// A daemon Timer, first run after 1000 ms and then every 1000 ms.
		syncTimer = new Timer(true);
		syncTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				serverTime = getServerTime();
				ConsoleLog.logDebug(logTag, MessageFormat.format("后台时间同步次数{0},服务器时间:{1}", syncCount, serverTime));
				
				//任务
				if (pendingTasks != null) {
					synchronized (pendingTasks) {
						// 删除一个任务后结束本轮遍历，避免并发修改
						for (PendingTask task : pendingTasks) {
							//正正计时
							if (task.type == 1) {
								 // Type 1 fires only when elapsed time strictly exceeds time. The
								 // countdown type 0 below fires already at equality, and the
								 // non-countdown type 0 compares the server time with time as an
								 // absolute point. Tasks of any other type never fire.
								 if (serverTime - task.startTime > task.time) {
									 if (remoteClient != null) {
										 // The task is not removed after dispatch, so while a
										 // client is bound a due task is reported again on every
										 // tick. The report result is ignored.
										 dispatchTask(task);
									 } else {
										 pendingTasks.remove(task);
										 break;
									 }
								 }
							} else if (task.type == 0) {
								//普通任务(countdown 倒计时)
								if (task.countdown) {
									if (serverTime - task.startTime >= task.time) {
										 if (remoteClient != null) {
											 dispatchTask(task);
										 } else {
											 pendingTasks.remove(task);
											 break;
										 }
									}
								} else {
									//时间点任务
									if (serverTime >= task.time) {
										 if (remoteClient != null) {
											 dispatchTask(task);
										 } else {
											 pendingTasks.remove(task);
											 break;
										 }
									}
								}
							}
						}

					}

				}
			}
		}, 1000, 1000);
		
		Intent intent=new Intent();   
		// setPackage limits the bind to a service inside this same app.
		intent.setAction(NetworkUtil.resolveAction(getApplication(), "com.telvolin.action.aidl.client"));
		intent.setPackage(getPackageName()); 
		
		bindService(intent, new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				FileLog.logDebug(logTag, "dis client");
				if (pendingTasks != null) {
					synchronized (pendingTasks) {
						// Queued tasks are dropped when the client goes away, because no one
						// remains to receive their reports.
						pendingTasks.clear();
					}
				}
				remoteClient = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				FileLog.logDebug(logTag, "init client");
				remoteClient = IClient.Stub.asInterface(service);
			}
		}, Service.BIND_AUTO_CREATE);
	};
	
	/** 本地时间与服务器时间的差，判定本地时间与服务器时间的快慢，true 本地比服务器快，false 本地比服务器慢 */
	long timeOffset = 0L;
	/**
	 * True when the local reading was larger than the synced time, so getServerTime subtracts
	 * timeOffset. False means it adds timeOffset.
	 */
	boolean serverAhead = true;
	int syncCount = 0;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {};
	long serverTime;
	
	/**
	 * Example: local 50000 and server 48000 give serverAhead true and offset 2000, so
	 * getServerTime later returns local minus 2000.
	 */
	private void updateTimeOffset(long time){
		long localtime = DateUtils.getElapsedRealtime();
		if (localtime > time) {
			serverAhead = true;
			timeOffset = localtime - time;
		} else {
			serverAhead = false;
			timeOffset = time - localtime;
		}
		syncCount++;
	}
	
	/** 获取服务器时间 */
	private long getServerTime() {
		long serverTime = 0L;
			if (serverAhead) {
				serverTime = DateUtils.getElapsedRealtime() - timeOffset;
			} else {
				serverTime = DateUtils.getElapsedRealtime() + timeOffset;
			}
		return serverTime;
	}

	/*************************************************************************
	 * Description:设置服务器端时间
	 ************************************************************************/
	public void setServerTime(long serverTime) {
		updateTimeOffset(serverTime);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dateChangeReceiver);
		
		if (syncTimer != null) {
			syncTimer.cancel();
		}
	}
	
	boolean dispatchTask(PendingTask task) {
		boolean ret = false;
		try {
			// Any failure, including a client call that throws, is swallowed and yields false.
			ret = remoteClient.report(task.uuid, task.type, task.param1, task.param2, task.param3);
		} catch (Exception e) {
			
		}
		return ret;
	}
	
	class DateChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			FileLog.logError(logTag, "时间发生修改");
			// Only resets the counter shown in the timer's debug log. The offset and the queued
			// tasks are left unchanged.
			syncCount = 0;
		}
		
	}
	
	class PendingTask {
		/**
		 * Always overwritten by the constructor. Only 0 and 1 are acted on by the timer.
		 */
		int type = -1;
		String uuid;
		long time;
		boolean countdown;
		String param1;
		String param2;
		String param3;

		public PendingTask(String uuid, int type,boolean countdown,long time, String param1, String param2,
				String param3) {
			super();
			this.type = type;
			this.uuid = uuid;
			this.countdown = countdown;
			this.time = time;
			this.param1 = param1;
			this.param2 = param2;
			this.param3 = param3;
			if (countdown) {
				startTime = getServerTime();
			}

		}

		/**
		 * Calls to the outer getServerTime, so tasks created before any syncTime count from an
		 * offset of 0.
		 */
		long startTime;
	}

}
