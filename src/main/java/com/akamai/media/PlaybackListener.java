/*
 * Callbacks for player state changes and track changes with a selection reason.
 */
package com.akamai.media;

public interface PlaybackListener {
  boolean onStateChange(int state);
  boolean onTrackChange(int trackType, int trackNumber, int selectionReason);
}
