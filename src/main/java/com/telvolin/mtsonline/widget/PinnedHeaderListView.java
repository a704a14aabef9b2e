package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvolin.assessment.R;

/**
 * ListView that keeps a section header pinned over its top, as its PinnedHeaderAdapter says for
 * the first visible row, and that refreshes when pulled down from the top. The pull-to-refresh
 * header is the list's first header view, so list positions are one past adapter positions.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		/** No pinned header for this row. */
		int PINNED_HEADER_GONE = 0;
		/** Pinned header fully shown at the top. */
		int PINNED_HEADER_VISIBLE = 1;
		/** Pinned header pushed up (and faded) by the next section's first row. */
		int PINNED_HEADER_PUSHED_UP = 2;

		int getHeaderState(int position);

		void configureHeader(View header, int position, int alpha);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	static final int MAX_ALPHA = 255;
	/** A pull moves the refresh header by this fraction of the finger's travel. */
	static final int RATIO = 2;

	static final int DONE = 0;
	static final int PULL = 1;
	static final int RELEASE = 2;
	static final int REFRESHING = 3;

	private PinnedHeaderAdapter pinnedAdapter;
	private View pinnedHeader;
	private boolean pinnedVisible;

	private View refreshHeader;
	private View refreshMsg;
	private View refreshBar;
	private int refreshHeight;
	private int state = DONE;
	private boolean recording;
	private float startY;
	private OnRefreshListener refreshListener;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeader(View view) {
		pinnedHeader = view;
		if (pinnedHeader != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	/**
	 * Adds the pull-to-refresh header (layout candidatelist_header2); it starts hidden above the
	 * top.
	 */
	public void initHeader(Context context) {
		refreshHeader = LayoutInflater.from(context).inflate(R.layout.candidatelist_header2, this, false);
		refreshMsg = refreshHeader.findViewById(R.id.candidatelist_header2_msg);
		refreshBar = refreshHeader.findViewById(R.id.candidatelist_header2_pbar);
		// Wraps its content, so the negative top padding really hides it.
		refreshHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		refreshHeight = refreshHeader.getMeasuredHeight();
		addHeaderView(refreshHeader, null, false);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	/**
	 * Shows the refresh header with its progress bar and asks the listener to refresh.
	 */
	public void startRefresh() {
		state = REFRESHING;
		if (refreshHeader != null) {
			refreshHeader.setPadding(0, 0, 0, 0);
			refreshMsg.setVisibility(View.GONE);
			refreshBar.setVisibility(View.VISIBLE);
		}
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Ends a refresh (or a pull): the refresh header goes back above the top.
	 */
	public void resetHeader() {
		state = DONE;
		if (refreshHeader != null) {
			refreshHeader.setPadding(0, -refreshHeight, 0, 0);
			refreshMsg.setVisibility(View.VISIBLE);
			refreshBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshHeader != null && state != REFRESHING) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (!recording && getFirstVisiblePosition() == 0) {
						recording = true;
						startY = ev.getY();
					}
					if (recording && ev.getAction() == MotionEvent.ACTION_MOVE) {
						int pulled = (int) ((ev.getY() - startY) / RATIO);
						if (pulled > 0) {
							state = pulled >= refreshHeight ? RELEASE : PULL;
							refreshHeader.setPadding(0, pulled - refreshHeight, 0, 0);
							setSelection(0);
						} else if (state != DONE) {
							resetHeader();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					recording = false;
					if (state == RELEASE) {
						startRefresh();
					} else if (state == PULL) {
						resetHeader();
					}
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeader != null) {
			measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeader != null) {
			pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
			configureHeaderView(getFirstVisiblePosition() - getHeaderViewsCount());
		}
	}

	/**
	 * Places the pinned header for the adapter row at position (the first visible one), as the
	 * adapter's header state for that row says.
	 */
	public void configureHeaderView(int position) {
		if (pinnedHeader == null || pinnedAdapter == null || position < 0) {
			pinnedVisible = false;
			return;
		}
		int height = pinnedHeader.getMeasuredHeight();
		switch (pinnedAdapter.getHeaderState(position)) {
			case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
				pinnedAdapter.configureHeader(pinnedHeader, position, MAX_ALPHA);
				if (pinnedHeader.getTop() != 0) {
					pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), height);
				}
				pinnedVisible = true;
				break;
			case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
				View first = getChildAt(0);
				int bottom = first != null ? first.getBottom() : height;
				int y = bottom < height ? bottom - height : 0;
				pinnedAdapter.configureHeader(pinnedHeader, position, MAX_ALPHA * (height + y) / Math.max(height, 1));
				if (pinnedHeader.getTop() != y) {
					pinnedHeader.layout(0, y, pinnedHeader.getMeasuredWidth(), height + y);
				}
				pinnedVisible = true;
				break;
			default:
				pinnedVisible = false;
				break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeader != null) {
			configureHeaderView(getFirstVisiblePosition() - getHeaderViewsCount());
			if (pinnedVisible) {
				drawChild(canvas, pinnedHeader, getDrawingTime());
			}
		}
	}
}
