package com.akamai.media.hls;

/**
 * The name VideoPlayerView2 implements for hls.PlaybackListener, the segment sink that HlsClient delivers to.
 */
public interface HlsClientListener extends PlaybackListener {
}
