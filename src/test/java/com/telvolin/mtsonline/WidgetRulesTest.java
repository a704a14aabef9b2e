package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules in the widgets the proctor's candidate list rests on: the letter bar, and the list's
 * pinned and pull-to-refresh headers. (The advanced settings read back at start are in
 * SettingsTest.)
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
		Session session = Session.createCurrent();
		session.setSessionCode("26100001");
		session.setSessionId(admin.getString("uuid"));
		AppRunner runner = new AppRunner();
		CandidateListActivity list = runner.start(new Intent(RuntimeEnvironment.getApplication(), CandidateListActivity.class),
				CandidateListActivity.class, 5000);
		PinnedHeaderListView rows = list.findViewById(R.id.candidatelist_listview);
		CandidateListAdapter adapter = (CandidateListAdapter) rows.getTag();
		for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
			runner.waitFor(null, 50);
		}
		int wang = adapter.getPositionForLetter("W");
		assertTrue(wang > 0);

		TextViewBar bar = list.findViewById(R.id.candidatelist_markers);
		TextView shown = list.findViewById(R.id.candidatelist_marker);
		assertTrue(bar.getHeight() > 0);
		// W is the 23rd of 26 letters.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 22.5f / 26);
		assertEquals("W", shown.getText().toString());
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(wang + 1, rows.getSelectedItemPosition());
		touch(bar, MotionEvent.ACTION_MOVE, bar.getHeight() * 7.5f / 26);
		assertEquals("H", shown.getText().toString());
		touch(bar, MotionEvent.ACTION_UP, bar.getHeight() * 7.5f / 26);
		assertEquals(View.INVISIBLE, shown.getVisibility());
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
	}

	/** A row pinned VISIBLE sits at the top fully drawn; PUSHED_UP moves up by the overlap and fades; GONE hides it. */
	@Test
	public void pinnedHeaderFollowsTheAdapterStatePerRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Map<Integer, Integer> alpha = new HashMap<>();
		final int[] states = {PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_VISIBLE,
				PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP,
				PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_GONE};
		class Rows extends ArrayAdapter<String> implements PinnedHeaderListView.PinnedHeaderAdapter {
			Rows() {
				super(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c"));
			}

			public int getHeaderState(int position) {
				return states[position];
			}

			public void configureHeader(View header, int position, int a) {
				alpha.put(position, a);
			}
		}
		PinnedHeaderListView list = new PinnedHeaderListView(activity);
		TextView header = new TextView(activity);
		header.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, 200));
		list.setPinnedHeader(header);
		list.setAdapter(new Rows());
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
		int rowBottom = list.getChildAt(0).getBottom();
		assertTrue(rowBottom < 200);

		list.configureHeaderView(0);
		assertEquals(0, header.getTop());
		assertEquals(255, (int) alpha.get(0));
		list.configureHeaderView(1);
		assertEquals(rowBottom - 200, header.getTop());
		assertEquals(255 * rowBottom / 200, (int) alpha.get(1));
		list.configureHeaderView(2);
		assertFalse(alpha.containsKey(2));
	}

	/** Pulled further than the refresh header's height it refreshes on release; a shorter pull springs back. */
	@Test
	public void pullPastTheRefreshHeaderRefreshes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PinnedHeaderListView list = new PinnedHeaderListView(activity);
		list.initHeader(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		final List<String> refreshed = new ArrayList<>();
		list.setOnRefreshListener(() -> refreshed.add("refresh"));
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
		View refresh = list.getChildAt(0);
		// Hidden above the top by its own height.
		int height = -refresh.getPaddingTop();
		assertTrue(height > 0);

		pull(list, height);
		assertTrue(refreshed.isEmpty());
		assertEquals(-height, refresh.getPaddingTop());
		pull(list, 3 * height);
		assertEquals(Arrays.asList("refresh"), refreshed);
		assertEquals(0, refresh.getPaddingTop());
	}

	private static void pull(View list, int by) {
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 10 + by, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 10 + by, 0));
	}
}
