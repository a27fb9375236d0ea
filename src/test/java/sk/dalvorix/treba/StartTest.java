/*
 * Starts the list on a fresh database and checks the empty state: the English title, no rows, the
 * visible empty hint and the logged-out drawer. It then reads the private setLeft field by
 * reflection to confirm that the hint's animation runs while the screen lives and stops once it is
 * destroyed.
 */
package sk.dalvorix.treba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.AnimatorSet;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void freshInstallShowsEmptyHintAndLoggedOutDrawer() throws Exception {
		ItemsActivity activity = start(ItemsActivity.class);

		assertEquals("Shopping list", activity.getActionBar().getTitle());
		assertEquals(0, activity.getListAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());
		assertEquals("[Log in][Register][Forgot password][Settings][Often bought]",
				texts(activity.findViewById(R.id.menuIcons)));

		Field setLeft = ItemsActivity.class.getDeclaredField("setLeft");
		setLeft.setAccessible(true);
		AnimatorSet pulse = (AnimatorSet) setLeft.get(activity);
		assertTrue(pulse.isStarted());
		destroy(activity);
		assertFalse("the hint's pulse ends with the screen", pulse.isStarted());
	}
}
