package sk.dalvorix.treba.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks Google's push service (C2DM) for a registration, or to drop it. The answer arrives as a
 * REGISTRATION broadcast at TrebaC2dmReceiver.
 */
public class C2DMessaging {

	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	private static final String EXTRA_SENDER = "sender";
	/** The account the list server sends its pushes from. */
	private static final String SENDER_ID = "push@listsync.example";

	public static void register(Context context) {
		Intent intent = request(context, REQUEST_REGISTRATION_INTENT);
		intent.putExtra(EXTRA_SENDER, SENDER_ID);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		context.startService(request(context, REQUEST_UNREGISTRATION_INTENT));
	}

	private static Intent request(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}
}
