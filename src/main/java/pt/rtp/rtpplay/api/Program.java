/*
 * Holds one program entry read from a flat JSON object whose keys carry prefixes such as program_,
 * channel_, episode_ and asset_. The JSON constructor splits those keys between the program's own
 * fields and nested Channel, Episode and Asset objects. Other constructors build the object empty,
 * as an ad placeholder, or from a guide entry carrying only an id. Instances are Serializable, so
 * every non-transient field, including the nested objects and the episode list, must be
 * serializable too. An optional episode list lets setEpisodeFromIndex switch which episode is
 * current.
 */
package pt.rtp.rtpplay.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

import pt.rtp.rtpplay.utils.Utils;

public class Program implements Serializable {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private Boolean isPodcast;
	private Boolean isOffline;
	private Boolean download;
	private String rewrite;
	private String title;
	private String lead;
	private String promotion;
	private String image_url;
	private String info;
	private String lastchanged;
	private String season;
	private String epg;
	private String content_type;
	private Channel channel;
	private Episode episode;
	private Asset asset;
	/**
	 * Primitive, so the no-argument and guide constructors leave it false; only Program(boolean)
	 * can set it true.
	 */
	private boolean isAd;
	/**
	 * No constructor fills this; it stays null until setEpisodes is called.
	 */
	private ArrayList<Episode> episodes;
	
	public Program() {}
	
	public Program(boolean isAd) {
		this.isAd = isAd;
	}
	
	/**
	 * Only the id is copied, turned into a String by concatenating with an empty string; every
	 * other field stays at its default.
	 */
	public Program(Guide.Prog p) {
		this.id = p.getRtpPlayProgramId() + "";
	}

	public Program(JSONObject json, String type) {

		this.id = Helpers.getStringFromJSON(json, "program_id");
		// Each of the three flags is true only when its integer field equals 1; 0, 2 or any other
		// value gives false.
		this.isPodcast = Helpers.getIntFromJSON(json, "program_podcast") == 1;
		this.isOffline = Helpers.getIntFromJSON(json, "program_offline") == 1;
		this.download = Helpers.getIntFromJSON(json, "program_download") == 1;
		this.rewrite = Helpers.getStringFromJSON(json, "program_rewrite");
		this.title = Helpers.getStringFromJSON(json, "program_title");
		this.lead = Helpers.getStringFromJSON(json, "program_lead");
		this.promotion = Helpers.getStringFromJSON(json, "program_promotion");
		this.image_url = Helpers.getStringFromJSON(json, "program_image");
		this.info = Helpers.getStringFromJSON(json, "program_info");
		this.lastchanged = Helpers.getStringFromJSON(json, "program_lastchanged");
		this.season = Helpers.getStringFromJSON(json, "program_season");
		
		// Appends the season to the title when Utils.notEmptyString accepts it. For example, title
		// "News" and season "2" become "News (2)", after which getTitle returns the combined text
		// while getSeason returns the bare season.
		if (Utils.notEmptyString(season)) {
			this.title += " (" + season + ")";
		}
		
		
		this.epg = Helpers.getStringFromJSON(json, "program_epg");
		
		// The passed-in type is only a fallback; it is overwritten below when the JSON carries a
		// channel type.
		this.content_type = type;

		this.channel = new Channel();
		this.channel.setId(Helpers.getStringFromJSON(json, "channel_id"));
		this.channel.setName(Helpers.getStringFromJSON(json, "channel_name"));
		this.channel.setType(Helpers.getStringFromJSON(json, "channel_type"));
		
		// The channel type wins when it is non-null and non-empty. Type "tv" with channel_type
		// "radio" gives "radio", while channel_type "" keeps "tv".
		this.content_type = this.channel.getType() != null && !"".equals(this.channel.getType()) ? this.channel.getType() : this.content_type;

		this.episode = new Episode();
		this.episode.setId(Helpers.getStringFromJSON(json, "episode_id"));
		this.episode.setDate(Helpers.getStringFromJSON(json, "episode_date"));
		this.episode.setTitle(Helpers.getStringFromJSON(json, "episode_title"));
		this.episode.setSubtitle(Helpers.getStringFromJSON(json, "episode_subtitle"));
		this.episode.setDescription(Helpers.getStringFromJSON(json, "episode_description"));
		this.episode.setNumber(Helpers.getStringFromJSON(json, "episode_number"));	
		
		this.asset = new Asset();
		this.asset.setId(Helpers.getStringFromJSON(json, "asset_id"));
		this.asset.setThumbnail(Helpers.getStringFromJSON(json, "asset_thumbnail"));
		
		// A program built from JSON is never marked as an ad.
		this.isAd = false;
	}
	
	public boolean isAd() {
		return this.isAd;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Boolean getIsPodcast() {
		return isPodcast;
	}

	public void setIsPodcast(Boolean isPodcast) {
		this.isPodcast = isPodcast;
	}

	public Boolean getIsOffline() {
		return isOffline;
	}

	public void setIsOffline(Boolean isOffline) {
		this.isOffline = isOffline;
	}

	public Boolean getDownload() {
		return download;
	}

	public void setDownload(Boolean download) {
		this.download = download;
	}

	public String getRewrite() {
		return rewrite;
	}

	public void setRewrite(String rewrite) {
		this.rewrite = rewrite;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLead() {
		return lead;
	}

	public void setLead(String lead) {
		this.lead = lead;
	}

	public String getPromotion() {
		return promotion;
	}

	public void setPromotion(String promotion) {
		this.promotion = promotion;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getLastchanged() {
		return lastchanged;
	}

	public void setLastchanged(String lastchanged) {
		this.lastchanged = lastchanged;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Episode getEpisode() {
		return episode;
	}

	public void setEpisode(Episode episode) {
		this.episode = episode;
	}

	public String getEpg() {
		return epg;
	}

	public void setEpg(String epg) {
		this.epg = epg;
	}

	public String getContentType() {
		return content_type;
	}

	public void setContentType(String content_type) {
		this.content_type = content_type;
	}
	

	public ArrayList<Episode> getEpisodes() {
		return episodes;
	}

	public void setEpisodes(ArrayList<Episode> episodes) {
		this.episodes = episodes;
	}
	
	/**
	 * Replaces the current episode only when index is below the list size. With three episodes,
	 * index 2 picks the last one and index 3 leaves episode unchanged. The list must be set
	 * through setEpisodes first.
	 */
	public void setEpisodeFromIndex(int index) {
		if (this.episodes.size() > index) {
			this.episode = this.episodes.get(index);
		}
	}

	/**
	 * Lists every field except isAd; the nested objects and the episode list print through their
	 * own toString.
	 */
	@Override
	public String toString() {
		return "Program [id=" + id + ", isPodcast=" + isPodcast
				+ ", isOffline=" + isOffline + ", download=" + download
				+ ", rewrite=" + rewrite + ", title=" + title + ", lead="
				+ lead + ", promotion=" + promotion + ", image_url="
				+ image_url + ", info=" + info + ", lastchanged="
				+ lastchanged + ", season=" + season + ", epg=" + epg
				+ ", channel=" + channel + ", episode=" + episode + ", asset="
				+ asset + ", content_type=" + content_type + ", episodes="
				+ episodes + "]";
	}



}
