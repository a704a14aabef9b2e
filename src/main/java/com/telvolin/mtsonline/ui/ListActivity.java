/*
 * Shows the locally stored sessions in a list and reloads them from TestonlineDatabase each time
 * the activity resumes. onResume posts loadRunnable to listHandler; the runnable refills the
 * shared sessions list and then sends a message, and handleMessage clears the selection, refreshes
 * the adapter and hides the loading indicator. Tapping a row opens InfoActivity for that session.
 * Long-pressing asks for confirmation, deletes the session and posts the same reload.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.SubjectListAdapter;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileLog;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Tag passed to FileLog when a load fails.
	 */
	static final String TAG = ListActivity.class.getSimpleName();

	private ListView listView;
	private ImageButton backButton;
	private View leftLayout;
	private TextView titleView;
	private SubjectListAdapter adapter;
	/**
	 * This is the instance handed to adapter.setSessions in onCreate. loadRunnable clears and
	 * refills it in place and never reassigns it, so the adapter's list is the one that gets
	 * updated.
	 */
	private List<Session> sessions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& statusBarTint != null && getResources().getBoolean(R.bool.use_tablet_ui)) {
			statusBarTint.setTintResource(R.color.color_01);
		}
		listView = (ListView) findViewById(R.id.historylist_listview);
		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		leftLayout = findViewById(R.id.title_left_rl);
		titleView = (TextView) findViewById(R.id.title_center_tv);
		titleView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.list_title);
		backButton.setOnClickListener(this);
		leftLayout.setOnClickListener(this);

		adapter = new SubjectListAdapter(this);
		sessions = new ArrayList<Session>();
		adapter.setSessions(sessions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// Hidden by listHandler once the first load posted from onResume has finished.
		showLoading(getString(R.string.wait));
	}

	@Override
	public void onClick(View v) {
		try {
			// The view is disabled while its click is handled, and finally re-enables it even if
			// finish() throws.
			v.setEnabled(false);
			switch (v.getId()) {
			// The back icon and its surrounding layout both close the screen.
			case R.id.title_back_btn:
			case R.id.title_left_rl:
				finish();
				break;

			default:
				break;
			}
		} finally {
			v.setEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Runs on the main thread through listHandler. A failed read is logged and leaves the list empty
	 * or partly filled, but finally still signals listHandler so the loading indicator goes away.
	 */
	Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				sessions.clear();
				TestonlineDatabase testonlineData = TestonlineDatabase
						.getInstance(ListActivity.this);
				sessions.addAll(testonlineData.listSessions());
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
			} finally {
				listHandler.obtainMessage().sendToTarget();
			}
		}
	};

	/**
	 * The Handler is built without a Looper argument, so it uses the looper of the thread that
	 * constructs the activity's fields. That makes loadRunnable and handleMessage run on the main
	 * thread. The message content is ignored.
	 */
	Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 removes any highlight left by a tap or long press.
			adapter.setSelectedPosition(-1);
			adapter.notifyDataSetChanged();
			// Drops a copy of loadRunnable still queued on this handler, so it does not run again
			// after this refresh.
			listHandler.removeCallbacks(loadRunnable);
			hideLoading();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row is highlighted before InfoActivity opens. The reload in onResume on
		// return resets the highlight to -1.
		adapter.setSelectedPosition(position);
		adapter.notifyDataSetInvalidated();
		Session session = (Session) adapter.getItem(position);

		Intent intent = new Intent();
		intent.setClass(this, InfoActivity.class);
		// The extra needs Session to be Serializable or Parcelable to compile with this putExtra
		// overload.
		intent.putExtra("session", session);
		// The result is not used; coming back runs onResume, which reloads the list.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted rather than run directly, so the read happens after onResume returns. Every
		// resume, including the return from InfoActivity, reloads the list.
		listHandler.post(loadRunnable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Captured as final so the confirm callback deletes the row that was long-pressed, even if
		// the list changes before the dialog is answered.
		final Session session = (Session) adapter.getItem(position);
		String text = getString(R.string.list_deleteitem_msg);
		adapter.setSelectedPosition(position);
		adapter.notifyDataSetChanged();
		AlertUtils.showAlertWithCancel(this, text,
				getString(R.string.list_confirm_btn), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TestonlineDatabase testonlineData = TestonlineDatabase
								.getInstance(ListActivity.this);
						testonlineData.deleteSession(session);
						// The reload shows the list without the deleted session and resets the
						// highlight.
						listHandler.post(loadRunnable);
					}
				}, getString(R.string.list_cancel_btn),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel only clears the highlight set at the long press; nothing is
						// deleted.
						adapter.setSelectedPosition(-1);
						adapter.notifyDataSetChanged();
					}
				});

		// Returning true consumes the long press, so onItemClick does not also fire and open
		// InfoActivity.
		return true;
	}

	@Override
	IBinder getInputToken() {
		// Returns the focused view's window token, or null when nothing has focus or that view has
		// no token.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			return getCurrentFocus().getWindowToken();
		}
		return null;
	}
}
