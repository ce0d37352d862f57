/*
 * Receives engine events: buffering start and end, audio and video property changes, playback
 * finish and errors, as forwarded by MediaCodecHelper.
 */
package com.akamai.media;

public interface StreamPropertiesListener {
  int onBufferingStarted();
  int onAudioPropertiesChange(int codec, int samplingRate, int channels);
  int onVideoPropertiesChange(int height, int width, int frameRate, int bitrate);
  int onBufferingEnded();
  int onPlaybackFinished();
  int onError();
}
