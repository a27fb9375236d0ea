package sk.dalvorix.treba.util;

public class Base64 {

	/**
	 * Standard Base64 of the bytes, on one line.
	 */
	public static byte[] encodeBase64(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
