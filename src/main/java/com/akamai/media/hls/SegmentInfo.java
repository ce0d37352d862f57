/*
 * Describes one playlist entry, either a media segment or a variant stream of a master list. The
 * constructor takes the tag map built by PlaylistParser and, depending on the variant flag,
 * derives either resolution, codecs and bandwidth or the duration. Values not derived keep their
 * sentinels: a variant's duration and a segment's bandwidth stay -1. The map is kept, and its
 * byte-range values later feed getRangeUrl and getRangeHeader. The loaded, ended and load-count
 * fields are state set by callers.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.util.Logger;

import java.util.Map;

// segment == fragment == media entry, in other words, 
// straight portion of video file to be played which is referenced in manifest

public class SegmentInfo {

	/**
	 * Values arrive in the types the parser stores: Float duration, Long rangeSize and rangeStart,
	 * and String for stream attributes.
	 */
	private Map<String, Object> metadata;
	private String url; // fully qualified URL for segment
	private boolean loaded;
	private int sequence; // increments for each segment of the playlist
	private int startTime; // rounded sum of the durations of the preceding segments
	private int bandwidth;
	private CipherParams key; // Cipher parameters, null means no encryption
	private float duration;
	private int loadCount;
	private boolean ended;

	private String videoCodec;
	private String audioCodec;
	private String profile;
	private String level;
	private int width;
	private int height;

	/********************************************************************************
	 * Constructor SegmentInfo
	 * 
	 * @param meta
	 * @param url
	 * @param sequence
	 * @param startTime
	 * @param key
	 * @param hasStreamInfo
	 *            - true for variant entries of a master playlist
	 ********************************************************************************/
	SegmentInfo(Map<String, Object> meta, String url, int sequence,
			int startTime, CipherParams key, boolean hasStreamInfo) {
		this.metadata = meta;
		this.url = url;
		this.sequence = sequence;
		this.startTime = startTime;
		// Sentinel defaults that remain for whichever kind of entry does not parse them.
		this.duration = -1f;
		this.bandwidth = -1;
		this.loadCount = 0;
		this.key = key;
		this.ended = false;
		this.width = 0;
		this.height = 0;
		this.profile = "";
		this.level = "";
		this.videoCodec = "";
		this.audioCodec = "";

		// Variant entries read attribute strings from #EXT-X-STREAM-INF; media entries read the
		// Float from #EXTINF.
		if (hasStreamInfo) {
			parseResolution();
			parseCodecs();
			parseBandwidth();
		} else {
			parseDuration();
		}
	}

	/********************************************************************************
	 * parseCodec
	 * 
	 * Maps a single codec identifier to codec, profile and level names
	 * 
	 * @param codec
	 ********************************************************************************/
	private void parseCodec(String codec) {

		// Only the four listed avc1 strings set profile and level; other avc1 codecs still set the
		// video codec name but leave profile and level empty.
		if (codec.startsWith("avc1.")) {

			videoCodec = "AVC-H.264";

			if (codec.equals("avc1.42001e") || codec.equals("avc1.66.30")) {
				profile = "Baseline";
				level = "3.0";
			} else if (codec.equals("avc1.42001f")) {
				profile = "Baseline";
				level = "3.1";
			} else if (codec.equals("avc1.4d001e") || codec.equals("avc1.77.30")) {
				profile = "Main";
				level = "3.0";
			} else if (codec.equals("avc1.4d001f")) {
				profile = "Main";
				level = "3.1";
			}
		}

		else if (codec.startsWith("mp4a.")) {

			// Substring tests run in order, so the first match wins: any string containing 40.2 is
			// reported as AAC-LC.
			if (codec.contains("40.2"))
				audioCodec = "AAC-LC";
			else if (codec.contains("40.5"))
				audioCodec = "HE-AAC";
			else if (codec.contains("40.34"))
				audioCodec = "MP3";
		}
	}

	/********************************************************************************
	 * parseResolution()
	 * 
	 * Extracts resolution dimensions width + height
	 ********************************************************************************/
	private void parseResolution() {
		String value;

		try {
			if ((value = (String) metadata.get("resolution")) != null) {

				// "640x360" gives width 640 and height 360. A non-number throws into the catch,
				// which keeps any width already set.
				String[] dimensions = value.split("x");

				if (dimensions != null && dimensions.length >= 2) {
					width = Integer.parseInt(dimensions[0]);
					height = Integer.parseInt(dimensions[1]);
				}
			}
		} catch (Exception e) {
			Logger.logError("MediaSegmentsInfo",
					"Resolution value in m3u8 is invalid");
		}
	}

	/********************************************************************************
	 * parseCodecs()
	 * 
	 * Grab codec(video/audio) information
	 ********************************************************************************/
	private void parseCodecs() {
		String value;

		try {
			if ((value = (String) metadata.get("codecs")) != null) {

				// Quotes were removed by the parser, so "mp4a.40.2,avc1.4d001e" splits into AAC-LC
				// audio and H.264 Main 3.0 video.
				String[] codecs = value.split(",");

				if (codecs != null) {
					for (int i = 0; i < codecs.length; i++)
						parseCodec(codecs[i].trim());

					return;
				}
			}
		} catch (Exception e) {
			Logger.logError("MediaSegmentsInfo",
					"codec value in m3u8 is invalid");
		}
	}

	/********************************************************************************
	 * parseBandwidth()
	 * 
	 * Grab bandwidth value from the segment metadata
	 ********************************************************************************/
	private void parseBandwidth() {
		// When no bandwidth attribute is present, the value is 1; when it is not a number, it is
		// 0.
		String value = "1"; // default when no bandwidth is given

		if (metadata.get("bandwidth") != null) {
			value = (String) metadata.get("bandwidth");
		}

		if (value != null) {
			try {
				bandwidth = Integer.valueOf(value);
			} catch (Exception e) {
				Log.e("MediaSegmentsInfo", "Bandwidth value is invalid: "
						+ value);
				bandwidth = 0;
			}
		} else {
			Log.e("MediaSegmentsInfo", "Bandwidth value is missing");
			bandwidth = 0;
		}
	}

	/********************************************************************************
	 * parseDuration()
	 * 
	 * Grab duration value from the segment metadata
	 ********************************************************************************/
	private void parseDuration() {
		// The parser stores this as a Float; if it is missing, the duration becomes 0.
		Float value = (Float) metadata.get("duration");

		if (value != null) {
			duration = value;
		} else {
			Log.e("MediaSegmentsInfo", "Duration value is missing");
			duration = 0;
		}
	}

	/********************************************************************************
	 * logDetails()
	 * 
	 * For log purposes
	 ********************************************************************************/
	public void logDetails() {
		Logger.logDebug("MediaSegmentsInfo", "Video Codec: " + videoCodec);
		Logger.logDebug("MediaSegmentsInfo", "Video Profile: " + profile
				+ ". Level: " + level);
		Logger.logDebug("MediaSegmentsInfo", "Resolution: " + width + "x"
				+ height);
		Logger.logDebug("MediaSegmentsInfo", "Audio Codec: " + audioCodec);
	}

	/**
	 * Updates load count number for given media segment
	 * 
	 * @param loadCount
	 */
	public void setLoadCount(int loadCount) {
		this.loadCount = loadCount;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public CipherParams getKey() {
		return key;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	public int getSequence() {
		return sequence;
	}

	public int getStartTime() {
		return startTime;
	}

	public String getUrl() {
		return url;
	}

	public String getRangeUrl() {
		// Both range values must be present to change the URL. The result doubles as the parser's
		// lookup key.
		Long sizeStr = (Long) metadata.get("rangeSize");
		Long startStr = (Long) metadata.get("rangeStart");

		String item = url;

		if (sizeStr != null && startStr != null) {
			String separator = "";

			// Appends with '&' when the URL already has a query, otherwise with '?'. url "seg.ts"
			// with size 1000 and start 0 gives "seg.ts?akSDKRange=1000-0".
			if (this.url.indexOf("?") > 0) {
				separator = this.url + "&";
			} else {
				separator = this.url + "?";
			}

			item = separator + "akSDKRange=" + sizeStr + "-" + startStr;
		}

		return item;
	}

	public String getRangeHeader() {
		Long sizeStr = (Long) metadata.get("rangeSize");
		Long startStr = (Long) metadata.get("rangeStart");
		String headerStr = null;

		if (sizeStr != null && startStr != null) {
			// The end is inclusive: start 0 and size 1000 give "bytes=0-999". Without a byte range
			// the header is null.
			headerStr = String.format("bytes=%d-%d", startStr,
					(sizeStr + startStr - 1));
		}

		return headerStr;
	}

	public int getBandwidth() {
		return bandwidth;
	}

	public float getDuration() {
		return duration;
	}

	public int getLoadCount() {
		return loadCount;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public String getProfile() {
		return profile;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isEnded() {
		return ended;
	}
}
