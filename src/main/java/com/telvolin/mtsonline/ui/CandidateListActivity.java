/*
 * Shows the candidate list for one session, as a photo list or a discipline list depending on the
 * "status" intent extra. The network load runs onRequest; onSuccess hands the result to
 * parseCandidates, which keeps an unfiltered copy in candidates and in the Session, applies
 * statusFilter, sorts with ItemSorter and gives the list to adapter. Typing in the search field
 * starts a worker thread that filters a cached result list under its lock and posts a copy to
 * listHandler, which shows only the newest search. On tablet UI a detail fragment fills the right
 * pane and filtering comes from a popup; on phones, taps open separate activities and filtering
 * comes from another screen. Both filter paths end in onActivityResult.
 */
package com.telvolin.mtsonline.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.adapter.CandidateListAdapter;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.ItemSorter;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.ui.fragment.BaseFragment;
import com.telvolin.mtsonline.ui.fragment.CandidatePhotoFragment;
import com.telvolin.mtsonline.ui.fragment.CandidateShowDispFragment;
import com.telvolin.mtsonline.widget.PinnedHeaderListView;
import com.telvolin.mtsonline.widget.TextViewBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考生列表
 */
public class CandidateListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PinnedHeaderListView.OnRefreshListener {

	/**
	 * Main list with a pinned header and pull-to-refresh; its adapter is also stored as its tag.
	 */
	private PinnedHeaderListView pinnedListView;

	private EditText searchEdit;
	private View cancelView;
	private View noResultView;
	private LinearLayout searchLayout;

	private ListView searchListView;
	private LinearLayout markerLayout;
	/**
	 * Looked up only on tablet UI in findViews and passed to every detail fragment as its parent;
	 * it stays null on phones.
	 */
	private BaseFragment leftFragment;

	private View titleLeftLayout;
	private View titleRightLayout;
	private ImageButton backButton;
	private TextView titleText;

	// 搜索栏叉叉图标
	private View searchClearView;
	/**
	 * The popup and the three status views are rebuilt on each showStatusPopup call, so they are
	 * null until the popup has been opened once.
	 */
	private PopupWindow statusPopup;
	private ImageButton selectButton;
	private View popupBackView;
	private View status0View;
	private View status1View;
	private View status2View;
	/**
	 * Letter index bar; markerText is the view it is given in findViews, and only when the layout
	 * has that view.
	 */
	private TextViewBar markerBar;
	private TextView markerText;

	// 是否为拍照列表
	private boolean isPhoto = true;

	// 初始化进入 status=0; 完成 status=1; 未完成 status=2;
	private int statusFilter = 0;

	// 原始未过滤数据
	private List<Candidate> candidates = new ArrayList<Candidate>();

	// 标识是否需要默认显示第一个考生详细信息
	private boolean showFirstDetail = true;
	// 标识如果选中的考生变了，则右侧详细信息也变
	private boolean detailOnSelect = false;

	/**
	 * adapter shows the filtered, sorted full list and searchAdapter the search results;
	 * setupViews builds both with the same mode.
	 */
	private CandidateListAdapter adapter;
	private CandidateListAdapter searchAdapter;

	// 最近的搜索结果
	private List<Candidate> searchResults;
	
	/**
	 * Set in onCreate; hideKeyboard and onItemClick fetch their own manager instead.
	 */
	private InputMethodManager inputManager = null;
	/**
	 * Text of the previous search, read and written under the searchResults lock; null means the
	 * cache must be refilled from the full list.
	 */
	String lastQuery = null;
	// Counts the searches started on the main thread; see startSearch.
	int searchSeq = 0;
	
	/**
	 * Static, so it is shared by all instances; each onCreate sets it back to false.
	 */
	public static boolean sDetailOpened = false;

	// 监听搜索输入框中的字符变化
	TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Empty text hides the clear icon and empties the search list; any other text shows
			// the search list, clears its selection and starts a new background search on every
			// edit.
			if (searchEdit.getText().toString() == null
					|| ("").equals(searchEdit.getText().toString())) {
				// 清除关键词
				searchClearView.setVisibility(View.GONE);
				// Created here if no search has run yet, so the lock below always has an object.
				if (searchResults == null)
					searchResults = new ArrayList<Candidate>();

				// The worker thread holds the same lock while filtering, so this reset cannot
				// interleave with a running pass.
				synchronized (searchResults) {
					lastQuery = null;
					searchResults.clear();
				}
				// A search still running posts a number that is no longer searchSeq, so its
				// results are dropped.
				searchSeq++;
				// A new empty list is handed over rather than clearing the list the adapter
				// already holds.
				searchAdapter.setCandidates(new ArrayList<Candidate>());
				searchAdapter.notifyDataSetChanged();
			} else {
				searchClearView.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.VISIBLE);
				searchAdapter.setSelectedCandidate(null);
				startSearch();
			}

		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The current Session is written under "adminSession" and put back by
		// onRestoreInstanceState.
		outState.putSerializable("adminSession", Session.getCurrent());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Session.setCurrent((Session) savedInstanceState.get("adminSession"));
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showFirstDetail, statusFilter and detailOnSelect are reset before setupViews, because
		// setupViews starts the first load, whose success handler reads them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.candidatelist);
		showFirstDetail = true;
		// Tint is applied only on KitKat or later, on tablet UI, and when the base class provides
		// statusBarTint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarTint != null) {
			if (getResources().getBoolean(R.bool.use_tablet_ui)) {
				statusBarTint.setTintResource(R.color.color_01);
			}
		}
		statusFilter = 0;
		detailOnSelect=false;
		setupViews();

		if (getResources().getBoolean(R.bool.use_tablet_ui)) {
		}
		
		sDetailOpened = false;
		inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}

	private void setupViews() {

		// Must run first; every later step here uses the views it looks up.
		findViews();

		bindClicks();

		// A "status" extra of 0, or none at all, picks the photo list; any other value picks the
		// discipline list. isPhoto then fixes the adapters' mode, the popup labels and which
		// detail screen opens.
		if (getIntent().getIntExtra("status", 0) == 0) {
			isPhoto = true;
			titleText.setText(R.string.candidatelist_list_title_taskphoto);
		} else {
			isPhoto = false;
			titleText.setText(R.string.candidatelist_list_title_disciplinary);
		}

		// 右上角列表选择
		selectButton.setVisibility(View.VISIBLE);
		selectButton.setOnClickListener(this);
		titleRightLayout.setOnClickListener(this);

		// 列表固定头部
		View header = getLayoutInflater().inflate(R.layout.candidatelist_header, pinnedListView, false);
		pinnedListView.setPinnedHeader(header);
		pinnedListView.initHeader(this);

		// 设置刷新监听事件
		pinnedListView.setOnRefreshListener(this);

		// The adapters must exist before bindLetterBar and before the first load, whose handler
		// calls adapter.setCandidates.
		adapter = new CandidateListAdapter(this, isPhoto);

		searchAdapter = new CandidateListAdapter(this, isPhoto);
		searchAdapter.setSelectedCandidate(null);
		searchListView.setAdapter(searchAdapter);
		searchListView.setTag(searchAdapter);

		pinnedListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		pinnedListView.setAdapter(adapter);
		pinnedListView.setTag(adapter);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) markerLayout.getLayoutParams();
		markerLayout.setLayoutParams(lp);

		bindLetterBar();

		// 监听输入栏的字符变化
		searchEdit.addTextChangedListener(searchWatcher);
		// 打开输入栏
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			// Returns false so the field still gets its normal touch handling; this only opens
			// search mode and the keyboard.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				cancelView.setVisibility(View.VISIBLE);
				noResultView.setVisibility(View.VISIBLE);
				searchLayout.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				searchEdit.setFocusable(true);
				searchEdit.setFocusableInTouchMode(true);
				searchEdit.requestFocus();
				// 打开软键盘
				InputMethodManager inputManager = (InputMethodManager) searchEdit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(searchEdit, 0);
				return false;
			}
		});
		
		// 初始化数据
		showLoading(getString(R.string.wait));
		// Loading is shown before the request starts. Each completion path (onSuccess, onRequestError,
		// onNoNetwork) hides it again.
		this.reconnectNetwork();
		// onRefresh uses the same pair of calls, so a pull-to-refresh repeats this first load.
		networkHelper.start();
	}


	@Override
	public void onSuccess(int requestCode, Object... data) {
		try {
			// The second data element is read as the ApiResult; a failed result goes to
			// onRequestError. Any exception, a JSON parse error included, is printed and dropped,
			// and the finally block hides loading and resets the header in every case.
			ApiResult result = (ApiResult) data[1];

			if (result.isSuccess()) {
				parseCandidates(result);
			} else {
				onRequestError(result.getErrorNo(), result.getMessage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			hideLoading();
			pinnedListView.resetHeader();
		}
	}

	private void parseCandidates(ApiResult result) throws JSONException {

		// Each entry needs name, examNO, incident, photoTaken, photoURL and a photoUpload object.
		// A missing key throws before candidates is touched, so the previous list stays.
		JSONArray jsonArray = result.getData().getJSONArray("candidates");
		List<Candidate> candidateList = new ArrayList<Candidate>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			Candidate candidate = new Candidate();
			candidate.setDisplayName(json.getString("name"));
			candidate.setCandidateNumber(json.getString("examNO"));
			candidate.setIncidentFlag(json.getInt("incident"));
			candidate.setPhotoTaken(json.getInt("photoTaken"));
			candidate.setPhotoUrl(json.getString("photoURL"));

			// 上传照片相关
			JSONObject jsonUpload = json.getJSONObject("photoUpload");
			candidate.setMode(jsonUpload.getInt("mode"));
			// The four upload fields are read only when mode is 6; for other modes they are left
			// unset.
			if (candidate.getMode() == 6) {
				candidate.setBucketName(jsonUpload.getString("bucketName"));
				candidate.setUploadUrl(jsonUpload.getString("uploadURI"));
				candidate.setForceVerify(jsonUpload.getInt("isForceVerify"));
				candidate.setUploadPath(jsonUpload.getString("uploadPath"));
			}

			candidateList.add(candidate);
		}

		// 自己保存一份未过滤的候选人 供下一次查询
		if (candidates == null)
			candidates = new ArrayList<Candidate>();

		// Cleared and refilled rather than replaced, so the list object stays the same one the
		// Session holds.
		candidates.clear();
		candidates.addAll(candidateList);
		
		Session.getCurrent().setCandidates(candidates);

		// The loops run from the end so removing index i does not shift entries still to be
		// checked. Status 1 keeps only done entries (photo taken, or incident set), status 2 only
		// the others. Example: three candidates where only the middle one has a photo leave that
		// one under 1 and the other two under 2.
		if (statusFilter == 1) {
			for (int i = candidateList.size() - 1; i >= 0; i--) {
				if (isPhoto) {
					if (!candidateList.get(i).isPhotoTaken())
						candidateList.remove(i);
				} else {
					if (!candidateList.get(i).isIncident())
						candidateList.remove(i);
				}
			}
		} else if (statusFilter == 2) {
			for (int i = candidateList.size() - 1; i >= 0; i--) {
				if (isPhoto) {
					if (candidateList.get(i).isPhotoTaken())
						candidateList.remove(i);
				} else {
					if (candidateList.get(i).isIncident())
						candidateList.remove(i);
				}
			}

		}

		// 排序
		ItemSorter itemSorter = new ItemSorter();
		itemSorter.setItems(candidateList);
		itemSorter.addLetterIndex();
		itemSorter.sortItems();

		// 显示结果
		adapter.setCandidates(candidateList);

		// On the first tablet load, n advances past leading index entries to the first real
		// candidate; for [index "A", Alice, Amy] n is 1 and Alice opens in the right pane and is
		// marked selected. An empty list, or one of index entries only, opens nothing.
		if (this.getResources().getBoolean(R.bool.use_tablet_ui) && showFirstDetail) {

			showFirstDetail = false;
			int n = 0;
			while (n < candidateList.size()
					&& candidateList.get(n).isPinyinMode()) {
				n++;
			}

			if (n < candidateList.size()) {
				Candidate candidate = candidateList.get(n);

				if (isPhoto) {
					CandidatePhotoFragment frag = new CandidatePhotoFragment();
					frag.setCandidate(candidate);
					frag.setParentFragment(leftFragment);
					adapter.setSelectedCandidate(candidate);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.candidatelist_rightdetails,
									frag)
							.commit();
				} else {
					CandidateShowDispFragment frag = new CandidateShowDispFragment();
					frag.setCandidate(candidate);
					frag.setParentFragment(leftFragment);
					adapter.setSelectedCandidate(candidate);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.candidatelist_rightdetails,
								frag)
						.commit();
				}
			}
			
		} else if (this.getResources().getBoolean(R.bool.use_tablet_ui)&& detailOnSelect) {

			detailOnSelect = false;
			Candidate candidate = (Candidate) adapter.getSelectedItem();
			if (isPhoto) {
				CandidatePhotoFragment frag = new CandidatePhotoFragment();
				frag.setParentFragment(leftFragment);
				frag.setCandidate(candidate);
				
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.candidatelist_rightdetails,
								frag)
						.commit();
			} else {
				CandidateShowDispFragment frag = new CandidateShowDispFragment();
				frag.setParentFragment(leftFragment);
				frag.setCandidate(candidate);
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.candidatelist_rightdetails,
								frag)
						.commit();
			}
		}
		// The list refresh goes through listHandler as well, so the adapter is notified from the main
		// thread.
		listHandler.obtainMessage(MSG_LIST_DONE).sendToTarget();
	}

	public void requestDetailOnSelect() {
		// Only sets the flag; it acts on the next parseCandidates.
		this.detailOnSelect = true;
	}

	@Override
	public Object onRequest(int requestCode, Object... params) throws Exception {
		ApiClient api = new ApiClient();
		// Loads the candidates for the current Session's id and code; the two trailing zeros are
		// passed as they stand.
		return api.getCandidates(Session.getCurrent().getSessionId(), Session
				.getCurrent().getSessionCode(), 0,0);
	}

	@Override
	public void onRequestError(int requestCode, String message) {
		super.onRequestError(requestCode, message);
		// Shows the message in an alert with a cancel button and no second action, then hides
		// loading and resets the pull header.
		AlertUtils.showAlert(this, message, getString(R.string.cancel),
				null);
		hideLoading();
		pinnedListView.resetHeader();
	}
	
	@Override
	public void onNoNetwork(int requestCode){
		super.onNoNetwork(requestCode);
		// Hides loading and resets the pull header without an alert of its own.
		hideLoading();
		pinnedListView.resetHeader();
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard() {
		// Returns early if called before findViews has looked up the field.
		if (searchEdit == null)
			return;

		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	// 绑定单击事件

	private void bindClicks() {
		backButton.setOnClickListener(this);
		titleLeftLayout.setOnClickListener(this);
		searchClearView.setOnClickListener(this);
		noResultView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

		// Item clicks are wired only on phone UI; on tablet UI this activity sets no item listener
		// on either list.
		if (!this.getResources().getBoolean(R.bool.use_tablet_ui)) {
			searchListView.setOnItemClickListener(this);
			pinnedListView.setOnItemClickListener(this);
		}

	}

	/**
	 * 根据搜索内容过滤记录
	 */
	private void startSearch() {
		if (searchResults == null)
			searchResults = new ArrayList<Candidate>();
		// The text and the full list are read here on the main thread, which refills the list on
		// a refresh; the worker gets copies.
		final String query = searchEdit.getText().toString();
		final List<Candidate> all = new ArrayList<Candidate>(Session.getCurrent().getCandidates());
		// Pre-increment gives each call a new number: with searchSeq at 3 this search is 4, and
		// any older search still running posts 3 and is dropped.
		final int seq = ++searchSeq;
		// Each call starts its own thread; overlapping threads run one at a time on the
		// searchResults lock.
		Thread thread = new Thread() {
			@Override
			public void run() {

				// 只在搜索内容不是匹配上一次搜索时才刷新缓存数据
				synchronized (searchResults) {
					// If the new text contains the last one, as "ab" after "a", the cached results
					// are narrowed further; otherwise the cache is refilled from the copied full
					// list first.
					if (lastQuery == null || query.indexOf(lastQuery) == -1) {
						searchResults.clear();
						searchResults.addAll(all);
					}
					lastQuery = query;
					
					// 过滤出当前匹配的结果
					for (int i = searchResults.size() - 1; i >= 0; i--) {
						if (!searchResults.get(i).equals(lastQuery)) {
							searchResults.remove(i);
						}
					}

					// A copy of the results is posted to listHandler, which was created with the
					// activity on the main thread, so the adapter's list is set and refreshed there
					// and never changes under it on this worker thread.
					listHandler.obtainMessage(MSG_SEARCH_DONE, seq, 0,
							new ArrayList<Candidate>(searchResults)).sendToTarget();
				}
			}
		};
		thread.start();
	}

	/**
	 * What codes for listHandler; search messages carry their sequence number in arg1 and the
	 * result copy in obj.
	 */
	final int MSG_SEARCH_DONE = 0;
	final int MSG_LIST_DONE = 1;

	@SuppressLint("HandlerLeak")
	private Handler listHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_SEARCH_DONE) {
				// Only the newest search's results are shown.
				if (msg.arg1 != searchSeq)
					return;
				// obj is always the list copy posted by startSearch.
				searchAdapter.setCandidates((List<Candidate>) msg.obj);
				searchAdapter.notifyDataSetChanged();
			} else if (msg.what == MSG_LIST_DONE) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 绑定字母列表事件处理
	 */
	void bindLetterBar() {

		// Skipped when the layout has no letter bar.
		if (markerBar != null) {
			markerBar
					.setOnTouchingLetterChangedListener(new TextViewBar.OnLetterChangedListener() {
						@Override
						public void onLetterChanged(String s) {
							try {
								// -1 means no entry for that letter; the list is scrolled one past
								// the adapter position, as in resetSearch. Any exception is
								// swallowed and the list stays where it was.
								int n = adapter.getPositionForLetter(s);
								if (n != -1) {
									pinnedListView.setSelection(n + 1);
								}
							} catch (Exception ex) {

							}
						}
					});
		}
	}

	/**
	 * 查询控件
	 */
	private void findViews() {
		pinnedListView = (PinnedHeaderListView) findViewById(R.id.candidatelist_listview);
		markerLayout = (LinearLayout) findViewById(R.id.candidatelist_markerlly);

		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		titleLeftLayout = findViewById(R.id.title_left_rl);
		titleText = (TextView) findViewById(R.id.title_center_tv);

		titleText.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);

		searchEdit = (EditText) findViewById(R.id.candidatelist_search_content);
		cancelView = findViewById(R.id.candidatelist_cancel);
		searchClearView = findViewById(R.id.candidatelist_search_clear);
		noResultView = findViewById(R.id.candidatelist_searchnoresult);
		searchLayout = (LinearLayout) findViewById(R.id.candidatelist_search_lly);
		searchListView = (ListView) findViewById(R.id.candidatelist_searchlistview);

		titleRightLayout = findViewById(R.id.title_right_rl);
		selectButton = (ImageButton) findViewById(R.id.title_right_select);

		markerBar = (TextViewBar) findViewById(R.id.candidatelist_markers);
		markerText = (TextView) findViewById(R.id.candidatelist_marker);
		
		// 如果是平板左侧面板
		if (getResources().getBoolean(R.bool.use_tablet_ui)) {
			// Only the tablet layout has the left fragment.
			leftFragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.candidatelist_leftfragment);
		}

		if (markerText != null) {
			markerBar.setTextView(markerText);
		}
	}

	/**
	 * 各控件单击事件处理
	 */
	@Override
	public void onClick(View view) {
		try {
			// The view is disabled during handling and re-enabled in finally, even if a branch
			// throws.
			view.setEnabled(false);
			switch (view.getId()) {
			case R.id.title_back_btn:
			case R.id.title_left_rl:
				if (getResources().getBoolean(R.bool.use_tablet_ui)) {
					if (sDetailOpened) {
					}
				}
				finish();
				break;
			case R.id.candidatelist_search_clear:
				// Emptying the text fires searchWatcher, which clears the search results.
				searchEdit.setText("");
				break;
			case R.id.candidatelist_cancel:
			case R.id.candidatelist_searchnoresult:
				// Closes search mode: the same steps as the tail of resetSearch, without copying
				// the search selection to the main list.
				cancelView.setVisibility(View.GONE);
				noResultView.setVisibility(View.GONE);
				searchLayout.setGravity(Gravity.CENTER);
				searchEdit.setText("");
				hideKeyboard();

				break;
			case R.id.title_right_rl:
			case R.id.title_right_select:
				if (this.getResources().getBoolean(R.bool.use_tablet_ui)) {
					// Tablet UI opens the popup; phones open CandidateSelectActivity with the
					// current filter and mode, whose answer comes back as request 2032.
					showStatusPopup();
				} else {
					Intent i = new Intent();
					i.setClass(this, CandidateSelectActivity.class);
					i.putExtra("selectstatus", statusFilter);
					i.putExtra("isphoto", isPhoto);
					startActivityForResult(i, 2032);
				}
				break;
			case R.id.candidateselect_status0:
				// Each popup choice calls onActivityResult with request 2032 and result 2033, the
				// same path the phone's select screen takes, and then closes the popup.
				status0View.setSelected(true);
				status1View.setSelected(false);
				status2View.setSelected(false);
				Intent data = new Intent();
				data.putExtra("selectstatus", 0);
				onActivityResult(2032, 2033, data);
				if (statusPopup != null && statusPopup.isShowing()) {
					statusPopup.dismiss();
				}
				break;
			case R.id.candidateselect_status1:
				status0View.setSelected(false);
				status1View.setSelected(true);
				status2View.setSelected(false);
				Intent data1 = new Intent();
				data1.putExtra("selectstatus", 1);
				onActivityResult(2032, 2033, data1);
				if (statusPopup != null && statusPopup.isShowing()) {
					statusPopup.dismiss();
				}
				break;
			case R.id.candidateselect_status2:
				status0View.setSelected(false);
				status1View.setSelected(false);
				status2View.setSelected(true);
				Intent data2 = new Intent();
				data2.putExtra("selectstatus", 2);
				onActivityResult(2032, 2033, data2);

				if (statusPopup != null && statusPopup.isShowing()) {
					statusPopup.dismiss();
				}
				break;
			case R.id.candidateselect_popup_back:
				if (statusPopup != null && statusPopup.isShowing()) {
					statusPopup.dismiss();
				}
				break;
			default:
				break;
			}
		} finally {
			view.setEnabled(true);
		}
	}

	// 显示状态筛选对话框
	private void showStatusPopup() {
		// A new view is inflated on every call; the two labels depend on photo or discipline mode.
		View selectView = LayoutInflater.from(this).inflate(R.layout.popup_candidateselect, null);
		status0View = selectView.findViewById(R.id.candidateselect_status0);
		status1View = selectView.findViewById(R.id.candidateselect_status1);
		status2View = selectView.findViewById(R.id.candidateselect_status2);
		TextView text1 = (TextView) selectView.findViewById(R.id.candidateselect_statustv1);
		TextView text2 = (TextView) selectView.findViewById(R.id.candidateselect_statustv2);

		text1.setText(isPhoto ? R.string.candidateselect_statustask : R.string.candidateselect_statusdisciplinary);
		text2.setText(isPhoto ? R.string.candidateselect_statusnotask : R.string.candidateselect_statusnodisciplinary);

		popupBackView = selectView.findViewById(R.id.candidateselect_popup_back);
		popupBackView.setOnClickListener(this);

		status0View.setOnClickListener(this);
		status1View.setOnClickListener(this);
		status2View.setOnClickListener(this);

		if (statusFilter == 0)
			status0View.setSelected(true);
		else if (statusFilter == 1)
			status1View.setSelected(true);
		else if (statusFilter == 2)
			status2View.setSelected(true);

		statusPopup = new PopupWindow(selectView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		statusPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		statusPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		statusPopup.setFocusable(true);
		statusPopup.setBackgroundDrawable(new BitmapDrawable());
		// The window is dimmed to 0.7 alpha while the popup is up; the dismiss listener restores
		// 1.0.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
		// 点击其他地方消失
		statusPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});

		// Shown below selectButton, shifted -28 dp across and 10 dp down after conversion to
		// pixels.
		statusPopup.showAsDropDown(selectButton, NetworkUtil.dpToPx(this, -28.0f), NetworkUtil.dpToPx(this, 10.0f));
	}

	/**
	 * 点击候选人列表，跳转到候选人信息界面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 将软键盘自动收起
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

		// The item comes from the tapped list's own adapter, so this serves both the main and
		// search lists; index entries are ignored. Photo mode opens CandidatePhotoActivity as
		// request 2043, otherwise ShowdisciplineActivity as 2044.
		Candidate candidate = (Candidate) parent.getAdapter().getItem(position);
		if (!candidate.isPinyinMode()) {

			if (isPhoto) {
				Intent intent = new Intent();
				intent.setClass(this, CandidatePhotoActivity.class);
				intent.putExtra("candidate", candidate);
				startActivityForResult(intent, 2043);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ShowdisciplineActivity.class);
				intent.putExtra("candidate", candidate);
				startActivityForResult(intent, 2044);
			}
		}

	}

	public boolean isPhotoMode() {
		return isPhoto;
	}

	/**
	 * 点击返回按钮调用
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2032 with result 2033 is a filter choice: search is reset first, and the list is
		// re-filtered from candidates only if the status changed, with the same rules as
		// parseCandidates. Example: going from 0 to 2 leaves only unfinished candidates. Any
		// exception, such as null data, is swallowed.
		if (requestCode == 2032) {
			// 点击筛选按钮进入筛选界面
			if (resultCode == 2033) {
				try {
					// 重置搜索
					resetSearch();

					// 设置筛选状态 0，1，2
					int selectedStatus = data.getExtras().getInt(
							"selectstatus", 0);
					if (selectedStatus != statusFilter) {
						statusFilter = selectedStatus;

						List<Candidate> candidateList = new ArrayList<Candidate>();
						candidateList.addAll(candidates);

						// 将筛选项从未过滤的候选人中过滤出来
						// 选项为1时，去除未完成的考生记录
						if (statusFilter == 1) {
							for (int i = candidateList.size() - 1; i >= 0; i--) {
								if (isPhoto) {
									if (!candidateList.get(i).isPhotoTaken())
										candidateList.remove(i);
								} else {
									if (!candidateList.get(i).isIncident())
										candidateList.remove(i);
								}
							}
						} else if (statusFilter == 2) {
							// 选项为2时，去除已完成的考生记录
							for (int i = candidateList.size() - 1; i >= 0; i--) {
								if (isPhoto) {
									if (candidateList.get(i).isPhotoTaken())
										candidateList.remove(i);
								} else {
									if (candidateList.get(i).isIncident())
										candidateList.remove(i);
								}
							}
						}

						// 排序
						ItemSorter itemSorter = new ItemSorter();
						itemSorter.setItems(candidateList);
						itemSorter.addLetterIndex();
						itemSorter.sortItems();

						adapter.setCandidates(candidateList);

						// 显示筛选结果
						adapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {

				}
			}
		} else if(requestCode == 2043
				|| requestCode == 2044) {
			// 从考生详情返回
			resetSearch();
			// Back from a detail screen, search is always reset; result 2055 also sets the filter
			// back to 0 and starts a refresh, so the reload shows everyone.
			if (resultCode == 2055) {
				statusFilter = 0;
				pinnedListView.startRefresh();
			}
		}
	}

	public void resetSearch() {
		// Only when search mode is open: the search selection is copied to the main list and the
		// list scrolls to it. If the lookup or scroll throws, as with no selection, it is printed
		// and the reset goes on.
		if (cancelView.getVisibility() != View.GONE) {
			detailOnSelect = false;
			try {
				// 将搜索选择的同步到全部列表
				Candidate candidate = searchAdapter.getSelectedCandidate();
				adapter.setSelectedCandidate(candidate);
				adapter.notifyDataSetChanged();
				// 滚动全部列表到选择记录
				candidate = adapter.getSelectedCandidate();
				pinnedListView.setSelection(candidate.getListPosition() + 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		cancelView.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
		searchLayout.setGravity(Gravity.CENTER);

		// Emptying the text fires searchWatcher, which clears the search results.
		searchEdit.setText("");
		hideKeyboard();
	}

	public void setStatusFilter(int i) {
		// Only stores the value; the list is not filtered again until the next load.
		this.statusFilter = i;
	}

	public void setShowDetail(boolean b) {
		// Same flag as requestDetailOnSelect, but it can also clear it.
		this.detailOnSelect = b;
	}

	@Override
	public void onRefresh() {
		// 下拉刷新列表
		this.reconnectNetwork();
		// statusFilter and detailOnSelect are kept, so the reload applies the current filter.
		networkHelper.start();
	}

	@Override
	IBinder getInputToken() {
		// Uses the focused view's window token when there is one, otherwise the search field's.
		if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
			return this.getCurrentFocus().getWindowToken();
		}
		return searchEdit.getWindowToken();
	}
}
