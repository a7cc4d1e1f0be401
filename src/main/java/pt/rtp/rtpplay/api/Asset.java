/*
 * Builds a Serializable media asset from one JSON object returned by the API. Flat "asset_*" and
 * URL keys are copied through Helpers, and then the nested "stream_url" and "subtitles" objects
 * are walked. From the nested stream data it keeps the standard and SMIL HTTP URLs and assembles a
 * single RTMP URL from three parts. The rest of the class is accessors plus two derived views:
 * getFormattedDuration turns the duration text into a short label, and hasSubtitles decides
 * whether an XML subtitle is present.
 */
package pt.rtp.rtpplay.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class Asset implements Serializable {
	
	/**
	 * Instance-level tag, used only when logging a JSONException from the nested parsing.
	 */
	final String TAG = "Asset";
	
	private static final long serialVersionUID = 1L;
	private String id;
	private String internal_id;
	private String duration;
	private boolean isLive;
    private String thumbnail;
	private String date;

	private String base_dir;
	private String internal_id_info;
	private String lastchanged;
	private int geoblock_info;
	private String type;
	private String episode_id;
	/**
	 * Neither constructor reads this from JSON, so it holds only what setPart stores and is 0 for
	 * parsed assets until set.
	 */
	private int part;

	private String size;
	private String path;
	private String hls_url;
	private String rights_api;
	private String downloadUrl;
    private String smilStreamUrl;
    private String stdStreamUrl;
	private String subtitleVtt;
	private String subtitleXml;
	private String rtmp;
	
	/**
	 * Leaves every field at its default, so strings are null, ints are 0 and isLive is false until
	 * setters run.
	 */
	public Asset() {}
	
	public Asset(JSONObject jsonObject) {
		
		this.id 			= Helpers.getStringFromJSON(jsonObject, "asset_id");
		this.internal_id 	= Helpers.getStringFromJSON(jsonObject, "asset_internal_id");
		this.duration 		= Helpers.getStringFromJSON(jsonObject, "asset_duration");
		// The live flag has its own key, read as an int as Channel reads "channel_live"; it is
		// true only when that field is 1.
		this.isLive 		= Helpers.getIntFromJSON(jsonObject, "asset_live") == 1;
        this.thumbnail		= Helpers.getStringFromJSON(jsonObject, "asset_thumbnail");
        this.date			= Helpers.getStringFromJSON(jsonObject, "asset_date");
        this.base_dir		= Helpers.getStringFromJSON(jsonObject, "asset_base_dir");
        this.internal_id_info	= Helpers.getStringFromJSON(jsonObject, "asset_internal_id_info");
        this.lastchanged	= Helpers.getStringFromJSON(jsonObject, "asset_lastchanged");
        this.geoblock_info	= Helpers.getIntFromJSON(jsonObject, "asset_geoblock_info");
        this.type			= Helpers.getStringFromJSON(jsonObject, "asset_type");
        this.episode_id		= Helpers.getStringFromJSON(jsonObject, "episode_id");
        this.size			= Helpers.getStringFromJSON(jsonObject, "asset_size");
        this.path			= Helpers.getStringFromJSON(jsonObject, "asset_path");
        this.hls_url		= Helpers.getStringFromJSON(jsonObject, "hls_url");
        this.downloadUrl	= Helpers.getStringFromJSON(jsonObject, "download_url");
        this.rights_api		= Helpers.getStringFromJSON(jsonObject, "rights_api");
        
        // getJSONObject throws when a present key does not hold an object. The catch logs it and
        // keeps whatever was assigned before, so a bad "stream_url" also skips the subtitle block
        // below it.
        try {
        	if(jsonObject.has("stream_url")) {
        		JSONObject stream_url = jsonObject.getJSONObject("stream_url");
        		
        		if(stream_url.has("http")) {
            		JSONObject http	= stream_url.getJSONObject("http");
            		
            		stdStreamUrl 	= Helpers.getStringFromJSON(http, "standard");
            		smilStreamUrl 	= Helpers.getStringFromJSON(http, "smil");
        		}
        		
        		if(stream_url.has("rtmp")) {
        			JSONObject rtmpJson = stream_url.getJSONObject("rtmp");
        			
        			if(rtmpJson.has("standard")) {
        				JSONObject rtmp	= rtmpJson.getJSONObject("standard");
        				
                		String streamer		= Helpers.getStringFromJSON(rtmp, "streamer");
        				String application	= Helpers.getStringFromJSON(rtmp, "application");
        				String file 		= Helpers.getStringFromJSON(rtmp, "file");

        				setRtmp("rtmp://" + streamer + "/" + application + "/_definst_/mp4:" + file);
        			}
        		}
        	}
        	
        	if(jsonObject.has("subtitles")) {
        		JSONObject subtitles = jsonObject.getJSONObject("subtitles");

        		subtitleVtt = Helpers.getStringFromJSON(subtitles, "vtt");
        		// The "ebutt" value is kept as the XML subtitle, which is the only one
        		// hasSubtitles inspects.
        		subtitleXml = Helpers.getStringFromJSON(subtitles, "ebutt");
        	}
		} catch (JSONException e) {
			D.log(TAG, e);
			
			e.printStackTrace();
		}
	}

	public int getPart() {
		return part;
	}

	public void setPart(int part) {
		this.part = part;
	}

	public String getInternal_id() {
		return internal_id;
	}

	public void setInternal_id(String internal_id) {
		this.internal_id = internal_id;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getBase_dir() {
		return base_dir;
	}

	public void setBase_dir(String base_dir) {
		this.base_dir = base_dir;
	}

	public String getInternal_id_info() {
		return internal_id_info;
	}

	public void setInternal_id_info(String internal_id_info) {
		this.internal_id_info = internal_id_info;
	}

	public String getLastchanged() {
		return lastchanged;
	}

	public void setLastchanged(String lastchanged) {
		this.lastchanged = lastchanged;
	}

	public int getGeoblock_info() {
		return geoblock_info;
	}

	public void setGeoblock_info(int geoblock_info) {
		this.geoblock_info = geoblock_info;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEpisode_id() {
		return episode_id;
	}

	public void setEpisode_id(String episode_id) {
		this.episode_id = episode_id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHls_url() {
		return hls_url;
	}

	public void setHls_url(String hls_url) {
		this.hls_url = hls_url;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getRights_api() {
		return rights_api;
	}

	public void setRights_api(String rights_api) {
		this.rights_api = rights_api;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
	/**
	 * This expects duration as "H:M..." with at least two colon-separated integers. A null or
	 * malformed duration throws. Hours show only when there are some, so "01:25:00" gives
	 * "1h25min" and "00:25:00" gives "25min".
	 */
	public String getFormattedDuration() {
		String[] durationParts = duration.split(":");
		// Integer.parseInt accepts leading zeros, so "01" parses to 1 and the label drops the
		// padding.
		int hours 	= Integer.parseInt(durationParts[0]);
		int minutes = Integer.parseInt(durationParts[1]);
		
		String hoursStr = "";
		if (hours > 0) {
			hoursStr = hours + "h";
		}

		// Seconds and any later parts are ignored, and minutes are not padded, so "02:05:59" gives
		// "2h5min".
		return hoursStr + minutes + "min";
	}
	
	@Override
	public String toString() {
		// The stream URLs, RTMP URL, subtitles, part and download URL are left out of this text.
		return "Asset [id=" + id + ", internal_id=" + internal_id
				+ ", duration=" + duration + ", isLive=" + isLive
				+ ", thumbnail=" + thumbnail + ", date=" + date
				+ ", base_dir=" + base_dir + ", internal_id_info="
				+ internal_id_info + ", lastchanged=" + lastchanged
				+ ", geoblock_info=" + geoblock_info + ", type=" + type
				+ ", episode_id=" + episode_id + ", size=" + size + ", path="
				+ path + ", hls_url=" + hls_url + ", rights_api=" + rights_api
				+ "]";
	}

    public String getStdStreamUrl() {
        return stdStreamUrl;
    }

    public void setStdStreamUrl(String stdStreamUrl) {
        this.stdStreamUrl = stdStreamUrl;
    }

    public String getSmilStreamUrl() {
        return smilStreamUrl;
    }

    public void setSmilStreamUrl(String smilStreamUrl) {
        this.smilStreamUrl = smilStreamUrl;
    }

	public String getRtmp() {
		return rtmp;
	}

	public void setRtmp(String rtmp) {
		this.rtmp = rtmp;
	}

	public String getSubtitleVtt() {
		return subtitleVtt;
	}

	public void setSubtitleVtt(String subtitleVtt) {
		this.subtitleVtt = subtitleVtt;
	}

	public String getSubtitleXml() {
		return subtitleXml;
	}

	public void setSubtitleXml(String subtitleXml) {
		this.subtitleXml = subtitleXml;
	}
	
	public boolean hasSubtitles() {
		// Logs the raw XML subtitle value on every call, including when it is null.
		D.log("SUBS", "HAS: " + subtitleXml);

		// Only the XML subtitle counts, so a VTT subtitle alone returns false. The suffix check is
		// case-sensitive, so "subs.XML" fails while "subs.xml" passes, given notEmptyString
		// accepts it.
		return Utils.notEmptyString(subtitleXml) && subtitleXml.endsWith(".xml");
	}
}
