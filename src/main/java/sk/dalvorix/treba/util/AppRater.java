/*
 * Counts launches in a private preferences file and decides on each app_launched call whether to
 * ask for a rating. The dialog appears once at least seven launches are counted and three days
 * have passed since the first one. Rate and No thanks set a flag that ends all later counting and
 * prompting. Later stores nothing, so the next launch past both thresholds asks again.
 */
package sk.dalvorix.treba.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import sk.dalvorix.treba.R;

/**
 * Counts launches and, once the app has been used long enough, asks once to rate it.
 */
public class AppRater {

	/**
	 * AppRaterTest writes these same file and key names directly, so renaming them breaks the
	 * tests.
	 */
	private static final String PREFS = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";

	static final int DAYS_UNTIL_PROMPT = 3;
	static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set, launches are no longer counted either.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}
		// Counts the current launch. For example, six stored launches become seven, which reaches
		// the threshold on this call.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		// Zero means no first launch was stored yet, so the first call records the current time.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		// The counter is written before the check, so the launch counts even when the dialog then
		// shows.
		prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.rate_title);
		adb.setMessage(R.string.rate_text);
		adb.setPositiveButton(R.string.rate_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		});
		// A null listener stores nothing, so the prompt comes back on the next launch.
		adb.setNeutralButton(R.string.later, null);
		adb.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
			}
		});
		adb.show();
	}
}
