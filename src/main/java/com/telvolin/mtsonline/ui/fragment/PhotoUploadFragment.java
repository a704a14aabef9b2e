/*
 * Uploads a candidate's photo to an object store on a background thread, then reports the finished
 * upload to the server, switching the screen between progress, success and failure panels.
 * startUpload runs from onCreateView and again on each retry. Its thread posts progress and
 * failure messages to handler, which updates the progress widget or raises the retry alert in
 * onNoNetwork. When the store reports completion the presenter is started, onRequest sends the
 * value kept in uploadFilePath, and onSuccess shows the outcome. setCandidate and setPhotoUrl must
 * be called before the view is created, because the upload thread reads both fields.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.OssTransferManager;
import com.telvolin.mtsonline.UploadListener;
import com.telvolin.mtsonline.model.candidate.Candidate;
import com.telvolin.mtsonline.model.candidate.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.widget.ProgressWheel;

public class PhotoUploadFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Local path of the photo; the upload thread reads it both for the digest and as the file it
     * hands to the transfer manager.
     */
    private String photoUrl;

    private LinearLayout progressLayout;
    private LinearLayout successLayout;
    private LinearLayout failureLayout;
    private TextView titleView;
    private TextView rightTitleText;
    private ProgressWheel progressWheel;
    private ProgressBar progressBar;

    private Button reuploadButton;

    private Candidate candidate;
    /**
     * Set on the upload thread from the photo's digest and later read by onRequest, so the finish
     * call carries a value only after an upload attempt has computed it.
     */
    private String uploadFilePath;

    private View rightTitleView;

    public PhotoUploadFragment() {
    }
    /**
     * Message codes understood by handler: progress messages carry bytes sent in arg1 and total
     * bytes in arg2, and the finish code opens the retry alert.
     */
    final int progressMsgWhat = 0;
    final int finishMsgWhat = 1;
    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment, so
     * callbacks from the worker thread reach the views only through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case progressMsgWhat:
                    if(progressBar!=null)
                    {
                        // The bar's maximum comes from the first progress message only and later
                        // totals are ignored; e.g. arg1 512 and arg2 2048 sets max 2048 and fills
                        // a quarter.
                        if (progressBar.getMax() == 0) {
                            progressBar.setMax(msg.arg2);
                        }
                        progressBar.setProgress(msg.arg1);
                    }
                    else
                    {
                        // The wheel gets its maximum on every message and is labelled with the
                        // percentage PrefUtil.getPercent computes from the two numbers.
                        progressWheel.setMax(msg.arg2);
                        progressWheel.setTextProgress(msg.arg1,
                                PrefUtil.getPercent(msg.arg1, progressWheel.getMax())
                                        + "%");
                    }
                    break;
                case finishMsgWhat:
                    // A failed upload reuses the no-network alert, which offers retry or closes
                    // the fragment.
                    onNoNetwork(0);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.candidateuploadphoto_fragment, container, false);
        // Returning true consumes every touch, so taps do not reach views beneath this fragment.
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        bindViews(mainView);

        // The title's right action is shown as the finish control; tapping it closes the fragment
        // and notifies the parent with 2055.
        rightTitleView.setVisibility(View.VISIBLE);
        rightTitleText.setVisibility(View.VISIBLE);
        rightTitleText.setText(R.string.candidateuploadphoto_finish);

        rightTitleText.setOnClickListener(this);
        rightTitleView.setOnClickListener(this);
        reuploadButton.setOnClickListener(this);

        // The upload begins as soon as the view exists.
        startUpload();
        return mainView;
    }

    private void startUpload() {
        // Each attempt, first or retry, resets the panels so only the progress panel shows.
        successLayout.setVisibility(View.GONE);
        failureLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        try {
            Thread uploadTask = new Thread() {
                @Override
                public void run() {
                    try {
                        // The digest is computed before the mode check, so it is ready for
                        // onRequest once the store reports completion.
                        uploadFilePath = FileUtils.getFileDigest(photoUrl);

                        final OssTransferManager manager = OssTransferManager.getInstance();

                        // Only candidates in mode 6 upload through the object store; for any other
                        // mode the thread ends without posting a message.
                        if (candidate.getMode() == 6) {
                            String bucketName = candidate.getBucketName();
                            String filePath = candidate.getUploadPath();
                            String endpoint = candidate.getUploadUrl();
                            // The candidate's bucket name is combined with the configured region
                            // before init.
                            bucketName = Base64Codec.buildBucketName(bucketName, AppConfig.getInstance().getRegion());

                            manager.init(endpoint, bucketName, filePath);
                            // The manager is a shared instance, so init and the session id are set
                            // again on every attempt before uploadFile.
                            manager.setUuid(Session.getCurrent().getSessionId());
                            manager.uploadFile(photoUrl, filePath, new UploadListener()
                            {
                                @Override
                                public void onFailure(String objHash, Exception e) {
                                    handler.obtainMessage(finishMsgWhat).sendToTarget();
                                }

                                @Override
                                public void onProgress(String objHash, long currentSize, long totalSize) {
                                    Message msg = handler.obtainMessage(progressMsgWhat);
                                    // Byte counts are narrowed to int to fit the message
                                    // arguments.
                                    msg.arg1 = (int) currentSize;
                                    msg.arg2 = (int) totalSize;
                                    msg.sendToTarget();
                                }

                                @Override
                                public void onComplete(String objHash) {
                                    // Completion is reported to the server by starting the
                                    // presenter, which issues the request built in onRequest.
                                    initPresenter();
                                    presenter.start();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // Any exception on the worker, including one from the digest or the
                        // manager setup, leads to the same retry alert as an upload failure.
                        handler.obtainMessage(finishMsgWhat).sendToTarget();
                    }
                }
            };
            uploadTask.start();
        } catch (Exception ex) {
            // Only a failure to create or start the thread lands here; it runs on the calling
            // thread, so it shows the failure panel directly.
            successLayout.setVisibility(View.GONE);
            failureLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void bindViews(View mainView) {

        titleView = (TextView) mainView.findViewById(R.id.title_center_tv);

        progressLayout = (LinearLayout) mainView.findViewById(R.id.candidateuploadphoto_progresslly);
        failureLayout = (LinearLayout) mainView.findViewById(R.id.candidateuploadphoto_llyfailure);
        successLayout = (LinearLayout) mainView.findViewById(R.id.candidateuploadphoto_llysuccess);
        reuploadButton = (Button) mainView.findViewById(R.id.candidateuploadphoto_reupload);
        rightTitleView = mainView.findViewById(R.id.title_right_rl);
        rightTitleText = (TextView) mainView.findViewById(R.id.title_right_tv);

        // The layout provides either a ProgressBar or a ProgressWheel under the same id
        try {
            // findViewById returns the view under the shared id; if it is not a ProgressBar the
            // cast throws, and the catch reads the same view as a ProgressWheel set to 0%.
            progressBar = (ProgressBar) mainView.findViewById(R.id.candidateuploadphoto_progressbar);
            if (progressBar == null)
                throw new Exception();
        }
        catch (Exception ex)
        {
            progressWheel = (ProgressWheel) mainView.findViewById(R.id.candidateuploadphoto_progressbar);
            progressWheel.setTextProgress(0, "0%");
        }
    }

    @Override
    public void onSuccess(final int type, Object... params) {
        try {
            // The result is expected at index 1 of params; a missing or wrongly typed entry throws
            // and falls through to the failure panel.
            final ApiResult result = (ApiResult) params[1];
            if (result.isSuccess()) {
                handleResult(result);
            } else {
                successLayout.setVisibility(View.GONE);
                failureLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                showError(result.getErrorNo(), result.getMessage());
            }
        } catch (Exception ex) {
            successLayout.setVisibility(View.GONE);
            failureLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void handleResult(ApiResult result) {
        if (result.isSuccess()) {
            // Shows the success panel and tells the parent, with code 2056, that the photo was
            // accepted.
            successLayout.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            notifyParent(2056);
        }
    }

    @Override
    public Object onRequest(int type, Object... params) throws Exception {
        ApiClient api = new ApiClient();
        // Reports the finished upload with the current session's id and code, the digest stored by
        // the upload thread and the candidate's number.
        return api.uploadPhotoFinish(Session.getCurrent().getSessionId(), uploadFilePath,
                Session.getCurrent().getSessionCode(), candidate.getCandidateNumber());
    }

    @Override
    public void onNoNetwork(int type) {
        // Retry restarts the whole upload, digest included; cancel closes the fragment.
        AlertUtils.showAlertWithCancel(getActivity(),
                getString(R.string.upload_networkanomaly_msg),
                getString(R.string.udpate_retry_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startUpload();
                    }
                }, getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        closeFragment();
                    }
                });
    }

    @Override
    public void onRequestError(int type, String errorMsg) {
        super.onRequestError(type, errorMsg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_rl:
            case R.id.title_right_tv:
                // Finishing closes this fragment before notifying the parent with 2055.
                closeFragment();
                notifyParent(2055);
                break;
            case R.id.candidateuploadphoto_reupload:
                // Re-upload reruns the full upload on a new thread.
                startUpload();
                break;
        }
    }

    /**
     * Must be set before onCreateView, since the upload thread reads the candidate's mode, bucket,
     * path and URL.
     */
    public void setCandidate(Candidate candidate) {
        this.candidate = candidate;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
