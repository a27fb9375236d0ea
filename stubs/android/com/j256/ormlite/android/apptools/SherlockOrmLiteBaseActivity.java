/*
 * Stand-in for the ActionBarSherlock glue of ORMLite, which no registry serves. The app uses the
 * platform action bar, so this is ORMLite's own OrmLiteBaseActivity.
 */
package com.j256.ormlite.android.apptools;

public abstract class SherlockOrmLiteBaseActivity<H extends OrmLiteSqliteOpenHelper> extends OrmLiteBaseActivity<H> {
}
