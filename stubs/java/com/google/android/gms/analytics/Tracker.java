package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 Tracker, which no package registry here serves. Keeps every
 * hit it is sent in memory, each stamped with the screen name set at the time ("screen").
 * Hits may come from background threads, so the list is synchronized.
 */
public class Tracker {

	/** The last screen name set. */
	public volatile String screenName;

	/** Every hit sent, oldest first. */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker() {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		// The real Tracker keeps the screen name under "&cd".
		hit.put("screen", screenName);
		hits.add(hit);
	}
}
