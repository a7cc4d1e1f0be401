package pt.rtp.rtpplay.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.rtp.rtpplay.utils.D;

/**
 * Episode of a programme parsed from the API JSON, with its assets (the parts). Serializable, as
 * it travels inside Program between screens. Episode(true) is an ad cell of the episode grid.
 */
public class Episode implements Serializable {

	private static final String TAG = "Episode";

	/**
	 * Changing it makes Episodes serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String id, date, title, subtitle, description, number, type;
	private String asset_thumb, programRewrite, programTitle, channelName;
	/**
	 * Asset must be Serializable as well, or serializing an Episode that holds assets fails.
	 */
	private ArrayList<Asset> assets;
	private boolean isAd;

	/**
	 * Every field stays null here, assets included. The JSON constructor, by contrast, always
	 * gives a list, possibly empty.
	 */
	public Episode() { }

	/**
	 * An ad cell carries no id, texts or assets; all of them are null.
	 */
	public Episode(boolean isAd) {
		this.isAd = isAd;
	}

	/**
	 * The date is kept as display text ("05 mar 2021"), as Helpers.getDateFromJSONEpisode gives
	 * it. The type is the channel type ("tvlinear" or "radio"), as in Program.
	 */
	public Episode(JSONObject episodeData) {
		this.id 			= Helpers.getStringFromJSON(episodeData, "episode_id");
		this.date 			= Helpers.getDateFromJSONEpisode(episodeData, "episode_date");
		this.title 			= Helpers.getStringFromJSON(episodeData, "episode_title");
		this.subtitle 		= Helpers.getStringFromJSON(episodeData, "episode_subtitle");
		this.description 	= Helpers.getStringFromJSON(episodeData, "episode_description");
		this.number 		= Helpers.getStringFromJSON(episodeData, "episode_number");
		this.type 			= Helpers.getStringFromJSON(episodeData, "channel_type");
		this.asset_thumb 	= Helpers.getStringFromJSON(episodeData, "asset_thumbnail");
		this.programRewrite = Helpers.getStringFromJSON(episodeData, "program_rewrite");
		this.programTitle 	= Helpers.getStringFromJSON(episodeData, "program_title");
		this.channelName 	= Helpers.getStringFromJSON(episodeData, "channel_name");

		// The asset list is optional; without it, or on a JSONException, the assets parsed so far
		// are kept.
		this.assets = new ArrayList<Asset>();
		try {
			// A present "assets" key that is not an array throws before any asset is added,
			// leaving the list empty.
			if (episodeData.has("assets")) {
				JSONArray jsonAssets = episodeData.getJSONArray("assets");
				for (int i = 0; i < jsonAssets.length(); i++) {
					assets.add(new Asset(jsonAssets.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			D.log(TAG, e);
		}
	}

	public boolean isAd() {
		return isAd;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public String getAsset_thumb() {
		return asset_thumb;
	}

	public String getProgramRewrite() {
		return programRewrite;
	}

	public String getProgramTitle() {
		return programTitle;
	}

	public String getChannelName() {
		return channelName;
	}

	public ArrayList<Asset> getAssets() {
		return assets;
	}

	public void setAssets(ArrayList<Asset> assets) {
		this.assets = assets;
	}

	@Override
	public String toString() {
		return "Episode [id=" + id + ", date=" + date + ", title=" + title + ", number=" + number
				+ ", type=" + type + ", isAd=" + isAd + ", assets=" + assets + "]";
	}
}
