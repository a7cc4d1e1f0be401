/*
 * Tests the programme guide in two layouts: a tablet grid, picked with landscape sw800dp
 * qualifiers, and the phone's channel list, day list and details screen. setUp resets static Utils
 * state; one tablet test fills Utils.mapGuide itself with a two-channel day before the activity
 * starts. The tablet tests compare the widths of grid cells with the width of a half-hour header
 * cell, allowing about 3 px per cell. The phone tests walk from a channel to its day list, move
 * between days within limits, and open a programme's details, its share link and its watch
 * buttons.
 */
package pt.rtp.rtpplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pt.rtp.rtpplay.api.EPG;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.fragments.GridFragment;
import pt.rtp.rtpplay.fragments.GuideDetailsFragment;
import pt.rtp.rtpplay.fragments.GuideFragment;
import pt.rtp.rtpplay.fragments.GuideMobileFragment;
import pt.rtp.rtpplay.fragments.VideoFragment;
import pt.rtp.rtpplay.utils.Utils;

/**
 * The programme guide through the menu's guide tab, against the API server replacement, which
 * builds the guide of any day asked from the channels' daily schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	@Before
	public void setUp() {
		StartApp.host();
		// Static Utils fields carry over between tests, so each is set before the activity starts;
		// a null mapGuide starts without any stored guides.
		Utils.boot = true;
		Utils.menu_opened = false;
		Utils.mapGuide = null;
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletGridOfTheDayThenAnotherDayAndAProgrammeToWatch() throws Exception {
		RTPPlay act = LiveTest.start();
		act.findViewById(R.id.guide_tab).performClick();
		// Index 0 of the channel column and of the rows is skipped by the loops below, so more
		// than one child means channels have arrived.
		LiveTest.until(() -> act.findViewById(R.id.static_column) != null
				&& ((ViewGroup) act.findViewById(R.id.static_column)).getChildCount() > 1);
		assertTrue(content(act) instanceof GuideFragment);
		assertEquals("Programação TV", text(act, R.id.guide_details_title));

		// Half hours from 05:30 to 07:00 the next day, channels by logo, a row each
		ViewGroup hours = (ViewGroup) act.findViewById(R.id.hours_header);
		// From 05:30 to 07:00 the next day is 25.5 hours, or 51 half hours; the last cell is
		// labelled 06:30, the start of its half hour.
		assertEquals(51, hours.getChildCount());
		assertEquals("05:30", text(hours.getChildAt(0), R.id.hour_txt));
		assertEquals("06:30", text(hours.getChildAt(50), R.id.hour_txt));
		ViewGroup channels = (ViewGroup) act.findViewById(R.id.static_column);
		assertEquals(5, channels.getChildCount());
		assertEquals(View.GONE, channels.getChildAt(1).findViewById(R.id.ch_name).getVisibility());
		ViewGroup rows = (ViewGroup) act.findViewById(R.id.rows_container);
		assertEquals(5, rows.getChildCount());

		// Each row spans the window: cells are sized by duration, the last one too
		int window = 51 * hours.getChildAt(0).getLayoutParams().width;
		for (int i = 1; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i).findViewById(R.id.row);
			int width = 0;
			for (int j = 0; j < row.getChildCount(); j++)
				width += row.getChildAt(j).getLayoutParams().width;
			// each cell is given 0.7 minute more than it lasts (about 2 px)
			assertTrue("row " + i + ": " + width + " of " + window, Math.abs(width - window) <= 3 * row.getChildCount());
		}

		// The hour paging buttons move the grid by a page
		HorizontalScrollView scroll = (HorizontalScrollView) act.findViewById(R.id.scrollable);
		// The page is the rows' width split into as many equal parts as the day section fits into
		// it, e.g. 5100 px over a 1280 px section gives ceil 3.98 = 4 parts of 1275 px.
		int page = (int) (rows.getWidth() / Math.ceil((double) rows.getWidth() / act.findViewById(R.id.days_section).getWidth()));
		act.findViewById(R.id.next_page_btn).performClick();
		// Each click starts a smooth scroll, which must finish before the next click or the
		// position read.
		scrolled(act);
		act.findViewById(R.id.next_page_btn).performClick();
		scrolled(act);
		assertEquals(2 * page, scroll.getScrollX());
		act.findViewById(R.id.prev_page_btn).performClick();
		scrolled(act);
		assertEquals(page, scroll.getScrollX());

		// Today the programme on air and the current half hour are marked
		EPG onAir = new EPG(LiveTest.get("epg/live/tv").getJSONObject("1"));
		// Today at 05:30 is where the grid starts; a programme that ends before then has no cell
		// to mark.
		Calendar lower = Calendar.getInstance();
		lower.set(Calendar.HOUR_OF_DAY, 5);
		lower.set(Calendar.MINUTE, 30);
		if (onAir.getEndDate().getTime() > lower.getTimeInMillis())
			assertEquals(Utils.getTime("HH:mm", onAir.getStartDate()) + " - " + Utils.getTime("HH:mm", onAir.getEndDate()),
					text(marked((ViewGroup) rows.getChildAt(1).findViewById(R.id.row)), R.id.guide_item_hours));
		// Index of the current half hour from 05:30, e.g. 07:10 is 100 minutes later, giving 3; it
		// is checked only inside the 51 cells.
		long half = (System.currentTimeMillis() - lower.getTimeInMillis()) / (30 * 60 * 1000);
		if (half >= 0 && half < 51)
			assertSame(hours.getChildAt((int) half), marked(hours));

		// The seven days: today in the middle, no later window; five back reach the lower limit
		assertEquals("HOJE", text(act, R.id.day_four_date_text));
		act.findViewById(R.id.next_day_btn).performClick();
		assertEquals("HOJE", text(act, R.id.day_four_date_text));
		for (int i = 0; i < 5; i++)
			act.findViewById(R.id.prev_day_btn).performClick();
		assertEquals(day(-7), text(act, R.id.day_one_date_text));
		assertEquals(day(-1), text(act, R.id.day_seven_date_text));
		// Four clicks forward from days -7..-1 give -3..+3, with today back in the middle.
		for (int i = 0; i < 4; i++)
			act.findViewById(R.id.next_day_btn).performClick();
		assertEquals("HOJE", text(act, R.id.day_four_date_text));

		// Tomorrow's grid: nothing on air
		act.findViewById(R.id.day_five_date_text).performClick();
		StartApp.settle();
		LiveTest.until(() -> ((ViewGroup) act.findViewById(R.id.static_column)).getChildCount() == 5);
		rows = (ViewGroup) act.findViewById(R.id.rows_container);
		assertEquals(5, rows.getChildCount());
		assertNull(marked(hours));
		for (int i = 1; i < rows.getChildCount(); i++)
			assertNull(marked((ViewGroup) rows.getChildAt(i).findViewById(R.id.row)));
		View cell = cell(rows.getChildAt(1), "13:00 - 14:00");
		cell.performClick();
		StartApp.settle();
		// The programme's details open as a dialog found by this tag.
		DialogFragment dialog = (DialogFragment) act.getFragmentManager().findFragmentByTag("guideDialog");
		View d = dialog.getView();
		assertEquals("Telejornal", text(d, R.id.title));
		assertEquals("Na Canal 1 às 13:00", text(d, R.id.subtitle));
		assertEquals("As notícias do dia em Portugal e no mundo.", text(d, R.id.desc));
		assertEquals("Duração: 1h0", text(d, R.id.duration));
		d.findViewById(R.id.share_btn).performClick();
		assertEquals("http://www.tvplay.example/play/p101/", LiveTest.shared());
		// Not aired yet: the programme can be watched, no episode
		assertEquals(View.GONE, d.findViewById(R.id.review_ep_btn).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.review_btn).getVisibility());
		d.findViewById(R.id.review_btn).performClick();
		LiveTest.until(() -> content(act) instanceof GridFragment && shows(content(act).getView(), "Edição de 12 de junho"));
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletRowsOfOneProgrammeLineUpWithTheHours() throws Exception {
		// A day whose channels air one programme each: from before the grid's 05:30, and within it
		Date today = new Date();
		// Seeds today's TV guide under the guide type and date, so the grid shows these two
		// channels after its first child.
		Utils.mapGuide = new HashMap<String, Guide>();
		Utils.mapGuide.put(Utils.GUIDE_TV + "-" + Utils.dateToString(today), new Guide(new JSONArray()
				.put(channel("Canal A", 5, 12)).put(channel("Canal B", 8, 10)), today, Utils.GUIDE_TV));
		RTPPlay act = LiveTest.start();
		act.findViewById(R.id.guide_tab).performClick();
		LiveTest.until(() -> act.findViewById(R.id.static_column) != null
				&& ((ViewGroup) act.findViewById(R.id.static_column)).getChildCount() == 3);
		ViewGroup rows = (ViewGroup) act.findViewById(R.id.rows_container);
		int half = ((ViewGroup) act.findViewById(R.id.hours_header)).getChildAt(0).getLayoutParams().width;
		// Half-hour cells (from 05:30) where each programme starts and ends, and the window's end
		int[][] cells = {{0, 13, 51}, {5, 9, 51}};
		for (int i = 1; i < 3; i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i).findViewById(R.id.row);
			int x = 0, left = -1, right = -1;
			for (int j = 0; j < row.getChildCount(); j++) {
				// Only the programme's cell has a click listener; the fillers around it don't, so
				// left and right are its edges in pixels.
				if (row.getChildAt(j).hasOnClickListeners())
					left = x;
				x += row.getChildAt(j).getLayoutParams().width;
				if (row.getChildAt(j).hasOnClickListeners())
					right = x;
			}
			int[] got = {left, right, x};
			for (int k = 0; k < 3; k++)
				assertTrue("row " + i + ": " + got[k] + " for cell " + cells[i - 1][k],
						Math.abs(got[k] - cells[i - 1][k] * half) <= 3 * row.getChildCount());
		}
	}

	/** A guide channel airing one programme today, from one hour to another. */
	private static JSONObject channel(String name, int from, int to) throws Exception {
		// Minutes and seconds are fixed at zero, so each time falls on the hour.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00.0");
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, from);
		String start = f.format(c.getTime());
		// The same calendar, so the end is on the same day as the start.
		c.set(Calendar.HOUR_OF_DAY, to);
		return new JSONObject().put("channelTitle", name).put("programming", new JSONArray().put(new JSONObject()
				.put("title", name).put("startDateGMT", start).put("endDateGMT", f.format(c.getTime()))));
	}

	@Test
	public void phoneChannelDayThenThePreviousDayAndAnEpisodeToWatch() throws Exception {
		RTPPlay act = LiveTest.start();
		act.findViewById(R.id.guide_tab).performClick();
		StartApp.settle();
		ListView channels = (ListView) act.findViewById(R.id.guide_channels_list);
		assertEquals(4, channels.getAdapter().getCount());
		// Row 0 of the channel list is Canal 1, as the next asserts show.
		channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
		ListView list = guideList(act);
		assertEquals("Programação TV", text(act, R.id.guide_details_title));
		assertEquals("Canal 1", text(act, R.id.channel_text));
		assertEquals("HOJE", text(act, R.id.day_text));

		// The day's programmes with their times, the one on air marked
		EPG onAir = new EPG(LiveTest.get("epg/live/tv").getJSONObject("1"));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Guide.Prog p = (Guide.Prog) list.getAdapter().getItem(i);
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(p.getTitle(), text(row, R.id.guide_item_text));
			// Only the row starting when the on-air programme started has a background.
			assertEquals(p.getStartDate().equals(onAir.getStartDate()), row.getBackground() != null);
		}

		act.findViewById(R.id.prev_day_btn).performClick();
		assertEquals(day(-1), text(act, R.id.day_text));
		StartApp.settle();
		list = guideList(act);
		// Finds the row by its hours label; returns -1 if no row has it.
		int telejornal = position(list, "13:00 - 14:00");
		assertEquals("Telejornal", text(list.getAdapter().getView(telejornal, null, list), R.id.guide_item_text));
		list.performItemClick(list.getAdapter().getView(telejornal, null, list), telejornal, telejornal);
		StartApp.settle();

		// Its details: aired, so both the programme and the episode can be watched
		assertTrue(content(act) instanceof GuideDetailsFragment);
		assertEquals("Telejornal", text(act, R.id.title));
		assertEquals("Na Canal 1 às 13:00", text(act, R.id.subtitle));
		assertEquals("As notícias do dia em Portugal e no mundo.", text(act, R.id.desc));
		assertEquals("Duração: 1h0", text(act, R.id.duration));
		// Yesterday's programme has aired, so it can be watched and its share link also names the
		// episode.
		assertEquals(View.VISIBLE, act.findViewById(R.id.review_btn).getVisibility());
		act.findViewById(R.id.share_btn).performClick();
		assertEquals("http://www.tvplay.example/play/p101/e10103/", LiveTest.shared());
		act.findViewById(R.id.review_ep_btn).performClick();
		LiveTest.until(() -> content(act) instanceof VideoFragment);
		// The video screen gets the programme, with its episode, in its arguments under PROGRAM.
		Program program = (Program) content(act).getArguments().getSerializable("PROGRAM");
		assertEquals("101", program.getId());
		assertEquals("10103", program.getEpisode().getId());
	}

	@Test
	public void phoneDaysGoFromSevenDaysBackToFourAhead() throws Exception {
		RTPPlay act = LiveTest.start();
		act.findViewById(R.id.guide_tab).performClick();
		StartApp.settle();
		// Switches the channel list to radio before row 1 is picked.
		act.findViewById(R.id.radio_btn).performClick();
		StartApp.settle();
		ListView channels = (ListView) act.findViewById(R.id.guide_channels_list);
		channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
		guideList(act);
		assertEquals("Programação Rádio", text(act, R.id.guide_details_title));
		assertEquals("Rádio Dois", text(act, R.id.channel_text));

		// Eight clicks back stop at seven days ago; twelve forward from there would pass four days
		// ahead, so the upper limit shows too.
		for (int i = 0; i < 8; i++)
			act.findViewById(R.id.prev_day_btn).performClick();
		assertEquals(day(-7), text(act, R.id.day_text));
		for (int i = 0; i < 12; i++)
			act.findViewById(R.id.next_day_btn).performClick();
		assertEquals(day(4), text(act, R.id.day_text));
		StartApp.settle();
		assertTrue(guideList(act).getAdapter().getCount() > 0);
	}

	/** The phone's day list, once loaded. */
	private static ListView guideList(RTPPlay act) throws Exception {
		// The list must be both present and visible before its rows are read.
		LiveTest.until(() -> content(act) instanceof GuideMobileFragment && act.findViewById(R.id.guidelist) != null
				&& act.findViewById(R.id.guidelist).getVisibility() == View.VISIBLE);
		return (ListView) act.findViewById(R.id.guidelist);
	}

	private static int position(ListView list, String hours) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (hours.equals(text(list.getAdapter().getView(i, null, list), R.id.guide_item_hours)))
				return i;
		return -1;
	}

	/**
	 * Searches depth-first for a TextView showing exactly this text.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Lets a smooth scroll run to its end: the scroll moves as the window is drawn. */
	private static void scrolled(RTPPlay act) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = act.getWindow().getDecorView();
		// Drawing the decor view into a bitmap runs the scroll steps that the idle time alone does
		// not apply.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The one cell marked (with a background), if any. */
	private static View marked(ViewGroup cells) {
		// At most one cell may have a background; a second one fails the assertNull.
		View marked = null;
		for (int j = 0; j < cells.getChildCount(); j++)
			if (cells.getChildAt(j).getBackground() != null) {
				assertNull(marked);
				marked = cells.getChildAt(j);
			}
		return marked;
	}

	private static View cell(View rowFrame, String hours) {
		ViewGroup row = (ViewGroup) rowFrame.findViewById(R.id.row);
		for (int j = 0; j < row.getChildCount(); j++)
			if (hours.equals(text(row.getChildAt(j), R.id.guide_item_hours)))
				return row.getChildAt(j);
		// Null when no cell in the row shows these hours.
		return null;
	}

	private static String day(int offset) {
		return Utils.dateToString(Utils.addDays(new Date(), offset));
	}

	private static Fragment content(RTPPlay act) {
		return act.getFragmentManager().findFragmentById(R.id.content_container);
	}

	private static String text(Object parent, int id) {
		// Accepts either the activity or a view as the place to look up id.
		View v = parent instanceof RTPPlay ? ((RTPPlay) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
