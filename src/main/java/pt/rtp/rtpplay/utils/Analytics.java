/*
 * Turns the app's navigation state into Portuguese screen names and sends them as screen-view
 * hits, plus event hits, through one analytics tracker. Each track*View method joins its parts
 * with " - " and hands the result to trackScreenView. trackScreenView also stores the name in
 * pageTitle, and trackEvent uses pageTitle as the event label. An event sent before any screen
 * view therefore carries an empty label.
 */
package pt.rtp.rtpplay.utils;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Analytics {
	
	final String TAG = "Analytics";
	final boolean enabled = true;
	Activity activity;
	Tracker tracker;
	String pageTitle = "";
	
	final String PROPERTY_ID = "UA-000000-0";
	
	//Constructor
	public Analytics(Activity act){
		activity = act;

        GoogleAnalytics gAna = GoogleAnalytics.getInstance(activity);
        gAna.setLocalDispatchPeriod(0);
        tracker = gAna.newTracker(PROPERTY_ID);
	}
	
	//Tracker
	synchronized Tracker getTracker() {
		return tracker;
	}
	
	/*
	 * METHODS TO PARSE AND TRACK VIEWS
	*/
	public void trackSearchView(String filter){
		trackScreenView(filter);
	}
	
	public void trackRecentsPopulares(Integer what, Integer typeId){
		// For example, the audio tab with RECENTS gives "Áudios - Mais Recentes". Any other tab
		// counts as video, and any other type counts as most popular.
		String screenname = (what == Utils.AUDIO_TAB)? "Áudios" : "Vídeos";
		screenname += " - " + ((typeId == Utils.RECENTS)?"Mais Recentes" : "Mais populares");
		trackScreenView(screenname);
	}

	public void trackGridView(int what, String filter_ch, String filter_cat, String ordering, String orderingtype){
		D.log(TAG, "trackGridView");
		String screenname = (what == Utils.VIDEO_TAB)? "Vídeos" : "Áudios";
		// The channel name is looked up in the radio list on the audio tab and in the TV list
		// otherwise. It is added only when a channel filter is given.
		String channel = Utils.notEmptyString(filter_ch)? (" - " + Utils.getChannelFromId((what==Utils.AUDIO_TAB)? Utils.submenu_ondemand_radio_channels:Utils.submenu_ondemand_tv_channels , filter_ch).getName()) : "";
		screenname += channel;
		String category = Utils.notEmptyString(filter_cat)? (" - " + Utils.getCategoryFromId(filter_cat).getName()): "";
		screenname += category;
		screenname += " - Lista de programas";
		// This produces, for example, "Vídeos - <channel> - <category> - Lista de programas -
		// <ordering> <orderingtype>". Ordering is always appended, even when it is empty.
		screenname += " - " + ordering + " " + orderingtype;
		trackScreenView(screenname);	
	}

	public void trackItemView(String what, String channel, String program, String episode, String date, int assid){
		D.log(TAG, "trackItemView");
		String screenname = what;
		if(Utils.notEmptyString(channel)) screenname += " - " + channel;
		if(Utils.notEmptyString(program)) screenname += " - " + program;
		if(Utils.notEmptyString(episode)) screenname += " - " + episode;
		if(Utils.notEmptyString(date)) screenname += " - " + date;
		// The part number is always appended, even when it is 0.
		screenname += " - PARTE " + assid;
		
		trackScreenView(screenname);
	}

	public void trackEpisodesView(int what, String program, String filter_ch, String filter_cat, String ordering){
		D.log(TAG, "trackEpisodesView");
		String screenname = (what == Utils.VIDEO_TAB)? "Vídeos" : "Áudios";
		String channel = Utils.notEmptyString(filter_ch)? (" - " + Utils.getChannelFromId((what==Utils.AUDIO_TAB)? Utils.submenu_ondemand_radio_channels:Utils.submenu_ondemand_tv_channels , filter_ch).getName()) : "";
		screenname += channel;
		String category = Utils.notEmptyString(filter_cat)? (" - " + Utils.getCategoryFromId(filter_cat).getName()): "";
		screenname += category;
		screenname += " - " + program;
		screenname += " - Lista de episodios";
		screenname += " - DATA " + ordering;
		trackScreenView(screenname);
	}

	public void trackGuideView(int what, String channel, Date date){
		// The date and today are both formatted as pt-PT "dd MMM yyyy" in lowercase, so "Hoje" is
		// added whenever the two fall on the same calendar day.
		String dia = new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT")).format(date).toLowerCase();
		String hoje = new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT")).format(new Date()).toLowerCase();
		String screenname = "Grelha";
		// No separator goes between "Grelha" and the medium, which gives names such as "GrelhaTV -
		// <channel> - Hoje <day>".
		screenname += (what == Utils.GUIDE_RADIO)? "Rádio" : "TV";
		screenname += (channel!=null)? " - "+channel : "";
		screenname += (dia.equals(hoje)?" - Hoje ":" - ");
		screenname += dia;
		trackScreenView(screenname);
	}

	public void trackGuideDetailsView(int what, String channel, String program, Date date){
		String dia = new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT")).format(date).toLowerCase();
		String hoje = new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT")).format(new Date()).toLowerCase();
		String screenname = "Grelha";
		screenname += (what == Utils.GUIDE_RADIO)? "Rádio" : "TV";
		screenname += (channel!=null)? " - "+channel : "";
		screenname += " - Detalhes";
		screenname += (dia.equals(hoje)?" - Hoje ":" - ");
		screenname += dia;
		screenname += " - " + program;
		trackScreenView(screenname);
	}

	public void trackScreenView(String screenName) {
		D.log(TAG, "Screen: " + screenName);
		pageTitle = screenName;
		tracker.setScreenName(screenName);
		// Because enabled is a constant true, every call sends a hit.
		if (enabled) tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/*
	 * METHOD TO TRACK EVENTS BY CATEGORY
	 */
	public void trackFullscreenEvent(String category, boolean open){
		String action = open? "Full screen open button" : "Full screen close button";
		trackEvent(category, action);
	}

	public void trackEvent(String category, String action) {
		D.log(TAG, "Event: " + category + " - " + action + " - " + pageTitle);
		// The label is the last screen name passed to trackScreenView.
		if (enabled) tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(pageTitle).build());
	}
	
}
