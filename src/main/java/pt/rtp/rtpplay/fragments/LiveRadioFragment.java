/*
 * Shows a live radio channel and plays it. A chain of background tasks fetches the channel, then
 * the programme guide, fills the screen, checks rights, fetches an optional ad, and then plays
 * either the ad or the channel stream through a bound LiveRadioService. A list of radio channels
 * lets the user ask the activity to switch channel. Player state (service, intent, ad flag,
 * channel and the player views) is kept in static fields, so the public static methods here work
 * without an instance; all instances share these fields. A timer refetches the guide when the
 * current programme ends, onStop cancels it, and onDestroy releases the player.
 */
package pt.rtp.rtpplay.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.EPG;
import pt.rtp.rtpplay.services.LiveRadioService;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.RelatedChannel;
import pt.rtp.rtpplay.utils.Utils;

public class LiveRadioFragment extends Fragment {

	static final String TAG = "LiveRadioFragment";
	
	/**
	 * Both are set in onAttach and used by the static player methods for views, typefaces and the
	 * service intent.
	 */
	static Context ctx;
	static RTPPlay act;
	
	private View layout;
	/**
	 * Set when the service connects and cleared by releaseMediaPlayer; play and pause do nothing
	 * while it is null.
	 */
	private static LiveRadioService playerSrv;
	
	/**
	 * Taken from the REWRITE argument and passed on to the channel fetch.
	 */
	private static boolean rewrite;
	
	private LinearLayout details_main;
	private TextView info_title;
	private TextView info_desc;
	private ImageView info_icon;
	ArrayList<RelatedChannel> relatedChannels;
	private LinearLayout related_list;
	/**
	 * Maps channel id to its current programme. Each successful GetEPG replaces the whole map;
	 * updateUi and loadRelatedItems read it.
	 */
	public HashMap<String, EPG> mapEPG = new HashMap<String, EPG>();
	private static TextView title;
	private ProgressBar loading;
	private static ImageButton player_action_btn;
	private static ImageButton share_btn;
	private static TextView player_elapsed_time;
	private SeekBar seekbar;
	private static ProgressBar loadingBar;

	private static boolean playerBound = false;
	private static boolean isPlaying = false;
	
	/**
	 * Non-null only between binding a service in setRadioPlayer and releaseMediaPlayer, which uses
	 * it to decide whether there is anything to unbind and stop.
	 */
	private static Intent playerIntent;
	
	/**
	 * Starts as the copy passed in the arguments and is replaced by the fetched channel in
	 * GetChannel.
	 */
	private static Channel channel;
	/**
	 * Set by GetRights; while true, each guide refresh in updateUi runs the rights check again.
	 */
	private boolean blocked = false;
	/** Set once updateUi has started the rights check, ad and player. */
	private boolean started = false;

	/** Handler for the EPG information */
	Handler hand;
	/** Runnable for the EPG information */
	Runnable runner;
	
	/**
	 * Filled by GetAds. While hasAd is true, play plays adUrl instead of the stream, and completed
	 * clears it to switch to the stream.
	 */
	static String adUrl;
	static boolean hasAd = false;

	private ImageLoader imageLoader;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D.log(TAG, "onAttach");
		// The host activity must be RTPPlay, or this cast throws ClassCastException.
		act = (RTPPlay) getActivity();
		ctx = act.getBaseContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D.log(TAG, "onCreate");
		rewrite = false;

		Bundle bundle = getArguments();
		// The arguments must exist and hold a CHANNEL entry; a missing REWRITE reads as false.
		channel = (Channel) bundle.getSerializable("CHANNEL");
		rewrite = bundle.getBoolean("REWRITE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		D.log(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.details_audio_live_layout, container, false);
		layout = v;

		// buildUi looks up views in layout, so layout must be assigned first.
		buildUi();
		
		
		// On mobile the info panel and the related list are two tabs; each click shows one, hides
		// the other and swaps the active and inactive styles. The font is set again after each
		// style change so the style does not replace it.
		if(Utils.isMobile){
			final LinearLayout actualInfoView = (LinearLayout) layout.findViewById(R.id.live_radio_info);
			final TextView episodesBtn = (TextView) layout.findViewById(R.id.episodes_btn);
			episodesBtn.setText("+ Canais");
			Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
			final TextView infoBtn = (TextView) layout.findViewById(R.id.live_radio_info_btn);
			Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
			
			episodesBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					actualInfoView.setVisibility(View.GONE);
					
					infoBtn.setTextAppearance(ctx, R.style.gray_button);
					infoBtn.setBackgroundResource(R.drawable.gray_rounded_border);
					Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
					layout.findViewById(R.id.related).setVisibility(View.VISIBLE);
					episodesBtn.setTextAppearance(ctx, R.style.gray_button_active);
					episodesBtn.setBackgroundResource(R.drawable.gray_rounded_active);
					Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
				}
			});
			
			infoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					actualInfoView.setVisibility(View.VISIBLE);

					infoBtn.setTextAppearance(ctx, R.style.gray_button_active);
					infoBtn.setBackgroundResource(R.drawable.gray_rounded_active);
					Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
					layout.findViewById(R.id.related).setVisibility(View.GONE);
					episodesBtn.setTextAppearance(ctx, R.style.gray_button);
					episodesBtn.setBackgroundResource(R.drawable.gray_rounded_border);
					Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
					
				}
			});
			
			
		}
			
		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		D.log(TAG, "onActivityCreated");

		// The library ignores a second init, so the first configuration stays for later instances.
		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(ctx));
		imageLoader = ImageLoader.getInstance();

		loadContent(channel);
	}

	/**
	 * Caches the views into fields. The static ones are used by the static callbacks, so those
	 * callbacks need this to have run first.
	 */
	void buildUi() {

		D.log(TAG, "buildUi");

		details_main = (LinearLayout) layout.findViewById(R.id.details_main);
		related_list = (LinearLayout) layout.findViewById(R.id.related_list);

		title = (TextView) layout.findViewById(R.id.details_title);

		loading = (ProgressBar) layout.findViewById(R.id.loading);

		TextView infoBtn = (TextView) layout.findViewById(R.id.live_radio_info_btn);
		Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
		
		share_btn  = (ImageButton) layout.findViewById(R.id.live_radio_share_btn);
		share_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.tracker.trackEvent("Audio", "Share");
				Utils.shareThis(act, channel.getHomepageUrl());
			}
		});
		
		// The generic share button of the layout is hidden; sharing goes through
		// live_radio_share_btn above.
		final ImageButton shrbtn  = (ImageButton) layout.findViewById(R.id.share_btn);
		
		if(shrbtn != null)
			shrbtn.setVisibility(View.GONE);

		info_icon = (ImageView) layout.findViewById(R.id.live_radio_info_icon);

		info_title = (TextView) layout.findViewById(R.id.live_radio_info_title);

		// This replaces the archivo_bold font set on the same button above.
		Utils.setTypeface(infoBtn, ctx, R.string.lato_bold);
		
		info_desc = (TextView) layout.findViewById(R.id.live_radio_info_desc);

		seekbar = (SeekBar) layout.findViewById(R.id.audio_player_bar);
		seekbar.setEnabled(false);

		loadingBar = (ProgressBar) layout.findViewById(R.id.loadingBar);
		player_action_btn = (ImageButton) layout
				.findViewById(R.id.audio_action_button);
		player_action_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				actionBtn();
			}
		});

		player_elapsed_time = (TextView) layout
				.findViewById(R.id.audio_player_elapsed_time);
		
		
		
		TextView episodesBtn = (TextView) layout.findViewById(R.id.episodes_btn);
		episodesBtn.setText("+ Canais");
		Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
	}

	void loadContent(Channel ch) {
		Utils.tracker.trackScreenView("Live Radio - "+ch.getName());
		// Stored before the task starts, because GetChannel reads channel.getId() in the
		// background.
		channel = ch;
		new GetChannel().execute();
	}

	/**
	 * Builds one RelatedChannel view per channel. On mobile each item is a full-width 60dp row
	 * with a 10 px bottom margin; otherwise it is a 140dp by 155dp tile with a 4 px right margin
	 * (setMargins takes pixels). An empty list leaves the container empty but still hides the
	 * spinner.
	 */
	void loadRelatedItems(ArrayList<Channel> relatedItems) {

		D.log(TAG, "RelatedItems: " + relatedItems.size());

		related_list.removeAllViews();

		int w;
		if(Utils.isMobile)
			w = LinearLayout.LayoutParams.FILL_PARENT;
		else
			w =  Utils.dpToPx(ctx, 140);
		
		
		
		
		int h;
		if(Utils.isMobile)
			h = Utils.dpToPx(ctx, 60);
		else
			h = Utils.dpToPx(ctx, 155);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
		

		if(Utils.isMobile)
			layoutParams.setMargins(0, 0, 0, 10);
		else
			layoutParams.setMargins(0, 0, 4, 0);

		// The items of the previous load stop refreshing their programmes.
		if(relatedChannels != null)
			for(RelatedChannel rc : relatedChannels)
				rc.stopEPG();
		relatedChannels = new ArrayList<RelatedChannel>();
		for (final Channel c : relatedItems) {

			// The item whose id equals the current channel's id is flagged as current. mapEPG.get
			// gives null for a channel with no guide entry.
			RelatedChannel relCh = new RelatedChannel(c, ctx, c.getId().equals(channel.getId()), "radio", mapEPG.get(c.getId()));
			final View itemView = relCh.getView();

			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compares against channel at tap time, since the static channel can change
					// after the list was built; tapping the current channel does nothing.
					if(!c.getId().equals(channel.getId())) {
						act.setSelectedChannel(c);
						act.updateLiveRadioChannel(c, false);
					}
				}
			});

			relatedChannels.add(relCh);
			related_list.addView(itemView, layoutParams);
		}
		((ProgressBar)layout.findViewById(R.id.progBar)).setVisibility(View.GONE);
	}

	/**
	 * Fills the title, programme and icon from channel and mapEPG. It starts the rights, ad and
	 * player chain only when needed, and schedules the next guide refresh for the end of the
	 * current programme.
	 */
	void updateUi() {
		EPG channelEPG = mapEPG.get(channel.getId());
		D.log(TAG, "updateUi");

		String t = "";
		if(Utils.notEmptyString(channel.getName()))
			t = channel.getName();
		
		title.setText("A tocar: "+t);
		Utils.setTypeface(title, ctx, R.string.lato_regular);
		
		
		// Shows empty text when there is no guide entry for this channel or its title is empty.
		info_title.setText(channelEPG==null ? "" : Utils.notEmptyString(channelEPG.getTitle()) ? channelEPG.getTitle() : "");
		Utils.setTypeface(info_title, ctx, R.string.lato_regular);
		
		info_desc.setText(channelEPG==null ? "" : Utils.notEmptyString(channelEPG.getDescription()) ? channelEPG.getDescription() : "");
	
		
		String src = channel.getImageUrl();
		info_icon.setTag(src);
		imageLoader.displayImage(src, info_icon, Utils.getImageLoaderOptions());

		

		// On mobile data with mobile streaming turned off, the dialog is shown and the rights
		// check is skipped, so no ad or stream is loaded. A refresh at a programme change leaves
		// the player already started as it is (a blocked channel is checked again).
		if((Utils.isConnectedMobile(ctx) && !Utils.mobileDataEnable)){
			ConnectionDialog dialog = new ConnectionDialog();
			dialog.show(act.getFragmentManager(), "connectionDialog");
		} else if (!started || blocked) {
			started = true;
			new GetRights()
			.execute();
		}
		
		if(mapEPG.containsKey(channel.getId())){
			EPG epg = mapEPG.get(channel.getId());
			info_title.setText(epg.getTitle());
			Utils.setTypeface(info_title, ctx, R.string.lato_regular);
			
			String sd = Utils.getTime("HH:mm", epg.getStartDate());
			String ed = Utils.getTime("HH:mm", epg.getEndDate());
			
			
			info_desc.setText( sd+" - " + ed);
			info_desc.setVisibility(View.VISIBLE);

			info_desc.setText(epg.getDescription());
			info_desc.setVisibility(View.VISIBLE);

			// For example, a programme ending at 10:30 read at 10:20 gives 600000 ms. One that has
			// already ended gives a negative value and falls back to 300000 ms, five minutes.
			long delay = epg.getEndDate().getTime() - new Date().getTime();
			
			if(delay<0)
				delay = 5 * 60 * 1000;
			
			runner = new Runnable() {
				@Override
				public void run() {
					new GetEPG().execute();
				}
			};

			// Created here on the main thread, since updateUi runs from onPostExecute, so the
			// refresh task is started from the main thread as AsyncTask requires.
			hand = new Handler();
			hand.postDelayed(runner, delay);
		}
	}

	/**
	 * Checks the channel's rights URL off the main thread. A blocked channel shows the no-rights
	 * text and the chain ends there; otherwise GetAds follows.
	 */
	public class GetRights extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return Utils.isContentBlocked(channel.getRights_api());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Exceptions are logged instead of crashing, such as getResources throwing when the
			// fragment is no longer attached.
			try {
				D.log(TAG, ""+result);
				if (result) {
					blocked = true;
					title.setText(getResources().getString(R.string.no_rights_desc));
				} else {
					blocked = false;
					new GetAds().execute();
				}
			} catch (Exception e) {
				D.log(TAG, e);
			}
		}
	}

	public class GetAds extends AsyncTask<Void, Void, Advertising> {
		
		@Override
		protected Advertising doInBackground(Void... params) {
			// The ad address is the fixed encoded prefix followed by the channel id, and parseXML
			// runs here in the background.
			Advertising ad = new Advertising("app_play.rtp.pt%2Fandroid%2Fdireto%2Fradio%2F"+channel.getId());
			ad.parseXML();

			return ad;
		}
		
		@Override
		protected void onPostExecute(Advertising result) {
			// A screen already left starts no player.
			if (!isAdded())
				return;
		adUrl = result.getFileUrl();
			D.log("Ads", result.toString());
			
			// hasAd is true only for a non-null, non-empty URL; for example, a null URL makes play
			// use the RTSP stream directly.
			if(adUrl!=null && !adUrl.equals(""))
				hasAd = true;
			else
				hasAd = false;			
			
			// Restarts the player, which then plays the ad or the stream depending on hasAd.
			setRadioPlayer();
		}
		
		
	}

	public class GetEPG extends
			AsyncTask<Void, Void, HashMap<String, EPG>> {

		@Override
		protected HashMap<String, EPG> doInBackground(Void... params) {

			// Any exception gives null, which onPostExecute handles by keeping the old map.
			HashMap<String, EPG> result = null;
			try {
				result = Utils.connector.getLiveRadioEPG();
			} catch (Exception e) {
				D.log(TAG, e);
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, EPG> result) {
			// A failed request gives null; the programmes already known are kept.
			if (result != null)
				mapEPG = result;	
			// Every guide refresh, including the timed ones, also reloads the related list and
			// hides the loading view.
			updateUi();
			new GetRelated().execute();
			toogleLoading(false);
		}
	}

	/**
	 * Start of the load chain: GetChannel, then GetEPG, then updateUi, which triggers GetRights,
	 * then GetAds, then setRadioPlayer; GetRelated runs after updateUi. A failed fetch ends the
	 * chain: the screen shows nothing more and keeps the channel it was given.
	 */
	public class GetChannel extends AsyncTask<Void, Void, Channel> {

		@Override
		protected void onPreExecute() {
			toogleLoading(true);
		}

		@Override
		protected Channel doInBackground(Void... params) {

			Channel result = null;
			try {
				// The fetch uses the id of the channel passed in, and the rewrite flag from the
				// arguments.
				result = Utils.connector.getChannel(channel.getId(), rewrite);
			} catch (Exception e) {
				D.log(TAG, e);
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Channel result) {
			D.log(TAG, "" + result);
			if (result == null) {
				toogleLoading(false);
				return;
			}
			channel = result;
			// The activity is told which channel is now shown before the guide fetch starts.
			act.setSelectedChannel(channel);
			new GetEPG().execute();
		}
	}

	public class GetRelated extends AsyncTask<Void, Void, ArrayList<Channel>> {

		@Override
		protected void onPreExecute() {
			D.log(TAG, "GetRelated PRE");
			((ProgressBar)layout.findViewById(R.id.progBar)).setVisibility(View.VISIBLE);
		}

		/**
		 * Fetches the channel list once and caches it in Utils for later instances. On failure it
		 * returns an empty list.
		 */
		@Override
		protected ArrayList<Channel> doInBackground(Void... params) {

			try {

				// The list is cached in a static field of Utils. After a failed fetch it stays
				// null, so the next run tries again.
				if (Utils.submenu_live_radio_channels == null)
					Utils.submenu_live_radio_channels = Utils.connector
							.getRadioLiveChannels();

				return Utils.submenu_live_radio_channels;
			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
				return new ArrayList<Channel>();
			}

		}

		@Override
		protected void onPostExecute(ArrayList<Channel> result) {
			D.log(TAG, "GetRelated POS");
			loadRelatedItems(result);
		}
	}

	/**
	 * One static connection is shared. On connect it stores the service and starts playback; when
	 * the service is lost it also stops the service.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			D.log(TAG, "onServiceConnected");
			LiveRadioService.PlayerBinder binder = (LiveRadioService.PlayerBinder) service;
			playerSrv = binder.getService();
			playerBound = true;
			play();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			D.log(TAG, "onServiceDisconnected");
			playerBound = false;
			act.stopService(playerIntent);
		}
	};

	/**
	 * Always releases the previous service first, then binds a new one; playback starts in
	 * onServiceConnected, not here.
	 */
	static void setRadioPlayer() {
		D.log(TAG, "setRadioPlayer");
		
		// stop the current playback
		releaseMediaPlayer();
		
		// The service is both bound, so the connection gets its binder, and started, so it keeps
		// running as a started service.
		if (playerIntent == null) {
			playerIntent = new Intent(ctx,
					LiveRadioService.class);
			act.bindService(playerIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			act.startService(playerIntent);
		} else
			play();
	}

	/**
	 * Depends on isPlaying, which only toogleAction updates.
	 */
	private void actionBtn() {
		D.log(TAG, "actionBtn");
		if (isPlaying) {
			Utils.tracker.trackEvent("Audio", "Pause");
			pause();
		} else {
			Utils.tracker.trackEvent("Audio", "Play");
			play();
		}
	}

	/**
	 * Plays the ad URL while hasAd is set, otherwise the channel's RTSP URL. Does nothing until
	 * the service is connected, or when there is no channel and no ad.
	 */
	static void play() {
		D.log(TAG, "play");
		if (playerSrv != null) {
			if(hasAd){
				playerSrv.setStreamUrl(adUrl);
				playerSrv.play();
			} else {
				if(channel != null){
					playerSrv.setStreamUrl(channel.getRtspUrl());
					playerSrv.play();
				}
			}
		}
	}

	void pause() {
		if (playerSrv != null) {
			playerSrv.pause();
		}
	}

	/**
	 * Marks playback as stopped. If the finished item was the ad, it clears hasAd and rebuilds the
	 * player, so the next play picks the channel stream.
	 */
	public static void completed() {
		toogleAction(false);
		if(hasAd){
			hasAd = false;
			setRadioPlayer();
		}
	}

	/**
	 * Records the state used by actionBtn and shows the matching play or pause icon.
	 */
	public static void toogleAction(boolean playing) {
		isPlaying = playing;
		if (isPlaying)
			player_action_btn.setImageResource(R.drawable.black_pause);
		else
			player_action_btn.setImageResource(R.drawable.black_play);
	}


	/**
	 * Shows the elapsed time. During an ad with a known remaining time the title shows the
	 * countdown; otherwise it shows the channel name, which needs a non-null channel.
	 */
	public static void setElapsedTime(String time, String remainingTime) {
		player_elapsed_time.setText(time);
		
		if(hasAd && remainingTime != null){
			title.setText("O programa começa dentro de "+remainingTime+ " segundos");
		Utils.setTypeface(title, ctx, R.string.lato_regular);
		} else {			
			String s = "";
			if(Utils.notEmptyString(channel.getName()))
				s = channel.getName();
			title.setText("A tocar: "+s);
			Utils.setTypeface(title, ctx, R.string.lato_regular);
		}
	}

	/**
	 * Swaps the full-screen spinner with the main details view.
	 */
	void toogleLoading(boolean show) {
		if (show) {
			loading.setVisibility(View.VISIBLE);
			details_main.setVisibility(View.GONE);
		} else {
			loading.setVisibility(View.GONE);
			details_main.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The spinner takes the place of the play button while shown.
	 */
	public static void toggleProgressBar(boolean show) {
		if (show) {
			player_action_btn.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			player_action_btn.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
		}
	}

	void toogleView(View v, boolean show) {
		if (show) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Both the service and its connection are torn down, also while the bind is still pending
	 * (playerSrv still null). Any exception is logged and swallowed, so the intent and service
	 * references are still cleared afterwards.
	 */
	public static void releaseMediaPlayer() {
		try {
			if (playerIntent != null) {
				playerBound = false;
				if (playerSrv != null)
					playerSrv.stopSelf();
				// unbindService throws if this connection is not registered, and the catch keeps
				// that from escaping.
				act.unbindService(serviceConnection);
				act.stopService(playerIntent);
			}
		} catch (Exception e) {
			D.log(TAG, e);
		}
		playerIntent = null;
		playerSrv = null;
	}

	/**
	 * The EPG refresh that onStop removed runs at once when the screen is shown again, and plans
	 * the next one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(hand != null && runner != null) {
			hand.removeCallbacks(runner);
			hand.post(runner);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		D.log(TAG, "LIFE: onPause");
	}

	/**
	 * Stops the EPG timers of the related items and the pending refresh of this fragment so no
	 * fetches run after the fragment is no longer visible (onStart runs the refresh again).
	 * Playback itself keeps running until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		D.log(TAG, "LIFE: onStop");
		
		if(relatedChannels != null)
			for(RelatedChannel rc : relatedChannels)
				rc.stopEPG();
		
		if(hand != null && runner != null)
			hand.removeCallbacks(runner);
	}

	@Override
	public void onDestroy() {
		// Because the player fields are static, destroying any instance stops the shared service.
		D.log(TAG, "LIFE: onDestroy: " + playerIntent);
		releaseMediaPlayer();
		super.onDestroy();
	}
}
