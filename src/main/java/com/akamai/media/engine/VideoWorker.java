package com.akamai.media.engine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

// --------------------------------------------------------------------------------------------------------------------
/**
 * <p> This class used for video samples worknig. <br>
 * 
 *     </p>
 */
public class VideoWorker implements Worker {

	/** video worker type. */
	private static int workerType = CodecSample.TYPE_VIDEO;

	/** video player. */
	private CodecPlayer host;

	/** whenever video worker enabled. */
	private boolean enabled;

	/** the surface to output video. */
	private Surface surface;

	/** packets queue. */
	private PacketQueue packetQueue;

	/** current codec sample in use. */
	private CodecSample currentBuffer;

	/** sample source in use. */
	private SampleSource codecSource;

	/** current input buffer index. */
	private int inputIndex;

	/** rebuffer mode. */
	private boolean rebuffering;

	/** whenever we have reach end of stream. */
	private boolean ended;

	/** MediaCodec to decode video. */
	private MediaCodec codec;

	/** intput buffers. */
	private ByteBuffer[] inputBuffers;

	/** next frame time in milliseconds. */
	private long nextFrameTimeMs = Long.MAX_VALUE;

	/** Log tag. */
	private String TAG = "MediaEngineVideoWorker";

	/** last presentation time in milliseconds. */
	private long lastPresentationUs = 0;

	/** Simple lock. */
	private Object localLock = new Object();

	/* calculated tries */
	private long tryAgainCount;

	/* maximum number of tries */
	private static int maxTryAgainCount = 100;

	/** whenever video codec is adaptive. */
	private boolean latencyUs = false;

	/** Is the flag set to format for video set*/
	private boolean formatSet;

	/** Is there any sync with master timer needed*/
	private boolean syncNeeded;

	/** Time reference for synchronization tracks*/
	private long firstPresentationMs;
	/**
	 * This is the wall-clock ms at which firstPresentationMs was anchored.
	 */
	private long baseTimeMs;

	/** Is there an error with format for video*/
	private boolean formatFailed;

	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Video worker constructor.
	 * 
	 * @param codecPlayer
	 *            base codec player.
	 * @param enabled
	 *            whenever video worker enabled.
	 * @param surface
	 *            surface to output video.
	 */
	public VideoWorker(CodecPlayer codecPlayer, boolean enabled, Surface surface) {
		host = codecPlayer;
		this.enabled = enabled;
		this.surface = surface;
		packetQueue = new PacketQueue();
		inputIndex = -1;
		rebuffering = false;
		ended = false;
		this.syncNeeded = true;
		this.nextFrameTimeMs = Long.MAX_VALUE;
		codecSource = new SampleSource();
	}

	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Return video worker type.
	 * 
	 * @return video worker type.
	 */
	@Override
	public int getType() {
		return workerType;
	}

	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Start video codec for video sample, which not matched current format.
	 * 
	 * @param format
	 *            video sample format.
	 * @throws IOException
	 */
	@SuppressLint("InlinedApi")
	private void startCodec(MediaFormat format) throws IOException {
		String mime = format.getString(MediaFormat.KEY_MIME);

		try {
			// This receives the adaptive flag. A failed lookup keeps the previous value.
			latencyUs = CodecLookup.find(mime, false).adaptive;
		} catch (CodecLookup.LookupException e) {
			// Keep the previous value.
		}

		codec = MediaCodec.createDecoderByType(mime);
		// Output goes to the surface, and releaseOutputBuffer's render flag decides whether a
		// frame is shown.
		codec.configure(format, surface, null, 0);
		codec.start();

		inputBuffers = codec.getInputBuffers();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Report video format into the codec player.
	 * 
	 * @param format
	 *            video format.
	 */
	@SuppressLint("InlinedApi")
	private void reportDimensions(MediaFormat format) {

		int width = 0;
		int height = 0;
		int frameRate = 0;
		int bitrate = currentBuffer != null ? currentBuffer.getBitrate() : 0;

		try {
			width = format.getInteger(MediaFormat.KEY_WIDTH);
		} catch (Exception e) {
		}

		try {
			height = format.getInteger(MediaFormat.KEY_HEIGHT);
		} catch (Exception e) {
		}

		try {
			frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
		} catch (Exception e) {
		}

		host.onVideoFormat(width, height, frameRate, bitrate);
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Update buffer state.
	 */
	private void updateRebuffering() {
		if (currentBuffer == null) {
			if (!ended && !rebuffering) {
				Log.i(TAG, "Rebuffering start");
				rebuffering = true;
				host.onRebufferingStart();
			}
		} else {
			if (rebuffering) {
				Log.i(TAG, "Rebuffering end");
				host.onRebufferingEnd();
				rebuffering = false;
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Get track format from codec source.
	 * 
	 * @return MediaFormat
	 */
	private MediaFormat getTrackFormat() {

		MediaFormat format = this.codecSource.getFormat(1);

		if (format != null)
			this.reportDimensions(format);

		return format;
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Feed video codec with samples.
	 * 
	 * @return false if an empty sample was consumed, true otherwise.
	 */
	@TargetApi(16)
	private boolean feedInput() {

		boolean queued = false;
		boolean drain = true;

		// End of stream already queued: only drain.
		if (ended)
			return true;

		// Check if current frame processeed.
		if (inputIndex == -1)
			inputIndex = codec.dequeueInputBuffer(2000);

		// Lets look if we having sample to send to codec.
		if (inputIndex >= 0) {

			ByteBuffer inputBuffer = inputBuffers[inputIndex];
			((Buffer) inputBuffer).clear();
			int sampleSize = codecSource.readSampleData(inputBuffer, 0);

			// If no sample size found, stop decoding and report to player.
			if (sampleSize < 0) {
				// For the last buffer, end of stream is queued and the buffer kept so work keeps
				// draining. A null currentBuffer makes work poll the next one.
				if (currentBuffer.isLast()) {
					codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputIndex = -1;
					ended = true;
				} else
					currentBuffer = null;
			} else {
				if (sampleSize > 0) {
					codec.queueInputBuffer(inputIndex, 0, sampleSize, this.codecSource.getSampleTime(), 0);
					queued = true;
				}
				this.codecSource.getSampleTime();
				this.codecSource.advance();
				inputIndex = -1;
				drain = queued;
			}
		}

		return drain;
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Send decoded sample to video surface for rendering.
	 * 
	 * @throws Exception
	 */
	private void drainOutput() throws Exception {
		BufferInfo info = new BufferInfo();

		// Get decoded buffer from codec.
		int outputIndex = codec.dequeueOutputBuffer(info, 2000);

		// If we produced new decoded buffer.
		if (outputIndex >= 0) {

			boolean doRender = true;

			// Getting pts and do frame drop...
			try {

				// When audio reports it stopped, video becomes the clock. The flag is cleared so
				// this happens once.
				if (this.host.audioStopped) {
					this.enabled = true;
					this.host.audioStopped = false;
					this.host.clockStarted = true;
				}

				// Disabled video follows the audio position, extrapolated by the time since its
				// last update. For example, pts 10040 ms, audio at 10000 ms and 20 ms elapsed
				// gives difMs 20, so it sleeps 30 ms and renders.
				if (!this.enabled && this.syncNeeded) {
					this.lastPresentationUs = (info.presentationTimeUs / 1000) + this.codecSource.getOffsetMs();
					long currentTime = System.nanoTime() / 1000 - host.positionUpdateUs;
					long difMs = this.lastPresentationUs - host.positionMs - currentTime / 1000;
					// A frame more than 30 ms late is dropped, and one more than 490 ms early
					// waits 500 ms and is dropped. Inside -30..11 ms, sync is reached and pacing
					// switches to the wall clock.
					if (difMs < -30) {
						doRender = false; // frame is late.
					} else if (difMs > 11) {
						difMs = difMs + 10;
						if (difMs > 500) { // Nothing to play yet! Wait half sec then retry.
							difMs = 500;
							doRender = false; // frame is too early.
						}
						Thread.sleep(difMs); // wait till we can catch up.
					} else {
						this.syncNeeded = false;
						this.nextFrameTimeMs = Long.MAX_VALUE;
						Thread.sleep(30);
					}// No need to sync.
				} else {

					// A pts below nextFrameTimeMs re-anchors the wall clock. This covers the first
					// frame after sync and any backward jump, because MAX_VALUE forces the anchor.
					if ((info.presentationTimeUs / 1000) < this.nextFrameTimeMs) { // Reset time references.
						this.firstPresentationMs = (info.presentationTimeUs / 1000);
						this.baseTimeMs = System.currentTimeMillis();
					}
					long diffMs = (info.presentationTimeUs / 1000) - ((System.currentTimeMillis() - this.baseTimeMs) + this.firstPresentationMs); // pts -realTime
					// Enabled video is the clock and always waits. Disabled video stays on
					// wall-clock pacing only within ±150 ms, and otherwise falls back to audio
					// sync.
					if (this.enabled || (diffMs <= 150 && diffMs >= -150)) {
						// Polls every 4 ms until the wall clock reaches the frame's pts.
						while ((info.presentationTimeUs / 1000) > ((System.currentTimeMillis() - this.baseTimeMs) + this.firstPresentationMs)) {
							Thread.sleep(4); // spin...
						}
						this.nextFrameTimeMs = (info.presentationTimeUs / 1000);
					} else {
						this.syncNeeded = true;
						this.nextFrameTimeMs = Long.MAX_VALUE;
					}
				} // sync needed
			} catch (Exception e) {
				// Errors here, such as an interrupted sleep, are only logged, so the buffer below
				// is still released.
				Log.e(TAG, "Read output buffer - Sync error" + e.getMessage());
			}

			// Only enabled video reports the position itself.
			if (enabled)
				this.host.positionMs = info.presentationTimeUs / 1000;

			codec.releaseOutputBuffer(outputIndex, doRender);

			this.tryAgainCount = 0;

			// Check if we lost format of src
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

			Log.d(TAG, "New video format " + codec.getOutputFormat());
			reportDimensions(codec.getOutputFormat());
			this.tryAgainCount = 0;

			// Output buffers changed.
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			Log.d(TAG, "Output buffers changed");
			this.tryAgainCount = 0;

			// Finally we have try again later message.
		} else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// This counts consecutive try-again results, and any other result resets it. Past 100,
			// the exception leaves work().
			tryAgainCount++;
			Log.d(TAG, "Info try again later message (" + tryAgainCount + ")");
			if (tryAgainCount > maxTryAgainCount)
				throw new Exception("Maximum number of INFO_TRY_AGAIN_LATER messages received from codec");
		}

		if (ended && outputIndex >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			host.onTrackEnded();
			// reset clears the queue, codec and source. An enabled video track then marks the
			// clock started.
			reset();
			if (this.enabled) {
				this.host.clockStarted = true;
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see Worker#work(int)
	 */
	// TODO: Should check which device because only newations need this annotation TargetApi
	@TargetApi(16)
	@Override
	public void work(int status) throws Exception {
		synchronized (localLock) {

			// Looks if we in pause...
			if (status == CodecPlayer.STATUS_PAUSED) {
				// After a pause, the next frame must realign with the clock.
				this.syncNeeded = true;
				return;
			}

			if (currentBuffer == null) {
				// A new buffer restarts sync, clears the try-again count and forces a re-anchor.
				this.syncNeeded = true;
				tryAgainCount = 0;

				this.nextFrameTimeMs = Long.MAX_VALUE;
				currentBuffer = packetQueue.poll();

				// While the last format failed, rebuffering is not signalled.
				if (!this.formatFailed)
					updateRebuffering();

				if (currentBuffer == null) {
					Thread.sleep(10);
					return;
				}

				Log.d(TAG, "Buffer dequeued: " + currentBuffer.getName());

				ended = false;
				codecSource.setDataSource(currentBuffer.getData());

				// Format already set: just advance the source.
				if (this.formatSet && !currentBuffer.hasFormatChange() && !currentBuffer.isDiscontinuity()) {
					this.codecSource.advance();
				}
				// First sample or we have another format. Do the set format
				else {

					MediaFormat format = getTrackFormat();
					this.formatSet = true;

					// The nested finally blocks release and clear the codec even if stop throws.
					// The held input index belonged to that codec.
					if (codec != null) {
						try {
							codec.stop();
						} finally {
							try {
								codec.release();
							} finally {
								codec = null;
							}
						}
						inputIndex = -1;
					}

					// Without a format, zero dimensions are reported, the buffer is dropped and
					// formatFailed is set. The track ends if this was the last buffer.
					if (format == null) {
						Log.e(TAG, "Format is NULL");
						reportDimensions(null);
						if (currentBuffer.isLast())
							this.host.onTrackEnded();
						this.host.videoFormat = null;
						currentBuffer = null;
						this.formatFailed = true;
						this.formatSet = false;
						return;
					}

					this.formatFailed = false;

					if (codec == null) {
						startCodec(format);
					}

					if (format != null)
						reportDimensions(format);
				}

			}// THis was a new current buffer

			// Decoding runs only when enabled or once the audio clock started. Otherwise it idles
			// for 10 ms.
			if (this.enabled || this.host.clockStarted) {
				if (this.feedInput())
					this.drainOutput();
			}
			// Looks like this track, which we currently processing is disabled or playback is done just wait a bit and return...
			else {
				Thread.sleep(10);
			}// No need to process disabled track
		}// End sync lock
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see Worker#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public PacketQueue getQueue() {
		return packetQueue;
	}

	@Override
	public CodecSample getCurrentBuffer() {
		return currentBuffer;
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see Worker#reset()
	 */
	@Override
	public void reset() {
		synchronized (localLock) {
			try {
				packetQueue.clear();
				if (currentBuffer != null)
					currentBuffer = null;
				if (codec != null) {
					codec.stop();
					codec.release();
					codec = null;
				}
				inputIndex = -1;
				lastPresentationUs = 0;
				this.tryAgainCount = 0;
				this.codecSource.reset();
				this.formatSet = false;
			} catch (Exception e) {
				Log.w(TAG, "Exception resetting the video worker: " + e.getMessage());
				e.printStackTrace();
			} finally {
				// codec ends up null and formatSet false even if teardown threw.
				codec = null;
				this.formatSet = false;
			}
		}
	}

	@Override
	public boolean isEnded() {
		return this.ended;
	}

}
