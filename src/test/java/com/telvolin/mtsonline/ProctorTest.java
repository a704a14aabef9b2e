/*
 * Runs the proctor screens in Robolectric against a stub ExamServer that is restarted before each
 * test, so no test sees another test's photos, incidents or started session. Screens stands in for
 * the system's activity handling: it pushes each activity the app starts, pops finished ones and
 * hands their results down, and queues camera and crop intents so a test can write the image files
 * and answer them itself. signedIn brings each test to the dashboard. Assertions read both the
 * app's views and server.getState(), which shows what the app actually sent. Tests run under the
 * TABLET qualifiers find the same screens as fragments in the list's detail pane and drive them
 * through the static fragment helpers.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.CandidateListAdapter;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.ui.AdminLoginActivity;
import com.telvolin.mtsonline.ui.CandidateListActivity;
import com.telvolin.mtsonline.ui.CandidatePhotoActivity;
import com.telvolin.mtsonline.ui.CandidateSelectActivity;
import com.telvolin.mtsonline.ui.FinishdisciplineActivity;
import com.telvolin.mtsonline.ui.PhotoUploadActivity;
import com.telvolin.mtsonline.ui.RegdisciplineActivity;
import com.telvolin.mtsonline.ui.SettingActivity;
import com.telvolin.mtsonline.ui.ShowdisciplineActivity;
import com.telvolin.mtsonline.ui.TestInforActivity;
import com.telvolin.mtsonline.ui.UpdatedisciplineActivity;
import com.telvolin.mtsonline.ui.fragment.CandidatePhotoFragment;
import com.telvolin.mtsonline.ui.fragment.CandidateShowDispFragment;
import com.telvolin.mtsonline.ui.fragment.FinishdisciplineFragment;
import com.telvolin.mtsonline.ui.fragment.PhotoUploadFragment;
import com.telvolin.mtsonline.ui.fragment.RegdisciplineFragment;
import com.telvolin.mtsonline.ui.fragment.UpdatedisciplineFragment;

import examserver.ExamServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The proctor's jobs against a stub server whose session (start type 2, photos required) has two
 * candidates: admin login and the dashboard's start, the candidate list with a photo taken and
 * uploaded, and an incident added and then changed, on a phone and (fragments) on a tablet; then
 * the rules they rest on: pinyin order and letter sections, pull-to-refresh, the done / not-done
 * filter and search, and the incident request's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ProctorTest {

	/**
	 * These qualifiers select the tablet resources, where CandidateListActivity has the
	 * candidatelist_rightdetails pane that detail reads.
	 */
	static final String TABLET = "w800dp-h1280dp-port-mdpi";
	/**
	 * The stub session's code; signedIn types it as it is, while the first test types it with a
	 * dash.
	 */
	static final String TEST_NUMBER = "26100002";
	static final String PASSWORD = "admin456";

	/**
	 * Not final because freshServer and useCandidates replace it partway through the class.
	 */
	static ExamServer server;
	/**
	 * Whatever examserver.url held before this class, restored afterwards so later classes in the
	 * same JVM see their own value.
	 */
	static String previousUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(twoCandidates());
		previousUrl = System.getProperty("examserver.url");
		System.setProperty("examserver.url", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		if (previousUrl != null) {
			System.setProperty("examserver.url", previousUrl);
		} else {
			System.clearProperty("examserver.url");
		}
	}

	/** Each test on a fresh server (the app's URL setting is pointed at it). */
	@Before
	public void freshServer() throws Exception {
		// The server is replaced, so each test starts with no photos, incidents or started flag
		// left by the test before.
		server.stop();
		server = StubServer.start(twoCandidates());
		// Drops the app's static current session; without this, signedIn's wait on the candidate
		// total could pass on an old session's value.
		Session.reset();
		// The restarted server may have a new base URL, so the app is pointed at it again.
		AppConfig.getInstance().setUrl(server.getBaseUrl());
	}

	/** data.json's start-type-2 session, open to any device, photos required, two candidates. */
	static JSONObject twoCandidates() throws Exception {
		// The file is parsed afresh on each call, so the edits below never reach the file or an
		// earlier result.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(StubServer.DATA.toPath()), StandardCharsets.UTF_8));
		// Index 1 is the second session in data.json.
		JSONObject session = data.getJSONArray("sessions").getJSONObject(1);
		session.put("deviceClass", "any").put("photoRequired", 1);
		JSONObject first = session.getJSONArray("candidates").getJSONObject(0);
		// Each candidate is a copy of the first, made by a toString round trip so the two don't
		// share one JSONObject; only 2002 gets a new candidateID, and 2001 keeps the first
		// candidate's.
		session.put("candidates", new JSONArray()
				.put(new JSONObject(first.toString()).put("candidateNumber", "2001").put("displayName", "张伟"))
				.put(new JSONObject(first.toString()).put("candidateNumber", "2002").put("displayName", "李雷")
						.put("candidateID", "C2002")));
		// Only the edited session is returned, and the tests read it back as sessions[0] of the
		// server's state.
		return new JSONObject().put("sessions", new JSONArray().put(session));
	}

	// ------------------------------------------------------------------ the jobs

	@Test
	public void adminLoginOpensDashboardAndStartsSession() throws Exception {
		Screens screens = new Screens();
		screens.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		screens.click(R.id.setting_admin);
		AdminLoginActivity login = screens.waitFor(AdminLoginActivity.class);
		((TextView) login.findViewById(R.id.testcode_tv)).setText("2610-0002");
		((TextView) login.findViewById(R.id.login_admin_pwd)).setText("wrong");
		// The first attempt uses a wrong password; the wait ends only when the latest dialog's
		// alert_msg holds the expected message, and that dialog is then closed.
		screens.click(R.id.login_admin_btnlogin);
		screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& dialogText(ShadowDialog.getLatestDialog()).contains("Wrong password."));
		ShadowDialog.getLatestDialog().dismiss();

		((TextView) login.findViewById(R.id.login_admin_pwd)).setText(PASSWORD);
		screens.click(R.id.login_admin_btnlogin);
		TestInforActivity dashboard = screens.waitFor(TestInforActivity.class);
		// The candidate total fills in asynchronously after the dashboard opens, so it is awaited
		// before any view is read.
		screens.idleUntil(() -> Session.getCurrent().getCandidateTotalNumber() == 2);
		assertEquals(TEST_NUMBER, Session.getCurrent().getSessionCode());
		// The dashboard shows the code as typed, dash included, while the session code matches
		// TEST_NUMBER without the dash.
		assertEquals("2610-0002", text(dashboard, R.id.subjectsponsor));
		assertEquals(dashboard.getString(R.string.publish), text(dashboard, R.id.teststatus));
		assertTrue(text(dashboard, R.id.subjectstartime).length() > 0);
		assertEquals("2", text(dashboard, R.id.totalNum));
		// No candidate has a photo yet, out of two.
		assertEquals("0/2", text(dashboard, R.id.photopercent));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.btn_starttest).getVisibility());

		screens.click(R.id.btn_starttest);
		// Starting asks for confirmation, and the dialog's alert_negativebutton is the button that
		// goes ahead with the start.
		clickDialogButton(R.id.alert_negativebutton);
		screens.idleUntil(() -> Session.getCurrent().getStatus() == 11);
		assertEquals(dashboard.getString(R.string.Testing), text(dashboard, R.id.teststatus));
		assertEquals(View.GONE, dashboard.findViewById(R.id.btn_starttest).getVisibility());
		// The server's own state confirms that the start request reached it.
		JSONObject state = server.getState().getJSONArray("sessions").getJSONObject(0);
		assertTrue(state.getBoolean("started"));
	}

	@Test
	public void photoTakenInTheListIsUploadedAndShown() throws Exception {
		Screens screens = signedIn();
		screens.click(R.id.discipline_img);
		CandidateListActivity list = screens.waitFor(CandidateListActivity.class);
		ListView rows = list.findViewById(R.id.candidatelist_listview);
		// Four rows: a letter header and one candidate for each of the two sections.
		screens.idleUntil(() -> rows(rows).getCount() == 4);
		assertEquals("L 李雷 Z 张伟", names(rows));
		// Adapter row 3 is candidate 2001 under Z; its photo mark stays hidden while no photo
		// exists.
		assertEquals(View.GONE, row(rows, 3).findViewById(R.id.candidatelist_item_img).getVisibility());

		// ListView positions count the pull-to-refresh header as position 0, so position 4 is
		// adapter row 3, candidate 2001.
		rows.performItemClick(null, 4, 4);
		CandidatePhotoActivity photo = screens.waitFor(CandidatePhotoActivity.class);
		screens.click(R.id.candidatephoto_confirm);
		// The camera intent is implicit, so Screens queues it instead of starting an activity; the
		// test writes the picture to the path in EXTRA_OUTPUT and returns RESULT_OK itself.
		Intent camera = screens.external(MediaStore.ACTION_IMAGE_CAPTURE);
		writeImage((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 800, 600);
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		// A crop request follows the shot; its output file gets a 358 by 441 image before the
		// result goes back.
		Intent crop = screens.external("com.android.camera.action.CROP");
		writeImage((Uri) crop.getParcelableExtra("output"), 358, 441);
		shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, null);
		PhotoUploadActivity upload = screens.waitFor(PhotoUploadActivity.class);
		screens.idleUntil(() -> upload.findViewById(R.id.candidateuploadphoto_llysuccess).getVisibility() == View.VISIBLE);
		// The title bar's right button leaves the upload screen, and Screens then pops back to the
		// list.
		screens.click(R.id.title_right_rl);

		screens.waitFor(CandidateListActivity.class);
		// row builds a fresh view from the adapter, so the mark shows once the list's data has
		// been reloaded.
		screens.idleUntil(() -> row(rows, 3).findViewById(R.id.candidatelist_item_img).getVisibility() == View.VISIBLE);
		JSONObject state = server.getState();
		// candidates[0] of the server state is 2001, the first candidate twoCandidates put in.
		JSONObject candidate = state.getJSONArray("sessions").getJSONObject(0).getJSONArray("candidates").getJSONObject(0);
		assertEquals("2001", candidate.getString("candidateNumber"));
		assertTrue(candidate.getBoolean("photoTaken"));
	}

	/**
	 * Native graphics mode decodes images for real, so the text bytes written below fail to decode
	 * as a bitmap.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shotThatDoesNotDecodeLeavesThePhotoScreenReadyToRetake() throws Exception {
		Screens screens = signedIn();
		screens.click(R.id.discipline_img);
		ListView rows = screens.waitFor(CandidateListActivity.class).findViewById(R.id.candidatelist_listview);
		screens.idleUntil(() -> rows(rows).getCount() == 4);
		rows.performItemClick(null, 4, 4);
		CandidatePhotoActivity photo = screens.waitFor(CandidatePhotoActivity.class);
		screens.click(R.id.candidatephoto_confirm);
		Intent camera = screens.external(MediaStore.ACTION_IMAGE_CAPTURE);
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		// The camera's output file gets plain text instead of an image.
		Files.write(shot.toPath(), "no picture".getBytes());
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		// Waits until the latest dialog has closed after the failed decode.
		screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		screens.click(R.id.candidatephoto_confirm);
		// A second capture intent shows that the confirm button still works after the bad shot;
		// screens.external times out if none arrives.
		screens.external(MediaStore.ACTION_IMAGE_CAPTURE);
	}

	@Test
	public void incidentIsAddedThenChanged() throws Exception {
		Screens screens = signedIn();
		// relat_reg opens the same candidate list activity, here for incidents rather than photos.
		screens.click(R.id.relat_reg);
		CandidateListActivity list = screens.waitFor(CandidateListActivity.class);
		ListView rows = list.findViewById(R.id.candidatelist_listview);
		screens.idleUntil(() -> rows(rows).getCount() == 4);
		// Position 2 is adapter row 1, candidate 2002 under L.
		rows.performItemClick(null, 2, 2);
		screens.waitFor(ShowdisciplineActivity.class);
		screens.click(R.id.info_submit);
		RegdisciplineActivity reg = screens.waitFor(RegdisciplineActivity.class);
		// setting_iv2 opens the incident type dialog, and chooseType(1) picks its second row.
		screens.click(R.id.setting_iv2);
		chooseType(1);
		((TextView) reg.findViewById(R.id.editDate)).setText("02/03/2026");
		((TextView) reg.findViewById(R.id.editTime)).setText("09:15");
		((TextView) reg.findViewById(R.id.tetail)).setText("Came in late");
		// Submitting leads to FinishdisciplineActivity, whose recovery_continue button leads back
		// to the list.
		screens.click(R.id.title_right_rl);
		screens.waitFor(FinishdisciplineActivity.class);
		screens.click(R.id.recovery_continue);

		// The disciplinary list refreshes with the incident mark on 李雷.
		screens.waitFor(CandidateListActivity.class);
		// Row 1 is candidate 2002; its mark appears once the refreshed list holds the incident.
		screens.idleUntil(() -> row(rows, 1).findViewById(R.id.candidatelist_item_img).getVisibility() == View.VISIBLE);
		rows.performItemClick(null, 2, 2);
		ShowdisciplineActivity show = screens.waitFor(ShowdisciplineActivity.class);
		ListView incidents = show.findViewById(R.id.historylist_listview);
		// The history list loads after the screen opens, so the wait covers both the adapter's
		// arrival and its single entry.
		screens.idleUntil(() -> incidents.getAdapter() != null && incidents.getAdapter().getCount() == 1);
		incidents.performItemClick(null, 0, 0);
		UpdatedisciplineActivity update = screens.waitFor(UpdatedisciplineActivity.class);
		assertEquals("02/03/2026", text(update, R.id.editDate));
		assertEquals("09:15", text(update, R.id.editTime));
		// The type picked from row 1 is shown here by its English name.
		assertEquals("Left the room", text(update, R.id.recordType));
		screens.click(R.id.setting_iv2);
		chooseType(2);
		((TextView) update.findViewById(R.id.tetail)).setText("Screen froze");
		// On the phone the change is sent with btn_update, while the tablet pane uses
		// title_right_rl.
		screens.click(R.id.btn_update);
		screens.waitFor(FinishdisciplineActivity.class);

		// incident() also asserts that the server holds exactly one incident, so the change
		// replaced the first one rather than adding a second.
		JSONObject incident = incident();
		assertEquals("2002", incident.getString("examNO"));
		// Row 2 was picked and the server records incidentNO 3, one more than the row index.
		assertEquals(3, incident.getInt("incidentNO"));
		assertEquals("Screen froze", incident.getString("incidentInfo"));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPhotoIsTakenAndUploadedInTheDetailPane() throws Exception {
		Screens screens = signedIn();
		screens.click(R.id.discipline_img);
		CandidateListActivity list = screens.waitFor(CandidateListActivity.class);
		ListView rows = list.findViewById(R.id.candidatelist_listview);
		// The first candidate's photo pane opens by itself.
		screens.idleUntil(() -> detail(list) instanceof CandidatePhotoFragment);
		// The first candidate in list order is 2002, because the L section comes before Z.
		assertEquals("2002", text(detail(list), R.id.candidatephoto_candidatenum));
		click(detail(list), R.id.candidatephoto_confirm);
		Intent camera = screens.external(MediaStore.ACTION_IMAGE_CAPTURE);
		writeImage((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 600, 800);
		// On the tablet no photo activity opens, so the results are delivered to the list activity
		// that hosts the pane.
		shadowOf(list).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = screens.external("com.android.camera.action.CROP");
		writeImage((Uri) crop.getParcelableExtra("output"), 358, 441);
		shadowOf(list).receiveResult(crop, Activity.RESULT_OK, null);
		// Waits for the upload pane to replace the photo pane and show its success view.
		screens.idleUntil(() -> detail(list) instanceof PhotoUploadFragment
				&& detail(list).getView().findViewById(R.id.candidateuploadphoto_llysuccess).getVisibility() == View.VISIBLE);
		click(detail(list), R.id.title_right_rl);

		screens.idleUntil(() -> row(rows, 1).findViewById(R.id.candidatelist_item_img).getVisibility() == View.VISIBLE);
		JSONObject state = server.getState();
		// candidates[1] in the server state is 2002.
		assertTrue(state.getJSONArray("sessions").getJSONObject(0).getJSONArray("candidates").getJSONObject(1)
				.getBoolean("photoTaken"));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletIncidentIsAddedThenChangedInTheDetailPane() throws Exception {
		Screens screens = signedIn();
		screens.click(R.id.relat_reg);
		CandidateListActivity list = screens.waitFor(CandidateListActivity.class);
		ListView rows = list.findViewById(R.id.candidatelist_listview);
		// The pane opens the first candidate's incident history by itself.
		screens.idleUntil(() -> detail(list) instanceof CandidateShowDispFragment);
		click(detail(list), R.id.info_submit);
		screens.idleUntil(() -> detail(list) instanceof RegdisciplineFragment);
		click(detail(list), R.id.setting_iv2);
		// Row 0 is picked, which the update pane later shows as Late arrival.
		chooseType(0);
		((TextView) detail(list).getView().findViewById(R.id.editDate)).setText("05/03/2026");
		((TextView) detail(list).getView().findViewById(R.id.editTime)).setText("10:40");
		((TextView) detail(list).getView().findViewById(R.id.tetail)).setText("Ten minutes late");
		click(detail(list), R.id.title_right_rl);
		screens.idleUntil(() -> detail(list) instanceof FinishdisciplineFragment);
		click(detail(list), R.id.recovery_continue);
		screens.idleUntil(() -> detail(list) instanceof CandidateShowDispFragment
				&& row(rows, 1).findViewById(R.id.candidatelist_item_img).getVisibility() == View.VISIBLE);

		// Open the other candidate and come back: the pane lists the new incident.
		rows.performItemClick(null, 4, 4);
		// Waits for the pane to show 2001 before switching back, so the return is a real change of
		// candidate that reloads the history.
		screens.idleUntil(() -> "2001".equals(text(detail(list), R.id.info_candidateNumber)));
		rows.performItemClick(null, 2, 2);
		// Both the candidate number and the one-entry history must be present before the entry is
		// clicked.
		screens.idleUntil(() -> "2002".equals(text(detail(list), R.id.info_candidateNumber))
				&& incidents(detail(list)).getAdapter() != null && incidents(detail(list)).getAdapter().getCount() == 1);
		incidents(detail(list)).performItemClick(null, 0, 0);
		screens.idleUntil(() -> detail(list) instanceof UpdatedisciplineFragment);
		assertEquals("05/03/2026", text(detail(list), R.id.editDate));
		assertEquals("Late arrival", text(detail(list), R.id.recordType));
		click(detail(list), R.id.setting_iv2);
		chooseType(2);
		// In the pane the change is submitted with title_right_rl.
		click(detail(list), R.id.title_right_rl);
		screens.idleUntil(() -> detail(list) instanceof FinishdisciplineFragment);

		JSONObject incident = incident();
		assertEquals("2002", incident.getString("examNO"));
		assertEquals(3, incident.getInt("incidentNO"));
		// The detail text was not edited in the pane, so the server keeps the original text with
		// the new type number.
		assertEquals("Ten minutes late", incident.getString("incidentInfo"));
	}

	@Test
	public void incidentFormNeedsAPickedTypeAndItsBackArrowLeaves() throws Exception {
		Screens screens = signedIn();
		// Started directly with the candidate's number and name as extras, skipping the list.
		screens.start(new Intent(RuntimeEnvironment.getApplication(), RegdisciplineActivity.class)
				.putExtra("TestNum", "2002").putExtra("Name", "李雷"));
		Activity reg = screens.top();
		// Confirming the type dialog with no row picked chooses no type, so nothing is sent.
		screens.click(R.id.setting_iv2);
		// Confirming with no row picked leaves no type chosen, and submitting then only shows the
		// recordType toast.
		chooseType(-1);
		screens.click(R.id.title_right_rl);
		assertEquals(reg.getString(R.string.recordType), ShadowToast.getTextOfLatestToast());
		// The fragment version of the same form is laid over the activity's content, so both
		// versions are checked in one test.
		RegdisciplineFragment pane = pane(reg, new RegdisciplineFragment());
		click(pane, R.id.setting_iv2);
		chooseType(-1);
		// The earlier toast is cleared so the next assertion can only pass on a new one.
		ShadowToast.reset();
		click(pane, R.id.title_right_rl);
		assertEquals(reg.getString(R.string.recordType), ShadowToast.getTextOfLatestToast());
		// The title bar's back arrow asks, then leaves.
		click(pane, R.id.title_back_btn);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		clickDialogButton(R.id.alert_negativebutton);
		// The fragment's removal is posted, so the looper is idled before isAdded is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!pane.isAdded());
		screens.click(R.id.title_back_btn);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		clickDialogButton(R.id.alert_negativebutton);
		// The same confirmation from the activity's own back arrow finishes the activity.
		assertTrue(reg.isFinishing());
	}

	@Test
	public void incidentChangeKeepsItsTypeWhenTheDialogIsConfirmedWithNoRow() throws Exception {
		Screens screens = signedIn();
		// Number 9 is no known type; type 2 recorded in Chinese is not among the English rows.
		for (Object[] record : new Object[][] {{9, "en"}, {2, "zh_CN"}}) {
			screens.start(new Intent(RuntimeEnvironment.getApplication(), UpdatedisciplineActivity.class)
					.putExtra("TestNum", "2002").putExtra("Name", "李雷").putExtra("ID", 1)
					.putExtra("IncidentNo", (int) record[0]).putExtra("IncidentInfo", "Late")
					.putExtra("lang", (String) record[1]).putExtra("incidentTime", 1772443200));
			// Whatever text the record shows before the dialog opens is the value expected
			// afterwards.
			String shown = text(screens.top(), R.id.recordType);
			screens.click(R.id.setting_iv2);
			chooseType(-1);
			assertEquals(shown, text(screens.top(), R.id.recordType));
			UpdatedisciplineFragment pane = new UpdatedisciplineFragment();
			// The fragment is given the same record before it is added, so it must show the same
			// text.
			pane.setRecordData("2002", "李雷", 1, (int) record[0], "Late", "", (String) record[1], 1772443200);
			click(pane(screens.top(), pane), R.id.setting_iv2);
			chooseType(-1);
			assertEquals(shown, text(pane, R.id.recordType));
		}
	}

	@Test
	public void allShowsEveryoneAgainAfterACandidateIsOpenedFromAFilteredList() throws Exception {
		Screens screens = signedIn();
		// Records an incident for 2002 straight through the API, so the list loads with 2002
		// already marked.
		new ApiClient().operateIncidents(Session.getCurrent().getSessionId(), TEST_NUMBER, "2002", 1, "1", "", "", "", "", 0);
		screens.click(R.id.relat_reg);
		ListView rows = screens.waitFor(CandidateListActivity.class).findViewById(R.id.candidatelist_listview);
		screens.idleUntil(() -> rows(rows).getCount() == 4);
		// status1 keeps only the candidates that have an incident.
		filter(screens, R.id.candidateselect_status1);
		rows.performItemClick(null, 2, 2);
		screens.waitFor(ShowdisciplineActivity.class);
		// Coming back from the candidate keeps the filter, and choosing status0 must then bring
		// the other candidate back.
		screens.click(R.id.title_back_btn);
		screens.waitFor(CandidateListActivity.class);
		assertEquals("L 李雷", names(rows));
		filter(screens, R.id.candidateselect_status0);
		assertEquals("L 李雷 Z 张伟", names(rows));
	}

	// ------------------------------------------------------------------ the rules

	@Test
	public void listSortsByPinyinIntoLetterSections() throws Exception {
		// Called before signedIn because it restarts the server that the sign-in must reach.
		useCandidates("曾小明", "Anna Lee", "1号考生", "王芳", "单田");
		Screens screens = signedIn();
		screens.click(R.id.discipline_img);
		ListView rows = screens.waitFor(CandidateListActivity.class).findViewById(R.id.candidatelist_listview);
		// Ten rows: five letter headers, each followed by one candidate.
		screens.idleUntil(() -> rows(rows).getCount() == 10);
		// 曾 and 单 are read as surnames (zeng, shan); names not starting with a letter go last under #.
		assertEquals("A Anna Lee S 单田 W 王芳 Z 曾小明 # 1号考生", names(rows));
		// The adapter rows run A at 0, its name at 1, S at 2, its name at 3, W at 4, its name at
		// 5, Z at 6, its name at 7, # at 8 and the numbered name at 9; a letter with no section
		// gives -1.
		assertEquals(2, rows(rows).getPositionForLetter("S"));
		assertEquals(6, rows(rows).getPositionForLetter("Z"));
		assertEquals(-1, rows(rows).getPositionForLetter("C"));
	}

	@Test
	public void listRefreshesOnPullFiltersDoneAndNotDoneAndSearches() throws Exception {
		Screens screens = signedIn();
		screens.click(R.id.relat_reg);
		CandidateListActivity list = screens.waitFor(CandidateListActivity.class);
		ListView rows = list.findViewById(R.id.candidatelist_listview);
		screens.idleUntil(() -> rows(rows).getCount() == 4);
		// Idle, the pull-to-refresh header takes no room above the first letter section.
		assertEquals(0, rows.getChildAt(0).getHeight());
		// An incident recorded elsewhere shows after pulling the list down.
		new ApiClient().operateIncidents(Session.getCurrent().getSessionId(), TEST_NUMBER, "2002", 1, "1", "", "", "", "", 0);
		// The list loaded before the incident existed, so only the refresh can bring in the mark
		// on row 1.
		pull(rows);
		screens.idleUntil(() -> row(rows, 1).findViewById(R.id.candidatelist_item_img).getVisibility() == View.VISIBLE);

		filter(screens, R.id.candidateselect_status1);
		assertEquals("L 李雷", names(rows));
		// Filtering rebuilds the letter sections, so the letter of a filtered-out candidate has no
		// position.
		assertEquals(-1, rows(rows).getPositionForLetter("Z"));
		filter(screens, R.id.candidateselect_status2);
		assertEquals("Z 张伟", names(rows));
		assertEquals(-1, rows(rows).getPositionForLetter("L"));
		filter(screens, R.id.candidateselect_status0);
		assertEquals("L 李雷 Z 张伟", names(rows));

		// Search results go to a separate list view that has its own tagged adapter.
		ListView found = list.findViewById(R.id.candidatelist_searchlistview);
		// Each search term and the one name it should leave: pinyin, a candidate number, a
		// character of the name, and pinyin in upper case.
		for (String[] search : new String[][] {{"lei", "李雷"}, {"2001", "张伟"}, {"张", "张伟"}, {"LI", "李雷"}}) {
			((TextView) list.findViewById(R.id.candidatelist_search_content)).setText(search[0]);
			// Results arrive while the app runs, so each one is awaited.
			screens.idleUntil(() -> search[1].equals(names(found)));
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Restarts the server with the session's candidates named as given (numbers 2001 on). */
	static void useCandidates(String... names) throws Exception {
		// Starts from twoCandidates so the session keeps the same settings and only its candidates
		// change.
		JSONObject changes = twoCandidates();
		JSONObject session = changes.getJSONArray("sessions").getJSONObject(0);
		JSONObject first = session.getJSONArray("candidates").getJSONObject(0);
		JSONArray list = new JSONArray();
		for (int i = 0; i < names.length; i++) {
			// names[i] gets number 2001 + i and candidateID C followed by that number; the third
			// name, for example, becomes 2003 with C2003.
			list.put(new JSONObject(first.toString()).put("candidateNumber", "" + (2001 + i))
					.put("candidateID", "C" + (2001 + i)).put("displayName", names[i]));
		}
		session.put("candidates", list);
		// Replaces the server freshServer started for this test and points the app at the new one.
		server.stop();
		server = StubServer.start(changes);
		AppConfig.getInstance().setUrl(server.getBaseUrl());
	}

	/** Drags the list down by half the screen and lets go. */
	static void pull(ListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		// Down at y 10, then nine moves from y 60 to 460 in steps of 50, then up at 460: a 450 px
		// drag whose event times rise so it reads as one gesture.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 460; y += 50) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 100, 460, 0));
	}

	/** Picks a status on the phone's filter screen and goes back to the list. */
	static void filter(Screens screens, int status) throws Exception {
		// title_right_select opens the status filter screen, and title_left_rl returns to the
		// list.
		screens.click(R.id.title_right_select);
		screens.waitFor(CandidateSelectActivity.class);
		screens.click(status);
		screens.click(R.id.title_left_rl);
		screens.waitFor(CandidateListActivity.class);
	}

	/** The one incident the server recorded. */
	static JSONObject incident() throws Exception {
		JSONArray list = server.getState().getJSONArray("sessions").getJSONObject(0).getJSONArray("incidents");
		// Fails unless exactly one incident exists.
		assertEquals(1, list.length());
		return list.getJSONObject(0);
	}

	/** Signed in as the proctor of the started session, on the dashboard. */
	Screens signedIn() throws Exception {
		Screens screens = new Screens();
		// Logs in from AdminLoginActivity directly, without passing through the settings screen.
		screens.start(new Intent(RuntimeEnvironment.getApplication(), AdminLoginActivity.class));
		((TextView) screens.top().findViewById(R.id.testcode_tv)).setText(TEST_NUMBER);
		((TextView) screens.top().findViewById(R.id.login_admin_pwd)).setText(PASSWORD);
		screens.click(R.id.login_admin_btnlogin);
		screens.waitFor(TestInforActivity.class);
		// Waits for the session's candidates to load, so callers can open the lists at once.
		screens.idleUntil(() -> Session.getCurrent().getCandidateTotalNumber() > 0);
		return screens;
	}

	/** Shows the fragment over the activity's content. */
	static <T extends Fragment> T pane(Activity activity, T fragment) {
		// commitNow makes the fragment's view exist as soon as this returns.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** The top fragment of the tablet's detail pane. */
	static Fragment detail(Activity activity) {
		// The fragment currently in the candidatelist_rightdetails container, or null when there
		// is none.
		return activity.getFragmentManager().findFragmentById(R.id.candidatelist_rightdetails);
	}

	static ListView incidents(Fragment fragment) {
		return fragment.getView().findViewById(R.id.historylist_listview);
	}

	static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	static void click(Fragment fragment, int id) {
		fragment.getView().findViewById(id).performClick();
		// Idles the main looper so work the click posts gets run; unlike Screens.click it does not
		// push newly started activities, which a later idleUntil does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String dialogText(Dialog dialog) {
		TextView message = dialog.findViewById(R.id.alert_msg);
		// Returns an empty string when the dialog has no alert_msg view, so waits on its text keep
		// polling.
		return message == null ? "" : message.getText().toString();
	}

	static void clickDialogButton(int id) {
		// Clicks on the most recently shown dialog, whichever it is.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Picks row index of the incident type dialog (none for -1) and confirms. */
	static void chooseType(int index) {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (index >= 0) {
			// With -1 no row is clicked, and the positive button confirms the dialog as it stands.
			shadowOf(dialog).clickOnItem(index);
		}
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The candidate rows (the list's own adapter, below the pull-to-refresh header). */
	static CandidateListAdapter rows(ListView list) {
		// The adapter is kept in the list's tag; its positions are one less than the ListView
		// positions passed to performItemClick, because the header takes position 0.
		return (CandidateListAdapter) list.getTag();
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row from current data, whether or not
		// that row is on screen.
		return rows(list).getView(position, null, list);
	}

	/** The list's rows as text: a letter header or a candidate's name. */
	static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		android.widget.ListAdapter adapter = (android.widget.ListAdapter) list.getTag();
		for (int i = 0; i < adapter.getCount(); i++) {
			Candidate c = (Candidate) adapter.getItem(i);
			// Rows in pinyin mode are section headers, printed as their upper-cased initial; all
			// other rows print the display name.
			sb.append(i == 0 ? "" : " ").append(c.isPinyinMode() ? ("" + c.getInitial()).toUpperCase() : c.getDisplayName());
		}
		return sb.toString();
	}

	static void writeImage(Uri uri, int width, int height) throws Exception {
		File file = new File(uri.getPath());
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// A single red pixel at the centre on black, written as PNG to the URI's path, so the URI
		// must be a file path.
		image.setRGB(width / 2, height / 2, 0xff0000);
		ImageIO.write(image, "png", file);
	}

	/**
	 * A wait condition for idleUntil, which may throw.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * The app's screens as a stack: each activity the app starts is created on top (the one below
	 * paused); a finished one is taken off and its result handed to the one below, which resumes.
	 * Intents for other apps (camera, crop) are kept for the test to answer.
	 */
	static class Screens {
		/**
		 * Controllers of the app's activities, bottom first; the last one is the screen in front.
		 */
		final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		/**
		 * Implicit intents the app started, oldest first, held until a test takes them with
		 * external.
		 */
		final List<Intent> external = new ArrayList<>();

		Activity top() {
			// Fails if the stack is empty.
			return stack.get(stack.size() - 1).get();
		}

		void start(Intent intent) {
			Class<? extends Activity> cls;
			try {
				// The class is resolved from the intent's component, so only explicit intents can
				// be started here.
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (!stack.isEmpty()) {
				// The former top is only paused, not stopped, before the new activity is created,
				// started and resumed by setup.
				stack.get(stack.size() - 1).pause();
			}
			stack.add(Robolectric.buildActivity(cls, intent).setup());
		}

		void step() {
			// 50 ms of simulated time runs first, so posted tasks and delayed messages fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next;
			// Drains every activity the app started since the last step: intents with no component
			// are meant for other apps and are queued, and the rest are pushed in order.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() == null) {
					external.add(next);
				} else {
					start(next);
				}
			}
			// The bottom activity is never popped, even when it is finishing; each finished top is
			// torn down and its result handed to the one below.
			while (stack.size() > 1 && top().isFinishing()) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				Activity child = done.get();
				done.pause().stop().destroy();
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				// The child's own starting intent is passed so the shadow can match it to the
				// request the parent made.
				shadowOf(below.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
						shadowOf(child).getResultIntent());
				// A parent that is itself finishing is not resumed; the loop pops it next.
				if (!below.get().isFinishing()) {
					below.resume();
				}
			}
			try {
				// Real time passes as well, so background threads such as network calls can finish
				// and post back.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		void idleUntil(Check check) throws Exception {
			// The limit is 15 s of wall-clock time; the condition is checked before each step, so
			// a condition that is already true costs no step.
			long end = System.currentTimeMillis() + 15000;
			while (!check.ok()) {
				if (System.currentTimeMillis() > end) {
					// The message names the screen on top when time ran out.
					throw new AssertionError("timed out on " + top().getClass().getSimpleName());
				}
				step();
			}
		}

		<T extends Activity> T waitFor(Class<T> cls) throws Exception {
			// Returns only once an activity of that class is on top.
			idleUntil(() -> cls.isInstance(top()));
			return cls.cast(top());
		}

		Intent external(String action) throws Exception {
			// Only the oldest queued intent is examined, so intents must be taken in the order the
			// app sent them.
			idleUntil(() -> !external.isEmpty() && action.equals(external.get(0).getAction()));
			return external.remove(0);
		}

		void click(int id) {
			View view = top().findViewById(id);
			// Fails at once if the view is not in the top activity's layout.
			assertNotNull(view);
			view.performClick();
			// One step follows so the click's effects, new screens included, are applied.
			step();
		}
	}
}
