/*
 * Turns a JSON programme guide into a tree of channels, each holding days, each holding
 * programmes, and records when the parse happened so callers can tell whether it is over an hour
 * old. The constructor reads the interval dates and walks the "guides" array into Channel objects.
 * Each Channel walks its own "guides" array into Day objects, and each Day walks "program" into
 * Prog objects. The nested types are inner classes, so they are built only through an OldGuide
 * instance and share its TAG. Each level catches its own exceptions, so a bad entry cuts short
 * only the level it sits in.
 */
package pt.rtp.rtpplay.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.rtp.rtpplay.utils.D;

public class OldGuide {

	/**
	 * Passed with every caught exception, including those from the inner Channel, Day and Prog
	 * constructors, which read this outer field.
	 */
	final String TAG = "Guide";
	
	/**
	 * Left null when the JSON has no "guides" key, or when parsing fails before the list is
	 * created.
	 */
	ArrayList<Channel> channels;
	/**
	 * Read from the "intervals" object; all three stay null if that key is absent.
	 */
	Date lower, higher, today;
	/**
	 * Wall-clock milliseconds taken at the end of construction; isOutdated measures age from here.
	 */
	long timestamp;
	/**
	 * One hour in milliseconds: 60,000 ms per minute times 60 gives 3,600,000.
	 */
	private final int MAX_TIME = 60000 * 60;
	
	public OldGuide(JSONObject json) {
		// An exception aborts the rest of this block, keeping the channels already added and
		// dropping the rest, but the object is still constructed.
		try {
			
			if (json.has("intervals")) {
				JSONObject intervals = json.getJSONObject("intervals");
				lower = Helpers.getDateFromJSON(intervals, "lowerGMT");
				higher = Helpers.getDateFromJSON(intervals, "higherGMT");
				today = Helpers.getDateFromJSON(intervals, "todayGMT");
			}

			if (json.has("guides")) {
				channels = new ArrayList<Channel>();
				
				JSONArray array = json.getJSONArray("guides");
				
				for (int i = 0; i < array.length(); ++i) {
					channels.add(new Channel(array.getJSONObject(i)));
				}
			}	
		} catch (Exception e) {
			D.log(TAG, e);
			e.printStackTrace();
		}
		
		// Set outside the try so that a guide which failed to parse still gets a timestamp and
		// ages out like any other.
		timestamp = new Date().getTime();
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * True once more than MAX_TIME has passed since construction. For a guide built at time t this
	 * turns true at t + 3,600,001 ms, so a guide exactly one hour old is still fresh.
	 */
	public boolean isOutdated() {
		return timestamp < Calendar.getInstance().getTimeInMillis() - MAX_TIME;
	}
	
	public ArrayList<Channel> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
	}

	public Date getLower() {
		return lower;
	}

	public void setLower(Date lower) {
		this.lower = lower;
	}

	public Date getHigher() {
		return higher;
	}

	public void setHigher(Date higher) {
		this.higher = higher;
	}

	public Date getToday() {
		return today;
	}

	public void setToday(Date today) {
		this.today = today;
	}

	public class Channel {
		String channel, channelTitle;
		ArrayList<Day> days;

		/**
		 * Same pattern as the outer constructor: a failure stops reading this channel, leaving
		 * days partly filled or null, and the exception is not passed on.
		 */
		public Channel(JSONObject json) {
			try {
				channel = Helpers.getStringFromJSON(json, "channel");
				channelTitle = Helpers.getStringFromJSON(json, "channelTitle");

				if (json.has("guides")) {
					days = new ArrayList<Day>();

					JSONArray array = json.getJSONArray("guides");

					for (int i = 0; i < array.length(); ++i) {
						days.add(new Day(array.getJSONObject(i)));
					}
				}
			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
		}

		public String getChannel() {
			return channel;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}

		public String getChannelTitle() {
			return channelTitle;
		}

		public void setChannelTitle(String channelTitle) {
			this.channelTitle = channelTitle;
		}

		public ArrayList<Day> getDays() {
			return days;
		}

		public void setDays(ArrayList<Day> days) {
			this.days = days;
		}
		
		/**
		 * Returns the first day whose dayIndex, as read from JSON, equals index, or null when none
		 * matches; index is not a list position.
		 */
		public Day getDayByIndex(int index) {
			for (Day d : days) {
				if (index == d.getDayIndex())
					return d;
			}
			
			return null;
		}

		@Override
		public String toString() {
			return "Channel [channel=" + channel + ", channelTitle="
					+ channelTitle + ", days=" + days + "]";
		}
	}

	public class Day {
		private int dayIndex;
		private ArrayList<Prog> programs;

		/**
		 * If reading "dayIndex" throws, dayIndex keeps the int default 0, so getDayByIndex(0)
		 * would match this day.
		 */
		public Day(JSONObject json) {
			try {
				dayIndex = Helpers.getIntFromJSON(json, "dayIndex");

				if (json.has("program")) {
					programs = new ArrayList<Prog>();
					JSONArray array = json.getJSONArray("program");

					for (int i = 0; i < array.length(); ++i) {
						programs.add(new Prog(array.getJSONObject(i)));
					}
				}
			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
		}

		public int getDayIndex() {
			return dayIndex;
		}

		public void setDayIndex(int dayIndex) {
			this.dayIndex = dayIndex;
		}

		public ArrayList<Prog> getPrograms() {
			return programs;
		}

		public void setPrograms(ArrayList<Prog> programs) {
			this.programs = programs;
		}

		@Override
		public String toString() {
			return "Day [dayIndex=" + dayIndex + ", programs=" + programs + "]";
		}
	}

	public class Prog {
		String epgId, rtpPlayId, title, description, image;
		Date startDate, endDate;
		ArrayList<String> categories;
		int duration;

		/**
		 * Fields are read in order; an exception partway leaves the remaining fields at null or 0,
		 * yet the Prog is still added to its day.
		 */
		public Prog(JSONObject json) {
			try {
				epgId = Helpers.getStringFromJSON(json, "epgId");
				rtpPlayId = Helpers.getStringFromJSON(json, "rtpPlayId");
				duration = Helpers.getIntFromJSON(json, "duration");
				title = Helpers.getStringFromJSON(json, "title");
				description = Helpers.getStringFromJSON(json, "description");
				startDate = Helpers.getDateFromJSON(json, "startDateGMT");
				endDate = Helpers.getDateFromJSON(json, "endDateGMT");
				image = Helpers.getStringFromJSON(json, "image");
				
				// categories stays null, not empty, when the key is absent.
				if (json.has("categories")) {
					JSONArray cats = json.getJSONArray("categories");
					categories = new ArrayList<String>();

					for (int i = 0; i < cats.length(); ++i) {
						categories.add(cats.getString(i));
					}
				}
			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
		}

		public String getEpgId() {
			return epgId;
		}

		public void setEpgId(String epgId) {
			this.epgId = epgId;
		}

		/**
		 * Maps the literal text "null" and the empty string both to null, giving callers one
		 * marker for no id.
		 */
		public String getRtpPlayId() {
			return rtpPlayId.equals("null") || rtpPlayId.equals("") ? null : rtpPlayId;
		}

		public void setRtpPlayId(String rtpPlayId) {
			this.rtpPlayId = rtpPlayId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public ArrayList<String> getCategories() {
			return categories;
		}

		public void setCategories(ArrayList<String> categories) {
			this.categories = categories;
		}
		
		
		public Date getEndDate() {
			return endDate;
		}

		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		@Override
		public String toString() {
			return "Prog [epgId=" + epgId + ", rtpPlayId=" + rtpPlayId
					+ ", title=" + title + ", description=" + description
					+ ", startDate=" + startDate + ", image=" + image
					+ ", categories=" + categories + ", endDate=" + endDate
					+ ", duration=" + duration + "]";
		}
	}
	@Override
	public String toString() {
		return "Guide [channels=" + channels + ", lower=" + lower + ", higher="
				+ higher + ", today=" + today + "]";
	}
 
	/**
	 * Matches on channelTitle with case-sensitive equals, not on the channel field, and returns
	 * the first hit or null.
	 */
	public Channel getChannelByName(String name) {
		for (Channel c : channels) {
			if (c.getChannelTitle().equals(name))
				return c;
		}
		
		return null;
	}
	
	
}
