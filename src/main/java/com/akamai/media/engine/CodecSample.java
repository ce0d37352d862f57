/*
 * Holds one delivered segment's bytes and name, with the flags and numbers the decoding workers
 * read. Every field is final and set once by the constructor. The type decides routing in
 * CodecPlayer.queueSample: DEFAULT_TYPE reaches both workers, and TYPE_VIDEO or TYPE_AUDIO reaches
 * only the matching one.
 */
package com.akamai.media.engine;

/**
 * One delivered segment (a whole TS chunk) with the flags the workers read.
 */
public class CodecSample {
	/** The sample goes to every worker, each of which extracts its own track. */
	public static final int DEFAULT_TYPE = 0;
	/**
	 * These are also the track types SampleSource selects by: 1 picks a video/ mime, and any other
	 * value picks audio/.
	 */
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_AUDIO = 2;

	/**
	 * The array is stored as given, not copied, and getData returns that same array to every
	 * worker that holds the sample.
	 */
	private final byte[] data;
	private final String name;
	private final boolean discontinuity;
	private final boolean formatChange;
	private final boolean last;
	private final int type;
	private final int startSeconds;
	private final int bitrate;
	private final int offset;

	/**
	 * @param discontinuity the decoders restart on this sample (seek or backup switch)
	 * @param formatChange the sample follows a bitrate switch
	 * @param last the last segment of the stream
	 * @param startSeconds the segment's start time in the stream
	 * @param bitrate the bandwidth of the variant the segment comes from
	 * @param offset the position inside the segment to start from after a seek
	 */
	public CodecSample(byte[] data, String name, boolean discontinuity, boolean formatChange, boolean last, int type,
			int startSeconds, int bitrate, int offset) {
		this.data = data;
		this.name = name;
		this.discontinuity = discontinuity;
		this.formatChange = formatChange;
		this.last = last;
		this.type = type;
		this.startSeconds = startSeconds;
		this.bitrate = bitrate;
		this.offset = offset;
	}

	public byte[] getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public boolean isDiscontinuity() {
		return discontinuity;
	}

	public boolean hasFormatChange() {
		return formatChange;
	}

	public boolean isLast() {
		return last;
	}

	public int getType() {
		return type;
	}

	public int getStartSeconds() {
		return startSeconds;
	}

	public int getBitrate() {
		return bitrate;
	}

	public int getOffset() {
		return offset;
	}
}
