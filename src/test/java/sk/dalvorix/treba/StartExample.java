package sk.dalvorix.treba;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: Robolectric, the Android host here, creates TrebaApplication and the launcher
 * activity ItemsActivity from the manifest; this prints what the list screen shows.
 * Run: mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppTest {

	@Test
	public void printListScreen() {
		ItemsActivity activity = start(ItemsActivity.class);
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
}
