/*
 * Tests that drive RTPPlay's live TV and live radio screens under Robolectric, from the menu's
 * live tabs down to the player buttons, the related-channel lists, sharing, the mobile-data dialog
 * and the radio service binding. Each test calls start(), clicks the menu and picks a channel with
 * pick(), then waits with until(), which alternates real sleeps with advances of the main looper's
 * clock so that network answers and the players' delayed preparation both arrive. Playback is
 * never read from a player: playing() and radioPlaying() read the pause drawable on the screen's
 * action button. setUp resets static Utils fields, the preferences file and the network type,
 * because those outlive a single activity. created() hooks player creation to count players made
 * after a given point.
 */
package pt.rtp.rtpplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.Connector;
import pt.rtp.rtpplay.api.EPG;
import pt.rtp.rtpplay.fragments.ConnectionDialog;
import pt.rtp.rtpplay.fragments.LiveRadioFragment;
import pt.rtp.rtpplay.fragments.LiveTvFragment;
import pt.rtp.rtpplay.services.LiveRadioService;
import pt.rtp.rtpplay.utils.Utils;

/**
 * Live TV and live radio through the menu's live tabs, against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	/**
	 * Smallest width 800dp in landscape: in this configuration the first live TV channel opens
	 * without a pick, while the default phone configuration waits for one.
	 */
	private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

	/**
	 * Set in setUp and used by network(), the preference check and the service binding shadows; it
	 * is an instance field, so network() is not static.
	 */
	private Application app;

	@Before
	public void setUp() {
		StartApp.host();
		app = RuntimeEnvironment.getApplication();
		// Static Utils fields keep their values between tests in one JVM, so they are put back to
		// what a first start sees; the live channel lists are nulled so the menu asks for them
		// again.
		Utils.boot = true;
		Utils.menu_opened = false;
		Utils.submenu_live_tv_channels = null;
		Utils.submenu_live_radio_channels = null;
		// The mobile-data test relies on "switch3g" reading false until its switch is tapped, so
		// every test starts from empty preferences.
		app.getSharedPreferences("MyPrefsFile", 0).edit().clear().commit();
		// Wifi by default; the mobile-data test calls network() again with TYPE_MOBILE before
		// start(), so the app sees mobile data from its first screen.
		network(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void liveTvPlaysTheFirstChannelWithItsProgrammeAndSwitches() throws Exception {
		RTPPlay act = start();
		act.findViewById(R.id.live_tab).performClick();
		until(() -> playing(act));

		// On a tablet the first channel opened by itself, with its programme on air
		View screen = content(act, LiveTvFragment.class).getView();
		// Expected programme titles come from the same answer the app reads, so the assertions
		// follow the sample data instead of repeating its text.
		JSONObject epg = get("epg/live/tv");
		View info = screen.findViewById(R.id.info_layout);
		assertEquals("Canal 1", text(info, R.id.info_title));
		assertEquals(epg.getJSONObject("1").getString("title"), text(info, R.id.info_sub_title));
		EPG onAir = new EPG(epg.getJSONObject("1"));
		// The duration line is built the way the screen builds it: start and end in HH:mm, joined
		// by " - ".
		assertEquals(Utils.getTime("HH:mm", onAir.getStartDate()) + " - " + Utils.getTime("HH:mm", onAir.getEndDate()),
				text(info, R.id.info_duration));

		// The other channels, each with its own programme, the current one marked
		ViewGroup related = (ViewGroup) screen.findViewById(R.id.related_list);
		// The list holds every live channel, the playing one included, at index 0, which is why
		// child 0 shows the selected icon and child 1 does not.
		assertEquals(4, related.getChildCount());
		assertEquals(epg.getJSONObject("2").getString("title"), text(related.getChildAt(1), R.id.related_item_black_text));
		assertEquals(View.VISIBLE, related.getChildAt(0).findViewById(R.id.related_selected_icon).getVisibility());
		assertEquals(View.GONE, related.getChildAt(1).findViewById(R.id.related_selected_icon).getVisibility());

		// Pause and play again
		screen.findViewById(R.id.video_action_button).performClick();
		// Pausing changes the button at once, so no wait is needed here, unlike resuming, which
		// prepares again.
		assertEquals(R.drawable.white_play, drawable(screen, R.id.video_action_button));
		screen.findViewById(R.id.video_action_button).performClick();
		until(() -> playing(act));

		// Fullscreen hides the header and the info, and back
		screen.findViewById(R.id.video_fullscreen_button).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.header).getVisibility());
		assertEquals(View.GONE, info.getVisibility());
		screen.findViewById(R.id.close_fullscreen).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.header).getVisibility());
		assertEquals(View.VISIBLE, info.getVisibility());

		screen.findViewById(R.id.share_btn).performClick();
		// The share button opens a chooser; shared() pulls the link from the wrapped intent.
		assertEquals("http://www.tvplay.example/direto/canal1", shared());

		// Another channel of the list switches
		related.getChildAt(2).performClick();
		// The title check is needed as well, because playing() alone is already true for the
		// previous channel.
		until(() -> playing(act) && "Canal Notícias".equals(text(content(act, LiveTvFragment.class).getView(), R.id.info_title)));
		assertEquals(epg.getJSONObject("3").getString("title"),
				text(content(act, LiveTvFragment.class).getView().findViewById(R.id.info_layout), R.id.info_sub_title));
	}

	@Test
	public void channelWithoutRightsShowsTheNoRightsPanelAndTheMenuListSwitches() throws Exception {
		RTPPlay act = start();
		act.findViewById(R.id.live_tab).performClick();
		// Under the default (phone) qualifiers the live tab only fills the menu list.
		StartApp.settle();
		// On a phone nothing opens until a channel is picked
		assertFalse(act.getFragmentManager().findFragmentById(R.id.content_container) instanceof LiveTvFragment);

		pick(act, 3);
		// The panel is null-checked because it doesn't exist until the TV screen's view is
		// inflated.
		until(() -> act.findViewById(R.id.no_rights_layout) != null && act.findViewById(R.id.no_rights_layout).getVisibility() == View.VISIBLE);
		View screen = content(act, LiveTvFragment.class).getView();
		assertEquals("Canal Memória", text(screen, R.id.info_title));
		assertEquals(View.GONE, screen.findViewById(R.id.details_video_layout).getVisibility());
		// Giving the preparation time to run first means that a player started anyway would show
		// pause by now, so the next assertion does prove that none plays.
		prepare();
		assertFalse(playing(act));

		// Going from the no-rights channel to one with rights must hide the panel again and play.
		pick(act, 0);
		until(() -> playing(act));
		screen = content(act, LiveTvFragment.class).getView();
		assertEquals("Canal 1", text(screen, R.id.info_title));
		assertEquals(View.GONE, screen.findViewById(R.id.no_rights_layout).getVisibility());
	}

	@Test
	public void liveRadioPlaysThePickedChannelAndSwitches() throws Exception {
		RTPPlay act = start();
		radioMenu(act);
		pick(act, 0);
		until(() -> radioPlaying(act));

		View screen = content(act, LiveRadioFragment.class).getView();
		JSONObject epg = get("epg/live/radio");
		assertEquals("A tocar: Rádio Um", text(screen, R.id.details_title));
		assertEquals(epg.getJSONObject("11").getString("title"), text(screen, R.id.live_radio_info_title));
		assertEquals(epg.getJSONObject("11").getString("description"), text(screen, R.id.live_radio_info_desc));

		// The elapsed time runs while playing
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		String elapsed = text(screen, R.id.audio_player_elapsed_time);
		assertTrue(elapsed, elapsed.matches("\\d\\d:\\d\\d") && !elapsed.equals("00:00"));

		screen.findViewById(R.id.audio_action_button).performClick();
		assertFalse(radioPlaying(act));
		screen.findViewById(R.id.audio_action_button).performClick();
		until(() -> radioPlaying(act));

		screen.findViewById(R.id.live_radio_share_btn).performClick();
		assertEquals("http://www.tvplay.example/direto/radioum", shared());

		// "+ Canais" lists the other channels with their programmes; one of them switches
		screen.findViewById(R.id.episodes_btn).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.related).getVisibility());
		ViewGroup related = (ViewGroup) screen.findViewById(R.id.related_list);
		assertEquals(3, related.getChildCount());
		assertEquals(epg.getJSONObject("12").getString("title"), text(related.getChildAt(1), R.id.related_item_black_text));
		related.getChildAt(1).performClick();
		until(() -> radioPlaying(act) && "A tocar: Rádio Dois".equals(text(content(act, LiveRadioFragment.class).getView(), R.id.details_title)));
	}

	@Test
	public void onMobileDataWithTheSwitchOffBothScreensAskInsteadOfPlaying() throws Exception {
		// The network type is set before the activity exists, so the first channel pick already
		// sees mobile data.
		network(ConnectivityManager.TYPE_MOBILE);
		RTPPlay act = start();
		act.findViewById(R.id.live_tab).performClick();
		StartApp.settle();
		pick(act, 0);
		until(() -> dialog(act) != null);
		// The preparation delay is let pass, so a player would be playing by now if the dialog had
		// not stopped it.
		prepare();
		assertFalse(playing(act));
		dialog(act).getDialog().findViewById(R.id.connection_close_btn).performClick();
		// Idling lets the dialog's dismissal commit, after which the tag lookup returns null.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(act));
		// A tap on the video (its controls show) with no ad asked for
		content(act, LiveTvFragment.class).getView().findViewById(R.id.surfaceView).performClick();

		act.findViewById(R.id.live_radio_tab).performClick();
		StartApp.settle();
		pick(act, 0);
		until(() -> dialog(act) != null);
		prepare();
		assertFalse(radioPlaying(act));
		dialog(act).getDialog().findViewById(R.id.connection_close_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// With the Info tab's switch on, the channel plays on mobile data
		act.findViewById(R.id.info_tab).performClick();
		// The Info tab's switch stores "switch3g" as true; with it on, a pick on mobile data plays
		// with no dialog.
		act.findViewById(R.id.switch_btn).performClick();
		assertTrue(app.getSharedPreferences("MyPrefsFile", 0).getBoolean("switch3g", false));
		act.findViewById(R.id.live_tab).performClick();
		StartApp.settle();
		pick(act, 1);
		until(() -> playing(act));
		assertNull(dialog(act));
	}

	/** A highlight names a channel that the API doesn't know: its request fails. */
	@Test
	public void aChannelTheApiLacksLeavesBothScreensEmpty() throws Exception {
		RTPPlay act = start();
		// "nenhum" is an id the API has no answer for; the screen must still hide its spinner and
		// start no player.
		act.openChannelFromHighlight(new Channel("nenhum"), Utils.TV_TAB, true);
		StartApp.settle();
		assertEquals(View.GONE, content(act, LiveTvFragment.class).getView().findViewById(R.id.loading).getVisibility());
		assertFalse(playing(act));

		act.openChannelFromHighlight(new Channel("nenhum"), Utils.RADIO_TAB, true);
		StartApp.settle();
		assertEquals(View.GONE, content(act, LiveRadioFragment.class).getView().findViewById(R.id.loading).getVisibility());
		assertFalse(radioPlaying(act));
	}

	@Test
	public void withoutProgrammesOrChannelListsBothScreensStillPlay() throws Exception {
		RTPPlay act = start();
		radioMenu(act);
		// From here on the programmes on air and the channel lists can't be had
		Utils.connector = new Connector(act) {
			@Override
			public HashMap<String, EPG> getLiveTvEPG() throws Exception {
				throw new Exception("no answer");
			}

			@Override
			public HashMap<String, EPG> getLiveRadioEPG() throws Exception {
				throw new Exception("no answer");
			}

			@Override
			public ArrayList<Channel> getTVLiveChannels() throws Exception {
				throw new Exception("no answer");
			}

			@Override
			public ArrayList<Channel> getRadioLiveChannels() throws Exception {
				throw new Exception("no answer");
			}
		};
		pick(act, 0);
		// Cleared after the pick so that the screen cannot use the list the menu loaded and has to
		// ask the failing connector.
		Utils.submenu_live_radio_channels = null;
		until(() -> radioPlaying(act));
		View screen = content(act, LiveRadioFragment.class).getView();
		// The radio still plays, but its programme title is empty and no related rows are built.
		assertEquals("", text(screen, R.id.live_radio_info_title));
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.related_list)).getChildCount());

		act.findViewById(R.id.live_tv_tab).performClick();
		StartApp.settle();
		pick(act, 0);
		Utils.submenu_live_tv_channels = null;
		until(() -> playing(act));
		// One more settle so that the task hiding the progress bar has run before it is checked.
		StartApp.settle();
		screen = content(act, LiveTvFragment.class).getView();
		assertEquals("", text(screen, R.id.info_sub_title));
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.related_list)).getChildCount());
		assertEquals(View.GONE, screen.findViewById(R.id.progBar).getVisibility());
	}

	@Test
	public void aStreamThatFailsShowsPlayAgain() throws Exception {
		StartApp.mediaThatFails();
		RTPPlay act = start();
		act.findViewById(R.id.live_tab).performClick();
		StartApp.settle();
		pick(act, 0);
		until(() -> playing(act));
		// Two seconds of looper time let the stream's failure arrive after playback began; the
		// button then offers play again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.white_play, drawable(content(act, LiveTvFragment.class).getView(), R.id.video_action_button));
	}

	@Test
	public void theRadioKeepsPlayingWhenTheProgrammeChanges() throws Exception {
		RTPPlay act = start();
		radioMenu(act);
		pick(act, 0);
		until(() -> radioPlaying(act));
		// The listener is registered only after playback has started, so the list counts only
		// players created later.
		List<MediaPlayer> players = created();
		// Past the end of the programme on air, whose info is then fetched again
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		StartApp.settle();
		// No new player means the refresh kept the running one instead of starting playback again.
		assertEquals(0, players.size());
	}

	@Test
	public void leavingALiveScreenWhileItLoadsStartsNoPlayer() throws Exception {
		RTPPlay act = start();
		List<MediaPlayer> players = created();
		act.findViewById(R.id.live_tab).performClick();
		StartApp.settle();
		// The screen opens and starts loading; none of its requests has answered yet
		pick(act, 0);
		// Commits the fragment so it attaches and sends its requests, but without settling, so
		// none of them has answered when the screen is left.
		act.getFragmentManager().executePendingTransactions();
		leave(act);

		radioMenu(act);
		pick(act, 0);
		act.getFragmentManager().executePendingTransactions();
		leave(act);
		// Checked once for both screens: the listener was set before either opened.
		assertEquals(0, players.size());
	}

	@Test
	public void leavingTheRadioBeforeItsServiceConnectsUnbindsIt() throws Exception {
		RTPPlay act = start();
		radioMenu(act);
		pick(act, 0);
		// The screen's tasks one by one, until it has asked for the service (the connection comes later)
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs one looper task at a time and sleeps 10 ms when the looper is idle so background
		// work can post, for at most 3000 rounds; it stops at the first bound connection, before
		// the connection callback runs.
		for (int i = 0; i < 3000 && shadowOf(app).getBoundServiceConnections().isEmpty(); i++) {
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
		}
		assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
		leave(act);
		// Leaving must unbind even though onServiceConnected never ran.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	/** The radio paused, then left: the system unbinds and destroys the service. */
	@Test
	public void thePausedRadioLeftBehindEndsItsServiceCleanly() throws Exception {
		// Players refuse calls after release, as a device's do
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// The real service is built and its binder registered for this intent, so the screen's
		// bindService reaches this instance and the test can end it afterwards.
		ServiceController<LiveRadioService> service = Robolectric.buildService(LiveRadioService.class).create();
		Intent intent = new Intent(app, LiveRadioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, LiveRadioService.class), service.get().onBind(intent));
		RTPPlay act = start();
		radioMenu(act);
		pick(act, 0);
		until(() -> radioPlaying(act));
		// The radio is paused before leaving, so the service's teardown runs on a paused player.
		content(act, LiveRadioFragment.class).getView().findViewById(R.id.audio_action_button).performClick();
		leave(act);
		// The system's part, after the screen unbound and stopped it: no exception
		service.unbind().destroy();
	}

	/** Off to a highlights section, at once. */
	private static void leave(RTPPlay act) throws Exception {
		// Start tab, then the first highlights section, committed and settled at once, so the live
		// screen is replaced straight away.
		act.findViewById(R.id.start_tab).performClick();
		((ListView) act.findViewById(R.id.highlights_list)).performItemClick(null, 0, 0);
		act.getFragmentManager().executePendingTransactions();
		StartApp.settle();
	}

	/** The media players created from now on. */
	private static List<MediaPlayer> created() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Replaces any earlier create listener; the returned list only grows for players created
		// after this call.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/** The menu's live radio list. */
	private static void radioMenu(RTPPlay act) throws Exception {
		act.findViewById(R.id.live_tab).performClick();
		act.findViewById(R.id.live_radio_tab).performClick();
		StartApp.settle();
	}

	/** Picks a channel in the menu's live list. */
	private static void pick(RTPPlay act, int position) {
		ListView list = (ListView) act.findViewById(R.id.channel_live_list);
		// No settle here: the callers wait with until() or StartApp.settle() themselves.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The video player runs: its button shows pause once the stream is prepared. */
	private static boolean playing(RTPPlay act) {
		Fragment f = act.getFragmentManager().findFragmentById(R.id.content_container);
		// False while another fragment is shown or the live screen has no view yet, so until() can
		// poll it from before the screen exists.
		if (!(f instanceof LiveTvFragment) || f.getView() == null)
			return false;
		View button = f.getView().findViewById(R.id.video_action_button);
		return button.getVisibility() == View.VISIBLE && drawable(f.getView(), R.id.video_action_button) == R.drawable.white_pause;
	}

	private static boolean radioPlaying(RTPPlay act) {
		Fragment f = act.getFragmentManager().findFragmentById(R.id.content_container);
		if (!(f instanceof LiveRadioFragment) || f.getView() == null)
			return false;
		View button = f.getView().findViewById(R.id.audio_action_button);
		// The audio button uses the black pause drawable, where the video button uses the white
		// one.
		return button.getVisibility() == View.VISIBLE && drawable(f.getView(), R.id.audio_action_button) == R.drawable.black_pause;
	}

	private static ConnectionDialog dialog(RTPPlay act) {
		// The dialog is found by its fragment tag; null once it has been dismissed.
		return (ConnectionDialog) act.getFragmentManager().findFragmentByTag("connectionDialog");
	}

	/** The link of the last share chooser opened. */
	static String shared() {
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The share goes out as a chooser; the link is the EXTRA_TEXT of the intent it wraps.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Runs the main looper (and its clock, for the players' preparation) until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		// At most 150 rounds of 300 ms of looper time plus a 100 ms real sleep; the final
		// assertion fails with "timed out" if the condition never holds.
		for (int i = 0; i < 150 && !condition.call(); i++) {
			prepare();
			Thread.sleep(100);
		}
		assertTrue("timed out", condition.call());
	}

	static RTPPlay start() throws Exception {
		// setup() takes the activity through create, start, resume and visible before the first
		// settle.
		RTPPlay act = Robolectric.buildActivity(RTPPlay.class).setup().get();
		StartApp.settle();
		return act;
	}

	/** Lets the media players' preparation (a delayed callback) run. */
	private static void prepare() {
		// Moves the main looper's clock 300 ms ahead, running every callback that falls due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available network of the given type, with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static Fragment content(RTPPlay act, Class<?> type) {
		Fragment f = act.getFragmentManager().findFragmentById(R.id.content_container);
		// Fails with the actual fragment in the message, so a wrong screen shows up as such
		// instead of as a cast error.
		assertTrue("content is " + f, type.isInstance(f));
		return f;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int drawable(View parent, int id) {
		// Compares by the resource id the drawable was created from, which the callers check
		// against R.drawable values.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** An answer of the API server, read as the app's requests read it. */
	static JSONObject get(String path) throws Exception {
		// The same api_url string the app uses, plus the path, so the answer matches what the app
		// received.
		return new JSONObject(Utils.getJSONfromURL(RuntimeEnvironment.getApplication().getString(R.string.api_url) + path));
	}
}
