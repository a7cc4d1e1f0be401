/*
 * Boots RTPPlay under Robolectric against the API server replacement and checks the first screen
 * and the menu button. setUp calls StartApp.host, which starts the server, sends every off-machine
 * request to a closed local port and binds the two services. It then sets the static Utils flags
 * the activity reads when it starts. The test builds the activity, lets the looper settle, and
 * reads the visible views through texts, which walks the view tree.
 */
package pt.rtp.rtpplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.rtp.rtpplay.utils.Utils;

/** The app's start: RTPPlay opens on the highlights behind its splash; the menu button. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		StartApp.host();
		// Utils holds these as static fields, so each test sets them before building the activity
		// instead of relying on what an earlier test left behind.
		Utils.boot = true;
		Utils.menu_opened = false;
		Utils.setSelectHighlight(0);
	}

	@Test
	public void startsOnHighlightsAndMenuButtonTogglesMenu() throws Exception {
		RTPPlay act = Robolectric.buildActivity(RTPPlay.class).setup().get();
		// settle runs the main looper 41 times with 100 ms pauses, so answers fetched in the
		// background have been posted and the splash hidden before anything is read.
		StartApp.settle();

		assertEquals(View.GONE, act.findViewById(R.id.splash).getVisibility());
		// The first section ("general") of the sample data: its first item large, then the others
		List<String> texts = texts(act.findViewById(R.id.content_container), new ArrayList<String>());
		// The list of all visible texts is the failure message, so a miss shows what the screen
		// did contain.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Os Nossos Dias", "Ep. 14 - Fim de verão")));
		assertEquals(Arrays.asList("Canal 1", "Noticiário da Manhã"),
				HighlightsTest.cells((GridView) act.findViewById(R.id.grid_view)).subList(0, 2));

		View menu = act.findViewById(R.id.menu_container);
		assertEquals(View.GONE, menu.getVisibility());
		// Two clicks check the toggle both ways; the static flag and the container's visibility
		// must change together.
		act.findViewById(R.id.menu_toggle).performClick();
		assertTrue(Utils.menu_opened);
		assertEquals(View.VISIBLE, menu.getVisibility());
		act.findViewById(R.id.menu_toggle).performClick();
		assertFalse(Utils.menu_opened);
		assertEquals(View.GONE, menu.getVisibility());
	}

	/** The texts of the shown TextViews under view. */
	static List<String> texts(View view, List<String> out) {
		// A hidden view drops its whole subtree, so children of a gone parent never count; unlike
		// StartApp.print, empty texts are kept.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
