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

  /**
   * True while a listener holds the load back (event 13 answered false); resume() then starts it.
   */
  boolean isLoadPaused();

  /** True for a live (DVR window) stream. */
  boolean isLive();

  @Deprecated
  void setEventsListener(PlaybackListener eventsListener);

  /**
   * Starts or resumes playback.
   */
  void resume();

  /** Pauses playback. */
  void pause();

  /**
   * Returns int, while PlayerEngine.getTimePosition returns long.
   */
  int getTimePosition();

  /** Stops playback and releases the player. */
  void stop();

  boolean isPlaying();

  boolean isPaused();

  /** True once playback has finished or was stopped. */
  boolean isEnded();

  /** True while a seek is in progress. */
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

  /**
   * Returns the view's {x, y} on screen, {0, 0} when it can't be had.
   */
  int[] getLocationOnScreen();

}
