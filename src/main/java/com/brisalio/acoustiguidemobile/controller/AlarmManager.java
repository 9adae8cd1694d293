/*
 * Process-wide singleton that sounds the anti-theft alarm: a looping vibration and a looping siren
 * played on the speakerphone at a configured share of the maximum music volume. The constructor
 * reads AntiTheftConfig, gets the system services and, on a one-shot background HandlerThread,
 * looks up an optional external audio file through Datastore; without one, the bundled raw siren
 * is played. startAlarm delays the real start by 100 ms on the calling thread's looper, and
 * stopAlarm cancels that pending start and undoes the vibration, playback, audio mode and volume.
 * internalStartAlarm and stopAlarm synchronize on the instance, and oldVolume is -1 whenever no
 * volume is saved.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AntiTheftConfig;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileInputStream;

public class AlarmManager {
	/**
	 * Waits 0 ms, vibrates 500 ms, then pauses 1000 ms.
	 */
	private final long[] vibratorPattern = {0, 500, 1000};
	
	private static AlarmManager instance = null;

	private AudioManager audioManager;
	private Vibrator vibrator;
	private MediaPlayer mediaPlayer;
	private File externalAudioFile;
	/**
	 * -1 means no volume is saved; stopAlarm restores only a saved value.
	 */
	private int oldVolume = -1;
	private Handler startHandler;

	private AlarmManager() {
		Context context = AutourApplication.getInstance().getApplicationContext();
		// Null when vibration is disabled in the config; every use is guarded by a null check.
		vibrator = (AntiTheftConfig.get().enableVibration) ? (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE) : null;

		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// The thread quits itself after the single load task, so it does not keep running.
		HandlerThread loadExternalDataThread = new HandlerThread("alarmManagerHT");
		loadExternalDataThread.start();
		Handler loadExternalDataHandler = new Handler(loadExternalDataThread.getLooper());
		loadExternalDataHandler.post(new Runnable() {
			@Override
			public void run() {
				loadAudioFile();
				loadExternalDataThread.quit();
			}
		});
	}

	public static AlarmManager get() {
		if (instance == null) {
			instance = new AlarmManager();
		}
		return instance;
	}

	/**
	 * externalAudioFile stays null when no name is configured or Datastore returns null, and the
	 * player then falls back to the bundled siren.
	 */
	private void loadAudioFile() {
		String audioFileName = AntiTheftConfig.get().alarmAudioFileName;
		if(audioFileName != null) {
			TristanLogger.log("Anti-Theft: External audio file specified in config. Trying to load '" + audioFileName + "'");
			externalAudioFile = Datastore.getFile(audioFileName);
			if(externalAudioFile != null) {
				TristanLogger.log("Anti-Theft: External audio file loaded.");
				return;
			}
		}

		TristanLogger.log("Anti-Theft: External audio file not specified in config or it failed to load. Using internal one.");
	}

	public void startAlarm() {
		// A no-argument Handler binds to the calling thread's Looper, so startAlarm must be called
		// on a thread that has one, such as the main thread.
		startHandler = new Handler();
		startHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				instance.internalStartAlarm();
			}
		}, 100);
	}

	private void internalStartAlarm() {
		synchronized (this) {
			TristanLogger.log("Anti-Theft: Playing alarm.");

			if (vibrator != null) {
				// Repeat the pattern from index 0 to loop the vibration
				vibrator.vibrate(vibratorPattern, 0);
			}

			// Saved so stopAlarm can put the music volume back; a start while the alarm sounds keeps
			// the volume saved before it.
			if (oldVolume < 0) {
				oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}

			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(true);
			// Example: a max volume of 15 with alarmVolumePercent 50 gives 7.5, which the int cast
			// truncates to 7.
			int newVolume = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (AntiTheftConfig.get().alarmVolumePercent / 100f));
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

			internalPrepareAndStartMediaPlayer();
		}
	}

	private void internalPrepareAndStartMediaPlayer() {
		// Releasing any earlier player first keeps a single player alive across repeated starts.
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = new MediaPlayer();

		// Playback starts only after prepareAsync completes, and the listener is then cleared.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				try {
					mediaPlayer.start();
					mediaPlayer.setOnPreparedListener(null);
				} catch (Exception e) {
					TristanLogger.error(e);
				}
			}
		});

		if(externalAudioFile != null) {
			// The stream is closed once setDataSource returns.
			try (FileInputStream file = new FileInputStream(externalAudioFile)) {
				mediaPlayer.setDataSource(file.getFD());
			} catch (Exception e) {
				TristanLogger.error(e);
			}
		}
		else {
			try {
				Context context = AutourApplication.getInstance().getApplicationContext();
				Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
						 "://" + context.getPackageName() + "/" + R.raw.siren);
				mediaPlayer.setDataSource(context, uri);
			} catch (Exception e) {
				TristanLogger.error(e);
			}
		}

		// If no data source was set, prepareAsync throws and is logged, so the siren stays silent
		// while vibration and the volume change remain.
		try {
			mediaPlayer.setLooping(true);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			TristanLogger.error(e);
		}
	}

	public void stopAlarm() {
		TristanLogger.log("Anti-Theft: Stopping alarm.");

		synchronized (this) {
			// Removes a start still inside its 100 ms delay, so it cannot fire after the stop.
			if (startHandler != null) {
				startHandler.removeCallbacksAndMessages(null);
			}
			if(vibrator != null) {
				vibrator.cancel();
			}

			// If stop runs before any player exists, this throws and is logged, and the audio
			// restore below still runs.
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				TristanLogger.error(e);
			}

			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
			if (oldVolume >= 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				// Cleared so the next start saves the volume again.
				oldVolume = -1;
			}
		}
	}
}
