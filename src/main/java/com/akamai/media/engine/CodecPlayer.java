/*
 * Plays delivered samples on two threads. start launches one thread per worker; each loops while
 * running, calls work with the status mapped from state, and copies positionMs to timePosition
 * once clockStarted is set. queueSample routes each sample to the workers' PacketQueues. The
 * public volatile fields carry position and format between threads. onTrackEnded counts track ends
 * under the player's lock and reports the finished stream once every expected track has ended.
 * release stops the loops, waits for the threads and then flushes both workers.
 */
package com.akamai.media.engine;

import android.util.Log;
import android.view.Surface;

import com.akamai.media.MediaCodecHelper;

/**
 * Plays delivered segments with MediaCodec: an AudioWorker (the clock) and a VideoWorker (paced to
 * it) each run on their own thread, and stream events go back to the MediaCodecHelper.
 */
public class CodecPlayer {
	private static final String TAG = "CodecPlayer";

	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	/** Status handed to Worker.work. */
	public static final int STATUS_PLAYING = 0;
	public static final int STATUS_PAUSED = 1;

	/** Set by the audio worker when the stream has no audio; the video worker then becomes the clock. */
	public volatile boolean audioStopped;
	/** Set once the clock track has played past its start. */
	public volatile boolean clockStarted;
	/** Position reported by the clock track, in ms. */
	public volatile long positionMs;
	/** System.nanoTime() / 1000 of the last positionMs update by the audio worker. */
	public volatile long positionUpdateUs;
	/** "width x height" of the current video, or null when the stream has none. */
	public volatile String videoFormat;
	/** Playback position in ms, as read by the player. */
	public volatile long timePosition;

	private final MediaCodecHelper helper;
	private final AudioWorker audioWorker;
	private final VideoWorker videoWorker;
	/**
	 * Index 0 holds the audio thread and index 1 the video thread; both stay null until start, and
	 * release skips null entries.
	 */
	private final Thread[] threads = new Thread[2];
	private volatile int state = STATE_PAUSED;
	private volatile boolean running;
	/**
	 * Guarded by this; counts the onTrackEnded calls since the last flush or finished stream.
	 */
	private int endedTracks;

	public CodecPlayer(MediaCodecHelper helper, Surface surface) {
		this.helper = helper;
		audioWorker = new AudioWorker(this, true);
		videoWorker = new VideoWorker(this, false, surface);
	}

	public void start() {
		// Set before the threads start, so their loops don't exit at once.
		running = true;
		threads[0] = startWorker(audioWorker, "CodecPlayerAudio");
		threads[1] = startWorker(videoWorker, "CodecPlayerVideo");
	}

	private Thread startWorker(final Worker worker, String name) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (running) {
						// A stopped worker is checked every 10 ms instead of spinning, until it is
						// no longer ended or has no current buffer.
						if (isStopped(worker)) {
							Thread.sleep(10);
							continue;
						}
						// state is read on every pass, so setState takes effect at the next call
						// to work.
						worker.work(state == STATE_PLAYING ? STATUS_PLAYING : STATUS_PAUSED);
						// Before the clock track has started, timePosition keeps its old value
						// instead of taking an early positionMs.
						if (clockStarted) {
							timePosition = positionMs;
						}
					}
				} catch (InterruptedException e) {
					// released
				} catch (Exception e) {
					// Any other exception ends this worker's thread; the helper hears of it only
					// while running, so failures during release are not reported.
					Log.e(TAG, name + " failed: " + e);
					if (running) {
						helper.onError();
					}
				}
			}
		}, name);
		t.start();
		return t;
	}

	/** A worker that found no track of its type keeps its buffer and waits for a flush. */
	private static boolean isStopped(Worker worker) {
		// Both conditions must hold: an ended worker whose current buffer is null still runs and
		// still receives samples.
		return worker.isEnded() && worker.getCurrentBuffer() != null;
	}

	/** Hands the sample to every worker whose type it carries. */
	public void queueSample(CodecSample sample) {
		for (Worker w : new Worker[] { audioWorker, videoWorker }) {
			// A DEFAULT_TYPE sample goes to both queues as the same object, so the workers share
			// its byte array; a stopped worker gets nothing, so its queue doesn't grow.
			if ((sample.getType() == CodecSample.DEFAULT_TYPE || sample.getType() == w.getType()) && !isStopped(w)) {
				w.getQueue().add(sample);
			}
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	/** Drops all queued and decoding samples; the next sample starts the decoders again. */
	public void flush() {
		audioWorker.reset();
		videoWorker.reset();
		// Cleared under the same lock that onTrackEnded counts under.
		synchronized (this) {
			endedTracks = 0;
		}
	}

	public void release() {
		// running goes false first, so the interrupted loops exit and failures from here on are
		// not reported as errors.
		running = false;
		for (Thread t : threads) {
			// A worker thread that calls release skips itself, because joining its own thread
			// would wait out the whole timeout.
			if (t != null && t != Thread.currentThread()) {
				t.interrupt();
				try {
					// Waits at most one second per thread; a thread still running after that is
					// left alone.
					t.join(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag for the caller; the loop still goes on to the
					// next thread and the flush.
					Thread.currentThread().interrupt();
				}
			}
		}
		// Runs after the joins, so normally no call to work is running while the workers reset.
		flush();
	}

	/** @return the number of samples waiting, in the fuller queue. */
	public int getQueueSize() {
		// A stopped audio worker counts as 0. For example, 3 audio and 5 video samples give 5.
		return Math.max(isStopped(audioWorker) ? 0 : audioWorker.getQueue().size(), videoWorker.getQueue().size());
	}

	/** @return the name (URL) of the segment the clock track is playing, or null. */
	public String getStatusMessage() {
		// Audio is the clock while it is enabled; otherwise the video worker's segment is
		// reported.
		Worker clock = audioWorker.isEnabled() ? audioWorker : videoWorker;
		CodecSample sample = clock.getCurrentBuffer();
		return sample != null ? sample.getName() : null;
	}

	public void onVideoFormat(int width, int height, int frameRate, int bitrate) {
		// A width of 0 or less means the stream has no video, and onTrackEnded then expects one
		// track.
		videoFormat = width > 0 ? width + "x" + height : null;
		helper.onVideoPropertiesChange(width, height, frameRate, bitrate);
	}

	public void onAudioFormat(int channels, int sampleRate, int bitrate) {
		// The helper takes bitrate first and channels last, the reverse of this method's order.
		helper.onAudioPropertiesChange(bitrate, sampleRate, channels);
	}

	public void onRebufferingStart() {
		helper.onStartBuffering();
	}

	public void onRebufferingEnd() {
		helper.onEndBuffering();
	}

	/** The stream is finished when both tracks reached their last sample, or the only one did. */
	public void onTrackEnded() {
		synchronized (this) {
			endedTracks++;
			// Two ends are needed only when audio is enabled and a video format is known.
			// Audio-only finishes on the first call; audio with 1280x720 video finishes on the
			// second.
			if (endedTracks < (audioWorker.isEnabled() && videoFormat != null ? 2 : 1)) {
				return;
			}
			// Reset inside the lock so the next stream counts from zero; the helper is called only
			// after the lock is released.
			endedTracks = 0;
		}
		helper.onPlaybackFinished();
	}
}
