/*
 * Reads the maximum and current volume of the music stream through AudioManager, and sets it.
 */
package com.telvolin.mtsonline.util;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController {
	AudioManager audioManager;
	
	public VolumeController(Context context){		
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public int getMaxVolume(){
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public boolean setVolume(int volume){
		// Flag 0 shows no volume UI. The method returns false whatever the outcome.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		
		return false;		
	}
	
	public int getVolume(){
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
}
