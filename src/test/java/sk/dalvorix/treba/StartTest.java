package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void freshInstallShowsEmptyHintAndLoggedOutDrawer() {
		ItemsActivity activity = start(ItemsActivity.class);

		assertEquals("Shopping list", activity.getActionBar().getTitle());
		assertEquals(0, activity.getListAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());
		assertEquals("[Log in][Register][Forgot password][Settings][Often bought]",
				texts(activity.findViewById(R.id.menuIcons)));
	}
}
