/*
 * Shows a login form and checks the entered name and password against the server in the
 * background. The button and the OK menu item both call loginButtonClicked, which checks that both
 * fields are filled and then starts LoginTask. LoginTask Base64-encodes the password, asks the
 * LoginAction singleton to validate it and maps the returned code to one of three outcomes. On
 * success it saves the name and encoded password through SysUtils and finishes with RESULT_OK. On
 * a locked or failed login it shows an alert and keeps the form open. The menu also opens
 * registration or a forgot-password dialog.
 */
package sk.dalvorix.treba;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import sk.dalvorix.treba.action.LoginAction;
import sk.dalvorix.treba.util.Base64;
import sk.dalvorix.treba.util.SysUtils;

public class LoginActivity extends AbstractDetailActivity {

    private EditText loginName;
    private EditText loginPasswd;
    private transient ProgressDialog progressDialog = null;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language override is applied before setContentView, so the inflated layout and later
        // getString calls use the chosen locale. When lang is null the device configuration is
        // left unchanged.
        if (TrebaApplication.lang != null) {
            Configuration config = new Configuration(getResources().getConfiguration());
            config.locale = new Locale(TrebaApplication.lang);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        this.setContentView(R.layout.login);

        Button okButton = (Button) findViewById(R.id.loginButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        this.loginName = (EditText) this.findViewById(R.id.loginText);
        this.loginPasswd = (EditText) this.findViewById(R.id.loginPasswd);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	loginButtonClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Cancelling returns RESULT_CANCELED with no data Intent, the same as the up arrow
                // in back().
                LoginActivity.this.setResult(RESULT_CANCELED, null);
                LoginActivity.this.finish();
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                res = true;
                break;
        // The OK menu item runs the same validation and login path as the on-screen button.
        case R.id.menuOk:
            loginButtonClicked();
            res = true;
        break;
        case R.id.menuRegister:
            showRegister() ;
            res = true;
            break;
        case R.id.menuForgotPassword:
        	showPassword() ;
            res = true;
            break;
        default:
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    // GUI
    private void back() {
        setResult(RESULT_CANCELED, null);
        finish();
    }        

    /**
     * Validates the login form and starts the login task.
     */
    private void loginButtonClicked() {
        // Both texts are read before validation and handed to the task as plain strings, so the
        // task never touches the views off the UI thread.
        final String login = LoginActivity.this.loginName.getText().toString();
        final String passwd = LoginActivity.this.loginPasswd.getText().toString();
        // The && short-circuits, so the password field is checked only after the username check
        // returns true, and the task starts only when both pass.
        if (validateRequired(R.id.loginText, R.string.username) && validateRequired(R.id.loginPasswd, R.string.password) ) {
        	// Element 0 is the login and element 1 the password; doInBackground reads them by
        	// these positions.
        	new LoginTask().execute(new String[] { login, passwd });
        }
    }

    private void showRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }
    
    /**
     * The negative button only closes the dialog. The positive button opens the forgot-password
     * web page in a browser and closes the login screen.
     */
    private void showPassword() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.forgotPasswd));
        adb.setMessage(getString(R.string.msg_forgot_password));
        adb.setNegativeButton(getString(R.string.btn_back), null);
        adb.setPositiveButton(getString(R.string.btn_show), new AlertDialog.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // The page address carries the language code of the JVM default locale, such as
                // "en", as its lang query parameter.
                final Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.lists.example/register/forgotPassword?lang=" + Locale.getDefault().getLanguage()));
                startActivity(myIntent);
                // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
                LoginActivity.this.finish();
            }
        });
        adb.show();
    }
    
    /**
     * Runs the network check off the UI thread. The progress dialog is shown in onPreExecute and
     * dismissed in onPostExecute.
     */
    private class LoginTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Login and encoded password are kept in fields so onPostExecute can save exactly the
         * values that were validated.
         */
        private String login = null;
        private String pwd = null;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and stored in the activity's field so onPostExecute can
            // dismiss it.
            progressDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.msg_please_wait), getString(R.string.msg_processing_data), true);
        }
        
        @Override
        protected Integer doInBackground(final String... params) {
            this.login = params[0];
            LoginAction la = LoginAction.getInstance();
            // The server receives the Base64 form of the password bytes in the platform default
            // charset, and that same encoded form is what gets saved on success.
            this.pwd = new String(Base64.encodeBase64(params[1].getBytes()));
            // Returns LoginAction's status code unchanged; onPostExecute compares it with
            // LoginAction.OK and LoginAction.LOCKED.
            return la.validateUser(login, pwd);
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);
            progressDialog.dismiss();
            // Calling equals on the constant means a null result fails both comparisons and ends
            // in the generic error branch.
            if (LoginAction.OK.equals(res)) {
                Intent result = new Intent();

                // The stored password is the Base64 string sent to the server, not the typed text.
                SysUtils.getInstance(getApplicationContext()).saveLogin(login, pwd);
                LoginActivity.this.setResult(RESULT_OK, result);
                
                LoginActivity.this.finish();
            } else if (LoginAction.LOCKED.equals(res)){
                AlertDialog.Builder adb = new AlertDialog.Builder(LoginActivity.this);
                adb.setTitle(getString(R.string.title_login));
                adb.setMessage(getString(R.string.msg_login_locked));
                adb.setNegativeButton(getString(R.string.btn_ok), null);
                adb.show();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(LoginActivity.this);
                adb.setTitle(getString(R.string.title_login));
                adb.setMessage(getString(R.string.msg_login_error));
                adb.setNegativeButton(getString(R.string.btn_ok), null);
                adb.show();
            }
        }
        
    }
}
