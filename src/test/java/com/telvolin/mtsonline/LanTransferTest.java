/*
 * Moves a stored session between two devices played on loopback inside one process. A session is
 * stored in the database with its paper in the download folder, and AdvancedAdminActivity offers
 * it. A second SyncSocket or a bare socket then acts as the receiver on TCP 50506, while
 * LanDiscovery answers searches on UDP 50505. The work runs on background threads, so helpers idle
 * the main looper and poll for dialogs and list rows. After each test the database is cleared and
 * the sender's socket and listener are stopped, because later tests bind the same ports.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.SessionListAdapter;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.HostAddress;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.ui.AdvancedAdminActivity;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.LanDiscovery;
import com.telvolin.mtsonline.util.SyncSocket;
import com.telvolin.mtsonline.widget.MessageDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * LAN transfer: the sender offers a stored session from the admin screen; the other device
 * connects on this machine's loopback, receives the session and stores its files and rows.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTransferTest {

	/**
	 * Set by tests that open the admin screen; closeSender reaches the sender's connection and
	 * listener through its adapter.
	 */
	private AdvancedAdminActivity admin;

	/**
	 * The sender's server and listener are stopped, so the next test can use the ports. The
	 * stored session would lead later tests' start to the recovery screen.
	 */
	@After
	public void closeSender() throws Exception {
		TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAll();
		// Each step is null-guarded, so a test that opened no screen or offered nothing skips the
		// stop; the listener is stopped only together with a live connection.
		Object adapter = admin == null ? null : ReflectionHelpers.getField(admin, "tabOneAdapter");
		SyncSocket connection = adapter == null ? null : ReflectionHelpers.getField(adapter, "connection");
		LanDiscovery sender = adapter == null ? null : ReflectionHelpers.getField(adapter, "sender");
		if (connection != null) {
			connection.stop();
			sender.stopListening();
		}
	}

	private static void idle() {
		// Runs main-thread work posted from background threads, such as dialogs and list updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(TestonlineDatabase db, String table) {
		// Counts a table's rows; the cursor is closed before the count is returned.
		Cursor cursor = db.getDatabase().rawQuery("select count(*) from " + table, null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		return n;
	}

	/** A stored session S1 (candidate U1, form F001) with its paper in Download/. */
	private static TestonlineDatabase storeSession() throws Exception {
		TestonlineDatabase db = TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication());
		// Clearing first leaves exactly this one session for the admin list to show.
		db.clearAll();
		// Eleven known bytes are written where the file row's path points, and the receiver must
		// rewrite them byte for byte.
		byte[] paper = "paper bytes".getBytes(StandardCharsets.UTF_8);
		new File(FileUtils.getDownloadDir()).mkdirs();
		Files.write(new File(FileUtils.getDownloadDir() + "paper.zip").toPath(), paper);
		Session session = new Session();
		session.setSessionId("S1");
		session.setSessionCode("26100001");
		session.setUuid("U1");
		session.setTestName("Test");
		Candidate candidate = session.createCandidate();
		candidate.setUuid("U1");
		// Each listed text field is set to F001 through its setter, e.g. setCandidateID("F001"),
		// so Form matches the form file's id.
		for (String field : new String[] {"CandidateID", "CandidateNumber", "DisplayName", "FirstName", "Gender",
				"IdentityNumber", "Initials", "LastName", "Password", "Form"}) {
			Candidate.class.getMethod("set" + field, String.class).invoke(candidate, "F001");
		}
		candidate.setStatus(16);
		FormFile file = session.addFormFile();
		file.setFormId("F001");
		file.setFileName("paper.zip");
		file.setType(1);
		// The size must equal the bytes on disk (11), because the receiver reads exactly this many
		// bytes after the JSON.
		file.setSize(paper.length);
		file.setSha1("sha");
		file.setUri("uri");
		file.setPath(FileUtils.getDownloadDir() + "paper.zip");
		// One row each in sessions, candidates and files, the three tables counted after the
		// transfer.
		db.saveSession(session);
		db.saveCandidate(candidate);
		db.saveFormFile(file);

		return db;
	}

	@Test
	public void storedSessionMovesToTheOtherDevice() throws Exception {
		TestonlineDatabase db = storeSession();
		byte[] paper = "paper bytes".getBytes(StandardCharsets.UTF_8);

		// The sender offers the session.
		admin = Robolectric.buildActivity(AdvancedAdminActivity.class).setup().visible().get();
		idle();
		RecyclerView list = admin.findViewById(R.id.advancedadmin_recyclerview);
		Button offer = list.getChildAt(0).findViewById(R.id.candidateinfolist_item_btn);
		assertEquals("局域网转移", offer.getText().toString());
		offer.performClick();

		// The other device connects; once it has answered the first code, the sender is asked.
		final CountDownLatch closed = new CountDownLatch(1);
		// A second SyncSocket in this process acts as the receiver, and onClosed marks the end of
		// its connection.
		SyncSocket other = new SyncSocket();
		other.connect("127.0.0.1", other.new SyncCallback() {
			public void onHeartbeat() {
			}

			public void onClosed() {
				closed.countDown();
			}

			public void onSessionReceived() {
			}
		}, RuntimeEnvironment.getApplication());
		// On this prompt the negative button sends, while the positive one cancels.
		MessageDialog ask = waitForDialog("发送");
		ask.findViewById(R.id.alert_negativebutton).performClick();
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		// The sender closes its prompt only when the other device reports the session stored (11).
		for (int i = 0; i < 100 && ask.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(ask.isShowing());
		// The receiver rewrites the paper in the same download folder, and it must match what was
		// sent.
		assertArrayEquals(paper, Files.readAllBytes(new File(FileUtils.getDownloadDir() + "paper.zip").toPath()));
		// Both ends share this process's database: the received rows land on the sender's own.
		assertEquals(1, count(db, "sessions"));
		assertEquals(1, count(db, "candidates"));
		assertEquals(1, count(db, "files"));
		// Offered again, the session gets the port: the first offer's server let it go.
		offer.performClick();
		Object adapter = ReflectionHelpers.getField(admin, "tabOneAdapter");
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "connection"), "serverSocket"));
	}

	/** Stores the session and offers it from the admin screen. */
	private void offerStoredSession() throws Exception {
		storeSession();
		admin = Robolectric.buildActivity(AdvancedAdminActivity.class).setup().visible().get();
		idle();
		RecyclerView list = admin.findViewById(R.id.advancedadmin_recyclerview);
		list.getChildAt(0).findViewById(R.id.candidateinfolist_item_btn).performClick();
	}

	/** Cancelling the wait closes the port, so no device can connect any more. */
	@Test
	public void cancelledWaitFreesThePort() throws Exception {
		offerStoredSession();
		// The latest dialog is the wait prompt, whose negative button cancels it.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
		// Binding 50506 succeeds only if the sender released it; otherwise this throws and the
		// test fails.
		new ServerSocket(50506).close();
	}

	/** Cancelling the prompt ends the transfer at once: the other device hears -1, the port is free. */
	@Test
	public void cancelledTransferFreesThePort() throws Exception {
		offerStoredSession();
		// A bare socket acts as the receiver: it reads 0 on connect and answers 10 to bring up the
		// prompt.
		try (Socket socket = new Socket("127.0.0.1", 50506)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertEquals(0, in.readShort());
			new DataOutputStream(socket.getOutputStream()).writeShort(10);
			final View cancel = waitForDialog("发送").findViewById(R.id.alert_positivebutton);
			// The cancel click runs on a daemon thread joined for 3 s, so a click that blocks
			// fails the test instead of hanging it.
			Thread click = new Thread(cancel::performClick);
			click.setDaemon(true);
			click.start();
			click.join(3000);
			assertFalse(click.isAlive());
			// After the cancel, the sender's last word must be -1.
			assertEquals(-1, in.readShort());
		}
		// The port is bound and closed again to show it is free.
		new ServerSocket(50506).close();
	}

	/** The other device's connection breaking off ends the transfer: the prompt goes. */
	@Test
	public void brokenConnectionClosesThePrompt() throws Exception {
		offerStoredSession();
		Socket socket = new Socket("127.0.0.1", 50506);
		assertEquals(0, new DataInputStream(socket.getInputStream()).readShort());
		new DataOutputStream(socket.getOutputStream()).writeShort(10);
		MessageDialog ask = waitForDialog("发送");
		// A zero linger makes close reset the connection at once rather than close it gracefully,
		// so the sender sees a broken link.
		socket.setSoLinger(true, 0);
		socket.close();
		// Polls up to 100 times at 50 ms (5 s) for the prompt to go.
		for (int i = 0; i < 100 && ask.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(ask.isShowing());
	}

	private static MessageDialog waitForDialog(String button) throws InterruptedException {
		// Polls for 5 s; only a showing MessageDialog whose negative button has this label counts,
		// so an older dialog that is still the latest is passed over.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			idle();
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof MessageDialog && d.isShowing()
					&& ((Button) d.findViewById(R.id.alert_negativebutton)).getText().toString().equals(button)) {
				return (MessageDialog) d;
			}
		}
		throw new AssertionError("no dialog with " + button);
	}

	/**
	 * The other device's search (a broadcast on UDP 50505) lists the device that offers a session,
	 * with its summary; ending the search leaves the app running.
	 */
	@Test
	public void searchFindsTheOfferingDevice() throws Exception {
		offerStoredSession();
		// A second admin screen in the same process acts as the searching device, and its second
		// tab lists the devices found.
		AdvancedAdminActivity other = Robolectric.buildActivity(AdvancedAdminActivity.class).setup().visible().get();
		other.findViewById(R.id.advancedadmin_tab2).performClick();
		other.findViewById(R.id.advancedadmin_search).performClick();
		RecyclerView found = other.findViewById(R.id.advancedadmin_recyclerview2);
		for (int i = 0; i < 100 && found.getChildCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		TextView peer = found.getChildAt(0).findViewById(R.id.candidateinfolist_item_tv);
		// The found row must name the offered session's code 26100001.
		assertTrue(peer.getText().toString().startsWith("考试识别码:26100001"));
		assertEquals("接入", ((Button) found.getChildAt(0).findViewById(R.id.candidateinfolist_item_btn)).getText().toString());
		// A second click on search ends the search, and the short sleep lets its threads stop.
		other.findViewById(R.id.advancedadmin_search).performClick();
		Thread.sleep(200);
		// The sender stops listening once a device has connected; here none did.
		LanDiscovery sender = ReflectionHelpers.getField(ReflectionHelpers.getField(admin, "tabOneAdapter"), "sender");
		sender.stopListening();
	}

	/** Leaving the screen while it searches ends the search's threads. */
	@Test
	public void leavingTheScreenEndsTheSearch() throws Exception {
		ActivityController<AdvancedAdminActivity> screen = Robolectric.buildActivity(AdvancedAdminActivity.class).setup();
		admin = screen.get();
		admin.findViewById(R.id.advancedadmin_search).performClick();
		// The searcher's send and receive threads are taken before the screen is torn down, and
		// each gets 2 s to end after destroy.
		LanDiscovery searcher = ReflectionHelpers.getField(admin, "searcher");
		Thread send = ReflectionHelpers.getField(searcher, "searchThread");
		Thread receive = ReflectionHelpers.getField(searcher, "receiveThread");
		Thread.sleep(200);
		screen.pause().stop().destroy();
		send.join(2000);
		receive.join(2000);
		assertFalse(send.isAlive() || receive.isAlive());
	}

	/** A listener answers a join once and leaves the answer alone; stopAll ends it. */
	@Test
	public void listenerAnswersAJoinOnceAndStops() throws Exception {
		final LanDiscovery listener = new LanDiscovery();
		// With no callbacks the listener runs without any screen; it gets 300 ms to bind before
		// the join is sent.
		listener.listenForSearch(null, null);
		Thread.sleep(300);
		byte[] join = "MTSOnline_join".getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(join, join.length, InetAddress.getLoopbackAddress(), 50505));
		}
		Thread.sleep(500);
		int answers = 0;
		// The log is copied before counting, since the listener's thread may still be adding to
		// it.
		for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("LanDiscovery"))) {
			answers += item.msg.endsWith("join_success") ? 1 : 0;
		}
		// stopAll runs on a daemon thread joined for 3 s, so a stop that blocks fails the test
		// instead of hanging it.
		Thread stop = new Thread(listener::stopAll);
		stop.setDaemon(true);
		stop.start();
		stop.join(3000);
		assertFalse(stop.isAlive());
		// Exactly one join_success log line means the single join was answered once.
		assertEquals(1, answers);
	}

	/** A listener stops while a search still broadcasts to it, also when the stop lands in its pause (tried five times). */
	@Test
	public void listenerStopsDuringASearch() throws Exception {
		// One searcher broadcasts the whole time while five listeners in turn start, wait 300 ms
		// and stop; repeating gives the stop chances to land at different points in the listener's
		// loop.
		LanDiscovery searcher = new LanDiscovery();
		searcher.startSearch(null);
		try {
			for (int i = 0; i < 5; i++) {
				final LanDiscovery listener = new LanDiscovery();
				listener.listenForSearch(null, null);
				Thread.sleep(300);
				Thread stop = new Thread(listener::stopListening);
				stop.setDaemon(true);
				stop.start();
				stop.join(2000);
				assertFalse(stop.isAlive());
			}
		} finally {
			// The searcher is stopped even when an assertion fails, so its threads do not reach
			// later tests.
			searcher.stopAll();
		}
	}

	/** A row that showed a finished session, used again for a found device, shows its button. */
	@Test
	public void peerRowAfterAFinishedSessionShowsItsButton() throws Exception {
		admin = Robolectric.buildActivity(AdvancedAdminActivity.class).setup().visible().get();
		SessionListAdapter adapter = ReflectionHelpers.getField(admin, "tabOneAdapter");
		Session done = new Session();
		// The row is first bound to a session whose candidate has status 1792 and then rebound to
		// a peer, so the same row view is reused.
		done.createCandidate().setStatus(1792);
		adapter.setSessions(Collections.singletonList(done));
		adapter.refresh();
		idle();
		HostAddress peer = new HostAddress();
		peer.setAddress(InetAddress.getLoopbackAddress());
		adapter.setUdpPeers(Collections.singletonList(peer));
		adapter.refresh();
		idle();
		RecyclerView list = admin.findViewById(R.id.advancedadmin_recyclerview);
		// The button must be visible again after the peer bind, whatever the earlier bind left on
		// the row.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.candidateinfolist_item_btn).getVisibility());
	}

	/**
	 * The codes the sender speaks, as a bare client reads them: 0 on connect; after 10, the user
	 * sends: 1, the JSON (with the keys the receiver needs) and the file; after 11, -1.
	 */
	@Test
	public void senderSpeaksTheTransferCodes() throws Exception {
		offerStoredSession();
		try (Socket socket = new Socket("127.0.0.1", 50506)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Codes arrive as 2-byte shorts and the JSON as a 4-byte length followed by UTF-8
			// bytes, matching the big-endian layout of DataOutputStream.
			assertEquals(0, in.readShort());
			out.writeShort(10);
			out.flush();
			waitForDialog("发送").findViewById(R.id.alert_negativebutton).performClick();
			assertEquals(1, in.readShort());
			byte[] json = new byte[in.readInt()];
			in.readFully(json);
			JSONObject session = new JSONObject(new String(json, StandardCharsets.UTF_8));
			assertEquals("S1", session.getString("sessionid"));
			assertEquals("F001", session.getString("form"));
			assertEquals("U1", session.getJSONObject("candidate").getString("uuid"));
			assertEquals("F001", session.getJSONArray("formlist").getJSONObject(0).getString("formid"));
			// The size in formlist gives how many file bytes follow the JSON, here 11.
			byte[] file = new byte[session.getJSONArray("formlist").getJSONObject(0).getInt("size")];
			in.readFully(file);
			assertEquals("paper bytes", new String(file, StandardCharsets.UTF_8));
			// Sending 11 tells the sender the session is stored, and its answer of -1 ends the
			// exchange.
			out.writeShort(11);
			out.flush();
			assertEquals(-1, in.readShort());
		}
	}
}
