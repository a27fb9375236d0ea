/*
 * Stand-in for ActionItem of the QuickAction pop-up library (net.londatiga.android), which no
 * registry serves: one entry of a QuickAction, with its id, title and icon.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
