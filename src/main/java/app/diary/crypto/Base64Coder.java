package app.diary.crypto;

import android.util.Base64;

/**
 * Standard Base64 in lines of 76 characters, as used to send images to the sync
 * service and to read them back.
 */
public class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * Encodes the bytes into lines of at most 76 characters, each ending with a line feed.
	 */
	public static String encodeLines(byte[] in) {
		return Base64.encodeToString(in, Base64.DEFAULT);
	}

	/**
	 * Decodes Base64 text; line breaks and other characters outside the Base64 alphabet are
	 * ignored. Throws IllegalArgumentException for malformed input.
	 */
	public static byte[] decodeLines(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
