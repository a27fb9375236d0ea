/*
 * Handles the two C2DM broadcasts: registration callbacks and pushed messages. onReceive
 * dispatches by action. A successful registration stores the id and its arrival time in SysUtils
 * preferences. It then hands the stored username, password, id and the device's ANDROID_ID to
 * C2dmAction on a background AsyncTask. A pushed message starts SynchronizeService only when its
 * "payload" extra equals the stored username.
 */
package sk.dalvorix.treba.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import sk.dalvorix.treba.action.C2dmAction;
import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.Utils;

public class TrebaC2dmReceiver extends BroadcastReceiver {

	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public static final String EXTRA_ERROR = "error";
	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

	public static final String EXTRA_UNREGISTERED = "unregistered";

	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * Preference keys under which handleRegistration stores the registration id and the time it
	 * arrived, in milliseconds.
	 */
	public static String REGISTRATION_KEY = "registrationKey";
	public static String REGISTRATION_TIME = "registrationTime";
	public static long REGISTRATION_CACHE_TIME = 86400000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Utils.LOG_TAG, "message received: " + intent.getAction());
		// Any other action is ignored; only these two are handled.
		if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals(C2DM_INTENT)) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(final Context context, Intent intent) {
		String registration = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		// The error extra is checked before the unregistered and id extras, so an intent carrying
		// an error is never treated as a success. Codes not matched below, including
		// ERR_INVALID_PARAMETERS, get only the generic log line.
		if (intent.getStringExtra(EXTRA_ERROR) != null) {
			// Registration failed
			Log.d(Utils.LOG_TAG, "registration failed");
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				Log.d(Utils.LOG_TAG, ERR_SERVICE_NOT_AVAILABLE);
			} else if (ERR_ACCOUNT_MISSING.equals(error)) {
				Log.d(Utils.LOG_TAG, ERR_ACCOUNT_MISSING);
			} else if (ERR_AUTHENTICATION_FAILED.equals(error)) {
				Log.d(Utils.LOG_TAG, ERR_AUTHENTICATION_FAILED);
			} else if (ERR_TOO_MANY_REGISTRATIONS.equals(error)) {
				Log.d(Utils.LOG_TAG, ERR_TOO_MANY_REGISTRATIONS);
			} else if (ERR_INVALID_SENDER.equals(error)) {
				Log.d(Utils.LOG_TAG, ERR_INVALID_SENDER);
			} else if (ERR_PHONE_REGISTRATION_ERROR.equals(error)) {
				Log.d(Utils.LOG_TAG, ERR_PHONE_REGISTRATION_ERROR);
			}
		} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			Log.d(Utils.LOG_TAG, "unregistered");
		} else if (registration != null) {
			// registration succeeded
			// register to treba server
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.d(Utils.LOG_TAG, registration);
			SysUtils su = SysUtils.getInstance(context);
			// The id is saved before the server call, so it stays stored even if sending it fails.
			su.savePref(REGISTRATION_KEY, registration);
			su.savePref(REGISTRATION_TIME, System.currentTimeMillis());
			// The network call runs on an AsyncTask, off the thread that runs onReceive. The
			// argument order must match what doInBackground passes to saveRegisterId.
			new SendRegisterTask().execute(new String[]{su.getUsername(), su.getPassword(), registration, deviceId});
		}
	}

	private void handleMessage(Context context, Intent intent) {
		String userName = intent.getStringExtra("payload");
		// A null payload, or one naming a user other than the stored one, only logs, and nothing
		// is synced.
		if (userName != null && userName.equals(SysUtils.getInstance(context).getUsername())) {
			// trigger sync
			Intent i = new Intent(context, SynchronizeService.class);
			context.startService(i);
		} else {
			Log.d(Utils.LOG_TAG, "UserName does not match : " + userName);
		}
	}

	class SendRegisterTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... args) {
			// Needs all four arguments; with fewer, nothing is sent.
			if (args.length > 3) {
				C2dmAction.getInstance().saveRegisterId(args[0], args[1], args[2], args[3]);
			}
			return null;
		}
	}
}
