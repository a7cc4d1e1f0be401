/*
 * Drives the audio episode screen through clicks, list item clicks, seek-bar callbacks and the
 * bound service, then checks the views and the players that Robolectric's ShadowMediaPlayer
 * records. setUp registers a create listener, so each MediaPlayer made during a test lands in
 * players, and player() and plays() read the first of them. Each test opens an episode, waits
 * until that player is playing the episode's stream, and then asserts on titles, icons, bar values
 * and list rows. tearDown gets the service before the activity is destroyed, because service()
 * binds through the activity.
 */
package pt.rtp.rtpplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.rtp.rtpplay.VideoEpisodeTest.openFromGrid;
import static pt.rtp.rtpplay.VideoEpisodeTest.waitFor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pt.rtp.rtpplay.services.AudioPlayerService;
import pt.rtp.rtpplay.stubs.ApiServer;
import pt.rtp.rtpplay.utils.Utils;

/**
 * The audio episode screen (AudioFragment) with the real AudioPlayerService bound, opened from a
 * programme's episode grid. Addresses off this machine are refused, as in VideoEpisodeTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEpisodeTest {

	/**
	 * Static, so setUp clears it before every test; the list keeps the players in creation order.
	 */
	static final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	private ActivityController<RTPPlay> controller;
	private RTPPlay act;

	@Before
	public void setUp() throws Exception {
		players.clear();
		// Records each player at creation, before the code under test configures it.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		StartApp.host();
		// A static flag outlives a test, so it is reset before the activity starts.
		Utils.menu_opened = false;
		controller = Robolectric.buildActivity(RTPPlay.class).setup();
		act = controller.get();
		StartApp.settle();
	}

	@After
	public void tearDown() {
		AudioPlayerService service = service();
		controller.destroy();
		// As the system would after the screen unbound and stopped it: its progress ticks end
		service.onDestroy();
	}

	@Test
	public void episodeFromGridPlaysPausesSeeksAndAnotherRowPlays() throws Exception {
		// Opens item 0 of programme 1202's grid on the audio tab; playing starts without a further
		// click.
		openFromGrid(act, Utils.AUDIO_TAB, "1202", 0);
		waitFor(() -> plays("120202"));
		assertEquals("Romantismo", text(R.id.audio_player_title));
		assertEquals(ApiServer.BASE + "img/asset/120202-1.png", act.findViewById(R.id.audio_player_icon).getTag());
		assertIcon(R.drawable.black_pause);

		ListView list = (ListView) act.findViewById(R.id.audio_list_view);
		// Three entries: position 0 is the title and 1 and 2 are the episodes, as assertRow reads
		// them.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertRow(1, "Romantismo", "28 mar. 2025", "1h30min", true);
		assertRow(2, "Barroco", "21 mar. 2025", "55min", false);

		act.findViewById(R.id.audio_action_button).performClick();
		assertFalse(player().isPlaying());
		assertIcon(R.drawable.black_play);
		act.findViewById(R.id.audio_action_button).performClick();
		waitFor(() -> plays("120202"));
		assertIcon(R.drawable.black_pause);

		SeekBar bar = (SeekBar) act.findViewById(R.id.audio_player_bar);
		// Calls the listener as a user drag to 120000 ms would, since fromUser is true; 120000 ms
		// shows as 02:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120000, true);
		StartApp.settle();
		assertEquals("02:00", text(R.id.audio_player_elapsed_time));
		// Playback keeps running during settle, so up to a second past the seek point is accepted.
		assertTrue(bar.getProgress() >= 120000 && bar.getProgress() < 121000);
		// The duration is 600000 ms (10 minutes), so remaining time is 600000 minus the progress,
		// e.g. 480000 shows eight minutes left.
		assertEquals(Utils.convertTime(600000 - bar.getProgress()), text(R.id.audio_player_remaining_time));
		assertEquals(600000, bar.getMax());
		service().onBufferingUpdate(player(), 50);
		// Buffering at 50 percent of a 600000 ms bar gives a secondary progress of 300000.
		assertEquals(300000, bar.getSecondaryProgress());

		// Position 2 is the second episode; the playing highlight should move from row 1 to row 2.
		list.performItemClick(null, 2, 0);
		waitFor(() -> plays("120201"));
		assertEquals("Barroco", text(R.id.audio_player_title));
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertRow(1, "Romantismo", "28 mar. 2025", "1h30min", false);
		assertRow(2, "Barroco", "21 mar. 2025", "55min", true);

		act.findViewById(R.id.share_button).performClick();
		// Share starts a chooser; the send intent is carried inside it as EXTRA_INTENT.
		Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.media-share.example/play/p1202/e120201/classicos-sem-idade", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reachingTheBottomLoadsTheNextPageAndARowPlaysFromTheWholeList() throws Exception {
		openFromGrid(act, Utils.AUDIO_TAB, "1101", 0);
		waitFor(() -> plays("110114"));
		ListView list = (ListView) act.findViewById(R.id.audio_list_view);
		// Thirteen entries: the title row and the first page of twelve episodes.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 13);

		// Bringing the last row into view should load the next page, taking the count from 13 to
		// 15.
		list.setSelection(12);
		waitFor(() -> list.getAdapter().getCount() == 15);
		assertRow(14, "", "01 jun. 2025", "20min", false);

		list.performItemClick(null, 2, 0);
		waitFor(() -> plays("110113"));
		// After the click the list returns to 13 entries, with the clicked row marked as playing.
		waitFor(() -> list.getAdapter().getCount() == 13);
		assertRow(1, "Edição especial", "14 jun. 2025", "20min", false);
		assertRow(2, "", "13 jun. 2025", "20min", true);
	}

	@Test
	public void assetWithoutRightsShowsTheNoRightsTextAndPlaysNothing() throws Exception {
		act.openEpisodeFromHighlight("303", "30301", Utils.AUDIO_CTYPE);
		String noRights = act.getString(R.string.no_rights_desc_single_line);
		waitFor(() -> act.findViewById(R.id.audio_player_title) != null && noRights.equals(text(R.id.audio_player_title)));
		StartApp.settle();
		assertEquals("Final da Taça - Imagens sujeitas a direitos de transmissão.", text(R.id.audio_player_desc));
		// Without a player the bar has nothing to seek
		SeekBar bar = (SeekBar) act.findViewById(R.id.audio_player_bar);
		// With no player, the seek callback must not start one: no recorded player gets a data
		// source.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		assertTrue(players.stream().noneMatch(mp -> shadowOf(mp).getDataSource() != null));
	}

	@Test
	public void aPlayerErrorResetsTheAudioScreen() throws Exception {
		StartApp.mediaThatFails();
		openFromGrid(act, Utils.AUDIO_TAB, "1202", 0);
		waitFor(() -> plays("120202"));
		assertIcon(R.drawable.black_pause);
		// Lets the failing stream report its error while the looper runs 1.5 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(player().isPlaying());
		assertIcon(R.drawable.black_play);
	}

	/** The service's player, the first one made (AudioPlayerService is set up first by the host). */
	private MediaPlayer player() {
		return players.get(0);
	}

	private boolean plays(String episodeId) {
		// An episode id such as 120202 maps to the stream path stream/120202-1.mp3 under
		// ApiServer.BASE; the player must also be playing.
		return player().isPlaying() && DataSource.toDataSource(ApiServer.BASE + "stream/" + episodeId + "-1.mp3")
				.equals(shadowOf(player()).getDataSource());
	}

	/** The bound service, reached through a binding of its own. */
	private AudioPlayerService service() {
		// One-element array so the anonymous connection can hand the service back.
		final AudioPlayerService[] service = new AudioPlayerService[1];
		act.bindService(new Intent(act, AudioPlayerService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ((AudioPlayerService.PlayerBinder) binder).getService();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) { }
		}, 0);
		// Runs the queued onServiceConnected; without it service[0] would still be null.
		shadowOf(Looper.getMainLooper()).idle();
		return service[0];
	}

	/** The list row at position (0 is the title), as the list shows it. */
	private void assertRow(int position, String title, String date, String duration, boolean playing) {
		ListView list = (ListView) act.findViewById(R.id.audio_list_view);
		ListAdapter adapter = list.getAdapter();
		// A null convertView makes the adapter build a fresh row.
		View row = adapter.getView(position, null, list);
		assertEquals(title, ((TextView) row.findViewById(R.id.audio_list_item_desc_text)).getText().toString());
		assertEquals(date, ((TextView) row.findViewById(R.id.audio_list_item_date_text)).getText().toString());
		assertEquals(duration, ((TextView) row.findViewById(R.id.audio_list_item_duration_text)).getText().toString());
		// A row counts as playing only if its background is a ColorDrawable of the gray_selector
		// colour.
		assertEquals(playing, row.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) row.getBackground()).getColor() == act.getResources().getColor(R.color.gray_selector));
	}

	private void assertIcon(int drawable) {
		// getCreatedFromResId gives the drawable resource the button's image came from.
		assertEquals(drawable, shadowOf(((ImageButton) act.findViewById(R.id.audio_action_button)).getDrawable()).getCreatedFromResId());
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
