/*
 * Drives the app the way a candidate would, so other tests can start from a stored, half-sat exam.
 * wifi() sets the network. sitPartway() goes through LoadActivity, the login, the info
 * confirmation and the web page's bridge calls. clear() removes the session records that this
 * leaves behind. The helpers work on the app's shared singletons (MtsForm and the database), so
 * after sitPartway the form stays on its current item and a session stays stored until clear()
 * runs.
 */
package com.telvolin.mtsonline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.paper.Item;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.ui.InfoConfirmActivity;
import com.telvolin.mtsonline.ui.LoadActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.WebActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stored exam records for the tests of the jobs around the exam: a candidate who signed in and
 * started the exam (the exam path run partway), and clearing the records again.
 */
final class Records {

	/**
	 * Intent for LoadActivity, which the tests treat as the launcher; in ResumeTest, a stored
	 * unfinished session makes it lead to RecoveryActivity instead of LoginActivity.
	 */
	static Intent launcher() {
		return new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class);
	}

	/**
	 * Joins test 26100001, signs in as the candidate through the page bridge and moves on to the
	 * exam's second item, the way a page would; returns the item's id.
	 */
	static String sitPartway(String candidateNumber) {
		// Wi-Fi is set first, so the downloads after joining do not stop on the mobile-data
		// dialog.
		wifi();
		AppRunner runner = new AppRunner();
		LoginActivity login = runner.start(launcher(), LoginActivity.class, 20000);
		((EditText) login.findViewById(R.id.testcode_tv)).setText("26100001");
		login.findViewById(R.id.login_btnlogin).performClick();
		InfoConfirmActivity info = runner.waitFor(InfoConfirmActivity.class, 10000);
		info.findViewById(R.id.infoconfirm_confirm).performClick();
		WebActivity web = runner.waitFor(WebActivity.class, 20000);
		// The bridge is the object the activity registered on its web view under the name
		// "atamts"; calling it here does what the page's script would.
		JavaScriptInterface page = (JavaScriptInterface) shadowOf(webView(web)).getJavascriptInterface("atamts");
		// Each call passes a bridge method name, its JSON argument and a callback name; the waits
		// after each call give the sign-in work time to finish before the next step.
		page.invoke("signin", "{\"candidateNumber\":\"" + candidateNumber + "\"}", "cb");
		runner.waitFor(null, 1500);
		page.invoke("signin_correct", "{}", "cb");
		runner.waitFor(null, 2500);
		// Takes at most three steps forward and stops as soon as the current item is i2, so a form
		// already on i2 takes no step; if i2 is never reached, whichever item is current is
		// returned.
		for (int i = 0; i < 3 && !isAt("i2"); i++) {
			page.invoke("gotoItem", "{\"step\":1}", "cb");
			runner.waitFor(null, 1000);
		}
		return MtsForm.getInstance().getCurrentItem().getId();
	}

	/**
	 * Answers false while the form has no current item yet, instead of failing on null.
	 */
	private static boolean isAt(String itemId) {
		Item item = MtsForm.getInstance().getCurrentItem();
		return item != null && item.getId().equals(itemId);
	}

	/**
	 * The exam page's web view, laid out once more: the host runs no second layout pass after
	 * WebActivity sizes the view in onGlobalLayout, where a device does, and the page loads on it.
	 */
	static WebView showPage(AppRunner runner, WebActivity web) {
		web.getWindow().getDecorView().requestLayout();
		// The wait lets the queued layout run and the page start loading before the view is handed
		// back.
		runner.waitFor(null, 1000);
		return webView(web);
	}

	static WebView webView(WebActivity web) {
		return (WebView) web.findViewById(R.id.webview);
	}

	/** The device on Wi-Fi, so the downloads start without the mobile-data question. */
	static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected TYPE_WIFI network as the active one; the shadow keeps it until a
		// test replaces it, as the mobile-data upload test does.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Deletes every stored session record, so the launcher starts without a record to resume. */
	static void clear() {
		TestonlineDatabase db = TestonlineDatabase.getInstance(RuntimeEnvironment.getApplication());
		// Reads the whole list first and then deletes the records one by one; with no records the
		// loop does nothing.
		for (Session session : db.listSessions()) {
			db.deleteSession(session);
		}
	}
}
