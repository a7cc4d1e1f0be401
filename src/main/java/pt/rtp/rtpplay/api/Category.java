package pt.rtp.rtpplay.api;

import org.json.JSONObject;

/**
 * Programme category parsed from the API JSON; the menu's category filter marks the chosen one as
 * selected.
 */
public class Category {

	private String id, name;
	/**
	 * Not read from the JSON. It starts false and only setSelected changes it.
	 */
	private boolean selected;

	public Category(JSONObject categoryData) {
		this.id 	= Helpers.getStringFromJSON(categoryData, "category_id");
		this.name 	= Helpers.getStringFromJSON(categoryData, "category_name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
