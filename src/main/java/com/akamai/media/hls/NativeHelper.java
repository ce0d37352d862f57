package com.akamai.media.hls;

import com.akamai.util.NativeLibLoader;

public class NativeHelper
{		
	/**
	 * Each instance asks the loader for the android_player library, so the native methods below
	 * are used only through a constructed instance.
	 */
	public NativeHelper()
	{	
		NativeLibLoader.tryLoadLibrary("android_player",  "NativeHelper");
	}
	
	/*
	 * This native method is used to push a downloaded media segment to the native code
	 */
	public native int processSegment(String name, byte[] data, boolean discontinue);	
	
	/**
	 * Fills info with the playing segment. Callers read info only when this returns 0.
	 */
	public native int getCurrentPosition(StatusInfo info);	
	
	/*
	 * This native method is used to return the number of buffers queued in the Media Server
	 */
	public native int getBuffersInQueue();	
	
	/*
	 * This native method is used to inform the native Media Server that it should pause the playback
	 */
	public native void forcePause();
	
	/*
	 * This native method is used to inform the native Media Server that it should resume the playback
	 */
	public native void forceResume();
	
	/*
	 * This native method is used to start the Media Server
	 */
	public native int startServer(int port, long duration);
	
	/*
	 * This native method is used to get pts of the last loaded segment
	 */
	public native long getLastPTS();
	
	/*
	 * This native method is used to know if all segments have been processed by the embedded media server
	 */
	public native boolean isPlaybackFinished();
	
	/*
	 * This native method is used to stop the Media Server
	 */
	public native int stopServer();
		
}
