package pt.rtp.rtpplay;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Connector;
import pt.rtp.rtpplay.api.Episode;
import pt.rtp.rtpplay.api.Guide;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.fragments.AudioFragment;
import pt.rtp.rtpplay.fragments.GridFragment;
import pt.rtp.rtpplay.fragments.GuideDetailsFragment;
import pt.rtp.rtpplay.fragments.GuideFragment;
import pt.rtp.rtpplay.fragments.GuideMobileFragment;
import pt.rtp.rtpplay.fragments.HighlightsFragment;
import pt.rtp.rtpplay.fragments.LiveRadioFragment;
import pt.rtp.rtpplay.fragments.LiveTvFragment;
import pt.rtp.rtpplay.fragments.MenuFragment;
import pt.rtp.rtpplay.fragments.VideoFragment;
import pt.rtp.rtpplay.utils.Analytics;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Dimensions;
import pt.rtp.rtpplay.utils.Utils;

/**
 * The main activity: a header with the menu button, the left menu (MenuFragment) and a content
 * container that shows one screen at a time, with a splash over it until the first content is
 * ready.
 */
public class RTPPlay extends Activity {

	private static final String TAG = "RTPPlay";

	/**
	 * Points at the last activity that ran onCreate; null until the first one does. Nothing here
	 * clears it.
	 */
	private static RTPPlay instance;

	private MenuFragment menuFragment;
	private View header;
	private View menuContainer;
	private View contentContainer;
	private View splash;

	public static RTPPlay getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragments are restored: several screens have no empty constructor and could
		// not be re-created, so the menu and its start tab are always built anew.
		super.onCreate(null);
		D.log(TAG, "onCreate");
		instance = this;

		// Set before the menu is built: MenuFragment's constructor reads it.
		Utils.isMobile = getResources().getBoolean(R.bool.is_mobile);
		// The shared helpers are Utils statics built anew by each onCreate, so code reaching them
		// through Utils gets those of the newest activity.
		Utils.connector = new Connector(this);
		Utils.tracker = new Analytics(this);
		Utils.dimensions = new Dimensions(this);

		setContentView(R.layout.main_layout);
		header = findViewById(R.id.header);
		menuContainer = findViewById(R.id.menu_container);
		contentContainer = findViewById(R.id.content_container);
		splash = findViewById(R.id.splash);

		// The menu takes the left margin that the screens leave for it when it is open.
		menuContainer.getLayoutParams().width = (int) Utils.getLeftMargin(this);
		// menu_opened is a Utils static, so the open or closed state outlasts this activity and is
		// applied to its new views. The menu width set just above must come first, because
		// showMenu copies it into the content margin.
		showMenu(Utils.menu_opened);

		findViewById(R.id.menu_toggle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.menu_opened = !Utils.menu_opened;
				showMenu(Utils.menu_opened);
				// Wakes the screens that size themselves by the menu state.
				synchronized (Utils.notifyMenuChanges) {
					Utils.notifyMenuChanges.notifyAll();
				}
			}
		});

		// Added rather than replaced, since no saved state is restored and the menu container is
		// empty here.
		menuFragment = new MenuFragment();
		getFragmentManager().beginTransaction().add(R.id.menu_container, menuFragment).commit();
	}

	/**
	 * On a tablet the open menu pushes the content aside; on a phone it lies over the content.
	 */
	private void showMenu(boolean visible) {
		menuContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();
		params.leftMargin = visible && !Utils.isMobile ? menuContainer.getLayoutParams().width : 0;
		contentContainer.setLayoutParams(params);
	}

	/**
	 * Replaces the screen in the content container. Screens opened from another screen go on the
	 * back stack, so the back key returns to it.
	 */
	private void showContent(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// A screen replaced again before it ran (the menu's automatic first channel when a channel
		// is opened from the highlights) is then dropped instead of started.
		transaction.setReorderingAllowed(true);
		transaction.replace(R.id.content_container, fragment);
		if (addToBackStack)
			transaction.addToBackStack(null);
		// Screens are also opened from finished background tasks, which may land after the
		// activity stopped; no state is restored anyway.
		transaction.commitAllowingStateLoss();
	}

	public void resetBackStack() {
		// Pops every back stack entry. The pop is queued like a commit, so a screen shown right
		// after it is committed after the pop.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public MenuFragment getMenuFragment() {
		return menuFragment;
	}

	public void hideSplashscreen() {
		splash.setVisibility(View.GONE);
	}

	public void setFullscreen(boolean fullscreen) {
		D.log(TAG, "setFullscreen: " + fullscreen);
		header.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		// Leaving fullscreen shows the menu only if it was open. menu_opened is left as it was, so
		// the toggle keeps its state.
		showMenu(!fullscreen && Utils.menu_opened);
		if (fullscreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void onNetworkChanged(boolean connected) {
		D.log(TAG, "onNetworkChanged: " + connected);
		// Only the loss of the connection is told; nothing is shown when it comes back.
		if (!connected)
			Toast.makeText(this, "Sem liga\u00e7\u00e3o \u00e0 Internet", Toast.LENGTH_SHORT).show();
	}

	public void setHighlightContent() {
		// A section picked over a screen opened from the highlights replaces it for good.
		resetBackStack();
		showContent(new HighlightsFragment(Utils.getSelectedHighlight()), false);
	}

	public void setGridContent(Integer tab, String title, Integer section, String order, Integer orderBy,
			String channelFilter, String categoryFilter, Integer level, Program prog, boolean addToBackStack) {
		GridFragment fragment = new GridFragment(tab, title, section, order, orderBy, channelFilter, categoryFilter, level, prog);
		Bundle args = new Bundle();
		// tab must not be null. It is unboxed here and would throw NullPointerException.
		args.putInt("ACTIVE_TAB", tab);
		fragment.setArguments(args);
		// The menu's date order reloads this programme's episodes.
		if (prog != null)
			menuFragment.setProgram(prog);
		showContent(fragment, addToBackStack);
	}

	public void setSearchContent(String query, String type) {
		// Not added to the back stack, so a new search replaces the last one instead of stacking.
		GridFragment fragment = new GridFragment(Utils.SEARCH_TAB, query, type);
		Bundle args = new Bundle();
		args.putInt("ACTIVE_TAB", Utils.SEARCH_TAB);
		fragment.setArguments(args);
		showContent(fragment, false);
	}

	public void showVideoEpisode(Program prog) {
		VideoFragment fragment = new VideoFragment();
		Bundle args = new Bundle();
		args.putSerializable("PROGRAM", prog);
		fragment.setArguments(args);
		showContent(fragment, true);
	}

	public void showAudioEpisode(Program prog) {
		AudioFragment fragment = new AudioFragment();
		Bundle args = new Bundle();
		args.putSerializable("PROGRAM", prog);
		fragment.setArguments(args);
		showContent(fragment, true);
	}

	public void updateLiveTVChannel(Channel ch, boolean rewrite) {
		LiveTvFragment fragment = new LiveTvFragment();
		Bundle args = new Bundle();
		args.putSerializable("CHANNEL", ch);
		args.putBoolean("REWRITE", rewrite);
		fragment.setArguments(args);
		showContent(fragment, false);
	}

	public void updateLiveRadioChannel(Channel ch, boolean rewrite) {
		LiveRadioFragment fragment = new LiveRadioFragment();
		Bundle args = new Bundle();
		args.putSerializable("CHANNEL", ch);
		args.putBoolean("REWRITE", rewrite);
		fragment.setArguments(args);
		showContent(fragment, false);
	}

	/**
	 * The menu marks the very object it is given, so the channel of the same id in the menu's live
	 * lists is passed, when there is one (a fetched channel is another object).
	 */
	public void setSelectedChannel(Channel ch) {
		Channel listed = null;
		// A null channel reaches the menu as null, without a lookup. TV channels are searched
		// before radio ones.
		if (ch != null) {
			listed = Utils.getChannelFromId(Utils.submenu_live_tv_channels, ch.getId());
			if (listed == null)
				listed = Utils.getChannelFromId(Utils.submenu_live_radio_channels, ch.getId());
		}
		menuFragment.setSelectedChannel(listed != null ? listed : ch);
	}

	public void showGuide(int guideType) {
		GuideFragment fragment = new GuideFragment();
		Bundle args = new Bundle();
		args.putInt("GUIDE", guideType);
		fragment.setArguments(args);
		showContent(fragment, false);
	}

	public void showGuideMobile(int guideType, Channel channel) {
		GuideMobileFragment fragment = new GuideMobileFragment(channel);
		Bundle args = new Bundle();
		args.putInt("GUIDE", guideType);
		fragment.setArguments(args);
		showContent(fragment, false);
	}

	public void showGuideDetails(Guide.Channel ch, Guide.Prog prog, int guideType) {
		showContent(new GuideDetailsFragment(ch, prog, guideType), true);
	}

	public void openFromGuide(Guide.Prog prog, int guideType) {
		Program program = new Program(prog);
		program.setTitle(prog.getTitle());
		// A radio guide opens the audio tab; any other guide type opens video.
		openProgram(program, guideType == Utils.GUIDE_RADIO ? Utils.AUDIO_TAB : Utils.VIDEO_TAB, "Programas: " + prog.getTitle());
	}

	public void openEpisodeFromGuide(Guide.Prog prog, int guideType) {
		new OpenEpisode(prog.getRtpPlayProgramId(), prog.getRtpPlayEpisodeId(), guideType == Utils.GUIDE_RADIO).execute();
	}

	public void openProgFromHighlight(String programId, String type) {
		Program program = new Program();
		program.setId(programId);
		// Any type but Utils.AUDIO_CTYPE, null included, opens video. Only the id is known, so the
		// title is the bare prefix.
		openProgram(program, Utils.AUDIO_CTYPE.equals(type) ? Utils.AUDIO_TAB : Utils.VIDEO_TAB, "Programas: ");
	}

	public void openEpisodeFromHighlight(String programId, String episodeId, String type) {
		new OpenEpisode(programId, episodeId, Utils.AUDIO_CTYPE.equals(type)).execute();
	}

	/**
	 * Moves the menu to on-demand video (21) or audio (22) and shows the programme's episodes by
	 * date.
	 */
	private void openProgram(Program program, int tab, String title) {
		menuFragment.openFromGuide(tab, Utils.DESC, Utils.ORDER_BY_DATE);
		setGridContent(tab, title, Utils.NONE, Utils.DESC, Utils.ORDER_BY_DATE, null, null, Utils.EPISODES_LIST, program, false);
	}

	public void openChannelFromHighlight(Channel ch, int tab, boolean rewrite) {
		// Selecting the tab makes the menu open a channel of its own. The channel committed next
		// replaces it before it starts (see showContent). Any tab but Utils.TV_TAB is taken as
		// radio.
		menuFragment.selectTab(tab, true);
		if (tab == Utils.TV_TAB)
			updateLiveTVChannel(ch, rewrite);
		else
			updateLiveRadioChannel(ch, rewrite);
	}

	/**
	 * Opens an episode known only by its ids. The audio screen keeps the texts of the episode it
	 * is given (it takes only the assets from its own request), so the episode is fetched first;
	 * without an answer the screens get the ids alone.
	 */
	private class OpenEpisode extends AsyncTask<Void, Void, Episode> {

		final String programId;
		final String episodeId;
		final boolean audio;

		OpenEpisode(String programId, String episodeId, boolean audio) {
			this.programId = programId;
			this.episodeId = episodeId;
			this.audio = audio;
		}

		@Override
		protected Episode doInBackground(Void... params) {
			try {
				// Any failure ends as null here, so the screen still opens, with the ids alone.
				return Utils.connector.getEpisode(programId, episodeId);
			} catch (Exception e) {
				D.log(TAG, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Episode episode) {
			// Runs on the main thread. The programme title is set only from a fetched episode;
			// otherwise it stays unset, as does everything but the two ids.
			Program program = new Program();
			program.setId(programId);
			if (episode == null) {
				episode = new Episode();
				episode.setId(episodeId);
			}
			else
				program.setTitle(episode.getProgramTitle());
			program.setEpisode(episode);

			if (audio)
				showAudioEpisode(program);
			else
				showVideoEpisode(program);
		}
	}

}
