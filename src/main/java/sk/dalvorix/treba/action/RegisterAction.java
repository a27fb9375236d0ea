/*
 * Creates user accounts through the server's registration endpoint and checks a confirmation link.
 * registerUser sends the form fields through URLReader and turns the JSON reply into null on
 * success or a map from field to message. registerUserVerify fetches a given URL with format=json
 * and returns the reply's "status" number. A single instance is created lazily.
 */
package sk.dalvorix.treba.action;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dalvorix.treba.util.URLReader;

public class RegisterAction extends AbstractAction {

	private static final String JSON_URL = JSON_URL_REGISTER + "registerJson?";

    public static final int REG_OK = 0;
	public static final int REG_ERROR = 1;
	
	private static RegisterAction instance = null;

	private RegisterAction() {

    }
	
	public static RegisterAction getInstance(){
		if (instance == null){
			instance = new RegisterAction();
		}
		return instance;
	}
	
	/**
	 * Returns null when the server says the confirmation mail was sent. Otherwise it returns field
	 * name to error message; a reply with neither key, or one that fails to parse, gives one entry
	 * under "reply".
	 */
	public Map<String, String> registerUser(String user, String password, String password2, String email, String lang){
		Map<String, String> res = null;
		// Both credential slots are null here. The form fields follow as name, value pairs.
		String jsonStr = URLReader.read(JSON_URL, true, null, null, "username", user, "email", email, "password", password, "password2", password2, "lang", lang);
		try {
			Log.d("treba_sk", "jsonStr: " + jsonStr);
			JSONObject json = new JSONObject(jsonStr);
			if (json.has("emailSent") && "true".equalsIgnoreCase(json.getString("emailSent"))){
				// mail poslal -> nemost nic
				res = null;
			} else if (json.has("errors")){
				// A LinkedHashMap keeps the errors in server order, and a repeated field keeps
				// only its last message. For example, errors [{"field":"email","message":"taken"}]
				// give {email=taken}.
				res = new LinkedHashMap<String, String>();
				JSONArray errors = json.getJSONArray("errors");
				for(int i =0; i < errors.length(); i++){
					JSONObject error = errors.getJSONObject(i);
					res.put(error.getString("field"), error.getString("message"));
				}
				return res;
			} else {
				// A reply that has neither emailSent=true nor errors is passed back whole under
				// "reply". The map cannot be changed.
				res = Collections.singletonMap("reply", jsonStr);
			}

		} catch (JSONException e) {
			Log.e("treba_sk", e.getMessage(), e);
			e.printStackTrace();
			// If the reply cannot be parsed, the parser's message is returned under "reply", so
			// the caller still gets a non-null map.
			res = Collections.singletonMap("reply", e.getMessage());
		}
		return res;
	}
	
	/**
	 * Returns the server's status value unchanged, or REG_ERROR when the key is missing or the
	 * reply is not JSON.
	 */
	public int registerUserVerify(String url){
		int res = REG_ERROR;
		String jsonStr = URLReader.read(url, false, null, null, "format", "json");
		try {
			JSONObject json = new JSONObject(jsonStr);
            if (json.has("status")) {
				res = json.getInt("status");
			}
			
		} catch (JSONException e) {
			Log.e("treba_sk", e.getMessage(), e);
			e.printStackTrace();
		}
		
		return res;
	}
}
