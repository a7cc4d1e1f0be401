package pt.rtp.rtpplay.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.util.Calendar;

import pt.rtp.rtpplay.fragments.LiveRadioFragment;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

/**
 * Bound service for live streams; elapsed time is measured by the wall clock from onPrepared, not
 * by player position.
 */
public class LiveRadioService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	final String TAG = "LiveRadioService";

	// Media Player
	private MediaPlayer player;

	// Datasource
	private String stream_url;

	// Thread Stuff
	volatile ThreadProgresso thread_progresso;
	private long initialTime;

	// media player controls, such as start, pause, seek
	private final IBinder playerBind = new PlayerBinder();

	public class PlayerBinder extends Binder {
		public LiveRadioService getService() {
			return LiveRadioService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intt) {
		D.log(TAG, "onBind");
		return playerBind;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		D.log(TAG, "onUnbind");
		// Stops the progress loop; stop() throws when the player is still preparing, never
		// started or already released by pause(), which is swallowed, and the player is released
		// (again) all the same.
		thread_progresso = null;
		try {
			player.stop();
		} catch (Exception e) {
			// do nothing
			// The service is trying to stop but there's no player
		}
		if (player != null) {
			player.release();
			player = null;
		}

		return false;
	}

	@Override
	public void onCreate() {
		D.log(TAG, "onCreate");
		super.onCreate();
		// Initialize
		player = new MediaPlayer();

		initPlayer();
	}

	public void initPlayer() {
		D.log(TAG, "initPlayer");
		// Allow playback in background
		player.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Listeners (this Service)
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	public void play() {
		D.log(TAG, "play - url: " + stream_url);

		// A fresh player is needed; the previous one (onCreate's, or one still playing) is
		// released first
		if (player != null)
			player.release();
		player = new MediaPlayer();
		// Listeners and wake mode are attached only to a given instance, so each new player must
		// be set up again.
		initPlayer();

		player.reset();

		// Set data source
		try {
			player.setDataSource(stream_url);
			player.prepareAsync();
			// Shows a loading indicator until onPrepared hides it.
			LiveRadioFragment.toggleProgressBar(true);

		} catch (Exception e) {
			D.log(TAG, e);
		}
	}

	public void pause() {
		player.stop();
		// The player is released but the field keeps the reference, so play() must create a new
		// instance before use.
		player.release();

		LiveRadioFragment.toogleAction(false);
		thread_progresso = null;
	}

	public String getStreamUrl() {
		D.log(TAG, "getStreamUrl");
		return stream_url;
	}

	public void setStreamUrl(String url) {
		D.log(TAG, "setStreamUrl");
		this.stream_url = url;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		D.log(TAG, "onCompletion");
		LiveRadioFragment.completed();
		// This should FORCE the service to stop
		stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		D.log(TAG, "onError");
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
			sb.append(" Non standard (").append(what).append(")");
		}
		sb.append(" (" + what + ") ");
		sb.append(extra);
		D.log(TAG, sb.toString());
		// FIXME Do I need this??
		LiveRadioFragment.completed();
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		D.log(TAG, "onPrepared");
		mp.start();

		LiveRadioFragment.toggleProgressBar(false);
		LiveRadioFragment.toogleAction(true);

		// Start point for elapsed time; e.g. 90000 ms later the display shows 90 seconds.
		initialTime = Calendar.getInstance().getTimeInMillis();
		thread_progresso = new ThreadProgresso(handler);
		thread_progresso.start();
	}

	private class ThreadProgresso extends Thread {
		Handler mHandler;

		ThreadProgresso(Handler h) {
			mHandler = h;
		}

		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			// Exits once thread_progresso is cleared or replaced, so at most one ticker keeps
			// posting.
			while (thisThread == thread_progresso) {
				Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException x) {
					D.log(TAG, "Thread Interrupted");
				}
			}

		}
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (player != null) {
					long currentTime = Calendar.getInstance()
							.getTimeInMillis();

					String elapsedTime = Utils.convertTime(currentTime
							- initialTime);

					// Stays null when the duration cannot be read, and is passed on as null.
					String remainingTime = null;
					try {
						// For a live stream the duration may not be meaningful, so this value can
						// be negative or odd.
						remainingTime = Utils.convertTime(player.getDuration()
								- (currentTime - initialTime));
					} catch (Exception e) {
						// remainingTime stays null when it can't be computed
					}
					LiveRadioFragment.setElapsedTime(elapsedTime, remainingTime);
				}

			} catch (Exception e) {
				D.log(TAG, e);
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		D.log(TAG, "onDestroy");
		// Ends the ticker before releasing the player so the handler stops reading it.
		thread_progresso = null;
		// Stop player (just in case)
		if (player != null) {
			player.stop();
			player.release();
		}
		super.onDestroy();
	}

}
