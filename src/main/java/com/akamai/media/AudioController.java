/*
 * Wraps one native call, InitAudioJavaCallbacks, behind a Java method.
 */
package com.akamai.media;

import android.media.AudioTrack;

class AudioController {

	private AudioTrack audioTrack = null;
	
	public native void InitAudioJavaCallbacks(); 
	
	public void initAudioCallbacks(){
		InitAudioJavaCallbacks();
	}
}
