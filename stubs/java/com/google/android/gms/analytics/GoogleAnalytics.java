package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics), which no package registry here
 * serves. Written from this app's calls only: one shared instance that makes trackers and keeps
 * them, so the hits they are sent can be read in memory; nothing leaves the device.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	/** Every tracker made, oldest first. */
	public final List<Tracker> trackers = Collections.synchronizedList(new ArrayList<Tracker>());

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		// Hits are kept as they are sent: there is nothing to dispatch.
	}

	/**
	 * The tracking id is ignored; the real library sends hits there.
	 */
	public Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker();
		trackers.add(tracker);
		return tracker;
	}
}
