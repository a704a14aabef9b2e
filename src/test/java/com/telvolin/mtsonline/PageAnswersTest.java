/*
 * Checks that answers made on screens the exam page opens, the drawing panel and camera photos,
 * come back to the page as picture paths. Each test opens a page through PageInfoTest.openPage
 * against the class-wide stub and calls page methods through the bridge. It follows the screens
 * that start with the page's AppRunner and hands each finished screen's result to the screen that
 * asked by hand, through returnResult. The database is cleared after each test. A last test checks
 * that BaseRecyclerAdapter reports a row's current position after a removal.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.BaseRecyclerAdapter;
import com.telvolin.mtsonline.adapter.ItemViewHolder;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.ui.PanelActivity2;
import com.telvolin.mtsonline.ui.PicListActivity;
import com.telvolin.mtsonline.ui.PictureActivity;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.widget.PanelView;

import examserver.ExamServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Answers made outside the page: the drawing panel and photos come back to the page as pictures. */
@RunWith(RobolectricTestRunner.class)
public class PageAnswersTest {

	/**
	 * Serves the pages the tests open; it is started once before and stopped after all tests.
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
		// clearAll runs after every test, pass or fail, so no signed-in candidate remains for the
		// next test.
		TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAll();
	}

	/** Waits until the screen has finished, then hands its result to the screen that asked. */
	private static void returnResult(PageInfoTest.ExamPage page, Activity from, Activity to) throws Exception {
		// Waits up to 100 times at 50 ms for the screen to finish, then passes its starting
		// intent, result code and result intent to the asker's onActivityResult. Setting current
		// afterwards makes later waits start from the receiving screen.
		for (int i = 0; i < 100 && !from.isFinishing(); i++) {
			page.runner.waitFor(null, 50);
		}
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		page.runner.current = to;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawingPanelPicturesComeBackToThePage() throws Exception {
		PageInfoTest.ExamPage page = PageInfoTest.openPage("1001");
		// The panel draws on the first item, whose page has asked for its data, as it does on load.
		page.bridge.invoke("button_startTest", "{}", "cb");
		page.await("requestStartTest", 10000);
		page.bridge.invoke("gotoItem", "{\"step\":1}", "cb");
		page.await("/Form/items/i1/index.html", 10000);
		page.call("getItemData", new JSONObject().put("type", 1));
		// Both sizes at 100% give a panel filling the page; the "h1" prefix names the saved
		// pictures h1-0.png, h1-1.png, and so on.
		JSONObject panel = new JSONObject().put("width", "100%").put("height", "100%").put("maxFrame", 2)
				.put("current", 0).put("bgColor", "#ffffff").put("filePrefix", "h1");
		assertEquals(1, page.call("showDrawingPanel", panel).getInt("success"));
		page.runner.waitFor(PanelActivity2.class, 2000);
		PanelActivity2 drawing = (PanelActivity2) page.runner.current;
		// The tool bar is as high as the title bar the ink is offset by, and all its tools show on
		// a phone; the canvas paints its own white, with no background over it.
		android.view.View save = drawing.findViewById(R.id.panel_saveclose);
		// The tool bar's height must equal main_title_height, and the save button must end within
		// the window's width.
		assertEquals(drawing.getResources().getDimensionPixelSize(R.dimen.main_title_height), ((android.view.View) save.getParent()).getHeight());
		assertTrue(save.getRight() <= drawing.getWindow().getDecorView().getWidth());
		PanelView ink = drawing.findViewById(R.id.panel_panelview);
		assertNull(ink.getBackground());
		// A tap 100 px below the panel's top leaves its dot on that row of the saved page. The
		// SurfaceView gets no surface under Robolectric: the test loads the page as its creation
		// would, and makes no move, which repaints the surface.
		ink.loadJson(drawing.getCurrentJsonPath());
		int[] at = new int[2];
		ink.getLocationOnScreen(at);
		// The y is the panel's top on screen plus 100, so the dot should land on row 100 of the
		// saved picture; x stays 200 for both events.
		touch(drawing, MotionEvent.ACTION_DOWN, 200, at[1] + 100);
		touch(drawing, MotionEvent.ACTION_UP, 200, at[1] + 100);
		save.performClick();
		returnResult(page, drawing, page.web);
		String png = FileUtils.getResponsesDir() + "h1-0.png";
		page.await("javascript:MTS.util.savePictures([\"" + png + "\"", 5000);
		Bitmap saved = BitmapFactory.decodeFile(png);
		// Pixel (200, 100) must have red below 128, meaning it is dark, while (200, 124), 24 px
		// lower, must still be pure white; together they pin the dot to the tapped row.
		assertTrue(Color.red(saved.getPixel(200, 100)) < 128);
		assertEquals(Color.WHITE, saved.getPixel(200, 124));
	}

	private static void touch(Activity screen, int action, float x, float y) {
		// Down and event times are the same instant with no meta state. The event goes to the
		// decor view so normal touch routing carries it to the panel.
		long now = SystemClock.uptimeMillis();
		screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void photoAnswersComeBackToThePage() throws Exception {
		PageInfoTest.ExamPage page = PageInfoTest.openPage("1002");
		// maxFrame 2 yields two photo slots, which the item count then confirms.
		assertEquals(1, page.call("showCameraPanel", new JSONObject().put("filePrefix", "p1").put("quality", 80)
				.put("maxFrame", 2)).getInt("success"));
		PicListActivity slots = page.runner.waitFor(PicListActivity.class, 2000);
		RecyclerView list = slots.findViewById(R.id.piclist_recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		list.getChildAt(0).findViewById(R.id.picitem_img).performClick();
		PictureActivity picture = page.runner.waitFor(PictureActivity.class, 2000);

		// The camera app writes the photo where it was asked to and reports success.
		String path = FileUtils.getResponsesDir() + "p1-0.jpg";
		new File(path).getParentFile().mkdirs();
		// A real 80 by 60 JPEG is written so the returned file decodes as a picture.
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// An image-capture intent naming the output file stands for what the camera app hands back
		// with a successful result.
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		shadowOf(picture).receiveResult(capture, Activity.RESULT_OK, null);
		returnResult(page, picture, slots);
		// Back on the slot list returns to the page, whose result is then forwarded the same way.
		slots.findViewById(R.id.title_back_btn).performClick();
		returnResult(page, slots, page.web);
		// The page must receive a savePictures script call whose first path is the photo file.
		page.await("javascript:MTS.util.savePictures([\"" + path + "\"", 5000);
	}

	/** The photo slots' adapter: a row moved up by a removal reports the item and place it now has. */
	@Test
	public void rowMovedByARemovalReportsItsNewPlace() {
		// A bare Activity hosts the list, so only the adapter's own click handling is tested.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c"));
		BaseRecyclerAdapter<String> adapter = new BaseRecyclerAdapter<String>(screen, items) {
			public int getViewTypeFor(int position) {
				return 0;
			}

			public int getItemLayoutId(int viewType) {
				return R.layout.picitem;
			}

			public void bindItem(ItemViewHolder holder, String item, int position, int viewType) {
			}
		};
		List<String> clicked = new ArrayList<>();
		adapter.setOnItemClickListener((view, item, position, viewType) -> clicked.add(position + item));
		RecyclerView list = new RecyclerView(screen);
		// Without an item animator the removal applies at once, so no animating view is left among
		// the children.
		list.setItemAnimator(null);
		list.setLayoutManager(new LinearLayoutManager(screen));
		list.setAdapter(adapter);
		screen.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// After removing "a" the items are b and c, and the last child now shows "c" at position
		// 1, so the click must record "1c", not its old place.
		items.remove(0);
		adapter.notifyItemRemoved(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertEquals("[1c]", clicked.toString());
	}
}
