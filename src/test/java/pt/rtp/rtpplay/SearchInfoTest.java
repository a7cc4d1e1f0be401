/*
 * Robolectric tests that drive the whole RTPPlay activity through the shared helpers of ListsTest,
 * which start it, tap views and cells, scroll to the bottom and read the analytics screen names
 * sent so far. They cover the search menu with its filters, no-result text and paging, and the
 * Info tab's mobile-data switch kept in shared preferences across a restart. They also cover the
 * WebViewer activity, connectivity broadcasts, and a guide whose cached TV channel answer is not a
 * list.
 */
package pt.rtp.rtpplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.rtp.rtpplay.ListsTest.bottom;
import static pt.rtp.rtpplay.ListsTest.content;
import static pt.rtp.rtpplay.ListsTest.screens;
import static pt.rtp.rtpplay.ListsTest.settle;
import static pt.rtp.rtpplay.ListsTest.tap;
import static pt.rtp.rtpplay.ListsTest.tapCell;
import static pt.rtp.rtpplay.ListsTest.text;
import static pt.rtp.rtpplay.ListsTest.title;
import static pt.rtp.rtpplay.ListsTest.titles;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import pt.rtp.rtpplay.api.Channel;
import pt.rtp.rtpplay.api.LocalCache;
import pt.rtp.rtpplay.utils.Utils;

/**
 * Search, the Info tab's mobile-data switch, the web viewer, connectivity changes and the
 * analytics that these screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchInfoTest {

	/** Two results, a filter, a result's episodes, no results, the next page, an empty query. */
	@Test
	public void search() throws Exception {
		RTPPlay act = ListsTest.start();
		tap(act, R.id.menu_toggle);
		tap(act, R.id.search_tab);
		assertEquals("Pesquisa", text(act, R.id.submenu_title));
		assertEquals(View.VISIBLE, act.findViewById(R.id.search_submenu_layout).getVisibility());

		// An empty query sends nothing: the start screen stays
		Fragment before = content(act);
		search(act, "");
		assertSame(before, content(act));

		search(act, "teatro");
		assertEquals("Resultados da pesquisa", title(act));
		assertEquals(Arrays.asList("Teatro em Casa", "Teatro Radiofónico"), titles(act));
		// The analytics screen name joins the query and the filter, and with no filter chosen yet
		// the filter shows as null.
		assertTrue(screens().contains("Pesquisa - teatro - null"));

		// A filter runs the query again
		tap(act, R.id.video_btn);
		// Each filter button reruns the same query: video leaves only the video programme, audio
		// only the radio one.
		assertEquals(Arrays.asList("Teatro em Casa"), titles(act));
		assertTrue(screens().contains("Pesquisa - teatro - video"));
		tap(act, R.id.audio_btn);
		assertEquals(Arrays.asList("Teatro Radiofónico"), titles(act));

		// With the audio filter on, cell 0 is the radio programme, and opening it lists Ep. 2
		// before Ep. 1.
		tapCell(act, 0);
		assertTrue(title(act).endsWith("Teatro Radiofónico"));
		assertEquals(Arrays.asList("Ep. 2", "Ep. 1"), titles(act));

		search(act, "xyz");
		assertEquals("Sem resultados", text(content(act).getView(), R.id.no_results_title));
		// The message quotes the query and has a literal newline after "resultados ".
		assertEquals("Não foram encontrados resultados \npara \"xyz\"", text(content(act).getView(), R.id.no_results_text));

		// The all filter lifts the audio filter before the broad query, so the counts below cover
		// both kinds.
		tap(act, R.id.all_btn);
		search(act, "a");
		// The first page shows 13 cells, ad cells included; bottom scrolls to the end so the next
		// page is loaded.
		assertEquals(13, titles(act).size());
		bottom(act);
		// 21 programmes and their ad cells at 2, 12 and 22
		assertEquals(24, titles(act).size());
	}

	/** The mobile-data switch is saved and read again at the next start. */
	@Test
	public void infoSwitchSurvivesRestart() throws Exception {
		RTPPlay act = ListsTest.start();
		tap(act, R.id.menu_toggle);
		tap(act, R.id.info_tab);
		assertEquals("Informação", text(act, R.id.submenu_title));
		assertEquals(View.VISIBLE, act.findViewById(R.id.info_submenu_layout).getVisibility());
		assertTrue(screens().contains("RTP Info"));

		Switch sw = (Switch) act.findViewById(R.id.switch_btn);
		assertFalse(sw.isChecked());
		sw.performClick();
		// The click alone writes switch3g into MyPrefsFile.
		assertTrue(act.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("switch3g", false));

		// Clears the static flag so the next start has to restore it from preferences; otherwise
		// leftover state would satisfy the assert below.
		Utils.mobileDataEnable = false;
		act = ListsTest.start();
		assertTrue(((Switch) act.findViewById(R.id.switch_btn)).isChecked());
		assertTrue(Utils.mobileDataEnable);
	}

	@Test
	public void webViewerOpensItsUrlAndBackCloses() throws Exception {
		// The URL is only passed in the intent; the WebView shadow records the loaded URL and the
		// asserts check nothing beyond that.
		String url = "http://127.0.0.1:8089/ad";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewer.class).putExtra("WEBVIEWER_URL", url);
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
		assertEquals(url, shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
		// The menu_toggle view acts as the back control here and finishes the activity.
		viewer.findViewById(R.id.menu_toggle).performClick();
		assertTrue(viewer.isFinishing());
	}

	/** A connectivity broadcast reaches RTPPlay through the manifest's receiver: offline, it says so. */
	@Test
	public void connectivityChangeReachesRTPPlay() throws Exception {
		ListsTest.start();
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network reads as offline; the main looper must run before the receiver's
		// toast can be seen.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sem ligação à Internet", ShadowToast.getTextOfLatestToast());

		// Clears the toast record so the online case can check that nothing new was shown.
		ShadowToast.reset();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Phone: the guide's TV channels can't be had (an answer that is no list): none shown, radio still works. */
	@Test
	public void guideChannelsThatFailShowNone() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Seeds the local cache with an object instead of a list under the TV channels URL, kept
		// for 600000 ms (10 minutes), so the guide reads that broken answer.
		new LocalCache(app, null).putItem(app.getString(R.string.api_url) + "guide/tv/channels", "{}", 600000);
		RTPPlay act = ListsTest.start();
		tap(act, R.id.menu_toggle);
		tap(act, R.id.guide_tab);
		ListView channels = (ListView) act.findViewById(R.id.guide_channels_list);
		assertEquals(0, channels.getAdapter().getCount());
		// Radio channels come from a different URL, so they still load into the same list.
		tap(act, R.id.radio_btn);
		assertEquals("Rádio Um", ((Channel) channels.getAdapter().getItem(0)).getName());
	}

	/** Types a query and runs it with the keyboard's search action. */
	static void search(RTPPlay act, String query) throws Exception {
		EditText input = (EditText) act.findViewById(R.id.search_input_text);
		input.setText(query);
		// Fires the search action as the keyboard would, then settles so the results are in place
		// before the caller asserts.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle(act);
	}
}
