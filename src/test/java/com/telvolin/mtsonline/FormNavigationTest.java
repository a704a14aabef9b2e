/*
 * Opens the rules.xml paper afresh before every test through ExamFixture, then sends bridge
 * commands and checks either the item a reply lands on or the prompts and scripts it loads.
 * Navigation goes through go, which first waits out the bridge's one-second hold. Moves that must
 * save first load the requestSaveResponse script and go on only once setResponse, built by answer,
 * comes back. Other tests cover trimming section times, quoting stored values, and the page's key
 * handling and wake lock.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.paper.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * MtsForm's moves across items, item groups, parts and sections as the page asks for them through
 * the bridge, and the section prompts (type 1 on leaving, 11/12 at the section's end, 2 timed).
 */
@RunWith(RobolectricTestRunner.class)
public class FormNavigationTest {

	/**
	 * The script the app loads to ask the page for its current answer before reviewing or changing
	 * section; the move goes on once setResponse arrives.
	 */
	private static final String SAVE = "javascript:MTS.util.requestSaveResponse();";

	private ExamFixture exam;

	@Before
	public void open() throws Exception {
		// Each test gets a fresh session and form with no minimum time, so no test depends on
		// where another left off.
		exam = ExamFixture.open(ExamFixture.paper("rules.xml"), -1);
	}

	/** gotoItem and gotoItemId are held back for a second after the last one, as the page's are. */
	private List<String> go(String command, String json) {
		// 1050 ms of real time passes before each call, just over the one-second hold.
		exam.idle(1050);
		return exam.call(command, json);
	}

	@Test
	public void stepsWalkItemsGroupsPartsAndReview() {
		// From i1, three steps forward reach i4 and one step back returns to i3, crossing whatever
		// group and part borders lie between.
		assertEquals("i2", ExamFixture.item(go("gotoItem", "{\"step\":1}")));
		assertEquals("i3", ExamFixture.item(go("gotoItem", "{\"step\":1}")));
		assertEquals("i4", ExamFixture.item(go("gotoItem", "{\"step\":1}")));
		assertEquals("i3", ExamFixture.item(go("gotoItem", "{\"step\":-1}")));
		// The review page comes once the item is saved; a review code leads from it to its item.
		assertEquals(SAVE, exam.call("gotoReview", "{}").get(0));
		assertEquals("review", ExamFixture.item(exam.call("setResponse", answer("i3", "C"))));
		assertEquals("i1", ExamFixture.item(exam.call("gotoReviewCode", "{\"code\":\"1\"}")));
		// From the review flow, gotoItemId jumps straight to i6.
		assertEquals("i6", ExamFixture.item(go("gotoItemId", "{\"id\":\"i6\"}")));
	}

	@Test
	public void leavingSectionShowsTypeOnePromptsOneByOneThenTimedPrompt() throws Exception {
		// Forward from i4 leaves the section: the first prompt is the only load, the second comes
		// after the first dialog_ok, and only the second dialog_ok reaches i5.
		go("gotoItemId", "{\"id\":\"i4\"}");
		List<String> loaded = go("gotoItem", "{\"step\":1}");
		assertEquals(1, loaded.size());
		assertTrue(loaded.get(0), loaded.get(0).contains("First of two"));
		loaded = exam.call("dialog_ok", "{}");
		assertTrue(loaded.toString(), loaded.get(loaded.size() - 1).contains("Second of two"));
		exam.idle(1050);
		assertEquals("i5", ExamFixture.item(exam.call("dialog_ok", "{}")));
		assertTrue(TimeCallClient.getInstance().getTimes(ExamFixture.UUID, 0, "section://s2", null, null)[1] > 0);
		// The type 2 prompt fires 10 s before the 12 s section ends.
		List<String> later = exam.idle(4000);
		assertTrue(later.toString(), later.toString().contains("Ten seconds left"));
	}

	@Test
	public void sectionEndPromptCountsUnansweredItems() {
		go("gotoItemId", "{\"id\":\"i5\"}");
		assertEquals(SAVE, exam.call("gotoSection", "{\"step\":1}").get(0));
		// With i5 answered blank, the section-end prompt counts two unanswered items, and cancel
		// keeps the candidate in the section.
		List<String> loaded = exam.call("setResponse", answer("i5", ""));
		assertTrue(loaded.toString(), loaded.toString().contains("2 unanswered"));
		exam.call("dialog_cancel", "{}");
		exam.call("setResponse", answer("i5", "A"));
		go("gotoItem", "{\"step\":1}");
		assertEquals(SAVE, exam.call("gotoSection", "{\"step\":1}").get(0));
		// Once i5 and i6 are answered, the prompt reads All answered, and the save still gets its
		// success callback.
		loaded = exam.call("setResponse", answer("i6", "B"));
		assertTrue(loaded.toString(), loaded.toString().contains("All answered"));
		assertTrue(loaded.toString(), loaded.toString().contains("cb('setResponse','{\"success\":1}')"));
		// The ok loads something else first and then asks for another save; that second save moves
		// on to i7.
		assertEquals(SAVE, exam.call("dialog_ok", "{}").get(1));
		assertEquals("i7", ExamFixture.item(exam.call("setResponse", answer("i6", "B"))));
	}

	@Test
	public void strictSectionKeepsCandidateIn() {
		// i7 is in a strict section: neither a section step back nor an item step back loads
		// anything.
		assertEquals("i7", ExamFixture.item(go("gotoItemId", "{\"id\":\"i7\"}")));
		assertEquals(0, exam.call("gotoSection", "{\"step\":-1}").size());
		assertEquals(0, go("gotoItem", "{\"step\":-1}").size());
	}

	@Test
	public void itemOpenedOverItsLimitIsProhibited() {
		String last = null;
		// i3 is opened three times; by the third opening its limit is passed, and the first load
		// becomes the prohibited notice.
		for (int i = 0; i < 3; i++) {
			last = go("gotoItemId", "{\"id\":\"i3\"}").get(0);
		}
		assertTrue(last, last.contains("prohibited"));
	}

	/** Trimming to the server's time takes it from the official sections, not from one before them. */
	@Test
	public void trimTakesTimeFromOfficialSectionsOnly() {
		List<Section> sections = MtsForm.getInstance().getStructData().getSections();
		// Type 100 takes the first section out of the official ones.
		ReflectionHelpers.setField(sections.get(0), "type", 100);
		long first = sections.get(0).getCurrentDuration();
		// The target is the second and third sections' total less 10 s; the whole 10 s comes out
		// of the second section, leaving it 2 s, while the first keeps its time.
		ExamTimeManager.getInstance().trimSections(sections.get(1).getCurrentDuration() + sections.get(2).getCurrentDuration() - 10);
		assertEquals(first, sections.get(0).getCurrentDuration());
		assertEquals(2, sections.get(1).getCurrentDuration());
	}

	/** A stored value with an apostrophe comes back to the page inside a well-quoted script. */
	@Test
	public void storedValueComesBackQuoted() {
		// The stored value is "it's" including its JSON quotes; getValue must return it with the
		// apostrophe escaped as \' so the single-quoted cb string stays a valid script.
		exam.call("setValue", "{\"key\":\"k\",\"value\":\"\\\"it's\\\"\"}");
		assertEquals("javascript:cb('getValue','{\"key\":\"k\",\"value\":\"it\\'s\"}');",
				exam.call("getValue", "{\"key\":\"k\"}").get(0));
	}

	/** A key other than back leaves the exam page open; its wake lock ends with the page. */
	@Test
	public void otherKeysKeepThePageAndItsWakeLockEndsWithIt() {
		// With no page history, a key press cannot be taken as a back step inside the web view.
		exam.web.setCanGoBack(false);
		exam.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(exam.activity.isFinishing());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// onDestroy is called through reflection, and the wake lock held while the page was open
		// must then be released.
		ReflectionHelpers.callInstanceMethod(exam.activity, "onDestroy");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Builds a setResponse body whose response field is itself a JSON string holding one answer
	 * numbered 1; an empty response leaves the item unanswered.
	 */
	static String answer(String id, String response) {
		return "{\"id\":\"" + id + "\",\"path\":\"\",\"flags\":{\"isMarked\":0},\"response\":\"[{\\\"no\\\":1,\\\"response\\\":\\\""
				+ response + "\\\",\\\"flags\\\":{\\\"isMarked\\\":0}}]\"}";
	}
}
