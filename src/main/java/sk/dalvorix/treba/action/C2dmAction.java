/*
 * Registers and removes a device's push registration id for a user on the list server. Both public
 * calls go through getPostString and doPost, which send a UTF-8 form and read back the reply body.
 * A call reports true only when the JSON reply has "info" equal to "ok", ignoring case; errors are
 * logged and become false rather than exceptions. The one shared instance builds a single
 * DefaultHttpClient lazily, and every later request reuses it.
 */
package sk.dalvorix.treba.action;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class C2dmAction extends AbstractAction {

    private static final String JSON_URL_ADD = JSON_URL_C2DM + "add?";
    private static final String JSON_URL_DELETE = JSON_URL_C2DM + "delete?";
	/**
	 * Created on the first getInstance call and then kept for the life of the class.
	 */
	private static C2dmAction instance = null;
    /**
     * Shared by every request from this instance; only getHttpClient assigns it.
     */
    private DefaultHttpClient client = null;

	private C2dmAction() {

    }

	/**
	 * Returns the single instance, creating it the first time it is called.
	 */
	public static C2dmAction getInstance() {
		if (instance == null) {
			instance = new C2dmAction();
		}
		return instance;
	}

    public boolean saveRegisterId(String user, String passwd, String registrationid, String deviceid) {
        boolean res = false;
        // If any argument is null, no request is sent and the method returns false.
        if (user != null && passwd != null && registrationid != null && deviceid != null) {
            JSONObject json = null;
            try {
                // send to server and check the response
                String jsonStr = getPostString(JSON_URL_ADD, user, passwd, registrationid, deviceid);
                json = new JSONObject(jsonStr);
                // A reply of {"info":"OK"} gives true. A reply with another info value, or with no
                // info key, has its raw text logged and gives false.
                if (json.has("info") && "ok".equalsIgnoreCase(json.getString("info"))) {
                    res = true;
                } else {
                    Log.e("treba_sk", jsonStr);
                }
            } catch (JSONException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.e("treba_sk", e.getMessage(), e);
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * There is no null check here, so a null registrationid or deviceid simply leaves that field
     * out of the form that doPost builds.
     */
    public boolean deleteRegisterId(String user, String passwd, String registrationid, String deviceid) {
        boolean res = false;
        JSONObject json = null;
        try {
            // send to server and check the response
            String jsonStr = getPostString(JSON_URL_DELETE, user, passwd, registrationid, deviceid);
            json = new JSONObject(jsonStr);
            if (json.has("info") && "ok".equalsIgnoreCase(json.getString("info"))) {
                res = true;
            } else {
                Log.e("treba_sk", jsonStr);
            }
        } catch (JSONException e) {
            Log.e("treba_sk", e.getMessage(), e);
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e("treba_sk", e.getMessage(), e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("treba_sk", e.getMessage(), e);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads the whole response entity into a string with EntityUtils, which the callers then parse
     * as JSON.
     */
    private String getPostString(final String url, String user, String passwd, String registrationId, String deviceid) throws ClientProtocolException, IOException {
        HttpEntity responseEntity = doPost(url, user, passwd, registrationId, deviceid);
        return EntityUtils.toString(responseEntity);
    }

    private HttpEntity doPost(final String url, String user, String passwd, String registrationid, String deviceid) throws IOException, ClientProtocolException {
        DefaultHttpClient client = getHttpClient();
        HttpPost post = new HttpPost(url);
        // Turns off the Expect: 100-continue handshake, so the form body goes out with the request
        // instead of waiting for an interim reply.
        post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("u", user));
        nameValuePairs.add(new BasicNameValuePair("p", passwd));
        // The two id fields are optional, while u and p are always added.
        if (registrationid != null) {
            nameValuePairs.add(new BasicNameValuePair("registrationid", registrationid));
        }
        if (deviceid != null) {
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceid));
        }
        // The pairs are form-encoded as UTF-8, and the same content type is also set as a header
        // on the post.
        AbstractHttpEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        ent.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        ent.setContentEncoding("UTF-8");
        post.setEntity(ent);

        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // The response entity is returned without being consumed; getPostString reads it.
        HttpResponse response = client.execute(post);
        return response.getEntity();
    }


    /* ********************************************************* GETTERS ******************************************* */
    public DefaultHttpClient getHttpClient() {
        // The client is created on first use and reused afterwards, so all posts from this
        // instance share one client.
        if (client == null) {
            client = new DefaultHttpClient();
        }
        return client;
    }
}
