package pt.rtp.rtpplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pt.rtp.rtpplay.services.AudioPlayerService;
import pt.rtp.rtpplay.services.LiveRadioService;
import pt.rtp.rtpplay.stubs.ApiServer;

/**
 * Starts the app in its host, Robolectric, against the API server replacement, as a user would:
 * prints the texts on screen and writes a picture of the window to target/. Not part of the test
 * run: `mvn test -Dtest=StartApp` (phone) or with -Ddevice=tablet (sw600dp, landscape).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Requests for addresses off this machine (the ad server's), refused and recorded. */
	static final List<URI> outside = Collections.synchronizedList(new ArrayList<URI>());
	/** Where those requests go: a closed local port, or an ad server that a test runs. */
	static InetSocketAddress outsideProxy;

	@Test
	public void start() throws Exception {
		boolean tablet = "tablet".equals(System.getProperty("device"));
		// Qualifiers must be set before the activity is built so its resources resolve for this
		// screen. The tablet is sw800dp landscape and the phone is 360×640 dp portrait.
		RuntimeEnvironment.setQualifiers(tablet ? "sw800dp-w1280dp-h800dp-land" : "w360dp-h640dp-port");
		// The host goes first so that the activity's first requests reach the API server and its
		// bindService calls find the services.
		host();
		ActivityController<RTPPlay> controller = Robolectric.buildActivity(RTPPlay.class).setup();
		// Background loads post their results to the main looper, so the texts and the picture are
		// read only after they have run.
		settle();
		View root = controller.get().getWindow().getDecorView();
		print(root);
		// setup() lays the window out, so the size is known here. Bitmap.createBitmap throws on a
		// width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-" + (tablet ? "tablet" : "phone") + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the window: " + png.getAbsolutePath());
	}

	/**
	 * The host's part: the API server, media info for any stream and the two bound services; no
	 * request leaves this machine.
	 */
	static void host() {
		ApiServer.start();
		outside.clear();
		// Port 1 on loopback has no listener, so every outside request fails at connect. serveAd
		// replaces this with a running ad server.
		outsideProxy = new InetSocketAddress("127.0.0.1", 1);
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if ("127.0.0.1".equals(uri.getHost()))
					return Collections.singletonList(Proxy.NO_PROXY);
				// Each outside request is recorded before it is sent to the proxy, so tests can
				// check it even when it fails.
				outside.add(uri);
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, outsideProxy));
			}

			// Nothing is retried; the connect failure reaches the caller as it is.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every stream lasts 600000 ms (10:00) and takes 100 ms to prepare.
				// VideoEpisodeTest relies on that 10:00 length for its bar maximum and times.
				return new ShadowMediaPlayer.MediaInfo(600000, 100);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		// As on a device, unbinding does not report a disconnection (that comes only when the
		// service's process dies).
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each service instance is created here and registered for its intent, so the app's
		// bindService connects to this very instance.
		bind(app, new Intent(app, AudioPlayerService.class), Robolectric.setupService(AudioPlayerService.class));
		bind(app, new Intent(app, LiveRadioService.class), Robolectric.setupService(LiveRadioService.class));
	}

	/** Every stream from here on fails a second into playback, as when its server dies. */
	static void mediaThatFails() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 100);
				// The error comes 1000 ms into playback as MEDIA_ERROR_SERVER_DIED, with extra 0.
				info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
				return info;
			}
		});
	}

	private static void bind(Application app, Intent intent, android.app.Service service) {
		// The binder from onBind is what the app's ServiceConnection receives.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** Runs the main looper until the background tasks have finished and posted their results. */
	static void settle() throws InterruptedException {
		// idle() runs only tasks already posted. The sleeps give background threads real time to
		// finish: 40 × 100 ms gives them up to about 4 s.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// This catches results posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(View view) {
		// GONE and INVISIBLE subtrees are both skipped, so only what shows is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty TextViews are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
