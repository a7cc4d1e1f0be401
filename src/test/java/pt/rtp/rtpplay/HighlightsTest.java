package pt.rtp.rtpplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.LocalCache;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.fragments.AudioFragment;
import pt.rtp.rtpplay.fragments.GridFragment;
import pt.rtp.rtpplay.fragments.HighlightsFragment;
import pt.rtp.rtpplay.fragments.LiveRadioFragment;
import pt.rtp.rtpplay.fragments.LiveTvFragment;
import pt.rtp.rtpplay.fragments.VideoFragment;
import pt.rtp.rtpplay.utils.Utils;

/** The highlights (start tab) through RTPPlay, against the sample data. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsTest {

	/**
	 * Set by each test, as the helpers below all read the activity from here.
	 */
	RTPPlay act;

	@Before
	public void setUp() {
		StartApp.host();
		// These are static, so values left by an earlier test would carry over; each test sets
		// them as at a first start.
		Utils.boot = true;
		Utils.menu_opened = false;
		Utils.setSelectHighlight(0);
	}

	@Test
	public void phoneShowsSectionAndOpensItsItems() throws Exception {
		act = Robolectric.buildActivity(RTPPlay.class).setup().get();
		StartApp.settle();

		// "general": the first item in the header, then the others with the ad cell third,
		// topped up with recent programmes to 12 cells
		List<String> cells = cells();
		// The header row is not counted: cells() starts after it.
		assertEquals(12, cells.size());
		assertEquals(Arrays.asList("Canal 1", "Noticiário da Manhã", "(ad)", "Grande Entrevista", "Rádio Um",
				"Grandes Viagens"), cells.subList(0, 6));
		assertEquals(4, ((LinearLayout) act.findViewById(R.id.tv_list)).getChildCount());
		assertEquals(3, ((LinearLayout) act.findViewById(R.id.radio_list)).getChildCount());

		// A video episode (the header item), a programme
		tap(find(grid(), "Os Nossos Dias"));
		Program prog = (Program) content().getArguments().getSerializable("PROGRAM");
		assertTrue(content() instanceof VideoFragment);
		assertEquals("102", prog.getId());
		assertEquals("10214", prog.getEpisode().getId());
		back();

		tapCell("Grande Entrevista");
		assertTrue(content() instanceof GridFragment);
		assertEquals(Utils.VIDEO_TAB, content().getArguments().getInt("ACTIVE_TAB"));
		List<String> texts = StartTest.texts(content().getView(), new ArrayList<String>());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Vídeos: Grande Entrevista", "A ministra")));

		// Live items name their channel by its name id; the rows hold the listed channels
		pickSection(0);
		tapCell("Canal 1");
		assertTrue(content() instanceof LiveTvFragment);
		assertEquals("canal1", ((Channel) content().getArguments().getSerializable("CHANNEL")).getId());
		assertTrue(content().getArguments().getBoolean("REWRITE"));

		pickSection(0);
		tapCell("Rádio Um");
		assertTrue(content() instanceof LiveRadioFragment);
		assertEquals("radioum", ((Channel) content().getArguments().getSerializable("CHANNEL")).getId());

		pickSection(0);
		// The second radio row, whose channel id is a number rather than a name id, so REWRITE is
		// expected to be false.
		tap(((LinearLayout) act.findViewById(R.id.radio_list)).getChildAt(1));
		assertTrue(content() instanceof LiveRadioFragment);
		assertEquals("12", ((Channel) content().getArguments().getSerializable("CHANNEL")).getId());
		assertFalse(content().getArguments().getBoolean("REWRITE"));

		pickSection(0);
		tapCell("Noticiário da Manhã");
		prog = (Program) content().getArguments().getSerializable("PROGRAM");
		assertTrue(content() instanceof AudioFragment);
		assertEquals("1101", prog.getId());
		assertEquals("110114", prog.getEpisode().getId());

		// Another section in the menu reloads the screen with its items, for good: back leaves
		// no screen under it
		pickSection(1);
		assertTrue(content() instanceof HighlightsFragment);
		assertTrue(find(grid(), "Grande Entrevista") != null);
		assertEquals(Arrays.asList("Telejornal", "Canal Notícias"), cells().subList(0, 2));
		back();
		// One child only: popping the back stack left nothing under the reloaded section.
		assertEquals(1, ((ViewGroup) act.findViewById(R.id.content_container)).getChildCount());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletHeaderRowFollowsTheMenu() throws Exception {
		act = Robolectric.buildActivity(RTPPlay.class).setup().get();
		StartApp.settle();

		// Menu closed: five columns, the second item in the header beside the first and the ad
		assertEquals(5, grid().getNumColumns());
		// Three: the first item, the second item and the ad.
		assertEquals(3, headerRow().getChildCount());
		assertTrue(find(headerRow(), "Canal 1") != null);

		act.findViewById(R.id.menu_toggle).performClick();
		StartApp.settle();

		// Menu open: four columns, the header holds the first item and the ad, the second moves down
		assertEquals(4, grid().getNumColumns());
		assertEquals(2, headerRow().getChildCount());
		assertEquals("Canal 1", cells().get(0));
	}

	/** A section of one item on a tablet, in both orientations with the menu closed and open. */
	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletSectionOfOneItem() throws Exception {
		// The server's answer for "general" cut to its first item, kept in the cache as fetched
		String url = app().getString(R.string.api_url) + "highlights/general";
		// The first element of the server's own answer, so the item is real data from the sample
		// set.
		JSONArray one = new JSONArray().put(new JSONArray(Utils.getJSONfromURL(url)).get(0));
		new LocalCache(app(), null).putItem(url, one.toString(), 600000);
		// The controller is kept for the configuration change further down.
		ActivityController<RTPPlay> controller = Robolectric.buildActivity(RTPPlay.class).setup();
		act = controller.get();
		StartApp.settle();

		// Landscape, menu closed: the item and the ad in the header, the grid topped up
		assertEquals(2, headerRow().getChildCount());
		assertTrue(find(headerRow(), "Os Nossos Dias") != null);
		assertEquals("Telejornal", cells().get(0));
		act.findViewById(R.id.menu_toggle).performClick();
		StartApp.settle();

		// Portrait: the ad leads the grid, with the menu open (2 columns) and closed (3)
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		StartApp.settle();
		assertEquals("(ad)", cells().get(0));
		act.findViewById(R.id.menu_toggle).performClick();
		StartApp.settle();
		assertEquals(3, grid().getNumColumns());
		assertEquals(Arrays.asList("(ad)", "Telejornal"), cells().subList(0, 2));
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	GridView grid() {
		return (GridView) act.findViewById(R.id.grid_view);
	}

	Fragment content() {
		return act.getFragmentManager().findFragmentById(R.id.content_container);
	}

	ViewGroup headerRow() {
		// Position 0 holds the header; its first child is the row of header items.
		return (ViewGroup) ((ViewGroup) grid().getAdapter().getView(0, null, grid())).getChildAt(0);
	}

	List<String> cells() {
		return cells(grid());
	}

	/** Titles of the grid's cells after the header row, "(ad)" for the ad cell. */
	static List<String> cells(GridView grid) {
		ListAdapter adapter = grid.getAdapter();
		List<String> out = new ArrayList<String>();
		// Positions below numColumns belong to the header row, so with 5 columns the first cell is
		// position 5.
		for (int p = grid.getNumColumns(); p < adapter.getCount(); p++) {
			TextView title = (TextView) adapter.getView(p, null, grid).findViewById(R.id.grid_item_title_text);
			// Only item cells have a title view; any cell without one is taken as the ad.
			out.add(title != null ? title.getText().toString() : "(ad)");
		}
		return out;
	}

	/** Taps the grid cell with this title, as the grid reports a tap. */
	void tapCell(String title) throws Exception {
		// A title that is not in the grid gives indexOf -1, so p lands on the last header position
		// instead of failing.
		int p = grid().getNumColumns() + cells().indexOf(title);
		grid().performItemClick(grid().getAdapter().getView(p, null, grid()), p, 0);
		StartApp.settle();
	}

	/** Taps the view (or the nearest parent that takes taps) and lets the screen load. */
	void tap(View v) throws Exception {
		// The view or one of its ancestors must have a click listener, or the climb leaves the
		// view tree and the cast fails.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		StartApp.settle();
	}

	/** The back key (Robolectric's Activity.onBackPressed only finishes the activity). */
	void back() throws Exception {
		act.getFragmentManager().popBackStackImmediate();
		StartApp.settle();
	}

	/** Picks a highlights section in the menu: the start tab, then the section. */
	void pickSection(int position) throws Exception {
		act.findViewById(R.id.start_tab).performClick();
		ListView list = (ListView) act.findViewById(R.id.highlights_list);
		list.performItemClick(null, position, 0);
		StartApp.settle();
	}

	static View find(View view, String text) {
		// Depth first in child order: the first match wins when a text appears twice.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
