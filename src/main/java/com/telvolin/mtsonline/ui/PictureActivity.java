/*
 * Shows a photo stored at the path given by the "img" extra and lets the user pan and pinch-zoom
 * it, retake it with the camera, or delete it. When no file exists at that path yet, it starts the
 * camera at once with the same path as output. onTouch edits imageMatrix, and clampScale and
 * fitImage then keep the image within scale limits and centred. After a capture, a worker thread
 * reloads the image, saves it again as a JPEG, and finishes with result 1013, the code every exit
 * path in this screen sets.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ExamTimeManager;
import com.telvolin.mtsonline.model.AppState;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.io.File;

/**
 * The static instance field points to the latest created screen, set in onCreate.
 */
public class PictureActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	static final String TAG = PictureActivity.class.getSimpleName();
	
	/** 
	 * 捏放
	 */
	private Matrix imageMatrix = new Matrix();
	/**
	 * Copy of imageMatrix taken when a gesture starts. Each move is applied to this copy, so drag
	 * offsets and zoom factors do not add up across move events.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * Fit-to-screen scale set by fitImage(…, true). A pinch that ends below it is reset to it.
	 */
	float minScale = 1f;
	/**
	 * 0 means no gesture, 1 means a one-finger drag, and 2 means a two-finger pinch.
	 */
	private int touchMode = 0;
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger spacing when the second finger went down. Pinch scale is measured against it.
	 */
	private float oldDistance = 1f;
	
	private Bitmap bitmap;
	private Bundle extras;
	private String imagePath;
	private int compressQuality;
	
	private Button leftButton;
	private Button rightButton;	
	private ImageView imageView;
	
	private boolean restartAfterCapture = false;
	
	private View backButton;
	private View titleLeftLayout,bottomLeftLayout,bottomRightLayout;
	public static PictureActivity instance = null;  

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//状态栏设为黑色
		if (android.os.Build.VERSION.SDK_INT >= 19 && statusBarTint != null) {
			statusBarTint.setTintResource(R.color.Black);
		}
			
		setContentView(R.layout.picture);
		
		instance = this;  
		
		bindViews();
		
		setClickListeners();
		
		FileUtils.createResponsesDir();
		
		extras = this.getIntent().getExtras();
				
		imagePath = extras.getString("img");
		
		// An existing file is shown for review. Otherwise request code 2032 opens the camera, and
		// onActivityResult handles what it returns.
		if (FileUtils.fileExists(imagePath))
		{
			loadBitmap();
			
			imageView.setImageBitmap(bitmap);
			
			leftButton.setText(R.string.picture_retake_btn);
			rightButton.setText(R.string.picture_deletepic_btn);
			
			// The right button's tag is 0 when an existing image is shown and 1 when the camera
			// was opened.
			rightButton.setTag(0);
			
			try
			{
				fitImage(true, true,true);
			}
			catch (Exception ex) 
			{
				FileLog.logException(TAG, ex);
			}
		} 
		else 
		{
			rightButton.setTag(1);
			
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
			startActivityForResult(i,2032);
		}
		
		//图片触屏事件
		imageView.setOnTouchListener(this);
		imageView.setImageMatrix(imageMatrix);
	}
	
	/*
	 * 手指触摸屏幕事件
	 */
	public boolean onTouch(View v, MotionEvent event) {
		 // ACTION_MASK removes the pointer-index bits, so a second finger's down or up event
		 // matches its case whichever pointer it is.
		 switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	            savedMatrix.set(imageMatrix);
	            startPoint.set(event.getX(), event.getY());
	            touchMode = 1;
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	            oldDistance = spacing(event);
	            // A pinch starts only when the fingers are more than 10 px apart, which keeps
	            // oldDistance well away from zero before it is used as a divisor.
	            if (spacing(event) > 10f) {
	                savedMatrix.set(imageMatrix);
	                calcMidPoint(midPoint, event);
	                touchMode = 2;
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	            touchMode = 0;
	            break;
	        case MotionEvent.ACTION_MOVE:
	            if (touchMode == 1) {
	                imageMatrix.set(savedMatrix);
	                imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
	            } else if (touchMode == 2) {
	                float newDist = spacing(event);
	                if (newDist > 10f) {
	                    imageMatrix.set(savedMatrix);
	                    // The scale is the ratio of the current spacing to the starting spacing.
	                    // For example, fingers at 200 px apart moving to 300 px give 1.5, applied
	                    // about the midpoint.
	                    float tScale = newDist / oldDistance;
	                    imageMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
	                }
	            }
	            break;
	        }
	        imageView.setImageMatrix(imageMatrix);
	        clampScale();	        
		return true;
	}
	
	private void clampScale() 
	{
		float[] p = new float[9];
		imageMatrix.getValues(p);
		if (touchMode == 2) {
			// setScale replaces the whole matrix, so dropping below minScale also clears any
			// translation. Going above 10x restores the matrix from the start of the pinch.
			if (p[0] < minScale) imageMatrix.setScale(minScale, minScale);
			if (p[0] > 10) imageMatrix.set(savedMatrix);
		}
		// The image is recentred after every touch event, whatever the gesture.
		centerImage();
	}
	
	private void centerImage()
	{
		fitImage(true,true,false);
	}

	
	/**
	 * The flag picks how the scale is set. With isflag true, the scale is reset to fit the bitmap
	 * inside the screen width and the screen height minus two title bars. Both flags then shift
	 * the image on their axis.
	 */
	protected void fitImage(boolean horizontal, boolean vertical,boolean isflag)
    {  
	    if(isflag)
	    {
		    // For example, on a 1080x1920 screen with 100 px title bars and a 2000x1500 bitmap,
		    // the scale is min(1080/2000, 1720/1500), which is min(0.54, 1.147), giving 0.54.
		    float scaleForBitmap = Math.min((float)AppConfig.getInstance().getWidth() / bitmap.getWidth(), 
	        		((float)AppConfig.getInstance().getHeight() - 2 * getResources().getDimension(R.dimen.main_title_height)) / bitmap.getHeight());
	        
	        minScale = scaleForBitmap;
	        
	        imageMatrix.setScale(scaleForBitmap, scaleForBitmap);
	        
	        Matrix m = new Matrix();
	        m.set(imageMatrix);
	        
	        //应用图片大小
	        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
	        m.mapRect(rect);
	    }
	    
        float height = 0;
        float width = 0;
               
        Matrix m = new Matrix();
        m.set(imageMatrix);
        
        //应用图片大小
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Maps the bitmap bounds through the current matrix, which gives the image's on-screen
        // rectangle for the centring steps below.
        m.mapRect(rect);
        
        height = rect.height();
        width = rect.width();

        float deltaX = 0;
        float deltaY = 0;

        if (vertical)
        {
			int screenHeight = AppConfig.getInstance().getHeight() - (int) (2 *  getResources().getDimension(R.dimen.main_title_height));
            
            if (height < screenHeight) 
            {
                // An image shorter than the space is centred vertically. Otherwise a gap above is
                // closed by moving up, and a gap below is closed by aligning the bottom with the
                // view's height.
                deltaY = (screenHeight - height) / 2 - rect.top;
            } 
            else if (rect.top > 0) 
            {
                deltaY = -rect.top;
            } 
            else if (rect.bottom < screenHeight) 
            {
            	deltaY = imageView.getHeight() - rect.bottom;
            }
        }

        if (horizontal)
        {
            int screenWidth = AppConfig.getInstance().getWidth();
            
            if (width < screenWidth) 
            {
                // An image narrower than the screen is centred. A wider one is shifted so that no
                // empty margin is left at the left or right edge.
                deltaX = (screenWidth - width) / 2 - rect.left;
            } 
            else if (rect.left > 0) 
            {
                deltaX = -rect.left;
            } 
            else if (rect.right < screenWidth) 
            {
                deltaX = screenWidth - rect.right;
            }
        }

        imageMatrix.postTranslate(deltaX, deltaY);
    }
	
	private float spacing(MotionEvent event)
	{
        // Distance between the first two pointers. For example, pointers at (0,0) and (30,40) give
        // 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
	}

    private void calcMidPoint(PointF point, MotionEvent event) 
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }	
	
	public void loadBitmap()
	{
		BitmapFactory.Options options = new  BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
		// outHeight. The null branch therefore always runs, and the real decode happens there.
		options.inJustDecodeBounds = true;
		
		bitmap = BitmapFactory.decodeFile(imagePath, options);

		if (bitmap == null) 
		{
			int photoHeight = options.outHeight;
			int photoWidth = options.outWidth;
			// The sample size is the larger of the rounded width and height ratios to the screen.
			// For example, a 4000x3000 photo on a 1080x1920 screen gives round(3.70)=4 and
			// round(1.56)=2, so it is decoded at 1/4 size. A size below 1 is treated as 1 by
			// BitmapFactory.
			int thumbWidth = (int) Math.round((double)photoWidth / AppConfig.getInstance().getWidth());
			int thumbHeight = (int) Math.round((double)photoHeight / AppConfig.getInstance().getHeight());

			options.inJustDecodeBounds = false;
			options.inSampleSize = thumbWidth > thumbHeight ? thumbWidth : thumbHeight;

			bitmap = BitmapFactory.decodeFile(imagePath, options);
		}
	}

	private void setClickListeners()
	{
		backButton.setOnClickListener(this);
		
		leftButton.setOnClickListener(this);
		
		rightButton.setOnClickListener(this);
		
		bottomLeftLayout.setOnClickListener(this);
		
		titleLeftLayout.setOnClickListener(this);
		
		bottomRightLayout.setOnClickListener(this);
	}
	
	private void bindViews()
	{		
		backButton = findViewById(R.id.title_back_btn);
		imageView = (ImageView)findViewById(R.id.picture_img);
		leftButton = (Button)findViewById(R.id.picture_leftbtn);
		rightButton = (Button)findViewById(R.id.picture_rightbtn);
		titleLeftLayout = findViewById(R.id.title_left_rl);
		bottomLeftLayout = findViewById(R.id.bottom_left_rl);
		bottomRightLayout = findViewById(R.id.bottom_right_rl);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.title_back_btn:
			case R.id.title_left_rl:
				setResult(1013, getIntent());
				finish();
				break;
				
			case R.id.picture_leftbtn:
			case R.id.bottom_left_rl:
				// Retaking writes the new photo over the same imagePath, and the result is handled
				// like the first capture.
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
				startActivityForResult(i,2032);				
				break;	
				
			case R.id.picture_rightbtn:
			case R.id.bottom_right_rl:
				AlertUtils.showAlertWithCancel(this, 
											   getString(R.string.picture_deletepic_msg), 
											   getString(R.string.picture_deletepic_btn),
				
											   new View.OnClickListener()
											   {
												   @Override
												   public void onClick(View v) 
												   {	
														@SuppressWarnings("unused")
														FileCleaner fileCleaner = new FileCleaner(imagePath);

														setResult(1013, getIntent());

														finish();
												   }
											   },
											   
											   this.getString(R.string.picture_cancel_btn),
											   null
											   );
				break;
		}
		
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		if( 2032 == requestCode )
		{
			try
			{
				FileLog.logDebug(TAG, "resultCode" + resultCode);
				if(resultCode == RESULT_OK)
				{
					// The loading indicator stays up while the worker thread saves the image, and
					// finish ends the screen afterwards.
					showLoading(getString(R.string.wait));
					
					Thread thread = new Thread()
					{
						public void run()
						{
							if (FileUtils.fileExists(imagePath))
							{
								loadBitmap();
																
								// Qualities 1 to 99 and 100 are used as given. Any other value,
								// including the field's default 0, picks by pixel bytes: above 1
								// MiB uses 30, otherwise 70. For example, 1000x750 at 4 bytes per
								// pixel is 3,000,000 bytes, which gives 30. A file that does not
								// decode is left as it is.
								if( bitmap != null && compressQuality > 0 && compressQuality < 100 )
								{
									FileUtils.saveJpeg( bitmap, imagePath, compressQuality );
								}
								else if( bitmap != null && compressQuality == 100 )
								{
									FileUtils.saveJpeg(bitmap, imagePath, 100);
								}
								else if( bitmap != null )
								{
									int bytes = bitmap.getRowBytes() * bitmap.getHeight();
									int quality = (bytes > 1024 * 1024)?30:70;
									
									FileUtils.saveJpeg(bitmap, imagePath, quality);
								}
									
								if( restartAfterCapture )
								{
									restartApplication();
								}
								
								setResult(1013, getIntent());
								finish();						        	
							}
							else
							{
								if( restartAfterCapture )
								{
									restartApplication();
								}
								
								setResult(1013, getIntent());
								finish();
							}
						}
					};
					
					thread.start();
				}
				else
				{
					// When the camera is cancelled or fails, the screen finishes with 1013 and no
					// image is saved again.
					if( restartAfterCapture ) {
						Intent intent = new Intent();
						
						intent.setClass(this, RecoveryActivity.class);
						
						intent.putExtra("resume", true);
						startActivity(intent);
					}

					setResult(1013, getIntent());
					finish();
				}
			}
			catch(Exception ex )
			{
				// Any exception while handling the result shows an error with code 9216. Tapping
				// it still finishes with 1013.
				showErrorWithClick( 9216, getString(R.string.internalerror_msg), new View.OnClickListener() 
				{
		            @Override
		            public void onClick(View v) 
		            {
		            	setResult(1013, getIntent());
		            	finish();
		            }
		        });
			}
		}
		else if( 2033 == requestCode )
		{
			if (FileUtils.fileExists(imagePath))
			{
				// Request code 2033 only reloads the bitmap at full size, with no sampling, and
				// does not change the view or finish.
				bitmap = BitmapFactory.decodeFile(imagePath);
			}
		}
		
	}
	
	private void restartApplication()
	{		
		// The application state is reset before the launch intent is started with CLEAR_TOP and
		// NEW_TASK, which brings the app back to its entry screen with "resume" set.
		AppState.reset();
		
    	Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    	intent.putExtra("resume", true);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);    	
    	startActivity(intent);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();	
		
		// Each pause stores the exam timer's state through ExamTimeManager.
		ExamTimeManager.getInstance().periodicSave(this);
	}	
	
	@Override
	IBinder getInputToken() 
	{
		return (getCurrentFocus()!= null && getCurrentFocus().getWindowToken() != null)?getCurrentFocus().getWindowToken():null;
	}	
	
	@Override
	protected void onDestroy()
	{
		// The ImageView is detached from the bitmap before it is recycled, so the view never draws
		// a recycled bitmap.
		imageView.setImageBitmap(null);
		
		if( bitmap != null ) bitmap.recycle();
		bitmap = null;
		
		System.gc();
		
		super.onDestroy();
	}
}
