/*
 * Shows an admin screen with two tabs: the first lists sessions read once from TestonlineDatabase,
 * and the second lists hosts found by a LanDiscovery search on the local network. Each tab has its
 * own SessionListAdapter, which draws from a list this activity owns, so a change to testItems or
 * foundDevices shows only after refresh(). The search button toggles between starting and stopping
 * a search, and onDestroy stops the last search still held. Replies arrive through a
 * DiscoveryCallback and are added to foundDevices on the UI thread, which skips hosts already
 * listed.
 */
package com.telvolin.mtsonline.ui;

import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.SessionListAdapter;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.HostAddress;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.LanDiscovery;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class AdvancedAdminActivity extends BaseActivity implements View.OnClickListener {
	RecyclerView tabOneList;
	RecyclerView tabTwoList;

	SessionListAdapter tabOneAdapter;
	SessionListAdapter tabTwoAdapter;

	/**
	 * These lists are handed to the adapters in onCreate and afterwards only changed in place
	 * (addAll, clear, add), each change followed by refresh().
	 */
	List<Session> testItems;
	List<HostAddress> foundDevices;

	/**
	 * Null until the first search starts, which is why both the stop branch and onDestroy check it
	 * first.
	 */
	LanDiscovery searcher;

	private TextView titleView;
	private Button tabOneButton;
	private Button tabTwoButton;
	private Button searchButton;
	private View tabOneContent;
	private View tabTwoContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A failure while building the screen is only printed, so the activity can stay open with
		// part of this setup not done.
		try {
			setContentView(R.layout.advancedadmin);
			initViews();

			titleView.setText("系统管理界面");
			titleView.setVisibility(View.VISIBLE);

			tabOneButton.setOnClickListener(this);
			tabTwoButton.setOnClickListener(this);
			searchButton.setOnClickListener(this);

			// Tablet resources give four columns and phone resources give two; both lists always
			// use the same count.
			if (getResources().getBoolean(R.bool.use_tablet_ui)) {
				tabOneList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
				tabTwoList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
			} else {
				tabOneList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
				tabTwoList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
			}

			tabOneAdapter = new SessionListAdapter(this);
			tabTwoAdapter = new SessionListAdapter(this);
			tabOneList.setAdapter(tabOneAdapter);
			tabTwoList.setAdapter(tabTwoAdapter);

			TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);

			testItems = new ArrayList<>();
			foundDevices = new ArrayList<>();

			// Sessions are loaded only here, so the first tab shows the database as it was when
			// the screen opened.
			testItems.addAll(testonlineData.listSessions());

			tabOneAdapter.setSessions(testItems);
			tabOneAdapter.refresh();
			// The second tab starts empty and fills only while a search runs.
			tabTwoAdapter.setUdpPeers(foundDevices);

			// The first tab starts selected; onClick uses isSelected() to skip work when the
			// tapped tab is already active.
			tabOneButton.setSelected(true);
			tabTwoButton.setSelected(false);
			tabOneContent.setVisibility(View.VISIBLE);
			tabTwoContent.setVisibility(View.INVISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returning null means BaseActivity.onTouchEvent never hides the soft keyboard on this screen.
	 */
	@Override
	IBinder getInputToken() {
		return null;
	}

	private void initViews() {
		tabOneList = (RecyclerView) findViewById(R.id.advancedadmin_recyclerview);
		tabTwoList = (RecyclerView) findViewById(R.id.advancedadmin_recyclerview2);

		searchButton = (Button) findViewById(R.id.advancedadmin_search);

		titleView = (TextView) findViewById(R.id.title_center_tv);
		tabOneButton = (Button) findViewById(R.id.advancedadmin_tab1);
		tabTwoButton = (Button) findViewById(R.id.advancedadmin_tab2);

		tabOneContent = findViewById(R.id.advancedadmin_tab1_content);
		tabTwoContent = findViewById(R.id.advancedadmin_tab2_content);
	}

	@Override
	public void onClick(View v) {
		// Hidden tab content is set INVISIBLE rather than GONE, so both tabs keep their layout
		// space.
		switch (v.getId()) {
			case R.id.advancedadmin_tab1:
				if (!tabOneButton.isSelected()) {
					tabOneButton.setSelected(true);
					tabTwoButton.setSelected(false);
					tabOneContent.setVisibility(View.VISIBLE);
					tabTwoContent.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.advancedadmin_tab2:
				if (!tabTwoButton.isSelected()) {
					tabOneButton.setSelected(false);
					tabTwoButton.setSelected(true);
					tabOneContent.setVisibility(View.INVISIBLE);
					tabTwoContent.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.advancedadmin_search:
				// The button's label doubles as the search state: it shows the stop text only
				// while a search runs, so a tap with that label stops it and restores the start
				// label, and any other label starts a new search.
				if (searchButton.getText().equals("结束搜索可接入的考试数据")) {
					searchButton.setText("搜索可接入的考试数据");
					if (searcher != null) {
						searcher.stopAll();
					}

				} else {
					searchButton.setText("结束搜索可接入的考试数据");
					// Old results are cleared before a new search starts. Each start creates a
					// fresh LanDiscovery, which the stop branch or onDestroy stops.
					foundDevices.clear();
					tabTwoAdapter.refresh();

					try {
						// If creating or starting the search throws, the label still shows the
						// stop text, so the next tap takes the stop branch.
						searcher = new LanDiscovery();
						searcher.startSearch(searcher.new DiscoveryCallback() {
							@Override
							public void onResponse(InetAddress address, String text) {
								final HostAddress host = new HostAddress();
								host.setAddress(address);
								host.setText(text);

								// The list and its refresh are left to the UI thread, which draws
								// the list, because the callback runs on the search's thread.
								AdvancedAdminActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// indexOf compares with equals, so a repeated reply adds
										// nothing when HostAddress counts it as equal; the list is
										// redrawn in either case.
										if (foundDevices.indexOf(host) == -1) {
											foundDevices.add(host);
										}
										tabTwoAdapter.refresh();
									}
								});
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (searcher != null) {
			searcher.stopAll();
		}
	}

}
