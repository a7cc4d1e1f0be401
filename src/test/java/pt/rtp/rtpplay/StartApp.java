package pt.rtp.rtpplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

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

	@Test
	public void start() throws Exception {
		boolean tablet = "tablet".equals(System.getProperty("device"));
		RuntimeEnvironment.setQualifiers(tablet ? "sw800dp-w1280dp-h800dp-land" : "w360dp-h640dp-port");
		host();
		ActivityController<RTPPlay> controller = Robolectric.buildActivity(RTPPlay.class).setup();
		settle();
		View root = controller.get().getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-" + (tablet ? "tablet" : "phone") + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the window: " + png.getAbsolutePath());
	}

	/** The host's part: the API server, media info for any stream and the two bound services. */
	static void host() {
		ApiServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(600000, 100);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		// As on a device, unbinding does not report the service as disconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		bind(app, new Intent(app, AudioPlayerService.class), Robolectric.setupService(AudioPlayerService.class));
		bind(app, new Intent(app, LiveRadioService.class), Robolectric.setupService(LiveRadioService.class));
	}

	private static void bind(Application app, Intent intent, android.app.Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** Runs the main looper until the background tasks have finished and posted their results. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
