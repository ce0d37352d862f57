/*
 * Receives queued media per track: bytes for a URL, or a segment's bitrate.
 */
package com.akamai.media;

public interface DataSink {
  boolean onDataQueued(int trackType, String url, byte[] data);
  boolean onSegmentQueued(int trackType, String url, int bitrate);
}
