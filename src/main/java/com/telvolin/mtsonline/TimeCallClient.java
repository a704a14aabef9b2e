package com.telvolin.mtsonline;

import android.os.RemoteException;

import com.telvolin.mtsonline.util.FileLog;

import java.util.List;

/**
 * TimeCallClient is a local singleton wrapper of IServer service to provide a central interface for invoking stubs
 * 
 * Includes mechanism to flush any pending calls
 */
public class TimeCallClient {
  static TimeCallClient instance;
  static final String logTag = TimeCallClient.class.getSimpleName();
  static List<PendingTimeCall> pendingCalls;
  IServer server;

  public static void init(IServer server) {
    instance = new TimeCallClient(server);
  }

  /**
   * init() must run first; until then every caller gets a checked Exception instead of null.
   */
  public static TimeCallClient getInstance() throws Exception {
      if (instance != null)
          return instance;
      else
          throw new Exception("server is null");
  }
  public TimeCallClient(IServer s) {
    server = s;
  }

  /**
   * Failures are logged only; the caller gets no sign the time was not synced.
   */
  public synchronized void setServerTime(long time) {
    try {
      server.syncTime(time);
    } catch (RemoteException ex) {
      FileLog.logException(logTag, ex);
    }
  }

  /**
   * Falls back to the local device clock if the remote call fails, so callers always get a value.
   */
  public synchronized long getServerTime() {
    long result;
    try {
      result = server.getServerTime();
    } catch (RemoteException ex) {
      FileLog.logException(logTag, ex);
      result = System.currentTimeMillis();
    }
    return result;
  }

  /**
   * addTimeCall/
   * @param id uuid
   * @param kind type
   * @param backward 是否倒计时
   * @param value time 分钟秒钟
   */

  public synchronized boolean addTimeCall(final String id, final int kind, final boolean backward, final long value) {
      // Overloads pass null for any param they omit, so the full form receives all seven
      // arguments.
      return addTimeCall(id,kind,backward,value,null,null,null);
  }
  /**
   * addTimeCall/
   * @param id uuid
   * @param kind type
   * @param backward 是否倒计时
   * @param value time 分钟秒钟
   * @param param1 类型
   */
  public synchronized boolean addTimeCall(final String id, final int kind, final boolean backward, final long value, String param1) {
      return addTimeCall(id,kind,backward,value,param1,null,null);
  }

  /**
   * addTimeCall/
   * @param id uuid
   * @param kind type
   * @param backward 是否倒计时
   * @param value time 分钟秒钟
   * @param param1 类型
   * @param param2 试题号
   */

    public synchronized boolean addTimeCall(final String id, final int kind, final boolean backward, final long value, String param1, String param2) {
        return addTimeCall(id,kind,backward,value,param1,param2,null);
    }
    /**
   * addTimeCall/
   * @param id uuid
   * @param kind type
   * @param backward 是否倒计时
   * @param value time 分钟秒钟
   * @param param1 类型
   * @param param2 试题号
   * @param param3 试卷号
   */
    public synchronized boolean addTimeCall(final String id, final int kind, final boolean backward, final long value, String param1, String param2,String param3) {
        // Returns false both when the service refuses the record and when the remote call fails.
        boolean result;
        try {
            FileLog.logDebug(logTag, "addTimeCall P1:"+param1+"/P2:"+param2+"/P3:"+param3+"/ time:"+value);
            result = server.addTimeCall(id, kind, backward, value, param1,param2,param3);
        } catch (RemoteException ex) {
            FileLog.logException(logTag, ex);
            result = false;
        }
        return result;
    }

  /**
   * A queued time call, submitted by flushPendingCalls()
   */
  static class PendingTimeCall {
    long time;
    String uuid;
    int type;
    boolean countdown;
    String param1;
    String param2;
    String param3;
  }

  /**
   * flushPendingCalls()会将暂存的调用加入计时, 并从队列中移除
   */
  public static void flushPendingCalls() {
    if (pendingCalls != null) {
      if (pendingCalls.size() > 0) {
        for (PendingTimeCall temp : pendingCalls) {
          instance.addTimeCall(temp.uuid,temp.type,temp.countdown,temp.time,temp.param1,temp.param2,temp.param3);
          pendingCalls.remove(temp);
        }
      }
    }
  }

  public synchronized boolean removeTimeCall(final String id, final int kind, final boolean backward) {
      return removeTimeCall(id,kind,backward,null,null,null);
  }

  public synchronized boolean removeTimeCall(final String id, final int kind, final boolean backward, String param1) {
      return removeTimeCall(id,kind,backward,param1,null,null);
  }
    public synchronized boolean removeTimeCall(final String id, final int kind, final boolean backward, String param1, String param2) {
      return removeTimeCall(id,kind, backward,param1,param2,null);
  }

  /**
   * 移出相应的计时
   * @param id uuid
   * @param kind type
   * @param backward 是否倒计时
   * @param param1  类型
   * @param param2 试题号
   * @param param3 试卷号
   */
    public synchronized boolean removeTimeCall(final String id, final int kind, final boolean backward,
                                               String param1, String param2,String param3 ) {
        // Returns false on a remote failure, same as addTimeCall, so callers cannot tell refusal
        // from failure.
        boolean result;
        try {
            FileLog.logDebug(logTag, "removeTimeCall P1:"+param1+"/P2:"+param2+"/P3:"+param3);
            result = server.removeTimeCalls(id, kind, backward,param1,param2,param3);
        } catch (RemoteException ex) {
            FileLog.logException(logTag, ex);
            result = false;
        }
        return result;
    }

    /**
     * On a remote failure this returns a two-element array of zeros, so callers may still read [0]
     * and [1].
     */
    public long[] getTimes(final String uuid, final int kind,
                           final String param1, final String param2, final String param3) {
      synchronized (this) {
          long[] times;
          try {
              FileLog.logDebug(logTag, "getTime P1:"+param1+"/P2:"+param2+"/P3:"+param3);
              times = server.getTimes(uuid,kind,param1,param2,param3);
          } catch (RemoteException ex) {
              FileLog.logException(logTag, ex);
              times = new long[2];
              times[0] = 0;
              times[1] = 0;
          }
          return times;
      }
    }

    public synchronized long[] getTimes(final String uuid, final int kind) {
        return (getTimes(uuid,kind,null,null,null));
    }

  public synchronized long getRemainTime(final String uuid, final int kind, String param1) {
      return getRemainTime(uuid,kind,param1,null,null);
  }

    /**
     * Returns 0 when the remote call fails. That is distinct from the -1 that syncTimeFromServer
     * treats as "no value".
     */
    public synchronized long getRemainTime(final String uuid, final int kind,
                                           String param1, String param2,String param3 ) {
    long result;

    try {
        FileLog.logDebug(logTag, "getRemainTime P1:"+param1+"/P2:"+param2+"/P3:"+param3);
        result = server.getRemainTime(uuid,kind,param1,param2,param3);
    } catch (RemoteException ex) {
      FileLog.logException(logTag, ex);
      result = 0;
    }
    return result;
  }

  public void stop(){
      try {
          server.clearTimeCalls();

      } catch (RemoteException ex) {
          FileLog.logException(logTag, ex);

      }
  }
}
