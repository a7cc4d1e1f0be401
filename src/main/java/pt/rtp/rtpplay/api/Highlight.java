/*
 * Models a labelled group of highlighted entries and the entries themselves. A Highlight holds a
 * key, a pubKey, a label, a selected flag and a list of HighlightItems that is set from outside.
 * Each HighlightItem comes from one of three sources: a JSON object, a Program already in the app,
 * or an ad View, in which case isAd is true and only the view is kept. HighlightItem is an inner
 * class, so each one is tied to a Highlight instance.
 */
package pt.rtp.rtpplay.api;

import android.view.View;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.rtp.rtpplay.utils.D;

public class Highlight {
    String TAG = "Highlight";

    private String key;
    private String pubKey;
    private String label;
    /**
     * A plain flag set by the constructor or by setSelected; this class does not act on it.
     */
    private boolean selected;

    /**
     * Null until setItems is called; no constructor fills it.
     */
    private ArrayList<HighlightItem> items;

    public Highlight() {}

    public Highlight(String key, String pubKey, String label, boolean selected) {
        this.key = key;
        this.pubKey = pubKey;
        this.label = label;
        this.selected = selected;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<HighlightItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<HighlightItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "Highlight [key=" + key + ", label=" + label + ", selected=" + selected + ", items=" + items + "]";
    }


    ///////////////////////////////////////////
    // HighlightItem

    public class HighlightItem {
        String title;
        String description;
        String imageUrl;
        ArrayList<String> categories;
        String homepage;
        Date date;
        String programId;
        String episodeId;
        String channelId;
        String type;

        // AD
        boolean isAd = false;
        /**
         * Set only by the ad constructor; it is null for items built from JSON or from a Program.
         */
        View adView;

        /**
         * An ad item carries only its view: title, ids and the other content fields stay null, so
         * getTitle and the id getters return null for it.
         */
        public HighlightItem(View adView) {
            this.isAd = true;
            this.adView = adView;
        }

        /**
         * Missing text keys become "", a missing or unparsable date becomes the time of parsing,
         * and categories stays null without its key. An exception leaves the fields set before it,
         * and the item is still created.
         */
        public HighlightItem(JSONObject json) {
            try {
                this.title = Helpers.getStringFromJSON(json, "title");
                this.description = Helpers.getStringFromJSON(json, "description");
                this.imageUrl = Helpers.getStringFromJSON(json, "image");
                this.homepage = Helpers.getStringFromJSON(json, "homepage");
                this.date = Helpers.getDateFromJSON(json, "date");
                this.programId = Helpers.getStringFromJSON(json, "programId");
                this.episodeId = Helpers.getStringFromJSON(json, "episodeId");
                this.channelId = Helpers.getStringFromJSON(json, "channelId");
                this.type = Helpers.getStringFromJSON(json, "type");

                if (json.has("categories")) {
                    JSONArray jsonCategories = json.getJSONArray("categories");
                    this.categories = new ArrayList<String>();
                    for (int i = 0 ; i < jsonCategories.length() ; i++) {
                        this.categories.add(jsonCategories.getString(i));
                    }
                }
            } catch (Exception e) {
                D.log(TAG, e);
            }
        }

        /**
         * Maps a Program onto the same fields: info becomes the description and type is always
         * "video". homepage, date and channelId are null, where the JSON form fills them with ""
         * or a date, and episodeId is null when the program has no episode.
         */
        public HighlightItem(Program program) {
            this.title = program.getTitle();
            this.description = program.getInfo();
            this.imageUrl = program.getImage_url();
            this.homepage = null;
            this.date = null;
            this.programId = program.getId();
            this.episodeId = program.getEpisode() != null ? program.getEpisode().getId() : null;
            this.channelId = null;
            this.type = "video";
        }

        public boolean isAd() {
            return isAd;
        }

        /**
         * Lets an item be flagged or unflagged after it is built; flagging supplies no view, so
         * getView can still return null.
         */
        public void setIsAd(boolean set) {
            this.isAd = set;
        }

        public View getView() {
            return adView;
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

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public ArrayList<String> getCategories() {
            return categories;
        }

        public void setCategories(ArrayList<String> categories) {
            this.categories = categories;
        }

        public String getHomepage() {
            return homepage;
        }

        public void setHomepage(String homepage) {
            this.homepage = homepage;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getProgramId() {
            return programId;
        }

        public void setProgramId(String programId) {
            this.programId = programId;
        }

        public String getEpisodeId() {
            return episodeId;
        }

        public void setEpisodeId(String episodeId) {
            this.episodeId = episodeId;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "HighlightItem [title=" + title + ", description=" + description + ", imageUrl=" + imageUrl
                    + ", categories=" + categories + ", homepage=" + homepage + ", date=" + date + ", programId="
                    + programId + ", episodeId=" + episodeId + ", type=" + type + ", isAd=" + isAd + ", adView="
                    + adView + "]";
        }

    }

}
