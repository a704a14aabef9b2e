/*
 * Settings screen that shows the app version and user-agent string, measures and clears cached
 * files, and opens the admin, about and advanced screens. onCreate starts a worker thread that
 * sizes the download directory, plus the session directory when free space is low, and reports the
 * total to messageHandler as message 0. A confirmed clear-cache click starts a second worker that
 * runs the file cleaners and posts message 2 when it is done. The lowSpace flag starts false and
 * only the sizing worker sets it; the click path reads it to widen the clearing to sessions and
 * the database and to pick the warning text.
 */
package com.telvolin.mtsonline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;

import java.util.List;

public class SettingActivity extends BaseActivity implements
        View.OnClickListener {
    //
    // Constants
    //
    static final String TAG = SettingActivity.class.getSimpleName();

    //
    // Views
    //
    private ImageButton backButton;
    /**
     * Shows the formatted total from message 0 and is blanked by message 2.
     */
    private TextView cacheSizeText;
    private TextView versionText;
    private TextView deviceIdText;
    private View adminView;
    private View clearCacheView;
    private View aboutUsView;//关于我们
    private View advancedView;
    private View devView;//开发者选项
    private View leftTitleView;//左边返回

    //
    // Members
    //
    private boolean lowSpace = false;
    //
    // Handler
    //
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Both worker threads report here, on the thread that created the activity, because
            // the no-argument Handler constructor binds to that thread's looper; this is how the
            // view updates below stay off the workers.
            switch (msg.what) {
                case 0: {
                    long size = msg.getData().getLong("size", 0);

                    // A size of 0, whether measured or from a missing key, leaves the laid-out
                    // text in place, but the dialog is still hidden below.
                    if (size != 0) {
                        cacheSizeText.setText(FileUtils.formatFileSize(size));
                    }

                    hideLoading();
                    break;
                }
                // Message 1 shows the loading dialog with the text stored under the key msg.
                case 1: {
                    String msgString = msg.getData().getString("msg");
                    showLoading(msgString);
                    break;
                }
                // The measured total no longer applies after clearing, so the size text is emptied
                // after the toast.
                case 2: {
                    hideLoading();
                    AlertUtils.showShortToast(SettingActivity.this,
                            getString(R.string.setting_cleared_msg));
                    cacheSizeText.setText("");
                    break;
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // initViews must run first because it fills every view field that the listener calls below
        // use.
        initViews();
        //绑定事件
        adminView.setOnClickListener(this);
        leftTitleView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearCacheView.setOnClickListener(this);
        aboutUsView.setOnClickListener(this);
        advancedView.setOnClickListener(this);
        //设置版本号
        versionText.setText(AppConfig.getInstance().getVersion());
        // The field named deviceIdText holds the user-agent string from AppConfig.
        deviceIdText.setText(AppConfig.getInstance().getUserAgent());


        // The sizing runs on a thread of its own; its message 0 reaches this handler's thread
        // after onCreate, so showLoading below runs first and message 0 is what hides the dialog.
        new Thread(new Runnable() {

            @Override
            public void run() {
                //检测内存大小
                long sessionsize = 0L;
                // The free-space value is divided by 1024 twice and compared with 200; for
                // example, 150 * 1024 * 1024 yields 150 and sets lowSpace, while 300 * 1024 * 1024
                // yields 300 and leaves it false.
                if (NetworkUtil.getAvailableSpace(SettingActivity.this) / 1024 / 1024 <= 200) {
                    lowSpace = true;
                }
                long size = FileUtils.getDirectorySize(FileUtils
                        .getDownloadDir());
                // The session directory is added to the total only when space is low, which
                // matches the extra directory the clear action handles in that case.
                if (lowSpace) {
                    sessionsize = FileUtils.getDirectorySize(FileUtils
                            .getSessionDir());
                    size += sessionsize;
                }

                // obtainMessage binds the message to messageHandler, so sendToTarget delivers it
                // to case 0 there.
                Message msg = messageHandler.obtainMessage(0);
                Bundle data = new Bundle();
                data.putLong("size", size);
                msg.setData(data);
                msg.sendToTarget();

            }
        }).start();

        //立即显示 等待对话框
        showLoading(getString(R.string.wait));
    }

    /**
     * Finds each view used by this screen and makes the title back button visible.
     */
    private void initViews() {
        aboutUsView = findViewById(R.id.setting_aboutus);
        clearCacheView = findViewById(R.id.setting_clearcache);
        cacheSizeText = (TextView) findViewById(R.id.setting_cache);
        backButton = (ImageButton) findViewById(R.id.title_back_btn);
        versionText = (TextView) findViewById(R.id.setting_version);
        deviceIdText = (TextView) findViewById(R.id.setting_deviceid);
        leftTitleView = findViewById(R.id.title_left_rl);
        adminView = findViewById(R.id.setting_admin);
        advancedView = findViewById(R.id.setting_advanced);
        devView = findViewById(R.id.setting_dev);
        backButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        // The back button and the left title area both just finish the screen.
        switch (v.getId()) {
            case R.id.title_back_btn://返回
                 finish();
                break;
            case R.id.title_left_rl://返回
                finish();
                break;
            case R.id.setting_admin://管理员入口
                Intent intentAdmin = new Intent();
                intentAdmin.setClass(SettingActivity.this, AdminLoginActivity.class);
                startActivity(intentAdmin);
                break;
            case R.id.setting_aboutus://关于我们
                Intent intent = new Intent();
                // OtherActivity receives type 0 for the about entry.
                intent.putExtra("type", 0);
                intent.setClass(SettingActivity.this, OtherActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_advanced://高级选项
                Intent intentAdvanced = new Intent();
                intentAdvanced.setClass(SettingActivity.this, TestLoginActivity.class);
                // The advanced entry opens TestLoginActivity with isAdvanced set to true.
                intentAdvanced.putExtra("isAdvanced", true);
                startActivity(intentAdvanced);
                break;
            case R.id.setting_clearcache://清理缓存
                // Any exception from reading sessions or building the dialog is caught and shown
                // as error 9205 with the internal-error text.
                try {
                    TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(this);
                    List<Session> sessions = testonlineData.listSessions();
                    boolean hasUnsentCandidate = false;
                    // The scan stops at the first session whose candidate status is none of the
                    // four listed values, or whose upload field is 0. For example, a candidate
                    // with a listed status but upload 0 still counts. An empty session list leaves
                    // hasUnsentCandidate false.
                    for (Session session : sessions) {
                        Candidate candidate = session.getCandidate();
                        if ((candidate.getStatus() != 2560
                                && candidate.getStatus() != 2048
                                && candidate.getStatus() != 2304
                                && candidate.getStatus() != 1792)
                                || candidate.getUpload() == 0) {
                            hasUnsentCandidate = true;
                            break;
                        }
                    }


                    // The unsent-data warning appears only when lowSpace and hasUnsentCandidate
                    // are both true, because only then does confirming also clear the session
                    // directory and the database.
                    AlertUtils.showTitledAlert(
                            this,
                            getString(R.string.setting_alert_title_confirm),
                            lowSpace && hasUnsentCandidate ? getString(R.string.setting_nouploadedclearcache_msg)
                                    : getString(R.string.setting_confirmclearcache_msg),
                            getString(R.string.setting_confirm_btn),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Runs on a thread of its own; message 2 reaches the handler
                                    // after this click returns, so the clearing dialog is already
                                    // up when message 2 closes it. Exceptions thrown in here are
                                    // not caught by the surrounding try.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The download and dev directories get a FileCleaner
                                            // on every confirmation; the session directory and the
                                            // database clearAll run only when the sizing worker
                                            // set lowSpace.
                                            new FileCleaner(FileUtils.getDownloadDir());
                                            if (lowSpace) {
                                                new FileCleaner(FileUtils.getSessionDir());
                                                // This is a separate lookup from the outer
                                                // testonlineData, and this instance is closed right
                                                // after clearAll.
                                                TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(SettingActivity.this);
                                                testonlineData.clearAll();
                                                testonlineData.closeDatabase();
                                            }
                                            new FileCleaner(FileUtils.getDevDir());
                                            // Message 2 is sent after all the cleaners, so the
                                            // toast and the blank size text appear only when the
                                            // work has finished.
                                            messageHandler.obtainMessage(2).sendToTarget();
                                        }
                                    }).start();

                                    showLoading(getString(R.string.setting_clearing_msg));

                                }
                            }, getString(R.string.setting_cancel_btn),
                            null);
                } catch (Exception e) {
                    showError(9205, getString(R.string.internalerror_msg));
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    IBinder getInputToken() {
        // Gives the window token of the focused view, or null when nothing has focus or that view
        // has no token yet.
        return getCurrentFocus() != null &&
                getCurrentFocus().getWindowToken() != null
                ? getCurrentFocus().getWindowToken()
                :
                null;
    }


}
