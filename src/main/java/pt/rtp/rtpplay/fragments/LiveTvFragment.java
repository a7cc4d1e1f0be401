/*
 * Shows one live TV channel and plays it, or first an ad, in a SurfaceView through a MediaPlayer
 * kept in a static field. Work runs as a chain of AsyncTasks: GetChannel fetches the channel, then
 * starts GetEPG and updateUi; updateUi starts GetRights; GetRights starts GetAds; GetAds calls
 * setVideoPlayer. The first GetEPG also starts GetRelated, and each GetEPG schedules the next
 * refresh at the end of the current programme. Once the player is prepared, ThreadProgresso sends
 * handler a message every second to update the time labels. The static hasAd and adUrl choose
 * which stream setVideoPlayer opens, and onCompletion switches from the ad to the channel. Phones
 * always use info_layout_2 with two tab buttons; tablets pick the info panel and layout weights by
 * orientation.
 */
package pt.rtp.rtpplay.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.WebViewer;
import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.EPG;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.RelatedChannel;
import pt.rtp.rtpplay.utils.Utils;

/**
 * The fragment is its own listener for every MediaPlayer callback it registers and for the surface
 * holder. Because the player field is static, all instances of this class share one player.
 */
@SuppressWarnings("static-access")
public class LiveTvFragment extends Fragment implements MediaPlayer.OnErrorListener,
MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	final String TAG = "LiveTvFragment";

	private View layout;
	private View videoLayout;
	private View noRightsLayout;
	private ProgressBar loading;
	private ProgressBar loadingBar;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private TextView info_title;
	private TextView info_sub_title;
	private TextView info_duration;
	private TextView info_classific;
	private TextView info_desc;
	private ImageButton video_action_button;
	private ImageButton fullscreen_btn;
	private ImageButton close_fullscreen;
	private ImageButton share_button;
	private ImageButton share_fscr_button;
	private TextView overlay_title;
	private TextView overlay_subtitle;
	private LinearLayout details_main;
	private SeekBar seekbar;
	private LinearLayout related_list;
	/**
	 * Null when no player exists. releaseMediaPlayer releases it and nulls it, and setVideoPlayer
	 * replaces it with a new instance.
	 */
	protected static MediaPlayer mediaPlayer;
	private ImageLoader imageLoader;
	private TextView elapsed_time;
	private TextView remaining_time;
	private View overlay_controllers;
	private LinearLayout overlay_header;
	/**
	 * Changed only by toggleFullscreen. setVideoDimensions, setVideoSize, the surface tap handler
	 * and onConfigurationChanged all read it.
	 */
	private boolean isFullscreen;
	int[] videoDims;
	/**
	 * The info panel in use. On phones it is always info_layout_2. On tablets it is info_layout in
	 * landscape and info_layout_2 in portrait, and renderInfo rebinds the info text views from it.
	 */
	private View actualInfoView;
	
	// Ads
	Advertising ad;
	/**
	 * Static, so the value carries over to any later instance. GetAds sets it. setVideoPlayer
	 * reads it to pick the ad or the channel stream, and setProgress reads it to show the ad
	 * countdown.
	 */
	static boolean hasAd = false;
	static String adUrl;

	/**
	 * Each ThreadProgresso loop compares itself with this field, so assigning null or a newer
	 * thread stops the old loop within about one second. volatile makes that write visible to the
	 * looping thread.
	 */
	volatile ThreadProgresso thread_progresso;
	private Channel channel;
	/**
	 * Read from the REWRITE argument and passed unchanged to the channel request.
	 */
	private boolean rewrite;
	RTPPlay act;
	Context ctx;
	Timer t;
	TimerTask tt;
	/**
	 * A fixed 16:9 size. setVideoDimensions uses it as the aspect ratio, and onVideoSizeChanged
	 * uses it as the first fixed surface size; neither method updates it.
	 */
	private int mVideoWidth = 1280;
	private int mVideoHeight = 720;
	/**
	 * Stays true until the first GetEPG finishes. The related list is therefore fetched once per
	 * fragment, although GetEPG runs again at every programme change.
	 */
	public boolean loadRelated = true;

	public LiveTvFragment() {
	}

	/**
	 * The host activity must be an RTPPlay, or the cast throws ClassCastException. ctx is later
	 * used for typefaces, new views and connectivity checks.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D.log(TAG, "onAttach");
		act = (RTPPlay) getActivity();
		ctx = act.getBaseContext();
	}

	/**
	 * Needs arguments with a Channel under CHANNEL. getBoolean returns false when REWRITE is
	 * absent, so the earlier false assignment is also the default.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D.log(TAG, "onCreate");
		rewrite = false;
		Bundle args = getArguments();
		this.channel = (Channel) args.getSerializable("CHANNEL");
		rewrite = args.getBoolean("REWRITE");
	}

	/**
	 * buildUi binds the shared views first. The phone branch then binds the info text views
	 * directly from info_layout_2. The tablet branch picks the panel by orientation and calls
	 * renderInfo to do the same binding.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		D.log(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.details_layout, container, false);
		this.layout = v;
		buildUi();

		if (Utils.isMobile) {
			actualInfoView = layout.findViewById(R.id.info_layout_2);
			final TextView episodesBtn = (TextView) layout.findViewById(R.id.episodes_btn);
			episodesBtn.setText("+ Canais");
			Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
			final TextView infoBtn = (TextView) layout.findViewById(R.id.info_btn);
			Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);

			// The two tabs are exclusive: each click shows its own panel, hides the other and
			// swaps the active and inactive styles. setTextAppearance applies the style's text
			// attributes, so the custom typeface is applied again after it.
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

			info_title = (TextView) actualInfoView.findViewById(R.id.info_title);
			Utils.setTypeface(info_title, ctx, R.string.lato_bold);
			info_sub_title = (TextView) actualInfoView.findViewById(R.id.info_sub_title);
			info_duration = (TextView) actualInfoView.findViewById(R.id.info_duration);
			info_classific = (TextView) actualInfoView.findViewById(R.id.info_classific);
			info_desc = (TextView) actualInfoView.findViewById(R.id.info_desc);

		}
		else {

			// setLandscape or setPortrait must assign actualInfoView before renderInfo reads the
			// info text views from it.
			int ori = act.getResources().getConfiguration().orientation;
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				setLandscape();
			}
			else if (ori == Configuration.ORIENTATION_PORTRAIT) {
				setPortrait();
			}
			actualInfoView.setVisibility(View.VISIBLE);
			renderInfo();
		}

		return v;
	}

	/**
	 * The image loader singleton is initialised before any request is made. loadContent then
	 * starts the GetChannel chain that fills the screen and starts playback.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		D.log(TAG, "onActivityCreated");

		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(ctx));
		imageLoader = ImageLoader.getInstance();

		loadContent(channel);
	}

	/**
	 * Reapplies the tablet weights and panel choice. The info panel is shown only outside
	 * fullscreen. The info text views are rebound from the panel that may have changed, name and
	 * summary are filled again, and the surface is resized for the new orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (!Utils.isMobile) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setLandscape();
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setPortrait();
			}
		}

		if (!isFullscreen) {
			actualInfoView.setVisibility(View.VISIBLE);

		}
		else {
			actualInfoView.setVisibility(View.GONE);
		}
		renderInfo();
		setInfo();

		setVideoDimensions();

	}

	/**
	 * Landscape gives relative_layout weight 2 and linear_layout weight 1; setPortrait swaps the
	 * two. TableLayout.LayoutParams subclasses LinearLayout.LayoutParams and takes the weight as
	 * its third argument, while width and height are kept.
	 */
	void setLandscape() {
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.linear_layout);
		ll.setLayoutParams(new TableLayout.LayoutParams(ll.getLayoutParams().width, ll.getLayoutParams().height, 1));

		LinearLayout rl = (LinearLayout) layout.findViewById(R.id.relative_layout);
		rl.setLayoutParams(new TableLayout.LayoutParams(rl.getLayoutParams().width, rl.getLayoutParams().height, 2f));

		View info = layout.findViewById(R.id.info_layout);
		View info2 = layout.findViewById(R.id.info_layout_2);
		info2.setVisibility(View.GONE);
		info.setVisibility(View.VISIBLE);
		actualInfoView = info;
	}

	void setPortrait() {
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.linear_layout);
		ll.setLayoutParams(new TableLayout.LayoutParams(ll.getLayoutParams().width, ll.getLayoutParams().height, 2f));

		LinearLayout rl = (LinearLayout) layout.findViewById(R.id.relative_layout);
		rl.setLayoutParams(new TableLayout.LayoutParams(rl.getLayoutParams().width, rl.getLayoutParams().height, 1));

		View info = layout.findViewById(R.id.info_layout);
		View info2 = layout.findViewById(R.id.info_layout_2);

		info.setVisibility(View.GONE);
		info2.setVisibility(View.VISIBLE);
		actualInfoView = info2;
	}

	/**
	 * Binds the views shared by phone and tablet layouts and wires their listeners. The seek bar
	 * stays disabled, so it only displays progress and cannot be dragged.
	 */
	void buildUi() {
		details_main = (LinearLayout) layout.findViewById(R.id.details_main);
		details_main.setKeepScreenOn(true);
		related_list = (LinearLayout) layout.findViewById(R.id.related_list);
		videoLayout = layout.findViewById(R.id.details_video_layout);
		noRightsLayout = layout.findViewById(R.id.no_rights_layout);
		loading = (ProgressBar) layout.findViewById(R.id.loading);
		loadingBar = (ProgressBar) layout.findViewById(R.id.loadingBar);
		share_button = (ImageButton) layout.findViewById(R.id.share_btn);
		share_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// channel is read at click time, so the shared link is that of the channel
				// GetChannel last stored.
				Utils.shareThis(act, channel.getHomepageUrl());
			}
		});
		share_fscr_button = (ImageButton) layout.findViewById(R.id.overlay_share_btn);
		share_fscr_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the overlay share button records a tracking event; the plain one does not.
				Utils.tracker.trackEvent("Video", "Share");
				Utils.shareThis(act, channel.getHomepageUrl());
			}
		});
		seekbar = (SeekBar) layout.findViewById(R.id.video_player_bar);
		seekbar.setEnabled(false);
		overlay_header = (LinearLayout) layout.findViewById(R.id.overlay_header);
		overlay_controllers = layout.findViewById(R.id.video_controllers);
		overlay_title = (TextView) layout.findViewById(R.id.overlay_title);
		overlay_subtitle = (TextView) layout.findViewById(R.id.overlay_subtitle);
		isFullscreen = false;

		fullscreen_btn = (ImageButton) layout.findViewById(R.id.video_fullscreen_button);
		fullscreen_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleFullscreen();
			}
		});

		close_fullscreen = (ImageButton) layout.findViewById(R.id.close_fullscreen);
		close_fullscreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleFullscreen();
			}
		});
		video_action_button = (ImageButton) layout.findViewById(R.id.video_action_button);
		video_action_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				actionButton();
			}
		});
		elapsed_time = (TextView) layout.findViewById(R.id.video_player_elapsed_time);
		remaining_time = (TextView) layout.findViewById(R.id.video_player_remaining_time);
		surfaceView = (SurfaceView) layout.findViewById(R.id.surfaceView);
		surfaceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (overlay_controllers.getVisibility() == View.VISIBLE) {
					// While the controls are visible, a tap with an active ad opens the ad's click
					// URL, and hasAd is cleared so later taps do not open it again. There is no ad
					// before the ads answer, nor when the channel is blocked or waits for the
					// mobile-data dialog.
					if (ad != null && Utils.notEmptyString(ad.getClickUrl()) && hasAd) {
						Bundle bundle = new Bundle();
						bundle.putString("WEBVIEWER_URL", ad.getClickUrl());
						Intent intent = new Intent(ctx, WebViewer.class);
						intent.putExtras(bundle);
						startActivity(intent);
						hasAd = false;
					}
				}
				// In fullscreen the header fades together with the controls; otherwise only the
				// controls do. toggleFullscreen hides both directly when the mode changes.
				if (isFullscreen) {
					toggleOverlay(overlay_header);
					toggleOverlay(overlay_controllers);
				}
				else {
					toggleOverlay(overlay_controllers);
				}
			}
		});

		// setVideoPlayer gives this holder to each new player as its display, and
		// setVideoDimensions and onVideoSizeChanged set its fixed size.
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setKeepScreenOn(true);

		TextView episodesBtn = (TextView) layout.findViewById(R.id.episodes_btn);
		episodesBtn.setText(Utils.isMobile ? "+ Canais" : "Mais Canais");
		Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
	}

	/**
	 * Called by handler once a second. Without an ad, only the elapsed time shows and the bar is
	 * zeroed. With an ad of 30000 ms at position 12000, the bar gets max 30000 and progress 12000,
	 * and the countdown text shows the remaining string the caller built from 18000 ms.
	 */
	public void setProgress(String elapsed, String remaining, int current) {
		elapsed_time.setText(elapsed);
		remaining_time.setText("");

		TextView adTime = (TextView) layout.findViewById(R.id.adTime);
		if (!hasAd) {

			if (adTime.getVisibility() == View.VISIBLE) {
				adTime.setVisibility(View.GONE);
			}

			seekbar.setMax(0);
			seekbar.setProgress(0);
		}
		else {
			remaining_time.setText(remaining);

			if (mediaPlayer != null) {
				seekbar.setMax(mediaPlayer.getDuration());
			}
			seekbar.setProgress(current);
			
			adTime.setVisibility(View.VISIBLE);
			adTime.setText("O programa começa dentro de " + remaining + " segundos");			
		}
	}

	/**
	 * With no player (never built, or released after an error or the stream's end) a new one is
	 * built from scratch. Otherwise the button toggles between pause and play.
	 */
	void actionButton() {
		D.log(TAG, "actionBtn");
		if (mediaPlayer != null) {	
			if (mediaPlayer.isPlaying()) {
				Utils.tracker.trackEvent("Video", "Pause");
				pause();
			}
			else {
				Utils.tracker.trackEvent("Video", "Play");
				play();
			}
		}
		else {
			D.log(TAG, "actionBtn else");
			setVideoPlayer();
		}
	}

	/**
	 * prepareAsync is valid on a MediaPlayer only in the Initialized or Stopped state. On a paused
	 * player it throws IllegalStateException, so resuming after pause goes through the catch and
	 * reopens the stream with setVideoPlayer. Playback then starts in onPrepared.
	 */
	void play() {
		D.log(TAG, "play");
		details_main.setKeepScreenOn(true);
		try {
			toggleProgressBar(true);
			mediaPlayer.prepareAsync();
		}
		catch (IllegalStateException e) {
			D.log(TAG, "play excp");
			setVideoPlayer();
		}
		video_action_button.setImageResource(R.drawable.white_pause);
	}

	/**
	 * Also called from onPause when no player may exist. Any exception, including the null case,
	 * is swallowed, and the play icon and screen-off state are still applied.
	 */
	void pause() {
		details_main.setKeepScreenOn(false);
		try {
			mediaPlayer.pause();
		}
		catch (Exception e) {
		}
		video_action_button.setImageResource(R.drawable.white_play);
	}

	/**
	 * On phones the flag flips and the activity is forced into landscape for fullscreen or back
	 * into portrait. On tablets setVideoSize must run before the flip, because it reads the old
	 * value. setVideoDimensions must run after it, because it sizes for the new value.
	 */
	public void toggleFullscreen() {

		D.log(TAG, "toggleFullscreen: " + isFullscreen);
		overlay_header.setVisibility(View.GONE);
		overlay_controllers.setVisibility(View.GONE);

		Utils.tracker.trackFullscreenEvent("Video", !isFullscreen);

		if (Utils.isMobile) {
			if (isFullscreen) {
				this.isFullscreen = !this.isFullscreen;
				actualInfoView.setVisibility(View.VISIBLE);
				LinearLayout related = (LinearLayout) layout.findViewById(R.id.relative_layout);
				related.setVisibility(View.VISIBLE);
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				act.setFullscreen(false);

			}
			else {
				this.isFullscreen = !this.isFullscreen;
				actualInfoView.setVisibility(View.GONE);
				LinearLayout related = (LinearLayout) layout.findViewById(R.id.relative_layout);
				related.setVisibility(View.GONE);
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				act.setFullscreen(true);

			}
		}
		else {
			setVideoSize();
			this.isFullscreen = !this.isFullscreen;
			setVideoDimensions();
		}
	}

	/**
	 * Takes the box for the current mode and orientation from Utils.dimensions, then fits the 16:9
	 * ratio. In landscape the height is kept: a 540 high box gives 1280*540/720 = 960 wide. In
	 * portrait the width is kept: 800 wide gives 720*800/1280 = 450 high. Integer division
	 * truncates. Any other orientation keeps the box unchanged.
	 */
	void setVideoDimensions() {
		int w, h;
		int ori = act.getResources().getConfiguration().orientation;
		float[] dims = Utils.dimensions.getDimensions(isFullscreen, ori);

		w = (int) dims[0];
		h = (int) dims[1];
		D.log(TAG, "DIMS: " + dims[0] + "x" + dims[1]);

		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			w = ((mVideoWidth * h) / mVideoHeight);
		}
		else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			h = ((mVideoHeight * w) / mVideoWidth);
		}
		D.log(TAG, "DIMS 2: " + w + " x" + h);
		holder.setFixedSize(w, h);
	}

	/**
	 * Runs before isFullscreen flips, so true here means leaving fullscreen: the info panel and
	 * the related list come back and the activity leaves fullscreen.
	 */
	void setVideoSize() {
		if (isFullscreen) {
			D.log(TAG, "CLOSE FULLSCREEN");
			D.log(TAG, "SCREEN: " + Utils.getScreenDimensions(act)[0] + "x" + Utils.getScreenDimensions(act)[1]);
			actualInfoView.setVisibility(View.VISIBLE);
			LinearLayout related = (LinearLayout) layout.findViewById(R.id.relative_layout);
			related.setVisibility(View.VISIBLE);
			act.setFullscreen(false);
		}
		else {
			D.log(TAG, "OPEN FULLSCREEN");
			act.setFullscreen(true);
			actualInfoView.setVisibility(View.GONE);
			LinearLayout related = (LinearLayout) layout.findViewById(R.id.relative_layout);
			related.setVisibility(View.GONE);
		}
	}

	/**
	 * Fades the view's alpha over 200 ms. Visibility changes only when the animation ends, and a
	 * faded-out view becomes INVISIBLE, so it keeps its place in the layout.
	 */
	void toggleOverlay(final View v) {
		if (v.getVisibility() == View.VISIBLE) {
			v.animate()
			.alpha(0.0f)
			.setDuration(200)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					v.setVisibility(View.INVISIBLE);
				}
			});
		}
		else {

			v.animate()
			.alpha(1.0f)
			.setDuration(200)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					v.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * The channel needs at least its id here. GetChannel replaces it with the full record when the
	 * request succeeds.
	 */
	void loadContent(Channel ch) {
		Utils.tracker.trackScreenView("Live TV - " + ch.getName());

		this.channel = ch;

		new GetChannel().execute();
	}

	/**
	 * On mobile data with mobile playback turned off, only the dialog is shown and the chain stops
	 * before any rights check or player is created.
	 */
	void updateUi() {	
		setInfo();		
		if (Utils.isConnectedMobile(ctx) && !Utils.mobileDataEnable) {
			ConnectionDialog dialog = new ConnectionDialog();
			dialog.show(act.getFragmentManager(), "connectionDialog");
		}
		else {
			new GetRights().execute();
		}
	}

	/**
	 * An empty name leaves the overlay title blank and keeps the old info title. An empty summary
	 * keeps the previous description. The subtitle is cleared and only setInfoEPG fills it.
	 */
	void setInfo() {
		overlay_title.setText(Utils.notEmptyString(channel.getName()) ? channel.getName() : "");
		Utils.setTypeface(info_title, ctx, R.string.lato_bold);
		overlay_subtitle.setText("");
		if (Utils.notEmptyString(channel.getName())) {
			info_title.setText(channel.getName());
			Utils.setTypeface(info_title, ctx, R.string.lato_regular);
			info_title.setVisibility(View.VISIBLE);			
		}			
		if (Utils.notEmptyString(channel.getSummary())) {
			info_desc.setText(channel.getSummary());
			info_desc.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Must follow any change of actualInfoView and come before setInfo or setInfoEPG, so the info
	 * fields point at the panel on screen. On phones info_btn sits in the main layout; on tablets
	 * it sits inside the panel.
	 */
	void renderInfo() {
		Utils.setTypeface(Utils.isMobile ? (TextView) layout.findViewById(R.id.info_btn) : (TextView) actualInfoView.findViewById(R.id.info_btn), ctx, R.string.archivo_bold);
		info_title = (TextView) actualInfoView.findViewById(R.id.info_title);
		Utils.setTypeface(info_title, ctx, R.string.lato_bold);
		info_sub_title = (TextView) actualInfoView.findViewById(R.id.info_sub_title);
		info_duration = (TextView) actualInfoView.findViewById(R.id.info_duration);
		info_classific = (TextView) actualInfoView.findViewById(R.id.info_classific);
		info_desc = (TextView) actualInfoView.findViewById(R.id.info_desc);
	}

	/**
	 * Any previous player is released before a new one is made, so only one player exists at a
	 * time. The source is adUrl while hasAd is true, otherwise the channel's standard stream.
	 * onPrepared starts playback.
	 */
	void setVideoPlayer() {
		D.log(TAG, "setVideoPlayer: "+ channel.getName());

		try {
			releaseMediaPlayer();

			mediaPlayer = new MediaPlayer();		
			D.log("Ads", "hasAd:" + hasAd);
			if (hasAd) {
				D.log("Ads", "Ad URL: " + adUrl);
				mediaPlayer.setDataSource(adUrl);			
			}
			else {
				D.log(TAG, "Channel URL: " + channel.getStdStreamUrl());
				mediaPlayer.setDataSource(channel.getStdStreamUrl());				
			}

			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();
			toggleProgressBar(true);

			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);


		}
		catch (Exception e) {
			D.log(TAG, "setVideoPlayer excp");
			D.log(TAG, e);
			e.printStackTrace();
		}

	}

	/**
	 * The spinner and the play/pause button take turns in the same place: showing one hides the
	 * other.
	 */
	public void toggleProgressBar(boolean show) {
		if (show) {
			video_action_button.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		}
		else {
			video_action_button.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns early when there is no ad or no impression list. Otherwise each impression URL is
	 * requested once for this ad response.
	 */
	public void renderImpressions() {
		if (ad == null || ad.impressions == null || ad.impressions.isEmpty()) {
			return;
		}

		for (String imp : ad.impressions) {
			D.log(TAG, "IMPRESSIONS: " + imp);
			new DownloadImageTask().execute(imp);
		}
	}

	/**
	 * On any failure doInBackground returns null. onPostExecute still adds an ImageView at 0x0
	 * size to details_main, so the image never takes space on screen.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap icon = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			}
			catch (Exception e) {
				D.log("Error", e.getMessage());
				e.printStackTrace();
			}
			return icon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
			ImageView imgView = new ImageView(ctx);
			imgView.setLayoutParams(layoutParams);
			imgView.setImageBitmap(result);
			details_main.addView(imgView);
		}
	}

	/**
	 * onPreExecute hides the details behind the full-screen spinner until onPostExecute runs,
	 * whether the request succeeds or fails.
	 */
	public class GetChannel extends AsyncTask<Void, Void, Channel> {
		@Override
		protected void onPreExecute() {
			D.log(TAG, "Get channel: " + channel.getId());
			toogleLoading(true);
		}

		@Override
		protected Channel doInBackground(Void... params) {
			Channel result = null;
			try {
				result = Utils.connector.getChannel(channel.getId(), rewrite);
			}
			catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Channel result) {
			D.log(TAG, "" + result);
			// A failed request gives a null result: the screen shows nothing more and keeps the
			// channel it was given.
			if (result == null) {
				toogleLoading(false);
				return;
			}
			// The fetched record replaces the channel and is reported to the activity. Then the
			// guide refresh and the rights, ads and playback chain both start.
			channel = result;
			act.setSelectedChannel(channel);

			new GetEPG().execute();
			updateUi();
			toogleLoading(false);
		}
	}

	/**
	 * Request errors are swallowed and give null, which onPostExecute treats as no update.
	 */
	public class GetEPG extends AsyncTask<Void, Void, HashMap<String, EPG>> {
		@Override
		protected HashMap<String, EPG> doInBackground(Void... params) {
			HashMap<String, EPG> map = null;
			try {
				map = Utils.connector.getLiveTvEPG();
			}
			catch (Exception e) {
			}
			return map;
		}

		@Override
		protected void onPostExecute(HashMap<String, EPG> result) {
			// A failed request gives null; the programmes already known are kept.
			if (result != null)
				mapEPG = result;
			setInfoEPG();
			D.log(TAG, "mapEPG: " + mapEPG);
			if (loadRelated) {
				new GetRelated().execute();
				loadRelated = false;
			}
		}
	}

	Handler hand;
	Runnable runner;
	public HashMap<String, EPG> mapEPG = new HashMap<String, EPG>();

	/**
	 * Only a guide entry for the current channel id fills the subtitle, times and description.
	 * Without one, nothing is changed and no further refresh is planned.
	 */
	public void setInfoEPG() {
		if (mapEPG.containsKey(channel.getId())) {
			EPG epg = mapEPG.get(channel.getId());
			overlay_subtitle.setText(epg.getTitle());
			info_sub_title.setText(epg.getTitle());
			info_sub_title.setVisibility(View.VISIBLE);
			String sd= Utils.getTime("HH:mm", epg.getStartDate());
			String ed= Utils.getTime("HH:mm", epg.getEndDate());
			info_duration.setText(sd + " - " + ed);
			info_duration.setVisibility(View.VISIBLE);
			info_desc.setText(epg.getDescription());
			info_desc.setVisibility(View.VISIBLE);

			// The refresh runs when the programme ends: one ending in 12 minutes gives 720000 ms.
			// An end already passed gives 5 * 60 * 1000 = 300000 ms instead.
			long delay = epg.getEndDate().getTime() - new Date().getTime();
			if (delay < 0) {
				delay = 5 * 60 * 1000;
			}

			runner = new Runnable() {
				@Override
				public void run() {
					new GetEPG().execute();
				}
			};

			// The new Handler is bound to the looper of the calling thread, the main thread when
			// called from onPostExecute.
			hand = new Handler();
			hand.postDelayed(runner, delay);
		}
	}

	ArrayList<RelatedChannel> relatedChannels;

	/**
	 * Rebuilds the list from scratch, one RelatedChannel per channel with its guide entry, which
	 * may be null. The current channel is marked by an id match.
	 */
	void loadRelatedItems(ArrayList<Channel> relatedItems) {
		related_list.removeAllViews();

		// Phones get full-width rows 60dp high with a 10dp bottom gap. Tablets get 140x155dp tiles
		// with a 4dp gap on the right. One params object is shared by all items.
		final int w = Utils.isMobile ? LinearLayout.LayoutParams.MATCH_PARENT : Utils.dpToPx(ctx, 140);
		final int h = Utils.isMobile ? Utils.dpToPx(ctx, 60) : Utils.dpToPx(ctx, 155);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
		if (Utils.isMobile) {
			layoutParams.setMargins(0, 0, 0, Utils.dpToPx(ctx, 10));
		}
		else {
			layoutParams.setMargins(0, 0, Utils.dpToPx(ctx, 4), 0);
		}

		relatedChannels = new ArrayList<RelatedChannel>();

		for (final Channel c : relatedItems) {
			final RelatedChannel relCh = new RelatedChannel(c, ctx, c.getId().equals(channel.getId()), "tv", mapEPG.get(c.getId()));

			View itemView = relCh.getView();
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the channel already shown does nothing. Any other tap asks the
					// activity to switch to that channel.
					if (!c.getId().equals(channel.getId())) {
						act.setSelectedChannel(c);
						act.updateLiveTVChannel(c, false);
					}
				}
			});

			// Kept so onStop can stop the guide updates of every item.
			relatedChannels.add(relCh);

			related_list.addView(itemView, layoutParams);
		}

		ProgressBar progBar = (ProgressBar) layout.findViewById(R.id.progBar);
		progBar.setVisibility(View.GONE);

	}

	/**
	 * onPreExecute shows the small spinner over the related list, and loadRelatedItems hides it
	 * again.
	 */
	public class GetRelated extends AsyncTask<Void, Void, ArrayList<Channel>> {
		@Override
		protected void onPreExecute() {
			D.log(TAG, "GetRelated PRE");
			ProgressBar progBar = (ProgressBar) layout.findViewById(R.id.progBar);
			progBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Channel> doInBackground(Void... params) {
			// A failed request leaves the list empty.
			ArrayList<Channel> result = new ArrayList<Channel>();
			try {
				if (Utils.submenu_live_tv_channels == null)// the channel list is fetched once and cached
					Utils.submenu_live_tv_channels = Utils.connector.getTVLiveChannels();
				
				// result is the cached list object itself, not a copy.
				result = Utils.submenu_live_tv_channels;
			}
			catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Channel> result) {
			D.log(TAG, "GetRelated POS");
			loadRelatedItems(result);
		}
	}

	/**
	 * Runs after updateUi lets playback go ahead. A blocked channel hides the video area and
	 * releases the player; an allowed one shows it and asks for an ad.
	 */
	public class GetRights extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return Utils.isContentBlocked(channel.getRights_api());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			D.log(TAG, "" + result);
			// A screen already left neither releases nor starts the shared player.
			if (!isAdded())
				return;
			if (result) {
				releaseMediaPlayer();
				toogleNoRights(true);
			}
			else {
				toogleNoRights(false);
				new GetAds().execute();
			}
		}
	}

	/**
	 * The channel id is appended to a fixed encoded string to form the ad request. Parsing happens
	 * off the main thread.
	 */
	public class GetAds extends AsyncTask<Void, Void, Advertising> {
		@Override
		protected Advertising doInBackground(Void... params) {
			// Parsed here on a background thread; the ad field is set only once parsed, on the
			// main thread, where the surface click handler reads it.
			Advertising ad = new Advertising("app_play.rtp.pt%2Fandroid%2Fdireto%2Ftv%2F" + channel.getId());
			ad.parseXML();
			return ad;
		}

		@Override
		protected void onPostExecute(Advertising result) {
			// A screen already left starts no player.
			if (!isAdded())
				return;
			ad = result;
			adUrl = result.getFileUrl();
			D.log("Ads", result.toString());
			// A null or empty file URL means no ad, so setVideoPlayer opens the channel stream
			// directly.
			if (adUrl == null || adUrl.equals("")) {
				hasAd = false;
			}
			else {
				hasAd = true;
			}
			setVideoPlayer();
			renderImpressions();
		}
	}

	/**
	 * Swaps the full-screen spinner with the details content: exactly one of the two is visible.
	 */
	void toogleLoading(boolean show) {
		if (show) {
			loading.setVisibility(View.VISIBLE);
			details_main.setVisibility(View.GONE);
		}
		else {
			loading.setVisibility(View.GONE);
			details_main.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the no-rights message with the video area: exactly one of the two is visible.
	 */
	void toogleNoRights(boolean show) {
		if (show) {
			noRightsLayout.setVisibility(View.VISIBLE);
			videoLayout.setVisibility(View.GONE);
		}
		else {
			noRightsLayout.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		D.log(TAG, "SURFACE CHANGED: format:" + format + "; w:" + width + "; h" + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		D.log(TAG, "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		D.log(TAG, "surfaceDestroyed");
	}

	/**
	 * A size of 0 arrives while the real size is still unknown and is ignored. Otherwise the
	 * container size is recorded, the surface is first set to 1280x720, and setVideoDimensions
	 * then fits it to the current mode and orientation.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		D.log(TAG, "onVideoSizeChanged: w:" + width + ", h:" + height);
		if (width == 0 || height == 0) {
			D.log(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		final View videoContainer = layout.findViewById(R.id.details_video_layout);

		videoDims = new int[] { videoContainer.getWidth(), videoContainer.getHeight() };
		D.log(TAG, "onVideoSizeChanged DIMS 1:" + videoDims[0] + "x" + videoDims[1]);

		holder.setFixedSize(mVideoWidth, mVideoHeight);
		setVideoDimensions();
	}

	/**
	 * Builds a readable description of the error codes for the log. Returning true marks the error
	 * as handled, so MediaPlayer does not also call onCompletion. Nulling thread_progresso stops
	 * the ticker, and after the release the play button builds a new player.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		final StringBuilder sb = new StringBuilder();
		sb.append("Media Player Error: ");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			sb.append("Not Valid for Progressive Playback");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sb.append("Server Died");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sb.append("Unknown");
			break;
		default:
			sb.append(" Non standard (");
			sb.append(what);
			sb.append(")");
		}
		sb.append(" (" + what + ") ");
		sb.append(extra);
		D.log(TAG, "onError" + sb.toString());
		video_action_button.setImageResource(R.drawable.white_play);
		thread_progresso = null;
		releaseMediaPlayer();
		return true;
	}

	/**
	 * Called once prepareAsync finishes, both for the first start and for the reopen that play
	 * falls back to.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		startVideoPlayback();
	}

	/**
	 * When the ad ends, hasAd is cleared first, so setVideoPlayer opens the channel stream. When
	 * the channel stream itself ends, the player is just released.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (hasAd) {
			hasAd = false;
			setVideoPlayer();			
		}
		else {
			releaseMediaPlayer();
		}
		
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		D.log(TAG, "onBufferingUpdate percent:" + percent);
	}

	/**
	 * The new thread is stored before start, so its loop check passes. Any older ticker sees a
	 * different field value and exits.
	 */
	private void startVideoPlayback() {
		D.log(TAG, "startVideoPlayback");
		if (mediaPlayer != null) {
			thread_progresso = new ThreadProgresso(handler);
			thread_progresso.start();
			mediaPlayer.start();
			video_action_button.setImageResource(R.drawable.white_pause);
			toggleProgressBar(false);
		}
	}

	/**
	 * The null check makes repeated calls harmless. Nulling thread_progresso stops the ticker
	 * together with the player.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			thread_progresso = null;
		}
	}

	/**
	 * Playback pauses but the player is kept. Pressing play afterwards takes play's reopen path.
	 */
	public void onPause() {
		D.log(TAG, "onPause");
		super.onPause();
		pause();
	}

	/**
	 * The static player is released here, so a replacement fragment starts without one.
	 */
	public void onDestroy() {
		D.log(TAG, "onDestroy");
		super.onDestroy();
		releaseMediaPlayer();
	}

	/**
	 * Blocks on the Utils.notifyMenuChanges monitor. Each notify on it sends one empty message to
	 * the handler it was given, handlerMenu.
	 */
	public class ThreadListener extends Thread {
		Handler mHandler;

		public ThreadListener(Handler h) {
			mHandler = h;
		}

		public void run() {
			Thread thread = Thread.currentThread();
			// The loop runs only while this thread is the one stored in threadListener; onStop
			// nulls that field and interrupts the wait, and the interrupt ends it without a
			// message. A fresh listener is created on every onResume.
			while (thread == threadListener) {
				synchronized (Utils.notifyMenuChanges) {
					try {
						Utils.notifyMenuChanges.wait();
					}
					catch (InterruptedException e) {
						return;
					}
				}
				Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);
			}
		}
	}

	ThreadListener threadListener;

	/**
	 * The EPG refresh that onStop removed runs at once when the screen is shown again, and
	 * plans the next one.
	 */
	public void onStart() {
		super.onStart();
		if (hand != null && runner != null) {
			hand.removeCallbacks(runner);
			hand.post(runner);
		}
	}

	/**
	 * A fresh listener is started on every resume; onStop ends it.
	 */
	public void onResume() {
		D.log(TAG, "onResume");
		threadListener = new ThreadListener(handlerMenu);
		threadListener.start();
		super.onResume();
	}

	public void onStop() {
		D.log(TAG, "onStop");
		// Clearing this field and waking the thread makes ThreadListener exit.
		if (threadListener != null)
			threadListener.interrupt();
		threadListener = null;
		// The guide updates of each related item are stopped. onStart does not restart them, and
		// the list is rebuilt only if GetRelated runs again.
		if(relatedChannels != null) {
			for(RelatedChannel rc : relatedChannels) {
				rc.stopEPG();
			}
		}
		if(hand!= null && runner != null) {
			hand.removeCallbacks(runner);
		}
		super.onStop();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, and receives the
	 * ThreadProgresso ticks. Offline, a playing stream is paused; the inner catch absorbs a
	 * missing player. Online, with an ad at 5000 of 20000 ms, setProgress gets the strings for
	 * 5000 and 15000.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (!Utils.isConnected(ctx)) {
					try {
						if (mediaPlayer.isPlaying()) {
							pause();
						}
					}
					catch (Exception e) {
					}
				}
				else {
					if (mediaPlayer != null) {
						final int current = mediaPlayer.getCurrentPosition();
						final String elapsedTime = Utils.convertTime(current);
						final String remainingTime = Utils.convertTime(mediaPlayer.getDuration() - current);
						setProgress(elapsedTime, remainingTime, current);
					}
					else {
						releaseMediaPlayer();
					}
				}
			}
			catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only tablets resize the surface when the menu change notification arrives.
	 */
	final Handler handlerMenu = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			D.log(TAG, "RENDER UI 3");
			if (!Utils.isMobile) { // Only on Tablets
				setVideoDimensions();
			}
		}
	};

	/**
	 * Sends a tick at once and then about every 1000 ms, for as long as it is the thread stored in
	 * thread_progresso. An interrupt is only logged, and the loop then checks the field again.
	 */
	private class ThreadProgresso extends Thread {
		Handler mHandler;

		ThreadProgresso(Handler h) {
			mHandler = h;
		}

		public void run() {
			Thread thread = Thread.currentThread();
			while (thread == thread_progresso) {
				final Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					D.log(TAG, "Thread Interrupted");
				}
			}
		}
	}
}
