/*
 * Base for list screens that use the app's ORMLite database helper. On creation it applies the
 * language in TrebaApplication.lang, if set, then loads the shared list layout, and it gives
 * subclasses one ActivityHelper per activity.
 */
package sk.dalvorix.treba;

import android.content.res.Configuration;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.SherlockOrmLiteBaseListActivity;

import java.util.Locale;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.ui.util.ActivityHelper;

public abstract class AbstractListActivity extends SherlockOrmLiteBaseListActivity<DatabaseHelper> {

	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	/**
	 * Applies the chosen locale and sets the list layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is changed before setContentView so the layout's strings load in the chosen
		// language.
		if (TrebaApplication.lang != null) {
			// forces the change to new locale
			Configuration config = new Configuration(getResources().getConfiguration());
			config.locale = new Locale(TrebaApplication.lang);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
		setContentView(R.layout.basic_list);
	}
	
	protected ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}
	
}
