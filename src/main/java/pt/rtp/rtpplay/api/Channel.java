/*
 * Holds one broadcast channel, built in one of three ways: from a full channel JSON object, from a
 * guide entry that supplies only "id" and "name", or from a bare identifier that also sets the
 * rewrite flag. The full constructor reads flat fields through Helpers and then the nested
 * "stream_url" object for the HTTP standard, SMIL and RTSP URLs. Channels sort by their list order
 * through compareTo. The selected field is UI state that no constructor sets.
 */
package pt.rtp.rtpplay.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import pt.rtp.rtpplay.utils.D;

public class Channel implements Comparable<Channel>, Serializable {
	
	final String TAG = "Channel";
	
	private static final long serialVersionUID = 1L;
	
	private String id, name, summary, imageUrl, type, homepageUrl;
	private int order;
	/**
	 * These are boxed, so they stay null for channels made by the other constructors, and unboxing
	 * getIsLive or getIsOndemand on such a channel throws NullPointerException.
	 */
	private Boolean isLive, isOndemand;
	private String hls_url, rights_api;
	/**
	 * This is true only through the identifier constructor. No setter exists, so JSON-built
	 * channels keep false.
	 */
	private boolean rewrite;

	private boolean selected;

	private String stdStreamUrl;
	private String smilStreamUrl;
	private String rtspUrl;
	
	public Channel() { }
	
	public Channel(String nameId) {
		this.id 		= nameId;
		this.rewrite 	= true;
	}

	public Channel(JSONObject channelData) {
		this.id 			= Helpers.getStringFromJSON(channelData, "channel_id");
		this.name 			= Helpers.getStringFromJSON(channelData, "channel_name");
		this.summary 		= Helpers.getStringFromJSON(channelData, "channel_summary");
		this.imageUrl 		= Helpers.getStringFromJSON(channelData, "channel_image");
		this.type 			= Helpers.getStringFromJSON(channelData, "channel_type");
		this.homepageUrl 	= Helpers.getStringFromJSON(channelData, "channel_homepage");
		this.order			= Helpers.getIntFromJSON(channelData, "channel_list_order", 0);
		// Any value other than 1, such as 0 or 2, makes the flag false.
		this.isLive			= Helpers.getIntFromJSON(channelData, "channel_live") == 1;
		this.isOndemand		= Helpers.getIntFromJSON(channelData, "channel_ondemand") == 1;
		this.hls_url		= Helpers.getStringFromJSON(channelData, "hls_url");
		this.rights_api 	= Helpers.getStringFromJSON(channelData, "rights_api");
		
		// A "stream_url" or "http" entry that is not an object throws here. The catch logs it, and
		// the RTSP lookup after it is skipped.
		try {
			if(channelData.has("stream_url")) {		        
		        JSONObject streams = channelData.getJSONObject("stream_url");

		        if(streams.has("http")) {
			        JSONObject httpStreams = streams.getJSONObject("http");
			        
			        setStdStreamUrl(Helpers.getStringFromJSON(httpStreams, "standard"));
			        setSmilStreamUrl(Helpers.getStringFromJSON(httpStreams, "smil"));
		        }

		        if(streams.has("rtsp")) {
			        JSONObject rstpStreams = streams.getJSONObject("rtsp");
			
			        rtspUrl = Helpers.getStringFromJSON(rstpStreams, "standard");
		        }
			}
		} catch (JSONException e) {
			D.log(TAG, e);
			
			e.printStackTrace();
		}
	}

	/**
	 * Only id and name are filled, from the guide's "id" and "name" keys; all other fields keep
	 * their defaults.
	 */
	public Channel(JSONObject channelData, boolean fromGuide) {
		this.id 		= Helpers.getStringFromJSON(channelData, "id");
		this.name 		= Helpers.getStringFromJSON(channelData, "name");
	}
	
	public boolean isRewrite() {
		return rewrite;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getHomepageUrl() {
		return homepageUrl;
	}
	public void setHomepageUrl(String homepageUrl) {
		this.homepageUrl = homepageUrl;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public Boolean getIsLive() {
		return isLive;
	}
	public void setIsLive(Boolean isLive) {
		this.isLive = isLive;
	}
	public Boolean getIsOndemand() {
		return isOndemand;
	}
	public void setIsOndemand(Boolean isOndemand) {
		this.isOndemand = isOndemand;
	}
	public String getHlsUrl() {
		return hls_url;
	}
	public void setHlsUrl(String hlsUrl) {
		this.hls_url = hlsUrl;
	}
	public String getRights_api() {
		return rights_api;
	}

	public void setRights_api(String rights_api) {
		this.rights_api = rights_api;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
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
	
	public String getRtspUrl() {
		return rtspUrl;
	}

	public void setRtspUrl(String rtspUrl) {
		this.rtspUrl = rtspUrl;
	}
	
	@Override
	public int compareTo(Channel anotherChannel) {
		// Sorts ascending: a channel with order 2 against one with order 5 gives -3, so it comes
		// first, and equal orders compare as 0.
		return order - anotherChannel.order;
	}

	@Override
	public String toString() {
		// rtspUrl and rewrite are not included in this text.
		return "Channel [id=" + id + ", name=" + name + ", summary=" + summary
				+ ", imageUrl=" + imageUrl + ", type=" + type
				+ ", homepageUrl=" + homepageUrl + ", order=" + order
				+ ", isLive=" + isLive + ", isOndemand=" + isOndemand
				+ ", hls_url=" + hls_url + ", rights_api=" + rights_api
				+ ", selected=" + selected + ", stdStreamUrl=" + stdStreamUrl
				+ ", smilStreamUrl=" + smilStreamUrl + "]";
	}
}
