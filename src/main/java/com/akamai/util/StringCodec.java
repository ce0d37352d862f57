/*
 * Turns Base64 text into bytes with the standard or URL-safe alphabet, picked by the URL_SAFE bit,
 * and reports malformed text as an IOException wrapping the original error.
 */
package com.akamai.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 decoding with the option flags of the licence format.
 */
public class StringCodec {
	/** The text uses the URL-safe alphabet ('-' and '_'). */
	public static final int URL_SAFE = 16;

	public static byte[] decode(String text, int options) throws IOException {
		try {
			return ((options & URL_SAFE) != 0 ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 text", e);
		}
	}
}
