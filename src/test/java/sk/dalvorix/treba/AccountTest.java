/*
 * Drives the account screens from the items list through real clicks. register and login fill and
 * submit their forms, and verify opens a confirmation link as a VIEW intent and reads the dialog
 * it shows. Each helper idles the main looper after submitting. The base class runs AsyncTasks at
 * once, so the server's answer has already produced its toast or dialog when the test checks.
 * Texts are compared word for word, so changing a string resource breaks these assertions.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sk.dalvorix.treba.util.SysUtils;
import sk.dalvorix.treba.util.URLReader;

/** Register, verify, log in, forgot password, through the list server stand-in. */
public class AccountTest extends AppTest {

	private RegisterActivity register(ItemsActivity list, String name, String email, String password, String password2) {
		list.findViewById(R.id.buttonRegister).performClick();
		// follow fails unless the click started exactly RegisterActivity.
		RegisterActivity form = follow(list, RegisterActivity.class);
		type(form, R.id.username, name);
		type(form, R.id.email, email);
		type(form, R.id.password, password);
		type(form, R.id.password2, password2);
		form.findViewById(R.id.okButton).performClick();
		idle();
		return form;
	}

	private String verify(String link) {
		RegisterVerifyActivity verify = start(RegisterVerifyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		String message = shadowOf(lastDialog()).getMessage().toString();
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		// The verify screen closes after OK whether or not the confirmation succeeded, since both
		// calls below go through here.
		assertTrue(verify.isFinishing());
		return message;
	}

	private LoginActivity login(ItemsActivity list, String name, String password) {
		list.findViewById(R.id.buttonLogin).performClick();
		LoginActivity form = follow(list, LoginActivity.class);
		type(form, R.id.loginText, name);
		type(form, R.id.loginPasswd, password);
		form.findViewById(R.id.loginButton).performClick();
		idle();
		return form;
	}

	@Test
	public void registerFormChecksAndServerAnswers() {
		ItemsActivity list = start(ItemsActivity.class);
		// The first three submissions fail the form's own checks and only raise a toast.
		register(list, "", "anna@example.com", "pw", "pw");
		assertEquals("User name is required", lastToast());
		register(list, "anna", "anna.example.com", "pw", "pw");
		assertEquals("anna.example.com is not a valid e-mail address", lastToast());
		register(list, "anna", "anna@example.com", "pw", "pv");
		assertEquals("Password and Password again must be equal", lastToast());

		RegisterActivity form = register(list, "anna", "anna@example.com", "pw", "pw");
		assertEquals("A mail with a confirmation link was sent to your address.", shadowOf(lastDialog()).getMessage().toString());
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// A taken user name is refused by the server, and its message appears as a toast.
		register(list, "anna", "other@example.com", "pw", "pw");
		assertEquals("user name anna is taken", lastToast());

		// Replaces every response body with HTML, so JSON parsing fails and the toast shows the
		// parser's message.
		HttpResponseInterceptor badGateway = (response, context) -> response.setEntity(new StringEntity("<html>Bad Gateway</html>"));
		URLReader.getHttpClient().addResponseInterceptor(badGateway);
		try {
			register(list, "carla", "carla@example.com", "pw", "pw");
		} finally {
			// Removed in finally, so later steps get the server's real answers even if register
			// throws.
			URLReader.getHttpClient().removeResponseInterceptorByClass(badGateway.getClass());
		}
		assertEquals("Value <html>Bad of type java.lang.String cannot be converted to JSONObject", lastToast());

		// The user leaves the form while the server still works on the registration.
		List<Runnable> running = new ArrayList<Runnable>();
		// Tasks are collected instead of run, so the request is still pending when the form is
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		RegisterActivity left = register(list, "dora", "dora@example.com", "pw", "pw");
		destroy(left);
		// The queued work finishes only after the screen is gone, and no dialog may appear for it.
		running.forEach(Runnable::run);
		idle();
		assertFalse("no answer on a closed screen", lastDialog().isShowing());
	}

	@Test
	public void verifyThenLoginLockedWrongAndOk() {
		ItemsActivity list = start(ItemsActivity.class);
		register(list, "boris", "boris@example.com", "tajne", "tajne");
		// The server keeps the link it would have mailed, so the test can open it.
		String link = server.mailedLink("boris");

		// Logging in before confirmation is refused with an explanatory dialog.
		login(list, "boris", "tajne");
		assertEquals("Your account is not confirmed yet. Open the link in the mail we sent you.", shadowOf(lastDialog()).getMessage().toString());

		// A changed code is rejected first, and then the real link succeeds.
		assertEquals("The registration could not be confirmed.", verify(link.replace("code=", "code=x")));
		assertEquals("Your registration is confirmed. You can log in now.", verify(link));

		login(list, "boris", "wrong");
		assertEquals("Wrong user name or password.", shadowOf(lastDialog()).getMessage().toString());

		LoginActivity form = login(list, "boris", "tajne");
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Handing the login result to the list makes it show the signed-in menu and offer a sync.
		returnResult(form, list);
		assertEquals("boris", SysUtils.getInstance(list).getUsername());
		assertEquals("[Synchronize][Settings][Often bought]", texts(list.findViewById(R.id.menuIcons)));
		assertEquals("Synchronize the list with the server now?", shadowOf(lastDialog()).getMessage().toString());
	}

	@Test
	public void forgotPasswordOpensThePage() {
		ItemsActivity list = start(ItemsActivity.class);
		list.findViewById(R.id.buttonPassword).performClick();
		// Confirming the dialog starts a VIEW intent for the password page.
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.shopping-service.example/register/forgotPassword?lang=en", page.getDataString());
	}
}
