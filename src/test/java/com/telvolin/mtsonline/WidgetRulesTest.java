/*
 * Logs in as the proctor on the stub server, fills the candidate-model Session as
 * AdminLoginActivity does, and opens CandidateListActivity. It waits for the list's adapter, held
 * in the list view's tag, to have rows. It then sends touches to the letter bar at heights inside
 * a chosen letter's band, and checks the marker's text and visibility and the list's selected row.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.CandidateListAdapter;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.ui.CandidateListActivity;
import com.telvolin.mtsonline.widget.PinnedHeaderListView;
import com.telvolin.mtsonline.widget.TextViewBar;

import examserver.ExamServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The rules in the widgets the proctor's candidate list rests on: the letter bar. (The list's
 * pull to refresh is in ProctorTest; the advanced settings read back at start are in SettingsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Touching the bar at a letter's height shows that letter and moves the list to its section. */
	@Test
	public void letterBarMovesCandidateListToTheTouchedLetter() throws Exception {
		// The proctor's session as AdminLoginActivity fills it.
		org.json.JSONObject admin = new ApiClient().adminLogin("26100001", "admin123").getData();
		// This Session is the one in model.candidate, not model.Session.
		Session session = Session.createCurrent();
		session.setSessionCode("26100001");
		session.setSessionId(admin.getString("uuid"));
		AppRunner runner = new AppRunner();
		CandidateListActivity list = runner.start(new Intent(RuntimeEnvironment.getApplication(), CandidateListActivity.class),
				CandidateListActivity.class, 5000);
		PinnedHeaderListView rows = list.findViewById(R.id.candidatelist_listview);
		// The adapter is read from the list view's tag, not from getAdapter.
		CandidateListAdapter adapter = (CandidateListAdapter) rows.getTag();
		// Waits up to 100 rounds of 50 ms while the list loads from the server.
		for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
			runner.waitFor(null, 50);
		}
		// The position of W's section must be above zero, so that moving to it differs from the
		// top of the list.
		int wang = adapter.getPositionForLetter("W");
		assertTrue(wang > 0);

		TextViewBar bar = list.findViewById(R.id.candidatelist_markers);
		TextView shown = list.findViewById(R.id.candidatelist_marker);
		assertTrue(bar.getHeight() > 0);
		// W is the 23rd of 26 letters.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 22.5f / 26);
		assertEquals("W", shown.getText().toString());
		assertEquals(View.VISIBLE, shown.getVisibility());
		// The list selects the row one past the adapter's position for W.
		assertEquals(wang + 1, rows.getSelectedItemPosition());
		// 7.5 / 26 is the middle of band 7, the 8th letter, H; moving changes the letter without
		// lifting the finger.
		touch(bar, MotionEvent.ACTION_MOVE, bar.getHeight() * 7.5f / 26);
		assertEquals("H", shown.getText().toString());
		// Lifting the finger hides the marker again.
		touch(bar, MotionEvent.ACTION_UP, bar.getHeight() * 7.5f / 26);
		assertEquals(View.INVISIBLE, shown.getVisibility());
	}

	private static void touch(View view, int action, float y) {
		// The down time and event time are the same moment, x is 5 inside the bar's left edge, and
		// the meta state is 0.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
	}
}
