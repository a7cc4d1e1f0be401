/*
 * Tests the rules the API layer keeps: the Helpers JSON getters and date parsing, how Program,
 * Channel, Asset and Highlight read their JSON, LocalCache expiry, and Connector's calls answered
 * by ApiServer. setUp starts the server and deletes cacheFile from the app's cache directory, so
 * no test sees answers cached by another. The cache checks create a new LocalCache to reread what
 * an earlier instance or a Connector wrote, which shows that entries persist across instances.
 */
package pt.rtp.rtpplay.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.stubs.ApiServer;

/**
 * Rules the jobs rest on in the API layer: how the models read the API's JSON, the LocalCache
 * expiry, and Connector's answers from the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

	private Context ctx;

	@Before
	public void setUp() {
		ApiServer.start();
		ctx = RuntimeEnvironment.getApplication();
		new File(ctx.getCacheDir(), "cacheFile").delete();
	}

	@Test
	public void helpersDefaultsAndDates() throws Exception {
		JSONObject json = new JSONObject("{\"a\":\"null\",\"b\":null,\"n\":\"x\",\"i\":\"7\",\"t\":true,"
				+ "\"d\":\"2025-03-05\",\"bad\":\"05/03/2025\",\"dt\":\"2025-03-05T10:20:30.0\"}");
		// The string "null" and a JSON null both read as an empty string.
		assertEquals("", Helpers.getStringFromJSON(json, "a"));
		assertEquals("", Helpers.getStringFromJSON(json, "b"));
		assertEquals("def", Helpers.getStringFromJSON(json, "missing", "def"));
		// A non-numeric string gives -1; a numeric string such as "7" is parsed.
		assertEquals(-1, Helpers.getIntFromJSON(json, "n"));
		assertEquals(7, Helpers.getIntFromJSON(json, "i"));
		assertTrue(Helpers.getBooleanFromJSON(json, "t"));
		// A missing boolean reads as false.
		assertFalse(Helpers.getBooleanFromJSON(json, "missing"));

		String day = Helpers.getDateFromJSONEpisode(json, "d");
		// The day reads in Portuguese with an abbreviated month; only its start and end are
		// checked.
		assertTrue(day, day.startsWith("05 mar") && day.endsWith("2025"));
		String today = new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT")).format(new Date()).toLowerCase();
		// An unparseable date falls back to today, formatted as dd MMM yyyy in pt-PT and
		// lowercased.
		assertEquals(today, Helpers.getDateFromJSONEpisode(json, "bad"));

		// The T-separated timestamp is read in the default time zone, here 10:20:30 on 5 March
		// 2025.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-03-05 10:20:30"),
				Helpers.getDateFromJSON(json, "dt"));
		long now = new Date().getTime();
		// An unparseable timestamp gives the current time; a 5 s margin covers the time the test
		// takes.
		assertTrue(Math.abs(Helpers.getDateFromJSON(json, "bad").getTime() - now) < 5000);
	}

	@Test
	public void programAndChannelFromJson() throws Exception {
		// The season is added to the title in parentheses, and channel_type "radio" overrides the
		// given "video". program_podcast 1 reads as true and program_offline 2 as false.
		Program p = new Program(new JSONObject("{\"program_id\":\"102\",\"program_title\":\"Os Nossos Dias\","
				+ "\"program_season\":\"2\",\"program_podcast\":1,\"program_offline\":2,\"channel_id\":\"11\","
				+ "\"channel_type\":\"radio\",\"episode_id\":\"e1\",\"asset_id\":\"e1-1\"}"), "video");
		assertEquals("Os Nossos Dias (2)", p.getTitle());
		assertEquals("radio", p.getContentType());
		assertTrue(p.getIsPodcast());
		assertFalse(p.getIsOffline());
		// The episode is built from the episode fields of the same object.
		assertEquals("e1", p.getEpisode().getId());
		// Without a channel type (nor a season) the given type stays
		Program plain = new Program(new JSONObject("{\"program_title\":\"Telejornal\",\"channel_type\":null}"), "video");
		assertEquals("Telejornal", plain.getTitle());
		assertEquals("video", plain.getContentType());

		Channel full = new Channel(new JSONObject("{\"channel_id\":\"1\",\"channel_list_order\":3,\"channel_live\":1,"
				+ "\"channel_ondemand\":0,\"stream_url\":{\"http\":{\"standard\":\"http://h/s.mp4\",\"smil\":\"http://h/s.smil\"},"
				+ "\"rtsp\":{\"standard\":\"rtsp://h/s\"}}}"));
		// channel_live 1 reads as true and channel_ondemand 0 as false; the stream URLs come from
		// the nested stream_url object.
		assertTrue(full.getIsLive());
		assertFalse(full.getIsOndemand());
		assertEquals("http://h/s.mp4", full.getStdStreamUrl());
		assertEquals("http://h/s.smil", full.getSmilStreamUrl());
		assertEquals("rtsp://h/s", full.getRtspUrl());
		Channel second = new Channel(new JSONObject("{\"channel_id\":\"2\",\"channel_list_order\":1}"));
		Channel unordered = new Channel(new JSONObject("{\"channel_id\":\"3\",\"channel_live\":2}"));
		// channel_live 2 reads as false, and a channel without stream_url has a null stream URL.
		assertFalse(unordered.getIsLive());
		assertNull(unordered.getStdStreamUrl());
		List<Channel> list = new ArrayList<Channel>(Arrays.asList(full, second, unordered));
		java.util.Collections.sort(list);
		// Sorting follows channel_list_order, with a channel that has none first: unordered, then
		// 1, then 3.
		assertEquals(Arrays.asList(unordered, second, full), list);
	}

	@Test
	public void assetStreamsAndSubtitles() throws Exception {
		Asset a = new Asset(new JSONObject("{\"asset_id\":\"a1\",\"stream_url\":{\"http\":{\"standard\":\"http://h/a.mp4\"},"
				+ "\"rtmp\":{\"standard\":{\"streamer\":\"st.example\",\"application\":\"app\",\"file\":\"f.mp4\"}}},"
				+ "\"subtitles\":{\"vtt\":\"http://h/a.vtt\",\"ebutt\":\"http://h/a.xml\"}}"));
		assertEquals("http://h/a.mp4", a.getStdStreamUrl());
		// The RTMP URL is assembled from streamer, application, "_definst_" and "mp4:" followed by
		// the file name.
		assertEquals("rtmp://st.example/app/_definst_/mp4:f.mp4", a.getRtmp());
		// The subtitle XML is the ebutt URL; the vtt URL is not used for it.
		assertEquals("http://h/a.xml", a.getSubtitleXml());
		assertTrue(a.hasSubtitles());
		// Only an ebutt URL of an .xml file counts
		assertFalse(new Asset(new JSONObject("{\"subtitles\":{\"vtt\":\"http://h/a.vtt\"}}")).hasSubtitles());
		assertFalse(new Asset(new JSONObject("{\"subtitles\":{\"ebutt\":\"http://h/a.ttml\"}}")).hasSubtitles());
		assertFalse(new Asset(new JSONObject("{\"asset_id\":\"a2\"}")).hasSubtitles());
	}

	@Test
	public void highlightItemFromJson() throws Exception {
		Highlight h = new Highlight();
		// HighlightItem is an inner class, so it needs a Highlight instance. A midnight date
		// equals the plain day parsed in the same zone.
		Highlight.HighlightItem item = h.new HighlightItem(new JSONObject("{\"title\":\"Telejornal\",\"type\":\"video\","
				+ "\"programId\":\"101\",\"episodeId\":\"e3\",\"date\":\"2025-06-12T00:00:00.0\",\"categories\":[\"Informação\"]}"));
		assertEquals("Telejornal", item.getTitle());
		assertEquals("101", item.getProgramId());
		assertEquals("e3", item.getEpisodeId());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-12"), item.getDate());
		assertEquals(Arrays.asList("Informação"), item.getCategories());
		assertFalse(item.isAd());
		Highlight.HighlightItem live = h.new HighlightItem(new JSONObject("{\"type\":\"live-tv\",\"channelId\":\"canal1\"}"));
		assertEquals("canal1", live.getChannelId());
		// A missing programId reads as "", while missing categories read as null.
		assertEquals("", live.getProgramId());
		assertNull(live.getCategories());
	}

	@Test
	public void localCacheExpiry() throws Exception {
		// putItem's last argument is a lifetime in ms: 60000 keeps the entry fresh, and 1 ms has
		// passed by the time of the 20 ms sleep.
		LocalCache cache = new LocalCache(ctx, null);
		cache.putItem("fresh", "{\"a\":1}", 60000);
		cache.putItem("stale", "[]", 1);
		Thread.sleep(20);
		LocalCache reread = new LocalCache(ctx, null);
		assertTrue(reread.hasItem("fresh"));
		assertEquals("{\"a\":1}", reread.getItem("fresh").getObject());
		assertFalse(reread.isOutdated("fresh"));
		assertTrue(reread.isOutdated("stale"));
		assertFalse(reread.hasItem("other"));
	}

	@Test
	public void programmePagesFilteredAndOrdered() throws Exception {
		Connector c = new Connector(ctx);
		ArrayList<Program> first = c.getPrograms(null, null, "asc", "program_title", "tvlinear", true, 1, "video");
		ArrayList<Program> second = c.getPrograms(null, null, "asc", "program_title", "tvlinear", true, 2, "video");
		// Page 1 is full and page 2 is not empty; their titles together are in pt-PT collation
		// order with no title repeated, so the pages neither overlap nor restart the order.
		assertEquals(ApiServer.PAGE_SIZE, first.size());
		assertFalse(second.isEmpty());
		List<String> titles = new ArrayList<String>();
		for (Program p : first) titles.add(p.getTitle());
		for (Program p : second) titles.add(p.getTitle());
		List<String> sorted = new ArrayList<String>(titles);
		sorted.sort(Collator.getInstance(new Locale("pt", "PT")));
		assertEquals(sorted, titles);
		assertEquals(titles.size(), new HashSet<String>(titles).size());
		for (Program p : first) assertEquals("tvlinear", p.getContentType());

		// One channel's programmes, latest episode first
		ArrayList<Program> channel = c.getPrograms("1", null, "desc", null, "tvlinear", true, 1, "video");
		assertTrue(channel.size() > 1);
		for (int i = 0; i < channel.size(); i++) {
			assertEquals("1", channel.get(i).getChannel().getId());
			if (i > 0) assertTrue(channel.get(i - 1).getEpisode().getDate().compareTo(channel.get(i).getEpisode().getDate()) >= 0);
		}
		// Channel 2 combined with category 9 narrows the list to a single programme.
		ArrayList<Program> category = c.getPrograms("2", "9", "asc", "program_title", "tvlinear", true, 1, "video");
		assertEquals(1, category.size());
		assertEquals("Teatro em Casa", category.get(0).getTitle());
	}

	@Test
	public void searchNarrowedByType() throws Exception {
		Connector c = new Connector(ctx);
		// A null type returns both matches; "audio" keeps the radio one, whose content type reads
		// as radio, and "video" keeps the other.
		assertEquals(Arrays.asList("Teatro em Casa", "Teatro Radiofónico"), titles(c.getSearch("teatro", null, 1)));
		ArrayList<Program> audio = c.getSearch("teatro", "audio", 1);
		assertEquals(Arrays.asList("Teatro Radiofónico"), titles(audio));
		assertEquals("radio", audio.get(0).getContentType());
		assertEquals(Arrays.asList("Teatro em Casa"), titles(c.getSearch("teatro", "video", 1)));
		// The one video match fits on page 1, so page 2 is empty.
		assertTrue(c.getSearch("teatro", "video", 2).isEmpty());
	}

	@Test
	public void guideOfADay() throws Exception {
		Connector c = new Connector(ctx);
		Date day = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-06-10 15:00");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// Type 1 is the TV guide of 10 June: it runs from 05:30 that day to 07:00 the next. Type
		// 2, the radio guide, runs from 00:00 to 00:30 the next day.
		Guide tv = new Guide(c.getGuide(1, day), day, 1);
		assertEquals("2025-06-10 05:30", f.format(tv.getLower()));
		assertEquals("2025-06-11 07:00", f.format(tv.getHigher()));
		Guide.Channel ch = tv.getChannelByName("Canal 2");
		assertEquals("2", ch.getChannelPlayId());
		// An unknown channel name gives null, not an exception.
		assertNull(tv.getChannelByName("Canal 9"));
		assertCovers(ch.getPrograms(), tv.getLower(), tv.getHigher());

		Guide radio = new Guide(c.getGuide(2, day), day, 2);
		assertEquals("2025-06-10 00:00", f.format(radio.getLower()));
		assertEquals("2025-06-11 00:30", f.format(radio.getHigher()));
		assertCovers(radio.getChannels().get(0).getPrograms(), radio.getLower(), radio.getHigher());

		// Fresh for an hour after it was built
		assertFalse(tv.isOutdated());
		// Setting the timestamp 61 minutes back puts the guide just past its hour.
		tv.timestamp = new Date().getTime() - 61 * 60 * 1000;
		assertTrue(tv.isOutdated());
	}

	/** The programmes follow one another without gaps from before lower to after higher. */
	private static void assertCovers(ArrayList<Guide.Prog> progs, Date lower, Date higher) {
		// There are more than two programmes; the first starts at or before lower, the last ends
		// at or after higher, and each starts exactly when the one before it ends.
		assertTrue(progs.size() > 2);
		assertFalse(progs.get(0).getStartDate().after(lower));
		assertFalse(progs.get(progs.size() - 1).getEndDate().before(higher));
		for (int i = 1; i < progs.size(); i++)
			assertEquals(progs.get(i - 1).getEndDate(), progs.get(i).getStartDate());
	}

	@Test
	public void liveProgrammeNow() throws Exception {
		Connector c = new Connector(ctx);
		Date now = new Date();
		// The live programme of TV channel "1" is on air now and matches the entry keyed "1" in
		// getLiveTvEPG.
		EPG epg = c.getLiveEPGbyID("tv", "1");
		assertNotNull(epg);
		assertFalse(epg.getStartDate().after(now));
		assertTrue(epg.getEndDate().after(now));
		assertEquals(epg.getTitle(), c.getLiveTvEPG().get("1").getTitle());
		// A channel that is not live has no programme on air
		assertNull(c.getLiveEPGbyID("tv", "1036"));
	}

	@Test
	public void secondCallAnsweredFromCache() throws Exception {
		// The cache key is the full request URL: the api_url string followed by "categories".
		String url = ctx.getString(R.string.api_url) + "categories";
		// The first call is answered by the server with 6 categories and stores the answer under
		// that key.
		assertEquals(6, new Connector(ctx).getCategories().size());
		LocalCache cache = new LocalCache(ctx, null);
		assertTrue(cache.hasItem(url));
		assertFalse(cache.isOutdated(url));

		// A valid entry answers instead of the server
		cache.putItem(url, "[{\"category_id\":\"99\",\"category_name\":\"Guardada\"}]", 60000);
		ArrayList<Category> cached = new Connector(ctx).getCategories();
		assertEquals(1, cached.size());
		assertEquals("Guardada", cached.get(0).getName());
		// An outdated one is asked again
		cache.putItem(url, "[{\"category_id\":\"99\",\"category_name\":\"Guardada\"}]", -1);
		assertEquals(6, new Connector(ctx).getCategories().size());
	}

	private static List<String> titles(List<Program> programs) {
		List<String> r = new ArrayList<String>();
		for (Program p : programs) r.add(p.getTitle());
		return r;
	}
}
