package com.solvadex.zmartremote.pro.util;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 decoding (handed on to java.util.Base64) that reports bad input as
 * Base64DecoderException.
 */
public class Base64 {

	public static byte[] decode(String s) throws Base64DecoderException {
		// A non-ASCII character becomes '?', which the decoder rejects.
		return decode(s.getBytes(StandardCharsets.US_ASCII));
	}

	public static byte[] decode(byte[] source) throws Base64DecoderException {
		try {
			// The basic decoder takes no line breaks and no URL-safe alphabet.
			return java.util.Base64.getDecoder().decode(source);
		} catch (IllegalArgumentException e) {
			// Only the message is kept, not the cause.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
