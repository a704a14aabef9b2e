/*
 * Hosts a paged drawing canvas for one named document. Each page is a PanelView drawing stored
 * under the responses directory as a JSON file plus a PNG, keyed by document name and zero-based
 * page index. onCreate reads the page limit, start page and display top from the intent, then
 * loadDocument counts the existing pages. Adding a page or moving left or right always saves the
 * current page before currentPage changes, because every file path is derived from currentPage.
 * Moves run on a worker thread and post MSG_UPDATE_PAGE to handler, which refreshes the
 * "page/total" label and hides the loading dialog.
 */
package com.telvolin.mtsonline.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.widget.PanelView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PanelActivity extends BaseActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Assigned in onCreate, so it points at the most recently created instance.
	 */
	public static PanelActivity instance;

	private View handsetButton;
	private View eraserSetButton;
	private View saveCloseButton;
	private View handsetColorView;
	private View backButton;
	private View nextButton;
	private View addButton;
	private View clearButton;
	private View leftButton;
	private View rightButton;
	private TextView pageText;
	private PanelView panelView;
	private String docName;
	/**
	 * Zero-based page index; the label shows it plus one. onCreate overwrites this and maxPage
	 * with the "current" and "maxFrame" extras, and Bundle.getInt yields 0 for a missing key.
	 */
	private int currentPage = 0;
	private int maxPage = 5;
	private int pageCount = 1;
	private List<Boolean> pageFlags;
	/**
	 * Message codes for handler; only MSG_UPDATE_PAGE updates the label.
	 */
	final int MSG_UPDATE_PAGE = 0;
	final int MSG_REFRESH = 1;
	static final String TAG = PanelActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panel);

		if (Build.VERSION.SDK_INT >= 19) {
			if (statusBarTint != null)
				statusBarTint.setTintResource(R.color.Black);
		}

		instance = this;

		panelView = (PanelView) findViewById(R.id.panel_panelview);

		Bundle bundle = this.getIntent().getExtras();
		String x = bundle.getString("x");
		String y = bundle.getString("y");
		String width = bundle.getString("width");
		String height = bundle.getString("height");
		maxPage = bundle.getInt("maxFrame");
		currentPage = bundle.getInt("current");
		int top = bundle.getInt("top");
		String bgColor = bundle.getString("bgColor");
		String[] brushColors = bundle.getStringArray("brushColors");
		// This local shadows the field; the field is set only when loadDocument receives this
		// value.
		String docName = bundle.getString("name");

		panelView = (PanelView) findViewById(R.id.panel_panelview);
		handsetButton = findViewById(R.id.panel_handset);
		eraserSetButton = findViewById(R.id.panel_eraserset);
		saveCloseButton = findViewById(R.id.panel_saveclose);
		handsetColorView = findViewById(R.id.panel_handsetcolor);
		pageText = (TextView) findViewById(R.id.panel_page);
		clearButton = findViewById(R.id.panel_clear);
		backButton = findViewById(R.id.panel_back);
		nextButton = findViewById(R.id.panel_next);
		addButton = findViewById(R.id.panel_add);
		leftButton = findViewById(R.id.panel_left);
		rightButton = findViewById(R.id.panel_right);

		handsetButton.setOnClickListener(this);
		saveCloseButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		eraserSetButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		pageFlags = new ArrayList<>();

		// Provisional label; loadDocument rewrites it in "current/total" order a few lines below.
		pageText.setText(pageCount + "/" + (currentPage + 1));
		panelView.applyTagColor();
		panelView.setCurrentSize(0);
		// Passed on to the canvas, which receives it from the caller through the "top" extra.
		panelView.setDisplayTop(top);
		loadDocument(docName);
	}

	/**
	 * Binds the document name first, because getCurrentJsonPath and getJsonPathForPage both read
	 * docName.
	 */
	public void loadDocument(String fileName) {
		this.docName = fileName;
		panelView.setJsonPath(getCurrentJsonPath());
		pageCount = 0;
		// The total runs to the last page with a JSON file; a blank page left unsaved before it
		// still counts. For example, files for pages 0 and 2 give pageCount 3.
		for (int i = 0; i < maxPage; i++) {
			if (FileUtils.fileExists(getJsonPathForPage(i)))
				pageCount = i + 1;
		}
		// With no saved files the document still has one page, so the label reads "1/1" rather
		// than "1/0".
		if (pageCount == 0)
			pageCount++;

		// For example, currentPage 0 and pageCount 3 show "1/3".
		pageText.setText((currentPage + 1) + "/" + pageCount);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The activity only receives touches that no view consumed, and hands them to the canvas
		// before the default handling.
		panelView.onTouchEvent(me);
		return super.onTouchEvent(me);
	}

	/**
	 * Built on the first pen-button click and reused afterwards; the fields below belong to its
	 * layout.
	 */
	PopupWindow handsetPopup;

	ImageView popupCloseButton;
	View colorView1;
	View colorView2;
	View colorView3;
	View colorView4;
	View colorView5;
	View colorView6;
	View colorView7;
	View colorView8;
	View lineView;
	SeekBar sizeSeekBar;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.panel_saveclose:
			try {
				showLoading(getString(R.string.wait));
				new Thread(new Runnable() {

					@Override
					public void run() {
						saveCurrentPage();
						setResult(1);
						finish();
					}
				}).start();
			} catch (Exception ex) {
				hideLoading();
			}
			break;
		case R.id.panel_handset:
			// The first click builds and shows the popup; later clicks toggle it between shown and
			// dismissed.
			if (handsetPopup == null) {
				View popuView = LayoutInflater.from(this).inflate(
						R.layout.popu_handset, null);
				popupCloseButton = (ImageView) popuView
						.findViewById(R.id.popu_handset_close);
				colorView1 = popuView.findViewById(R.id.popu_handset_color1);
				colorView2 = popuView.findViewById(R.id.popu_handset_color2);
				colorView3 = popuView.findViewById(R.id.popu_handset_color3);
				colorView4 = popuView.findViewById(R.id.popu_handset_color4);
				colorView5 = popuView.findViewById(R.id.popu_handset_color5);
				colorView6 = popuView.findViewById(R.id.popu_handset_color6);
				colorView7 = popuView.findViewById(R.id.popu_handset_color7);
				colorView8 = popuView.findViewById(R.id.popu_handset_color8);
				lineView = popuView.findViewById(R.id.popu_handset_line);
				sizeSeekBar = (SeekBar) popuView
						.findViewById(R.id.popu_handset_seekbar);

				popupCloseButton.setOnClickListener(this);
				colorView1.setOnClickListener(this);
				colorView2.setOnClickListener(this);
				colorView3.setOnClickListener(this);
				colorView4.setOnClickListener(this);
				colorView5.setOnClickListener(this);
				colorView6.setOnClickListener(this);
				colorView7.setOnClickListener(this);
				colorView8.setOnClickListener(this);
				sizeSeekBar.setOnSeekBarChangeListener(this);
				// Sizes run 0 to 50, starting at 1; onProgressChanged ignores 0, so the pen size
				// stays at least 1 once the bar is moved.
				sizeSeekBar.setMax(50);
				sizeSeekBar.setProgress(1);
				handsetPopup = new PopupWindow(popuView,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				handsetPopup.setOutsideTouchable(true);

				// Anchored under the pen button, offset 2 dp down.
				handsetPopup.showAsDropDown(handsetButton, 0,
						NetworkUtil.dpToPx(this, 2));

			} else {
				if (handsetPopup.isShowing())
					handsetPopup.dismiss();
				else
					handsetPopup.showAsDropDown(handsetButton, 0,
							NetworkUtil.dpToPx(this, 2));
			}
			panelView.applyTagColor();
			break;
		case R.id.popu_handset_close:
			if (handsetPopup != null)
				handsetPopup.dismiss();
			break;
		case R.id.panel_eraserset:
			panelView.resetColor();
			break;
		case R.id.popu_handset_color1:
		case R.id.popu_handset_color2:
		case R.id.popu_handset_color3:
		case R.id.popu_handset_color4:
		case R.id.popu_handset_color5:
		case R.id.popu_handset_color6:
		case R.id.popu_handset_color7:
		case R.id.popu_handset_color8:
			// The swatch's tag holds the hex digits without "#"; a tag "FF0000" parses to opaque
			// red. The same colour goes to the canvas, the size preview line and the colour
			// indicator.
			String colorTag = v.getTag().toString();
			int color = Color.parseColor("#" + colorTag);
			panelView.setCurrentColor(color);
			panelView.setTag(color);
			lineView.setBackgroundColor(color);
			handsetColorView.setBackgroundColor(color);
			break;
		case R.id.panel_add:
			// With maxPage 5, a document at pageCount 4 can grow to 5; at 5 the toast is shown
			// instead.
			if (pageCount + 1 <= maxPage) {
				// Saving must come before the index changes, otherwise the current drawing would
				// be written under the new page's paths.
				saveCurrentPage();
				pageCount++;
				// The new page is always the last one; pageCount 2 becomes 3 and currentPage
				// becomes 2, shown as "3/3".
				currentPage = pageCount - 1;
				panelView.setJsonPath(getCurrentJsonPath());
				panelView.clearCanvas();
				pageText.setText(pageCount + "/" + pageCount);
			} else {
				AlertUtils.showShortToast(this, "已超过最大页数");
			}
			break;
		case R.id.panel_left:
			// The first page is index 0, so there is nothing further left.
			if (currentPage > 0) {
				try {
					showLoading(getString(R.string.wait));
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Same order as adding: the page is written under its own index before
							// currentPage moves.
							saveCurrentPage();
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
							saveCurrentPage();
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
	 * Created while the activity is constructed on the main thread, so messages from the worker
	 * threads are handled on that thread's looper.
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
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (progress != 0) {
			ViewGroup.LayoutParams lp = lineView.getLayoutParams();
			// The preview line's height is set in pixels to the same value as the pen size.
			lp.height = progress;
			lineView.setLayoutParams(lp);
			panelView.setCurrentSize(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Called both on the main thread (add, onDestroy) and on worker threads (save-close, left,
	 * right). The PNG is written first, and the JSON is only attempted if the PNG write returned
	 * true.
	 */
	public void saveCurrentPage() {
		try {
			// Files are written only if the canvas changed since the last save or load. A failed
			// write keeps the modified flag, so the next save writes the page again.
			if (panelView.getModify()) {
				final String json = panelView.getJSONArray().toString();
				final File dir = new File(FileUtils.getResponsesDir());
				// mkdir creates only the last directory level.
				if (!dir.exists())
					dir.mkdir();
				try {
					if (!FileUtils.savePng(panelView.getBitmap(), getCurrentImagePath())
							|| !FileUtils.writeFile(getCurrentJsonPath(), json))
						return;
				} catch (Exception ex) {
				}
			}
			// Reached after both writes succeed, or when the canvas was unchanged.
			panelView.resetModified();
		} catch (Exception ex) {
			FileLog.logException(TAG, ex);
		}
	}

	/**
	 * Name and index are concatenated directly onto the directory string; docName "q3" on page 2
	 * gives "q3-2.j" inside it.
	 */
	public String getCurrentJsonPath() {
		return FileUtils.getResponsesDir() + docName + "-" + currentPage
				+ ".j";
	}

	public String getJsonPathForPage(int pageNum) {
		return FileUtils.getResponsesDir() + docName + "-" + pageNum
				+ ".j";
	}

	/**
	 * Same naming as the JSON file, with a ".png" ending.
	 */
	private String getCurrentImagePath() {
		return FileUtils.getResponsesDir() + docName + "-" + currentPage
				+ ".png";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saving reads the canvas bitmap, so it has to run before recycleBitmap.
		saveCurrentPage();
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
		if (PanelActivity.this.getCurrentFocus() == null
				|| PanelActivity.this.getCurrentFocus().getWindowToken() == null) {
			return null;
		}
		return PanelActivity.this.getCurrentFocus().getWindowToken();
	}
}
