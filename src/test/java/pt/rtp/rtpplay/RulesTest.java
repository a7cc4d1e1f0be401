/*
 * Robolectric tests that pin down the app's helper rules: date and time formatting, channel rights
 * read from the stub API, highlight selection, VAST and banner ad URLs, video sizes per device and
 * menu state, the header grid's position offsets and bottom-reached callback, and TTML caption
 * parsing. Utils holds static state (isMobile, menu_opened, the selected highlight) that several
 * tests change, so setUp resets it before each one. Network checks use either the shared ApiServer
 * stub or a local HttpServer on a free loopback port, which is stopped in a finally block.
 */
package pt.rtp.rtpplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pt.rtp.rtpplay.scrollviews.HeaderGridView;
import pt.rtp.rtpplay.stubs.ApiServer;
import pt.rtp.rtpplay.subtitles.subtitlefile.Caption;
import pt.rtp.rtpplay.subtitles.subtitlefile.FatalParsingException;
import pt.rtp.rtpplay.subtitles.subtitlefile.FormatTTML;
import pt.rtp.rtpplay.subtitles.subtitlefile.TimedTextObject;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.Dimensions;
import pt.rtp.rtpplay.utils.Utils;

/**
 * Rules the jobs rest on outside the API models: Utils' dates, times, rights and highlight
 * selection; the ads' VAST reading and banner URLs; the video sizes of Dimensions; the header
 * grid's positions and bottom call; the TTML captions.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Resets the static Utils flags that the video-size and highlight tests set, so one test's
	 * phone, open-menu or highlight state cannot leak into the next.
	 */
	@Before
	public void setUp() {
		Utils.isMobile = false;
		Utils.menu_opened = false;
		Utils.setSelectHighlight(0);
	}

	@Test
	public void datesAndTimes() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The base date and time for the day-name, time, day-shift and interval checks; the test
		// expects it to read as a Saturday (SÁB).
		Date d = f.parse("2026-12-12 10:20:00");
		// formatDate reformats a yyyy-MM-dd date into the given pattern, and text that does not
		// parse, such as "ontem", comes back unchanged.
		assertEquals("05/03/2025", Utils.formatDate("dd/MM/yyyy", "2025-03-05"));
		assertEquals("ontem", Utils.formatDate("dd/MM/yyyy", "ontem"));
		String day = Utils.dateToString(d);
		assertTrue(day, day.startsWith("SÁB") && day.contains("12 DEZ"));
		assertEquals("10:20", Utils.getTime("HH:mm", d));
		assertNull(Utils.getTime("HH:mm", null));
		// Adding 21 days crosses the year: 12 + 21 = 33 December, which is 2 January, and the time
		// of day is kept.
		assertEquals(f.parse("2027-01-02 10:20:00"), Utils.addDays(d, 21));
		assertEquals(f.parse("2026-12-05 10:20:00"), Utils.addDays(d, -7));
		assertNull(Utils.addDays(null, 1));
		Date end = f.parse("2026-12-12 11:00:00");
		// isBetween is strict at both ends: one second before the end is inside, while the start
		// and the end themselves are outside.
		assertTrue(Utils.isBetween(f.parse("2026-12-12 10:59:59"), d, end));
		assertFalse(Utils.isBetween(d, d, end));
		assertFalse(Utils.isBetween(end, d, end));

		// Player times: minutes and seconds, with hours once there are any
		assertEquals("02:05", Utils.convertTime(125500));
		// Zero still shows both fields, and 3909000 ms below is 3909 s = 1 h 5 min 9 s; hours are
		// unpadded while minutes and seconds keep two digits, and 125500 ms drops its half second.
		assertEquals("00:00", Utils.convertTime(0));
		assertEquals("1:00:00", Utils.convertTime(3600000));
		assertEquals("1:05:09", Utils.convertTime(3909000));
		// Guide durations, from seconds
		assertEquals("1h30", Utils.secsToMin(5400));
		// 2700 s is 45 minutes, so the hour part is 0 but still shown; 5400 s above is 90 min,
		// which reads as 1h30.
		assertEquals("0h45", Utils.secsToMin(2700));
	}

	@Test
	public void rightsAndHighlightSelection() {
		// Starts the stub API that serves the rights documents: channel 1 is open, channel 4 is
		// blocked, and an id the stub does not know (999) also counts as blocked.
		ApiServer.start();
		assertFalse(Utils.isContentBlocked(ApiServer.BASE + "rights/channel/1"));
		assertTrue(Utils.isContentBlocked(ApiServer.BASE + "rights/channel/4"));
		assertTrue(Utils.isContentBlocked(ApiServer.BASE + "rights/channel/999"));

		// Selecting index 2 marks that highlight and clears the flag on the first one; the name is
		// read from the highlights array.
		Utils.setSelectHighlight(2);
		assertEquals(2, Utils.getSelectedHighlight());
		assertEquals("Ficção", Utils.getSelectedHighlightName());
		assertFalse(Utils.highlights[0].isSelected());
		// Out of range selects none, which reads as the first
		Utils.setSelectHighlight(9);
		assertEquals(0, Utils.getSelectedHighlight());
		assertEquals("Gerais", Utils.getSelectedHighlightName());
		// The first highlight is still not flagged as selected, even though getSelectedHighlight
		// falls back to 0.
		assertFalse(Utils.highlights[0].isSelected());
	}

	@Test
	public void vastFromAServedDocument() throws Exception {
		// A VAST 2.0 inline ad with two impressions, one wrapped in CDATA, three media files of
		// which only the MP4 is expected to be chosen, and two creatives whose first ClickThrough
		// is the one kept.
		String vast = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad id=\"1\"><InLine>"
				+ "<Impression><![CDATA[http://127.0.0.1/imp1]]></Impression><Impression>http://127.0.0.1/imp2</Impression>"
				+ "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
				+ "<VideoClicks><ClickThrough>http://127.0.0.1/click1</ClickThrough></VideoClicks><MediaFiles>"
				+ "<MediaFile type=\"video/webm\">http://127.0.0.1/ad.webm</MediaFile>"
				+ "<MediaFile type=\"video/mp4\">http://127.0.0.1/ad.mp4</MediaFile>"
				+ "<MediaFile type=\"video/x-flv\">http://127.0.0.1/ad.flv</MediaFile></MediaFiles></Linear></Creative>"
				+ "<Creative><Linear><VideoClicks><ClickThrough>http://127.0.0.1/click2</ClickThrough></VideoClicks>"
				+ "</Linear></Creative></Creatives></InLine></Ad></VAST>";
		final byte[] body = vast.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/vast", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// Every other path gets a 404 with no body (length -1), which serves the no-ad case below.
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Advertising ad = new Advertising("app_play.rtp.pt%2Fandroid%2Fdireto%2Ftv%2F1");
			// The site area arrives already URL-encoded and is appended as given after the encoded
			// "Sitearea=" in cust_params.
			assertTrue(ad.getAdUrl().endsWith("&cust_params=Sitearea%3Dapp_play.rtp.pt%2Fandroid%2Fdireto%2Ftv%2F1"));
			// Points the parser at the local server; parseXML fetches and reads the document
			// before returning, as the asserts right after it rely on.
			ad.setAdUrl(base + "/vast");
			ad.parseXML();
			// Of the webm, mp4 and flv files only the MP4 URL is taken; impressions keep document
			// order with the CDATA wrapper stripped.
			assertEquals("http://127.0.0.1/ad.mp4", ad.getFileUrl());
			assertEquals(Arrays.asList("http://127.0.0.1/imp1", "http://127.0.0.1/imp2"), ad.impressions);
			assertEquals("http://127.0.0.1/click1", ad.getClickUrl());

			// No answer: no pre-roll file, so the programme plays at once
			Advertising none = new Advertising("app_play.rtp.pt%2Fandroid%2Fdireto%2Ftv%2F1");
			none.setAdUrl(base + "/missing");
			none.parseXML();
			assertNull(none.getFileUrl());
			assertNull(none.getClickUrl());
		} finally {
			server.stop(0);
		}

		// Banner cell: file and click share one query with one correlator
		Advertising banner = new Advertising("245x250", "/4203309/App_Play_Banner_RTP", "gerais");
		// Takes everything from the '?' on, so the asserts can require the ad and jump URLs to
		// differ only in their path.
		String query = banner.getFileUrl().substring(banner.getFileUrl().indexOf('?'));
		assertEquals("http://pubads.g.doubleclick.net/gampad/ad" + query, banner.getFileUrl());
		assertEquals("http://pubads.g.doubleclick.net/gampad/jump" + query, banner.getClickUrl());
		// The correlator is exactly nine digits and is the same in both URLs.
		assertTrue(query, query.matches("\\?sz=245x250&iu=/4203309/App_Play_Banner_RTP&correlator=\\d{9}&cust_params=Sitearea%3Dgerais"));
	}

	@Test
	public void videoSizeOnAPhone() {
		// isMobile is a static flag that Dimensions reads, so it is set before getDimensions is
		// called; setUp puts it back.
		Utils.isMobile = true;
		Dimensions dims = new Dimensions(Robolectric.buildActivity(Activity.class).setup().get());
		// Robolectric's phone: 320x470
		assertArrayEquals(new float[] {470, 320}, dims.getDimensions(true, Configuration.ORIENTATION_PORTRAIT), 0.5f);
		// Embedded on a phone, the player keeps the full 320 width with a height of 282, while
		// full screen above returns the screen's sides swapped.
		assertArrayEquals(new float[] {320, 282}, dims.getDimensions(false, Configuration.ORIENTATION_PORTRAIT), 0.5f);
		Utils.menu_opened = true;
		// On a phone the open menu changes nothing, and a landscape call gives the same size as
		// portrait.
		assertArrayEquals(new float[] {320, 282}, dims.getDimensions(false, Configuration.ORIENTATION_LANDSCAPE), 0.5f);
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void videoSizeOnATablet() {
		// The qualifiers give a 1280x800 dp landscape tablet; full screen fills it in either
		// orientation, with the sides swapped for portrait.
		Dimensions dims = new Dimensions(Robolectric.buildActivity(Activity.class).setup().get());
		int land = Configuration.ORIENTATION_LANDSCAPE, port = Configuration.ORIENTATION_PORTRAIT;
		assertArrayEquals(new float[] {1280, 800}, dims.getDimensions(true, land), 0.5f);
		// Embedded gives 960x480 in landscape and, below, the full 800 width by 768 in portrait.
		assertArrayEquals(new float[] {960, 480}, dims.getDimensions(false, land), 0.5f);
		assertArrayEquals(new float[] {800, 1280}, dims.getDimensions(true, port), 0.5f);
		assertArrayEquals(new float[] {800, 768}, dims.getDimensions(false, port), 0.5f);
		// The open menu takes its margin (280 dp) off the width
		Utils.menu_opened = true;
		// Heights stay the same: 960 − 280 = 680 in landscape, 800 − 280 = 520 in portrait, and
		// full screen is not affected.
		assertArrayEquals(new float[] {680, 480}, dims.getDimensions(false, land), 0.5f);
		assertArrayEquals(new float[] {520, 768}, dims.getDimensions(false, port), 0.5f);
		assertArrayEquals(new float[] {1280, 800}, dims.getDimensions(true, land), 0.5f);
	}

	@Test
	public void headerGridMapsClicksAndBottom() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Three columns under a header: the header row takes positions 0 to 2 in the wrapped
		// adapter, so item n sits at position n + 3.
		final HeaderGridView grid = new HeaderGridView(act, null);
		grid.setNumColumns(3);
		TextView title = new TextView(act);
		title.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		// Passing false makes the header row unselectable, which isEnabled(1) checks below.
		grid.addHeaderView(title, null, false);
		final List<String> items = new ArrayList<String>();
		for (int i = 0; i < 18; i++) items.add("item " + i);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Fixed 100-px cells make six rows, 600 px plus the 50-px header, inside the
				// 400-px-high window set below, so scrolling is needed to reach the bottom.
				v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
				return v;
			}
		};
		grid.setAdapter(adapter);
		final List<Object> clicked = new ArrayList<Object>();
		grid.setOnItemClickListener((parent, v, position, id) -> {
			// As GridFragment counts: the header row takes getNumColumns() positions
			clicked.add(items.get(position - grid.getNumColumns()));
			// Both lookups must agree: the adapter's item at the wrapped position equals the list
			// item offset by the columns.
			clicked.add(parent.getItemAtPosition(position));
		});
		final int[] bottom = {0};
		// Counts calls of the bottom-reached callback; the one-element array lets the lambda
		// change it.
		grid.setOnBottomReachedListener(() -> bottom[0]++);
		act.setContentView(grid, new ViewGroup.LayoutParams(300, 400));
		// Runs pending layout on the main looper so the children exist before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();

		// Header row, then the items from the second row on
		assertEquals(21, grid.getAdapter().getCount());
		assertFalse(grid.getAdapter().isEnabled(1));
		// Position 3 holds the first item; subtracting the first visible position turns it into a
		// child index.
		View first = grid.getChildAt(3 - grid.getFirstVisiblePosition());
		assertEquals("item 0", ((TextView) first).getText().toString());
		assertTrue(first.getTop() >= 50);
		// Position 4 is item 1 (4 − 3), and the listener adds it twice, once for each lookup.
		grid.performItemClick(grid.getChildAt(4), 4, grid.getItemIdAtPosition(4));
		assertEquals(Arrays.asList("item 1", "item 1"), clicked);
		// The first screen does not reach the bottom, so there is no call yet.
		assertEquals(0, bottom[0]);

		// Scrolled to the last item: one call per item count
		grid.setSelection(grid.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bottom[0]);
		// Still near the end with the same 21 positions, so no second call follows.
		grid.setSelection(grid.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bottom[0]);
		// The next page arrives and is scrolled through
		for (int i = 18; i < 24; i++) items.add("item " + i);
		// Six more items make 24 + 3 = 27 positions, and the new count allows one more bottom
		// call.
		adapter.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		grid.setSelection(grid.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, bottom[0]);
		int last = grid.getCount() - 1;
		// The last position, 26, maps to index 23 of the items list.
		grid.performItemClick(grid.getChildAt(last - grid.getFirstVisiblePosition()), last, grid.getItemIdAtPosition(last));
		assertEquals("item 23", clicked.get(clicked.size() - 1));
	}

	@Test
	public void ttmlCaptionsInOrder() throws Exception {
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"pt\">"
				+ "<head><styling/></head><body><div>\n"
				+ "<p begin=\"00:00:05.000\" end=\"00:00:09.000\">Esta barca parte já,<br/>quem vem a bordo?</p>\n"
				+ "<p begin=\"00:00:01.000\" end=\"00:00:04.000\">Boa noite a todos.</p>\n"
				+ "<p begin=\"00:01:10.000\" end=\"00:01:13.500\">Eu vou, eu vou!</p>\n"
				+ "</div></body></tt>";
		// The captions are given out of order, and values() is expected in start-time order: 1 s,
		// then 5 s, then 70 s.
		TimedTextObject tto = new FormatTTML().parseFile("a.xml", new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
		List<Caption> captions = new ArrayList<Caption>(tto.captions.values());
		assertEquals(3, captions.size());
		assertEquals("Boa noite a todos.", captions.get(0).content);
		assertEquals(1000, captions.get(0).start.getMilliseconds());
		assertEquals(4000, captions.get(0).end.getMilliseconds());
		// The <br/> inside a paragraph is kept as literal markup in the content.
		assertEquals("Esta barca parte já,<br/>quem vem a bordo?", captions.get(1).content);
		// 00:01:10.000 is 60 + 10 = 70 s, which is 70000 ms, and the end 00:01:13.500 keeps its
		// half second as 73500.
		assertEquals(70000, captions.get(2).start.getMilliseconds());
		assertEquals(73500, captions.get(2).end.getMilliseconds());

		// An unclosed document and a non-TTML root must both throw FatalParsingException; a normal
		// return fails through fail(), and any other exception fails the test.
		for (String broken : new String[] {"<tt><body><p begin=\"00:00:01.000\">", "<html><body/></html>"}) {
			try {
				new FormatTTML().parseFile("b.xml", new ByteArrayInputStream(broken.getBytes(StandardCharsets.UTF_8)));
				fail("parsed: " + broken);
			} catch (FatalParsingException expected) {
			}
		}
	}
}
