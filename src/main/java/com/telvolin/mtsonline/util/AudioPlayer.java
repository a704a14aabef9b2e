/*
 * Plays a recording from a file path through one MediaPlayer owned by a lazily created singleton,
 * so a new play() replaces whatever was playing.
 */
package com.telvolin.mtsonline.util;

import android.media.MediaPlayer;

/**
 * 媒体播放，为录音提供
 */
public class AudioPlayer {
	
	static AudioPlayer instance = null;
	
	public static AudioPlayer getInstance(){
		if ( instance == null )
			instance = new AudioPlayer();
		return instance;		
	}
	
	MediaPlayer player = new MediaPlayer();
	
	
	/**
	 * 播放声音
	 * @param filepath	文件保存路径
	 * @return	成功-true
	 */
	public boolean play(String filepath){
		try {
			FileLog.logDebug("AudioUtils", filepath);
			// reset() returns the player to idle, which setDataSource requires even after an
			// earlier play; prepare() loads synchronously before start().
			player.reset();
			player.setDataSource(filepath);
			player.prepare();
			player.start();
			return true;
		} catch (Exception ex) {
			FileLog.logException("AudioUtils", ex);
		}
		return false;
	}
	/**
	 * 停止播放声音
	 * @return	成功-true
	 */
	public boolean stop(){
		try{
			player.stop();
			// Resetting after stop leaves the player idle, ready for the next play().
			player.reset();
			return true;
		}catch(Exception ex){
			return false;
		}
	}
	/**
	 * 录音是可用
	 * @return	是否可用
	 */
	public boolean isAvailable(){
		return true;
	}
	public void pause() {
		try{
			player.pause();
		}catch(Exception ex){
		}
		
	}
}
