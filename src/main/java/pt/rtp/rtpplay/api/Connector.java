package pt.rtp.rtpplay.api;

import android.content.Context;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

/**
 * Client of the content API, whose base URL is the R.string.api_url setting. Answers are fetched
 * with Utils.getJSONfromURL and kept in a LocalCache under their URL for a time that suits their
 * kind; only answers that parse as JSON are kept. Every method blocks, so callers run them off the
 * main thread. Pages are numbered from 1; a null or lower page asks for the first.
 */
public class Connector {

	private static final String TAG = "Connector";

	// How long a cached answer stays valid, in ms
	private static final long CACHE_STATIC = 24 * 60 * 60 * 1000;	// channels and categories
	private static final long CACHE_LISTS = 10 * 60 * 1000;		// programmes, episodes, search, highlights
	private static final long CACHE_GUIDE = 60 * 60 * 1000;		// the hour Guide counts itself fresh
	/**
	 * A marker, not a time. fetch swaps it for the time left until the first answered programme
	 * ends.
	 */
	private static final long UNTIL_END = -1;					// live programmes: until the first one ends

	private String baseUrl;
	private LocalCache cache;

	public Connector(Context context) {
		baseUrl = context.getString(R.string.api_url);
		// LocalCache does not use its Activity argument.
		cache = new LocalCache(context, null);
	}

	/////////////////////
	// Categories and channels

	public ArrayList<Category> getCategories() throws Exception {
		// Each cast like this fails with ClassCastException when the answer has the other JSON
		// shape.
		JSONArray json = (JSONArray) fetch("categories", CACHE_STATIC);
		ArrayList<Category> categories = new ArrayList<Category>();
		for (int i = 0; i < json.length(); i++) {
			categories.add(new Category(json.getJSONObject(i)));
		}
		return categories;
	}

	public ArrayList<Channel> getTVOnDemandChannels() throws Exception {
		return getChannels("channels/tv/ondemand");
	}

	public ArrayList<Channel> getRadioOnDemandChannels() throws Exception {
		return getChannels("channels/radio/ondemand");
	}

	public ArrayList<Channel> getTVLiveChannels() throws Exception {
		return getChannels("channels/tv/live");
	}

	public ArrayList<Channel> getRadioLiveChannels() throws Exception {
		return getChannels("channels/radio/live");
	}

	/**
	 * Sorted by the channels' list order.
	 */
	private ArrayList<Channel> getChannels(String path) throws Exception {
		JSONArray json = (JSONArray) fetch(path, CACHE_STATIC);
		ArrayList<Channel> channels = new ArrayList<Channel>();
		for (int i = 0; i < json.length(); i++) {
			channels.add(new Channel(json.getJSONObject(i)));
		}
		Collections.sort(channels);
		return channels;
	}

	/**
	 * The guide's channels (id and name only), in the guide's order; their names are the guide's
	 * channel titles. guideType 2 is radio, any other TV.
	 */
	public ArrayList<Channel> getGuideChannels(int guideType) throws Exception {
		JSONArray json = (JSONArray) fetch("guide/" + guideName(guideType) + "/channels", CACHE_STATIC);
		ArrayList<Channel> channels = new ArrayList<Channel>();
		for (int i = 0; i < json.length(); i++) {
			channels.add(new Channel(json.getJSONObject(i), true));
		}
		return channels;
	}

	/**
	 * With rewrite the id is the channel's name id (as highlights name a channel), otherwise its
	 * channel id.
	 */
	public Channel getChannel(String channelId, boolean rewrite) throws Exception {
		String path = (rewrite ? "channel/rewrite/" : "channel/") + encode(channelId);
		return new Channel((JSONObject) fetch(path, CACHE_STATIC));
	}

	/////////////////////
	// Live programmes

	/**
	 * The programme on air on each live TV channel, keyed by channel id.
	 */
	public HashMap<String, EPG> getLiveTvEPG() throws Exception {
		return getLiveEPG("tv");
	}

	public HashMap<String, EPG> getLiveRadioEPG() throws Exception {
		return getLiveEPG("radio");
	}

	private HashMap<String, EPG> getLiveEPG(String type) throws Exception {
		JSONObject json = (JSONObject) fetch("epg/live/" + type, UNTIL_END);
		HashMap<String, EPG> map = new HashMap<String, EPG>();
		// The answer's keys are the channel ids; HashMap keeps no order.
		Iterator<String> ids = json.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			map.put(id, new EPG(json.getJSONObject(id)));
		}
		return map;
	}

	/**
	 * The programme on air on one channel; type is "tv" or "radio". Null when it can't be had.
	 */
	public EPG getLiveEPGbyID(String type, String channelId) {
		try {
			// Every failure gives null instead of throwing, unlike getLiveTvEPG and
			// getLiveRadioEPG.
			return new EPG((JSONObject) fetch("epg/live/" + type + "/" + encode(channelId), UNTIL_END));
		} catch (Exception e) {
			D.log(TAG, e);
			return null;
		}
	}

	/////////////////////
	// Programmes

	public ArrayList<Program> getVideoRecents(Integer page) throws Exception {
		return getPrograms(null, null, Utils.DESC, "episode_date", "tvlinear", true, page, Utils.VIDEO_CTYPE);
	}

	public ArrayList<Program> getVideosPopular(Integer page) throws Exception {
		return getPrograms(null, null, Utils.DESC, "views", "tvlinear", true, page, Utils.VIDEO_CTYPE);
	}

	public ArrayList<Program> getAudioRecents(Integer page) throws Exception {
		return getPrograms(null, null, Utils.DESC, "episode_date", "radio", true, page, Utils.AUDIO_CTYPE);
	}

	public ArrayList<Program> getAudiosPopular(Integer page) throws Exception {
		return getPrograms(null, null, Utils.DESC, "views", "radio", true, page, Utils.AUDIO_CTYPE);
	}

	/**
	 * A page of the programmes of a channel type ("tvlinear" or "radio"), of one channel and one
	 * category when those are given, each with its latest episode. sortField is "program_title",
	 * "views" or, when null, the latest episode's date; order is "asc" or "desc". ondemand keeps
	 * only the programmes of on-demand channels. type is the content type Program falls back to.
	 */
	public ArrayList<Program> getPrograms(String channelId, String categoryId, String order, String sortField,
			String channelType, boolean ondemand, Integer page, String type) throws Exception {
		String path = "programs?channel_type=" + encode(channelType)
				+ "&sort=" + encode(sortField != null ? sortField : "episode_date")
				+ "&order=" + encode(order != null ? order : Utils.DESC)
				+ "&ondemand=" + (ondemand ? 1 : 0)
				+ "&page=" + page(page);
		// The full URL is the cache key, so each combination of channel, category, order and page
		// is cached on its own.
		if (channelId != null) path += "&channel=" + encode(channelId);
		if (categoryId != null) path += "&category=" + encode(categoryId);
		return toPrograms((JSONArray) fetch(path, CACHE_LISTS), type);
	}

	/**
	 * A page of the programmes whose title holds the query, narrowed to "video" or "audio" by the
	 * filter when one is given.
	 */
	public ArrayList<Program> getSearch(String query, String filter, Integer page) throws Exception {
		String path = "search?q=" + encode(query) + "&page=" + page(page);
		if (filter != null) path += "&type=" + encode(filter);
		// Without a filter, Program gets a null fallback type.
		return toPrograms((JSONArray) fetch(path, CACHE_LISTS), filter);
	}

	private ArrayList<Program> toPrograms(JSONArray json, String type) throws Exception {
		ArrayList<Program> programs = new ArrayList<Program>();
		for (int i = 0; i < json.length(); i++) {
			programs.add(new Program(json.getJSONObject(i), type));
		}
		return programs;
	}

	/**
	 * The programme with one page of its episodes in date order ("asc" or "desc").
	 */
	public Program getProgramEpisodes(String programId, Integer page, String type, String order) throws Exception {
		JSONObject json = getProgramPage(programId, page, order);
		Program program = new Program(json, type);
		// An answer without an "episodes" array throws JSONException.
		program.setEpisodes(toEpisodes(json.getJSONArray("episodes")));
		return program;
	}

	/**
	 * One page of a programme's episodes, the latest first.
	 */
	public ArrayList<Episode> getEpisodes(String programId, int page) throws Exception {
		// This is the same URL, and so the same cache entry, as getProgramEpisodes for this page
		// with a null or descending order.
		return toEpisodes(getProgramPage(programId, page, Utils.DESC).getJSONArray("episodes"));
	}

	private JSONObject getProgramPage(String programId, Integer page, String order) throws Exception {
		String path = "program/" + encode(programId)
				+ "?order=" + encode(order != null ? order : Utils.DESC)
				+ "&page=" + page(page);
		return (JSONObject) fetch(path, CACHE_LISTS);
	}

	private ArrayList<Episode> toEpisodes(JSONArray json) throws Exception {
		ArrayList<Episode> episodes = new ArrayList<Episode>();
		for (int i = 0; i < json.length(); i++) {
			episodes.add(new Episode(json.getJSONObject(i)));
		}
		return episodes;
	}

	/**
	 * The episode with all its assets.
	 */
	public Episode getEpisode(String programId, String episodeId) throws Exception {
		return new Episode((JSONObject) fetch("program/" + encode(programId) + "/episode/" + encode(episodeId), CACHE_LISTS));
	}

	public Asset getAsset(String assetId) throws Exception {
		return new Asset((JSONObject) fetch("asset/" + encode(assetId), CACHE_LISTS));
	}

	/////////////////////
	// Highlights and guide

	/**
	 * The items of a highlight section (a key of Utils.highlights). Null when they can't be had.
	 */
	public ArrayList<Highlight.HighlightItem> getHighlights(String key) {
		try {
			JSONArray json = (JSONArray) fetch("highlights/" + encode(key), CACHE_LISTS);
			Highlight highlight = new Highlight();
			ArrayList<Highlight.HighlightItem> items = new ArrayList<Highlight.HighlightItem>();
			for (int i = 0; i < json.length(); i++) {
				// HighlightItem is an inner class, so one Highlight instance encloses every item.
				items.add(highlight.new HighlightItem(json.getJSONObject(i)));
			}
			return items;
		} catch (Exception e) {
			D.log(TAG, e);
			return null;
		}
	}

	/**
	 * The guide of a day: each channel with the programmes of the window Guide draws for that day
	 * and guideType (2 is radio, any other TV).
	 */
	public JSONArray getGuide(int guideType, Date date) throws Exception {
		// Formatted in the device's default time zone, so the day asked for is the local date.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
		return (JSONArray) fetch("guide/" + guideName(guideType) + "/" + day, CACHE_GUIDE);
	}

	/////////////////////
	// Fetching

	/**
	 * The parsed answer (JSONObject or JSONArray) for a path: from the cache while its entry is
	 * valid, otherwise from the API, then kept for validTime ms. Throws when the API can't be
	 * reached or answers something that is not JSON (an empty body for what it doesn't know).
	 */
	private Object fetch(String path, long validTime) throws Exception {
		String url = baseUrl + path;
		// The lock covers only the cache; the download runs outside it. Two callers of one URL may
		// both download, and the later putItem stays.
		synchronized (cache) {
			if (cache.hasItem(url) && !cache.isOutdated(url)) {
				// The entry holds the text, which is parsed again on each hit, so every caller
				// gets its own objects.
				return new JSONTokener((String) cache.getItem(url).getObject()).nextValue();
			}
		}
		String text = Utils.getJSONfromURL(url);
		// Parsed before putItem, so an answer that throws here is never cached and the next call
		// asks again.
		Object json = new JSONTokener(text).nextValue();
		if (validTime == UNTIL_END) {
			// Only object answers may use UNTIL_END. The result is 0 or below when the first
			// programme has already ended.
			validTime = untilFirstEnd((JSONObject) json);
		}
		synchronized (cache) {
			cache.putItem(url, text, validTime);
		}
		return json;
	}

	/**
	 * Time left until the first of the answered programmes ends: one programme, or a map of them.
	 */
	private long untilFirstEnd(JSONObject json) throws Exception {
		// Example: programmes ending 5 and 12 minutes from now give 300000 ms. An empty map leaves
		// Long.MAX_VALUE, which is returned as 0.
		long end = Long.MAX_VALUE;
		if (json.has("endDateGMT")) {
			end = Helpers.getDateFromJSON(json, "endDateGMT").getTime();
		} else {
			Iterator<String> ids = json.keys();
			while (ids.hasNext()) {
				end = Math.min(end, Helpers.getDateFromJSON(json.getJSONObject(ids.next()), "endDateGMT").getTime());
			}
		}
		return end == Long.MAX_VALUE ? 0 : end - new Date().getTime();
	}

	private static String guideName(int guideType) {
		// Any type but Utils.GUIDE_RADIO asks for the TV guide.
		return guideType == Utils.GUIDE_RADIO ? "radio" : "tv";
	}

	private static int page(Integer page) {
		// Example: null, 0 and -2 give 1; 3 stays 3.
		return page == null || page < 1 ? 1 : page;
	}

	private static String encode(String value) throws Exception {
		// A null value throws NullPointerException. Spaces become "+", as in form encoding.
		return URLEncoder.encode(value, "UTF-8");
	}
}
