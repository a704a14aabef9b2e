/*
 * Binds the app's time service through ExamFixture and resets it with stop(). Every broadcast on
 * the callback action is recorded as a "type param1" string, which count tallies. The tests add
 * timers through TimeCallClient, advance time with clock.idle, and compare the recorded reports or
 * the remaining times with when each timer should have fired.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The time service (ui.MTSOnlineService) as the app binds it and reaches it through
 * TimeCallClient: when each kind of timer reports (through ui.TimeClient's broadcast), what a
 * removal takes away, and that stop() clears every timer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {

	private static final String U = "uuid-time";
	/**
	 * Filled by the receiver registered in bind; JUnit creates a new instance for each test, so
	 * the list starts empty every time.
	 */
	private final List<String> reports = new ArrayList<>();
	private ExamFixture clock;
	private TimeCallClient time;

	@Before
	public void bind() throws Exception {
		clock = new ExamFixture();
		// Idling lets the app bind its time service before the client is used.
		clock.idle(300);
		time = TimeCallClient.getInstance();
		// The client is a singleton, so stop() clears any timers left by an earlier test.
		time.stop();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing type extra gives -1, and a missing param1 prints as "null", which
				// matches the "1 null" reports checked below.
				reports.add(intent.getIntExtra("type", -1) + " " + intent.getStringExtra("param1"));
			}
		}, new IntentFilter("com.telvolin.action.callback"), Context.RECEIVER_NOT_EXPORTED);
	}

	private int count(String report) {
		int n = 0;
		for (String r : reports) {
			n += r.equals(report) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void timersReportWhenDueAndEverySecondUntilRemoved() {
		// Sets up two 1500 ms countdowns, an absolute end time 1500 ms after the server time, and
		// a 60000 ms countdown; after 1000 ms, none of them has reported.
		time.addTimeCall(U, 0, true, 1500, "section://a");
		time.addTimeCall(U, 1, true, 1500);
		time.addTimeCall(U, 0, false, time.getServerTime() + 1500, "end://");
		time.addTimeCall(U, 0, true, 60000, "form://");
		clock.idle(1000);
		assertEquals(reports.toString(), 0, reports.size());
		long[] times = time.getTimes(U, 0, "section://a", null, null);
		// The two values returned for the countdown add up to its 1500 ms length, and the first is
		// already above zero after the 1000 ms idle.
		assertTrue(times[0] > 0 && times[0] + times[1] == 1500);
		// At about 3600 ms, each short timer is past due and has reported at least twice, so
		// reports repeat after the due time; the 60000 ms timer has not reported yet.
		clock.idle(2600);
		assertTrue(reports.toString(), count("0 section://a") >= 2);
		assertTrue(reports.toString(), count("1 null") >= 2);
		assertTrue(reports.toString(), count("0 end://") >= 2);
		assertEquals(reports.toString(), 0, count("0 form://"));
		time.removeTimeCall(U, 0, true, "section://a");
		// Idling first lets any report already queued arrive before the list is cleared, so the
		// later count covers only the time after the removal.
		clock.idle(1100);
		reports.clear();
		clock.idle(1500);
		assertEquals(reports.toString(), 0, count("0 section://a"));
		assertTrue(reports.toString(), count("0 end://") >= 1);
	}

	@Test
	public void countdownAddedRightAfterASyncStartsThen() {
		// Moves the server time an hour ahead just before adding the countdown; it still starts at
		// that moment and has about 60000 ms left (within 3000 ms) after 1500 ms.
		time.setServerTime(time.getServerTime() + 3600000);
		time.addTimeCall(U, 0, true, 60000, "form://");
		clock.idle(1500);
		assertEquals(reports.toString(), 0, count("0 form://"));
		assertEquals(60000, time.getRemainTime(U, 0, "form://"), 3000);
	}

	@Test
	public void removalTakesEveryMatchAndStopClearsAll() {
		time.addTimeCall(U, 0, true, 60000, "form://");
		time.addTimeCall(U, 0, true, 60000, "section://s1");
		time.addTimeCall(U, 0, true, 50000, "section://s1", "prompt://p1");
		time.addTimeCall(U, 0, true, 60000, "section://s2");
		time.addTimeCall("other", 0, true, 60000, "form://");
		time.removeTimeCall(U, 0, true, "section://s1");
		assertEquals(-1, time.getRemainTime(U, 0, "section://s1"));
		assertTrue(time.getRemainTime(U, 0, "section://s2") > 0);
		// Removing with no params takes all of U's type-0 countdowns; the "other" uuid keeps its
		// timer until stop().
		time.removeTimeCall(U, 0, true);
		assertEquals(-1, time.getRemainTime(U, 0, null));
		assertTrue(time.getRemainTime("other", 0, "form://") > 0);
		time.stop();
		assertEquals(-1, time.getRemainTime("other", 0, "form://"));
	}
}
