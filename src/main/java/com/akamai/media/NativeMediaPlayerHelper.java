/*
 * Implements PlayerEngine by sending almost every call to native methods in androidsdk-native.
 * That library is loaded once, when the class initialises. The Java side keeps only the
 * stream-properties listener, which close resets. enqueueBuffer2 hands segment data to the native
 * enqueueBuffer.
 */
package com.akamai.media;

import android.view.Surface;

import com.akamai.media.hls.StatusInfo;
import com.akamai.util.NativeLibLoader;

@SuppressWarnings("unused")
class NativeMediaPlayerHelper implements PlayerEngine {
    /**
     * Set by setStreamPropertiesListener and reset to null by close.
     */
    private StreamPropertiesListener callback;

    @SuppressWarnings("all")
	public static boolean initialized = false;
    
	private native boolean enqueueBuffer(String manifestURL, byte[] data,
			boolean freeHls, boolean keyframe, int segmentTime, boolean chunkEndFlag, int qualityIndex);
	
	@Override
	public native void clearBuffer();
	@Override
	public native int getBufferInQueue();
	@Override
	public native int getBitrateOfLastSegmentPushed();
	
	@Override
	public native boolean createStreamingMediaPlayer();
	@Override
	public native void releasePlayer();
	@Override
	public native void setPlayingPauseState(boolean playing);
	@Override
	public native void setSurface(Surface surface);
	@Override
	public native void initEventCallbacks();
	@Override
	public native long getTimePosition();
	
	@Override
	public native boolean initNativeEngine();
	@Override
	public native void shutdownNativeMediaEngine();
	@Override
	public native int getCurrentPosition(StatusInfo status);
	
	@Override
	public void close() {
    	callback = null;
    }
    
    @Override
    public void setStreamPropertiesListener(StreamPropertiesListener callback) {
    	this.callback = callback;
    }
    
    
    /**
     * The bitrate argument is not passed on; the other seven values go to the native method in the
     * same order.
     */
    @Override
    public boolean enqueueBuffer2(String manifestURL, byte[] data,
			boolean freeHls, boolean keyframe, int segmentTime, boolean chunkEndFlag, int qualityIndex, int bitrate) {
    	return enqueueBuffer(manifestURL, data, freeHls, keyframe, segmentTime, chunkEndFlag, qualityIndex);
    }
	

	static{
		// Runs once when the class initialises, before any instance can make its first native
		// call.
		NativeLibLoader.tryLoadLibrary("androidsdk-native", "NativeMediaPlayerHelper");
		
	}
	
	

}
