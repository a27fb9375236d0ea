/*
 * Stand-in for the ActionBarSherlock glue of ORMLite, which no registry serves. The app uses the
 * platform action bar, so this is ORMLite's own OrmLiteBaseListActivity.
 */
package com.j256.ormlite.android.apptools;

public abstract class SherlockOrmLiteBaseListActivity<H extends OrmLiteSqliteOpenHelper> extends OrmLiteBaseListActivity<H> {
}
