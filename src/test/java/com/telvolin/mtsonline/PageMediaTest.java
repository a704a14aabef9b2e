/*
 * Reaches the exam page through PageInfoTest.openPage against this class's own stub server, then
 * sends media commands over the bridge. It checks the JSON replies as well as the shadowed media
 * player's state, the recorded file in the responses folder, and the dialog or activity the app
 * shows. The second test checks that file names whose .. segments lead out of their folder get
 * success 0.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.ui.SoundSetting;
import com.telvolin.mtsonline.util.FileUtils;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The item page's sound, recording, volume, video and tuner. */
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {

	/**
	 * Separate from PageInfoTest's server; since each candidate signs in once per server, the two
	 * tests here use different candidate numbers.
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

	/** The signed-in candidate would lead later tests' start to the recovery screen. */
	@After
	public void forgetCandidate() {
		TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAll();
	}

	@Test
	public void itemMediaAndVolume() throws Exception {
		PageInfoTest.ExamPage page = PageInfoTest.openPage("1001");
		// The item's own sound file plays (the media player knows it as a 1 s clip).
		String sound = MtsForm.getInstance().getItemFile("a1.mp3");
		// Sixteen zero bytes are enough for the file to exist; the shadow player does not decode
		// it.
		Files.write(new File(sound).toPath(), new byte[16]);
		// Registers the path with the shadow player as a 1000 ms clip with no preparation delay;
		// without registered media info the shadow player has nothing to play for this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertEquals(1, page.call("playAudio", new JSONObject().put("type", 1).put("file", "a1.mp3")).getInt("success"));
		// Read by reflection from the AudioPlayer singleton's field named player.
		MediaPlayer player = ReflectionHelpers.getField(com.telvolin.mtsonline.util.AudioPlayer.getInstance(), "player");
		assertTrue(player.isPlaying());
		// No reply is awaited: the state is checked straight after invoke, so pause and stop must
		// take effect during the call.
		page.bridge.invoke("pauseAudio", "{}", "cb");
		assertEquals(ShadowMediaPlayer.State.PAUSED, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
		page.bridge.invoke("stopAudio", "{}", "cb");
		assertEquals(ShadowMediaPlayer.State.IDLE, ((ShadowMediaPlayer) Shadow.extract(player)).getState());

		// A recording goes to the responses folder; its SHA-1 and size come back.
		assertEquals(1, page.call("recordAudio", new JSONObject().put("file", "r1.wav")).getInt("success"));
		// Real time passes so the recorder has captured something before it is stopped.
		Thread.sleep(300);
		JSONObject recorded = page.call("stopRecordAudio", new JSONObject()).getJSONObject("data");
		// The path is built by plain concatenation, so getResponsesDir must end with a separator.
		File wav = new File(FileUtils.getResponsesDir() + "r1.wav");
		assertEquals(wav.length(), recorded.getLong("size"));
		// Forty characters is the length of a SHA-1 digest written in hex.
		assertEquals(40, recorded.getString("sha1").length());

		assertEquals(60, page.call("setVolume", new JSONObject().put("volume", 60)).getInt("volume"));
		assertTrue(page.call("getVolume", new JSONObject()).getInt("volume") >= 60);

		page.bridge.invoke("playVideo", new JSONObject().put("type", 1).put("file", "v1.mp4").toString(), "cb");
		// Passing null lets the app run for up to 300 ms, giving the dialog time to show.
		page.runner.waitFor(null, 300);
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.telvolin.mtsonline.widget.VideoDialog);

		page.bridge.invoke("showTuner", "{}", "cb");
		page.runner.waitFor(null, 300);
		assertTrue(page.runner.current instanceof SoundSetting);
	}

	/** File names that climb out of the item's (or the responses) folder are refused. */
	@Test
	public void mediaPathsStayInsideTheirFolder() throws Exception {
		PageInfoTest.ExamPage page = PageInfoTest.openPage("1002");
		// Each name leads out of its folder: ../../struct.xml from the item folder, a guid of
		// ../i2 out of the item's folder, and x/../../r.wav, which still climbs one level above
		// the responses folder after x/.. cancels out.
		assertEquals(0, page.call("playAudio", new JSONObject().put("type", 1).put("file", "../../struct.xml")).getInt("success"));
		assertEquals(0, page.call("playAudio", new JSONObject().put("type", 1).put("file", "a1").put("guid", "../i2")).getInt("success"));
		assertEquals(0, page.call("recordAudio", new JSONObject().put("file", "x/../../r.wav")).getInt("success"));
	}
}
