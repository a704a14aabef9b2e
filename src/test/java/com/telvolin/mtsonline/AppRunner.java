/*
 * Test helper that follows the app's screen changes under Robolectric. start creates the first
 * activity; waitFor repeatedly advances the main looper, creates any activity that was started,
 * and stops when the wanted class is current or the time runs out. texts and collect read the
 * visible text of a window, for assertions.
 */
package com.telvolin.mtsonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's screens under Robolectric as Android would: each activity a screen starts is
 * created in turn, and the main looper runs while the app's threads do their work.
 */
public final class AppRunner {

	/**
	 * The most recently created activity; waitFor replaces it each time a new screen is started.
	 */
	public Activity current;

	/**
	 * Starts the given screen, then follows what it starts until cls is on top or ms pass (with
	 * cls null, for all of ms).
	 */
	public <T extends Activity> T start(Intent intent, Class<T> cls, long ms) {
		current = create(intent);
		return waitFor(cls, ms);
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> cls, long ms) {
		// The deadline is wall-clock time, because the app's background threads run in real time.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// The looper's clock moves with the real one, so the app's delayed steps come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				// A started activity is created at once and the loop goes round without sleeping
				// or checking the deadline, so a chain of screens is followed in one pass.
				current = create(next);
				continue;
			}
			// With cls null this is always false, so the loop runs until the deadline and returns
			// null.
			boolean reached = cls != null && cls.isInstance(current);
			if (reached || System.currentTimeMillis() > end) {
				return reached ? (T) current : null;
			}
			try {
				// The real-time pause gives the app's worker threads time to post their results to
				// the looper.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with no result.
				return null;
			}
		}
	}

	private Activity create(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() takes the activity through create, start and resume, so its views exist
			// before the loop goes on.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts the current screen shows, in view order. */
	public List<String> texts() {
		return texts(current.getWindow().getDecorView());
	}

	/** The texts a window (a screen or a dialog) shows, in view order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is not VISIBLE is skipped with all its children, so hidden dialogs and
		// panels add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels are collected too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
