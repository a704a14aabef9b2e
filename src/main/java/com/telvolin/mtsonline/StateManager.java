/*
 * Holds the exam's current state in a static field shared across the app, which the timer and time
 * manager poll. Setting a state can also write a numeric status code to the session's candidate
 * and save it.
 */
package com.telvolin.mtsonline;

import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.FileLog;

public class StateManager {
  /**
   * Starts as ConAgo and returns to it on resetState.
   */
  static ExamState state = ExamState.ConAgo;
  static final String logTag = StateManager.class.getSimpleName();

  public static void resetState() {
    state = ExamState.ConAgo;
  }
  public static ExamState getState() {
    return(state);
  }
  
  public static void setState(CustomApplication application,ExamState newState, boolean savePersist) {
    state = newState;

      // 将新状态对应的状态码写入考生记录并保存
      if(Session.getInstance().getCandidate() != null && savePersist){
          TestonlineDatabase db = TestonlineDatabase.getInstance(application);
          Candidate candidate = Session.getInstance().getCandidate();

          // Ready, Extract and WaitExam share code 5, ExamPause maps to 32, and any unlisted
          // state, such as Login, gets 0.
          candidate.setStatus( state == ExamState.Ready       ? 5 :
                               state == ExamState.Extract     ? 5 :
                               state == ExamState.WaitExam    ? 5 :
                               state == ExamState.ExamIng     ? 16 :
                               state == ExamState.ExamPause   ? 32 :
                               state == ExamState.ExamEnd     ? 512 :
                               state == ExamState.Winding     ? 1280 :
                               state == ExamState.Failure     ? 1536 :
                               state == ExamState.Scoring     ? 2048 :
                               state == ExamState.Scorefail   ? 2304 :
                               state == ExamState.Scored      ? 2560 :
                               state == ExamState.Success     ? 1792 :0);
          db.saveCandidate(candidate);
      }
  }
  public static void setState(CustomApplication application,ExamState newState) {
    // Logs the old and new state before overwriting, then persists with savePersist true.
    FileLog.logDebug(logTag, "状态 " + state + "/" + newState);
    state = newState;
    setState(application, newState, true);
  }
}
