/*
 * Shows one audio program: it loads the selected episode, then a paged list of the program's other
 * episodes, and drives a player panel backed by a bound AudioPlayerService. A load runs
 * loadContent, then GetEpisode, which starts GetRelated and updateUi; updateUi starts GetRights,
 * and when content is not blocked, GetAds then starts the player. If an ad URL was found, the ad
 * plays first, and completed() then rebinds the service for the episode's first asset. The
 * program, asset, ad state, service and player widgets are held in static fields, so the public
 * static methods can update playback without a fragment reference.
 */
package pt.rtp.rtpplay.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import pt.rtp.rtpplay.R;
import pt.rtp.rtpplay.RTPPlay;
import pt.rtp.rtpplay.api.Asset;
import pt.rtp.rtpplay.api.Episode;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.scrollviews.ScrollListView;
import pt.rtp.rtpplay.services.AudioPlayerService;
import pt.rtp.rtpplay.utils.Advertising;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class AudioFragment extends Fragment {
    /**
     * Set in onAttach; the static player methods use it to bind, unbind and stop the service.
     */
    static RTPPlay act;
	static Context ctx;
	
	static final String TAG = "AudioFragment";
	/**
	 * Shared by the list, share button, adapter and tasks; loadContent and item clicks replace its
	 * selected episode.
	 */
	private static Program program;
	private View layout;
	private ProgressBar loading, loading_more;
	private LinearLayout details_main;
	private ArrayList<Episode> audioList;
	private ScrollListView listview;
	private TextView titleText;
	
	/**
	 * The last page of related episodes requested; GetEpisode resets it to 1, loadMore raises it
	 * and a failed page lowers it again.
	 */
	private int pageNum = 1;
	/**
	 * True only while an appended page is pending; GetRelated reads it to choose between replacing
	 * the list and appending to it.
	 */
	private boolean loadingMore = false;

	static String adUrl;
	Advertising ad;
	/**
	 * While true, play() streams adUrl instead of the asset and setProgress shows a countdown;
	 * completed() clears it.
	 */
	static boolean hasAd = false;
	
	private ImageLoader imageLoader;
	private ImageButton share_btn;
	
	private ImageView player_icon;
	private static TextView player_title, player_desc;
	
	private static ImageButton player_action_btn;
	private static SeekBar player_bar;
	
	private static TextView player_elapsed_time;
	private static TextView player_remaining_time;
	
	/**
	 * The first asset of the current episode, set by GetEpisode; its download URL, thumbnail and
	 * rights address feed playback, updateUi and GetRights.
	 */
	private static Asset actualAsset;

	private static AudioPlayerService playerSrv;
	private static Intent playerIntent;
	private static boolean playerBound = false;

	/**
	 * Mirrors the last state given to toogleAction and decides whether the action button pauses or
	 * plays.
	 */
	private static boolean isPlaying = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D.log(TAG, "onAttach");
		// The host must be an RTPPlay activity, or this cast throws.
		act = (RTPPlay)getActivity();
		ctx = act.getBaseContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D.log(TAG, "onCreate");
		
		// The fragment must be created with arguments that hold a serializable Program under
		// "PROGRAM".
		program = (Program)getArguments().getSerializable("PROGRAM");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		D.log(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.details_audio_layout, container, false);
		layout = v;
		buildUi();

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		D.log(TAG, "onActivityCreated");
		
		// The loader is set up before loadContent, because updateUi, reached when GetEpisode
		// finishes, displays the thumbnail through it.
		ImageLoader.getInstance().init(Utils.getImageLoaderConfig(ctx));
        imageLoader = ImageLoader.getInstance();
		
		loadContent(program);
	}

	void buildUi() {
		loading = (ProgressBar)layout.findViewById(R.id.loading);
		loading_more = (ProgressBar)layout.findViewById(R.id.loading_more);
		details_main = (LinearLayout)layout.findViewById(R.id.details_main);
		
		titleText = getTitleView();
		listview = (ScrollListView)layout.findViewById(R.id.audio_list_view);
		// The title is a header that cannot be selected, so list positions are one higher than
		// indexes into audioList.
		listview.addHeaderView(titleText, null, false);
		listview.setOnBottomReachedListener(new ScrollListView.OnBottomReachedListener() {
			
			@Override
			public void onBottomReached() {
				D.log(TAG, "REACHED");
				loadMore();
			}
		});
		
		player_icon = (ImageView)layout.findViewById(R.id.audio_player_icon);

		player_title = (TextView)layout.findViewById(R.id.audio_player_title);
		Utils.setTypeface(player_title, ctx, R.string.lato_regular);
		
		player_desc = (TextView)layout.findViewById(R.id.audio_player_desc);
		
		share_btn = (ImageButton)layout.findViewById(R.id.share_button);
		// Builds the share link from the program id, the current episode id and its rewritten
		// program name.
		share_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Utils.tracker.trackEvent("Audio", "Share");
				String pid = program.getId();
				String eid = program.getEpisode().getId();
				String pnm = program.getEpisode().getProgramRewrite();
				
				Utils.shareThis(act, "http://www.media-share.example/play/p"+pid+"/e"+eid+"/"+pnm);
			}
		});
		
		player_action_btn = (ImageButton)layout.findViewById(R.id.audio_action_button);
		player_action_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AudioFragment.this.actionBtn();
			}
		});
		
		
		player_elapsed_time = (TextView)layout.findViewById(R.id.audio_player_elapsed_time);
		player_remaining_time = (TextView)layout.findViewById(R.id.audio_player_remaining_time);
		player_bar = (SeekBar)layout.findViewById(R.id.audio_player_bar);
		player_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				D.log(TAG, "onProgressChanged: "+progress+"; "+fromUser);
				
				// Before the service is bound there is no player to seek.
				if(fromUser && playerSrv != null) {
                    Utils.tracker.trackEvent("Audio", "Progress bar moved");
					playerSrv.setProgress(progress);
				}
			}
		});
		
		// Picking a row reruns the whole chain: episode, related list, rights, ad and player.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position - 1 skips the title header view
				Episode e = audioList.get(position - 1);
				program.setEpisode(e);
				loadContent(program);
			}
		});
	}
	
	void loadMore() {
		D.log(TAG, "loadMore: "+pageNum+"; selectedProg:"+program);
		
		// The flag stops a second page request while one is still pending. It is cleared when the
		// page arrives or fails; a failed page is asked for again at the next bottom reached.
		if(!loadingMore) {
            Utils.tracker.trackEvent("Window", "Infinite scroll");
			loadingMore = true;
			pageNum++;
			new GetRelated().execute();
		}
	}
	
	/**
	 * Each call resets the view to the loading state and starts a new chain of tasks for the
	 * program's selected episode.
	 */
	void loadContent(Program prog) {
		D.log(TAG, "loadContent");
		program = prog;
		new GetEpisode().execute();
	}
	
	/**
	 * Fills the header and player panel from the episode GetEpisode just loaded, then starts the
	 * rights check that leads on to playback.
	 */
	void updateUi() {
		Episode episode = program.getEpisode();

		String t = "";
		if(program != null) {
			t = "\u00c1udios: " + program.getTitle();
		}
		
		titleText.setText(t);
		Utils.setTypeface(titleText, ctx, R.string.lato_regular);
		
		player_title.setText(episode.getTitle());
		Utils.setTypeface(player_title, ctx, R.string.lato_regular);
		
		player_desc.setText(episode.getDescription());
		
		D.log(TAG, "ASSET: "+actualAsset);
		
		// The episode's own thumbnail is used when it is non-empty; otherwise the current asset's
		// thumbnail is used.
		String asset_thumb = "";
		if(Utils.notEmptyString(episode.getAsset_thumb())) {
			asset_thumb = episode.getAsset_thumb();
		} else {
			asset_thumb = actualAsset.getThumbnail();
		}
		
		player_icon.setTag(asset_thumb);
		imageLoader.displayImage(asset_thumb, player_icon, Utils.getImageLoaderOptions());
		
		new GetRights().execute();
	}
	
	/**
	 * Requests each impression URL of the last parsed ad; with no ad or no impressions nothing is
	 * sent.
	 */
	public void renderImpressions() {
		if(ad == null || ad.impressions == null || ad.impressions.isEmpty()) {
			return;
		}
		
		for(String imp: ad.impressions) {
			D.log(TAG, "IMPRESSIONS: "+imp);
			new DownloadImageTask().execute(imp);
		}
	}
	
	/**
	 * Because releaseMediaPlayer clears playerIntent, a new service is bound and started here each
	 * time, and playback begins in onServiceConnected.
	 */
	static void setAudioPlayer() {
		D.log(TAG, "setAudioPlayer");

		releaseMediaPlayer();
		if(playerIntent == null) {
			playerIntent = new Intent(ctx, AudioPlayerService.class);
			act.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			act.startService(playerIntent);
		} else {
			play();
		}
	}
	
	private void actionBtn() {
		D.log(TAG, "actionBtn");
		if(isPlaying) {
            Utils.tracker.trackEvent("Audio", "Pause");
			pause();
		} else {
            Utils.tracker.trackEvent("Audio", "Play");
			play();
		}
	}
	
	/**
	 * Does nothing until the service is connected; the stream is chosen from hasAd at call time.
	 */
	static void play() {
		D.log(TAG, "play");
		if(playerSrv != null) {
			if(hasAd) {
				playerSrv.setStreamUrl(adUrl);
				playerSrv.play();
			} else {
				playerSrv.setStreamUrl(actualAsset.getDownloadUrl());
				playerSrv.play();
			}
		}
	}
	
	void pause() {
		D.log(TAG, "pause");
		playerSrv.pause();
	}
	
	/**
	 * After an ad, clearing hasAd before setAudioPlayer makes the reconnected service play the
	 * asset's download URL.
	 */
	public static void completed() {
		toogleAction(false);
		
		// when the ad finishes, start the actual content
		if(hasAd) {
			hasAd = false;
			setAudioPlayer();
		}
	}
	
	public static void toogleAction(boolean playing) {
		D.log(TAG, "toogleAction");
		isPlaying = playing;
		if(isPlaying) {
			player_action_btn.setImageResource(R.drawable.black_pause);
		} else {
			player_action_btn.setImageResource(R.drawable.black_play);
		}
	}
	
	public static void setMax(int max) {
		D.log(TAG, "setMax: "+max);
		player_bar.setMax(max);
	}
	
	/**
	 * The time labels are shown as given; the bar's position uses the same units as the maximum
	 * from setMax.
	 */
	public static void setProgress(String elapsed, String remaining, int current) {
		D.log(TAG, "setProgress: "+elapsed+"; "+remaining+"; "+current);
	
		player_elapsed_time.setText(elapsed);
		player_remaining_time.setText(remaining);
		// This change reaches onProgressChanged with fromUser false, so updating the bar never
		// seeks the player.
		player_bar.setProgress(current);
		
		if(hasAd) {
			// While an ad plays, the title shows a countdown built from the remaining-time text,
			// and the description is cleared.
			player_title.setText("O programa come\u00e7a dentro de "+remaining+" segundos");
			Utils.setTypeface(player_title, ctx, R.string.lato_regular);
			player_desc.setText("");
		} else {
			Episode episode = program.getEpisode();

			player_title.setText(episode.getTitle());
			Utils.setTypeface(player_title, ctx, R.string.lato_regular);
			
			player_desc.setText(episode.getDescription());
		}
		
	}
	
	/**
	 * Scales a buffered percentage to the bar's range: with a maximum of 300 and perc 40, the
	 * secondary progress is 300*40/100 = 120.
	 */
	public static void setBuffer(int perc) {
		int value = (player_bar.getMax()*perc)/100;
		D.log(TAG, "setBuffer: "+perc+" ; "+value);
		
		player_bar.setSecondaryProgress(value);
	}
	
	/**
	 * The full-screen spinner and the details panel are shown one at a time.
	 */
	void toogleLoading(boolean show) {
		if(show) {
			loading.setVisibility(View.VISIBLE);
			details_main.setVisibility(View.GONE);
		} else {
			loading.setVisibility(View.GONE);
			details_main.setVisibility(View.VISIBLE);
		}
	}
	
	void toogleLoadingMore(boolean show) {
		if(show) {
			loading_more.setVisibility(View.VISIBLE);
		} else {
			loading_more.setVisibility(View.GONE);
		}
	}

	private TextView getTitleView() {
		TextView titleView = new TextView(ctx);
		titleView.setTextAppearance(ctx, R.style.details_title);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);

		titleView.setPadding(0, 10, 0, 10);
		titleView.setLayoutParams(params);
		titleView.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "Lato-Regular.ttf"));
		Utils.setTypeface(titleView, ctx, R.string.lato_regular);
		
		return titleView;
	}
	
	/**
	 * Unbinds only when a service was started here, since unbinding a connection that was never
	 * bound throws; clearing playerSrv makes play and seeking do nothing until a new connection.
	 */
	public static void releaseMediaPlayer() {
		if(playerIntent != null) {
			playerBound = false;
			act.unbindService(serviceConnection);
			act.stopService(playerIntent);
		}
		
		playerIntent = null;
		playerSrv = null;
	}
	
	/**
	 * A single static connection is shared by all binds, so each unbind in releaseMediaPlayer ends
	 * the one bind that setAudioPlayer made.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			D.log(TAG, "serviceConnection - onServiceConnected");
			// The binder is cast to AudioPlayerService.PlayerBinder to reach the service instance.
			playerSrv = ((AudioPlayerService.PlayerBinder)binder).getService();
			playerBound = true;
						
			play();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			D.log(TAG, "serviceConnection - onServiceDisconnected");
			playerBound = false;
			
			act.stopService(playerIntent);
		}
		
	};
	
	@Override
	public void onPause() {
		super.onPause();
		D.log(TAG, "LIFE: onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		D.log(TAG, "LIFE: onStop");
	}

	@Override
	public void onDestroy() {
		D.log(TAG, "LIFE: onDestroy: "+playerIntent);
		// Unbinds and stops the service so audio does not keep playing after the fragment is
		// destroyed.
		releaseMediaPlayer();
		super.onDestroy();
	}
	
	/** LISTADAPTER **/
	public class AudioListAdapter extends ArrayAdapter<Episode> {

		 LayoutInflater inflater;  
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public AudioListAdapter(Context context, int textViewResourceId, ArrayList<Episode> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context); 
		}

	     /**
	      * A new row is inflated on each call, so only the row of the program's current episode
	      * gets the gray background and no highlight needs clearing.
	      */
	     public View getView(int position, View convertView, ViewGroup parent) {
	    	 View row = inflater.inflate(R.layout.details_audio_list_item_layout, null);
	    	 Episode item = audioList.get(position);
	    	    
			if(item.getId().equals(program.getEpisode().getId())) {
				row.setBackgroundResource(R.color.gray_selector);
			}
			 
			TextView date = (TextView)row.findViewById(R.id.audio_list_item_date_text);
			TextView duration = (TextView)row.findViewById(R.id.audio_list_item_duration_text);
			TextView desc = (TextView)row.findViewById(R.id.audio_list_item_desc_text);

			date.setText(item.getDate());
			// Each row shows the duration of its own episode's first asset, when the list gives it.
			duration.setText(item.getAssets().isEmpty() ? "" : item.getAssets().get(0).getFormattedDuration());
			desc.setText(item.getTitle());
			
	        return row;  
	    } 
	}
	
	/** GET RELATED **/
	public class GetRelated extends AsyncTask<Void, Void, ArrayList<Episode>> {

		@Override
		protected void onPreExecute() {
			// A first page covers the details panel with the full-screen spinner; an appended page
			// shows only the small bottom spinner.
			if(!loadingMore) {
				toogleLoading(true);
			} else {
				toogleLoadingMore(true);
			}
		}
		
		@Override
		protected ArrayList<Episode> doInBackground(Void... v) {
			ArrayList<Episode> related = null;
			
			try {
				// Any failure is logged and returns null, which onPostExecute handles.
				related = Utils.connector.getEpisodes(program.getId(), pageNum);
			} catch(Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}

			return related;
		}

		@Override
		protected void onPostExecute(ArrayList<Episode> result) {
			D.log(TAG, "POST RELATED "+result);
			
			// For a first page the list and adapter are replaced; for a later page the results are
			// appended and the existing adapter is told to refresh.
			if(result != null) {
				if(!loadingMore) {
					audioList = result;
					listview.setAdapter(new AudioListAdapter(act, R.layout.details_audio_list_item_layout, audioList));
				} else {
					loadingMore = false;
					audioList.addAll(result);
					((AudioListAdapter)((HeaderViewListAdapter)listview.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					toogleLoadingMore(false);
				}
			} else if(loadingMore) {
				loadingMore = false;
				// Undoes the increment from loadMore: if page 2 fails, pageNum returns to 1 and
				// the next bottom reached asks for page 2 again.
				pageNum--;
				toogleLoadingMore(false);
			}
			
			// Runs in every case, so a failed first page still hides the full-screen spinner.
			toogleLoading(false);
		}
	}
	
	/** GET EPISODE **/
	public class GetEpisode extends AsyncTask<Void, Void, Episode> {

		@Override
		protected void onPreExecute() {
			toogleLoading(true);
		}
		
		@Override
		protected Episode doInBackground(Void... v) {
			Episode episode = null;
			
			try {
				// Any failure here, including one from a single asset lookup, gives null and
				// leaves the previous content in place.
				episode = Utils.connector.getEpisode(program.getId(), program.getEpisode().getId());
				
				int i = 1;
				for(Asset a: episode.getAssets()) {
					Asset ass = Utils.connector.getAsset(a.getId());
					ass.setPart(i);
					i++;
				}
			} catch(Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
				return null;
			}
			
			return episode;
		}
		
		@Override
		protected void onPostExecute(Episode result) {
			D.log(TAG, ""+result);
			
			if(result == null) {
				toogleLoading(false);
				return;
			}
			
			// Only the assets of the loaded episode are copied into the program's selected
			// episode; its other fields stay as they were.
			program.getEpisode().setAssets(result.getAssets());
			actualAsset = program.getEpisode().getAssets().get(0);
			
			String s = Utils.notEmptyString(program.getTitle()) ? program.getTitle() : program.getEpisode().getProgramTitle();
			String data = program.getEpisode().getDate();

            // The first asset's part number plus one is sent with the view event.
            Utils.tracker.trackItemView("\u00c1udios", program.getEpisode().getChannelName(), s, program.getEpisode().getTitle(), data, actualAsset.getPart()+1);

			// The related list reloads from its first page, whatever page a previous infinite
			// scroll had reached.
			pageNum = 1;
			new GetRelated().execute();
			updateUi();
			
			toogleLoading(false);
		}
	}
	
	public class GetRights extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... v) {
			// Runs off the main thread because it consults the asset's rights address.
			return Utils.isContentBlocked(actualAsset.getRights_api());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			D.log(TAG, ""+result);
			
			// Blocked content shows the no-rights text and stops the chain, so no ad is fetched
			// and no player is started.
			if(result) {
				player_title.setText(getResources().getString(R.string.no_rights_desc_single_line));
				player_desc.setText(program.getEpisode().getTitle() + " - " + program.getEpisode().getDescription());
			} else {
				new GetAds().execute();
			}
		}
	}
	
	/** GET ADS **/
	public class GetAds extends AsyncTask<Void, Void, Advertising> {
		@Override
		protected Advertising doInBackground(Void... v) {
			// The ad request is keyed by the program id, and the XML is parsed off the main
			// thread.
			ad = new Advertising("app_play.rtp.pt%2Fandroid%2Fondemand%2Faudio%2Fp"+program.getId());
			ad.parseXML();

			return ad;
		}

		@Override
		protected void onPostExecute(Advertising result) {
			adUrl = result.getFileUrl();
			D.log("Ads", result.toString());
			
			// hasAd is set only for a non-null, non-empty file URL; otherwise the episode plays
			// straight away.
			if(adUrl != null && !adUrl.equals("")) {
				hasAd = true;
			} else {
				hasAd = false;
			}
			
			// Impressions are requested in the same step as starting the player, whether or not an
			// ad URL was found.
			setAudioPlayer();
			renderImpressions();
		}
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				// A download that fails is only logged, and the task returns a null bitmap.
				InputStream in = new URL(urldisplay).openStream();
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
			// zero-sized view, only used to register the ad impression
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,0);
			ImageView imgView = new ImageView(ctx);
			imgView.setLayoutParams(layoutParams);
			imgView.setImageBitmap(result);
			// The view is added even when the bitmap is null, since the request itself was already
			// made in doInBackground.
			details_main.addView(imgView);
		}
	}
}
