/*
 * Turns a JSON array of channels, each with its programme listing, into Channel and Prog objects
 * and records the span of time the guide covers. The constructor parses the channels in order,
 * stamps the build time and derives lower and higher bounds from the selected date, with hours
 * that depend on type. isOutdated compares the build time against a one-hour limit, and
 * getChannelByName looks a channel up by its title. Channel and Prog are inner classes, so every
 * instance is tied to the Guide that built it and logs under that Guide's tag.
 */
package pt.rtp.rtpplay.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class Guide {
    final String TAG = "Guide";

    ArrayList<Channel> channels;
    Date selectedDate;
    Date lower;
    Date higher;
    Date today;

    /**
     * 3,600,000 ms; a guide older than this counts as outdated.
     */
    private final int MAX_TIME = 60 * 60 * 1000; // 1 hora
    /**
     * Build time in ms since the epoch, set once by the parsing constructor; the empty constructor
     * leaves it 0, so a guide made that way always reports outdated.
     */
    long timestamp;
    /**
     * Compared with Utils.GUIDE_TV to pick the window hours in setLower and setHigher.
     */
    int type;

    public Guide() {}

    public Guide(JSONArray json, Date selectedDate, int type) {
        D.log(TAG, "JSON: " + json.length());
        D.log(TAG, "DATE: " + selectedDate.toLocaleString());

        // type has to be set before setLower and setHigher run below, since both read it to choose
        // their hours.
        this.type = type;

        // An exception while reading the array ends the loop; the guide keeps the channels added
        // before it and is still built.
        try {
            channels = new ArrayList<Channel>();
            for(int i = 0 ; i < json.length() ; i++) {
                JSONObject jsonChannel = json.getJSONObject(i);
                channels.add(new Channel(jsonChannel));
            }
        } catch (Exception e) {
            D.log(TAG, e);
            e.printStackTrace();
        }

        // Taken after parsing, so the one-hour age in isOutdated counts from when the data was
        // ready.
        timestamp = new Date().getTime();

        this.selectedDate = selectedDate;
        setLower(selectedDate);
        setHigher(selectedDate);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isOutdated() {
        // True once more than MAX_TIME has passed since timestamp: a guide built at 10:00:00 is
        // outdated from just after 11:00:00.
        return timestamp < Calendar.getInstance().getTimeInMillis() - MAX_TIME;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
    }

    public Date getLower() {
        D.log(TAG, lower.toString());
        return lower;
    }

    /**
     * Keeps the day of date and sets the clock to 05:30:00 for TV guides and 00:00:00 otherwise,
     * using a calendar with a Portuguese locale and the default time zone.
     */
    public void setLower(Date date) {
        Calendar cal = Calendar.getInstance(new Locale("pt", "PT"));
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, this.type == Utils.GUIDE_TV ? 5:0);
        cal.set(Calendar.MINUTE, this.type == Utils.GUIDE_TV ? 30:0);
        cal.set(Calendar.SECOND, 0);
        this.lower = cal.getTime();
    }

    public Date getHigher() {
        D.log(TAG, higher.toString());
        return higher;
    }

    /**
     * Moves to the next day, then sets 07:00:00 for TV guides or 00:30:00 otherwise, so a TV
     * window normally runs 25.5 hours (05:30 to 07:00 next day) and any other 24.5 hours.
     */
    public void setHigher(Date date) {
        Calendar cal = Calendar.getInstance(new Locale("pt", "PT"));
        cal.setTime(date);
        // The lenient calendar carries an overflowing day into the next month, so the last day of
        // a month becomes the first of the following one.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
        cal.set(Calendar.HOUR_OF_DAY, this.type == Utils.GUIDE_TV ? 7:0);
        cal.set(Calendar.MINUTE, this.type == Utils.GUIDE_TV ? 0:30);
        cal.set(Calendar.SECOND, 0);
        this.higher = cal.getTime();
    }

    /**
     * Exact, case-sensitive match on the title; the first matching channel wins, and null means no
     * channel matched.
     */
    public Channel getChannelByName(String channelName) {
        for (Channel c:channels) {
            if (c.getChannelTitle().equals(channelName)) return c;
        }
        return null;
    }

    @Override
    public String toString() {
        return "Guide [channels=" + channels + "]";
    }


    ////////////////////
    // Inner Classes

    public class Channel {

        String channel;
        String channelTitle;
        String channelPlayId;
        String logo;

        /**
         * Stays null when the channel JSON has no programming key, and is an empty list when that
         * array is empty.
         */
        ArrayList<Prog> programs;

        /**
         * Each text field is "" when its key is missing or null in the JSON. If a programme entry
         * cannot be read, the catch ends the loop and the channel keeps what was read before it.
         */
        public Channel(JSONObject json) {
            try {
                this.channel = Helpers.getStringFromJSON(json, "channel");
                this.channelTitle = Helpers.getStringFromJSON(json, "channelTitle");
                this.channelPlayId = Helpers.getStringFromJSON(json, "channel_playId");
                this.logo = Helpers.getStringFromJSON(json, "logo");

                if (json.has("programming")) {
                    this.programs = new ArrayList<Prog>();
                    JSONArray jsonPrograms = json.getJSONArray("programming");
                    for (int i = 0 ; i < jsonPrograms.length() ; i++) {
                        this.programs.add(new Prog(jsonPrograms.getJSONObject(i)));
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

        public String getChannelPlayId() {
            return channelPlayId;
        }

        public void setChannelPlayId(String channelPlayId) {
            this.channelPlayId = channelPlayId;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public ArrayList<Prog> getPrograms() {
            return programs;
        }

        @Override
        public String toString() {
            return "Channel [channel=" + channel + ", channelTitle=" + channelTitle + ", channelPlayId="
                    + channelPlayId + ", programs=" + programs + "]";
        }

    }


    public class Prog {

        String epgId;
        String rtpPlayProgramId;
        String rtpPlayEpisodeId;
        String title;
        String description;
        Date startDate;
        Date endDate;
        int duration;
        String image;
        ArrayList<String> categories;


        /**
         * Builds a programme from its ids alone; the other fields stay null and duration stays 0.
         */
        public Prog(String program_playId, String episode_playId){
            this.rtpPlayEpisodeId = episode_playId;
            this.rtpPlayProgramId = program_playId;
        }

        /**
         * Missing text keys give "", a missing duration gives -1, and missing or unreadable dates
         * give the time of parsing, following the Helpers defaults.
         */
        public Prog(JSONObject json) {
            try {
                this.epgId  = Helpers.getStringFromJSON(json, "epgId");
                this.rtpPlayProgramId = Helpers.getStringFromJSON(json, "rtpPlayProgramId");
                this.rtpPlayEpisodeId = Helpers.getStringFromJSON(json, "rtpPlayEpisodeId");
                this.duration = Helpers.getIntFromJSON(json, "duration");
                this.title = Helpers.getStringFromJSON(json, "title");
                this.description = Helpers.getStringFromJSON(json, "description");
                this.startDate = Helpers.getDateFromJSON(json, "startDateGMT");
                this.endDate = Helpers.getDateFromJSON(json, "endDateGMT");
                this.image = Helpers.getStringFromJSON(json, "image");
                // categories stays null when the key is absent.
                if (json.has("categories")) {
                    JSONArray jsonCategories = json.getJSONArray("categories");
                    this.categories = new ArrayList<String>();
                    for (int i = 0 ; i < jsonCategories.length() ; i++) {
                        this.categories.add(jsonCategories.getString(i));
                    }
                }
            } catch (Exception e){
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

        public String getRtpPlayProgramId() {
            // Turns both "" and the text "null" into null, so callers test only for null; a
            // program id that was missing from the JSON is read back as null.
            return (rtpPlayProgramId.equals("null") || rtpPlayProgramId.equals("")) ? null : rtpPlayProgramId;
        }

        public void setRtpPlayProgramId(String rtpPlayId) {
            this.rtpPlayProgramId = rtpPlayId;
        }

        public String getRtpPlayEpisodeId() {
            // Same mapping as getRtpPlayProgramId, applied to the episode id.
            return (rtpPlayEpisodeId.equals("null") || rtpPlayEpisodeId.equals("")) ? null : rtpPlayEpisodeId;
        }

        public void setRtpPlayEpisodeId(String rtpPlayEpisodeId) {
            this.rtpPlayEpisodeId = rtpPlayEpisodeId;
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
            return "Prog [epgId=" + epgId + ", rtpPlayId=" + rtpPlayProgramId + ", title=" + title + ", description="
                    + description + ", startDate=" + startDate + ", image=" + image + ", categories=" + categories
                    + ", endDate=" + endDate + ", duration=" + duration + "]";
        }


    }

}
