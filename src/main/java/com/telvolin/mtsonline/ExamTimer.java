/*
 * Runs a one-second daemon tick that counts seconds during ExamIng or ExamPause and calls
 * ExamTimeManager.periodicSave every 30 counted ticks; while ExamIng, it also adds item time
 * through advanceItem.
 */
package com.telvolin.mtsonline;

import com.telvolin.mtsonline.ui.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ExamTimer extends Timer {
    private static ExamTimer instance;
    private TickTask task;
    final int saveIntervalSeconds = 30;
    int tickCount = 1;
    boolean started = false;
    static final String logTag = ExamTimer.class.getSimpleName();
    private ExamTimeManager examTimeManager;
    private BaseActivity activity;

    public ExamTimer(boolean isDaemon) {
        super(isDaemon);
    }

    public static ExamTimer getInstance() {
        // Each call stores and returns a new timer, so earlier timers are never reused.
        instance = new ExamTimer(true);
        return instance;
    }

    /**
     * 启动计时器, 每秒执行一次
     */
    public void start(BaseActivity context) {
        activity = context;
        examTimeManager = ExamTimeManager.getInstance();
        task = new TickTask ();
        schedule(task, 1000, 1000);
    }

    class TickTask extends TimerTask {
        @Override
        public void run() {
            /**
             * 考试中或暂停中计秒, 每隔一段时间保存一次
             */
            if (ExamState.ExamIng == StateManager.getState() || ExamState.ExamPause == StateManager.getState()) {
                // tickCount starts at 1, so the first save runs on the 31st counted tick;
                // resetting to 1 and then incrementing makes each later save come every 30th tick.
                if (saveIntervalSeconds < tickCount) {
                    examTimeManager.periodicSave(activity);
                    tickCount = 1;
                }
                tickCount++;
            }
            /**
             * 仅在考试进行中累计试题用时
             */
            if (ExamState.ExamIng == StateManager.getState()) {
                examTimeManager.advanceItem();
            }
        }
    }
}
