package com.akamai.media;

import android.util.Log;
import android.view.Surface;

import com.akamai.media.engine.CodecPlayer;
import com.akamai.media.engine.CodecSample;
import com.akamai.media.hls.StatusInfo;

/** Implements the PlayerEngine on top of a CodecPlayer and forwards
 * stream events to the registered listener.
 */
public class MediaCodecHelper implements PlayerEngine {
  public MediaCodecHelper() {}

  private StreamPropertiesListener listener;
  private Surface surface;
  private final String logTag = "MediaCodecHelper";
  private CodecPlayer codecPlayer;
  /**
   * Stays 0 until the first video property change arrives.
   */
  private int bitrateOfLastSegment = 0;

  /**
   * The onAudioPropertiesChange callback is used to notify player on changing of audio properties of stream
   * @param audioCodecID Audio codec Id
   * @param audioSampleRate Audio sampling rate
   * @param audioChannels Audio channels
   * @return always 0
   */

  public int onAudioPropertiesChange(int audioCodecID, int audioSampleRate,
    int audioChannels) {
    Log.d(logTag, "onAudioPropertiesChange");
    if (listener != null) {
      listener.onAudioPropertiesChange(audioCodecID, audioSampleRate, audioChannels);
    }
    return 0;
  }

  public int onVideoPropertiesChange(int videoCodecSelector, int videoHeight, int videoWidth,
    int videoRate) {
    Log.d(logTag, "onVideoPropertiesChange");
    if (listener != null) {
      listener.onVideoPropertiesChange(videoCodecSelector, videoHeight, videoWidth, videoRate);
    }
    // videoRate is what getBitrateOfLastSegmentPushed reports until the next change.
    bitrateOfLastSegment = videoRate;
    return 0;
  }

  /**
   * Detaches the stream properties listener.
   */
  public void close() {
    Log.d(logTag, "close");
    // Only the listener is dropped; the codec player stays alive until releasePlayer.
    listener = null;
  }

  public void setStreamPropertiesListener(StreamPropertiesListener listener) {
    Log.d(logTag, "setOnStreamPropertiesChange");
    this.listener = listener;
  }

  public boolean enqueueBuffer2(String streamURL, byte[] bytes, boolean discontinuity,
    boolean formatChange, int bandwidth, boolean last, int startSeconds,
    int offset) {
    Log.d(logTag, "enqueueBuffer: " + streamURL);
    // With no codec player the sample is dropped, yet true is still returned.
    if (codecPlayer != null) {
      codecPlayer.queueSample(new CodecSample(bytes, streamURL,
        discontinuity, formatChange, last, CodecSample.DEFAULT_TYPE, startSeconds, bandwidth, offset));
    }
    return true;
  }


  public int onStartBuffering() {
    Log.d(logTag, "onStartBuffering");
    if (listener != null) {
      listener.onBufferingStarted();
    }
    return 0;
  }

  /** Notifies listener about File buffering end
   * @return always 0
   */
  public int onEndBuffering() {
    Log.d(logTag, "onEndBuffering");
    if (listener != null) {
      listener.onBufferingEnded();
    }
    return 0;
  }

  /** Pauses the codec player and flushes the samples it has queued.
   */
  public void clearBuffer() {
    Log.d(logTag, "clearBuffer");
    if (codecPlayer != null) {
      // Leaves the player paused; playback resumes only through setPlayingPauseState(true).
      codecPlayer.setState(CodecPlayer.STATE_PAUSED);
      codecPlayer.flush();
    }
  }

  /** Creates and starts the codec player on the current surface if none exists yet.
   * @return Success status
   */
  public boolean createStreamingMediaPlayer() {
    Log.d(logTag, "createStreamingMediaPlayer");
    // An existing player is reused, so a surface set later applies only after releasePlayer and a
    // new create.
    if (codecPlayer == null) {
      codecPlayer = new CodecPlayer(this, surface);
      codecPlayer.start();
    }
    return true;
  }

  /**
   * Notifies listener that playback finished
   * @return always 0
   */
  public int onPlaybackFinished() {
    Log.d(logTag, "onPlaybackFinished");
    if (listener != null) {
      listener.onPlaybackFinished();
    }
    return 0;
  }

  /**
   * Notifies listener about error happened in engine, then clears the buffer and releases the player
   * @return always 0
   */

  public int onError() {
    Log.d(logTag, "onError");
    if (listener != null) {
      listener.onError();
    }
    // The listener is told first; afterwards codecPlayer is null and samples are dropped until
    // createStreamingMediaPlayer runs again.
    clearBuffer();
    releasePlayer();
    return 0;
  }

  public int getBitrateOfLastSegmentPushed () {
    return bitrateOfLastSegment;
  }

  public int getBufferInQueue() {
    if (codecPlayer != null) {
      return codecPlayer.getQueueSize();
    }
    // With no player, MAX_VALUE is returned, so any queue-size limit reads as full.
    return Integer.MAX_VALUE;
  }

  public int getCurrentPosition(StatusInfo statusInfo) {
    if (codecPlayer != null) {
      // Without a player, the message keeps its previous value; -1 is returned only when it is
      // null.
      statusInfo.message = codecPlayer.getStatusMessage();
    }
    statusInfo.code = 0;
    return statusInfo.message == null ? -1 : 0;
  }

  public long getTimePosition() {
    return codecPlayer != null ? codecPlayer.timePosition : 0;
  }

  public void initEventCallbacks() {
    Log.d(logTag, "initEventCallbacks");
  }

  public boolean initNativeEngine() {
    Log.d(logTag, "initNativeEngine");
    // No engine setup happens here; the codec player is created in createStreamingMediaPlayer.
    return true;
  }

  public void releasePlayer() {
    Log.d(logTag, "releasePlayer");
    if (codecPlayer != null) {
      codecPlayer.release();
      codecPlayer = null;
    }
  }

  public void setPlayingPauseState(boolean isPlaying) {
    Log.d(logTag, "setPlayingPauseState: " + isPlaying);
    if (codecPlayer != null) {
      codecPlayer.setState(isPlaying ? CodecPlayer.STATE_PLAYING : CodecPlayer.STATE_PAUSED);
    }
  }

  public void setSurface(Surface surface) {
    Log.d(logTag, "setSurface");
    // Only stored; it is used when the next codec player is created.
    this.surface = surface;
  }

  public void shutdownNativeMediaEngine() {
    Log.d(logTag, "shutdownNativeMediaEngine");
  }

}
