/*
 * Plays the demo test from the login screen to its end against a stub exam server started once for
 * the class, with the records cleared after each test. A wrong password must keep
 * TestLoginActivity in front, and a second password must reach the confirm screen, where the typed
 * download addresses point at the stub's demo packages. On the exam page the bridge signs in,
 * enters the first item, submits and answers the save request. The app must then report Success,
 * load end.html and leave no answers object on the server.
 */
package com.telvolin.mtsonline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.ui.WebActivity;
import com.telvolin.mtsonline.util.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * A candidate in the middle of an exam, as the app leaves it once the paper is parsed
 * (WebCommandHandler.onLoadFinished): the paper loaded by MtsForm, state ExamIng, the form and
 * first section timers set, and the exam page (WebActivity) open. The test plays the page through
 * the bridge.
 */
final class ExamFixture {

	/**
	 * The uuid that the short open gives both the session and the candidate; tests also use it as
	 * the key to read TimeCallClient times.
	 */
	static final String UUID = "uuid-rules";

	/** The last test's exam page, whose exam clock still ticks on its own thread. */
	private static ExamFixture last;

	/**
	 * All three are set by open: web is the shadow of the page's WebView, and page is the bridge
	 * registered under atamts.
	 */
	WebActivity activity;
	JavaScriptInterface page;
	ShadowWebView web;

	/** Opens the exam on paper (a path) with the candidate's minimum time in seconds (-1 none). */
	static ExamFixture open(String paper, int minTime) throws Exception {
		return open(paper, minTime, UUID, "c1");
	}

	/** The same for the candidate with this uuid and candidate ID. */
	static ExamFixture open(String paper, int minTime, String uuid, String candidateID) throws Exception {
		ExamFixture f = new ExamFixture();
		// The last exam page's clock stops before its paper is cleared under it.
		if (last != null) {
			((Timer) ReflectionHelpers.getField(last.activity, "countdownTimer")).cancel();
		}
		f.idle(300); // the app binds its time service
		TimeCallClient.getInstance().stop();
		Session.reset();
		Session session = Session.newInstance();
		session.setSessionId("rules");
		session.setTestName("Rules");
		session.setStretch("full");
		session.setUuid(uuid);
		session.setServerURL(System.getProperty("examserver.url"));
		Candidate candidate = session.createCandidate();
		candidate.setUuid(uuid);
		candidate.setCandidateID(candidateID);
		candidate.setMinTime(minTime);
		candidate.setMsgMinTime("Too early to submit");
		candidate.setLateTime(0);
		session.addFormFile().setFileName("paper.zip"); // the paper's file, as confirmTestNumber leaves it
		FileUtils.createResponsesDir();
		MtsForm.clearInstance();
		MtsForm form = MtsForm.getInstance();
		// A fixed seed keeps any random order in the paper the same from run to run, so the item
		// ids the tests expect stay stable.
		form.setRandomSeed("0");
		form.loadFromStream(new FileInputStream(paper));
		StateManager.setState(null, ExamState.ExamIng, false);
		TimeCallClient.getInstance().addTimeCall(uuid, 0, true, form.getCurrentSection().getCurrentDuration() * 1000L,
				"section://" + form.getCurrentSection().getId());
		TimeCallClient.getInstance().addTimeCall(uuid, 0, true, form.getLeftTime() * 1000L, "form://");
		// last is set as soon as the activity exists, so the next open can cancel this page's
		// countdownTimer.
		f.activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		last = f;
		f.web = shadowOf((WebView) f.activity.findViewById(R.id.webview));
		f.page = (JavaScriptInterface) f.web.getJavascriptInterface("atamts");
		// The looper is drained after the reload so the page already shows its first item when
		// open returns.
		f.activity.reloadPage();
		f.run();
		return f;
	}

	/** Calls the bridge as the page does and returns what the app then loads into the page. */
	List<String> call(String command, String json) {
		page.invoke(command, json, "cb");
		return run();
	}

	/** Runs the main looper's tasks one by one and returns each URL or script loaded. */
	List<String> run() {
		// One task runs at a time and the URL is checked after each, so several loads in one drain
		// are all kept in order, not just the final one.
		List<String> loaded = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.isIdle()) {
			// web is null during open's first idle, before the activity exists, so nothing is
			// recorded then.
			String before = web == null ? null : web.getLastLoadedUrl();
			looper.runOneTask();
			if (web != null && web.getLastLoadedUrl() != before) {
				loaded.add(web.getLastLoadedUrl());
			}
		}
		return loaded;
	}

	/** Lets ms of real time pass with the main looper's clock and returns what was loaded. */
	List<String> idle(long ms) {
		List<String> loaded = new ArrayList<>();
		long last = System.currentTimeMillis();
		long end = last + ms;
		while (last < end) {
			long now = System.currentTimeMillis();
			// The shadow clock moves by the real time that passed, so delayed main-thread tasks
			// fall due in step with real threads such as the exam clock; with 50 ms sleeps,
			// idle(1050) makes about 21 rounds.
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
			last = now;
			loaded.addAll(run());
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and returns whatever loaded so far.
				break;
			}
		}
		return loaded;
	}

	/** The item page the exam is on, e.g. "i2", taken from the last item URL loaded. */
	static String item(List<String> loaded) {
		for (int i = loaded.size() - 1; i >= 0; i--) {
			String url = loaded.get(i);
			int at = url.indexOf("items/");
			if (at >= 0 && !url.startsWith("javascript:")) {
				return url.substring(at + 6, url.indexOf('/', at + 6));
			}
		}
		return null;
	}

	static String paper(String name) {
		// The file path of a paper in the test resources' paper folder, in the form open reads
		// with FileInputStream.
		return ExamFixture.class.getResource("/paper/" + name).getPath();
	}
}
