package sk.dalvorix.treba;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Select date and time
 */
public class DateTimeActivity extends AbstractDetailActivity {
	
	public final static String CAL = "cal";
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	private Calendar cal = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale must change before setContentView so the pickers and menu use the chosen
		// language.
		if (TrebaApplication.lang != null) {
			// forces the change to new locale
			Configuration config = new Configuration(getResources().getConfiguration());
			config.locale = new Locale(TrebaApplication.lang);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
        
		setContentView(R.layout.date_time);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getApplicationContext()));	        
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home: {
				back();
				break;
			}
			case R.id.menuOk: {
				save();
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	private void back() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@Override
	protected void onStart() {
		// Runs before super.onStart and fills the pickers on the first start only, so a return
		// to the screen keeps what the user picked.
		if (cal == null) {
			reload();
		}
		super.onStart();
	}
	
	/**
	 * Show the passed date, or the next full hour, in the pickers
	 */
	protected void reload() {
		Intent intent = getIntent();
		long id = intent.getLongExtra(ActivityUtil.DATA, 0L);
		// 0 is the default when no date id was passed. A stored Date then replaces the current
		// value.
		if (id != 0) {
			Date date = (Date) ActivityUtil.getData(id);
			if (date != null) {
				// set to calendar
				if (cal == null) {
					cal = Calendar.getInstance();
				}
				cal.setTime(date);
			}
		}
		
		// With no date, the default is the next full hour. For example 14:25 becomes 15:00, and
		// 14:00 stays as it is.
		if (cal == null) {
			cal = Calendar.getInstance();
			if (cal.get(Calendar.MINUTE) != 0) {
				cal.clear(Calendar.MINUTE);
				cal.add(Calendar.HOUR, 1);
			}
		}

		if (cal != null) {
	        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		}
	}

	private void save() {
		Intent intent = new Intent();
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		
		// Clearing first zeroes seconds and milliseconds, so the result is exactly the picked
		// minute.
		cal.clear();
		cal.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());	
		// The Calendar stays in ActivityUtil's map. Only its id goes back under CAL, and the
		// caller looks it up with getData.
		intent.putExtra(CAL, ActivityUtil.addData(cal));
		setResult(RESULT_OK, intent);			
		finish();
	}	


}
