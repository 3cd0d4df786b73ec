package media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * Plays one alert sound at a time: an asset path ("audio/alim_leave.mp3") or an http(s) address.
 * While it plays, the start button is hidden and the stop button shown; both come back when it
 * ends, fails or is stopped.
 */
public class AlimPlayer {
	static final String TAG = "AlimPlayer";
	
	final Context context;
	MediaPlayer player = null;
	ImageView startButton = null;
	ImageView stopButton = null;
	
	public AlimPlayer(Context context) {
		this.context = context;
	}
	
	/**
	 * Plays path on the ring stream (volType 1) or the media stream (2), at volume 0..100 of the
	 * stream (-1 = full). With swapButtons (and a stop button) the buttons change places while
	 * it plays. Anything already playing is stopped first.
	 */
	public void play(String path, byte volType, byte volume, ImageView startBtn, ImageView stopBtn, boolean swapButtons) {
		stop();
		
		if (swapButtons && stopBtn != null) {
			startButton = startBtn;
			stopButton = stopBtn;
		}
		
		int stream = (volType == 1 ? AudioManager.STREAM_RING : AudioManager.STREAM_MUSIC);
		int usage = (volType == 1 ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_MEDIA);
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		
		try {
			mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).setLegacyStreamType(stream).build());
			
			if (path.startsWith("http://") || path.startsWith("https://")) {
				mp.setDataSource(path);
			}
			else {
				try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			
			if (volume >= 0) {
				float v = Math.min(100, volume) / 100f;
				mp.setVolume(v, v);
			}
			
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer m) {
					if (m == player) {
						m.start();
					}
				}
			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer m) {
					if (m == player) {
						stop();
					}
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer m, int what, int extra) {
					Log.w(TAG, "play error " + what + "/" + extra);
					
					if (m == player) {
						stop();
					}
					
					return true;
				}
			});
			
			showPlaying(true);
			mp.prepareAsync();
		}
		catch (Exception e) {
			Log.w(TAG, "cannot play " + path + ": " + e);
			stop();
		}
	}
	
	/** Stops and frees the current sound and puts the buttons back. */
	public void stop() {
		MediaPlayer mp = player;
		player = null;
		
		if (mp != null) {
			try {
				if (mp.isPlaying()) {
					mp.stop();
				}
			}
			catch (Exception e) {
				// not started yet
			}
			
			mp.release();
		}
		
		showPlaying(false);
		startButton = null;
		stopButton = null;
	}
	
	/** Frees everything; called when the screen closes. */
	public void release() {
		stop();
	}
	
	void showPlaying(boolean playing) {
		if (startButton != null && stopButton != null) {
			startButton.setVisibility(playing ? View.GONE : View.VISIBLE);
			stopButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
}
