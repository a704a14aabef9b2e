/*
 * Plays the video named by the videopath extra and closes when playback ends or fails. The view is
 * first resized in onGlobalLayout to the width and height extras, which default to 1024 by 768.
 * Only on a layout pass where the params already hold those exact sizes is the listener removed
 * and playback started, so the path is set once.
 */
package com.telvolin.mtsonline.ui;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.widget.FullVideoView;

public class VideoActivity extends BaseActivity implements OnCompletionListener,
        OnErrorListener, OnGlobalLayoutListener {
	
    FullVideoView videoView;
    int videoWidth;
    int videoHeight;
    String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.video);
		videoPath = getIntent().getStringExtra("videopath");
        videoWidth = getIntent().getIntExtra("width", 1024);
        videoHeight = getIntent().getIntExtra("height", 768);
        videoView = (FullVideoView)findViewById(R.id.videoview);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Playback is stopped only if it is still running, and then the view is hidden.
    	if(videoView.isPlaying()){
    		videoView.stopPlayback();
    	}
    	videoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    	finish();
        return true;
    }

	@Override
	public void onGlobalLayout() {
		if(videoView.getLayoutParams().height == videoHeight && 
				videoView.getLayoutParams().width == videoWidth){
			videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			videoView.setVideoPath(videoPath);
	        videoView.requestFocus();
	        videoView.start();
		}else{
			//调整视频视图大小。
			ViewGroup.LayoutParams lp = videoView.getLayoutParams();
			lp.width = videoWidth;
			lp.height = videoHeight;
			videoView.setLayoutParams(lp);
		}
	}

	@Override
	IBinder getInputToken() {
		return getCurrentFocus() != null && getCurrentFocus().getWindowToken()!= null ? 
				getCurrentFocus().getWindowToken() : null;
	}
}
