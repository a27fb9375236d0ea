/*
 * Checks a user's credentials against the server's validateJson endpoint and maps the "info" field
 * of the JSON reply to OK, LOCKED or ERROR, using one lazily created shared instance.
 */
package sk.dalvorix.treba.action;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dalvorix.treba.util.URLReader;

public class LoginAction extends AbstractAction {

	public static final Integer OK = 0;
	public static final Integer ERROR = 1;
	public static final Integer LOCKED = 2;
	
	private static final String JSON_URL = AbstractAction.JSON_URL + "validateJson?";

	private static LoginAction instance = null;

	private LoginAction() {

    }
	
	public static LoginAction getInstance(){
		if (instance == null){
			instance = new LoginAction();
		}
		return instance;
	}

	/**
	 * An info of "ok" gives OK and "locked" gives LOCKED, both ignoring case. Any other value
	 * gives ERROR. A reply with no info key, or text that is not JSON, throws at the debug log
	 * line and also ends as ERROR.
	 */
	public int validateUser(String user, String passwd) {
		int res = ERROR;
		String jsonStr = URLReader.read(JSON_URL, true, user, passwd);
		try {
			JSONObject json = new JSONObject(jsonStr);
			Log.d("treba_sk", json.getString("info"));
            if (json.has("info") && "ok".equalsIgnoreCase(json.getString("info"))) {
				res = OK;
			} else if (json.has("info") && "locked".equalsIgnoreCase(json.getString("info"))) {
				res = LOCKED;
			}
		} catch (JSONException e) {
			Log.e("treba_sk", e.getMessage(), e);
			e.printStackTrace();
		}
		return res;
	}
}
