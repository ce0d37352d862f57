/*
 * Scans every codec the platform lists, skips encoders, and returns the first decoder whose
 * supported types match the mime type, ignoring case. When secure is true, decoders without secure
 * playback are passed over. The result records the decoder's name and whether it supports adaptive
 * playback. A search that finds nothing throws LookupException.
 */
package com.akamai.media.engine;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Finds the platform decoder for a mime type in MediaCodecList.
 */
public class CodecLookup {

	public static class LookupException extends Exception {
		public LookupException(String message) {
			super(message);
		}
	}

	/** The decoder's name. */
	public final String name;
	/** Whether the decoder changes resolution without a restart (FEATURE_AdaptivePlayback). */
	public final boolean adaptive;

	private CodecLookup(String name, boolean adaptive) {
		this.name = name;
		this.adaptive = adaptive;
	}

	/**
	 * @param secure whether a decoder for protected content is wanted
	 * @return the first decoder that handles mimeType
	 */
	public static CodecLookup find(String mimeType, boolean secure) throws LookupException {
		// ALL_CODECS also includes codecs that REGULAR_CODECS leaves out, and the first match in
		// this list's order wins.
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
			if (info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mimeType)) {
					MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
					// A decoder that is not secure is skipped only for this type; the scan goes on
					// to the other types and codecs.
					if (secure && !caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
						continue;
					}
					return new CodecLookup(info.getName(),
							caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback));
				}
			}
		}
		// Also reached when the list is empty; callers must handle the checked exception.
		throw new LookupException("No decoder for " + mimeType);
	}
}
