package sk.dalvorix.treba;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.SherlockOrmLiteBaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.dalvorix.treba.model.DatabaseHelper;
import sk.dalvorix.treba.ui.util.ActivityHelper;

public abstract class AbstractDetailActivity extends SherlockOrmLiteBaseActivity<DatabaseHelper> {

	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
	private Pattern patternEmail = Pattern.compile(".+@.+\\.[a-z]+");
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);

	}

	protected ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}
	
	/**
	 * Set text of TextView
	 * 
	 * @param id = id of the text view
	 * @param value = value to set
	 */
	protected void setTextView(int id, String value) {
		TextView tv = (TextView) findViewById(id);
		if (tv != null) {
			tv.setText(value);
		}
	}

	/**
	 * Append to text of TextView
	 * 
	 * @param id = id of the text view
	 * @param value = value to append
	 */
	protected void appendTextView(int id, String value) {
		// Unlike setTextView, a null value is skipped here, so the existing text stays unchanged.
		TextView tv = (TextView) findViewById(id);
		if (tv != null && value != null) {
			tv.append(value);
		}
	}	

	/**
	 * Request focus for a TextView
	 * 
	 * @param id = id of the text view
	 */
	protected void requestFocus(int id) {
		TextView tv = (TextView) findViewById(id);
		if (tv != null) {
			tv.requestFocus();
		}
	}	
	
	/**
	 * Show any view
	 * 
	 * @param id = id of the view
	 */
	protected void showView(int id) {
		View v = findViewById(id);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hide any view
	 * 
	 * @param id = id of the view
	 */
	protected void hideView(int id) {
		View v = findViewById(id);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set text of TextView
	 * 
	 * @param id = id of the text view
	 * @param i = value to set
	 */
	protected void setTextView(int id, int i) {
		setTextView(id, String.valueOf(i));
	}
	
	/**
	 * Set text of EditView
	 * 
	 * @param id = id of the text view
	 * @param value = value to set
	 */
	protected void setEditText(int id, String value) {
		EditText tv = (EditText) findViewById(id);
		if (tv != null) {
			tv.setText(value);
		}
	}

	/**
	 * Get text of EditText
	 * 
	 * @param id = id of the edit text
	 * @return text of the view, or null if there is none
	 */
	protected String getEditText(int id) {
		String res = null;
		EditText tv = (EditText) findViewById(id);
		if (tv != null) {
			if (tv.getText() != null) {
				res = tv.getText().toString();
			}
		}
		return res;
	}
	
	/**
	 * Both ids are resources: the field's view id and the string id of its display name, which is
	 * used in the toast. A missing or empty field fails.
	 */
	protected boolean validateRequired(int field1Id, int field1Name) {
		boolean res = false;
		String value = getEditText(field1Id);
		if (value == null || value.length() < 1) {
			Toast.makeText(this, getString(R.string.val_required, getString(field1Name)), Toast.LENGTH_SHORT).show();
		} else {
			res = true;
		}
		return res;
	}
	
	/**
	 * The comparison is case-sensitive, and a missing field fails even when both are missing.
	 */
	protected boolean validateEquals(int field1Id, int field2Id, int field1Name, int field2Name) {
		boolean res = false;
		String value1 = getEditText(field1Id);
		String value2 = getEditText(field2Id);
		if (value1 == null || value2 == null || !value1.equals(value2)) {
			Toast.makeText(this, getString(R.string.val_equals, getString(field1Name), getString(field2Name)), Toast.LENGTH_SHORT).show();
		} else {
			res = true;
		}
		return res;
	}	

	/**
	 * A missing field fails and the toast shows the entered value, so the user sees what was
	 * rejected.
	 */
	protected boolean validateEmail(int fieldId) {
		boolean res = false;
		boolean matchFound = false;
		String value = getEditText(fieldId);
		
		if (value != null) {
			Matcher matcher = patternEmail.matcher(value);
			matchFound = matcher.matches();
		}
		
		if (!matchFound) {
			Toast.makeText(this, getString(R.string.val_email, value), Toast.LENGTH_SHORT).show();
		} else {
			res = true;
		}
		return res;
	}	


}
