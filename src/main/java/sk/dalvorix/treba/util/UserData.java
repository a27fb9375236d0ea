/*
 * Singleton that answers login questions by reading the stored user name from SysUtils: logged in
 * means a name is stored, and getLoginName returns it or null.
 */
package sk.dalvorix.treba.util;

import android.content.Context;

public class UserData {

	private static UserData instance = null;
	static Context staticContext = null;

	private UserData(Context ctx) {
		staticContext = ctx;
	}

	public static UserData getInstance(Context ctx) {
		if (instance == null) {
			instance = new UserData(ctx);
		}
		return instance;
	}

	public boolean isLoggedIn() {
		String logName = SysUtils.getInstance(staticContext).getUsername();
		if (logName == null) {
			return false;
		}
		return true;
	}

	public String getLoginName() {
		return SysUtils.getInstance(staticContext).getUsername();
	}

}
