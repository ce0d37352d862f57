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
   * VideoPlayerView2 passes, in order: discontinuity, format change (first segment after a bitrate
   * switch), the variant's bandwidth, last segment, the segment's start in seconds and the offset
   * inside it after a seek; MediaCodecHelper hands them on as a CodecSample.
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
