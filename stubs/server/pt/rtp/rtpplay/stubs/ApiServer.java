package pt.rtp.rtpplay.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the broadcaster's content API, which can't be had here: a small HTTP server on
 * 127.0.0.1:8089 (where the app's R.string.api_url setting points) that computes every answer
 * from the sample catalogue in catalogue.json (stubs/data, read from the classpath). It answers
 * the paths Connector asks for, in the JSON the app's models read, plus the URLs its answers
 * carry: rights ({"rights": 1|0}), TTML subtitles, a placeholder PNG for every image and an empty
 * body for streams (the host's media player never reads them). Unknown things get a 404 with an
 * empty body. Times are written in this JVM's time zone, as Helpers.getDateFromJSON reads them.
 *
 * Paths: categories; channels/{tv|radio}/{live|ondemand}; channel/{id}; channel/rewrite/{name id};
 * programs?channel_type&channel&category&ondemand&sort={program_title|episode_date|views}&order&page;
 * search?q&type={video|audio}&page; program/{id}?order&page (with a page of its episodes);
 * program/{id}/episode/{id}; asset/{id}; highlights/{key}; epg/live/{tv|radio}[/{channel id}];
 * guide/{tv|radio}/channels; guide/{tv|radio}/{yyyy-MM-dd}; rights/{channel|asset}/{id};
 * subtitles/{asset id}.xml; img/...; stream/...
 */
public class ApiServer {

	public static final String BASE = "http://127.0.0.1:8089/";
	public static final int PAGE_SIZE = 12;

	private static HttpServer server;
	private static JSONObject data;
	private static final Map<String, JSONObject> channels = new HashMap<String, JSONObject>();
	private static final Map<String, JSONObject> programs = new HashMap<String, JSONObject>();
	private static final Map<String, JSONObject> episodes = new HashMap<String, JSONObject>();
	private static final Map<String, JSONObject> parts = new HashMap<String, JSONObject>();
	private static final Map<Object, JSONObject> owner = new HashMap<Object, JSONObject>();	// episode -> programme, part -> episode

	/**
	 * Starts the server once per JVM, on daemon threads. A port already taken is taken as the
	 * server already running (another class loader's copy, e.g. another Robolectric sandbox).
	 */
	public static synchronized void start() {
		if (server != null) return;
		try {
			final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 50);
			load();
			s.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) {
					serve(ex);
				}
			});
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ApiServer");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread inherits the daemon flag of the thread that starts it.
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (BindException e) {
			// Already served from another class loader: nothing to start.
		} catch (Exception e) {
			throw new IllegalStateException("API server replacement failed to start", e);
		}
	}

	/**
	 * Indexes the catalogue and gives every episode its parts (one of the programme's duration when
	 * it lists none) with ids "{episode id}-{n}".
	 */
	private static void load() throws Exception {
		try (InputStream in = ApiServer.class.getResourceAsStream("/catalogue.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (JSONObject ch : list(data.getJSONArray("channels"))) channels.put(ch.getString("id"), ch);
		for (JSONObject p : list(data.getJSONArray("programs"))) {
			programs.put(p.getString("id"), p);
			for (JSONObject e : list(p.getJSONArray("episodes"))) {
				episodes.put(e.getString("id"), e);
				owner.put(e, p);
				if (!e.has("parts")) e.put("parts", new JSONArray().put(new JSONObject()));
				List<JSONObject> ps = list(e.getJSONArray("parts"));
				for (int i = 0; i < ps.size(); i++) {
					JSONObject part = ps.get(i);
					part.put("id", e.getString("id") + "-" + (i + 1));
					if (!part.has("duration")) part.put("duration", p.getString("duration"));
					parts.put(part.getString("id"), part);
					owner.put(part, e);
				}
			}
		}
	}

	/////////////////////
	// Dispatch

	private static void serve(HttpExchange ex) {
		try {
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String first = path[0];
			Object answer = null;
			if (first.equals("img")) {
				send(ex, 200, "image/png", png(ex.getRequestURI().getPath().hashCode()));
				return;
			} else if (first.equals("stream")) {
				send(ex, 200, path[path.length - 1].endsWith(".mp3") ? "audio/mpeg" : "video/mp4", new byte[0]);
				return;
			} else if (first.equals("subtitles") && path.length == 2) {
				JSONObject part = parts.get(path[1].replace(".xml", ""));
				if (part != null && part.has("captions")) {
					send(ex, 200, "application/ttml+xml; charset=utf-8", ttml(part).getBytes(StandardCharsets.UTF_8));
					return;
				}
			} else if (first.equals("categories")) {
				JSONArray a = new JSONArray();
				for (JSONObject c : list(data.getJSONArray("categories")))
					a.put(new JSONObject().put("category_id", c.get("id")).put("category_name", c.get("name")));
				answer = a;
			} else if (first.equals("channels") && path.length == 3) {
				JSONArray a = new JSONArray();
				for (JSONObject ch : channelsOf(path[1]))
					if (ch.optBoolean(path[2])) a.put(channelJson(ch));
				answer = a;
			} else if (first.equals("channel") && path.length == 2) {
				answer = channels.containsKey(path[1]) ? channelJson(channels.get(path[1])) : null;
			} else if (first.equals("channel") && path.length == 3 && path[1].equals("rewrite")) {
				for (JSONObject ch : channels.values())
					if (ch.getString("rewrite").equals(path[2])) answer = channelJson(ch);
			} else if (first.equals("programs")) {
				answer = programList(q);
			} else if (first.equals("search")) {
				answer = search(q);
			} else if (first.equals("program") && path.length == 2 && programs.containsKey(path[1])) {
				answer = programWithEpisodes(programs.get(path[1]), q);
			} else if (first.equals("program") && path.length == 4 && path[2].equals("episode") && episodes.containsKey(path[3])) {
				JSONObject e = episodes.get(path[3]);
				if (owner.get(e).getString("id").equals(path[1])) answer = episodeJson(e, true);
			} else if (first.equals("asset") && path.length == 2 && parts.containsKey(path[1])) {
				answer = assetJson(parts.get(path[1]));
			} else if (first.equals("highlights") && path.length == 2 && data.getJSONObject("highlights").has(path[1])) {
				answer = highlights(path[1]);
			} else if (first.equals("epg") && path.length >= 3 && path[1].equals("live")) {
				answer = live(path[2], path.length == 4 ? path[3] : null);
			} else if (first.equals("guide") && path.length == 3) {
				answer = path[2].equals("channels") ? guideChannels(path[1]) : guide(path[1], path[2]);
			} else if (first.equals("rights") && path.length == 3) {
				JSONObject o = path[1].equals("channel") ? channels.get(path[2]) : parts.get(path[2]);
				if (o != null) answer = new JSONObject().put("rights", o.optBoolean("rights", true) ? 1 : 0);
			}
			if (answer == null) send(ex, 404, "application/json", new byte[0]);
			else send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try { send(ex, 500, "text/plain", new byte[0]); } catch (Exception ignored) { }
		}
	}

	/////////////////////
	// Channels and programmes

	/** Channels of "tv" or "radio", in list order. */
	private static List<JSONObject> channelsOf(String type) throws Exception {
		String channelType = type.equals("radio") ? "radio" : "tvlinear";
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject ch : list(data.getJSONArray("channels")))
			if (ch.getString("type").equals(channelType)) r.add(ch);
		r.sort(Comparator.comparingInt(ch -> ch.optInt("order")));
		return r;
	}

	private static JSONObject channelJson(JSONObject ch) throws Exception {
		String id = ch.getString("id");
		JSONObject json = new JSONObject()
				.put("channel_id", id)
				.put("channel_name", ch.get("name"))
				.put("channel_summary", ch.get("summary"))
				.put("channel_image", BASE + "img/channel/" + id + ".png")
				.put("channel_type", ch.get("type"))
				.put("channel_homepage", "http://www.tvplay.example/direto/" + ch.get("rewrite"))
				.put("channel_list_order", ch.get("order"))
				.put("channel_live", ch.optBoolean("live") ? 1 : 0)
				.put("channel_ondemand", ch.optBoolean("ondemand") ? 1 : 0)
				.put("rights_api", BASE + "rights/channel/" + id);
		if (ch.optBoolean("live")) {
			String stream = BASE + "stream/" + id + (ch.getString("type").equals("radio") ? ".mp3" : ".mp4");
			json.put("hls_url", stream).put("stream_url", new JSONObject()
					.put("http", new JSONObject().put("standard", stream))
					.put("rtsp", new JSONObject().put("standard", stream)));
		}
		return json;
	}

	private static String media(JSONObject p) throws Exception {
		return channels.get(p.getString("channel")).getString("type").equals("radio") ? "audio" : "video";
	}

	/** A programme's episodes, the latest first. */
	private static List<JSONObject> episodesOf(JSONObject p) throws Exception {
		List<JSONObject> r = list(p.getJSONArray("episodes"));
		r.sort(Comparator.comparing((JSONObject e) -> e.optString("date")).reversed());
		return r;
	}

	private static String latestDate(JSONObject p) {
		String latest = "";
		JSONArray a = p.optJSONArray("episodes");
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i).optString("date").compareTo(latest) > 0) latest = a.optJSONObject(i).optString("date");
		return latest;
	}

	/** The flat programme record with its latest episode, as Program reads it. */
	private static JSONObject programJson(JSONObject p) throws Exception {
		JSONObject ch = channels.get(p.getString("channel"));
		JSONObject latest = episodesOf(p).get(0);
		JSONObject json = new JSONObject()
				.put("program_id", p.get("id"))
				.put("program_title", p.get("title"))
				.put("program_lead", p.get("lead"))
				.put("program_promotion", p.get("lead"))
				.put("program_image", BASE + "img/program/" + p.get("id") + ".png")
				.put("program_rewrite", slug(p.getString("title")))
				.put("program_season", p.optString("season"))
				.put("program_podcast", media(p).equals("audio") ? 1 : 0)
				.put("category_id", p.get("category"))
				.put("channel_id", ch.get("id"))
				.put("channel_name", ch.get("name"))
				.put("channel_type", ch.get("type"));
		JSONObject episode = episodeJson(latest, false);
		for (String key : new String[] {"episode_id", "episode_date", "episode_title", "episode_description", "episode_number"})
			json.put(key, episode.get(key));
		JSONObject first = list(latest.getJSONArray("parts")).get(0);
		return json.put("asset_id", first.get("id")).put("asset_thumbnail", BASE + "img/asset/" + first.get("id") + ".png");
	}

	/** The episode record, as Episode reads it, with its assets when asked. */
	private static JSONObject episodeJson(JSONObject e, boolean withAssets) throws Exception {
		JSONObject p = owner.get(e);
		JSONObject ch = channels.get(p.getString("channel"));
		JSONObject json = new JSONObject()
				.put("episode_id", e.get("id"))
				.put("episode_date", e.get("date"))
				.put("episode_title", e.optString("title"))
				.put("episode_description", e.optString("desc"))
				.put("episode_number", String.valueOf(e.get("n")))
				.put("program_id", p.get("id"))
				.put("program_title", p.get("title"))
				.put("program_rewrite", slug(p.getString("title")))
				.put("channel_id", ch.get("id"))
				.put("channel_name", ch.get("name"))
				.put("channel_type", ch.get("type"))
				.put("asset_thumbnail", BASE + "img/asset/" + e.get("id") + "-1.png");
		if (withAssets) {
			JSONArray assets = new JSONArray();
			for (JSONObject part : list(e.getJSONArray("parts"))) assets.put(assetJson(part));
			json.put("assets", assets);
		}
		return json;
	}

	/** The asset record, as Asset reads it: video assets stream from hls_url, audio ones from download_url. */
	private static JSONObject assetJson(JSONObject part) throws Exception {
		JSONObject e = owner.get(part);
		String id = part.getString("id");
		boolean audio = media(owner.get(e)).equals("audio");
		String stream = BASE + "stream/" + id + (audio ? ".mp3" : ".mp4");
		JSONObject json = new JSONObject()
				.put("asset_id", id)
				.put("asset_duration", part.get("duration"))
				.put("asset_thumbnail", BASE + "img/asset/" + id + ".png")
				.put("asset_date", e.get("date"))
				.put("asset_type", audio ? "audio" : "video")
				.put("episode_id", e.get("id"))
				.put(audio ? "download_url" : "hls_url", stream)
				.put("stream_url", new JSONObject().put("http", new JSONObject().put("standard", stream)))
				.put("rights_api", BASE + "rights/asset/" + id);
		if (part.has("captions"))
			json.put("subtitles", new JSONObject().put("ebutt", BASE + "subtitles/" + id + ".xml"));
		return json;
	}

	/**
	 * Programmes filtered by channel type, channel, category and on-demand channel, ordered by
	 * title, latest episode date or views, one page of them.
	 */
	private static JSONArray programList(Map<String, String> q) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject p : list(data.getJSONArray("programs"))) {
			JSONObject ch = channels.get(p.getString("channel"));
			if (q.containsKey("channel_type") && !ch.getString("type").equals(q.get("channel_type"))) continue;
			if (q.containsKey("channel") && !ch.getString("id").equals(q.get("channel"))) continue;
			if (q.containsKey("category") && !p.getString("category").equals(q.get("category"))) continue;
			if ("1".equals(q.get("ondemand")) && !ch.optBoolean("ondemand")) continue;
			r.add(p);
		}
		String sort = q.containsKey("sort") ? q.get("sort") : "episode_date";
		Comparator<JSONObject> c;
		if (sort.equals("program_title")) c = byTitle();
		else if (sort.equals("views")) c = Comparator.comparingInt((JSONObject p) -> p.optInt("views"));
		else c = Comparator.comparing(ApiServer::latestDate);
		r.sort("asc".equals(q.get("order")) ? c : c.reversed());
		return page(r, q, false);
	}

	/** Programmes whose title holds the query (case and accents aside), of one media type if asked, A-Z. */
	private static JSONArray search(Map<String, String> q) throws Exception {
		String text = plain(q.containsKey("q") ? q.get("q") : "");
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject p : list(data.getJSONArray("programs"))) {
			if (q.containsKey("type") && !media(p).equals(q.get("type"))) continue;
			if (!text.isEmpty() && plain(p.getString("title")).contains(text)) r.add(p);
		}
		r.sort(byTitle());
		return page(r, q, false);
	}

	private static JSONObject programWithEpisodes(JSONObject p, Map<String, String> q) throws Exception {
		List<JSONObject> r = episodesOf(p);
		if ("asc".equals(q.get("order"))) Collections.reverse(r);
		return programJson(p).put("episodes", page(r, q, true));
	}

	/** One page of programme or episode records. */
	private static JSONArray page(List<JSONObject> items, Map<String, String> q, boolean episodeItems) throws Exception {
		int page = Math.max(1, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1);
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++)
			a.put(episodeItems ? episodeJson(items.get(i), true) : programJson(items.get(i)));
		return a;
	}

	/////////////////////
	// Highlights

	/** A section's items, built from the programme, episode or channel (name id) each one names. */
	private static JSONArray highlights(String key) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject ref : list(data.getJSONObject("highlights").getJSONArray(key))) {
			JSONObject item = new JSONObject();
			if (ref.has("channel")) {
				JSONObject ch = null;
				for (JSONObject c : channels.values()) if (c.getString("rewrite").equals(ref.getString("channel"))) ch = c;
				JSONObject now = live(ch.getString("type").equals("radio") ? "radio" : "tv", ch.getString("id"));
				item.put("type", ch.getString("type").equals("radio") ? "live-radio" : "live-tv")
						.put("title", ch.get("name"))
						.put("description", now != null ? now.get("title") : ch.get("summary"))
						.put("image", BASE + "img/channel/" + ch.get("id") + ".png")
						.put("homepage", channelJson(ch).get("channel_homepage"))
						.put("date", stamp(new Date()))
						.put("channelId", ch.get("rewrite"));
			} else {
				JSONObject e = ref.has("episode") ? episodes.get(ref.getString("episode")) : null;
				JSONObject p = e != null ? owner.get(e) : programs.get(ref.getString("program"));
				JSONObject shown = e != null ? e : episodesOf(p).get(0);
				item.put("type", media(p))
						.put("title", p.get("title"))
						.put("description", e != null ? "Ep. " + e.get("n") + (e.has("title") ? " - " + e.get("title") : "") : p.get("lead"))
						.put("image", e != null ? BASE + "img/asset/" + e.get("id") + "-1.png" : BASE + "img/program/" + p.get("id") + ".png")
						.put("date", shown.getString("date") + "T00:00:00.0")
						.put("programId", p.get("id"))
						.put("categories", new JSONArray().put(categoryName(p.getString("category"))));
				if (e != null) item.put("episodeId", e.get("id"));
			}
			a.put(item);
		}
		return a;
	}

	private static String categoryName(String id) throws Exception {
		for (JSONObject c : list(data.getJSONArray("categories")))
			if (c.getString("id").equals(id)) return c.getString("name");
		return "";
	}

	/////////////////////
	// Schedules: live programme and guide

	/**
	 * The channel's daily schedule placed on the days around [from, to), keeping the entries on air
	 * within it. An entry ends where the next one starts; the last runs to the next day's first.
	 */
	private static List<JSONObject> airing(JSONObject ch, Date from, Date to) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		List<JSONObject> schedule = ch.has("schedule") ? list(ch.getJSONArray("schedule")) : new ArrayList<JSONObject>();
		for (Date day = addDays(midnight(from), -1); day.before(to); day = addDays(day, 1)) {
			for (int i = 0; i < schedule.size(); i++) {
				Date start = at(day, schedule.get(i).getString("at"));
				Date end = i + 1 < schedule.size() ? at(day, schedule.get(i + 1).getString("at"))
						: at(addDays(day, 1), schedule.get(0).getString("at"));
				if (end.after(from) && start.before(to)) r.add(programme(ch, schedule.get(i), start, end));
			}
		}
		return r;
	}

	/**
	 * A programme of the guide, as Guide.Prog and EPG read it. A linked programme takes its title,
	 * lead and image from the catalogue; once it has started, its latest episode is the one to watch.
	 */
	private static JSONObject programme(JSONObject ch, JSONObject entry, Date start, Date end) throws Exception {
		JSONObject p = entry.has("program") ? programs.get(entry.getString("program")) : null;
		JSONObject json = new JSONObject()
				.put("epgId", ch.get("id") + "-" + new SimpleDateFormat("yyyyMMddHHmm").format(start))
				.put("rtpPlayProgramId", p != null ? p.get("id") : "")
				.put("rtpPlayEpisodeId", p != null && !start.after(new Date()) ? episodesOf(p).get(0).get("id") : "")
				.put("duration", (end.getTime() - start.getTime()) / 1000)
				.put("title", p != null ? p.get("title") : entry.get("title"))
				.put("description", p != null ? p.get("lead") : entry.optString("desc"))
				.put("startDateGMT", stamp(start))
				.put("endDateGMT", stamp(end))
				.put("image", BASE + (p != null ? "img/program/" + p.get("id") : "img/channel/" + ch.get("id")) + ".png");
		if (p != null) json.put("categories", new JSONArray().put(categoryName(p.getString("category"))));
		return json;
	}

	/** The programme on air now on one live channel, or a map of them by channel id. */
	private static JSONObject live(String type, String channelId) throws Exception {
		Date now = new Date();
		JSONObject map = new JSONObject();
		for (JSONObject ch : channelsOf(type)) {
			List<JSONObject> on = airing(ch, now, new Date(now.getTime() + 1));
			if (!ch.optBoolean("live") || on.isEmpty()) continue;
			if (ch.getString("id").equals(channelId)) return on.get(0);
			map.put(ch.getString("id"), on.get(0));
		}
		return channelId == null ? map : null;
	}

	private static JSONArray guideChannels(String type) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject ch : channelsOf(type))
			if (ch.has("schedule")) a.put(new JSONObject().put("id", ch.get("id")).put("name", ch.get("name")));
		return a;
	}

	/**
	 * The guide of a day, over the window Guide draws: 05:30 to 07:00 the next day for TV, 00:00 to
	 * 00:30 the next day for radio.
	 */
	private static JSONArray guide(String type, String day) throws Exception {
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse(day);
		boolean tv = !type.equals("radio");
		Date from = at(date, tv ? "05:30" : "00:00"), to = at(addDays(date, 1), tv ? "07:00" : "00:30");
		JSONArray a = new JSONArray();
		for (JSONObject ch : channelsOf(type)) {
			if (!ch.has("schedule")) continue;
			JSONArray programming = new JSONArray();
			for (JSONObject prog : airing(ch, from, to)) programming.put(prog);
			a.put(new JSONObject()
					.put("channel", ch.get("rewrite"))
					.put("channelTitle", ch.get("name"))
					.put("channel_playId", ch.get("id"))
					.put("logo", BASE + "img/channel/" + ch.get("id") + ".png")
					.put("programming", programming));
		}
		return a;
	}

	/////////////////////
	// Subtitles and images

	/** The part's captions as a TTML document; line breaks become <br/>. */
	private static String ttml(JSONObject part) throws Exception {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"pt\">\n<body>\n<div>\n");
		JSONArray captions = part.getJSONArray("captions");
		for (int i = 0; i < captions.length(); i++) {
			JSONArray c = captions.getJSONArray(i);
			String text = c.getString(2).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
			s.append("<p begin=\"").append(c.getString(0)).append("\" end=\"").append(c.getString(1)).append("\">")
					.append(text).append("</p>\n");
		}
		return s.append("</div>\n</body>\n</tt>\n").toString();
	}

	/** A 160x90 PNG of one colour picked by the seed. */
	private static byte[] png(int seed) throws Exception {
		int w = 160, h = 90;
		byte[] rgb = {(byte) (64 + (seed & 127)), (byte) (64 + (seed >> 8 & 127)), (byte) (64 + (seed >> 16 & 127))};
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (1 + 3 * w);
			raw[i] = x == 0 ? 0 : rgb[(x - 1) % 3];	// each row: filter type 0, then the pixels
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.writeInt(body.length);
		out.write(t);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}

	/////////////////////
	// Helpers

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		return q;
	}

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) r.add(a.getJSONObject(i));
		return r;
	}

	private static Comparator<JSONObject> byTitle() {
		final Collator collator = Collator.getInstance(new Locale("pt", "PT"));
		return (a, b) -> collator.compare(a.optString("title"), b.optString("title"));
	}

	/** Lower case without accents, for searching. */
	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static String slug(String title) {
		return plain(title).replaceAll("[^a-z0-9]+", "-");
	}

	private static String stamp(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S").format(d);
	}

	private static Date midnight(Date d) {
		return at(d, "00:00");
	}

	/** The day of d at the time "HH:mm". */
	private static Date at(Date d, String time) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static Date addDays(Date d, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, n);
		return c.getTime();
	}
}
