/*
 * Lets an operator take, crop and upload a photo for the candidate passed in the "candidate"
 * intent extra. The flow runs across activity results: request 2032 opens the camera, which writes
 * to tempPhotoPath. That shot is decoded, downsampled, rotated upright and rewritten, then handed
 * to the system crop action under request 2034, which writes photoPath. That file goes to
 * PhotoUploadActivity under request 2033. The candidate, both paths and the current Session are
 * saved and restored with instance state, so the flow can resume if the activity is recreated
 * while the camera or crop screen is in front.
 */
package com.telvolin.mtsonline.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvolin.assessment.R;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class CandidatePhotoActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView titleTextView;
    private ImageButton backButton;
    private View titleLeftLayout;
    private TextView candidateNumberView;
    private TextView nameView;
    private Button confirmButton;
    private ImageView photoView;

    /**
     * Read from the intent in onCreate and replaced from saved state in onRestoreInstanceState; it
     * is also forwarded to PhotoUploadActivity.
     */
    private Candidate candidate;
    /**
     * Final cropped PNG written by the crop activity; its existence decides whether the upload
     * screen opens.
     */
    private String photoPath;
    /**
     * Camera output; after decoding it is overwritten with the sampled, rotated JPEG that the crop
     * activity reads.
     */
    private String tempPhotoPath;
    /**
     * Set by decodePhoto on the worker thread; stays null if the temp file cannot be decoded.
     */
    private Bitmap photoBitmap;
    /**
     * True only when onRestoreInstanceState finds no current Session, meaning the activity was
     * rebuilt; the camera-result thread then waits for the temp file to appear.
     */
    private boolean sessionMissing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.candidatephoto);
        findViews();
        bindClickListeners(); 
        //初始化
        candidate= (Candidate) getIntent().getSerializableExtra("candidate");
        // Each name is the photos directory plus the candidate number plus a timestamp. The two
        // paths use separate currentTimeMillis calls, so their timestamps can differ. On
        // recreation onRestoreInstanceState runs after onCreate and overwrites both with the saved
        // paths, so the files the camera and crop were given are still found.
        photoPath =
                FileUtils.getPhotosDir()+this.candidate.getCandidateNumber()
                +System.currentTimeMillis() + ".png";
        tempPhotoPath = 
        		FileUtils.getPhotosDir()+this.candidate.getCandidateNumber()
                +System.currentTimeMillis() + "_temp.png";
        
        titleTextView.setText(candidate.getDisplayName());
        candidateNumberView.setText(candidate.getCandidateNumber());
        nameView.setText(candidate.getDisplayName());
        titleTextView.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		titleLeftLayout.setVisibility(View.VISIBLE);
		// Tag 0 marks a retake when a photo already exists, and tag 1 marks a first shot; onClick
		// reads the tag back as an Integer.
		if (candidate.isPhotoTaken()) {
			// Both caches are cleared and caching is disabled in the options below, so the photo
			// URL is fetched again rather than served from an earlier copy.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			confirmButton.setTag(0);
			confirmButton.setText(R.string.candidatephoto_btn_retaskphoto);
			photoView.setVisibility(View.VISIBLE);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_photo)    //设置图片在下载期间显示的图片   
                    .showImageForEmptyUri(R.mipmap.default_photo) //设置图片Uri为空或是错误的时候显示的图片     
                    .cacheInMemory(false)  //设置下载的图片是否缓存在内存中   
                    .cacheOnDisk(false)   //设置下载的图片是否缓存在SD卡中 
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)   //设置图片以如何的编码方式显示 
                    .bitmapConfig(Bitmap.Config.RGB_565)  //设置图片的解码类型
                    .build();
			// Loads asynchronously and sets the bitmap on the view from the listener; cancellation
			// and failure both fall back to the default photo.
			ImageLoader.getInstance().loadImage(
					candidate.getPhotoUrl(),options,new ImageLoadingListener(){
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							photoView.setImageResource(R.mipmap.default_photo);
							
						}
						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							photoView.setImageBitmap(arg2);
						}
						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							photoView.setImageResource(R.mipmap.default_photo);
						}
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}	
					});
		} else{
			// No earlier photo, so the preview stays hidden until an upload finishes elsewhere.
			confirmButton.setTag(1);
			confirmButton.setText(R.string.candidatephoto_btn_taskphoto);
			photoView.setVisibility(View.GONE);
		}
		
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        titleLeftLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        titleTextView = (TextView) findViewById(R.id.title_center_tv);
        backButton = (ImageButton) findViewById(R.id.title_back_btn);
        titleLeftLayout = findViewById(R.id.title_left_rl);
        candidateNumberView=(TextView)findViewById(R.id.candidatephoto_candidatenum);
        nameView=(TextView)findViewById(R.id.candidatephoto_name);
        confirmButton=(Button)findViewById(R.id.candidatephoto_confirm);
        photoView=(ImageView)findViewById(R.id.candidatephoto_photo); 
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
            case R.id.title_left_rl:
                finish();
                break;
            case R.id.candidatephoto_confirm:
                Integer i=(Integer)v.getTag();
                // The camera and crop activities write into this directory, so it must exist
                // before either is launched.
                File dir = new File(FileUtils.getPhotosDir());
        		if (!dir.exists()) {
        			dir.mkdirs();
        		}
                // Both tag values launch the same camera intent with output to tempPhotoPath and
                // request code 2032.
                if(i==0) { //重新取件
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
                  //下面这句指定调用相机拍照后的照片存储的路径
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));
        	
                    startActivityForResult(intent, 2032);
                   
                }else if(i==1){//取件
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
                //下面这句指定调用相机拍照后的照片存储的路径
                  intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));
                  startActivityForResult(intent, 2032);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code shows the loading indicator first, and every path below hides it again.
        if(requestCode==2032){ //拍照返回
            showLoading(getString(R.string.wait));
            try{
            // Decoding and rewriting the photo can be slow, so that work runs on a separate
            // thread.
            if(resultCode==Activity.RESULT_OK){
               Thread t = new Thread() {
                   @Override
                   public void run() {
                       //判断sessionMissing，相当于判断手机是否被回收了
                       if (sessionMissing) {
                       // Polls every 100 ms for up to 3000 ms for the temp file to exist. For
                       // example, if the file appears after 450 ms, the loop exits after about
                       // five sleeps; if it never appears, the check below fails and loading is
                       // hidden.
                       int outtime = 3000;
                       long time = System.currentTimeMillis();
                       while (!FileUtils.fileExists(tempPhotoPath)
                               && System.currentTimeMillis() - outtime
                               <= time) {
                           try {
                               Thread.sleep(100);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                       }
                       }
                       if (FileUtils.fileExists(tempPhotoPath)) {
                           decodePhoto();
                           // A shot that does not decode starts no crop, as a missing one.
                           if (photoBitmap == null) {
                               hideLoading();
                               return;
                           }
                           // Rewrites the temp file at quality 80 with the sampled, rotated
                           // bitmap, so the crop works on a small upright image.
                           FileUtils.saveJpeg(photoBitmap, tempPhotoPath, 80);
                           Intent intent = new Intent();
                           // Asks for an 81:100 crop scaled to 358 by 441 pixels and written as
                           // PNG to photoPath. With return-data false, the result arrives only as
                           // that file.
                           intent.setAction("com.android.camera.action.CROP");
                           intent.setDataAndType(Uri.parse("file://" + tempPhotoPath),"image/*");
                           intent.putExtra("crop", "true");
                           intent.putExtra("aspectX", 81);
                           intent.putExtra("aspectY", 100);
                           intent.putExtra("outputX", 358);
                           intent.putExtra("outputY", 441);
                           intent.putExtra("output", Uri.parse("file://"
                                   + photoPath));
                           intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                           intent.putExtra("return-data", false);
                           intent.putExtra("scaleUpIfNeeded", true);
                           intent.putExtra("scale", true);
                         //启动裁剪，请求码为2034
                           startActivityForResult(intent, 2034);
                         hideLoading();
                       } else {
                           hideLoading();
                       }
                   }
               };
        	   t.start();
            } else{
                hideLoading();
            }
            }catch(Exception e){
                hideLoading();
            }
        } else if (requestCode == 2033) { //上传照片返回
			// Result code 1002 from the upload screen is passed up as 2055, and this screen
			// closes.
			if (resultCode == 1002) {
				setResult(2055);
				finish();
			}
		} else if (requestCode == 2034) { //裁剪返回
			// The crop result code is not checked; the presence of the output file alone decides
			// whether to upload.
			if (FileUtils.fileExists(photoPath)) {
				Intent it = new Intent();
				it.setClass(this, PhotoUploadActivity.class);
				it.putExtra("uploadphotoURL", photoPath);
				it.putExtra("candidate", candidate);
				startActivityForResult(it, 2033);
			}
		}
    }
    

    /**
     * Decodes in two passes. In the first pass, inJustDecodeBounds makes decodeFile return null
     * and fill only outWidth and outHeight, so the branch below always runs for a readable header.
     * The second pass decodes with a sample size aimed at 358 by 441. The EXIF angle is read
     * before decoding and applied to the sampled bitmap.
     */
    public void decodePhoto() {
		//通过Options.inSampleSize
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			//先读取 Exif 旋转角度
			int angle=readExifRotation(tempPhotoPath);
			//只读取边界，options.outHeight和options.outWidth是图片原始的大小
			photoBitmap = BitmapFactory.decodeFile(tempPhotoPath, options);
			if (photoBitmap == null) {
				// 计算inSampleSize的比例
				options.inSampleSize = calculateInSampleSize(options,
						358,
						441);
				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				photoBitmap = BitmapFactory.decodeFile(tempPhotoPath,options);
				// Rotate after sampling, so the Matrix works on the small bitmap rather than the
				// full camera frame. A file that does not decode leaves photoBitmap null.
				if (photoBitmap != null) {
					photoBitmap=rotateBitmap(angle, photoBitmap);
				}
			}
		}
        /**
         * Returns a new bitmap rotated by angle with filtering enabled. At 90 or 270 degrees the
         * width and height swap, so a 300 by 400 bitmap comes back as 400 by 300.
         */
        public Bitmap rotateBitmap(int angle,Bitmap bitmap) {
            // 旋转图片 动作
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            System.out.println("angle2=" + angle);
            // 创建新的图片
            Bitmap resizedBitmap = Bitmap.createBitmap(
            		bitmap, 0, 0,
            		bitmap.getWidth(),bitmap.getHeight(),matrix, true);
            return resizedBitmap;
        }
        
        /**
         * Maps the EXIF orientation tag to degrees. Normal orientation, flipped or transposed
         * values, an absent tag and an IOException all give 0.
         */
        public int readExifRotation(String filepath) {
            int result=0;
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(filepath);
                int orientation=exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch(orientation){
                	case ExifInterface.ORIENTATION_NORMAL:break;
                	case ExifInterface.ORIENTATION_ROTATE_90:result=90;break;
                	case ExifInterface.ORIENTATION_ROTATE_180:result=180;break;
                	case ExifInterface.ORIENTATION_ROTATE_270:result=270;break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        /**
         * Picks the larger of the rounded height and width ratios to the requested size, so both
         * sides end up near or below the target. For example, 3000 wide by 4000 high against 358
         * by 441 gives a widthRatio of round(8.38) = 8 and a heightRatio of round(9.07) = 9, so
         * the result is 9. An image no larger than the target on either side returns 1.
         */
        public static int calculateInSampleSize(BitmapFactory.Options options,
		        int reqWidth, int reqHeight) {
			//options.inJustDecodeBounds = true;就可获得图片的大小
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			if (height > reqHeight || width > reqWidth) {
				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
				inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
			}
			return inSampleSize;
		}
        
        @Override
        public void onBackPressed() {
            super.onBackPressed();
            finish();
        }
        
        @Override
        protected void onDestroy() { 
            super.onDestroy();
            try{
            // photoBitmap is null when no shot was decoded; any exception here is caught and
            // ignored so destruction continues.
            photoBitmap.recycle();
            photoBitmap=null;
            }catch(Exception e){}    // activity 销毁是可能抛出异常
            }
        /**
         * 在Activity被kill之前，要进行的准备工作
         */
        @Override
        protected void onSaveInstanceState(Bundle outState) {
			// These keys must match those read in onRestoreInstanceState. The Session is stored
			// too, because it is a process-wide current value that would otherwise be lost.
			outState.putSerializable("adminCandidate", candidate);
			outState.putSerializable("adminSession", Session.getCurrent());
			outState.putSerializable("photoUrl", photoPath);
			outState.putSerializable("photoUrl_temp", tempPhotoPath);
			FileLog.logError(TAG, "------onSaveInstanceState");
            super.onSaveInstanceState(outState);
        }

        /**
         * 恢复Activity被kill掉之前的数据。
         */
        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
			// Must be checked before the saved Session is set back. A null current Session here
			// means the process was recreated, so the camera file may still be appearing.
			sessionMissing = Session.getCurrent() == null;
			candidate = (Candidate) savedInstanceState.get("adminCandidate");
			Session.setCurrent((Session) savedInstanceState
					.get("adminSession"));
			photoPath = (String) savedInstanceState.getString("photoUrl");
			tempPhotoPath = (String) savedInstanceState.getString("photoUrl_temp");
            super.onRestoreInstanceState(savedInstanceState);
        }
        @Override
        protected void onResume() {
            super.onResume();
        }
        @Override
    	IBinder getInputToken() {
    		// Returns the window token of the focused view, or null when nothing has focus or the
    		// focused view has no token.
    		return getCurrentFocus() != null
    				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
    				.getWindowToken() : null;
    	}
        
       }
