/*
 * Converts text to a hex string and back under a key derived from a seed. encrypt puts a fresh IV
 * in front of the ciphertext, and decrypt splits the decoded bytes at IV_LENGTH. Both rebuild the
 * same key through key(seed), so only the seed has to be shared.
 */
package com.solvadex.zmartremote.pro.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals text with a seed: AES-256/CBC with the key taken as the SHA-256 of the seed and a random
 * IV, written as hex (IV first). decrypt(seed, encrypt(seed, text)) gives text back.
 */
public class SimpleCrypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV on each call means the same seed and text give a different hex string
		// every time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
		byte[] sealed = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));

		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return toHex(out);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] in = fromHex(encrypted);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key(String seed) throws Exception {
		// SHA-256 always yields 32 bytes, so this is an AES-256 key whatever the seed's length.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask widens the byte without its sign, so -1 becomes 255 and prints as ff rather
			// than as a negative number.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// Each two hex characters give one byte; an odd trailing character is dropped by the
		// division, so "abc" yields one byte.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
