/*
 * Parses M3U8 playlist text, either a master list of variant streams or a media list of segments,
 * into SegmentInfo entries with absolute URLs. load() resets the per-parse state and runs
 * parsePlaylist. parsePlaylist walks the lines and gathers tag values for the next URI line into a
 * per-item map, then creates one entry for each URI. Byte-range offset, media sequence, running
 * start time and the current AES-128 key carry from one line to the next. The key, its URL and its
 * expiry are not reset by load(), so a reload can reuse a key already fetched. Results are read
 * afterwards through isValid, getSegments, getSegmentByUrl and the other getters.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.media.hls.download.ByteArrayHttpDownloader;
import com.akamai.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PlaylistParser {

	/**
	 * Header tags target-duration and media-sequence, created on first use. A non-null map marks a
	 * media list, so any later #EXT-X-STREAM-INF makes the parse fail.
	 */
	private Map<String, Object> tags;
	/**
	 * Media segments keyed by getRangeUrl(), so different byte ranges of one file get separate
	 * keys. Master-list variants are never added.
	 */
	private Map<String, Object> segmentsByUrl;
	private ArrayList<SegmentInfo> segments;
	private String baseUrl;
	private String text;
	/**
	 * Sequence number given to the next URI. It is incremented after each entry, so after a parse
	 * it is one past the last entry's number.
	 */
	private int mediaSequence;
	private boolean hasHeader;
	/**
	 * Set by the first #EXT-X-STREAM-INF. It marks a master list, makes later segment-level tags
	 * fail, and is what isMaster returns.
	 */
	private boolean hasStreamInfo;
	private boolean valid;
	private int errorCode;
	/**
	 * Key state kept across load() calls. keyUrl is the unresolved URI last fetched; keyExpiry
	 * comes from the downloader, and zero or less counts as never expiring.
	 */
	private CipherParams key = null;
	private String keyUrl = "";
	private long keyExpiry = 0;
	private final int retryLimit = 4;
	/**
	 * Handed to the key downloader as cookies.
	 */
	Hashtable<String, String> requestHeaders = null;
	/**
	 * endList and eventType are only ever set to true here; load() never clears them.
	 */
	private boolean endList;
	private boolean eventType;
	/**
	 * End of the last byte range, used as the start of a range given without an explicit offset.
	 */
	private long byteOffset;

	private PlaylistParser parent;

	/**
	 * Rounded sum of segment durations; set only for media lists.
	 */
	private float duration;

	/**
	 * 
	 * @brief Constructor
	 */
	public PlaylistParser() {

		mediaSequence = 0;
		eventType = false;
		byteOffset = 0;
		parent = null;
		duration = 0;
		endList = false;
		eventType = false;
	}

	/**
	 * 
	 * @brief Constructor with parent from non-top-level
	 * @param parent
	 */
	public PlaylistParser(PlaylistParser parent) {

		mediaSequence = 0;
		eventType = false;
		byteOffset = 0;
		this.parent = null;
		duration = 0;

		// The parent must be non-null; the child starts with the parent's end-list and event
		// flags.
		this.parent = parent;
		endList = this.parent.isEndList();
		eventType = this.parent.isEvent();
	}

	/**
	 * Splits the text after the first colon into comma-separated KEY=VALUE pairs, lowercasing keys
	 * and removing quotes from values. BANDWIDTH=1280000,CODECS="mp4a.40.2,avc1.4d401f" gives
	 * bandwidth=1280000 and codecs=mp4a.40.2,avc1.4d401f. Pairs without '=' are dropped.
	 */
	private boolean parseStreamInfo(String meta, Map<String, Object> output) {

		int index = meta.indexOf(':');
		if (index >= 0) {
			index++;
			while (index < meta.length()) {
				int delim = meta.indexOf(",", index);

				// need to check delim is there in quotation
				// ie.CODECS="mp4a.40.2,avc1.4d401f"
				if (delim < 0)
					delim = meta.length();

				// If a quote opens before the next comma, the comma is searched for after the
				// closing quote instead, so commas inside quoted values stay in the value.
				int check = meta.indexOf("\"", index);
				if (check != -1 && check < delim) {
					delim = meta.indexOf(",",
							meta.indexOf("\"", check + 1));

					if (delim < 0)
						delim = meta.length();
				}

				String attr = new String(meta.getBytes(), index, delim - index).trim();
				index = delim + 1;

				delim = attr.indexOf("=");
				if (delim >= 0) {
					String key = new String(attr.getBytes(), 0, delim).trim();
					String value = new String(attr.getBytes(), delim + 1,
							attr.length() - delim - 1).trim();

					Log.d("Android SDK HW - PlayListParser", "key=_" + key + "_ value=" + value);
					// Lowercase keys let callers look up "bandwidth", "method", "uri", "iv" and so
					// on regardless of the playlist's case.
					output.put(key.toLowerCase(), value.replace("\"", ""));
				}
			}
		} else {
			Log.e("Android SDK HW - PlayListParser", "parseStreamInfo: colon is missing");
			return false;
		}
		return true;
	}

	/**
	 * The value runs from the first colon to the first comma after it: "#EXTINF:9.5,a, b" gives
	 * 9.5. A bad number returns false and stores nothing.
	 */
	private boolean parseMetaData(String meta, Map<String, Object> output, String key,
			boolean bFloat) {
		boolean bParseSuccess = false;
		int index = meta.indexOf(":");

		if (index < 0) {
			Log.e("Android SDK HW - PlayListParser", "parseMetaData colon is missing");
		} else {
			int delim = meta.indexOf(",", index);
			String value;
			if (delim != -1) {
				value = meta.substring(index + 1, delim)
					.trim();
			} else {
				value = meta.substring(index + 1, meta.length()).trim();
			}

			try {
				// The stored type matters: SegmentInfo casts duration to Float, and parsePlaylist
				// casts media-sequence to Integer.
				if (bFloat)
					output.put(key, Float.valueOf(value));
				else
					output.put(key, Integer.valueOf(value));
				bParseSuccess = true;
			} catch (NumberFormatException e) {
				Log.e("Android SDK HW - PlayListParser", "parseMetaData " + e.getMessage());
			}
		}
		return bParseSuccess;
	}

	private boolean parsePlaylist(String text) {

		String[] lines = null;
		// Tags for the next URI line accumulate here. The map is replaced after each URI, so
		// discontinuity, byte range and duration apply to one entry only.
		Map<String, Object> itemMeta = new HashMap<String, Object>();
		mediaSequence = 0;
		float accDuration = 0;

		errorCode = 0;

		// Splitting on runs of CR/LF handles both line endings and drops blank lines.
		lines = text.split("[\\r\\n]+");

		if (null == lines) {
			Log.e("Android SDK HW - PlayListParser", "Failed to split playlist");
			return false;
		}

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			boolean parsed = true;

			// The header is recognised only as the exact first line. Without it all tags are
			// ignored, and any URI line then fails because no duration was recorded.
			if (i == 0) {
				if (line.compareTo("#EXTM3U") == 0)
					this.hasHeader = true;
			}

			if (this.hasHeader) {
				if (line.startsWith("#")) {
					// #EXTINF
					if (line.startsWith("#EXTINF")) {
						// Segment-level tags after #EXT-X-STREAM-INF reject the playlist, so
						// master and media content cannot mix.
						if (hasStreamInfo) {
							Log.e("Android SDK HW - PlayListParser", "Invalid format: #EXTINF");
							return false;
						}
						parsed = parseMetaData(line, itemMeta, "duration", true);
					}
					// #EXT-X-TARGETDURATION
					else if (line.startsWith("#EXT-X-TARGETDURATION")) {
						if (hasStreamInfo) {
							Log.e("Android SDK HW - PlayListParser",
									"Invalid format: #EXT-X-TARGETDURATION");
							return false;
						}
						if (null == this.tags) {
							this.tags = new HashMap<String, Object>();
						}
						parsed = parseMetaData(line, this.tags, "target-duration", false);
					}
					// #EXT-X-MEDIA-SEQUENCE:<number>
					else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
						if (hasStreamInfo) {
							Log.e("Android SDK HW - PlayListParser",
									"Invalid format: #EXT-X-MEDIA-SEQUENCE");
							return false;
						}
						if (null == this.tags) {
							this.tags = new HashMap<String, Object>();
						}
						parsed = parseMetaData(line, this.tags, "media-sequence", false);
						if (parsed) {
							// The tag seeds the numbering: with MEDIA-SEQUENCE:100 and three URIs,
							// the entries get 100, 101 and 102, and getMediaSequence returns 103.
							this.mediaSequence = (Integer) (this.tags.get("media-sequence"));
						}
					}
					// #EXT-X-ENDLIST
					else if (line.startsWith("#EXT-X-ENDLIST")) {
						this.endList = true;
					}
					// #EXT-X-BYTERANGE
					else if (line.startsWith("#EXT-X-BYTERANGE")) {
						if (hasStreamInfo) {
							Log.e("Android SDK HW - PlayListParser",
									"Invalid format: #EXT-X-BYTERANGE");
							return false;
						}
						parsed = parseByteRange(line, itemMeta);
					}
					// #EXT-X-DISCONTINUITY
					else if (line.startsWith("#EXT-X-DISCONTINUITY")
							&& !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE")) {
						if (hasStreamInfo) {
							Logger.logDebug("Android SDK HW - PlayListParser",
									"Invalid format: #EXT-X-DISCONTINUITY");
							return false;
						}
						itemMeta.put("discontinuity", true);
					}
					// #EXT-X-STREAM-INF
					else if (line.startsWith("#EXT-X-STREAM-INF")) {
						// A master tag after target-duration or media-sequence has been seen makes
						// the parse fail.
						if (this.tags != null) {
							Log.e("Android SDK HW - PlayListParser",
									"Invalid format: #EXT-X-STREAM-INF: mMeta should be null here");
							return false;
						}
						this.hasStreamInfo = true;
						parsed = parseStreamInfo(line, itemMeta);
					}
					// #EXT-X-KEY
					else if (line.startsWith("#EXT-X-KEY:")) {
						Map<String, Object> keyMeta = new HashMap<String, Object>();
						parsed = parseStreamInfo(line, keyMeta);
						if (parsed) {
							// AES-128 fetches or updates a key and NONE clears it. Any other
							// method leaves the current key as it is.
							if (((String) keyMeta.get("method")).equalsIgnoreCase("none")) {
								key = null;
								keyUrl = "";
							} else if (((String) keyMeta.get("method")).equalsIgnoreCase("aes-128")) {
								String keyUri = (String) keyMeta.get("uri");
								if (keyUri == null) {
									Log.e("Android SDK HW - PlayListParser", "Invalid key URI");
									return false;
								}

								// Parse IV
								byte[] iv = null;
								String strIV = (String) keyMeta.get("iv");
								if (strIV != null) {
									iv = hexToBytes(strIV);
									if (iv == null) {
										Log.e("Android SDK HW - PlayListParser",
												"Invalid IV attribute");
										return false;
									}
								}

								Date date = new Date();
								// Update the key file only if expired or not
								// have it at all
								if (keyUrl.equals(keyUri)
										&& (date.getTime() <= keyExpiry || keyExpiry <= 0)) {
									key = new CipherParams(key.getKey(), iv);
								} else {
									Log.v("Android SDK HW - PlayListParser",
											"Updating key file.");
									Log.v("Android SDK HW - PlayListParser",
											"Last url: " + keyUrl + ". New Url: " + keyUri);
									Log.v("Android SDK HW - PlayListParser", "Last time: "
											+ keyExpiry + ". Current Time: " + date.getTime());

									ByteArrayHttpDownloader keyHttp = new ByteArrayHttpDownloader();
									if (null != requestHeaders)
										keyHttp.setCookies(requestHeaders);

									// The key URI is resolved against baseUrl. On a failed
									// download, the HTTP response code is kept for getErrorCode.
									byte[] keyData = keyHttp.load(makeItemUrl(keyUri), null, false);
									if (keyData == null) {
										Log.e("Android SDK HW - PlayListParser",
												"Failed to get key data");
										errorCode = keyHttp.getResponseCode();
										return false;
									}
									// The expiry is recorded for the check on the next #EXT-X-KEY
									// or the next reload.
									keyExpiry = keyHttp.getExpiration();
									key = new CipherParams(keyData, iv);
									keyUrl = keyUri;
								}
							}
						}
					}
					// #EXT-X-PLAYLIST-TYPE:<EVENT|VOD>
					else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {

						parseType(line);
					}

					if (!parsed) {
						return false;
					}
				}
			}

			// All '#' lines, including unknown tags and comments, stop here; only other lines are
			// treated as URIs.
			if (line.startsWith("#")) {
				continue;
			}

			// without "#EXT-X-STREAM-INF" this line is a media segment,
			// which needs the duration of its #EXTINF tag
			if (!hasStreamInfo && (itemMeta == null || itemMeta.get("duration") == null)) {
				Log.e("Android SDK HW - PlayListParser", "Invalid format: invalid itemMeta");
				Log.e("Android SDK HW - PlayListParser", "ItemMeta: " + (itemMeta == null? "Is Null" : "OK"));
				Log.e("Android SDK HW - PlayListParser", "Line: " + line);
				Log.e("Android SDK HW - PlayListParser", "All: " + text);
				Log.e("Android SDK HW - PlayListParser", "From: " + baseUrl);
				return false;
			}

			// The lists are created at the first URI, so getSegments returns null for a playlist
			// with no URI lines.
			if (null == this.segments) {
				this.segments = new ArrayList<SegmentInfo>(2048);
				this.segmentsByUrl = new HashMap<String, Object>(2048);
			}
			
			// Each entry takes the current key, which covers every later segment until another
			// #EXT-X-KEY. The start time is the rounded running sum: three 9.5 s segments start at
			// 0, 10 and 19.
			SegmentInfo segmentInfo = new SegmentInfo(itemMeta,
					makeItemUrl(line), 
					this.mediaSequence, 
					Math.round(accDuration), 
					this.key, 
					this.hasStreamInfo);

			this.segments.add(segmentInfo);

			// Only for non-master playlists
			if (!this.hasStreamInfo) {
				this.segmentsByUrl.put(segmentInfo.getRangeUrl(), segmentInfo);
				accDuration += segmentInfo.getDuration();
			}

			this.mediaSequence++;
			itemMeta = new HashMap<String, Object>();
		}

		if (!hasStreamInfo) {
			// With the three 9.5 s segments above, 28.5 rounds to 29.
			this.duration = Math.round(accDuration);
		}

		return true;
	}

	/**
	 * 
	 * parseByteRange [ length@offset] substring by "@". The substring before contains the size of the
	 * range, the substring after "@" is the byte offset
	 * 
	 * @param meta
	 * @param output
	 * @return - true if pass, else false
	 */
	private boolean parseByteRange(String meta, Map<String, Object> output) {

		boolean parsed = false;
		int index = meta.indexOf(":");

		if (index < 0) {
			Log.e("Android SDK HW - PlayListParser", "parseMetaData colon is missing");
		} else {
			int delim = 0;

			// check to see if there's a @ sign
			delim = meta.indexOf("@", index + 1);

			if (delim != -1) {
				// we have a @ sign

				// get the size value
				Long rangeSize = Long.valueOf(meta.substring(index + 1, delim).trim());
				output.put("rangeSize", rangeSize);

				// get the range start value
				Long rangeStart = Long.valueOf(meta.substring(delim + 1).trim());
				output.put("rangeStart", rangeStart);

				// An explicit offset: "1000@0" stores rangeSize 1000 and rangeStart 0, and leaves
				// byteOffset at 1000.
				this.byteOffset = rangeStart + rangeSize;
			} else {
				// no @ sign

				// get the size value
				Long rangeSize = Long.valueOf(meta.substring(index + 1).trim());
				output.put("rangeSize", rangeSize);

				// get the range start value
				Long rangeStart = this.byteOffset;
				output.put("rangeStart", rangeStart);

				this.byteOffset += rangeSize;
			}
			parsed = true;
		}

		return parsed;
	}

	/**
	 * Returns absolute http/https URLs unchanged and resolves others against baseUrl. It returns
	 * null if the base scheme is not http, https or file, or if the relative URL is shorter than
	 * four characters.
	 */
	private String makeItemUrl(String url) {
		String fullUrl = null;

		if (url.startsWith("http://") || url.startsWith("https://")) {
			fullUrl = url;
		} else {

			// make sure base url is valid
			if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")
					&& !baseUrl.startsWith("file://")) {
				Log.e("Android SDK HW - PlayListParser", "makeItemUrl: invalid base URL: " + baseUrl);
				return null;
			}

			if (url.length() < 4) {
				Log.e("Android SDK HW - PlayListParser", "makeItemUrl: invalid URL: " + url);
				return null;
			}

			// Clear the query from baseURL for the cases of authTokens
			if (baseUrl.contains("?")) {
				// The query is cut from the field itself, so baseUrl stays stripped for every
				// later call, and its parameters are not copied onto item URLs.
				baseUrl = baseUrl.substring(0, baseUrl.indexOf('?'));
			}

			// trim last segment from base url or make without it
			int len = baseUrl.length();
			// A directory base is joined directly: ".../a/" with "seg.ts" gives ".../a/seg.ts".
			if (baseUrl.charAt(len - 1) == '/' && url.charAt(0) != '/') {
				fullUrl = baseUrl + url;
			} else {

				// get last path element from base url
				int p = baseUrl.lastIndexOf('/');

				// A root-relative URL keeps only the scheme and host: everything in the base from
				// the first slash after "//" onward is replaced.
				if (url.charAt(0) == '/') {

					int slashslash = baseUrl.indexOf("//") + 2;
					fullUrl = baseUrl.substring(0, baseUrl.indexOf('/', slashslash));
					fullUrl += url;
				}

				// if p == 6, it's just "http://"
				else if (p > 6) {
					// Replaces the last path element: ".../a/list.m3u8" with "seg.ts" gives
					// ".../a/seg.ts".
					fullUrl = baseUrl.substring(0, p) + "/" + url;
				} else {
					fullUrl = baseUrl + "/" + url;
				}
			}
		}

		return fullUrl;
	}

	/**
	 * 
	 * Parses the manifest playlist and changes the play type to EVENT if detected
	 * @param meta
	 */
	private void parseType(String meta) {

		// Only an EVENT value, ignoring case, sets the flag; VOD or any other value leaves it
		// unchanged. The value is compared untrimmed.
		int index = meta.indexOf(":");

		if (index < 0) {
			Log.e("Android SDK HW - PlayListParser", "parseTypeLine colon is missing");
		} else {
			String value = meta.substring(index + 1);

			if (value.equalsIgnoreCase("EVENT")) {
				eventType = true;
			}
		}
	}

	/**
	 * Reads two hex digits per byte after an optional 0x prefix, so "0x0A1B" becomes the two bytes
	 * 0x0A and 0x1B.
	 */
	private static byte[] hexToBytes(String hexString) {

		// strip out the leading characters
		if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
			hexString = hexString.substring(2);
		}

		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		}
		return data;
	}

	public SegmentInfo getSegmentByUrl(String strUrl) {
		// Keys are range URLs; the result is null before any load with URIs and for every
		// master-list URL.
		if (null != segmentsByUrl && segmentsByUrl.containsKey(strUrl)) {
			return (SegmentInfo) segmentsByUrl.get(strUrl);
		}

		return null;
	}

	public void addVariant(String strUrl, int nVariant) {

		// Bandwidth is stored as a String because SegmentInfo.parseBandwidth reads it as one.
		// segments must already exist, from a load that produced at least one entry.
		Map<String, Object> itemMeta = new HashMap<String, Object>();

		itemMeta.put("bandwidth", String.valueOf(nVariant));

		// create a SegmentInfo for this variant
		SegmentInfo segmentInfo = new SegmentInfo(itemMeta, strUrl, 0, 0, null, true);

		// insert segment into list
		this.segments.add(segmentInfo);
	}

	/**
	 * 
	 * @brief Load and parse playlist data
	 * @param strUrl
	 * @param text
	 * @param reqHeaders
	 */
	public void load(String strUrl, String text, Hashtable<String, String> reqHeaders) {

		// Resets per-parse state only; key state, endList and eventType carry over from earlier
		// loads.
		this.baseUrl = strUrl;
		this.hasHeader = false;
		this.hasStreamInfo = false;
		this.tags = null;
		this.segments = null;
		this.segmentsByUrl = null;
		this.requestHeaders = reqHeaders;
		this.text = text;
		this.byteOffset = 0;

		// On failure, entries parsed before the bad line stay in segments.
		this.valid = this.parsePlaylist(text);
		if (!this.valid) {
			Log.e("Android SDK HW - PlayListParser", "Invalid format of M3U8 file");
		}
	}

	public boolean isValid() {
		return valid;
	}

	public ArrayList<SegmentInfo> getSegments() {
		return this.segments;
	}

	public int getMediaSequence() {
		return this.mediaSequence;
	}

	/**
	 * 
	 * Returns if manifest is an event type stream
	 * @return - true if event, false if not an event
	 */
	public boolean isEvent() {
		return this.eventType;
	}

	public String getText() {

		return this.text;
	}

	public boolean isEndList() {
		return endList;
	}

	public int getDuration() {
		// Already rounded when it was set; the round here only converts the float to int.
		return Math.round(this.duration);
	}

	public boolean isMaster() {
		return this.hasStreamInfo;
	}

	public void clear() {
		// Empties the collections but keeps them. Tags, duration and the flags are left as they
		// were.
		if (this.segments != null) {
			this.segments.clear();
		}
		if (this.segmentsByUrl != null) {
			this.segmentsByUrl.clear();
		}
		this.mediaSequence = 0;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public PlaylistParser getParent() {
		return this.parent;
	}
}
