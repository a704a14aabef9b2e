/*
 * Lists the exam's run states; StateManager holds the current one, which the timing and saving
 * code checks.
 */
package com.telvolin.mtsonline;

public enum ExamState {                           // 考试运行状态列表
    Login,
    ExInfo,
    Sys,
    Conted,
    WaitExam,
    ExamIng,
    ExamEnd,
    ConAgo,
    ExamPause,
    Winding,
    Failure,
    Success,
    Update,
    DisConnect,
    Ready,
    Extract,
    InitComplete,
    Scoring,
    Scorefail,
    Scored,
    Null,
    Debug,
    Register
}
