/*
 * Performs HTTP GET requests through one shared DefaultHttpClient and returns the response body as
 * a string. read builds the query string in order: an optional "?", the credentials as u and p via
 * addUserPasswd, then the extra params as key/value pairs via addParams, all UTF-8 encoded.
 * Failures are logged and yield whatever text was read so far, often an empty string.
 */
package sk.dalvorix.treba.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class URLReader {

	private static DefaultHttpClient client = null;

	// pridavam USER_PASSWD pre vsetky requesty

	public static String read(String urlString, boolean multipleValues, String user, String pass,
			String... param) {
		DefaultHttpClient client = getHttpClient();
		HttpGet request = new HttpGet();
		request.setHeader("Content-Type", "text/plain; charset=utf-8");
		request.setHeader("Expect", "100-continue");
		StringBuffer result = new StringBuffer("");
		try {
			String url = urlString;
			if (multipleValues && !urlString.endsWith("?")) {
				url += "?";
			}
			url = addUserPasswd(url, multipleValues, user, pass);

			if (param != null) {
				url = addParams(url, !url.endsWith("?"), param);
			}

			URI uri = new URI(url);
			request.setURI(uri);
			HttpResponse response = client.execute(request);

			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";

			// readLine drops line breaks, so a multi-line body comes back joined into one line.
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
			in.close();

		} catch (URISyntaxException e) {
			Log.e(Utils.LOG_TAG, e.getMessage(), e);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e(Utils.LOG_TAG, e.getMessage(), e);
			e.printStackTrace();
		} catch (IOException e) {
			// Releases the connection that an unread reply still holds, for the next request.
			request.abort();
			Log.e(Utils.LOG_TAG, e.getMessage(), e);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e(Utils.LOG_TAG, e.getMessage(), e);
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Created on first use and then reused by every read call.
	 */
	public static DefaultHttpClient getHttpClient() {
		if (client == null) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	protected static String addUserPasswd(String url, boolean multipleValues, String userName, String password) {
		if (multipleValues && !url.endsWith("?")) {
			url += "?";
		}

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		if (userName != null) {
			params.add(new BasicNameValuePair("u", userName));
		}
		if (password != null) {
			params.add(new BasicNameValuePair("p", password));
		}

		String paramString = URLEncodedUtils.format(params, "utf-8");
		url += paramString;
		return url;
	}

	protected static String addParams(String url, boolean multipleValues, String... param) {
		if (multipleValues) {
			url += "&";
		}
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		String key = null;
		String val = null;
		// Consumes the varargs as alternating key and value; an unpaired last key is dropped, e.g.
		// ("a", "1", "b") yields only a=1.
		for (String str : param) {
			if (key == null) {
				key = str;
			} else if (val == null) {
				val = str;
			}
			if (key != null && val != null) {
				params.add(new BasicNameValuePair(key, val));
				key = null;
				val = null;
			}
		}

		String paramString = URLEncodedUtils.format(params, "utf-8");
		url += paramString;

		return url;
	}
}
