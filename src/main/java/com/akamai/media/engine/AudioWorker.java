package com.akamai.media.engine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

// --------------------------------------------------------------------------------------------------------------------
/**
 * <p> This class used for workflow audio data. <br>
 * 
 *     </p>
 */
public class AudioWorker implements Worker {

	/**
	 * Interface is base of audio clock working.
	 */
	private interface AudioClock {
		/**
		 * Returns whether a fresh timestamp was read. The getters are meaningful only after this
		 * returns true.
		 */
		public boolean updateTimestamp(AudioTrack audioTrack);

		public long getFramePosition();

		public long getTimeNs();
	}// interface AudioClock

	/**
	 * Class implements audio clock based on audio tracker.
	 */
	@TargetApi(19)
	private static final class AudioTimestampClock implements AudioClock {
		private final AudioTimestamp audioTimestamp;

		public AudioTimestampClock() {
			audioTimestamp = new AudioTimestamp();
		}

		@Override
		public boolean updateTimestamp(AudioTrack audioTrack) {
			return audioTrack.getTimestamp(audioTimestamp);
		}

		@Override
		public long getFramePosition() {
			return audioTimestamp.framePosition;
		}

		@Override
		public long getTimeNs() {
			return audioTimestamp.nanoTime;
		}
	}

	/**
	 * Class implements audio clock based on legacy audio tracker.
	 */
	private static final class LegacyAudioClock implements AudioClock {

		@Override
		public boolean updateTimestamp(AudioTrack audioTrack) {
			return false;
		}

		@Override
		public long getFramePosition() {
			throw new UnsupportedOperationException();
		}

		@Override
		public long getTimeNs() {
			throw new UnsupportedOperationException();
		}
	}

	/** Audio worker type. */
	private static int workerType = CodecSample.TYPE_AUDIO;

	/** host of audio worker. */
	private CodecPlayer host;

	/** whenever audio worker enabled. */
	private boolean enabled;

	/** packets queue. */
	private PacketQueue packetQueue;

	/** current codec sample in use. */
	private CodecSample currentBuffer;

	/** sample source in use. */
	private SampleSource codecSource;

	/** current input buffer index. */
	private int pendingInputIndex;

	/** rebuffer mode. */
	private boolean rebuffering;

	/** whenever we have reach end of stream. */
	private boolean ended;

	/** audio track in use. */
	private AudioTrack audioTrack;

	/** MediaCodec to decode audio. */
	private MediaCodec audioCodec;

	/** last output channel count. */
	private int lastOutputChannels = -1;

	/** last output sample rate. */
	private int lastOutputSampleRate = -1;

	/** intput buffers. */
	private ByteBuffer[] inputBuffers;

	/** output buffers. */
	private ByteBuffer[] outputBuffers;

	/** start offset in microseconds. */
	private long startOffsetUs = 0;

	/** whenever audio track is paused. */
	private boolean paused = false;

	private final AudioClock audioClock;

	/** Buffer size in bytes for adding to audio track  */
	private int bufferSizeBytes;
	/** A unique ID for audio session between this application's audio tracks. */
	private int audioSessionId = -1;
	/** Latency of data output in uS*/
	private long latencyUs_Pacemaker = 0;

	private boolean hasPlayed = false;
	private long headWraps = 0;
	private long lastPlaybackCheckUs = 0;
	private final long[] latencyHistory = new long[10];
	private int historyIdx = 0;
	private int historyCount = 0;
	private long averageOffset_Pacemaker = 0;
	private long lastLatencyCheckUs = 0;
	private long lastFrame = 0;

	private long lastTimestampCheckUs;
	private boolean timestampValid;


	/** base time for this worker. */
	private long baseTimeUs = -1;

	/** presentation pts. */
	private long lastPresentationUs = Long.MIN_VALUE;

	/** frame size in bytes. */
	private int frameSize = 4;

	/** channels in audio track. */
	private int channels = 2;

	/** sampling rate. */
	private int sampleRate;

	/** Log tag. */
	private String TAG = "MediaEngineAudioWorker";

	/** Simple lock. */
	private Object localLock = new Object();

	/** AudioTrack.getLatency if available at runtime. */
	private Method getLatencyMethod;


	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Audio worker constructor.
	 * 
	 * @param codecPlayer
	 *            base codec player.
	 * @param enabled
	 *            whenever audio worker enabled.
	 */
	public AudioWorker(CodecPlayer codecPlayer, boolean enabled) {
		host = codecPlayer;
		this.enabled = enabled;
		packetQueue = new PacketQueue();
		pendingInputIndex = -1;
		rebuffering = false;
		ended = false;
		codecSource = new SampleSource();

		// AudioTimestamp needs API 19. The legacy clock never reports a valid timestamp, so its
		// throwing getters are never reached.
		if (Build.VERSION.SDK_INT >= 19) {
			audioClock = new AudioTimestampClock();
		} else {
			audioClock = new LegacyAudioClock();
		}

		if (Build.VERSION.SDK_INT >= 18) {
			try {
				// The method is looked up reflectively. While it is null, latencyUs_Pacemaker
				// stays 0.
				getLatencyMethod =  AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
			} catch (NoSuchMethodException e) {
				// There's no guarantee this method exists. Do nothing.
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Return audio worker type.
	 * 
	 * @return audio worker type.
	 */
	@Override
	public int getType() {
		return workerType;
	}

	// ------------------------------------------------------------------------------------------------------------------------
	/**
	 * Start audio codec for audio sample, which not matched current format.
	 * 
	 * @param format
	 *            audio sample format.
	 * @throws IOException
	 */
	@SuppressLint("InlinedApi")
	private void startCodec(MediaFormat format) throws IOException {
		String mime = format.getString(MediaFormat.KEY_MIME);
		audioCodec = MediaCodec.createDecoderByType(mime);
		audioCodec.configure(format, null, null, 0);
		audioCodec.start();

		inputBuffers = audioCodec.getInputBuffers();
		outputBuffers = audioCodec.getOutputBuffers();
	}

	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Start audio track for provided format.
	 * 
	 * @param format
	 *            audio sample format.
	 */
	@SuppressLint("InlinedApi")
	private void createAudioTrack(MediaFormat format) {

		int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		// Any channel count other than 1 is played as stereo.
		int channels = (channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);

		int minSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
		int maxSize = minSize * 4;

		Log.i(TAG, "sample=" + sampleRate + ", channels=" + channels);
		// This must be set before the sizes below, because usToSamples reads this field.
		this.sampleRate = sampleRate;

		// Caluculate size of audio track buffer.
		int minAppBufferSize = (int) usToSamples(250 * 1000) * 2 * channelCount;
		// The track buffer is 4x the platform minimum, clamped to 250–750 ms of 16-bit PCM, and
		// never below the minimum. At 48000 Hz stereo the bounds are 48000 and 144000 bytes.
		int maxAppBufferSize = (int) Math.max(minSize, (usToSamples(750 * 1000) * 2 * channelCount));
		bufferSizeBytes = (maxSize < minAppBufferSize ? minAppBufferSize : (maxSize > maxAppBufferSize ? maxAppBufferSize : maxSize));
		Log.i(TAG, "minBufferSize=" + minSize + ", multipliedBufferSize=" + maxSize + ", minAppBufferSize=" + minAppBufferSize + ", maxAppBufferSize="
				+ maxAppBufferSize + ", _bufferSize=" + bufferSizeBytes);

		// Release audio track if it still alive.
		if (audioTrack != null) {
			Log.e(TAG, "AUDIO TRACK STILL ALIVE: releasing instance");
			audioTrack.release();
			audioTrack = null;
			Log.e(TAG, "AUDIO TRACK is null");
		}

		// Create audio track with sample session id if it posible and buffer size.
		if (audioSessionId != -1)
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels,
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeBytes, AudioTrack.MODE_STREAM, audioSessionId);
		else
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels,AudioFormat.ENCODING_PCM_16BIT,
					bufferSizeBytes, AudioTrack.MODE_STREAM);

		// Timestamps taken before this point are treated as invalid in updateLatency.
		lastTimestampCheckUs = System.nanoTime() / 1000;

		// Start playing if audio track have succesfully initializes.
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.play();
		}

		// Later tracks reuse this session id through the branch above.
		audioSessionId = audioTrack.getAudioSessionId();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Report audio format into the codec player.
	 * 
	 * @param format
	 *            audio format.
	 */
	@SuppressLint("InlinedApi")
	private void reportFormat(MediaFormat format) {

		int bitrate = 0;

		try {
			// Missing keys keep the previous values.
			channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		} catch (Exception e) {
		}

		try {
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		} catch (Exception e) {
		}

		try {
			bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
		} catch (Exception e) {
		}

		host.onAudioFormat(channels, sampleRate, bitrate);

		if (host.videoFormat == null) {
			// With no video format, zero dimensions are reported with this buffer's bitrate.
			host.onVideoFormat(0, 0, 0, currentBuffer.getBitrate());
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Get track format from codec source.
	 * 
	 * @return MediaFormat
	 */
	private MediaFormat getTrackFormat() {
		return codecSource.getFormat(2);
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Feed audio codec with samples.
	 * 
	 * @return false if an empty sample was consumed, true otherwise.
	 */
	private boolean feedInput() {

		boolean queued = false;
		boolean drain = true;

		// Check if current frame processeed.
		if (pendingInputIndex == -1)
			pendingInputIndex = audioCodec.dequeueInputBuffer(10000);

		// Lets look if we having sample to send to codec.
		if (pendingInputIndex >= 0) {

			ByteBuffer inputBuffer = inputBuffers[pendingInputIndex];
			((Buffer) inputBuffer).clear();
			int sampleSize = codecSource.readSampleData(inputBuffer, 0);

			// If no sample size found, stop decoding and report to player.
			if (sampleSize < 0) {
				// The current data is exhausted. ended is set only if this was the last buffer,
				// and a null currentBuffer makes work poll the next one.
				ended = currentBuffer.isLast();
				currentBuffer = null;
			} else {
				long pts = codecSource.getSampleTime();
				// Zero-length samples are not queued, but the source still advances, and feedInput
				// returns false so no drain follows.
				if (sampleSize > 0) {
					audioCodec.queueInputBuffer(pendingInputIndex, 0, sampleSize, pts, 0);
					queued = true;
				}

				codecSource.advance();
				pendingInputIndex = -1;

				drain = queued;
			}
		}

		return drain;
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Send decoded sample to audio track.
	 */
	@SuppressLint("InlinedApi")
	private void drainOutput() {
		BufferInfo bufferInfo = new BufferInfo();

		// Get decoded buffer from codec.
		int outputIndex = audioCodec.dequeueOutputBuffer(bufferInfo, 10000);

		// If we produced new decoded buffer.
		if (outputIndex >= 0) {

			// Subtracts this buffer's duration from its timestamp. For example, 4096 bytes at
			// frameSize 4 is 1024 frames, which is 21333 us at 48000 Hz. frameSize changes only on
			// an output-buffers change.
			long presentationUs = bufferInfo.presentationTimeUs - samplesToUs(bufferInfo.size / frameSize);

			// baseTimeUs is fixed by the first decoded buffer after a reset and is never negative.
			if (baseTimeUs == -1)
				baseTimeUs = Math.max(0, presentationUs);

			ByteBuffer decodedData = outputBuffers[outputIndex];

			// Write decoded bytes to audio track.
			final byte[] chunk = new byte[bufferInfo.size];
			// The bytes are copied out for the byte[] write. Clear restores position and limit
			// before the buffer returns to the codec.
			decodedData.get(chunk);
			((Buffer) decodedData).clear();

			if (chunk.length > 0)
				bytesWritten += audioTrack.write(chunk, 0, chunk.length);

			if (enabled) {
				syncPresentation();
			}

			audioCodec.releaseOutputBuffer(outputIndex, false);

			// Check if we lost format of src
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

			MediaFormat format = audioCodec.getOutputFormat();
			Log.d(TAG, "New audio format: " + format.toString());

			// The old track is stopped here, and createAudioTrack then releases it.
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				audioTrack.stop();

			createAudioTrack(format);
			reportFormat(format);

			// Output buffers changed.
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

			Log.d(TAG, "Output buffers changed");
			outputBuffers = audioCodec.getOutputBuffers();
			frameSize = channels * 2;

			// Finally we have try again later message.
		} else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			Log.d(TAG, "Info try again later message");
		}

		// reset sets clockStarted to false, so an enabled track sets it again afterwards.
		// synchronized is reentrant, so calling reset under work's lock does not block.
		if (ended) {
			host.onTrackEnded();
			reset();
			if (enabled)
				host.clockStarted = true;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Report audio presentation time to the codec player.
	 */
	private void syncPresentation() {
		
		updateLatency();
		
		long nowUs = System.nanoTime() / 1000;
		long lastPresentationUs;

		// Compute presentation time from the audio timestamp or from the playback head.
		// TODO understand that.
		if (timestampValid && !paused) {
			// Extrapolates the last hardware timestamp by the wall-clock time since it was taken.
			// For example, frame 48000 stamped 20000 us ago at 48000 Hz gives 48000 + 960 = 48960
			// frames, which is 1020000 us.
			long wallClockDelta = nowUs - (audioClock.getTimeNs() / 1000);
			long fakeFrame = audioClock.getFramePosition();
			fakeFrame += usToSamples(wallClockDelta);

			lastPresentationUs = samplesToUs(fakeFrame) + baseTimeUs + codecSource.getOffsetMs() * 1000 + startOffsetUs;
		} else {
			if (historyCount == 0) {
				lastPresentationUs = getPlaybackPositionUs() + baseTimeUs + codecSource.getOffsetMs() * 1000 + startOffsetUs;
			} else {
				// Once offsets are collected, position is wall clock plus the averaged
				// head-minus-clock offset. This smooths the coarse steps of the playback head.
				lastPresentationUs = nowUs + averageOffset_Pacemaker + baseTimeUs + codecSource.getOffsetMs() * 1000 + startOffsetUs;
			}

			// Output latency is subtracted only on the two fallback paths, not on the timestamp
			// path.
			lastPresentationUs -= latencyUs_Pacemaker;
		}

		// The reported position never moves backwards. Only reset lowers the floor, by setting
		// lastPresentationUs back to Long.MIN_VALUE.
		if (lastPresentationUs < this.lastPresentationUs)
			lastPresentationUs = this.lastPresentationUs;

		this.lastPresentationUs = lastPresentationUs;
		// VideoWorker extrapolates from positionMs and positionUpdateUs together, so both are
		// stored on every update.
		host.positionMs = lastPresentationUs / 1000;
		host.positionUpdateUs = System.nanoTime() / 1000;

		// clockStarted is raised only after the playback head has been seen past zero.
		if (hasPlayed)
			host.clockStarted = true;
	}


	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Update the playback offset history, the audio timestamp and the output latency.
	 */
	private void updateLatency() {
		long playBackPositionUs = getPlaybackPositionUs();

		// A head at 0 means nothing has played yet, so no offset, timestamp or latency is sampled
		// and hasPlayed stays false.
		if(playBackPositionUs == 0){
			return;
		}
		
		hasPlayed = true;

		long nowUs = System.nanoTime() / 1000;

		// Update latency (offset between pacemaker and OMX)
		if (nowUs - lastPlaybackCheckUs >= 30000) {
			latencyHistory[historyIdx] = playBackPositionUs - nowUs;
			historyIdx = (historyIdx + 1) % 10;
			if (historyCount < 10)
				historyCount++;

			lastPlaybackCheckUs = nowUs;
			averageOffset_Pacemaker = 0;
			for (int i = 0; i < historyCount; i++) {
				// Each entry is divided before summing, so each term truncates. For example,
				// entries -1000 and -1003 give -500 + -501 = -1001.
				averageOffset_Pacemaker += latencyHistory[i] / historyCount;
			}
		}

		// Update timestamp
		if (nowUs - lastLatencyCheckUs >= 500000) {
			timestampValid = audioClock.updateTimestamp(audioTrack);
			if (timestampValid) {
				long ts = audioClock.getTimeNs() / 1000;
				// A timestamp older than the creation of the current track is rejected.
				if (ts < lastTimestampCheckUs) {
					timestampValid = false;
				}
				/**
				 * Sanity check on audio timestamp: delta must be less than 10s to be valid.
				 */
				else if (Math.abs(ts - nowUs) > 10000000) {
					timestampValid = false;
					Log.w(TAG, "Spurious audio timestamp: " + audioClock.getFramePosition() + ", " + ts + ", " + nowUs);
				}
			}

			// Check getLatency method
			if (getLatencyMethod != null) {
				try {
					Integer latency = (Integer) getLatencyMethod.invoke(audioTrack, (Object[]) null);
					// Takes the latency in ms minus the duration of the whole track buffer,
					// clamped at 0. For example, 300 ms with 48000 bytes at 4 bytes per frame and
					// 48000 Hz gives 300000 - 250000 = 50000 us.
					latencyUs_Pacemaker = (latency * 1000L) - samplesToUs(bufferSizeBytes / frameSize);
					latencyUs_Pacemaker = Math.max(latencyUs_Pacemaker, 0);
					if (latencyUs_Pacemaker > 10000000) {
						// Throw away latencies >10s.
						Log.w(TAG, "Ignoring impossibly large audio latency: " + latencyUs_Pacemaker);
						latencyUs_Pacemaker = 0;
					}
				} catch (Exception e) {
					// Any failure, including unboxing a null result, drops the method so it is
					// never invoked again.
					getLatencyMethod = null;
				}
			}
			lastLatencyCheckUs = nowUs;
		}

	}
	

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * @return playback position in microseconds.
	 */
	private long getPlaybackPositionUs() {
		return samplesToUs(getPlaybackHeadPosition());
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * @return playback head position.
	 */
	private long getPlaybackHeadPosition() {
		long last = lastFrame;
		long now = audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
		if (last > now) {
			headWraps++;
		}
		lastFrame = now;
		// AudioTrack reports the head as a signed 32-bit int. Masking reads it as unsigned, and
		// each drop from lastFrame to the new value counts as one wrap of 2^32 frames. For
		// example, last 4294967290 and now 5 gives headWraps 1 and a result of 4294967301. Because
		// lastFrame starts at 0 after reset, a new track is not counted as a wrap.
		return now + (headWraps << 32);
	}

	private long bytesWritten;

	private long samplesToUs(long frame) {
		// Returns 0 until a sample rate is known, which avoids division by zero. For example,
		// 44100 frames at 44100 Hz is 1000000 us.
		return sampleRate > 0 ? (1000000L * frame) / sampleRate : 0;
	}

	private long usToSamples(long us) {
		return (sampleRate * us) / 1000000L;
	}

	// ------------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * 
	 * @see Worker#work(int)
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void work(int status) throws Exception {
		synchronized (localLock) {
			if (status == CodecPlayer.STATUS_PAUSED) {
				paused = true;
				// The position is reported before pausing, so the host holds the paused position.
				if (enabled && audioTrack != null) {
					syncPresentation(); // TODO: e sa vedi daca asta asigura sync-ul
				}
				if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.pause();
				}
				return;
			} else {
				// unpause...
				if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.play();
				}
			}

			if (currentBuffer == null) {
				currentBuffer = packetQueue.poll();
				updateRebuffering();

				if (currentBuffer == null) {
					// Waits briefly so an empty queue does not spin.
					Thread.sleep(10);
					return;
				}

				Log.d(TAG, "Buffer dequeued: " + currentBuffer.getName());

				ended = false;
				paused = false;

				codecSource.setDataSource(currentBuffer.getData());
				if (!codecSource.hasTrack()) {
					Log.w(TAG, "No audio track found, stopping audio worker");
					ended = true;
					// audioStopped tells VideoWorker to take over as the clock.
					enabled = false;
					host.audioStopped = true;
					return;
				}

				MediaFormat format = getTrackFormat();
				if (format == null) {
					Log.w(TAG, "No media format extracted, stopping audio worker");
					ended = true;
					enabled = false;
					host.audioStopped = true;
					return;
				}

				boolean needReset = false;

				if (codecSource.isAtStart() && currentBuffer.isDiscontinuity()) {
					// The start offset is applied only when a discontinuity buffer is at its
					// start. For example, 12 s gives 12000000 us.
					startOffsetUs = currentBuffer.getStartSeconds() * 1000000L;
					codecSource.applyStartOffset();
				}

				if (lastOutputChannels == -1) {
					lastOutputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				} else if (lastOutputChannels != format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
					lastOutputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					// A channel or rate change against the last seen format forces the codec and
					// track to be rebuilt.
					needReset = true;
				}

				if (lastOutputSampleRate == -1) {
					lastOutputSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				} else if (lastOutputSampleRate != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
					lastOutputSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					needReset = true;
				}

				if (needReset || currentBuffer.isDiscontinuity()) {

					// Clock-tracking state is cleared so offsets from the old track are not mixed
					// with the new one.
					headWraps = 0;
					lastPlaybackCheckUs = 0;
					historyIdx = 0;
					historyCount = 0;
					averageOffset_Pacemaker = 0;
					lastLatencyCheckUs = 0;
					lastFrame = 0;
					timestampValid = false;
					
					// Flush data from source.
					codecSource.flush();

					if (audioTrack != null) {
						if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							/**
							 * There may be samples in the output buffer that have been decoded but are yet to be written to the track. Stopping the
							 * track clears the actual buffered samples.
							 */
							audioTrack.stop();
						}
						audioTrack.release();
						audioTrack = null;
					}

					if (audioCodec != null) {
						audioCodec.stop();
						audioCodec.release();
						audioCodec = null;
					}

					// Any held input index belonged to the released codec.
					pendingInputIndex = -1;
				}

				if (audioCodec == null)
					startCodec(format);

				if (audioTrack == null)
					createAudioTrack(format);
			}

			if (this.feedInput())
				drainOutput();
		}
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
		return enabled;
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
				pendingInputIndex = -1;

				hasPlayed = false;
				headWraps = 0;
				lastPlaybackCheckUs = 0;
				historyIdx = 0;
				historyCount = 0;
				averageOffset_Pacemaker = 0;
				lastLatencyCheckUs = 0;
				lastFrame = 0;
				baseTimeUs = -1;
				lastPresentationUs = Long.MIN_VALUE;
				bytesWritten = 0;
				timestampValid = false;

				host.clockStarted = false;

				packetQueue.clear();

				if (currentBuffer != null)
					currentBuffer = null;

				if (audioCodec != null) {
					audioCodec.stop();
					audioCodec.release();
					audioCodec = null;
				}

				if (audioTrack != null) {

					if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
						/**
						 * There may be samples in the output buffer that have been decoded but are yet to be written to the track. Stopping the track
						 * clears the actual buffered samples.
						 */
						audioTrack.stop();
					}
					audioTrack.release();
					audioTrack = null;
				}

				codecSource.reset();
			} catch (Exception e) {
				Log.w(TAG, "Exception resetting the audio worker: " + e.getMessage());
				e.printStackTrace();
			} finally {
				// audioCodec ends up null even if stop or release threw.
				audioCodec = null;
			}
		}
	}

	@Override
	public boolean isEnded() {
		return this.ended;
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Update buffer state.
	 */
	private void updateRebuffering() {
		if (currentBuffer == null) {
			// Rebuffering is not reported after end of stream, and each transition is reported
			// once.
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

}
