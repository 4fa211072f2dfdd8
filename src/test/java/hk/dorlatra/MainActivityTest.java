package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListAdapter;

import hk.dorlatra.parent.wss.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsTheHomeGridAndSendsAGuestToLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		ListAdapter tiles = ((GridView) main.findViewById(R.id.grid_home)).getAdapter();
		assertEquals(9, tiles.getCount());
		assertEquals("Messages", ((Map) tiles.getItem(0)).get("homeIconTitle"));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
