/*
 * Robolectric tests that drive the exam screen through ExamFixture.call and read the stored answer
 * rows back through DatabaseHelper. They check how the per-entry flags roll up into the row's
 * finished and marked values, that only the item on screen is saved, and that submit refuses until
 * the minimum time has passed.
 */
package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvolin.mtsonline.database.DatabaseHelper;
import com.telvolin.mtsonline.model.Answer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * What setResponse stores in the candidate's Answers table (finished and marked flags, read back
 * by getItemData) and the minimum-time rule on submit.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerRulesTest {

	/**
	 * Builds the setResponse argument. The entries array is put in as a JSON string rather than a
	 * nested array, and pageMarked is the page-level isMarked used when the entries carry no
	 * flags.
	 */
	private static String save(String id, String entries, int pageMarked) throws Exception {
		return new JSONObject().put("id", id).put("path", "p/" + id).put("response", entries)
				.put("flags", new JSONObject().put("isMarked", pageMarked)).toString();
	}

	private static Answer row(String id) {
		return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAnswer(id);
	}

	@Test
	public void setResponseStoresFinishedAndMarkedFlags() throws Exception {
		ExamFixture exam = ExamFixture.open(ExamFixture.paper("rules.xml"), -1);
		List<String> loaded = exam.call("setResponse",
				save("i1", "[{\"no\":1,\"response\":\"A\",\"flags\":{\"isMarked\":2}}]", 0));
		// call returns the JavaScript URLs the page was sent; the first is the callback, and
		// success 1 means the row was written.
		assertEquals("javascript:cb('setResponse','{\"success\":1}');", loaded.get(0));
		// One answered entry marked 2 gives 2 for both the finished and the marked value of the
		// row.
		assertEquals(2, row("i1").getIsFinished());
		assertEquals(2, row("i1").getIsMarked());
		String item = exam.call("getItemData", "{\"type\":1}").get(0);
		assertTrue(item, item.contains("\"flags\":{\"isFinished\":2,\"isMarked\":2,\"isOpened\":2}"));

		// Half answered and half marked; the same row is rewritten.
		exam.call("setResponse", save("i1", "[{\"no\":1,\"response\":\"A\",\"flags\":{\"isMarked\":2}},"
				+ "{\"no\":2,\"response\":\"\",\"flags\":{\"isMarked\":0}}]", 0));
		assertEquals(1, row("i1").getIsFinished());
		assertEquals(1, row("i1").getIsMarked());
		// Saving the same id again replaces the row instead of adding one, so the table still
		// holds a single answer.
		assertEquals(1, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAnswers().size());

		// Entries without flags leave the mark to the page's own flag.
		exam.call("setResponse", save("i1", "[{\"no\":1,\"response\":\"\"}]", 2));
		assertEquals(0, row("i1").getIsFinished());
		assertEquals(2, row("i1").getIsMarked());

		// Only the item on screen is saved.
		loaded = exam.call("setResponse", save("i2", "[{\"no\":1,\"response\":\"B\",\"flags\":{\"isMarked\":0}}]", 0));
		// success 0 with no row for i2 shows a save for an item that is not on screen is rejected.
		assertEquals("javascript:cb('setResponse','{\"success\":0}');", loaded.get(0));
		assertNull(row("i2"));
	}

	@Test
	public void submitWaitsForMinimumTime() throws Exception {
		ExamFixture exam = ExamFixture.open(ExamFixture.paper("rules.xml"), 2);
		// The list of calls is turned into one string so the messages shown can be searched.
		String early = exam.call("submit", "{}").toString();
		assertTrue(early, early.contains("Too early to submit"));
		assertFalse(early, early.contains("First of two"));
		// Idles the fixture for 3200 ms so the minimum time has passed before the second submit.
		exam.idle(3200);
		// Past the minimum time the submit goes on to the section's prompts.
		String later = exam.call("submit", "{}").toString();
		assertFalse(later, later.contains("Too early to submit"));
		assertTrue(later, later.contains("First of two"));
	}
}
