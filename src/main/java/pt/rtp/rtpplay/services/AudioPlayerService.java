/*
 * Plays one audio stream inside a bound service and reports its state to the audio screen through
 * static calls. A client binds, gets the service from the binder, sets the stream URL and then
 * calls play(). Preparation is asynchronous, so onPrepared starts playback, pushes the duration
 * and starts a one-second tick thread. The handler turns each tick into elapsed and remaining
 * times on the main thread. Setting the shared thread_progresso field to null ends the tick loop.
 */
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

import pt.rtp.rtpplay.fragments.AudioFragment;
import pt.rtp.rtpplay.utils.D;
import pt.rtp.rtpplay.utils.Utils;

public class AudioPlayerService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {

	final String TAG = "AudioPlayerService";
	// Media Player
	private MediaPlayer player;

	// Stream
	private String stream_url;

	/**
	 * Static and in milliseconds; onPrepared sets it and every tick reads it, e.g. 180000 with
	 * position 60000 shows 120000 as remaining.
	 */
	private static int duration = 0;

	// media player controls, such as start, pause, seek
	private final IBinder playerBind = new PlayerBinder();

	public class PlayerBinder extends Binder {
		public AudioPlayerService getService() {
			return AudioPlayerService.this;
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
		// The tick loop exits at its next check, and the player is set to null so that later ticks
		// and onDestroy skip it; returning false means onRebind is not called.
		thread_progresso = null;
		player.stop();
		player.release();
		player = null;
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
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Listeners (this Service)
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);

	}

	public void play() {
	
		D.log(TAG, "play - url: " + stream_url);
		// Returns the player to idle so setDataSource is allowed again after an earlier stream; a
		// null or bad URL throws and reaches the catch below.
		player.reset();

	
		// Set data source
		try {
			player.setDataSource(stream_url);
			player.prepareAsync();

		} catch (Exception e) {
			D.log(TAG, e);
			// As a player error: the audio screen resets, and a failed ad moves on to the content
			AudioFragment.completed();
		}
	}

	public void pause() {
		player.pause();
		AudioFragment.toogleAction(false);
		// The tick thread stops within about a second, so the progress display freezes at the
		// paused position.
		thread_progresso = null;
	}
	
	public void setProgress(int progress) {
		D.log(TAG, "setProgress: " + progress);
		// Takes milliseconds, the same unit as the duration passed to setMax.
		player.seekTo(progress);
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
		AudioFragment.completed();
		// Stops this service once the stream ends.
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
		// The progress ticks end, and the audio screen resets its play button, as when playback
		// ends (a failed ad moves on to the content)
		thread_progresso = null;
		AudioFragment.completed();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		D.log(TAG, "onPrepared");
		mp.start();
		
		duration = player.getDuration();
		AudioFragment.setMax(duration);
		AudioFragment.toogleAction(true);
		
		
		// Replacing the field makes any earlier tick thread fail its identity check and exit.
		thread_progresso = new ThreadProgresso(handler);
		thread_progresso.start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		D.log(TAG, "onBufferingUpdate: " + percent);
		AudioFragment.setBuffer(percent);
	}

	/**
	 * Volatile so the tick thread sees the null written from the main thread.
	 */
	volatile ThreadProgresso thread_progresso;

	private class ThreadProgresso extends Thread {
		Handler mHandler;

		ThreadProgresso(Handler h) {
			mHandler = h;
		}

		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			// Runs only while this thread is still the current one; it does not use interruption
			// to stop.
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

	/**
	 * Created with the service on the main thread, so ticks touch the player and the UI there
	 * rather than on the tick thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (player != null) {
					int current = player.getCurrentPosition();
					String elapsedTime = Utils.convertTime(current);
					String remainingTime = Utils
							.convertTime(duration - current);
					AudioFragment.setProgress(elapsedTime, remainingTime,
							current);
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
		thread_progresso = null;
		// After onUnbind the player is already null, which skips a second release here.
		if (player != null) {
			player.stop();
			player.release();
		}
		super.onDestroy();
	}

}
