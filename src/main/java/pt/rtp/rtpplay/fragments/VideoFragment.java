/*
 * Plays one episode of a program inside a fragment, together with its details panel, a list of its
 * parts and related episodes, an optional pre-roll ad and timed captions. Loading runs as a chain
 * of AsyncTasks: GetEpisode fetches the episode and picks its first asset, then GetRelated builds
 * the list while updateUi fills the details and runs GetRights. If the asset is not blocked,
 * GetAds decides whether an ad plays first, and setVideoPlayer prepares a single static
 * MediaPlayer. Once prepared, playback starts with a once-a-second progress thread whose messages
 * refresh the seek bar through a Handler, plus an optional caption poller, and when an ad
 * completes the same player setup runs again for the episode. Phones switch panels with tabs and
 * rotate for fullscreen, while other devices rearrange layout weights by orientation.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import java.util.Collection;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.WebViewer;
import pt.rtp.rtpplay.api.Asset;
import pt.rtp.rtpplay.api.Episode;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.subtitles.subtitlefile.Caption;
import pt.rtp.rtpplay.subtitles.subtitlefile.FormatTTML;
import pt.rtp.rtpplay.subtitles.subtitlefile.TimedTextObject;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

/**
 * The fragment is its own listener for the player and surface callbacks, so each MediaPlayer built
 * in setVideoPlayer reports back to these methods.
 */
public class VideoFragment extends Fragment 
	implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener , MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	
	final String TAG = "VideoFragment";
	
	/**
	 * Program passed in the arguments. Its episode is replaced whenever a new episode is loaded or
	 * picked from the related list, and its ids build the share link and the ad request.
	 */
	private Program program;
	
	public TextView captions_btn;
	
	/**
	 * The asset (part) being played. It is set to the first asset after each episode load and
	 * replaced when a part is picked; the rights check, stream URL, subtitles and the selected
	 * mark all read it.
	 */
	private Asset actualAsset;
	private ImageLoader imageLoader;
	
	/**
	 * Host activity, cast in onAttach and used for orientation and fullscreen calls.
	 */
	RTPPlay act;
	
	private SurfaceHolder holder;
    private SurfaceView surfaceView;
	
	private LinearLayout details_main, 
						 related_list;
	
	private LinearLayout overlay_header;
	private View overlay_controllers; 
	
	private ImageButton share_button,
						share_fscr_button,
						video_action_button,
						fullscreen_btn,
						close_fullscreen;
	
	private TextView overlay_title,
					 overlay_subtitle,
					 info_title,
					 info_sub_title,
					 info_duration,
					 info_classific,
					 elapsed_time,
					 remaining_time,
					 info_desc;
	
	/**
	 * actualInfoView is whichever details panel is in use, chosen in onCreateView on phones or by
	 * setLandscape and setPortrait elsewhere.
	 */
	private View layout, videoLayout, actualInfoView, noRightsLayout;
	
	private ProgressBar loading;
	private ProgressBar loadingBar;
	/**
	 * Static, so it is shared by every instance of the fragment and reassigned in each buildUi.
	 */
	private static SeekBar player_bar;
	
	ThreadListener threadListener;
	/**
	 * Volatile because the progress thread keeps looping only while this field still points to it;
	 * assigning null or a new thread on the main thread ends the old loop at its next check.
	 */
	volatile ThreadProgresso thread_progresso;
	
	/**
	 * Starts false in buildUi and flips only in toggleFullscreen.
	 */
	private boolean isFullscreen;
	Context ctx;
	
	/**
	 * Static, so at most one player exists across all instances. releaseMediaPlayer both frees it
	 * and sets it to null, and most methods test for null before using it.
	 */
	protected static MediaPlayer mediaPlayer;
	/**
	 * Container size recorded in onVideoSizeChanged; it is only logged.
	 */
	int[] videoDims;
	
	/**
	 * Aspect ratio used for scaling in setVideoDimensions; the code here assigns these values only
	 * at this point.
	 */
	private int mVideoWidth = 1280, 
				mVideoHeight = 720;
	
	/**
	 * Ad parsed by GetAds; null until that task has run.
	 */
	Advertising ad;
	/**
	 * Static flag meaning the current or next playback is the ad rather than the episode. GetAds
	 * sets it and onCompletion clears it when the ad ends; while it is true, seeking is ignored
	 * and the countdown shows.
	 */
	static boolean hasAd = false;
	
	/**Ads**/
	static String adUrl;
	/**
	 * Captions stuff. 
	 */
	public boolean activeCaptions = false;
	/**
	 * Parsed captions, written by SubtitleAsyncTask on its worker thread and read by the caption
	 * poller.
	 */
	public TimedTextObject srt;
    /**
     * Poll period, in milliseconds, of the caption runnable.
     */
    public int SUBTITLE_DISPLAY_CHECK = 100;
    /**
     * Created without a Looper argument, so posted work runs on the thread that constructs the
     * fragment.
     */
    private Handler subtitleDisplayHandler = new Handler();
    /**
     * On each run, while a player exists, the poller looks up the caption covering the current
     * position and reposts itself 100 ms later. Once the player is released the run ends without
     * reposting, so polling stops. Captions are scanned in the order the map returns them.
     */
    private Runnable subtitle = new Runnable() {
        public void run() 
        {
            if (mediaPlayer != null) 
            {
    			if (mediaPlayer.isPlaying())
    			{
    				// Example: at 5000 ms with captions 1000–2000 and 4000–6000 in that order, the
    				// first has ended so captions are hidden, then the second covers 5000, is
    				// shown, and the loop stops.
    				int progress = mediaPlayer.getCurrentPosition();
                    Collection<Caption> listOfCaptions = srt.captions.values();
                    for (Caption caption : listOfCaptions) {
                            if (progress >= caption.start.getMilliseconds() && progress <= caption.end.getMilliseconds()) {
                                    onTimedText(caption);
                                    break;
                            } else if (progress > caption.end.getMilliseconds())
                                    onTimedText(null);
                    }
      			}
    			subtitleDisplayHandler.postDelayed(this, SUBTITLE_DISPLAY_CHECK);
            }            
        }
    };
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D.log(TAG, "onAttach");
		// The host must be an RTPPlay, or this cast throws ClassCastException. ctx is its base
		// context, used for inflating, typefaces and the player wake lock.
		act = (RTPPlay) getActivity();
		ctx = act.getBaseContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D.log(TAG, "onCreate");
		// Precondition: the arguments hold a serializable Program under "PROGRAM"; with no
		// arguments, getArguments returns null and this line throws.
		program = (Program) getArguments().getSerializable("PROGRAM");
		D.log(TAG, "TAB: " + program);
		// A retained instance is kept when the activity is re-created, so onCreate does not run
		// again and the loaded program and other fields survive; the views are still rebuilt in
		// onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		D.log(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.details_layout, container, false);
		
		// layout must be set before buildUi, which finds every view through it.
		layout = v;
		buildUi();
		// Phones always use info_layout_2 and swap between it and the related list with two
		// tab-like buttons; other devices choose the panel by orientation.
		if (Utils.isMobile) {
			actualInfoView = layout.findViewById(R.id.info_layout_2);
			final TextView episodesBtn = (TextView) layout.findViewById(R.id.episodes_btn);
			Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
			final TextView infoBtn = (TextView) layout.findViewById(R.id.info_btn);
			Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
			
			episodesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The episodes tab hides the details and shows the related list.
					// setTextAppearance resets the font, so the typeface is applied again after
					// each style change.
					actualInfoView.setVisibility(View.GONE);
					//set colors
					infoBtn.setTextAppearance(ctx, R.style.gray_button);
					infoBtn.setBackgroundResource(R.drawable.gray_rounded_border);
					Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
					layout.findViewById(R.id.related).setVisibility(View.VISIBLE);
					episodesBtn.setTextAppearance(ctx, R.style.gray_button_active);
					episodesBtn.setBackgroundResource(R.drawable.gray_rounded_active);
					Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
				}
			});	
			
			infoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actualInfoView.setVisibility(View.VISIBLE);
					//set colors
					infoBtn.setTextAppearance(ctx, R.style.gray_button_active);
					infoBtn.setBackgroundResource(R.drawable.gray_rounded_active);
					Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
					layout.findViewById(R.id.related).setVisibility(View.GONE);
					//set colors
					episodesBtn.setTextAppearance(ctx, R.style.gray_button);
					episodesBtn.setBackgroundResource(R.drawable.gray_rounded_border);
					Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
				}
			});
			
			// setInfo writes into these references; on phones they are bound here.
			info_title = (TextView)actualInfoView.findViewById(R.id.info_title);
			Utils.setTypeface(info_title, ctx, R.string.lato_bold);

			info_sub_title = (TextView)actualInfoView.findViewById(R.id.info_sub_title);
			info_duration = (TextView)actualInfoView.findViewById(R.id.info_duration);
			info_classific = (TextView)actualInfoView.findViewById(R.id.info_classific);
			info_desc = (TextView)actualInfoView.findViewById(R.id.info_desc);
		}
		else {
			// For an orientation other than landscape or portrait, neither branch runs and
			// actualInfoView keeps its previous value.
			int ori = act.getResources().getConfiguration().orientation;
			//if its landscape
			if (ori == Configuration.ORIENTATION_LANDSCAPE)
				setLandscape();
			//if its portrait
			else if (ori == Configuration.ORIENTATION_PORTRAIT)
				setPortrait();
			
			actualInfoView.setVisibility(View.VISIBLE);
			// renderInfo binds the info text views from the panel just chosen.
			renderInfo();
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		D.log(TAG, "onActivityCreated");
		// ImageLoader is a process-wide singleton. It is configured here, before loadContent, so
		// that loadRelatedItems can display thumbnails through imageLoader.
		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(ctx));
		imageLoader = ImageLoader.getInstance();
		// Starts the loading chain with the program from the arguments.
		loadContent(program);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// On non-phone layouts the panel and column weights are chosen again for the new
		// orientation.
		if (!Utils.isMobile) {
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setLandscape();
			}
			else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setPortrait();
			}
		}
		
		if (!isFullscreen) actualInfoView.setVisibility(View.VISIBLE);
		else actualInfoView.setVisibility(View.GONE);
		
		// renderInfo must run before setInfo, so the text lands in the views of the panel now in
		// use and not in the one just hidden.
		renderInfo();
		setInfo();
		setVideoDimensions();
				
	}
	
	/**
	 * Sets weights 1 and 2 on the columns linear_layout and relative_layout, copying their width
	 * and height, and switches to the side panel info_layout. Making that panel visible is left to
	 * the caller.
	 */
	void setLandscape() {
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.linear_layout);
    	ll.setLayoutParams(new TableLayout.LayoutParams(ll.getLayoutParams().width, ll.getLayoutParams().height, 1));
    	LinearLayout rl = (LinearLayout) layout.findViewById(R.id.relative_layout);
    	rl.setLayoutParams(new TableLayout.LayoutParams(rl.getLayoutParams().width, rl.getLayoutParams().height, 2));
    	
    	View info = layout.findViewById(R.id.info_layout);
    	layout.findViewById(R.id.info_layout_2).setVisibility(View.GONE);
    	
    	actualInfoView = info;
	}
	
	/**
	 * Mirror of setLandscape with weights 2 and 1. It hides info_layout and uses info_layout_2,
	 * and leaves that panel's visibility to the caller.
	 */
	void setPortrait() {
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.linear_layout);
    	ll.setLayoutParams(new TableLayout.LayoutParams(ll.getLayoutParams().width, ll.getLayoutParams().height, 2));
    	LinearLayout rl = (LinearLayout) layout.findViewById(R.id.relative_layout);
    	rl.setLayoutParams(new TableLayout.LayoutParams(rl.getLayoutParams().width, rl.getLayoutParams().height, 1));
    	
    	View info = layout.findViewById(R.id.info_layout);
    	View info2 = layout.findViewById(R.id.info_layout_2);
    	info.setVisibility(View.GONE);
    	
    	actualInfoView = info2;
	}
	
	/**
	 * Binds every control through layout and wires its listeners. isFullscreen is reset here, so a
	 * rebuilt view starts in normal mode.
	 */
	void buildUi() {
		details_main = (LinearLayout) layout.findViewById(R.id.details_main);
		details_main.setKeepScreenOn(true);
		related_list = (LinearLayout) layout.findViewById(R.id.related_list);
		videoLayout = layout.findViewById(R.id.details_video_layout);
		noRightsLayout = layout.findViewById(R.id.no_rights_layout);
		loading = (ProgressBar) layout.findViewById(R.id.loading);
		loadingBar = (ProgressBar) layout.findViewById(R.id.loadingBar);
		//share button
		share_button = (ImageButton) layout.findViewById(R.id.share_btn);
		share_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The share link is built from the program id, the episode id and the episode's
				// rewrite name, so it needs a loaded episode.
				String pid = program.getId();
				String eid = program.getEpisode().getId();
				String pnm = program.getEpisode().getProgramRewrite();
				Utils.shareThis(act, "http://www.video-share.example/play/p" + pid + "/e" + eid + "/" + pnm);
			}
		});
		
		share_fscr_button = (ImageButton) layout.findViewById(R.id.overlay_share_btn);
		share_fscr_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the overlay share button also reports a share event to the tracker.
				Utils.tracker.trackEvent("Video", "Share");
				String pid = program.getId();
				String eid = program.getEpisode().getId();
				String pnm = program.getEpisode().getProgramRewrite();
				Utils.shareThis(act, "http://www.video-share.example/play/p" + pid + "/e" + eid + "/" + pnm);
			}
		});
		
		overlay_header = (LinearLayout) layout.findViewById(R.id.overlay_header);
		overlay_controllers = layout.findViewById(R.id.video_controllers);
		
		overlay_title = (TextView) layout.findViewById(R.id.overlay_title);
		overlay_subtitle = (TextView) layout.findViewById(R.id.overlay_subtitle);
		
		isFullscreen = false;
		
		fullscreen_btn = (ImageButton) layout.findViewById(R.id.video_fullscreen_button);
		fullscreen_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});

		close_fullscreen = (ImageButton) layout.findViewById(R.id.close_fullscreen);
		close_fullscreen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});
		
		/**
		 * Captions stuff
		 */
		captions_btn = (TextView) layout.findViewById(R.id.captions_button);
		captions_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toogleCaptions();
			}
		});
		
		video_action_button = (ImageButton) layout.findViewById(R.id.video_action_button);
		video_action_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionButton();
			}
		});
		// The bar counts milliseconds, because its max is set to the player's duration; only
		// changes dragged by the user seek.
		player_bar = (SeekBar) layout.findViewById(R.id.video_player_bar);
		player_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					seekTo(progress);
				}
			}
		});
		
		elapsed_time = (TextView) layout.findViewById(R.id.video_player_elapsed_time);
		remaining_time = (TextView) layout.findViewById(R.id.video_player_remaining_time);
		
		surfaceView = (SurfaceView) layout.findViewById(R.id.surfaceView);
		// A tap on the video toggles the controls, and in fullscreen the header fades with them.
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
					if (overlay_controllers.getVisibility() == View.VISIBLE) {
						// A tap while the controls are showing opens the ad click URL only once;
						// the click URL is cleared afterwards, while hasAd stays set so the episode
						// still follows the ad. Before GetAds has run there is no ad yet.
						if (ad != null && Utils.notEmptyString(ad.getClickUrl()) && hasAd) {
							Bundle bundle = new Bundle();
							bundle.putString("WEBVIEWER_URL", ad.getClickUrl());
							Intent intent = new Intent(ctx, WebViewer.class);
							intent.putExtras(bundle);
							startActivity(intent);
							ad.setClickUrl(null);
						}
					}
					if (isFullscreen) {
						toggleOverlay(overlay_header);
						toggleOverlay(overlay_controllers);
					}
					else {
						toggleOverlay(overlay_controllers);
					}
				
			}
		});
			
		// The fragment receives the surface callbacks. The push-buffers type is what the player
		// needs on older Android versions; newer ones ignore setType.
		holder = surfaceView.getHolder();
		holder.addCallback(this);
 		holder.setKeepScreenOn(true);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		TextView episodesBtn = (TextView) layout.findViewById(R.id.episodes_btn);
		Utils.setTypeface(episodesBtn, ctx, R.string.archivo_bold);
		
	}
	
	/**
	 * Seeking is ignored while an ad plays, and also when there is no player.
	 */
	void seekTo(int progress) {
		Utils.tracker.trackEvent("Video", "Progress bar moved");
		if (!hasAd) {
			if (mediaPlayer!=null) {
				mediaPlayer.seekTo(progress);
			}
		}
	}

	/**
	 * Called from the progress Handler about once a second. The bar max is refreshed from the
	 * duration each time, and while an ad plays adTime shows a countdown built from the remaining
	 * time string.
	 */
	public void setProgress(String elapsed, String remaining, int current) {
		elapsed_time.setText(elapsed);
		remaining_time.setText(remaining);
		if (mediaPlayer != null)
			player_bar.setMax(mediaPlayer.getDuration());
		player_bar.setProgress(current);
		
		final TextView adTime = (TextView) layout.findViewById(R.id.adTime);
		if (hasAd) {
			adTime.setVisibility(View.VISIBLE);
			String format = "O programa começa dentro de ";
			format += remaining;
			format += " segundos";
			adTime.setText(format);
		}			
		else {
			if (adTime.getVisibility() == View.VISIBLE) adTime.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Toggles an existing player, or builds a new one after a release. A rebuild plays the ad
	 * again if hasAd is still set.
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
	 * If start is illegal in the player's state, the player is rebuilt instead and playback begins
	 * later from onPrepared. The pause icon is set either way.
	 */
	void play() {
		details_main.setKeepScreenOn(true);
		try {
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			D.log(TAG, "play excp");
			setVideoPlayer();
		}
		video_action_button.setImageResource(R.drawable.white_pause);

	}
	
	/**
	 * With a null player the call throws inside the try and is ignored, so onPause can call this
	 * when nothing plays. Keep-screen-on is dropped only on details_main.
	 */
	void pause() {
		details_main.setKeepScreenOn(false);
		try {
			mediaPlayer.pause();		
		}		
		catch (Exception e) {}		
		video_action_button.setImageResource(R.drawable.white_play);
	}
	
	/**
	 * Both overlays are hidden first. On phones the flag flips and the requested orientation
	 * change drives the layout. On other devices setVideoSize reads the flag before it flips, so
	 * it acts on the current state, and setVideoDimensions then reads the new one.
	 */
	public void toggleFullscreen() {
		D.log(TAG, "toggleFullscreen: " + isFullscreen);
		overlay_header.setVisibility(View.GONE);
		overlay_controllers.setVisibility(View.GONE);
		
		Utils.tracker.trackFullscreenEvent("Video", !isFullscreen);
		
		if (Utils.isMobile) {
			if (isFullscreen) {
				isFullscreen = !isFullscreen;
				actualInfoView.setVisibility(View.VISIBLE);
				LinearLayout related = (LinearLayout) layout.findViewById(R.id.relative_layout);
				related.setVisibility(View.VISIBLE);
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				act.setFullscreen(false);
			}
			else {
				isFullscreen = !isFullscreen;
				actualInfoView.setVisibility(View.GONE);
				LinearLayout related = (LinearLayout) layout.findViewById(R.id.relative_layout);
				related.setVisibility(View.GONE);
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				act.setFullscreen(true);
			}
		}
		else {
			setVideoSize();
			isFullscreen = !isFullscreen;
			
			setVideoDimensions();
		}
	}
	
	/**
	 * Set the video dimensions according with the screen size and orientation
	 */
	void setVideoDimensions() {
		//get the orientation
		int ori = act.getResources().getConfiguration().orientation;
		// Target box size from the shared dimensions helper, for the current mode and orientation.
		float[] dims = Utils.dimensions.getDimensions(isFullscreen, ori);
		int w = (int) dims[0], h = (int) dims[1];
		
		D.log(TAG, "DIMS: "+dims[0] + "x" + dims[1]);	
			
		// Landscape keeps the box height and derives the width; portrait keeps the width and
		// derives the height, in integer math. With 1280x720, an 800 px high box gives w =
		// 1280*800/720 = 1422, and an 800 px wide box gives h = 720*800/1280 = 450.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			w = mVideoWidth * h / mVideoHeight;
		}
		else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			h = mVideoHeight * w / mVideoWidth;
		}
			
		D.log(TAG, "DIMS 2: "+w + " x" + h);
			
		//set the fixed dimensions
		holder.setFixedSize(w, h);
	}
	
	/**
	 * Called before isFullscreen flips. True means fullscreen is closing, so the panels come back;
	 * false means it is opening, so they hide.
	 */
	void setVideoSize() {
		if (isFullscreen) {
			D.log(TAG, "CLOSE FULLSCREEN");
			D.log(TAG, "SCREEN: "+ Utils.getScreenDimensions(act)[0] + "x" + Utils.getScreenDimensions(act)[1]);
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
	 * Fades the view over 200 ms and sets its visibility only when the fade ends. The caption
	 * text's bottom margin, in pixels, follows the controls: 6 when they hide and 50 when they
	 * show, keeping captions above them.
	 */
	void toggleOverlay(final View v) {
		final TextView subtitles = (TextView) layout.findViewById(R.id.txtSubtitles);
		
		if (v.getVisibility() == View.VISIBLE) {
			v.animate()
		    	.alpha(0)
		    	.setDuration(200)
		    	.setListener(new AnimatorListenerAdapter() {
		            @Override
		            public void onAnimationEnd(Animator animation) {
		                v.setVisibility(View.INVISIBLE);
		                
		                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subtitles.getLayoutParams();
		                layoutParams.setMargins(0, 0, 0, 6);
		                subtitles.setLayoutParams(layoutParams);
		            }
		    	});	
		}
		else {
			v.animate()
			    .alpha(1)
			    .setDuration(200)
			    .setListener(new AnimatorListenerAdapter() {			    	
		            @Override
		            public void onAnimationEnd(Animator animation) {
		                v.setVisibility(View.VISIBLE);
		                
		                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subtitles.getLayoutParams();
		                layoutParams.setMargins(0, 0, 0, 50);
		                subtitles.setLayoutParams(layoutParams);
		            }
			    });
		}
	}
	
	/**
	 * Each call starts a new GetEpisode, whose result is handled on the main thread in
	 * onPostExecute.
	 */
	void loadContent(Program prog) {
		program = prog;
		GetEpisode ge = new GetEpisode();
		ge.execute();
	}
	
	/**
	 * Fills the texts, then runs the rights check, which leads on to the ad step and the player.
	 */
	void updateUi() {
		setInfo();
		GetRights gr = new GetRights();
		gr.execute();
	}
	
	/**
	 * The overlay title and subtitle both receive the episode title. Each info view is set and
	 * shown only for non-empty data, so empty data leaves the view as it was. The description
	 * falls back to the program lead.
	 */
	void setInfo() {
		Episode e = program.getEpisode();
		overlay_title.setText((Utils.notEmptyString(e.getTitle())) ? e.getTitle() : "");
		Utils.setTypeface(info_title, ctx, R.string.lato_bold);
		
		overlay_subtitle.setText((Utils.notEmptyString(e.getTitle())) ? e.getTitle() : "");
		
		//Program title
	    if (Utils.notEmptyString(program.getTitle())) {
			info_title.setText(program.getTitle());
			Utils.setTypeface(info_title, ctx, R.string.lato_bold);
	    	info_title.setVisibility(View.VISIBLE);
	    }
	    //Episode title
	    if (Utils.notEmptyString(e.getTitle())) {
	    	info_sub_title.setText(e.getTitle());
	    	info_sub_title.setVisibility(View.VISIBLE);
	    }
	    //data
	    if (Utils.notEmptyString(e.getDate())) {
	    	info_duration.setText(e.getDate());
	    	info_duration.setVisibility(View.VISIBLE);
	    }
	    //desc
	    if (Utils.notEmptyString(e.getDescription())) {
	    	info_desc.setText(e.getDescription());	
	    	info_desc.setVisibility(View.VISIBLE);
	    }
	    else if (Utils.notEmptyString(program.getLead())) {
	    	info_desc.setText(program.getLead());
	    	info_desc.setVisibility(View.VISIBLE);
	    }
		
	}
	
	/**
	 * Rebinds the info views from actualInfoView. It must run after the panel changes and before
	 * setInfo.
	 */
	void renderInfo() {
		TextView infoBtn = (Utils.isMobile) ? (TextView) layout.findViewById(R.id.info_btn) : (TextView) actualInfoView.findViewById(R.id.info_btn);
		Utils.setTypeface(infoBtn, ctx, R.string.archivo_bold);
		
		info_title = (TextView)actualInfoView.findViewById(R.id.info_title);
		Utils.setTypeface(info_title, ctx, R.string.lato_bold);
		
		info_sub_title = (TextView)actualInfoView.findViewById(R.id.info_sub_title);
		info_duration = (TextView)actualInfoView.findViewById(R.id.info_duration);
		info_classific = (TextView)actualInfoView.findViewById(R.id.info_classific);
		info_desc = (TextView)actualInfoView.findViewById(R.id.info_desc);
	}
	
	/**
	 * Always releases any previous player first, so only one MediaPlayer exists. Playback starts
	 * later in onPrepared, after prepareAsync. Any exception during setup is only logged, before
	 * the spinner shows; the play button stays for another try.
	 */
	void setVideoPlayer() {
		D.log(TAG, "setVideoPlayer");
		try {
			releaseMediaPlayer();			
			mediaPlayer = new MediaPlayer();
			
			D.log("Ads", "URL: " +  adUrl + "; hasAd:" + hasAd);			
			//play the ads link, if available.
			if (hasAd) {			
				// During an ad the ad file URL plays; otherwise the current asset's HLS URL plays,
				// and the captions button appears only for assets with subtitles.
				mediaPlayer.setDataSource(adUrl);
			} 
			//play the video link
			else {
				mediaPlayer.setDataSource(actualAsset.getHls_url());
				if(actualAsset.hasSubtitles()) captions_btn.setVisibility(View.VISIBLE);
			}
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();
			
			// The spinner replaces the play button until startVideoPlayback swaps them back.
			toggleProgressBar(true);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A partial wake lock keeps the CPU running while the player plays.
			mediaPlayer.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
		} 
		catch (Exception e) {
			D.log("Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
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
	 * Only flips the flag and restyles the button; the caption poller reads the flag through
	 * onTimedText on its next run.
	 */
	public void toogleCaptions(){
		activeCaptions = !activeCaptions;	
		
		if(activeCaptions) {
			captions_btn.setBackgroundResource(R.drawable.captions_active);
			captions_btn.setTextColor(getResources().getColor(R.color.captions_active));
		}else {
			captions_btn.setBackgroundResource(R.drawable.captions_inactive);
			captions_btn.setTextColor(getResources().getColor(R.color.light_gray));
		}
	}
	
	/**
	 * A null caption hides the text, and so does captions being off; caption content is rendered
	 * as HTML.
	 */
	public void onTimedText(Caption text) {
		TextView subtitles = (TextView) layout.findViewById(R.id.txtSubtitles);
		if (activeCaptions) {
			if (text == null) 
				subtitles.setVisibility(View.INVISIBLE);
			else {			
				subtitles.setText(Html.fromHtml(text.content));
				subtitles.setVisibility(View.VISIBLE);
			}
		}else{
			subtitles.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Starts one DownloadImageTask per impression URL; nothing happens when there is no ad or its
	 * list is null or empty.
	 */
	public void renderImpressions() {
		if (ad != null) {
			if (ad.impressions != null) {
				if (!ad.impressions.isEmpty()) {
					String urldisplay;
					for(int i=0 ; i<ad.impressions.size() ; i++) {
		        		urldisplay = ad.impressions.get(i);
		        		D.log(TAG, "IMPRESSIONS: "+urldisplay);
		        		DownloadImageTask task = new DownloadImageTask();
		        		task.execute(urldisplay);
		        	}	
				}
			}
		}
	}
	
	/**
	 * First lists the parts of the current episode, numbered from 1 and with the playing part
	 * marked, then the other episodes of the program; the current episode is skipped by id. A
	 * failed fetch gives an empty relatedItems list.
	 */
	void loadRelatedItems(ArrayList<Episode> relatedItems) {
		related_list.removeAllViews();

		// Phones get full-width rows 60 dp high with a 10 dp gap below; other devices get 140 by
		// 155 dp tiles with a 4 dp gap to the right. All items share one params object.
		int w = (Utils.isMobile) ? LinearLayout.LayoutParams.MATCH_PARENT : Utils.dpToPx(ctx, 140);
		int h = (Utils.isMobile) ? Utils.dpToPx(ctx, 60) : Utils.dpToPx(ctx, 155);

		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(
						w, h); 
		if (Utils.isMobile) layoutParams.setMargins(0,0,0,Utils.dpToPx(ctx, 10));
		else layoutParams.setMargins(0,0,Utils.dpToPx(ctx, 4), 0);
		
		int i = 1;
		// The part rows need actualAsset, which GetEpisode sets before it starts GetRelated.
		for (final Asset ass : program.getEpisode().getAssets()) {
			View itemView = LayoutInflater.from(ctx).inflate(R.layout.related_item, null);
			
			ImageView img = (ImageView) itemView.findViewById(R.id.related_item_img);
			ImageView selIcon = (ImageView) itemView.findViewById(R.id.related_selected_icon);
			TextView date_text = (TextView) itemView.findViewById(R.id.related_item_date_text);
			TextView black_text = (TextView) itemView.findViewById(R.id.related_item_black_text);
			TextView red_text = (TextView) itemView.findViewById(R.id.related_item_red_text);
			
			String src = ass.getThumbnail();
			img.setTag(src);
			imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());
			
			date_text.setText(program.getEpisode().getDate());
			
			String black = "";
			// For example, episode number 12 gives "Ep. 12 / " next to "PARTE 1".
			black += (Utils.notEmptyString(program.getEpisode().getNumber())) ? "Ep. " + program.getEpisode().getNumber() + " / " : "";
			black_text.setText(black);
			red_text.setText("PARTE " + i);
			red_text.setVisibility(View.VISIBLE);
			i++;
			
			if (ass.getId().equals(actualAsset.getId()))
				selIcon.setVisibility(View.VISIBLE);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Clicking a part drops the current player and reruns the rights, ad and
					// player chain for that asset without fetching the episode again.
					releaseMediaPlayer();
					
					actualAsset = ass;
					updateUi();
					// The list is built again so the mark moves to the chosen part.
					new GetRelated().execute();
				}
			});
			related_list.addView(itemView, layoutParams);
		}
		
		//render additional items
		D.log(TAG, "RELATED:: " + relatedItems.size());
		for (int x=0; x<relatedItems.size(); x++) {
			final Episode e = relatedItems.get(x);
			
			// TextUtils.equals accepts nulls, so episodes without an id are compared as well.
			if (!TextUtils.equals(e.getId(), program.getEpisode().getId())) {
				View itemView = LayoutInflater.from(ctx).inflate(R.layout.related_item, null);
				
				ImageView img = (ImageView) itemView.findViewById(R.id.related_item_img);
				TextView date_text = (TextView) itemView.findViewById(R.id.related_item_date_text);
				TextView black_text = (TextView) itemView.findViewById(R.id.related_item_black_text);
				
				String src = e.getAsset_thumb();
				img.setTag(src);
				imageLoader.displayImage(src, img, Utils.getImageLoaderOptions());
				
				date_text.setText(e.getDate());
				String black = "";
				// For example, number 5 and title "X" give "Ep. 5 - X"; with no number the text is
				// " - X".
				black += (Utils.notEmptyString(e.getNumber())) ? "Ep. " + e.getNumber() : "";
				black +=(Utils.notEmptyString(e.getTitle())) ? " - " + e.getTitle() : "";
				black_text.setText(black);
				
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Clicking an episode reloads through GetEpisode, which then picks that
						// episode's first part.
						releaseMediaPlayer();
						
						program.setEpisode(e);
						loadContent(program);
					}
				});
				related_list.addView(itemView, layoutParams);			
			}
		}	
		
		// Hides the spinner that GetRelated showed in onPreExecute.
		ProgressBar pb = (ProgressBar) layout.findViewById(R.id.progBar);
		pb.setVisibility(View.GONE);
	}
	
	/**
	 * Swaps the whole-page loading spinner with details_main.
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
	 * Swaps the video area for the no-rights message.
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
		D.log(TAG, "SURFACE CHANGED: format:" + format + "; w:" +width + "; h" + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		D.log(TAG, "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		D.log(TAG, "surfaceDestroyed");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		D.log(TAG, "onVideoSizeChanged: w:" + width + ", h:" + height);
		// Zero sizes are ignored. Otherwise the container size is recorded, the surface is fixed
		// to the stored ratio, and then setVideoDimensions resizes it.
		if (width == 0 || height == 0) {
			D.log(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		else {
			View videoContainer = layout.findViewById(R.id.details_video_layout);
			videoDims = new int[] {videoContainer.getWidth(), videoContainer.getHeight()};
			D.log(TAG, "onVideoSizeChanged DIMS 1:" + videoDims[0] + "x" + videoDims[1]);
			holder.setFixedSize(mVideoWidth, mVideoHeight);
			
			setVideoDimensions();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Builds a log line from the error kind and extra code, resets the button, ends the
		// progress thread by clearing its field and releases the player. Returning true reports
		// the error as handled to MediaPlayer, which then skips onCompletion.
		StringBuilder sb = new StringBuilder();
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
        sb.append(" ("+what+") ");
        sb.append(extra);
        D.log(TAG, "onError"+sb.toString());
        video_action_button.setImageResource(R.drawable.white_play);
        thread_progresso = null;
        releaseMediaPlayer();
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs once prepareAsync has finished preparing the player.
		startVideoPlayback();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After an ad, hasAd is cleared before setVideoPlayer, so the rebuilt player loads the
		// episode URL. After the episode, the player is released, which also ends the progress
		// thread.
		Utils.tracker.trackEvent("Video", "End of video");
		
		if (hasAd) {
			hasAd = false;
			setVideoPlayer();
		} else {
			releaseMediaPlayer();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		D.log(TAG, "onBufferingUpdate percent:" + percent);
		// Scales the buffer percent to the bar's millisecond range; with max 600000 and 25
		// percent, the secondary progress is 150000.
		int value = (player_bar.getMax() * percent) / 100;
		D.log(TAG, "setBuffer: " + percent + " ; " + value);
		player_bar.setSecondaryProgress(value);
	}
	
	private void startVideoPlayback() {
		D.log(TAG, "startVideoPlayback");		
		// Starts the progress thread, sets the bar range, starts playback, swaps the spinner for
		// the pause icon and fetches captions if the asset has them.
		if (mediaPlayer != null) {
			thread_progresso = new ThreadProgresso(handler);
			thread_progresso.start();
			
			player_bar.setMax(mediaPlayer.getDuration());
			
			mediaPlayer.start();
			video_action_button.setImageResource(R.drawable.white_pause);
			
			toggleProgressBar(false);
			
			if(actualAsset.hasSubtitles()) new SubtitleAsyncTask().execute();
		}
	}
	
	/**
	 * MEDIA PLAYER METHODS
	 */
	private void releaseMediaPlayer() {
		// Nulling thread_progresso with the player ends the progress loop. With no player, the
		// call does nothing.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			thread_progresso = null;
		}
	}

	@Override
	public void onPause() {
		D.log(TAG, "onPause");
		super.onPause();
		// Pausing here stops a retained player from playing while the fragment is not in front.
		pause();
	}

	@Override
	public void onDestroy() {
		D.log(TAG, "onDestroy");
		super.onDestroy();
		// The player is released only when the fragment is destroyed.
		releaseMediaPlayer();
	}
	
	@Override
	public void onResume() {
		
		// A fresh listener thread starts on each resume, and onStop interrupts it.
		threadListener = new ThreadListener(handlerMenu);
        threadListener.start();
        
		super.onResume();
	}
	
	@Override
	public void onStop() {
		threadListener.interrupt();
		threadListener = null;
		super.onStop();
	}
	
	/**
	 * Receives ThreadProgresso's ticks on the fragment's thread. When connected, it updates the
	 * times and bar from the player position: 65000 ms of 300000 gives an elapsed time from 65000
	 * and a remaining time from 235000. When not connected it pauses, and a null player's
	 * exception is ignored there.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (Utils.isConnected(ctx)) {
					if (mediaPlayer != null) {
						int current = mediaPlayer.getCurrentPosition();
						
						String elapsedTime = Utils.convertTime(current);
						String remainingTime = Utils.convertTime(mediaPlayer.getDuration() - current);
						
						setProgress(elapsedTime, remainingTime, current);
					} else {
						releaseMediaPlayer();
					}
				} else {
					try {
						if (mediaPlayer.isPlaying()) {
							pause();
						}	
					} catch (Exception e) {
						
					}
				}
			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Receives one message per menu-change notification from ThreadListener; only non-phone
	 * layouts resize the video.
	 */
	final Handler handlerMenu = new Handler() {
		public void handleMessage(Message msg) {
			D.log(TAG, "RENDER UI 3");
            if (!Utils.isMobile)
            	setVideoDimensions();
        }
    };
	
	/**
	 * Blocks on the shared Utils.notifyMenuChanges monitor and forwards each notify as a message
	 * to handlerMenu, turning a signal from another thread into work on the handler's thread.
	 */
	public class ThreadListener extends Thread {
		Handler mHandler;
		public ThreadListener(Handler h) {
			this.mHandler = h;
		}
        public void run() {
            Thread thread = Thread.currentThread();
            // Runs only while this instance is still the one in threadListener; onStop interrupts
            // it and nulls the field, and the interrupt ends it without a message.
            while(thread == threadListener){
                synchronized(Utils.notifyMenuChanges){
                    try {
                        // wait releases the monitor until another thread calls notify or notifyAll
                        // on it.
                        Utils.notifyMenuChanges.wait();
                    } catch (InterruptedException e) {
                        return;
                    }                    
                }
                Message msg = mHandler.obtainMessage();
                mHandler.sendMessage(msg);
            }
        }
    }
	
	/**
	 * Posts one message per second to the handler until thread_progresso no longer refers to this
	 * thread; an interrupt only cuts the current sleep short.
	 */
	private class ThreadProgresso extends Thread {
		Handler mHandler;
		ThreadProgresso(Handler h) {
			this.mHandler = h;
        }
        public void run(){
        	Thread thread = Thread.currentThread();
        	while (thread == thread_progresso) {
	        	
	        		Message msg = mHandler.obtainMessage();
	                mHandler.sendMessage(msg);
	        		
	        		try {
	        			Thread.sleep(1000);
	        		} catch(InterruptedException ie) {
	        			D.log(TAG, "Thread Interrupted");
	        		}
	        		        		
        	}
        }
    }
	
	 /**
	  * Opens each ad impression URL on a worker thread and decodes the response as a bitmap; a
	  * failure is logged and returns null.
	  */
	 private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	        
	        @Override
			protected Bitmap doInBackground(String... urls) {
	            String urldisplay = urls[0];
	            Bitmap mIcon11 = null;
	            try {
	                InputStream in = new java.net.URL(urldisplay).openStream();
	                mIcon11 = BitmapFactory.decodeStream(in);
	                in.close();
	            } catch (Exception e) {
	                D.log("Error", e.getMessage());
	                e.printStackTrace();
	            }
	            return mIcon11;
	        }

	        @Override
			protected void onPostExecute(Bitmap result) {
	        	
	        	
	        	// The ImageView is 0 by 0 pixels, so the result takes no visible space in
	        	// details_main; a null bitmap still adds an empty view.
	        	LinearLayout.LayoutParams layoutParams = 
						new LinearLayout.LayoutParams(
								0, 0); 
	        	
	    		ImageView imgView = new ImageView(ctx);
	    		imgView.setLayoutParams(layoutParams);
	    		imgView.setImageBitmap(result);
	    		
	    		details_main.addView(imgView);
	        }
	    }
	 
	 /**
	  * Loads the current asset's TTML captions on a worker thread. A null URL skips the load, and
	  * any network or parse error is only logged.
	  */
	 public class SubtitleAsyncTask extends AsyncTask<Void, Void, Void>{

			@Override
			protected Void doInBackground(Void... params) {
				String subtitleURL = actualAsset.getSubtitleXml();
				
					if (subtitleURL != null){
						URL url;
				        try {
							url = new URL(subtitleURL);
							InputStream stream=url.openStream();
							
							FormatTTML formatXML = new FormatTTML();
					        try {
					        	// The stream is closed in finally, whether parsing succeeds or
					        	// throws.
					        	srt = formatXML.parseFile("subtitle", stream);
					        } finally {
					        	stream.close();
					        }
	
					        // Posting to the handler runs the poller on that handler's thread, not
					        // on this worker.
					        subtitleDisplayHandler.post(subtitle);
						} catch (Exception e) {
							D.log(getClass().getName(), e);
						}
					}
		
			    return null;	
			}
		}
	 
	 /**
	  * CLASSES
	  */
	 public class GetAds extends AsyncTask<Void, Void, Advertising> {
		@Override
		protected Advertising doInBackground(Void... arg0) {
			// Builds the ad request from the program id and parses it on a worker thread. The
			// result goes into the ad field, which the video tap and the impressions also read.
			ad = new Advertising(
					"app_play.rtp.pt%2Fandroid%2Fondemand%2Fvideo%2Fp" + program.getId());
			ad.parseXML();
			return ad;
		}
		
		@Override
		protected void onPostExecute(Advertising result) {
			adUrl = result.getFileUrl();
			
			D.log("Ads", result.toString());
			
			//if the ad link is valid, displays the ad
			if (adUrl != null && !adUrl.equals(""))	hasAd = true;
			//or play the video directly
			else hasAd = false;
			setVideoPlayer();
			renderImpressions();
		}		
	}
	 
	 public class GetEpisode extends AsyncTask<Void, Void, Episode> {
		
		@Override
		protected void onPreExecute() {
			// The loading overlay stays until onPostExecute, on success or failure.
			toogleLoading(true);
		}
		
		/**
		 * Fetches the asset details only to number them; the numbered copies are not stored into
		 * the episode that is returned. Any failure returns null, and onPostExecute then keeps the
		 * episode it had.
		 */
		@Override
		protected Episode doInBackground(Void... params) {
			try {
				Episode episode = Utils.connector.getEpisode(program.getId(), program.getEpisode().getId());
				int i = 1;
				for (Asset a : episode.getAssets()) {
					Asset assetDetail = Utils.connector.getAsset(a.getId());
					assetDetail.setPart(i);
					i++;
				}
				return episode;
			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
            return null; 	
		}
		
		@Override
		protected void onPostExecute(Episode result) {
			if (result == null) {
				toogleLoading(false);
				return;
			}
			program.setEpisode(result);
			D.log(TAG, "Program: " + program.toString());
			// Precondition: the episode has at least one asset, since get(0) throws on an empty
			// list. The tracker receives the part index plus one.
			actualAsset = program.getEpisode().getAssets().get(0);
			String s = (Utils.notEmptyString(program.getTitle())) ? program.getTitle() : program.getEpisode().getProgramTitle();
			String data = program.getEpisode().getDate();
			Utils.tracker.trackItemView("Vídeos", program.getEpisode().getChannelName(), s, program.getEpisode().getTitle(), data, actualAsset.getPart() +1);
			// GetRelated is queued before updateUi starts GetRights. Both run after actualAsset is
			// set.
			new GetRelated().execute();
			updateUi();
			
			toogleLoading(false);
		}		
		
	}
	 
	 public class GetRelated extends AsyncTask<Void, Void, ArrayList<Episode>> {
		@Override
		protected void onPreExecute() {
			// loadRelatedItems hides this spinner again when the list is built.
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.progBar);
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<Episode> doInBackground(Void... params) {
			// A failed request leaves the list empty, so only the parts are listed.
			ArrayList<Episode> episodes = new ArrayList<Episode>();
			try {
				episodes = Utils.connector.getEpisodes(program.getId(), 1);
			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
	        return episodes; 	
		}
		
		@Override
		protected void onPostExecute(ArrayList<Episode> result) {
			D.log(TAG, "" + result);
			loadRelatedItems(result);
		}
	}
	 
	 public class GetRights extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Checks the current asset's rights on a worker thread; true means blocked.
			return Utils.isContentBlocked(actualAsset.getRights_api());
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			D.log(TAG, "" + result);
			// When blocked, the player is released and the no-rights message shown. Otherwise the
			// video area returns and GetAds continues the chain.
			if (result) {
				// stops the current if any to block if its the current video
				releaseMediaPlayer();
				toogleNoRights(true);
			}
			else {
				toogleNoRights(false);
				GetAds get = new GetAds();
				get.execute();
			}
		}		
	}
	 
}
