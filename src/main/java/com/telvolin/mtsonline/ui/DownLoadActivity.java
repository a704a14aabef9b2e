/*
 * Downloads each form file listed in the session on a worker thread, one after another, then
 * extracts the skin zip when the session has a skin, and opens the web screen. A file whose SHA-1
 * already matches is only recorded, unless the session is special. Other files are fetched through
 * OssTransferManager when the protocol is 6, and through ApkDownloader otherwise. The worker
 * reaches the UI only through downloadHandler: message 0 updates progress, 1 shows an error dialog
 * with retry and cancel, and 2 sets the exam state and opens WebActivity. resultCode is shared by
 * the OSS callbacks, the worker's polling loop and the stop paths, which set it to -3 so the wait
 * ends without an error.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ExamState;
import com.telvolin.mtsonline.OssTransferManager;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.TimeCallClient;
import com.telvolin.mtsonline.UploadListener;
import com.telvolin.mtsonline.callback.ApkDownloader;
import com.telvolin.mtsonline.callback.ResultCallback;
import com.telvolin.mtsonline.database.DownloadManager;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.util.ZipHelper;
import com.telvolin.mtsonline.widget.ProgressWheel;

import java.io.File;
import java.util.List;

public class DownLoadActivity extends BaseActivity implements OnClickListener {
	static final String TAG = DownLoadActivity.class.getSimpleName();

	private TextView downloadInfoTv, progressTv;
	private ImageButton backButton;
	private View leftView;
	private ProgressBar progressBar;
	private ProgressWheel progressWheel;
	private Thread downloadThread;

	/**
	 * Current HTTP downloader. A new one is made for each file that is not protocol 6, and it is
	 * cancelled on retry, on cancel and after the last file.
	 */
	private ApkDownloader downloader;

	/**
	 * Number of form files, set in startDownload and shown as {1} in the progress text.
	 */
	private int totalCount = 0;
	/**
	 * Zero-based index of the file being fetched, and also the worker's loop counter. Progress
	 * messages send currentIndex + 1, so the first file shows as 1.
	 */
	private int currentIndex = 0;
	/** 1-完成 */
	private volatile int resultCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		initViews();
		startDownload();
		backButton.setVisibility(View.VISIBLE);
		leftView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		loadLogos();
	}

	/**
	 * The same view id is cast to ProgressBar first. If that cast throws, the view is used as a
	 * ProgressWheel instead, and every later progress update branches on progressBar being null.
	 */
	private void initViews() {
		try {
			progressBar = (ProgressBar) findViewById(R.id.download_progressbar);
		} catch (Exception e) {
			progressWheel = (ProgressWheel) findViewById(R.id.download_progressbar);
			progressWheel.setTextProgress(0, "0%");
		}
		downloadInfoTv = (TextView) findViewById(R.id.download_downinfo);
		progressTv = (TextView) findViewById(R.id.download_progress);
		backButton = (ImageButton) findViewById(R.id.title_back_btn);
		leftView = findViewById(R.id.title_left_rl);
	}

	/**
	 * Also called by the retry button. The new thread starts again at the first file, but files
	 * already on disk with a matching SHA-1 are only recorded again, not fetched.
	 */
	private void startDownload() {
		updateProgress(0, currentIndex + 1);
		totalCount = Session.getInstance().getFormFiles().size();
		startDownloadThread(new File(FileUtils.getDownloadDir()));
	}

	/**
	 * Handles messages 0, 1 and 2, which updateProgress, showError and the worker's finish step
	 * post from other threads.
	 */
	Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0: {
				// arg1 is measured against the max the worker last set (bytes, or 100 for a file
				// that was skipped), and arg2 is the one-based file number.
				int progress = msg.arg1;
				int current = msg.arg2;
				if (progressBar != null) {
					progressBar.setProgress(progress);
					progressTv.setText(PrefUtil.getPercent(
							progressBar.getProgress(), progressBar.getMax())
							+ "%");
				} else {
					progressWheel.setTextProgress(progress, PrefUtil
							.getPercent(progress, progressWheel.getMax())
							+ "%");
				}
				// {0} and {1} are replaced with the file number and the total, so the second of
				// five files shows 2 and 5.
				downloadInfoTv.setText(getString(R.string.download_downloadinfo_tv)
						.replace("{0}", "" + current)
						.replace("{1}", "" + totalCount));
				break;
			}
			case 1: {
				// Errors that arrive once the activity is finishing are dropped, and no dialog is
				// shown.
				if (isFinishing())
					return;
				String msgString = msg.obj.toString();
				AlertUtils.showAlertWithCancel(DownLoadActivity.this, msgString,
						getString(R.string.download_retry_btn),
						new OnClickListener() {

							@Override
							public void onClick(View view) {
								// Retry puts the progress scale back to 0–100 before a new worker
								// starts from the first file.
								if (progressBar != null) {
									progressBar.setMax(100);
									progressBar.setProgress(0);
								} else {
									progressWheel.setMax(100);
									progressWheel.setTextProgress(0, "0%");
								}
								startDownload();
							}
						}, getString(R.string.cancel),
						new OnClickListener() {

							@Override
							public void onClick(View view) {
								showLoading(getString(R.string.wait));
								// Cancel stops the downloader off the UI thread and then finishes
								// the activity.
								new Thread(new Runnable() {

									@Override
									public void run() {
										if (downloader != null) {
											downloader.cancel();
										}
										downloader = null;
										finish();
									}
								}).start();
							}
						});
				break;
			}
			case 2:
				// 进行正常流程
				Session session = Session.getInstance();
				// A live session (isLive == 1) goes to registration; any other goes to login
				// before WebActivity opens.
				if (session.getIsLive() == 1) {
					StateManager.setState(app, ExamState.Register);
				} else {
					StateManager.setState(app, ExamState.Login);
				}
				Intent intent = new Intent();
				intent.setClass(DownLoadActivity.this, WebActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	/** 开始下载 */
	private void startDownloadThread(final File savedir) {
		currentIndex = 0;
		downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Session session = Session.getInstance();
				List<FormFile> formFiles = session.getFormFiles();
				try {
					// The loop counter is the field itself, so a callback made in this pass reads
					// currentIndex + 1 at the moment it fires.
					for (currentIndex = 0; currentIndex < formFiles.size(); currentIndex++) {
						FormFile formFile = formFiles.get(currentIndex);
						if (progressBar != null) {
							progressBar.setMax(100);
						} else {
							progressWheel.setMax(100);
						}
						updateProgress(0, currentIndex + 1);
						// A file is fetched when checkSha1 returns false or when the session is
						// special. Otherwise the else branch below only records the file.
						if (!checkSha1(formFile.getSha1(), formFile.getFileName())
								|| session.isSpecial()) {
							try {
								if (formFile.getProtocol() == 6) {
									// Reset before each OSS transfer, so a 1 left over from the
									// previous file does not end this wait at once.
									resultCode = 0;
									File file = new File(FileUtils
											.getDownloadDir());
									if (!file.exists()) {
										file.mkdir();
									}
									OssTransferManager oss = OssTransferManager
											.getInstance();
									// The bucket name is passed through Base64Codec.decrypt with
									// the app secret before init.
									oss.init(formFile.getUri(), Base64Codec.decrypt(
											formFile.getBucketName(),
											AppConfig.getInstance().getSecret()),
											formFile.getDownloadPath());
									oss.setDeviceCredentials(
											AppConfig.getInstance().getUserAgent(),
											Session.getInstance().getSessionCode());
									// The first argument is true when the file's type is 2. The
									// local target is the download directory plus the file name.
									oss.downloadFile(formFile.getType() == 2,
											FileUtils.getDownloadDir()
													+ formFile.getFileName(),
											formFile.getDownloadPath(),
											new UploadListener() {
												@Override
												public void onProgress(
														String path,
														long bytesDone,
														long totalBytes) {
													// The max is reset to the byte total on each
													// callback, so progress for this file is counted in
													// bytes.
													if (progressBar != null) {
														progressBar
																.setMax((int) totalBytes);
													} else {
														progressWheel
																.setMax((int) totalBytes);
													}
													updateProgress(
															(int) bytesDone,
															currentIndex + 1);
												}

												@Override
												public void onFailure(
														String path,
														Exception ex) {
													FileLog.logException(TAG, ex);
													// A failure while getNetworkType returns -100
													// becomes -2 (network error); any other failure
													// becomes -1.
													if (NetworkUtil.getNetworkType(
															DownLoadActivity.this)
															== -100) {
														resultCode = -2;
													} else {
														resultCode = -1;
													}
												}

												@Override
												public void onComplete(String path) {
													FileLog.logDebug(TAG, path
															+ " onSuccess");
													resultCode = 1;
												}
											});
									// Polls every 100 ms. A value of 1 goes on to the SHA-1 check,
									// -2 shows the network error, and -3 (set by
									// stopDownloadThread or onDestroy) returns with no dialog. A
									// value of -1 leaves the loop for the failure dialog below,
									// and 0 keeps waiting.
									while (resultCode != -1) {
										if (resultCode == 1) {
											break;
										}
										if (resultCode == -2) {
											// 网络异常
											showError(getString(R.string.download_networkanomaly_msg));
											return;
										}
										if (resultCode == -3) {
											// 退出
											return;
										}
										Thread.sleep(100);
									}
									if (resultCode == -1) {
										// 下载失败
										showError(getString(R.string.download_downfailure_msg));
										return;
									}
								} else {
									// Any earlier HTTP downloader is cancelled first, so only one
									// is held at a time.
									if (downloader != null) {
										downloader.cancel();
										downloader = null;
									}
									downloader = new ApkDownloader(
											DownLoadActivity.this,
											formFile.getUri(), savedir,
											formFile.getFileName(), 1);

									// The max is the downloader's file size, and each onResult
									// size is posted as progress against it.
									if (progressBar != null) {
										progressBar.setMax(downloader.getFileSize());
									} else {
										progressWheel.setMax(downloader
												.getFileSize());
									}
									downloader
											.setResultCallback(new ResultCallback() {

												@Override
												public void onResult(int size) {
													updateProgress(size,
															currentIndex + 1);
												}
											});
									// When download() returns true, the worker ends with no error
									// or completion message. When it returns false, the code goes
									// on to the SHA-1 check.
									if (downloader.download()) {
										return;
									}
								}
							} catch (Exception e) {
								FileLog.logException(TAG, e);
								showError(getString(R.string.download_downfailure_msg));
								return;
							}
							try {
								// After a fetch, a mismatch still fails unless the session is
								// special, in which case the file is accepted without the check.
								if (!checkSha1(formFile.getSha1(),
										formFile.getFileName())
										&& !session.isSpecial()) {
									showError(getString(R.string.download_sha1check_msg));
									return;
								}
								try {
									// The server time is divided by 1000 before it is stored. If
									// that call throws, the exception is only logged and the file
									// is still saved.
									formFile.setLastModified((int) (TimeCallClient
											.getInstance().getServerTime() / 1000l));
								} catch (Exception e) {
									FileLog.logException(TAG, e);
								}
								// Path and size are read from the saved file before saveFormFile
								// stores the record.
								formFile.setPath(FileUtils.getDownloadDir()
										+ formFile.getFileName());
								File f = new File(formFile.getPath());
								formFile.setSize((int)f.length());
								TestonlineDatabase testonlineData = TestonlineDatabase
										.getInstance(DownLoadActivity.this);
								testonlineData.saveFormFile(formFile);
							} catch (Exception e) {
								showError(getString(R.string.download_downfailure_msg));
								return;
							}
						} else {
							// 已经存在该文件了
							try {
								// Same recording as after a download, so a file already present
								// still has its time, path and size saved.
								formFile.setLastModified((int) (TimeCallClient
										.getInstance().getServerTime() / 1000l));
							} catch (Exception e) {
								FileLog.logException(TAG, e);
							}
							formFile.setPath(FileUtils.getDownloadDir()
									+ formFile.getFileName());
							File f = new File(formFile.getPath());
							formFile.setSize((int)f.length());
							TestonlineDatabase testonlineData = TestonlineDatabase
									.getInstance(DownLoadActivity.this);
							testonlineData.saveFormFile(formFile);
							// 100 is posted against the max of 100 set at the top of the loop, so
							// the bar shows full for this file, and the 100 ms sleep lets that
							// show.
							updateProgress(100, currentIndex + 1);
							Thread.sleep(100);
						}
					}
				} catch (Exception e) {
					showError(getString(R.string.download_downfailure_msg));
					return;
				}
				try {
					// After the last file, the bar is filled, there is a short pause, and the
					// DownloadManager is released before the skin step.
					if (progressBar != null) {
						progressBar.setProgress(progressBar.getMax());
					} else {
						progressWheel.setTextProgress(progressWheel
								.getMax(), "100%");
					}
					Thread.sleep(500);
					DownloadManager.getInstance(DownLoadActivity.this).release();
					boolean unzipped = true;
					// Only skin sessions unzip; for any other session, unzipped stays true and the
					// code goes straight to message 2.
					if (session.isSkin()) {
						unzipped = unzipSkin();
					}
					if (unzipped) {
						if (downloader != null) {
							downloader.cancel();
						}
						downloader = null;
						downloadHandler.obtainMessage(2).sendToTarget();
					} else {
						FileLog.logError(TAG, "皮肤包解压失败");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showErrorWithClick(9213,
										getString(R.string.internalerror_msg),
										new OnClickListener() {

											@Override
											public void onClick(View v) {
												downloadHandler.obtainMessage(2)
														.sendToTarget();
											}
										});
							}
						});
					}
				} catch (Exception e) {
					// An exception from unzipSkin, such as a missing zip, shows the unzip failure
					// with its retry.
					FileLog.logException(TAG, e);
					showError(getString(R.string.download_uzipfailure_msg));
				}
			}
		});
		downloadThread.start();
	}

	/**
	 * Counterpart of startDownloadThread: pauses the HTTP download and cancels an OSS download
	 * with resultCode -3, so the thread's wait loop returns without an error dialog.
	 */
	private void stopDownloadThread() {
		try {
			if (downloader != null) {
				downloader.pause();
			}
			// Set before the OSS cancel, so a worker that is still polling returns as soon as it
			// next reads -3.
			resultCode = -3;
			OssTransferManager.getInstance().cancel();
		} catch (Exception e) {
			FileLog.logException(TAG, e);
		}
	}

	/**
	 * Can be called from the worker thread; the dialog is built in the handler when message 1
	 * arrives.
	 */
	private void showError(String error) {
		Message msg = downloadHandler.obtainMessage(1);
		msg.obj = error;
		msg.sendToTarget();
	}

	/**
	 * Can be called from the worker thread; the handler applies the values when message 0 arrives.
	 */
	private void updateProgress(int progress, int current) {
		Message msg = downloadHandler.obtainMessage(0);
		msg.arg1 = progress;
		msg.arg2 = current;
		msg.sendToTarget();
	}

	/**
	 * Compares the expected value with the digest of downloadDir + name. Any exception, such as a
	 * null expected value, yields false, which the worker treats as needing a fetch.
	 */
	boolean checkSha1(String sha1, String name) {
		try {
			String fileSha1 = FileUtils.getFileDigest(FileUtils.getDownloadDir()
					+ name);
			if (sha1.equals(fileSha1)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Extracts the skin package, saved as <downloadDir><skin name>.zip, into the skin directory. A
	 * missing zip or an extraction exception is rethrown with the localized unzip failure message.
	 */
	private Boolean unzipSkin() throws Exception {
		String zipPath = FileUtils.getDownloadDir()
				+ Session.getInstance().getSkinName() + ".zip";
		String skinDir = FileUtils.getSkinDir();
		File file = new File(zipPath);
		if (!file.exists()) {
			throw new Exception(getString(R.string.download_uzipfailure_msg));
		} else {
			try {
				return ZipHelper.unzip(zipPath, skinDir);
			} catch (Exception e) {
				FileLog.logException(TAG, e);
				throw new Exception(getString(R.string.download_uzipfailure_msg));
			}
		}
	}

	@Override
	public void onClick(View view) {
		try {
			// The view is disabled while the click is handled and enabled again in finally, even
			// if stopDownload throws.
			view.setEnabled(false);
			switch (view.getId()) {
			case R.id.title_back_btn:
			case R.id.title_left_rl:
				stopDownload();
				break;
			default:
				break;
			}
		} finally {
			view.setEnabled(true);
		}
	}

	/**
	 * Stops the transfers first and then asks for confirmation. OK finishes the activity; Cancel
	 * only closes the dialog and does not restart the transfer.
	 */
	void stopDownload() {
		showLoading(getString(R.string.wait));
		new Thread(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						stopDownloadThread();
						AlertUtils.showAlertWithCancel(DownLoadActivity.this,
								getString(R.string.download_stopdown_msg),
								getString(R.string.ok), new OnClickListener() {

									@Override
									public void onClick(View view) {
										showLoading(getString(R.string.wait));
										new Thread(new Runnable() {

											@Override
											public void run() {
												finish();
											}
										}).start();
									}
								}, getString(R.string.cancel), new OnClickListener() {

									@Override
									public void onClick(View view) {
									}
								});
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (downloader != null) {
				downloader.pause();
				downloader.release();
			}
			downloader = null;
		} catch (Exception e) {
			FileLog.logException(TAG, e);
		}
		try {
			resultCode = -3;
			OssTransferManager.getInstance().cancel();
		} catch (Exception e) {
			FileLog.logException(TAG, e);
		}
	}

	@Override
	public void onBackPressed() {
		stopDownload();
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() == null
				|| getCurrentFocus().getWindowToken() == null ? null
				: getCurrentFocus().getWindowToken();
	}
}
