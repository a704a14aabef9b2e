/*
 * Plays one video in a dialog sized to the width and height passed to the constructor. onCreate
 * adds a global-layout listener. Layout passes resize the view until its layout params match the
 * requested size, and only then is the path set, playback started and the listener removed.
 * Completion or a playback error dismisses the dialog, and the dismiss listener stops any playback
 * still running.
 */
package com.telvolin.mtsonline.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.telvolin.assessment.R;

public class VideoDialog extends Dialog implements DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ViewTreeObserver.OnGlobalLayoutListener {

    FullVideoView videoView;

    int videoWidth, videoHeight;
    String videoPath;

    public VideoDialog(Context context, int newVideoWidth, int newVideoHeight, String newVideoPath) {
        super(context, R.style.Dialog_Video);

        videoWidth = newVideoWidth;
        videoHeight = newVideoHeight;
        videoPath = newVideoPath;

        // Registered here so that every way of dismissing, not only completion or error, goes
        // through onDismiss.
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);

        videoView = (FullVideoView) findViewById(R.id.videoview);

        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        videoView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Start playback only once the view has been laid out at the requested size
        if (videoView.getLayoutParams().height == videoHeight && videoView.getLayoutParams().width == videoWidth) {
            videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            videoView.setVideoPath(videoPath);
            videoView.requestFocus();

            videoView.start();
        } else {
            ViewGroup.LayoutParams lp = videoView.getLayoutParams();
            lp.width = videoWidth;
            lp.height = videoHeight;
            videoView.setLayoutParams(lp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        dismiss();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        dismiss();

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Also runs after completion or an error; there isPlaying is false, so nothing is stopped.
        if (videoView.isPlaying()) videoView.stopPlayback();
    }
}
