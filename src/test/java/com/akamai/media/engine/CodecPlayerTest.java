/*
 * Runs one playback through MediaCodecHelper and checks what reached the stream listener and the
 * audio output. Decoders and extractor tracks are registered before createStreamingMediaPlayer.
 * setPlayingPauseState comes before the segments are enqueued. The test thread then blocks on a
 * latch that only the finished callback releases.
 */
package com.akamai.media.engine;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaFormat;

import com.akamai.media.MediaCodecHelper;
import com.akamai.media.StreamPropertiesListener;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Behind the licence check: MediaCodecHelper takes delivered segments into a CodecPlayer whose
 * workers decode them with MediaCodec and play the audio into an AudioTrack (Robolectric's shadows:
 * the extractor hands out the registered tracks, the codecs copy input to output).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs no app Application
public class CodecPlayerTest {
    private final MediaCodecHelper helper = new MediaCodecHelper();

    @After
    public void release() {
        helper.releasePlayer();
    }

    @Test
    public void decodesSegmentsIntoMediaCodecAndAudioTrack() throws Exception {
        // Both decoders get 4096-byte input and output buffers and a lambda that copies each input
        // unchanged, so decoded sizes equal the track sizes registered below.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        // Both tracks are registered under this data source, so each segment opened yields 3000
        // bytes of 640x360 AVC video and 16384 bytes of 48 kHz stereo AAC.
        DataSource segment = DataSource.toDataSource("MediaDataSource");
        ShadowMediaExtractor.addTrack(segment, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[3000]);
        ShadowMediaExtractor.addTrack(segment, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), new byte[16384]);

        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Collects every byte written to an AudioTrack; with the copy codec, two segments give 2 ×
        // 16384 = 32768 bytes, the figure asserted at the end.
        ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] data, android.media.AudioFormat format) -> pcm.write(data, 0, data.length));
        // Width and height from the latest onVideoPropertiesChange, expected to be the 640x360 of
        // the registered video format.
        final int[] video = new int[2];
        // Released only by onPlaybackFinished; await gives up after 10 seconds, and assertTrue
        // then fails.
        final CountDownLatch finished = new CountDownLatch(1);
        helper.setStreamPropertiesListener(new StreamPropertiesListener() {
            public int onBufferingStarted() { return 0; }
            public int onAudioPropertiesChange(int codec, int rate, int channels) { return 0; }
            public int onVideoPropertiesChange(int w, int h, int fps, int bitrate) { video[0] = w; video[1] = h; return 0; }
            public int onBufferingEnded() { return 0; }
            public int onPlaybackFinished() { finished.countDown(); return 0; }
            public int onError() { return 0; }
        });

        helper.createStreamingMediaPlayer();
        helper.setPlayingPauseState(true);
        // as VideoPlayerView2.deliverSegment: (url, data, discontinuity, switch, bandwidth, last, start s, offset)
        helper.enqueueBuffer2("seg0.ts", new byte[188], true, false, 800000, false, 0, 0);
        // Only this segment passes true for last, and it starts at 10 s after the first's 0.
        helper.enqueueBuffer2("seg1.ts", new byte[188], false, false, 800000, true, 10, 0);

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(640, video[0]);
        assertEquals(360, video[1]);
        assertEquals(2 * 16384, pcm.size());
    }
}
