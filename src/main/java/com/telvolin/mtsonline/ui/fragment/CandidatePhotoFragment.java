/*
 * Shows one candidate's existing photo and runs the capture pipeline for a new one. The camera
 * writes to a temporary file, a worker thread rotates and downsamples it from its EXIF data, and a
 * crop activity writes the final PNG path. A PhotoUploadFragment with that path is then added on
 * top. Request codes 2033 and 2034 tie onActivityResult to the camera and crop steps, and a
 * Handler carries the worker's hand-off back to the thread that built the fragment; photoBitmap is
 * shared along the way.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.telvolin.mtsonline.ui.CandidateListActivity;
import com.telvolin.mtsonline.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class CandidatePhotoFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener {

	@SuppressWarnings("unused")
	static final String TAG = CandidatePhotoFragment.class.getSimpleName();

	private TextView titleCenterView;

	private TextView candidateNumberView;
	private TextView nameView;
	private ImageButton backButton;
	private View leftTitleLayout;
	private Button confirmButton;
	private ImageView photoView;

	/**
	 * Must be set through setCandidate before onCreateView, since every view text, file name and
	 * child fragment reads it.
	 */
	private Candidate candidate;

	/**
	 * Final cropped PNG written by the crop activity and handed to PhotoUploadFragment.
	 */
	private String photoPath;
	/**
	 * Camera output; it is overwritten by the rotated, re-encoded bitmap before the crop reads it.
	 */
	private String tempPhotoPath;

	/**
	 * Written by decodeRotatedPhoto on the worker thread, read there to save the file, and
	 * recycled after the crop result; null when decoding fails.
	 */
	private Bitmap photoBitmap;

	/**
	 * Message code that makes the handler launch the crop activity.
	 */
	final int cropWhat = 0;

	public void setCandidate(Candidate candidate) {
		this.candidate = candidate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.candidatephoto_fragment,
				container, false);

		// This first listener is replaced below by this fragment, which also consumes every touch
		// and hides the keyboard.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		bindViews(view);
		bindClickListeners();

		// Each view creation names fresh files from the candidate number and the current time,
		// e.g. number A12 at time 5000 gives A125000.png after the photos dir; the two calls may
		// read different times, so the names need not share a stamp.
		photoPath = FileUtils.getPhotosDir() + candidate.getCandidateNumber()
				+ System.currentTimeMillis() + ".png";
		tempPhotoPath = FileUtils.getPhotosDir() + candidate.getCandidateNumber()
				+ System.currentTimeMillis() + "_temp" + ".png";

		titleCenterView.setText(candidate.getDisplayName());
		candidateNumberView.setText(candidate.getCandidateNumber());
		nameView.setText(candidate.getDisplayName());

		titleCenterView.setVisibility(View.VISIBLE);

		view.setOnTouchListener(this);
		// Runs last, so the button and photo view reflect isPhotoTaken once every view is bound.
		updateConfirmButton();
		return view;
	}

	void updateConfirmButton() {
		// The button tag and label follow isPhotoTaken. The existing photo is only shown and
		// loaded when it is true.
		if (candidate.isPhotoTaken()) {
			confirmButton.setTag(0);
			confirmButton.setText(R.string.candidatephoto_btn_retaskphoto);
			photoView.setVisibility(View.VISIBLE);

			// load candidate photo
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();

			// RGB_565 and IN_SAMPLE_INT keep the loaded bitmap small; the default photo shows
			// while loading and for an empty URL.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo)
					.showImageForEmptyUri(R.mipmap.default_photo).cacheInMemory(false).cacheOnDisk(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// loadImage binds to no view, so the listener sets photoView itself and falls back to
			// the default photo on cancel or failure.
			ImageLoader.getInstance().loadImage(candidate.getPhotoUrl(), options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							photoView.setImageResource(R.mipmap.default_photo);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason reason) {
							photoView.setImageResource(R.mipmap.default_photo);
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							photoView
									.setScaleType(ImageView.ScaleType.CENTER_CROP);
							photoView.setImageBitmap(loadedImage);
						}

					});
		} else {
			confirmButton.setTag(1);
			confirmButton.setText(R.string.candidatephoto_btn_taskphoto);
			photoView.setVisibility(View.GONE);
		}
	}

	private void bindClickListeners() {

		backButton.setOnClickListener(this);
		leftTitleLayout.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

	}

	private void bindViews(View view) {

		titleCenterView = (TextView) view.findViewById(R.id.title_center_tv);
		backButton = (ImageButton) view.findViewById(R.id.title_back_btn);
		leftTitleLayout = view.findViewById(R.id.title_left_rl);
		candidateNumberView = (TextView) view
				.findViewById(R.id.candidatephoto_candidatenum);
		nameView = (TextView) view.findViewById(R.id.candidatephoto_name);
		confirmButton = (Button) view.findViewById(R.id.candidatephoto_confirm);
		photoView = (ImageView) view.findViewById(R.id.candidatephoto_photo);

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.title_back_btn:
		case R.id.title_left_rl:
			closeFragment();
			break;

		case R.id.candidatephoto_confirm:

			((Integer) view.getTag()).intValue();

			// The capture target lives in this directory, so it is created first if absent.
			File photosDir = new File(FileUtils.getPhotosDir());
			if (!photosDir.exists()) {
				photosDir.mkdirs();
			}

			// The camera writes the full image to tempPhotoPath through the output extra, and its
			// result returns to onActivityResult with 2033.
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra("output", Uri.fromFile(new File(tempPhotoPath)));
			this.startActivityForResult(intent, 2033);

			break;

		default:
			break;
		}
	}

	/**
	 * Bound to the thread that constructs this fragment, so handleMessage runs there even when the
	 * message comes from the decode thread in onActivityResult.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case cropWhat:
				Intent intent = new Intent();
				intent.setAction("com.android.camera.action.CROP");

				// Crops the rotated temp file at an 81:100 aspect into a 358 by 441 PNG at
				// photoPath; 358/441 is about 0.81, matching that aspect. The result returns with
				// 2034.
				intent.setDataAndType(Uri.parse("file://" + tempPhotoPath),
						"image/*");

				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 81);
				intent.putExtra("aspectY", 100);

				intent.putExtra("outputX", 340 + 18);
				intent.putExtra("outputY", 420 + 21);
				intent.putExtra("output", Uri.parse("file://" + photoPath));
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.PNG.toString());
				intent.putExtra("return-data", false);
				intent.putExtra("scaleUpIfNeeded", true);
				intent.putExtra("scale", true);

				startActivityForResult(intent, 2034);
				break;
			default:
				PhotoUploadFragment fragment = new PhotoUploadFragment();
				fragment.setCandidate(candidate);
				fragment.setPhotoUrl(photoPath);
				fragment.setParentFragment(CandidatePhotoFragment.this);
				getFragmentManager().beginTransaction()
						.add(R.id.candidatelist_rightdetails, fragment)
						.commit();
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not checked, so a cancelled capture is recognised only by the temp file
		// being absent.
		if (requestCode == 2033) {
			if (FileUtils.fileExists(tempPhotoPath)) {

				// Decoding, rotating and re-saving at quality 80 run off the calling thread; the
				// crop starts through the handler only after the file is rewritten.
				Thread thread = new Thread() {
					public void run() {
						if (FileUtils.fileExists(tempPhotoPath)) {

							decodeRotatedPhoto();
							// A shot that does not decode starts no crop, as a missing one.
							if (photoBitmap == null) {
								return;
							}
							FileUtils.saveJpeg(photoBitmap, tempPhotoPath, 80);
							handler.obtainMessage(cropWhat).sendToTarget();
						}
					}
				};
				thread.start();
			}
		} else if (requestCode == 2034) {

			// The crop step counts as done only if photoPath exists; otherwise nothing happens and
			// this fragment stays as it is.
			if (FileUtils.fileExists(photoPath)) {
				// Added on top with add, so this fragment stays in the container and receives the
				// upload fragment's result codes as its parent.
				PhotoUploadFragment fragment = new PhotoUploadFragment();
				fragment.setCandidate(candidate);
				fragment.setPhotoUrl(photoPath);
				fragment.setParentFragment(this);
				getFragmentManager().beginTransaction()
						.add(R.id.candidatelist_rightdetails, fragment)
						.commit();

				// Frees the decoded bitmap once its file has served the crop; any exception here
				// is ignored.
				try {
					photoBitmap.recycle();
					photoBitmap = null;
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Calculates a sample size from the decoded bounds in options so the
	 * image roughly fits the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Example: bounds 1200 wide by 1600 high against 358 by 441 give round(1600/441)=4 and
		// round(1200/358)=3, and the larger, 4, is returned. An image within both limits keeps 1.
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = Math.round((float) height / (float) reqHeight);
			int halfWidth = Math.round((float) width / (float) reqWidth);
			if (halfHeight < halfWidth) {
				inSampleSize = halfWidth;
			} else {
				inSampleSize = halfHeight;
			}
		}
		return inSampleSize;
	}

	@Override
	public void onResult(int code) {
		super.onResult(code);
		// 2055 makes the activity request the selected candidate's details and passes 2055 up.
		// 2056 is passed up as 2055 without that request, so CandidateListFragment resets its list
		// in both cases.
		if (code == 2055) {
			CandidateListActivity activity = (CandidateListActivity) getActivity();
			activity.requestDetailOnSelect();
			notifyParent(2055);
		} else if (code == 2056) {
			notifyParent(2055);
		}
	}

	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment.
	 */
	public CandidatePhotoFragment() {

	}

	/**
	 * Reads the EXIF rotation, decodes tempPhotoPath downsampled toward the 358 by 441 crop size,
	 * and stores the rotated result in photoBitmap.
	 */
	public void decodeRotatedPhoto() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		int degree = getExifRotation(tempPhotoPath);

		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns
		// null, so the branch below normally runs.
		photoBitmap = BitmapFactory.decodeFile(tempPhotoPath, options);
		if (photoBitmap == null) {
			options.inSampleSize = calculateInSampleSize(options, 358, 441);
			options.inJustDecodeBounds = false;
			photoBitmap = BitmapFactory.decodeFile(tempPhotoPath, options);

			// A file that does not decode leaves photoBitmap null.
			if (photoBitmap != null) {
				photoBitmap = rotateBitmap(degree, photoBitmap);
			}
		}
	}

	/**
	 * Returns a new bitmap rotated by angle degrees with filtering; width and height swap for 90
	 * and 270.
	 */
	public Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		Bitmap resizedBitmap = Bitmap
				.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	public int getExifRotation(String imgPath) {
		try {
			ExifInterface exifInterface = new ExifInterface(imgPath);
			// 获取图片的旋转角度，有些系统把拍照的图片旋转了，有的没有旋转
			int degree = 0;

			// Orientation values other than the three rotations give 0, including flips and a
			// missing tag, and so does an unreadable file.
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
			return degree;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Consumes every touch that reaches the root and hides the keyboard, so taps on empty areas
	 * dismiss it and do not reach views behind this fragment.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);
		return true;
	}
}
