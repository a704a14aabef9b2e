package com.telvolin.mtsonline.model;

import com.telvolin.mtsonline.ExamTimeManager;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.paper.MtsForm;

/**
 * The process-wide exam state held in static fields, cleared as one.
 */
public class AppState {

	/**
	 * Drops the current session (and its database helpers), the admin session, the loaded form,
	 * the exam state and the time manager, as a logout does, before the app starts again.
	 */
	public static void reset() {
		com.telvolin.mtsonline.model.candidate.Session.reset();
		MtsForm.clearInstance();
		StateManager.resetState();
		ExamTimeManager.getInstance().reset();
	}
}
