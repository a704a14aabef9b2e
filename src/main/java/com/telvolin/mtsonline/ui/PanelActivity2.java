/*
 * Second paged drawing screen, with the tool panels inline instead of in a popup. Size, colour and
 * eraser CustomViewGroups feed PanelView through value-change listeners, and setPanelMode records
 * which panel is open in currentMode. Pages are stored as JSON and PNG files per zero-based index
 * under the responses directory. Add, left and right each save first on a worker thread, then post
 * MSG_UPDATE_PAGE to the main-thread handler. imagePaths collects the PNG paths of saved pages,
 * drops pages whose bitmap is blank, and is returned as the "imgs" extra when the user saves and
 * closes.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.widget.CustomViewGroup;
import com.telvolin.mtsonline.widget.PanelView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class PanelActivity2 extends BaseActivity implements View.OnClickListener,
		CustomViewGroup.ValueChangeListener {
	public static PanelActivity2 instance;

	private View handsetButton;
	private View eraserSetButton;
	private View saveCloseButton;
	private View handsetColorButton;
	private View backButton;
	private View nextButton;
	private View addButton;
	private View clearButton;
	private View leftButton;
	private View rightButton;
	private TextView pageText;
	private PanelView panelView;

	/**
	 * setPanelMode shows one of panelView1 to panelView4 at a time. panelView5 is governed only by
	 * the "panel_help_uuid" preference check in onCreate and by the first touch.
	 */
	private View panelView1;
	private View panelView2;
	private View panelView3;
	private View panelView4;
	private View panelView5;

	private String docName;
	private int maxPage = 5;
	private int pageCount = 1;
	/**
	 * Overwritten by the "current" extra in onCreate and used zero-based; the label shows it plus
	 * one.
	 */
	private int currentPage = 1;
	/**
	 * Stays -1 only until onCreate calls setPanelMode(1). Afterwards it holds 1, 3, 5, 7 or 9, and
	 * onClick and onTouchEvent branch on it.
	 */
	private int currentMode = -1;
	final int MSG_UPDATE_PAGE = 0;
	final int MSG_REFRESH = 1;
	static final String TAG = PanelActivity2.class.getSimpleName();

	private CustomViewGroup sizeGroup;
	private CustomViewGroup colorGroup;
	private CustomViewGroup eraserGroup;

	/**
	 * Fallback brush palette, used when the intent's "brushColors" extra is null or empty.
	 */
	private final String[] presetColors = new String[] { "#000000", "#E60012",
			"#EB6100", "#FFE109", "#07923E", "#51BFCC", "#083090", "#7E2E8E" };

	/**
	 * PNG paths of pages that have saved files, with no duplicates added by savePage; sent back
	 * with the result.
	 */
	private ArrayList<String> imagePaths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panel2);

		bindViews();
		bindListeners();
		setPanelMode(1);
		// panelView5 starts visible only when the stored uuid equals the current session's uuid;
		// onTouchEvent stores that uuid when it hides the view.
		String uuid = PrefUtil.getString(this, "panel_help_uuid", null);
		if (uuid != null && uuid.equals(Session.getInstance().getUuid())) {
			panelView5.setVisibility(View.VISIBLE);
		}
		imagePaths = new ArrayList<>();

		Bundle bundle = this.getIntent().getExtras();
		String x = bundle.getString("x");
		String y = bundle.getString("y");
		String width = bundle.getString("width");
		String height = bundle.getString("height");
		maxPage = bundle.getInt("maxFrame");
		currentPage = bundle.getInt("current");
		String docName = bundle.getString("name");
		String bgColor = bundle.getString("bgColor");
		String[] brushColors = bundle.getStringArray("brushColors");
		int top = bundle.getInt("top");

		if (brushColors != null && brushColors.length > 0) {
			colorGroup.setColors(brushColors);
		} else {
			colorGroup.setColors(presetColors);
		}

		// While the status-bar tint pads the content, the window starts under the status bar and
		// the content below that padding, whatever the exam page's frame top was.
		if (statusBarTint != null)
			top = findViewById(android.R.id.content).getPaddingTop();
		// On phone layouts the title bar height is added on top; a 60 px padding plus a 48 px
		// title gives 108.
		if (!this.getResources().getBoolean(R.bool.use_tablet_ui))
			top += (int) getResources().getDimension(R.dimen.main_title_height);

		// The pen starts with whatever the size and colour groups currently hold, before the first
		// page is bound.
		panelView.setCurrentColor(colorGroup.getCurrentValue());
		panelView.setCurrentSize(sizeGroup.getCurrentSize());
		panelView.setDisplayTop(top);
		loadDocument(docName);
	}

	/**
	 * Also fills imagePaths, so pages saved in an earlier session are returned even if they are
	 * not edited now.
	 */
	public void loadDocument(String fileName) {
		this.docName = fileName;
		panelView.setJsonPath(getCurrentJsonPath());
		pageCount = 0;
		for (int i = 0; i < maxPage; i++) {
			if (FileUtils.fileExists(getJsonPathForPage(i))) {
				// The total runs to the last saved page, counting a blank page left unsaved before it.
				pageCount = i + 1;
				// Added whenever the JSON file exists; whether the PNG exists is not checked.
				imagePaths.add(getPngPathForPage(i));
			}
		}
		if (pageCount == 0)
			pageCount++;

		pageText.setText((currentPage + 1) + "/" + pageCount);
	}

	public String getCurrentJsonPath() {
		return getJsonPathForPage(currentPage);
	}

	public String getJsonPathForPage(int pageNum) {
		return FileUtils.getResponsesDir() + docName + "-" + pageNum
				+ ".j";
	}

	private String getCurrentImagePath() {
		return getPngPathForPage(currentPage);
	}

	private String getPngPathForPage(int pageNum) {
		return FileUtils.getResponsesDir() + docName + "-" + pageNum
				+ ".png";
	}

	/**
	 * The size and colour groups share onValueChanged, while the eraser group gets its own
	 * listener. That listener switches the canvas with resetColor and applies the eraser group's
	 * size.
	 */
	private void bindListeners() {
		handsetButton.setOnClickListener(this);
		handsetColorButton.setOnClickListener(this);
		eraserSetButton.setOnClickListener(this);
		sizeGroup.setValueChangeListener(this);
		colorGroup.setValueChangeListener(this);
		eraserGroup.setValueChangeListener(new CustomViewGroup.ValueChangeListener() {

			@Override
			public void onValueChanged(int value, int size) {
				panelView.resetColor();
				panelView.setCurrentSize(size);
			}
		});
		saveCloseButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	private void bindViews() {
		handsetButton = findViewById(R.id.panel_handset);
		handsetColorButton = findViewById(R.id.panel_handsetcolor);
		eraserSetButton = findViewById(R.id.panel_eraserset);

		panelView = (PanelView) findViewById(R.id.panel_panelview);
		pageText = (TextView) findViewById(R.id.panel_page);

		sizeGroup = (CustomViewGroup) findViewById(R.id.popu_handset_size);

		colorGroup = (CustomViewGroup) findViewById(R.id.popu_handset_color);

		eraserGroup = (CustomViewGroup) findViewById(R.id.popu_handset_eraser);

		saveCloseButton = findViewById(R.id.panel_saveclose);
		addButton = findViewById(R.id.panel_add);
		backButton = findViewById(R.id.panel_back);
		clearButton = findViewById(R.id.panel_clear);
		leftButton = findViewById(R.id.panel_left);
		rightButton = findViewById(R.id.panel_right);
		nextButton = findViewById(R.id.panel_next);

		panelView1 = findViewById(R.id.panel_view1);
		panelView2 = findViewById(R.id.panel_view2);
		panelView3 = findViewById(R.id.panel_view3);
		panelView4 = findViewById(R.id.panel_view4);
		panelView5 = findViewById(R.id.panel_view5);
	}

	/**
	 * Mode 1 shows panelView1 with no tool button selected. Mode 3 shows panelView2 with the pen
	 * button selected, mode 5 shows panelView3 with the colour button selected, and mode 7 shows
	 * panelView4 with the eraser button selected. Any other value changes no views but is still
	 * stored.
	 */
	private void setPanelMode(int mode) {
		switch (mode) {
		case 1:
			panelView1.setVisibility(View.VISIBLE);
			panelView2.setVisibility(View.GONE);
			panelView3.setVisibility(View.GONE);
			panelView4.setVisibility(View.GONE);
			handsetButton.setSelected(false);
			handsetColorButton.setSelected(false);
			eraserSetButton.setSelected(false);
			break;
		case 3:
			panelView1.setVisibility(View.GONE);
			panelView2.setVisibility(View.VISIBLE);
			panelView3.setVisibility(View.GONE);
			panelView4.setVisibility(View.GONE);
			handsetButton.setSelected(true);
			handsetColorButton.setSelected(false);
			eraserSetButton.setSelected(false);
			break;
		case 5:
			panelView1.setVisibility(View.GONE);
			panelView2.setVisibility(View.GONE);
			panelView3.setVisibility(View.VISIBLE);
			panelView4.setVisibility(View.GONE);
			handsetButton.setSelected(false);
			handsetColorButton.setSelected(true);
			eraserSetButton.setSelected(false);
			break;
		case 7:
			panelView1.setVisibility(View.GONE);
			panelView2.setVisibility(View.GONE);
			panelView3.setVisibility(View.GONE);
			panelView4.setVisibility(View.VISIBLE);
			handsetButton.setSelected(false);
			handsetColorButton.setSelected(false);
			eraserSetButton.setSelected(true);
			break;
		// Same visible view as mode 1, but the eraser button stays selected, so a touch closes the
		// eraser panel without leaving eraser mode.
		case 9:
			panelView1.setVisibility(View.VISIBLE);
			panelView2.setVisibility(View.GONE);
			panelView3.setVisibility(View.GONE);
			panelView4.setVisibility(View.GONE);
			handsetButton.setSelected(false);
			handsetColorButton.setSelected(false);
			eraserSetButton.setSelected(true);
			break;
		}
		currentMode = mode;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.panel_saveclose:
			try {
				showLoading(getString(R.string.wait));
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Saved on the worker thread before the result is set, so a page saved now
						// is already in imagePaths when the list is attached.
						savePage();
						setResult(1,
								new Intent().putExtra("imgs", imagePaths));
						finish();
					}
				}).start();
			} catch (Exception ex) {
				hideLoading();
			}
			break;
		case R.id.panel_handset:
			// A second click on the same button closes its panel. Opening it reapplies the pen
			// size and colour, which takes the canvas out of eraser settings.
			if (currentMode == 3) {
				setPanelMode(1);
			} else {
				panelView.setCurrentSize(sizeGroup.getCurrentSize());
				panelView.setCurrentColor(colorGroup.getCurrentValue());
				setPanelMode(3);
			}
			break;
		case R.id.panel_eraserset:
			// Both eraser modes count as active, so the button turns the eraser off from either
			// one. Turning it off restores the pen from the size and colour groups.
			if (currentMode == 7 || currentMode == 9) {
				setPanelMode(1);
				panelView.setCurrentSize(sizeGroup.getCurrentSize());
				panelView.setCurrentColor(colorGroup.getCurrentValue());
			} else {
				setPanelMode(7);
				panelView.resetColor();
				panelView.setCurrentSize(eraserGroup.getCurrentSize());
			}
			break;
		case R.id.panel_handsetcolor:
			if (currentMode == 5) {
				setPanelMode(1);
			} else {
				panelView.setCurrentSize(sizeGroup.getCurrentSize());
				panelView.setCurrentColor(colorGroup.getCurrentValue());
				setPanelMode(5);
			}
			break;
		case R.id.panel_add:
			// With maxPage 5 and pageCount 4, the new page gets index 4 and the label reads "5/5";
			// at pageCount 5 the toast is shown.
			if (pageCount + 1 <= maxPage) {
				showLoading(getString(R.string.wait));
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Must run before pageCount and currentPage change, since
						// getCurrentJsonPath and getCurrentImagePath read currentPage.
						savePage();
						pageCount++;
						currentPage = pageCount - 1;
						panelView.setJsonPath(getCurrentJsonPath());
						panelView.clearCanvas();
						handler.sendEmptyMessage(MSG_UPDATE_PAGE);
					}
				}).start();
			} else {
				AlertUtils.showShortToast(this, "已超过最大页数");
			}
			break;
		case R.id.panel_left:
			// Index 0 is the first page, so there is nothing further left.
			if (currentPage > 0) {
				try {
					showLoading(getString(R.string.wait));
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Saved under the old index, then the index moves and the neighbouring
							// page's JSON is loaded.
							savePage();
							currentPage--;
							try {
								panelView.loadJson(getCurrentJsonPath());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							handler.sendEmptyMessage(MSG_UPDATE_PAGE);
						}
					}).start();
				} catch (Exception ex) {
					hideLoading();
				}
			}
			break;
		case R.id.panel_right:
			// currentPage 1 with pageCount 3 may move to 2; at 2 the test fails because 3 < 3 is
			// false.
			if (currentPage + 1 < pageCount) {
				try {
					showLoading(getString(R.string.wait));
					new Thread(new Runnable() {

						@Override
						public void run() {
							savePage();
							currentPage++;
							try {
								panelView.loadJson(getCurrentJsonPath());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							handler.sendEmptyMessage(MSG_UPDATE_PAGE);
						}
					}).start();
				} catch (Exception ex) {
					hideLoading();
				}
			}
			break;
		case R.id.panel_clear:
			panelView.clear();
			// After clearing, any open panel closes and the pen size and colour come back, so an
			// active eraser is switched off.
			setPanelMode(1);
			panelView.setCurrentSize(sizeGroup.getCurrentSize());
			panelView.setCurrentColor(colorGroup.getCurrentValue());
			break;
		case R.id.panel_back:
			panelView.undo();
			break;
		case R.id.panel_next:
			panelView.redo();
			break;
		}
	}

	/**
	 * Created during construction on the main thread, so worker threads post to it to change the
	 * label and hide the dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PAGE:
				pageText.setText((currentPage + 1) + "/" + pageCount);
				hideLoading();
				break;
			case MSG_REFRESH:
				hideLoading();
				break;
			}
		}
	};

	@Override
	public void onValueChanged(int value, int size) {
		// 画笔颜色或大小改变
		panelView.setCurrentColor(colorGroup.getCurrentValue());
		// Both values are read from the groups rather than from the arguments, so a change in
		// either group reapplies the pair.
		panelView.setCurrentSize(sizeGroup.getCurrentSize());

		// The value argument is passed on to the size group's setColor.
		sizeGroup.setColor(value);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// 隐藏提示
		if (panelView5.getVisibility() != View.GONE) {
			panelView5.setVisibility(View.GONE);
			PrefUtil.putString(this, "panel_help_uuid", Session.getInstance()
					.getUuid());
		}
		panelView.onTouchEvent(me);
		// Every touch closes the open panel: the eraser modes 7 and 9 become 9 and stay erasing,
		// and all other modes become 1.
		if (currentMode == 7 || currentMode == 9) {
			setPanelMode(9);
		} else {
			setPanelMode(1);
		}
		return super.onTouchEvent(me);
	}

	/**
	 * Same save flow as in PanelActivity: the PNG is written first and the JSON only if that
	 * succeeded. This version also keeps imagePaths in step with what is on disk.
	 */
	public void savePage() {
		try {
			if (panelView.getModify()) {
				final String json = panelView.getJSONArray().toString();
				final File dir = new File(FileUtils.getResponsesDir());
				if (!dir.exists())
					dir.mkdir();
				try {
					// A failed write keeps the modified flag, so the next save writes the page again.
					if (!FileUtils.savePng(panelView.getBitmap(), getCurrentImagePath())
							|| !FileUtils.writeFile(getCurrentJsonPath(), json))
						return;
					// Only the first save of a page adds its path; pages already listed by
					// loadDocument are not added again.
					if (!imagePaths.contains(getCurrentImagePath()))
						imagePaths.add(getCurrentImagePath());
				} catch (Exception ex) {
					// A blank bitmap makes getBitmap throw "bitmap is white". In that case this
					// page's JSON and PNG files are handed to FileCleaner and its path leaves the
					// list. Any other exception reaches the outer catch and is logged.
					if ("bitmap is white".equals(ex.getMessage())) {
						new FileCleaner(getCurrentJsonPath());
						new FileCleaner(getCurrentImagePath());
						imagePaths.remove(getCurrentImagePath());
						FileLog.logError(TAG, "bitmap is white");
					} else {
						throw ex;
					}
				}
			}
			// Also reached after a blank page has been handled, so that page is not saved again
			// until it changes.
			panelView.resetModified();
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs before recycleBitmap because the save reads the canvas bitmap.
		savePage();
		if (panelView != null)
			panelView.recycleBitmap();
		System.gc();
	}

	/**
	 * 返回当前获得焦点的 View 的窗口令牌，没有时返回 null
	 */
	@Override
	IBinder getInputToken() {
		// 获取当前获得焦点的View
		if (PanelActivity2.this.getCurrentFocus() == null
				|| PanelActivity2.this.getCurrentFocus().getWindowToken() == null) {
			return null;
		}
		return PanelActivity2.this.getCurrentFocus().getWindowToken();
	}
}
