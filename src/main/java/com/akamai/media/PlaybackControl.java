package com.akamai.media;

/**
 * Playback control for an HLS stream, covering URL, transport state, seeking and segment
 * switching.
 */
public interface PlaybackControl {

  void setStreamUrl(String hlsUrl);

  void setSegmentUrlWithOffset(String segmenturl, int offset);

  int getDuration();

  long getDVRLength();

  boolean isSeekable();

  boolean isLive();

  @Deprecated
  void setEventsListener(PlaybackListener eventsListener);

  /**
   * Starts or resumes playback.
   */
  void resume();


  void pause();

  /**
   * Returns int, while PlayerEngine.getTimePosition returns long.
   */
  int getTimePosition();

  void stop();

  boolean isPlaying();

  boolean isPaused();

  boolean isEnded();

  boolean isBuffering();

  void switchSegment(String newFragment, int timeOffset);

  /**
   *Moves the playhead of the current stream to a new time position.
   *
   * @param timePosition Position in the stream to move the playhead to.
   */
  void seekTo3(int timePosition, @Deprecated int timeOffset);

  String getCurrentSegmentUrl();

  String getStreamUrl();

}
