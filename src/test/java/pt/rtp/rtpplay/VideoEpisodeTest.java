/*
 * Drives the video episode screen through a programme's episode grid, with Robolectric's shadow
 * media player standing in for the device player. setUp records every MediaPlayer created, runs
 * StartApp.host, builds RTPPlay and settles it. Each test opens an episode with openFromGrid and
 * then polls with waitFor, mostly until plays sees the newest player running the expected stream
 * from ApiServer. serveAd swaps the closed proxy port for a local HttpServer that answers with
 * VAST, so the ad tests take the pre-roll path instead of its failure path. tearDown destroys the
 * activity and stops that server.
 */
package pt.rtp.rtpplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pt.rtp.rtpplay.api.Connector;
import pt.rtp.rtpplay.api.Episode;
import pt.rtp.rtpplay.api.Program;
import pt.rtp.rtpplay.stubs.ApiServer;
import pt.rtp.rtpplay.utils.Utils;

/**
 * The video episode screen (VideoFragment) opened from a programme's episode grid, with
 * Robolectric's media player as the device. Every address off this machine is refused here
 * (sent to a closed local port) and recorded, so the pre-roll request takes its own failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEpisodeTest {

	/**
	 * Every player in creation order; player() reads the last one, so checks always look at the
	 * player created most recently. setUp clears it so no test sees an earlier test's players.
	 */
	static final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	private HttpServer adServer;
	private ActivityController<RTPPlay> controller;
	private RTPPlay act;

	@Before
	public void setUp() throws Exception {
		players.clear();
		// Registered before host() and the activity are set up, so players created during startup
		// are recorded too.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// host() also resets StartApp.outsideProxy to the closed port, so an ad server from an
		// earlier test is not reached.
		StartApp.host();
		Utils.menu_opened = false;
		controller = Robolectric.buildActivity(RTPPlay.class).setup();
		act = controller.get();
		StartApp.settle();
	}

	@After
	public void tearDown() {
		// The ad server is stopped only when serveAd created it in this test.
		controller.destroy();
		if (adServer != null)
			adServer.stop(0);
	}

	@Test
	public void episodeFromGridPlaysItsFirstPartAndOtherPartsAndEpisodesCanBePicked() throws Exception {
		// Programme 201, grid index 1; the waits below show that this cell leads to asset 20101-1,
		// part 1 of its episode.
		openFromGrid("201", 1);
		// A tap on the video while the episode is still loading
		act.findViewById(R.id.surfaceView).performClick();
		// The tap made during loading must not stop playback from starting: part 1 still ends up
		// playing.
		waitFor(() -> plays("20101-1"));

		assertEquals("Grandes Viagens", text(R.id.info_title));
		assertEquals("Açores", text(R.id.info_sub_title));
		assertEquals("Nove ilhas no meio do Atlântico, em duas partes.", text(R.id.info_desc));
		// The pause icon shows while playing. The captions button stays gone because this asset
		// has no subtitles, unlike programme 202 in the captions test.
		assertIcon(R.drawable.white_pause, R.id.video_action_button);
		assertEquals(View.GONE, act.findViewById(R.id.captions_button).getVisibility());
		// The pre-roll request went out to the ad server and failed here: no ad, the content plays
		assertTrue(StartApp.outside.toString(), StartApp.outside.stream().anyMatch(u -> u.getPath().equals("/gampad/ads")
				&& u.toString().contains("ondemand%2Fvideo%2Fp201")));
		// With the ad request refused, the countdown view never appears.
		assertEquals(View.GONE, act.findViewById(R.id.adTime).getVisibility());

		final ViewGroup related = (ViewGroup) act.findViewById(R.id.related_list);
		// The related list fills asynchronously: the episode's two parts and one other episode,
		// three rows.
		waitFor(() -> related.getChildCount() == 3);
		// The selected icon marks the part that is playing and no other.
		assertRelated(related.getChildAt(0), "PARTE 1", true);
		assertRelated(related.getChildAt(1), "PARTE 2", false);
		assertEquals("Ep. 2 - Patagónia", ((TextView) related.getChildAt(2).findViewById(R.id.related_item_black_text)).getText().toString());

		related.getChildAt(1).performClick();
		waitFor(() -> plays("20101-2"));
		// The list is rebuilt after the switch, so the wait covers both the row count and the
		// marker that has moved to part 2.
		waitFor(() -> related.getChildCount() == 3 && related.getChildAt(1).findViewById(R.id.related_selected_icon).getVisibility() == View.VISIBLE);
		assertRelated(related.getChildAt(0), "PARTE 1", false);

		// The third row is another episode; picking it plays that episode's first part and the
		// info panel follows it.
		related.getChildAt(2).performClick();
		waitFor(() -> plays("20102-1"));
		assertEquals("Patagónia", text(R.id.info_sub_title));
		assertEquals("Documentários de viagem pelos cinco continentes.", text(R.id.info_desc));
	}

	@Test
	public void pauseSeekFromTheBarFullscreenAndShare() throws Exception {
		openFromGrid("201", 1);
		waitFor(() -> plays("20101-1"));

		act.findViewById(R.id.video_action_button).performClick();
		// A pause click stops the shadow player and swaps the icon to play.
		assertFalse(player().isPlaying());
		assertIcon(R.drawable.white_play, R.id.video_action_button);

		final SeekBar bar = (SeekBar) act.findViewById(R.id.video_player_bar);
		// Calls the bar's listener directly with fromUser true, as a drag would. 120000 ms shows
		// as 02:00 elapsed, and with the 600000 ms duration from host()'s media info, 480000 ms
		// remain, shown as 08:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120000, true);
		waitFor(() -> text(R.id.video_player_elapsed_time).equals("02:00"));
		assertEquals("08:00", text(R.id.video_player_remaining_time));
		// The bar's maximum is the stream's duration in ms.
		assertEquals(600000, bar.getMax());
		assertEquals(120000, bar.getProgress());

		act.findViewById(R.id.video_action_button).performClick();
		assertTrue(player().isPlaying());
		assertIcon(R.drawable.white_pause, R.id.video_action_button);

		// Phone fullscreen: landscape, no header, menu or info; the close button shows with a tap
		act.findViewById(R.id.video_fullscreen_button).performClick();
		// On a phone, fullscreen forces landscape and hides the header, the menu and the info
		// layout.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		assertEquals(View.GONE, act.findViewById(R.id.header).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.menu_container).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.relative_layout).getVisibility());
		act.findViewById(R.id.surfaceView).performClick();
		// The 300 ms of looper clock let the delayed display of the overlay header run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, act.findViewById(R.id.overlay_header).getVisibility());
		act.findViewById(R.id.close_fullscreen).performClick();
		// Closing returns to portrait and shows the header and the info layout again.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
		assertEquals(View.VISIBLE, act.findViewById(R.id.header).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.relative_layout).getVisibility());

		act.findViewById(R.id.share_btn).performClick();
		// Sharing starts a chooser that wraps the send intent in EXTRA_INTENT. The shared link
		// carries the programme id p201 and the episode id e20101.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.video-share.example/play/p201/e20101/grandes-viagens", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void prerollAdPlaysFirstWithItsCountdownThenTheContent() throws Exception {
		// The ad server must be running before the episode opens, because the pre-roll request
		// goes out as the episode loads.
		serveAd();
		openFromGrid("201", 1);
		waitFor(() -> plays("preroll"));
		waitFor(() -> act.findViewById(R.id.adTime).getVisibility() == View.VISIBLE);
		// The ad lasts 5000 ms, so the countdown shows 4 or 5 seconds, depending on how much clock
		// waitFor has advanced before reading it.
		assertTrue(text(R.id.adTime), text(R.id.adTime).matches("O programa começa dentro de 00:0[45] segundos"));
		// The bar does not skip the ad
		SeekBar bar = (SeekBar) act.findViewById(R.id.video_player_bar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
		// The seek to 4000 ms is ignored while the ad plays: the position stays under a second.
		assertTrue(player().getCurrentPosition() < 1000);

		// Moves the looper clock by the ad's full 5 s, so the ad completes and the content starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		waitFor(() -> plays("20101-1"));
		waitFor(() -> act.findViewById(R.id.adTime).getVisibility() == View.GONE);
	}

	@Test
	public void aTapOnTheVideoDuringTheAdOpensItsLink() throws Exception {
		serveAd();
		openFromGrid("201", 1);
		waitFor(() -> plays("preroll"));
		act.findViewById(R.id.surfaceView).performClick();
		// During the ad, a tap opens WebViewer on the VAST ClickThrough URL instead of toggling
		// the controls.
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://anunciante.example/promo", intent.getStringExtra("WEBVIEWER_URL"));

		// Back from the ad's page, play goes on with the ad, then the episode follows
		controller.pause().stop().restart().start().resume();
		// After coming back, the play button resumes the ad, and 5 s of clock later the episode
		// follows.
		act.findViewById(R.id.video_action_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		waitFor(() -> plays("20101-1"));
	}

	@Test
	public void anEpisodeTheServerLacksOpensAnEmptyScreen() throws Exception {
		// 20199 is an episode the server does not have; the test only asks that the screen opens
		// and shows its video surface.
		act.openEpisodeFromHighlight("201", "20199", Utils.VIDEO_CTYPE);
		waitFor(() -> act.findViewById(R.id.surfaceView) != null);
		StartApp.settle();
		assertTrue(act.findViewById(R.id.surfaceView).isShown());
	}

	@Test
	public void withoutTheOtherEpisodesTheEpisodeStillListsItsParts() throws Exception {
		// A Connector whose getEpisodes always fails replaces the shared one, so the request for
		// the programme's other episodes fails.
		Utils.connector = new Connector(act) {
			@Override
			public ArrayList<Episode> getEpisodes(String programId, int page) throws Exception {
				throw new IOException("no answer");
			}
		};
		openFromGrid("201", 1);
		waitFor(() -> plays("20101-1"));
		final ViewGroup related = (ViewGroup) act.findViewById(R.id.related_list);
		// Only the episode's two parts are listed, and the progress bar is hidden even though that
		// request failed.
		waitFor(() -> related.getChildCount() == 2);
		assertEquals(View.GONE, act.findViewById(R.id.progBar).getVisibility());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletFullscreenGivesTheVideoTheWholeScreen() throws Exception {
		openFromGrid("201", 1);
		waitFor(() -> plays("20101-1"));
		act.findViewById(R.id.video_fullscreen_button).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.header).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.info_layout).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.relative_layout).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
		act.findViewById(R.id.close_fullscreen).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.header).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.info_layout).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.relative_layout).getVisibility());
	}

	@Test
	public void assetWithoutRightsShowsTheNoRightsPanelAndPlaysNothing() throws Exception {
		// Programme 303's episode has no playback rights: the no-rights panel replaces the video
		// layout.
		openFromGrid("303", 1);
		waitFor(() -> act.findViewById(R.id.no_rights_layout).getVisibility() == View.VISIBLE);
		StartApp.settle();
		assertEquals("Final da Taça", text(R.id.info_sub_title));
		assertEquals(View.GONE, act.findViewById(R.id.details_video_layout).getVisibility());
		// No player was given a data source, so nothing was even prepared.
		assertTrue(players.stream().noneMatch(mp -> shadowOf(mp).getDataSource() != null));
	}

	@Test
	public void captionsOfTheSubtitledAssetShowWhileOn() throws Exception {
		// Programme 202's asset has subtitles, so the captions button is shown.
		openFromGrid("202", 1);
		waitFor(() -> plays("20201-1"));
		final TextView captions = (TextView) act.findViewById(R.id.captions_button);
		final TextView subtitles = (TextView) act.findViewById(R.id.txtSubtitles);
		assertEquals(View.VISIBLE, captions.getVisibility());

		captions.performClick();
		// Turning captions on shows the first cue; 9 s of looper clock later, a later cue has
		// replaced it.
		waitFor(() -> subtitles.getVisibility() == View.VISIBLE);
		assertEquals("Boa noite a todos.", subtitles.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals("Eu vou, eu vou!", subtitles.getText().toString());

		captions.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Turning them off leaves the subtitle view INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, subtitles.getVisibility());
	}

	/**
	 * An ad server on this machine that the requests for the ad host reach: a VAST answer with a
	 * 5 s video, an impression and a click URL.
	 */
	private void serveAd() throws Exception {
		// The impression and media file URLs point at ApiServer, so everything the ad needs after
		// the VAST answer is served on this machine.
		final byte[] vast = ("<VAST version=\"2.0\"><Ad><InLine>"
				+ "<Impression>" + ApiServer.BASE + "img/impression.png</Impression>"
				+ "<Creatives><Creative><Linear><VideoClicks><ClickThrough>http://anunciante.example/promo</ClickThrough></VideoClicks>"
				+ "<MediaFiles><MediaFile type=\"video/mp4\">" + ApiServer.BASE + "stream/preroll.mp4</MediaFile></MediaFiles>"
				+ "</Linear></Creative></Creatives></InLine></Ad></VAST>").getBytes(StandardCharsets.UTF_8);
		// Port 0 takes any free port. Its address then becomes StartApp.outsideProxy, so host()'s
		// ProxySelector sends off-machine requests here, and the ad request is matched on its
		// path.
		adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		adServer.createContext("/gampad/ads", ex -> {
			// The length is known in advance, so the response is sent with a fixed length.
			ex.sendResponseHeaders(200, vast.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(vast);
			}
		});
		adServer.start();
		StartApp.outsideProxy = adServer.getAddress();
		// The pre-roll stream gets a 5000 ms duration and every other stream 600000 ms, so the ad
		// ends after 5 s of looper clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				DataSource.toDataSource(ApiServer.BASE + "stream/preroll.mp4").equals(source) ? 5000 : 600000, 100));
	}

	private void openFromGrid(String programId, int index) throws Exception {
		openFromGrid(act, Utils.VIDEO_TAB, programId, index);
	}

	/** Opens the programme's episode grid as the menu does, then taps its episode at index (0 or 1). */
	static void openFromGrid(final RTPPlay act, int tab, String programId, int index) throws Exception {
		Program p = new Program();
		p.setId(programId);
		// The Program carries only its id, which is all the grid needs to load the programme's
		// episodes.
		act.setGridContent(tab, "Programas: ", Utils.NONE, Utils.DESC, Utils.ORDER_BY_DATE, null, null, Utils.EPISODES_LIST, p, false);
		// Waits for the grid to exist and hold more than 2 + index cells; with index 1, that means
		// at least four.
		waitFor(() -> act.findViewById(R.id.details_grid_view) != null
				&& ((GridView) act.findViewById(R.id.details_grid_view)).getCount() > 2 + index);
		GridView grid = (GridView) act.findViewById(R.id.details_grid_view);
		// Clicks position getNumColumns() + index, in the grid's second row; with two columns,
		// index 1 clicks position 3. The view is null and the id 0.
		grid.performItemClick(null, grid.getNumColumns() + index, 0);
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (and its clock, 10 ms a round) until the condition holds, for up to 30 s. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		// Each round moves the looper clock 10 ms and sleeps 100 ms of real time so that
		// background threads can post. Over 300 rounds that is 30 s of real time but only 3 s of
		// looper clock.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(100);
		}
		// Checks one last time, so a timeout fails as an assertion.
		assertTrue(condition.getAsBoolean());
	}

	private boolean plays(String assetId) {
		// True only while the newest player is playing and its data source is ApiServer.BASE +
		// "stream/" + assetId + ".mp4"; for example, "20101-1" gives stream/20101-1.mp4.
		return !players.isEmpty() && player().isPlaying()
				&& DataSource.toDataSource(ApiServer.BASE + "stream/" + assetId + ".mp4").equals(shadowOf(player()).getDataSource());
	}

	private MediaPlayer player() {
		return players.get(players.size() - 1);
	}

	private void assertRelated(View item, String part, boolean marked) {
		assertEquals(part, ((TextView) item.findViewById(R.id.related_item_red_text)).getText().toString());
		assertEquals(marked ? View.VISIBLE : View.GONE, item.findViewById(R.id.related_selected_icon).getVisibility());
	}

	private void assertIcon(int drawable, int button) {
		// Compares the resource id the button's drawable was created from, not the drawable
		// itself.
		assertEquals(drawable, shadowOf(((ImageButton) act.findViewById(button)).getDrawable()).getCreatedFromResId());
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
