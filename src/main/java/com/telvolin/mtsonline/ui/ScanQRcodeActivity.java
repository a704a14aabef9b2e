/*
 * Reads a QR code from the camera preview to get an eight-character test number and passes it to
 * LoginActivity. The surface callbacks own the camera: surfaceCreated opens it and binds the
 * surface, surfaceChanged chooses preview size and orientation and starts the preview, and
 * surfaceDestroyed or onDestroy releases it. A Timer posts autoFocusRunnable to resultHandler, and
 * each finished focus arms one preview frame for onPreviewFrame to decode with ZBar. The decoding
 * flag stays set from a found symbol until its outcome is settled, so no new frame is scanned
 * while the error alert waits for OK or after the hand-off.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONObject;

/**
 * Description: the Scan QR Code Activity
 * 
 */
public class ScanQRcodeActivity extends BaseActivity implements SurfaceHolder.Callback,View.OnClickListener {

	static final String LOG_TAG = ScanQRcodeActivity.class
			.getSimpleName();

	private SurfaceView previewSurface =null;
	private SurfaceHolder surfaceHolder = null;
	private ImageButton backButton;
	private TextView titleView;
	private Camera camera;

	private ImageScanner scanner;

	private int previewWidth;
	private int previewHeight;

	/**
	 * Set only after startPreview returns and cleared on release; autoFocusRunnable does nothing
	 * while it is false.
	 */
	private boolean previewReady = false;
	private boolean scanFinished = false;
	/**
	 * Checked by onPreviewFrame and cleared when the error alert's OK is tapped.
	 */
	private boolean errorDialogShown = false;

	private Timer autoFocusTimer;
	private TimerTask autoFocusTask;
	private View leftTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarTint != null) {
			statusBarTint.setTintResource(R.color.Black);
		}

		previewReady = false;
		scanFinished = false;
		errorDialogShown = false;

		previewSurface = (SurfaceView) this.findViewById(R.id.qrcode_sv);
		backButton = (ImageButton) this.findViewById(R.id.title_back_btn);

		titleView=(TextView) findViewById(R.id.title_center_tv);
		leftTitleView = findViewById(R.id.title_left_rl);
		backButton.setVisibility(View.VISIBLE);
		surfaceHolder = previewSurface.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The scan frame is a square half the shorter screen side, rounded down by integer
		// division: a 1080-pixel side gives 1080/4*2 = 540.
		int width = AppConfig.getInstance().getWidth();
		int height = AppConfig.getInstance().getHeight();
		if (width > height) {
			width = height;
		}
		width = width / 4 * 2;
		View view = findViewById(R.id.qrcode_layout);
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		lParams.height = width;
		lParams.width = width;
		view.setLayoutParams(lParams);

		View scanLineView = findViewById(R.id.qrcode_scan_line);
		// X is fixed at an absolute 1 pixel, so the line moves only vertically, from 0 to the full
		// parent height.
		TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 1.0f,
                Animation.ABSOLUTE, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f
        );
        // The line sweeps from the top to the bottom of its parent every 2000 ms, without end.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(2000);
        scanLineView.startAnimation(animation);

		backButton.setOnClickListener(this);
		leftTitleView.setOnClickListener(this);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.qrcode_qrcode_tv);

		// the ZBar barcode scanner
		scanner = new ImageScanner();
		// Symbol type 0 applies the setting to all symbologies; a density of 3 scans every third
		// row and column, trading thoroughness for speed.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		// periodically trigger auto-focus while the preview is running
		autoFocusTimer = new Timer();
		// Every 1500 ms from the start, the Timer's thread hands autoFocusRunnable to the main
		// thread, which opens and releases the camera. It does nothing until surfaceChanged has
		// started the preview. Each focus result arms a one-shot preview callback, so at most one
		// frame is decoded per focus cycle.
		autoFocusTask = new TimerTask() {

			public void run() {
				resultHandler.post(autoFocusRunnable);
			}
		};
		autoFocusTimer.schedule(autoFocusTask, 0, 1500);
	}

	// the implement of the Callback
	public void surfaceChanged(SurfaceHolder holder, int format, int reqWidth,
			int reqHeight) {

		// set the key parameters of the camera
		try{
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);

			// A size is chosen only when the camera lists some; otherwise the current preview size
			// is kept.
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null && sizes.size() > 0) {
				int[] screenSize = getRealScreenSize();
				int phoneWidth = screenSize[0];
				int phoneHeight = screenSize[1];
				Camera.Size selectedSize = null;
				// Phone UI passes the screen size swapped: a 1080x1920 screen becomes target
				// 1920x1080, a ratio of about 1.78 and a target height of 1080. Tablet UI passes
				// width and height as they are.
				if(!this.getResources().getBoolean(R.bool.use_tablet_ui)){
					selectedSize = chooseOptimalSize(sizes, phoneHeight, phoneWidth);
					parameters.setPreviewSize(selectedSize.width, selectedSize.height);
				}else {
					selectedSize = chooseOptimalSize(sizes, phoneWidth, phoneHeight);
					parameters.setPreviewSize(selectedSize.width, selectedSize.height);
				}
			}
			// Read back from parameters, so these hold either the chosen size or the camera's
			// existing one.
			Camera.Size cameraSize = parameters.getPreviewSize();
			previewWidth = cameraSize.width;
			previewHeight = cameraSize.height;
			// Portrait rotates the displayed preview by 90 degrees; landscape leaves it at 0,
			// except 180 for the two device models matched on Build.MODEL.
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				parameters.set("orientation", "portrait");
				camera.setDisplayOrientation(90);
			} else {
				parameters.set("orientation", "landscape");
				camera.setDisplayOrientation(0);
				if(Build.MODEL.indexOf("X98 Air III(M5C5)")!=-1||Build.MODEL.indexOf("P98 八核(B9A3)")!=-1){
					camera.setDisplayOrientation(180);
				}
			}

			camera.setParameters(parameters);
			camera.startPreview();
			previewReady = true;
		}catch(Exception ex){
			FileLog.logException(LOG_TAG, ex);
		}
	}

    /**
     * Walks sizes from last to first and skips any whose width/height ratio is more than 0.1 from
     * w/h. Among the rest it keeps the height closest to h, but only under a cap: tablet needs
     * height < 1080 and width < 1920, phone height < 1920 and width < 1080. Ties keep the one
     * found first, the higher index. For a phone target of 1920x1080, 1280x720 fails the width cap
     * and 960x540 is taken with distance 540.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
        final double TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        // Try to find an size match aspect ratio and size
        for(int i=sizes.size()-1;i>=0;i--){
            Camera.Size size = sizes.get(i);
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                if(this.getResources().getBoolean(R.bool.use_tablet_ui)){
                    if(size.height<1080&&size.width<1920){
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }else{
                    if(size.height<1920&&size.width<1080){
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

	/**
	 * Camera.open() with no argument opens the first back-facing camera, and binding the holder
	 * lets surfaceChanged start the preview on it. Any failure is logged and leaves the camera
	 * null or unbound.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			if(this.getResources().getBoolean(R.bool.use_tablet_ui)){
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				switch (rotation) {
					default:
						break;
				}
			}

			camera.setPreviewDisplay(surfaceHolder);
		} catch (Exception ex) {
			FileLog.logException(LOG_TAG, ex);
		}
	}

	/**
	 * Clears the frame callback before stopping and releasing, and nulls the field so
	 * autoFocusRunnable and onDestroy skip the released camera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.setPreviewCallback(null);
			previewReady = false;
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Releases the camera if the surface callback has not already done so, then cancels the Timer
	 * so no more focus runnables get posted.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewReady = false;
			camera.release();
			camera = null;
		}
        autoFocusTimer.cancel();
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back_btn:
            case R.id.title_left_rl:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * getMetrics gives the size without system decorations. On API 14 to 16 the full size comes
     * from Display's getRawHeight and getRawWidth, found by reflection; on 17 and later it comes
     * from getRealSize. Any reflection failure silently keeps the metrics values. Returns {width,
     * height}.
     */
    public int[] getRealScreenSize(){
		WindowManager windowManager = getWindowManager();

		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();

		display.getMetrics(outMetrics);

		int realHeight =outMetrics.heightPixels;
		int realWidth =outMetrics.widthPixels;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");

				realHeight = (Integer) mGetRawH.invoke(display);
				realWidth = (Integer) mGetRawW.invoke(display);
			} catch (Exception e) {}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Point size = new Point();

				Method mGetRealSize = Display.class.getMethod("getRealSize",Point.class);
				mGetRealSize.invoke(display, size);
				realHeight =size.y;
				realWidth = size.x;

			} catch (Exception e) {}
		}
		FileLog.logDebug(LOG_TAG,"realHeight "+realHeight+",realWidth "+realWidth);
		return new int[]{realWidth,realHeight};
	}

	// the implement of the AutoFocusCallback
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		public void onAutoFocus(boolean success, Camera camera) {
			FileLog.logDebug(LOG_TAG, "onAutoFocus " + success);
			try {
				ScanQRcodeActivity.this.camera.setOneShotPreviewCallback(previewCallback);
			} catch (Exception ex) {
				FileLog.logException(LOG_TAG, ex);
			}
		}
	};
	/**
	 * Set when a frame is taken for decoding. Cleared when no symbol is found, on an unexpected
	 * error, or when the error alert's OK is tapped. Left set after a successful hand-off.
	 */
	boolean decoding = false;

    /**
     * Created with the main thread's looper, so both the Timer's posted runnables and the
     * decoder's messages run there. Every message, whatever its code, shows the QR error alert;
     * posted Runnables bypass handleMessage.
     */
    Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            AlertUtils.showSingleAlert(ScanQRcodeActivity.this,getString(R.string.qrcode_qrcodeerror),getString(R.string.qrcode_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorDialogShown = false;
                    decoding = false;
                }
            });
        }
    };

	// the implement of the PreviewCallback
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		// Skips frames while a decode is pending, after success, or while errorDialogShown is set.
		// The bytes are read as Y800 grayscale at the current preview size, which uses the leading
		// luminance plane of the default NV21 preview buffer.
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (decoding || scanFinished||errorDialogShown)
				return;
			decoding = true;
			try {
				Camera.Parameters parameters = ScanQRcodeActivity.this.camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);

				int result = scanner.scanImage(barcode);

				if (result != 0) {
					SymbolSet symbols = scanner.getResults();
					// only the first symbol is evaluated
					for (Symbol symbol : symbols) {
						String symData = symbol.getData();
						if (!TextUtils.isEmpty(symData)) {
							try {
								String testcode="";
								// URL form: text that starts with http and contains testnumber in
								// any case is lowercased and cut from "testnumber=". The eight
								// characters after the first "=" are taken, so
								// "testnumber=ab12cd34&x=1" yields "ab12cd34". Fewer than eight
								// characters throws and leads to the error alert.
								if(symData.toLowerCase().indexOf("testnumber")!=-1&&symData.trim().toLowerCase().indexOf("http")==0){
									symData=symData.trim().toLowerCase();
									symData = symData.substring(symData.indexOf("testnumber="));
									testcode = symData.substring(symData.indexOf("=")+1, symData.indexOf("=")+9);
								}else{
									// JSON form: the exact key testNumber must exist and hold
									// exactly eight characters, otherwise the thrown exception
									// leads to the error alert. Case is kept here but lowercased
									// in the URL form.
									JSONObject jsonObject= new JSONObject(symData);
									testcode = jsonObject.getString("testNumber");
									if(testcode.length()!=8)throw new Exception();
								}
								// Drops focus runnables already queued before leaving for
								// LoginActivity with the code in the testcode extra.
								resultHandler.removeCallbacks(autoFocusRunnable);
								Intent intent = new Intent();
								intent.putExtra("testcode", testcode);
								intent.setClass(ScanQRcodeActivity.this, LoginActivity.class);
								ScanQRcodeActivity.this.startActivity(intent);
								ScanQRcodeActivity.this.finish();
								scanFinished = true;
							}catch(Exception ex){
								FileLog.logException(LOG_TAG, ex);
								resultHandler.obtainMessage(-1).sendToTarget();
							}
						}else{
							// An empty symbol also shows the alert, and decoding stays set until
							// OK is tapped.
							resultHandler.obtainMessage(-1).sendToTarget();
						}
						break;
					}
				}else{
					decoding=false;
				}
			} catch (Exception ex) {
				FileLog.logException(LOG_TAG, ex);
				decoding = false;
			}
		}
	};
	/**
	 * Runs on the main thread and starts one focus cycle only while the preview is running and a
	 * camera is held.
	 */
	Runnable autoFocusRunnable=new Runnable(){

		@Override
		public void run() {
			if(!previewReady||camera==null)
				return;
			camera.autoFocus(autoFocusCallback);
		}
		
	};

	@Override
	IBinder getInputToken() {
		if(getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null){
			return getCurrentFocus().getWindowToken();
		}
		return null;
	}
}
