package pt.rtp.rtpplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pt.rtp.rtpplay.api.Category;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.fragments.AudioFragment;
import pt.rtp.rtpplay.fragments.GridFragment;
import pt.rtp.rtpplay.fragments.VideoFragment;
import pt.rtp.rtpplay.scrollviews.HeaderGridView;
import pt.rtp.rtpplay.utils.Utils;

/**
 * On-demand video and audio lists through the menu's tabs, against the API server replacement:
 * filters, orders, programme -> episodes -> episode, paging with ad cells.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * A large landscape screen, the layout that shows the grid on the tablet.
	 */
	static final String TABLET = "sw800dp-w1280dp-h800dp-land";

	RTPPlay act;

	@Before
	public void setUp() throws Exception {
		// start() leaves the menu closed; the toggle opens it so the tabs can be tapped.
		act = start();
		tap(act, R.id.menu_toggle);
	}

	/** Phone: a channel filter, a programme, its episodes by date both ways, an episode. */
	@Test
	public void videoTab() throws Exception {
		tap(act, R.id.video_tab);
		assertEquals("Vídeo On Demand", text(act, R.id.submenu_title));

		pick(act, R.id.channel_list, "Canal 1");
		assertEquals("Programas: Canal 1", title(act));
		// The ad takes index 2, between the second and third programmes.
		assertEquals(Arrays.asList("Telejornal", "Os Nossos Dias (2)", "AD", "Preço Certo", "Estádio"), titles(act));
		assertArrow(R.drawable.desc_arrow_active, R.id.order_date_arrow);

		tapCell(act, 1);
		// The programme's episodes are pushed onto the back stack, over the programme list.
		assertEquals(1, act.getFragmentManager().getBackStackEntryCount());
		assertEquals("Vídeos: Os Nossos Dias (2)", title(act));
		assertEquals(Arrays.asList("Ep. 14", "Ep. 13", "AD", "Ep. 12"), titles(act).subList(0, 4));
		assertArrow(R.drawable.desc_arrow_active, R.id.order_date_arrow);

		// The date order reloads this programme's episodes, oldest first
		tap(act, R.id.date_btn);
		assertEquals("Vídeos: Os Nossos Dias (2)", title(act));
		assertEquals(Arrays.asList("Ep. 1", "Ep. 2", "AD", "Ep. 3"), titles(act).subList(0, 4));
		assertArrow(R.drawable.asc_arrow_active, R.id.order_date_arrow);

		// Index 3 is "Ep. 3", the cell just after the ad at 2, hence episode id 10203.
		tapCell(act, 3);
		assertTrue(content(act) instanceof VideoFragment);
		Program prog = (Program) content(act).getArguments().getSerializable("PROGRAM");
		assertEquals("102", prog.getId());
		assertEquals("10203", prog.getEpisode().getId());

		List<String> screens = screens();
		// The screen names are compared literally, including "DATE" on the programme list and
		// "DATA" on the episode list.
		assertTrue(screens.contains("Vídeos - Canal 1 - Lista de programas - DATE desc"));
		assertTrue(screens.contains("Vídeos - Canal 1 - Os Nossos Dias (2) - Lista de episodios - DATA asc"));
	}

	/** Tablet: the tab opens on recents (orders dimmed); a channel and a category, A-Z, a programme, an episode. */
	@Test
	@Config(qualifiers = TABLET)
	public void audioTabOnTablet() throws Exception {
		tap(act, R.id.audio_tab);
		assertEquals("Áudios: Recentes", title(act));
		View first = cell(act, 0);
		assertEquals("Noticiário da Manhã", text(first, R.id.grid_item_title_text));
		assertTrue(text(first, R.id.grid_item_date_text).startsWith("14 jun"));
		assertEquals(View.VISIBLE, first.findViewById(R.id.grid_item_date_text).getVisibility());
		// An alpha of 100 marks an order dimmed; 255, as below, marks it active.
		assertEquals(100, act.findViewById(R.id.date_btn).getBackground().getAlpha());
		assertEquals(100, act.findViewById(R.id.az_btn).getBackground().getAlpha());

		pick(act, R.id.channel_list, "Rádio Dois");
		assertEquals("Programas: Rádio Dois", title(act));
		assertEquals(255, act.findViewById(R.id.date_btn).getBackground().getAlpha());
		pick(act, R.id.theme_list, "Música");
		assertEquals("Programas: Rádio Dois / Música", title(act));
		assertEquals(Arrays.asList("Jazz ao Fim da Tarde", "Clássicos Sem Idade"), titles(act));
		tap(act, R.id.az_btn);
		assertEquals(Arrays.asList("Clássicos Sem Idade", "Jazz ao Fim da Tarde"), titles(act));
		assertTrue(screens().contains("Áudios - Rádio Dois - Música - Lista de programas - AZ asc"));

		// After the A-Z order, index 1 is "Jazz ao Fim da Tarde".
		tapCell(act, 1);
		assertEquals("Áudios: Jazz ao Fim da Tarde", title(act));
		assertEquals(Arrays.asList("Ep. 2", "Ep. 1"), titles(act));

		// Index 1 in the episode list is "Ep. 1", id 120101.
		tapCell(act, 1);
		assertTrue(content(act) instanceof AudioFragment);
		Program prog = (Program) content(act).getArguments().getSerializable("PROGRAM");
		assertEquals("1201", prog.getId());
		assertEquals("120101", prog.getEpisode().getId());
	}

	/** Ad cells at 2 and then every 10, carried on by the next pages of both grids; an ad opens the web viewer. */
	@Test
	public void adsAcrossPages() throws Exception {
		tap(act, R.id.video_tab);
		tap(act, R.id.recents_btn);
		assertEquals("Vídeos: Recentes", title(act));
		// 13 titles are 12 items plus the one ad at 2.
		assertEquals(13, titles(act).size());
		assertEquals(Arrays.asList(2), ads());
		bottom(act);
		assertEquals(16, titles(act).size());
		// 16 titles after the next page: 14 items and ads at 2 and 12, ten cells apart.
		assertEquals(Arrays.asList(2, 12), ads());
		assertTrue(events().contains("Window/Infinite scroll/Vídeos - Mais Recentes"));

		pick(act, R.id.channel_list, "Canal 1");
		tapCell(act, 1);
		assertEquals(13, titles(act).size());
		bottom(act);
		// The second page continues the count: the ad at 12 sits between "Ep. 4" and "Ep. 3".
		assertEquals(Arrays.asList("Ep. 4", "AD", "Ep. 3", "Ep. 2", "Ep. 1"), titles(act).subList(11, 16));
		assertEquals(Arrays.asList(2, 12), ads());

		ImageView ad = (ImageView) cell(act, 12).findViewById(R.id.adImage);
		ad.performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), intent.getComponent().getClassName());
		String url = intent.getStringExtra("WEBVIEWER_URL");
		assertTrue(url, url.startsWith("http://pubads.g.doubleclick.net/gampad/jump?"));
		// The click URL is the ad's own: the same request as the image shown
		assertEquals(ad.getTag().toString().replace("/gampad/ad?", "/gampad/jump?"), url);
	}

	/** Filters toggle off; with none left (even coming from populars), or after recents, the grid is recents again. */
	@Test
	public void filtersToggleBackToRecents() throws Exception {
		tap(act, R.id.video_tab);
		tap(act, R.id.populars_btn);
		assertEquals("Vídeos: Populares", title(act));
		assertEquals(Arrays.asList("Telejornal", "Os Nossos Dias (2)", "AD"), titles(act).subList(0, 3));

		pick(act, R.id.channel_list, "Canal 1");
		pick(act, R.id.theme_list, "Informação");
		assertEquals("Programas: Canal 1 / Informação", title(act));
		assertEquals(Arrays.asList("Telejornal"), titles(act));

		pick(act, R.id.channel_list, "Zig Zag");
		// No programme is both Zig Zag and Informação, so the two filters together give the empty
		// screen.
		assertEquals("Sem programas", text(content(act).getView(), R.id.no_results_title));
		assertEquals("Não foram encontrados programas em \nZig Zag / Informação", text(content(act).getView(), R.id.no_results_text));

		// Picking the category already chosen removes it, leaving only the channel.
		pick(act, R.id.theme_list, "Informação");
		assertEquals("Programas: Zig Zag", title(act));

		pick(act, R.id.channel_list, "Zig Zag");
		assertEquals("Vídeos: Recentes", title(act));
		// The orders are dimmed outside the filtered list
		assertEquals(100, act.findViewById(R.id.date_btn).getBackground().getAlpha());
		assertEquals(100, act.findViewById(R.id.az_btn).getBackground().getAlpha());
		// The orders do nothing on recents
		Fragment recents = content(act);
		tap(act, R.id.az_btn);
		// The same fragment instance, so the A-Z tap loaded nothing.
		assertSame(recents, content(act));

		// Recents drops the filter; a category then filters alone and, tapped again, goes back
		pick(act, R.id.channel_list, "Canal 1");
		tap(act, R.id.recents_btn);
		pick(act, R.id.theme_list, "Ficção");
		assertEquals("Programas: Ficção", title(act));
		pick(act, R.id.theme_list, "Ficção");
		assertEquals("Vídeos: Recentes", title(act));
	}

	void assertArrow(int drawable, int id) {
		assertEquals(drawable, shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	List<Integer> ads() {
		List<Integer> ads = new ArrayList<Integer>();
		List<String> titles = titles(act);
		for (int i = 0; i < titles.size(); i++)
			if (titles.get(i).equals("AD"))
				ads.add(i);
		return ads;
	}

	// --- shared with SearchInfoTest. Each action first makes sure that the API server replacement
	// runs: another JVM that held its port when this one started may have ended since.

	/** A fresh start of the app, reset as at its first start. */
	static RTPPlay start() throws Exception {
		StartApp.host();
		Utils.boot = true;
		Utils.menu_opened = false;
		// Cleared so the menu's lists are fetched again rather than kept from an earlier test.
		Utils.submenu_categories = null;
		Utils.submenu_ondemand_tv_channels = null;
		Utils.submenu_ondemand_radio_channels = null;
		RTPPlay act = Robolectric.buildActivity(RTPPlay.class).setup().get();
		StartApp.settle();
		return act;
	}

	static void tap(RTPPlay act, int id) throws Exception {
		act.findViewById(id).performClick();
		settle(act);
	}

	/** StartApp.settle, longer while a grid still shows its loading spinners (a slow machine). */
	static void settle(RTPPlay act) throws Exception {
		StartApp.settle();
		// At most ten extra rounds, and only while the content is a grid.
		for (int i = 0; i < 10 && content(act) instanceof GridFragment; i++) {
			View v = content(act).getView();
			// && binds before ||: this returns when there is no view yet, or when both spinners
			// are hidden.
			if (v == null || v.findViewById(R.id.loading).getVisibility() != View.VISIBLE
					&& v.findViewById(R.id.loading_more).getVisibility() != View.VISIBLE)
				return;
			StartApp.settle();
		}
	}

	/** Taps the row of a menu list that shows name. */
	static void pick(RTPPlay act, int listId, String name) throws Exception {
		ListView list = (ListView) act.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Rows are Channels or else taken as Categories; a list holding any other type fails
			// the cast.
			if (name.equals(item instanceof Channel ? ((Channel) item).getName() : ((Category) item).getName())) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				settle(act);
				return;
			}
		}
		// A name missing from the list fails the test instead of leaving the screen as it was.
		throw new AssertionError(name + " not in the list");
	}

	/** Taps the grid's cell at index (counted after the title row). */
	static void tapCell(RTPPlay act, int index) throws Exception {
		HeaderGridView grid = grid(act);
		// The header row fills the first numColumns positions, so index 0 with 3 columns is
		// position 3.
		int position = index + grid.getNumColumns();
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		settle(act);
	}

	/** Scrolls the grid to its last cell. */
	static void bottom(RTPPlay act) throws Exception {
		HeaderGridView grid = grid(act);
		// Selecting the last position reaches the end of the grid; adsAcrossPages expects the next
		// page and its scroll event to follow.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		settle(act);
	}

	static Fragment content(RTPPlay act) {
		return act.getFragmentManager().findFragmentById(R.id.content_container);
	}

	static HeaderGridView grid(RTPPlay act) {
		return (HeaderGridView) ((GridFragment) content(act)).getView().findViewById(R.id.details_grid_view);
	}

	static String title(RTPPlay act) {
		HeaderGridView grid = grid(act);
		return ((TextView) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0)).getText().toString();
	}

	static View cell(RTPPlay act, int index) {
		HeaderGridView grid = grid(act);
		return grid.getAdapter().getView(index + grid.getNumColumns(), null, grid);
	}

	/** The title of each cell, "AD" for an ad cell. */
	static List<String> titles(RTPPlay act) {
		List<String> titles = new ArrayList<String>();
		HeaderGridView grid = grid(act);
		for (int i = 0; i < grid.getAdapter().getCount() - grid.getNumColumns(); i++) {
			View v = cell(act, i);
			// Ad cells are recognised by their image view, item cells by their title.
			titles.add(v.findViewById(R.id.adImage) != null ? "AD" : text(v, R.id.grid_item_title_text));
		}
		return titles;
	}

	static String text(RTPPlay act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The analytics stand-in's tracker that the app made last. */
	static Tracker tracker() {
		List<Tracker> trackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers;
		// The app must have made a tracker by now, or this throws on an empty list.
		return trackers.get(trackers.size() - 1);
	}

	static List<String> screens() {
		List<String> screens = new ArrayList<String>();
		// Iterates a copy, so a hit added while the loop runs does not disturb it.
		for (Map<String, String> hit : new ArrayList<Map<String, String>>(tracker().hits))
			if ("screenview".equals(hit.get("type")))
				screens.add(hit.get("screen"));
		return screens;
	}

	static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (Map<String, String> hit : new ArrayList<Map<String, String>>(tracker().hits))
			if ("event".equals(hit.get("type")))
				events.add(hit.get("category") + "/" + hit.get("action") + "/" + hit.get("label"));
		return events;
	}
}
