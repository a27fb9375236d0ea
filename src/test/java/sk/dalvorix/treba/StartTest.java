package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.prepare();
	}

	@Test
	public void freshInstallShowsEmptyHintAndLoggedOutDrawer() {
		ItemsActivity activity = Robolectric.buildActivity(ItemsActivity.class).setup().get();
		TestSupport.idle();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());
		assertEquals(0, activity.getListAdapter().getCount());
		LinearLayout icons = (LinearLayout) activity.findViewById(R.id.menuIcons);
		List<String> buttons = new ArrayList<String>();
		for (int i = 0; i < icons.getChildCount(); i++) {
			buttons.add(((Button) icons.getChildAt(i)).getText().toString());
		}
		assertEquals(List.of("Log in", "Register", "Forgot password", "Settings", "Often bought"), buttons);
		assertTrue(activity.getActionBar().getTitle().toString().contains("Shopping list"));
	}
}
