/*
 * Holds stateless helpers: log tag and notification ids, "null"-string normalising, stream
 * copying, truncation at a word boundary, capitalisation, a network check, and case-insensitive
 * store sorting and lookup.
 */
package sk.dalvorix.treba.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sk.dalvorix.treba.model.Store;

public class Utils {

	public static final String LOG_TAG = "treba_sk";
	public static final int NOT_ID = 1001;
	public static final int NOT_REM_ID = 1002;

	public static final int TREBA_SK_PI_REQ_CODE = 123456100;
	public static final String EMPTY = "";

	public static String nullIfNull(String text) {
		// The literal text "null" in any letter case, e.g. "NULL", counts as null too.
		if (text == null || "null".equalsIgnoreCase(text)) {
			return null;
		}
		return text;
	}

	public static String emptyIfNull(String text) {
		if (text == null || "null".equalsIgnoreCase(text)) {
			return EMPTY;
		}
		return text;
	}

	public static void copyStream(InputStream input, OutputStream output) {
		int BUFFER_SIZE = 1024;

		try {
			byte[] buffer = new byte[BUFFER_SIZE];

			while (true) {
				// Copies 1024-byte chunks until read returns -1; any exception ends the copy
				// without notice, and neither stream is closed here.
				int count = input.read(buffer, 0, BUFFER_SIZE);
				if (count == -1)
					break;
				output.write(buffer, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	public static String getMax(String result, int len) {
		StringBuffer buff = new StringBuffer();
		if (result != null) {
			if (result.length() <= len) {
				buff.append(result);
			} else {
				// With len 8, "hello world" is cut to "hello wo", trimmed back to the last space
				// giving "hello", then returned as "hello...". A cut with no space keeps all len
				// characters before the dots.
				buff.append(result.substring(0, len));
				// cut back to the last word boundary, if there is one
				int end = buff.lastIndexOf(" ");
				if (end >= 0) {
					buff.delete(end, buff.length());
				}
				buff.append("...");
			}
		}
		return buff.toString();
	}

	public static String capitalizeIfLowercase(String result) {
		if (result != null && result.length() > 0) {
			String low = result.toLowerCase();
			// Only an all-lowercase string gets its first character uppercased: "milk" becomes
			// "Milk", while "mILK" stays as is.
			if (low.equals(result)) {
				result = new StringBuilder().append(Character.toUpperCase(result.charAt(0))).append(result.substring(1))
						.toString();
			}
		}
		return result;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True when a network is reported active; it does not test that the network reaches a
		// server.
		return activeNetworkInfo != null;
	}

	public static void sortStores(List<Store> items) {
		Collections.sort(items, new Comparator<Store>() {
			@Override
			public int compare(Store i1, Store i2) {
				// Sorts the list in place, comparing names lowercased.
				return i1.name.toLowerCase().compareTo(i2.name.toLowerCase());
			}
		});
	}

	public static boolean isInCollectionCaseInsensitive(String val, List<String> items) {
		if (val == null || items.size() <= 0) {
			return false;
		}
		for (String str : items) {
			if (val.toLowerCase().equals(str.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	
}
