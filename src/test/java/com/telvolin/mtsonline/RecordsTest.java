/*
 * Runs the saved-record screens against one stub exam server shared by the class. Each test first
 * sits a candidate partway with Records.sitPartway, then opens the record list from the login
 * screen's title button and works through the detail screen. The main test follows one record
 * through every list status in order (not uploaded, uploaded without score, scored) and then
 * deletes it. The other test checks the upload's mobile-data question. Records are cleared before
 * and after every test, so each test sees only the one record it created, in row 0.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.ui.InfoActivity;
import com.telvolin.mtsonline.ui.ListActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.UploadActivity;

import examserver.ExamServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The saved records: their list, the detail with its later upload and score, and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * Started once before the class and stopped after it, so server-side state such as upload
	 * flags carries over between tests; only the local records are reset.
	 */
	private static ExamServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(null);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Runs both before and after each test, so no record leaks into this test or into the next
	 * one.
	 */
	@Before
	@After
	public void clearRecords() {
		Records.clear();
	}

	/**
	 * Builds row 0 straight from the adapter, so it reads what the adapter would show without
	 * depending on laid-out child views; it needs at least one record.
	 */
	private static String status(ListActivity list) {
		ListView view = (ListView) list.findViewById(R.id.historylist_listview);
		View row = view.getAdapter().getView(0, null, view);
		return ((TextView) row.findViewById(R.id.subjectstate)).getText().toString();
	}

	/**
	 * Starts at LoginActivity rather than at Records.launcher(), which ResumeTest shows opens
	 * RecoveryActivity when a record is stored; the short wait lets the list load its records.
	 */
	private static ListActivity openList(AppRunner runner) {
		LoginActivity login = runner.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class),
				LoginActivity.class, 5000);
		login.findViewById(R.id.title_list_btn).performClick();
		ListActivity list = runner.waitFor(ListActivity.class, 3000);
		runner.waitFor(null, 300);
		return list;
	}

	@Test
	public void recordIsUploadedScoredAndDeletedFromTheList() throws Exception {
		Records.sitPartway("1003");
		AppRunner runner = new AppRunner();
		ListActivity list = openList(runner);
		assertEquals(list.getString(R.string.list_nouploaded_status), status(list));

		shadowOf((ListView) list.findViewById(R.id.historylist_listview)).performItemClick(0);
		InfoActivity info = runner.waitFor(InfoActivity.class, 3000);
		assertEquals(info.getString(R.string.listinfo_nouploaded_status),
				((TextView) info.findViewById(R.id.info_candidatestate)).getText().toString());
		info.findViewById(R.id.info_submit).performClick();
		UploadActivity upload = runner.waitFor(UploadActivity.class, 3000);
		assertNotNull(upload);
		// Polls up to 30 rounds of 500 until UploadActivity finishes itself; the test then expects
		// result code 1.
		for (int i = 0; i < 30 && !upload.isFinishing(); i++) {
			runner.waitFor(null, 500);
		}
		assertEquals(1, shadowOf(upload).getResultCode());
		// Finds the candidate by position (index 2 in the stub's first session) rather than by
		// number as ResumeTest does, so it depends on the order of the stub data.
		assertTrue(server.getState().getJSONArray("sessions").getJSONObject(0).getJSONArray("candidates")
				.getJSONObject(2).getBoolean("uploaded"));

		// Uploaded, the score not yet fetched: the detail fetches it and stores it.
		list = openList(runner);
		assertEquals(list.getString(R.string.list_notscore_status), status(list));
		shadowOf((ListView) list.findViewById(R.id.historylist_listview)).performItemClick(0);
		info = runner.waitFor(InfoActivity.class, 3000);
		// Getting the score asks the server and stores the answer; after the wait the detail shows
		// 0.0, and the reopened list shows the scored status.
		info.findViewById(R.id.info_getscore).performClick();
		runner.waitFor(null, 1500);
		assertEquals("0.0", ((TextView) info.findViewById(R.id.info_score)).getText().toString());
		list = openList(runner);
		assertEquals(list.getString(R.string.list_hasscore_status), status(list));

		ListView view = (ListView) list.findViewById(R.id.historylist_listview);
		// Calls the long-click listener directly with a null row view and position 0, so the
		// listener has to go by position; the dialog's negative button is the one that deletes.
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		runner.waitFor(null, 300);
		// Both the adapter and the database are checked, so a row removed only from the screen
		// would fail the test.
		assertEquals(0, view.getAdapter().getCount());
		assertEquals(0, TestonlineDatabase.getInstance(list).listSessions().size());
	}

	/** On mobile data the user goes on with the upload; no wait indicator stays behind. */
	@Test
	public void uploadOnMobileDataLeavesNoWaitIndicator() throws Exception {
		Records.sitPartway("1001");
		AppRunner runner = new AppRunner();
		ListActivity list = openList(runner);
		shadowOf((ListView) list.findViewById(R.id.historylist_listview)).performItemClick(0);
		InfoActivity info = runner.waitFor(InfoActivity.class, 3000);
		// Mobile data is set only after the detail opens, so sitPartway's downloads still ran on
		// Wi-Fi and only the upload meets the mobile-data question.
		ConnectivityManager cm = (ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		info.findViewById(R.id.info_submit).performClick();
		// The negative button goes on with the upload; the latest dialog after the click must be
		// hidden, so a wait dialog still open from the upload would fail the check.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
