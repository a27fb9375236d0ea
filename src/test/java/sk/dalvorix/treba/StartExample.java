package sk.dalvorix.treba;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the Android host here, creates TrebaApplication and the launcher
 * activity ItemsActivity from the manifest; this prints what the list screen shows.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		TestSupport.prepare();
		ItemsActivity activity = Robolectric.buildActivity(ItemsActivity.class).setup().get();
		TestSupport.idle();
		System.out.println("== " + activity.getActionBar().getTitle() + " | " + activity.getActionBar().getSubtitle());
		ListAdapter rows = activity.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, activity.getListView());
			System.out.println(row instanceof TextView ? "-- " + ((TextView) row).getText() : "   " + texts(row));
		}
		if (rows.getCount() == 0 && activity.findViewById(R.id.emptyList).getVisibility() == View.VISIBLE) {
			System.out.println("(the list is empty: the hint's arrows point to the drawer and the menu)");
		}
		System.out.println("Drawer: " + texts(activity.findViewById(R.id.menuIcons)));
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
