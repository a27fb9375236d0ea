/*
 * Wraps an activity and shows, in a long toast, either the user name stored through SysUtils or a
 * message that no user is logged in.
 */
package sk.dalvorix.treba.ui.util;

import android.app.Activity;
import android.widget.Toast;

import sk.dalvorix.treba.util.UserData;

public class ActivityHelper {

	protected Activity mActivity;

	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	protected ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public void goInfo() {
		if (UserData.getInstance(mActivity).isLoggedIn()) {
			Toast.makeText(mActivity, "Prihlásený užívateľ: " + UserData.getInstance(mActivity).getLoginName(),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mActivity, "Nie je prihlásený žiaden užívateľ.", Toast.LENGTH_LONG).show();
		}

	}
}
