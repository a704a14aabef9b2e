/*
 * A SurfaceView drawing pad: touch moves build freehand strokes that are redrawn on a white
 * surface, can be undone and redone, are saved to and loaded from JSON, and can be rendered to a
 * bitmap. strokes is the committed list, currentStroke is the one being drawn, and redoStrokes is
 * a stack fed by undo. setJsonPath must be called before the surface is created, because
 * surfaceCreated resets the list and loads that file. Most methods lock the holder's canvas, so
 * they need a live surface.
 */
package com.telvolin.mtsonline.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画布view
 * 
 */
public class PanelView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder = null;
	/* 当前绘制的笔画集合 */
	private List<BaseStroke> strokes;
	/**
	 * Hash of a blank white bitmap, read from or saved to the "bitmap.temp" preference; getBitmap
	 * compares against it to detect an empty drawing.
	 */
	private String cachedHash = null;

	/**
	 * PathIdComparator casts every stroke to PathStroke, so every stroke placed in the list must
	 * be a PathStroke.
	 */
	public abstract class BaseStroke {
		public int color;

		BaseStroke(int color) {
			this.color = color;
		}

		public abstract void draw(Canvas canvas);

		public abstract void addPoint(float x, float y);

		public abstract JSONObject toJson() throws JSONException;
	}

	class PathStroke extends BaseStroke {
		Path path;

		PathStroke(float x, float y, int strokeWidth, int color) {
			super(color);

			path = new Path();
			this.points = new ArrayList<PathPoint>();
			this.strokeWidth = strokeWidth;
			// moveTo plus lineTo to the same point makes a zero-length segment, so with the round
			// cap a single tap still draws a dot.
			path.moveTo(x, y);
			path.lineTo(x, y);
			points.add(new PathPoint(x, y));
			lastX = x;
			lastY = y;
		}

		/**
		 * Same as the other constructor but keeps the id loaded from JSON; strokes made by touch
		 * keep id 0.
		 */
		PathStroke(int id, float x, float y, int strokeWidth, int color) {
			super(color);
			this.id = id;
			path = new Path();
			this.points = new ArrayList<PathPoint>();
			this.strokeWidth = strokeWidth;
			path.moveTo(x, y);
			path.lineTo(x, y);
			points.add(new PathPoint(x, y));
			lastX = x;
			lastY = y;
		}

		float lastX, lastY;
		List<PathPoint> points;
		int strokeWidth;
		int id;

		@Override
		public void draw(Canvas canvas) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);

			paint.setColor(color);

			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);

			canvas.drawPath(path, paint);

		}

		@Override
		public void addPoint(float mx, float my) {
			// Every point is recorded for JSON, but the path grows only when the point moves at
			// least 1px on some axis. Each curve uses the previous point as its control and ends
			// at the midpoint: from (10,10) to (14,12) it ends at (12,11), which smooths the line.
			points.add(new PathPoint(mx, my));

			float dx = Math.abs(mx - this.lastX);
			float dy = Math.abs(my - this.lastY);
			if (dx >= 1 || dy >= 1) {

				float cX = (mx + this.lastX) / 2;
				float cY = (my + this.lastY) / 2;

				path.quadTo(this.lastX, this.lastY, cX, cY);
				this.lastX = mx;
				this.lastY = my;
			}

		}

		@Override
		public JSONObject toJson() throws JSONException {
			JSONObject jsonobject = new JSONObject();
			jsonobject.put("Color", color);
			jsonobject.put("StrokeWidth", strokeWidth);
			JSONArray JsonArray = new JSONArray();
			for (int i = 0; i < points.size(); i++) {
				PathPoint point = points.get(i);
				// The first point is also written as top-level x and y, which loadJson uses to
				// start the stroke; all coordinates are stored as strings.
				if (i == 0) {
					jsonobject.put("x", "" + point.x);
					jsonobject.put("y", "" + point.y);
				}

				JSONObject object = new JSONObject();
				object.put("x", "" + point.x);
				object.put("y", "" + point.y);
				JsonArray.put(object);
			}
			jsonobject.put("path", JsonArray);
			return jsonobject;
		}
	}

	/* 目前正在绘制的笔画 */
	private BaseStroke currentStroke = null;
	private int currentColor = 0xFF000000;

	private int currentSize = 1;
	private List<BaseStroke> redoStrokes;
	private int displayTop;
	private String jsonPath;
	private Bitmap bitmap;
	boolean modified = false;

	public PanelView(Context context) {
		super(context);
		initHolder();
	}

	public PanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHolder();
	}

	public PanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHolder();
	}

	private void initHolder() {
		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Canvas canvas = holder.lockCanvas();
		canvas.drawColor(Color.WHITE);
		holder.unlockCanvasAndPost(canvas);

		strokes = new ArrayList<BaseStroke>();
		try {

			loadJson(jsonPath);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			modified = true;
			// Raw screen coordinates are shifted up by displayTop so points land in the view's
			// space; setDisplayTop must be called before drawing.
			currentStroke = new PathStroke(event.getRawX(), event.getRawY() - displayTop, this.currentSize, this.currentColor);
			break;
		case MotionEvent.ACTION_MOVE:
			FileLog.logDebug("PanelView", "ACTION_MOVE " + event.getRawX() + "/" + (event.getRawY() - displayTop));
			// Each move repaints the whole surface: a white fill, every committed stroke, then the
			// current stroke.
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.WHITE);
			for (BaseStroke stroke : strokes)
				stroke.draw(canvas);

			currentStroke.addPoint(event.getRawX(), event.getRawY() - displayTop);
			currentStroke.draw(canvas);

			holder.unlockCanvasAndPost(canvas);
			break;
		case MotionEvent.ACTION_UP:
			// The finished stroke joins strokes, and redoStrokes is left as it is.
			strokes.add(currentStroke);
			currentStroke = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture returns without saving currentStroke.
			return false;
		default:

			break;
		}
		return super.onTouchEvent(event);
	}

	public JSONArray getJSONArray() throws JSONException {
		JSONArray ret = new JSONArray();
		for (int strokeIndex = 0; strokeIndex < strokes.size(); strokeIndex++) {
			BaseStroke stroke = strokes.get(strokeIndex);
			JSONObject js = stroke.toJson();
			// ids are rewritten as list positions, so the saved order survives the id sort in
			// loadJson.
			js.put("id", strokeIndex);
			ret.put(js);
		}
		return ret;
	}

	public void loadJson(String jsonpath) throws JSONException {
		if (strokes == null) {
			strokes = new ArrayList<PanelView.BaseStroke>();
		} else {
			strokes.clear();
		}
		// Any error, such as an unreadable file or a missing JSON key, is caught and logged.
		// Strokes parsed before the error stay in the list but are not sorted or redrawn.
		try {
			String json = FileUtils.readFileText(jsonpath);
			if (json.length() > 0) {
				JSONArray strokeArray = new JSONArray(json);

				for (int strokeIndex = 0; strokeIndex < strokeArray.length(); strokeIndex++) {
					JSONObject stroke = strokeArray.getJSONObject(strokeIndex);
					// The stroke starts at the top-level point and then replays every saved point.
					// The first saved point repeats the start, so addPoint records it again but
					// adds no curve.
					PathStroke pathStroke = new PathStroke(stroke.getInt("id"), Float.valueOf(stroke.getString("x")), Float.valueOf(stroke.getString("y")), stroke.getInt("StrokeWidth"), stroke
							.getInt("Color"));
					JSONArray pathArray = stroke.getJSONArray("path");
					for (int pathIndex = 0; pathIndex < pathArray.length(); pathIndex++) {
						JSONObject point = pathArray.getJSONObject(pathIndex);
						pathStroke.addPoint(Float.valueOf(point.getString("x")), Float.valueOf(point.getString("y")));
					}
					strokes.add(pathStroke);
				}
			}
			Collections.sort(strokes, new PathIdComparator());
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.WHITE);
			for (BaseStroke stroke : strokes)
				stroke.draw(canvas);

			holder.unlockCanvasAndPost(canvas);
		} catch (Exception exc) {
			FileLog.logException("PanelView", exc);
		}
	}

	class PathPoint {
		public PathPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		float x, y;
	}

	public void setJsonPath(String jsonPath) {
		this.jsonPath = jsonPath;
	}

	public boolean undo() {
		// Moves the newest stroke onto redoStrokes, marks the drawing modified and repaints. It
		// returns false when strokes is empty or has not been created yet.
		if (strokes != null && strokes.size() > 0) {

			if (this.redoStrokes == null) {
				this.redoStrokes = new ArrayList<BaseStroke>();
			}
			this.redoStrokes.add(this.strokes.get(this.strokes.size() - 1));
			this.strokes.remove(this.strokes.size() - 1);
			modified = true;
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.WHITE);
			for (BaseStroke stroke : strokes)
				stroke.draw(canvas);

			holder.unlockCanvasAndPost(canvas);
			return true;
		} else {
			return false;
		}

	}

	public void clear() {
		// Only the committed strokes are dropped; redoStrokes keeps its entries, so redo can bring
		// strokes back after a clear.
		strokes.clear();
		modified = true;
		Canvas canvas = holder.lockCanvas();
		canvas.drawColor(Color.WHITE);

		holder.unlockCanvasAndPost(canvas);
	}

	public void setDisplayTop(int height) {
		this.displayTop = height;
	}

	/**
	 * 设置当前画笔的颜色
	 * 
	 * @param color
	 */
	public void setCurrentColor(int color) {
		this.currentColor = color;
	}

	public void setCurrentSize(int size) {
		this.currentSize = size;
	}

	public boolean redo() {
		// Redo takes the most recently undone stroke first, so an undo followed by a redo restores
		// the same order.
		if (this.redoStrokes != null && this.redoStrokes.size() > 0) {
			strokes.add(this.redoStrokes.get(this.redoStrokes.size() - 1));
			this.redoStrokes.remove(this.redoStrokes.size() - 1);

			modified = true;
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.WHITE);
			for (BaseStroke stroke : strokes)
				stroke.draw(canvas);

			holder.unlockCanvasAndPost(canvas);
			return true;
		} else {
			return false;
		}
	}

	public void resetColor() {
		this.currentColor = Color.parseColor("#ffffff");
	}

	class PathIdComparator implements Comparator<Object> {
		@Override
		public int compare(Object first, Object second) {
			PathStroke firstStroke = (PathStroke) first;
			PathStroke secondStroke = (PathStroke) second;
			// Subtraction sorts by ascending id; ids from getJSONArray are small list indexes, so
			// the difference cannot overflow for them.
			return firstStroke.id - secondStroke.id;
		}
	}

	public void clearCanvas() {
		// Unlike clear, this swaps in a new list and does not set modified.
		strokes = new ArrayList<PanelView.BaseStroke>();
		Canvas canvas = holder.lockCanvas();
		canvas.drawColor(Color.WHITE);
		for (BaseStroke stroke : strokes)
			stroke.draw(canvas);

		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * The new bitmap is stored in the field that drawStrokes reads, so it must be assigned before
	 * drawStrokes runs. If the rendered PNG hashes the same as the cached blank hash, the
	 * exception is thrown instead of returning the bitmap.
	 */
	public Bitmap getBitmap() throws Exception {
		bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawStrokes(canvas);
		String hash = PrefUtil.hashBytes(FileUtils.toPngBytes(bitmap));
		if (this.cachedHash.equals(hash)) {

			throw new Exception("bitmap is white");
		}
		return bitmap;
	}

	public void drawStrokes(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		// On first use the blank hash comes from preferences, or else it is computed and saved.
		// When called from getBitmap, bitmap backs this canvas, so a hash taken right after the
		// white fill is that of an empty canvas of the current size.
		if (cachedHash == null) {
			this.cachedHash = PrefUtil.getString(getContext(), "bitmap.temp", null);
			if (cachedHash == null) {
				cachedHash = PrefUtil.hashBytes(FileUtils.toPngBytes(bitmap));
				PrefUtil.putString(getContext(), "bitmap.temp", cachedHash);
			}
				
		}
		for (BaseStroke stroke : strokes)
			stroke.draw(canvas);
		
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	public boolean getModify(){
		return modified;
	}
	public void applyTagColor(){
		try{
			// The view's tag must hold a decimal int string; anything else, including a null tag,
			// falls back to black.
			int color = Integer.valueOf(getTag().toString());
			this.currentColor = color;
		}catch(Exception exc){
			this.currentColor = Color.BLACK;
		}	
		
	}
	
	public void resetModified(){
		this.modified = false;
	}
	
		/**
		 * Frees the bitmap made by getBitmap, so callers must stop using that bitmap afterwards.
		 */
		public void recycleBitmap(){
			if(bitmap!=null)
				bitmap.recycle();
			bitmap = null;
		}
}
