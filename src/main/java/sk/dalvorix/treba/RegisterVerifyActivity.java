/*
 * Completes registration from a link that opens this screen: the URI it was started with is sent
 * in full to RegisterAction.registerUserVerify on a background thread. When the integer result
 * arrives, the progress bar is hidden and a dialog reports success if it equals REG_OK and an
 * error otherwise. The OK button of either dialog finishes with RESULT_OK. The up arrow finishes
 * with RESULT_CANCELED.
 */
package sk.dalvorix.treba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Locale;

import sk.dalvorix.treba.action.RegisterAction;

public class RegisterVerifyActivity extends AbstractDetailActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language override is applied before setContentView so the layout and dialog texts
        // use the chosen locale.
        if (TrebaApplication.lang != null) {
            Configuration config = new Configuration(getResources().getConfiguration());
            config.locale = new Locale(TrebaApplication.lang);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        this.setContentView(R.layout.register_verify);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            back();
            res = true;
            break;
        default:
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
    
    /**
     * Starting the task in onPostCreate means the layout with the progress bar exists before
     * onPostExecute looks it up; each newly created instance sends the request again.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The data URI of the Intent that started the activity is passed as a whole string.
        Uri data = getIntent().getData();
        new RegisterVerifyUserTask().execute(new String[] { data.toString() });
    }

    // GUI
    private void back() {
        setResult(RESULT_CANCELED, null);
        finish();
    }        

    /**
     * Runs on the background thread and returns RegisterAction's integer status code unchanged.
     */
    private int registerVerify(final String url) {
        return RegisterAction.getInstance().registerUserVerify(url);
    }
    
    private class RegisterVerifyUserTask extends AsyncTask<String, Boolean, Integer> {

        @Override
        protected Integer doInBackground(final String... params) {
            return registerVerify(params[0]);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            final ProgressBar progressBar = ((ProgressBar)findViewById(R.id.progressBar1));
            progressBar.setVisibility(View.INVISIBLE);
            // The Integer is unboxed and compared numerically with REG_OK; every other code shows
            // the error message.
            if (result == RegisterAction.REG_OK) {
                AlertDialog.Builder adb = new AlertDialog.Builder(RegisterVerifyActivity.this);
                adb.setTitle(R.string.register);
                adb.setMessage(R.string.msg_reg_verify_OK);
                adb.setPositiveButton(R.string.btn_ok, new AlertDialog.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent intent = new Intent();
                        RegisterVerifyActivity.this.setResult(RESULT_OK, intent);
                        RegisterVerifyActivity.this.finish();
                    }
                });
                adb.show();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(RegisterVerifyActivity.this);
                adb.setTitle(R.string.register);
                adb.setMessage(R.string.msg_reg_verify_ERROR);
                adb.setPositiveButton(R.string.btn_ok, new AlertDialog.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent intent = new Intent();
                        // The error dialog also finishes with RESULT_OK, so the caller sees the
                        // same result code for both outcomes.
                        RegisterVerifyActivity.this.setResult(RESULT_OK, intent);
                        RegisterVerifyActivity.this.finish();
                    }
                });
                adb.show();
            }
        }
    }
}
