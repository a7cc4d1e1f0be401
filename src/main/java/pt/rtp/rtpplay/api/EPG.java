package pt.rtp.rtpplay.api;

import java.util.Date;

import org.json.JSONObject;

/**
 * The programme on air on a live channel, read with the keys of the guide's programmes. Missing
 * dates become the time of parsing, as Helpers.getDateFromJSON gives them.
 */
public class EPG {

	private String title, description;
	private Date startDate, endDate;

	/**
	 * Connector.untilFirstEnd reads the same endDateGMT key to decide how long a live answer stays
	 * cached. toString leaves the description out.
	 */
	public EPG(JSONObject epgData) {
		this.title 			= Helpers.getStringFromJSON(epgData, "title");
		this.description 	= Helpers.getStringFromJSON(epgData, "description");
		this.startDate 		= Helpers.getDateFromJSON(epgData, "startDateGMT");
		this.endDate 		= Helpers.getDateFromJSON(epgData, "endDateGMT");
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	@Override
	public String toString() {
		return "EPG [title=" + title + ", startDate=" + startDate + ", endDate=" + endDate + "]";
	}
}
