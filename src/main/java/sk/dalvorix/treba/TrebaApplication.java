package sk.dalvorix.treba;

import android.app.Application;
import android.preference.PreferenceManager;

public class TrebaApplication extends Application {
	/**
	 * Stays null until onCreate runs, and stays null if no preference was saved or the device's language was chosen.
	 */
	public static String lang = null;
	public static final String PREF_LOCALE = "PREF_LOCALE";
	public static final String PREF_LOCALE_DEFAULT = "DEFAULT";

	@Override
	public void onCreate() {
		super.onCreate();

		// Read once at startup. Activities apply it when they are created.
		lang = PreferenceManager.getDefaultSharedPreferences(this).getString(
				PREF_LOCALE, null);
		// DEFAULT keeps the device's own language.
		if (PREF_LOCALE_DEFAULT.equals(lang))
			lang = null;

	}
}
