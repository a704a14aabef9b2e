/*
 * Update screen with two modes, chosen by the updateType extra. Mode 0 shows the current and
 * server versions and waits for the update button, which either opens the app store page or
 * downloads an APK. Mode 1 starts at once: it downloads a zip, unpacks it and installs the native
 * library inside it through CoreLibraryInstaller. The download runs on a background thread that
 * reports only through handler messages: 0 for failure with a retry dialog, 1 for progress, 2 to
 * launch the package installer and 3 to finish with result 10001. A file already in the download
 * directory whose SHA-1 matches the extra is reused instead of being fetched again.
 */
package com.telvolin.mtsonline.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ConfigValues;
import com.telvolin.mtsonline.callback.ApkDownloader;
import com.telvolin.mtsonline.callback.ResultCallback;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.util.ZipHelper;
import com.telvolin.mtsonline.widget.ProgressWheel;

import java.io.File;

public class UpdateActivity extends BaseActivity implements OnClickListener {
	static final String TAG = UpdateActivity.class.getSimpleName();

	/**
	 * 当前版本显示
	 */
	private TextView currentVersionView;
	/**
	 * 服务器的最新版本显示
	 */
	private TextView serverVersionView;
	/**
	 * 发布时间显示
	 */
	private TextView releaseDateView;
	/**
	 * 更新按钮
	 */
	private Button updateButton;

	/**
	 * 标题
	 */
	private TextView titleView;
	/**
	 * 右侧按钮
	 */
	private TextView rightTitleView;
	/**
	 * 下载进度百分比
	 */
	private TextView sizeView;
	/**
	 * 下载提示
	 */
	private TextView downloadInfoView;

	/**
	 * 标题图片
	 */
	private ImageView titleImage;

	private View firstPanel;

	private View secondPanel;

	/**
	 * Filled from the starting intent in onCreate.
	 */
	private String downloadUri;

	private String alternateUri;

	private String sha1;

	/**
	 * Set only in mode 0 and used to build the APK file name.
	 */
	private String serverVersion;

	private ProgressBar progressBar;

	private ProgressWheel progressWheel;

	/**
	 * 0 means an APK update and 1 means the library package. Any other value leaves the first
	 * panel shown and starts nothing.
	 */
	private int updateType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		bindViews();

		Intent intent = getIntent();
		updateType = intent.getIntExtra("updateType", 0);
		downloadUri = intent.getStringExtra("downloadUri");
		alternateUri = intent.getStringExtra("downloadAlternateUri");

		sha1 = intent.getStringExtra("sha1");

		if (updateType == 0) {
			boolean isForceUpdate = intent.getBooleanExtra("isforce", false);
			int releaseDate = intent.getIntExtra("releaseDate", 0);
			serverVersion = intent.getStringExtra("version");
			currentVersionView
					.setText(AppConfig.getInstance().getVersion());
			serverVersionView.setText(serverVersion);
			releaseDateView.setText(PrefUtil.formatDate(this, releaseDate));
			updateButton.setOnClickListener(this);
		} else if (updateType == 1) {
			titleView.setText(R.string.download_title);
			titleImage.setImageResource(R.mipmap.default_title_update_w1);
			downloadInfoView.setText(R.string.update_downloadinfo_tv_cw);
			startDownload(downloadUri, sha1, new File(FileUtils.getDownloadDir()));
		}
	}

	private void bindViews() {
		currentVersionView = (TextView) findViewById(R.id.update_currentversion);
		serverVersionView = (TextView) findViewById(R.id.update_serverversion);
		releaseDateView = (TextView) findViewById(R.id.update_releasedate);
		updateButton = (Button) findViewById(R.id.update_udpate);
		sizeView = (TextView) findViewById(R.id.update_size);
		downloadInfoView = (TextView) findViewById(R.id.update_downinfo);
		titleImage = (ImageView) findViewById(R.id.update_dwn_title);
		titleView = (TextView) findViewById(R.id.update_title);
		rightTitleView = (TextView) findViewById(R.id.title_right_tv);
		firstPanel = findViewById(R.id.update_lly1);
		secondPanel = findViewById(R.id.update_lly2);
		// 布局中的进度控件可能是 ProgressBar 或 ProgressWheel
		try {
			// The layout may hold either widget under this id, and a failed cast or a null result
			// falls back to ProgressWheel. The field that does not apply stays null, and later
			// code always tries progressBar first.
			progressBar = (ProgressBar) findViewById(R.id.update_progressbar);
			if (progressBar == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			progressWheel = (ProgressWheel) findViewById(R.id.update_progressbar);
			progressWheel.setTextProgress(0, "0%");
		}
	}

	private void openStore() {
		String appPackgeName = getPackageName();
		try {
			// Falls back to the web store page when no app handles market URIs.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + appPackgeName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ appPackgeName)));
		}
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;
		switch (v.getId()) {
		case R.id.title_right_tv:
			intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.update_udpate:
			// When ConfigValues.useMarketUpdate is set, the button only opens the store and no
			// download starts.
			if(ConfigValues.useMarketUpdate){
				openStore();
				break;
			}
			startDownload(downloadUri, sha1, new File(
					FileUtils.getDownloadDir()));
			break;
		default:
			break;
		}
	}

	@Override
	IBinder getInputToken() {
		// Uses the focused view's token, or currentVersionView's token when nothing has focus.
		return getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null ? getCurrentFocus()
				.getWindowToken() : currentVersionView.getWindowToken();
	}

	private String getApkFileName() {
		// For example, server version "2.1" gives "MTSOnline2.1.apk". Both verifySha1 and the
		// installer intent look for this name in the download directory.
		return "MTSOnline" + serverVersion + ".apk";
	}

	private String getZipFileName() {
		return "libxwalkcore.zip";
	}

	private String getSoFileName() {
		return "libxwalkcore.so";
	}

	private void startDownload(final String downloadUri, final String sha1,
			final File saveDir) {
		// The panels swap before the thread starts, so the progress view is already showing when
		// the first message arrives.
		firstPanel.setVisibility(View.GONE);
		secondPanel.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// && binds tighter than ||, so the test reads (APK missing or mismatched and mode
				// 0) or (zip missing or mismatched and mode 1). A valid local file skips to the
				// else branches below.
				try {
					// 本地文件不存在或校验失败时重新下载
					if (!verifySha1(sha1, getApkFileName())
							&& updateType == 0
							|| !verifySha1(sha1, getZipFileName())
							&& updateType == 1) {

						ApkDownloader apkDownloader = new ApkDownloader(
								UpdateActivity.this, downloadUri, saveDir,
								updateType == 0 ? getApkFileName()
										: getZipFileName(), 1);

						try {
							// The max is the size reported by ApkDownloader. If progressBar is
							// null, the resulting NullPointerException routes the call to
							// progressWheel.
							progressBar.setMax(apkDownloader.getFileSize());
						} catch (Exception e) {
							progressWheel.setMax(apkDownloader.getFileSize());
						}
						try {
							// Each progress callback becomes a what=1 message carrying the size so
							// far, so widget updates happen on the handler's thread.
							apkDownloader.download(new ResultCallback() {
								@Override
								public void onResult(int currentSize) {
									Message msg = handler.obtainMessage(1);
									Bundle bundle = new Bundle();
									bundle.putInt("size", currentSize);
									msg.setData(bundle);
									msg.sendToTarget();
								}
							});

							// The file is checked again after the download, and a mismatch sends
							// what=0 with the SHA-1 message. In mode 1 the zip is unpacked into
							// the download directory and its .so installed before what=3 is sent.
							if (verifySha1(sha1, getApkFileName())
									&& updateType == 0) {
								handler.obtainMessage(2).sendToTarget();
							} else if (verifySha1(sha1, getZipFileName())
									&& updateType == 1) {
								org.xwalk.core.CoreLibraryInstaller xWalkUtils = new org.xwalk.core.CoreLibraryInstaller(
										UpdateActivity.this);
								ZipHelper.unzip(FileUtils.getDownloadDir()
										+ getZipFileName(),
										FileUtils.getDownloadDir());
								xWalkUtils.install(FileUtils.getDownloadDir()
										+ getSoFileName());
								handler.obtainMessage(3).sendToTarget();
							} else {
								Message msg = handler.obtainMessage(0);
								msg.obj = getString(R.string.udpate_sha1check_msg);
								msg.sendToTarget();
							}
						} catch (Exception e) {
							handler.obtainMessage(0).sendToTarget();
						}
					} else if (updateType == 0) {
						// The APK is already valid, so progress jumps straight to 100 of 100 and
						// the installer opens.
						try {
							progressBar.setMax(100);
						} catch (Exception e) {
							progressWheel.setMax(100);
						}
						Message msg = handler.obtainMessage(1);
						Bundle bundle = new Bundle();
						bundle.putInt("size", 100);
						msg.setData(bundle);
						msg.sendToTarget();
						handler.obtainMessage(2).sendToTarget();
					} else if (updateType == 1) {
						// The zip is already valid, so loading is shown while unzip and install
						// run on this thread. On failure a dialog offers retry, which uninstalls
						// the library and restarts the download, or cancel with result 10001. The
						// return skips the what=3 finish.
						try {
							progressBar.setMax(100);
						} catch (Exception e) {
							progressWheel.setMax(100);
						}
						Message msg = handler.obtainMessage(1);
						Bundle bundle = new Bundle();
						bundle.putInt("size", 100);
						msg.setData(bundle);
						msg.sendToTarget();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showLoading(getString(R.string.update_loaddata_msg));
							}
						});

						try {
							org.xwalk.core.CoreLibraryInstaller xWalkUtils = new org.xwalk.core.CoreLibraryInstaller(
									UpdateActivity.this);
							ZipHelper.unzip(FileUtils.getDownloadDir()
									+ getZipFileName(),
									FileUtils.getDownloadDir());
							xWalkUtils.install(FileUtils.getDownloadDir()
									+ getSoFileName());
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertUtils.showConfirmDialog(UpdateActivity.this,
											getString(R.string.udpate_loaddatafailed_msg),
											getString(R.string.udpate_retry_btn),
											new OnClickListener() {
												@Override
												public void onClick(View view) {
													cleanupCore();
													startDownload(UpdateActivity.this.downloadUri,
															sha1, new File(
																	FileUtils
																			.getDownloadDir()));
												}

												private void cleanupCore() {
													new org.xwalk.core.CoreLibraryInstaller(UpdateActivity.this)
															.uninstall();
												}
											},
											getString(R.string.udpate_cancel_btn),
											new OnClickListener() {
												@Override
												public void onClick(View view) {
													setResult(10001);
													finish();
												}
											});
								}
							});
							return;
						}
						handler.obtainMessage(3).sendToTarget();
					}
				} catch (Exception ex) {
					// Any other exception is logged and shown as the network-failure dialog.
					FileLog.logException(TAG, ex);
					handler.obtainMessage(0).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Returns true only when the local file's SHA-1 equals serverSha1, ignoring case. A null
	 * serverSha1 or any exception while hashing or comparing gives false.
	 */
	boolean verifySha1(String serverSha1, String fileName) {
		try {
			String localSha1 = FileUtils.getFileSha1(FileUtils
					.getDownloadDir() + fileName);
			if (serverSha1.toLowerCase().equals(localSha1.toLowerCase())) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Failure dialog: retry restarts the same download, and cancel finishes with result
			// 10002.
			case 0:
				AlertUtils.showConfirmDialog(UpdateActivity.this,
						getString(R.string.update_networkanomaly_msg),
						getString(R.string.udpate_retry_btn),
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								startDownload(downloadUri, sha1, new File(
										FileUtils.getDownloadDir()));
							}
						}, getString(R.string.cancel), new OnClickListener() {
							@Override
							public void onClick(View view) {
								setResult(10002);
								finish();
							}
						});
				break;
			case 1:

				// size is the count reported by the downloader, or 100 for a reused file. It is in
				// the same unit as the max set in startDownload, so the percentage is taken
				// against that max.
				int size = msg.getData().getInt("size");
				if (progressBar != null) {
					progressBar.setProgress(size);
					sizeView.setText(PrefUtil.getPercent(
							progressBar.getProgress(), progressBar.getMax())
							+ "%");
				} else {
					progressWheel.setTextProgress(size, PrefUtil.getPercent(size,
							progressWheel.getMax()) + "%"); 
				}
				break;
			// 下载完毕
			case 2:

				// The flag makes onResume offer the installer again if the user comes back without
				// installing.
				downloadDone = true;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.setDataAndType(
						Uri.fromFile(new File(FileUtils.getDownloadDir()
								+ getApkFileName())),
						"application/vnd.android.package-archive");
				startActivity(intent);

				break;
			case 3:
				setResult(10001);
				finish();
				break;
			default:
				break;
			}
		}
	};

	boolean downloadDone = false;

	@Override
	protected void onResume() {
		super.onResume();

		// Runs only in mode 0 and only once per finished download, because the flag is cleared
		// before the dialog. OK reposts what=2, and cancel calls app.stopAll.
		if (downloadDone && updateType == 0) {
			downloadDone = false;
			AlertUtils.showConfirmDialog(UpdateActivity.this, "是否继续安装",
					getString(R.string.ok), new OnClickListener() {
						@Override
						public void onClick(View view) {
							handler.obtainMessage(2).sendToTarget();

						}
					}, getString(R.string.cancel), new OnClickListener() {
						@Override
						public void onClick(View v) {
							app.stopAll();
						}
					});
		}
	};

}
