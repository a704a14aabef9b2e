/*
 * ListView with pull-to-refresh. initHeader adds a header held above the top by a negative top
 * padding of its own height. onTouchEvent tracks a pull from the top of the list and moves that
 * padding, switching state between DONE, PULL, RELEASE and REFRESHING. Lifting after a long enough
 * pull calls startRefresh. The caller must call resetHeader when its refresh ends, since touches
 * are not tracked again until then. The pinned-header interface is only declared here.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telvolin.assessment.R;

/**
 * ListView that refreshes when pulled down from the top. The pull-to-refresh header is the list's
 * first header view, so list positions are one past adapter positions. Its adapter may keep a
 * section header pinned (PinnedHeaderAdapter); the one adapter's header state is always "gone",
 * so the pinned header is never shown.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int getHeaderState(int position);

		void configureHeader(View header, int position, int alpha);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** A pull moves the refresh header by this fraction of the finger's travel. */
	static final int RATIO = 2;

	/**
	 * Pull states: DONE means hidden, PULL means shown partly, RELEASE means pulled past its full
	 * height, and REFRESHING means the progress bar shows while touches are ignored.
	 */
	static final int DONE = 0;
	static final int PULL = 1;
	static final int RELEASE = 2;
	static final int REFRESHING = 3;

	private View refreshHeader;
	private View refreshMsg;
	private View refreshBar;
	private int refreshHeight;
	private int state = DONE;
	/**
	 * recording is true from the touch where the list was at its top until the finger lifts, and
	 * startY is the Y of that touch.
	 */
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

	/** Takes the section header; the adapter's header state never shows it, so it is not kept. */
	public void setPinnedHeader(View view) {
	}

	/**
	 * Adds the pull-to-refresh header (layout candidatelist_header2); it starts hidden above the
	 * top.
	 */
	public void initHeader(Context context) {
		refreshHeader = LayoutInflater.from(context).inflate(R.layout.candidatelist_header2, this, false);
		refreshMsg = refreshHeader.findViewById(R.id.candidatelist_header2_msg);
		refreshBar = refreshHeader.findViewById(R.id.candidatelist_header2_pbar);
		// Wraps its content, so the negative top padding of its LinearLayout really hides it.
		refreshHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The header is measured with unspecified specs before it is laid out, so refreshHeight is
		// its natural height, the amount the padding must hide.
		refreshHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		refreshHeight = refreshHeader.getMeasuredHeight();
		// Adding it as a non-selectable header keeps taps on it from reaching item clicks.
		addHeaderView(refreshHeader, null, false);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/**
	 * Shows the refresh header with its progress bar and asks the listener to refresh.
	 */
	public void startRefresh() {
		state = REFRESHING;
		// The null checks let startRefresh and resetHeader be called before initHeader, changing
		// only the state and calling the listener.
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
					// The pull starts counting only when the first list row, the header, is
					// visible; a drag that starts further down begins recording once the list
					// reaches the top.
					if (!recording && getFirstVisiblePosition() == 0) {
						recording = true;
						startY = ev.getY();
					}
					if (recording && ev.getAction() == MotionEvent.ACTION_MOVE) {
						// Half the finger's travel. With refreshHeight 120, a move of 300 px gives
						// 150 ≥ 120, so the state becomes RELEASE with padding 30. A move of 100
						// px gives 50, so PULL with padding -70.
						int pulled = (int) ((ev.getY() - startY) / RATIO);
						if (pulled > 0) {
							state = pulled >= refreshHeight ? RELEASE : PULL;
							refreshHeader.setPadding(0, pulled - refreshHeight, 0, 0);
							// Selecting position 0 keeps the list pinned to its top while the
							// header grows, instead of scrolling with the finger.
							setSelection(0);
						} else if (state != DONE) {
							// Moving back above the start point hides the header again.
							resetHeader();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					recording = false;
					// Only a pull past the full height refreshes; a shorter one snaps back.
					if (state == RELEASE) {
						startRefresh();
					} else if (state == PULL) {
						resetHeader();
					}
					break;
			}
		}
		// Every event still reaches ListView, so normal scrolling and clicks work alongside the
		// pull.
		return super.onTouchEvent(ev);
	}
}
