/*
 * Wraps one MediaRecorder that writes AAC audio to a single path. start, stop and destory set a
 * state code, and failures go to OnRecodeErrorListener.
 */
package com.pj.song.utils;

import android.app.Activity;
import android.media.MediaRecorder;

public class MediaRecorderUtils {
	MediaRecorder mRecorder;
	private boolean isRecording = false;
	public  final static int STATE_START =1;  //录音状态
	public  final static int STATE_STOP  =2;  //停止状态
	public  final static int STATE_DESTORY =3; 
	OnRecodeErrorListener orl;
	 public static interface OnRecodeErrorListener{
		 void onError();
	 }
	
	 public void setOnOnRecodeErrorListener(OnRecodeErrorListener orl){
		 this.orl= orl;
	 }
	/**
	 * Starts at 0, which matches no constant; the recorder's error callback sets 4, also unnamed.
	 */
	private int state ;
/**
 * 当前状态
 * @return
 */
	public int getRecodeState(){
		return state;
	}
	
	
	public boolean isRecording(){
		return state ==STATE_START;
	}
	
	public  MediaRecorderUtils(Activity ac,String outPath) {
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source before the format, and the format before the output file
		// and encoder.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		FileUtils.createParentFile(outPath);
		mRecorder.setOutputFile(outPath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			public void onError(MediaRecorder mr, int what, int extra) {
				if(orl!=null) orl.onError();
				state = 4;
			}
		});
	}
	public void start(){
		try {
			mRecorder.prepare();
			mRecorder.start();  
			state = STATE_START;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the state keeps its old value, so a fresh recorder still reports not
			// recording.
			if(orl!=null) orl.onError();
			
		}
		
	}
	public  void stop(){
		
		try {
			mRecorder.stop();  
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		state = STATE_STOP;
	}
	public void destory(){
			mRecorder.release();
		state = STATE_DESTORY;
	}

}
