package com.akamai.media;

import android.view.Surface;

import com.akamai.media.hls.StatusInfo;

/**
 * Back end that receives raw segment bytes and reports playback position, buffer level and stream
 * events.
 */
public interface PlayerEngine {
  void setStreamPropertiesListener(StreamPropertiesListener listener);

  /**
   * MediaCodecHelper reads the fourth argument as fragment end and the fifth as playlist duration.
   */
  boolean enqueueBuffer2(String url, byte[] buf, boolean discontinuity, boolean flush
    , int FrameType, boolean encrypted, int mediaSequenceNumber, int bitrate);

  boolean createStreamingMediaPlayer();

  void initEventCallbacks();

  boolean initNativeEngine();

  int getCurrentPosition(StatusInfo statusInfo);

  long getTimePosition();

  int getBufferInQueue();

  void releasePlayer();

  void close();

  void shutdownNativeMediaEngine();

  void setPlayingPauseState(boolean isPlaying);

  void clearBuffer();

  void setSurface(Surface surface);

  public int getBitrateOfLastSegmentPushed();

}
