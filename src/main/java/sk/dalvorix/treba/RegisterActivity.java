/*
 * Collects username, email, password, repeated password and language, and registers a new account
 * through RegisterAction in the background. okButtonClicked runs the field checks in order, shows
 * a progress dialog and starts RegisterUserTask. The task calls register, which stores the
 * server's error map in the errors field and reports success when that map is null or empty.
 * onPostExecute then shows a success dialog that finishes with RESULT_OK, or a toast listing the
 * error messages. onDestroy cancels a running task and dismisses the dialog.
 */
package sk.dalvorix.treba;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import sk.dalvorix.treba.action.RegisterAction;

public class RegisterActivity extends AbstractDetailActivity {

    private transient ProgressDialog progressDialog = null;
    /**
     * Replaced by the map returned from registerUser on the background thread and read back in
     * onPostExecute; only its values are shown to the user.
     */
    private Map<String, String> errors = new LinkedHashMap<String, String>();
    /**
     * Kept so onDestroy can cancel the registration still in progress.
     */
    private RegisterUserTask registerTask = null;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TrebaApplication.lang != null) {
            Configuration config = new Configuration(getResources().getConfiguration());
            config.locale = new Locale(TrebaApplication.lang);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        this.setContentView(R.layout.register);

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                okButtonClicked();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                RegisterActivity.this.setResult(RESULT_CANCELED, null);
                RegisterActivity.this.finish();
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok, menu);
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
        case R.id.menuOk:
            okButtonClicked();
            res = true;
        break;
        default:
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /** A registration still running gives no answer to this screen once it is gone. */
    @Override
    protected void onDestroy() {
        if (registerTask != null) {
            // cancel(false) does not interrupt the server call, but a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no dialog or toast is shown for a destroyed
            // screen.
            registerTask.cancel(false);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    // GUI
    private void back() {
        setResult(RESULT_CANCELED, null);
        finish();
    }        

    /**
     * Runs on the background thread. A null or empty error map counts as success; any entry means
     * failure.
     */
    private boolean register(final String username, final String password, final String password2, final String email, final String lang) {
        errors = RegisterAction.getInstance().registerUser(username, password, password2, email, lang);
        return (errors == null || errors.size() == 0);
    }
    
    private void okButtonClicked() {
        // Checks run left to right and stop at the first failure. The email format is checked only
        // once the field is filled, and the two passwords are compared only after both are
        // present.
        if (validateRequired(R.id.username, R.string.username) && 
                validateRequired(R.id.email, R.string.email) && validateEmail(R.id.email) && 
                validateRequired(R.id.password, R.string.password) && 
                validateRequired(R.id.password2, R.string.password2) && 
                validateEquals(R.id.password, R.id.password2, R.string.password, R.string.password2) ) {
            // The dialog is shown before the task starts, and onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(this, getString(R.string.msg_please_wait), getString(R.string.msg_saving_data), true);
            registerTask = new RegisterUserTask();
            // The array order is username, password, password2, email, language, matching
            // register's parameters; the language is the JVM default locale's code.
            registerTask.execute(new String[] {getEditText(R.id.username), getEditText(R.id.password), getEditText(R.id.password2), getEditText(R.id.email), Locale.getDefault().getLanguage() });
        }
        
    }
    private class RegisterUserTask extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(final String... params) {
            return register(params[0], params[1], params[2], params[3], params[4]);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            progressDialog.dismiss();
            // The Boolean comes from register's primitive result, so it is never null here.
            if (result) {
                AlertDialog.Builder adb = new AlertDialog.Builder(RegisterActivity.this);
                adb.setTitle(R.string.register);
                adb.setMessage(R.string.msg_register_email_sent);
                // Only the dialog's OK button sets RESULT_OK and closes the screen.
                adb.setPositiveButton(R.string.btn_ok, new AlertDialog.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent intent = new Intent();
                        RegisterActivity.this.setResult(RESULT_OK, intent);
                        RegisterActivity.this.finish();
                    }
                });
                adb.show();
            } else {
                // Only the map's values are joined, separated by ", ", in the map's iteration
                // order; for values "A" and "B" the toast reads "A, B".
                if (errors != null) {
                    StringBuffer sb = new StringBuffer();
                    for (String key : errors.keySet()) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(errors.get(key));
                    }
                    Toast.makeText(RegisterActivity.this, sb.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
