/*
 * Wraps one MediaExtractor over one in-memory segment at a time. setDataSource releases the
 * previous extractor and opens the new bytes, and getFormat selects the first track of the wanted
 * type. readSampleData, getSampleTime and advance then step through the samples. The chosen track
 * type outlives its segment, so advance selects the same type in later segments without another
 * getFormat, until flush clears it.
 */
package com.akamai.media.engine;

import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the samples of one track (1 = video, 2 = audio) out of a segment held in memory, through
 * the platform's MediaExtractor.
 */
public class SampleSource {
	private static final String TAG = "SampleSource";

	/**
	 * Null before the first setDataSource and after reset; the readers then return -1 and advance
	 * does nothing.
	 */
	private MediaExtractor extractor;
	/** Track type chosen by the last getFormat, selected again in each new segment. */
	private int trackType;
	/**
	 * True from setDataSource until advance moves past a sample; an advance that only selects a
	 * track leaves it true.
	 */
	private boolean atStart;
	/** Whether a track of the current segment is selected. */
	private boolean selected;
	/** Added to the sample times by the workers. */
	private long offsetMs;

	/** Segment bytes as a MediaDataSource. */
	private static final class ByteSource extends MediaDataSource {
		private final byte[] data;

		ByteSource(byte[] data) {
			this.data = data;
		}

		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) {
			// Returning -1 at or past the end tells the extractor that the data is exhausted.
			if (position >= data.length) {
				return -1;
			}
			// Clamps the copy to the bytes left: with 100 bytes, position 90 and size 32, 10 bytes
			// are copied.
			int n = (int) Math.min(size, data.length - position);
			System.arraycopy(data, (int) position, buffer, offset, n);
			return n;
		}

		@Override
		public long getSize() {
			return data.length;
		}

		@Override
		public void close() {
		}
	}

	public void setDataSource(byte[] data) throws IOException {
		// The old extractor is released first, so each segment has one live extractor.
		reset();
		extractor = new MediaExtractor();
		extractor.setDataSource(new ByteSource(data));
		atStart = true;
		// Cleared so that the next advance selects trackType again in this segment.
		selected = false;
	}

	/** @return whether the segment holds any track. */
	public boolean hasTrack() {
		return extractor != null && extractor.getTrackCount() > 0;
	}

	/** Selects the first track of the type and returns its format, or null when there is none. */
	public MediaFormat getFormat(int type) {
		trackType = type;
		int index = selectTrack(type);
		// Records whether selection worked, so advance doesn't select again in this segment.
		selected = index >= 0;
		return index < 0 ? null : extractor.getTrackFormat(index);
	}

	private int selectTrack(int type) {
		String prefix = type == CodecSample.TYPE_VIDEO ? "video/" : "audio/";
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
			// Tracks without a mime string are skipped; only the first match is selected.
			if (mime != null && mime.startsWith(prefix)) {
				extractor.selectTrack(i);
				return i;
			}
		}
		return -1;
	}

	/** @return the sample size, or -1 when the segment is exhausted. */
	public int readSampleData(ByteBuffer buffer, int offset) {
		return extractor == null ? -1 : extractor.readSampleData(buffer, offset);
	}

	public long getSampleTime() {
		return extractor == null ? -1 : extractor.getSampleTime();
	}

	/**
	 * Moves to the next sample. In a new segment whose format is already known, the first call
	 * selects the track of the last getFormat and stays on its first sample.
	 */
	public void advance() {
		if (extractor == null) {
			return;
		}
		// With a known type and no track selected, this call selects instead of advancing, so the
		// extractor stays on the first sample. If the segment lacks that type, selected stays
		// false and the next call tries again.
		if (!selected && trackType != 0) {
			selected = selectTrack(trackType) >= 0;
			return;
		}
		extractor.advance();
		atStart = false;
	}

	/** @return whether no sample of the current segment was consumed yet. */
	public boolean isAtStart() {
		return atStart;
	}

	/** Makes the sample times count from the first sample of the current segment. */
	public void applyStartOffset() {
		long first = getSampleTime();
		// Sample times are in microseconds, so a first sample at 10,000,000 us gives -10,000 ms; a
		// time of 0 or -1 gives no offset.
		offsetMs = first > 0 ? -first / 1000 : 0;
	}

	public long getOffsetMs() {
		return offsetMs;
	}

	/** Drops the track choice, so the next segment's format is read again. */
	public void flush() {
		// Clears only the type and keeps the extractor; with trackType 0, advance no longer
		// selects on its own.
		trackType = 0;
	}

	/** Releases the extractor of the current segment. */
	public void reset() {
		if (extractor != null) {
			try {
				extractor.release();
			} catch (Exception e) {
				Log.w(TAG, "release: " + e.getMessage());
			}
			extractor = null;
		}
	}
}
