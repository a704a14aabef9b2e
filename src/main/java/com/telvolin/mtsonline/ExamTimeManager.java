/*
 * Reads and adjusts the remaining exam time kept on the shared MtsForm and its current Section,
 * and persists times and the current item through StateDataBaseHelper. ExamTimer's one-second tick
 * drives it: advanceItem runs each tick while ExamIng, and periodicSave runs every 30 counted
 * ticks. periodicSave first pulls remaining times from TimeCallClient, then writes section time,
 * form time and current item. Elapsed values are derived as total minus remaining, so any setter
 * that changes remaining time also changes what is saved next.
 */
package com.telvolin.mtsonline;

import android.content.Context;

import com.telvolin.mtsonline.database.DatabaseHelper;
import com.telvolin.mtsonline.database.StateDataBaseHelper;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.paper.Item;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.paper.Section;
import com.telvolin.mtsonline.util.FileLog;

/**
 * ExamTimeManager取得/保存试卷、试题及剩馀时间
 */
public class ExamTimeManager {

    static ExamTimeManager instance;
    static final String logTag = ExamTimeManager.class.getSimpleName();
    private int sectionIndex = -1;

    public static ExamTimeManager getInstance() {
        if (instance == null) {
            instance = new ExamTimeManager();
        }
        return instance;
    }

    /**
     * 取得当前题型时长
     */
    public long getSectionTime() {
        MtsForm mf = MtsForm.getInstance();
        Section section = mf.getCurrentSection();
        // Returns 0 when no section is current, so getSectionElapsed then also yields 0.
        return  (section == null) ? 0 : section.getDuration();
    }
    /**
     * 取得当前题型剩馀时间
     */
    public long getSectionLimit() {
        MtsForm mf = MtsForm.getInstance();
        Section section = mf.getCurrentSection();
        return  (section == null) ? 0 : section.getCurrentDuration();
    }
    /**
     * 取得试券的总时间
     */
    public long getFormTime() {
        MtsForm mf = MtsForm.getInstance();
        return mf.getTotalTime();
    }
    /**
     * 取得试卷的剩馀时间
     */
    public long getFormRemaining() {
        MtsForm mf = MtsForm.getInstance();
        return mf.getLeftTime();
    }

    public void reset() {
        // Only drops the shared reference, so the next getInstance builds a new object; the times
        // themselves live on MtsForm and are untouched.
        instance = null;
    }
    /**
     * 调整试券的预定试题剩馀时间
     */
    public boolean trimSections(long timeToTrim) {
        long allsectionTime = 0;
        MtsForm mf = MtsForm.getInstance();

        /**
         * 列出根据Index标记的时长
         */
        for (int i = mf.getSectionIndex(); i < mf.getStructData().getSections().size(); i++) {
            Section newsection = mf.getStructData().getSections().get(i);
            /**
             * 仅计算official类型的题型
             */
            if (newsection.getTestStatus() == TestStatus.official) {
                allsectionTime += newsection.getCurrentDuration();
            }
        }

        /**
         * 判断试题总时间与剩馀时间调整的大小
         */
        if (allsectionTime - timeToTrim > 0) {
            // The amount becomes what must be removed so that exactly the requested amount stays
            // in the later official sections. Example: remaining 300 and 200, request 100 gives
            // sum 500 and 400 to take; the first goes to 0 leaving 100 to take, the second goes
            // from 200 to 100.
            timeToTrim = allsectionTime - timeToTrim;

            // This pass subtracts from the official sections from the current index, taking each
            // to 0 before moving on.
            for (int i = mf.getSectionIndex(); i < mf.getStructData().getSections().size(); i++) {
                Section section = mf.getStructData().getSections().get(i);
                if (section.getTestStatus() != TestStatus.official) {
                    continue;
                }

                /**
                 * 调整剩馀时间
                 */
                if (section.getCurrentDuration() > timeToTrim) {
                    section.setCurrentDuration(section.getCurrentDuration() - timeToTrim);
                    timeToTrim = 0;
                } else {
                    timeToTrim -= section.getCurrentDuration();
                    section.setCurrentDuration(0);
                }

                /**
                 * 如果没有再调整的时间了，跳出
                 */
                if (timeToTrim <= 0) {
                    // The method returns false on every path, whether or not time was trimmed.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 更新试卷的时间记录
     */
    public void updateFormTime(long timeToTrim) {
        MtsForm mf = MtsForm.getInstance();
        mf.setLeftTime(timeToTrim);
    }

    public boolean saveTime(Context context) {
        FileLog.logDebug(logTag, "save time " + System.currentTimeMillis());

        // Stores elapsed form time, total minus remaining, together with the total, and returns
        // the helper's result.
        StateDataBaseHelper tdh = StateDataBaseHelper.getInstance(context);
        // 总过经过的时间
        return tdh.saveTime(getFormElapsed(), getFormTime());
    }

    public void restoreForm(Context context) {
        MtsForm mstform = MtsForm.getInstance();
        StateDataBaseHelper tdh = StateDataBaseHelper.getInstance(context);
        tdh.loadSectionTimes(mstform);
    }

    public void saveForm(Context context) {
        MtsForm mstform = MtsForm.getInstance();
        StateDataBaseHelper tdh = StateDataBaseHelper.getInstance(context);
        tdh.loadTime(mstform);
    }

    public void saveSection(Context context) {
        MtsForm mf = MtsForm.getInstance();
        StateDataBaseHelper tdh = StateDataBaseHelper.getInstance(context);
        // A null current section throws here, which periodicSave catches and logs; elapsed is
        // duration minus remaining, e.g. 600 - 450 = 150.
        tdh.updateSectionTime(mf.getCurrentSection().getId(), getSectionElapsed(), getSectionTime());
    }

    /**
     * periodicSave()，考试的过程中，根据不同的考试状态定时保存题型、试卷的时间，以及当前试题
     */
    public void periodicSave(Context context) {
        try {
             // 判断当前试卷的状态是否为考试中或暂停中, 以决定定时要不要保存题型和试卷的时间值
            if (StateManager.getState() == ExamState.ExamIng || StateManager.getState() == ExamState.ExamPause) {
                // Pulling server remaining times first means the section and form values saved
                // right after come from the server, not only the local count.
                syncTimeFromServer();
                saveSection(context);
                saveTime(context);
                saveFormItem(context);
            // 初始化或准备的状态中不做任何处理
            } else if (StateManager.getState() == ExamState.InitComplete ||
                        StateManager.getState() == ExamState.Ready ||
                        StateManager.getState() == ExamState.Extract) {
            // 等待考试的状态中只保存当前试题
            } else if (StateManager.getState() == ExamState.WaitExam) {
                // While waiting, only the current item is kept; no times are written.
                saveFormItem(context);
            }
        } catch (Exception e) {
            // Any failure in the save chain, including an uninitialised TimeCallClient, is logged
            // and swallowed, so the exception never escapes to the timer thread.
            FileLog.logException(logTag, e);
        }
    }

    public boolean saveFormItem(Context context) {
        StateDataBaseHelper tdh = StateDataBaseHelper.getInstance(context);
        MtsForm mf = MtsForm.getInstance();
        return tdh.saveCurrentItem(mf.getCurrentItem().getId());
    }

    public void clearSavedData(Context context) {
        try {
            StateDataBaseHelper tdh = StateDataBaseHelper.getInstance(context);
            // If insertSections throws, endBatch is skipped and the exception is only logged.
            tdh.beginBatch();
            tdh.insertSections();
            tdh.endBatch();
        } catch (Exception e) {
            FileLog.logException(logTag, e);
        }
    }

    public void setFormTime(long value) {
        MtsForm mf = MtsForm.getInstance();
        mf.setLeftTime(value);
    }

    public void setSectionTime(long value) {
        MtsForm mf = MtsForm.getInstance();
        Section section = mf.getCurrentSection();
        // Throws if there is no current section, unlike the getters, which return 0.
        section.setCurrentDuration(value);
    }

    public long getSectionElapsed() {
        return getSectionTime() - getSectionLimit();
    }
    public long getFormElapsed() {
        return getFormTime() - getFormRemaining();
    }


    public void syncTimeFromServer() {
        try {
            // The server reports milliseconds; a result of -1 leaves the local value unchanged.
            long totalTime = TimeCallClient.getInstance().getRemainTime(Session.getInstance().getUuid(), 0, "form://");

            MtsForm mf = MtsForm.getInstance();
            // A null current section throws on getId, so the form time fetched above is then not
            // applied either.
            Section section = mf.getCurrentSection();

            long secondsSection = TimeCallClient.getInstance().getRemainTime(Session.getInstance().getUuid(), 0, "section://" + section.getId());

            if (totalTime != -1) {
                // Integer division drops the remainder: 90500 ms becomes 90 s.
                this.setFormTime(totalTime / 1000);
            }

            if (secondsSection != -1) {
                this.setSectionTime(secondsSection / 1000);
            }

        } catch (Exception e) {
            FileLog.logException(logTag, e);
        }
    }

    public void saveMtsForm(CustomApplication application) {
        DatabaseHelper tdh = DatabaseHelper.getInstance(application);
        MtsForm mf = MtsForm.getInstance();
        tdh.loadResponses(mf);
    }

    /**
     * advanceItem()在考试进行中累加当前试题的用时
     */
    public void advanceItem() {
        // Runs once per ExamTimer tick and only while ExamIng, so paused time is not added to the
        // item.
        if (StateManager.getState() == ExamState.ExamIng) {
            MtsForm mf = MtsForm.getInstance();
            Section sm = mf.getCurrentSection();
            Item item = mf.getCurrentItem();
            // Forms opened by direct URL skip per-item time.
            if (!mf.isDirectUrl()) {
                item.addOpenDuration();
            }
        }
    }
}
