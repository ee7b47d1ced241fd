package fema.time;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * A sound looping on the alarm stream until stopped, for the ring screens of the alarms and of
 * the countdowns.
 */
class AlarmSound {
	MediaPlayer player;
	Ringtone ringtone;

	/** Starts the sound unless one is already playing. */
	void play(Context c, Uri uri) {
		if (player != null || ringtone != null)
			return;
		player = new MediaPlayer();
		try {
			player.setDataSource(c, uri);
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (Exception e) {
			// The source cannot be played by MediaPlayer: the system ringtone player is tried.
			player.release();
			player = null;
			try {
				ringtone = RingtoneManager.getRingtone(c, uri);
				if (ringtone != null) {
					ringtone.setStreamType(AudioManager.STREAM_ALARM);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						ringtone.setLooping(true);
					ringtone.play();
				}
			} catch (Exception ex) {
			}
		}
	}

	void setVolume(float volume) {
		if (player != null)
			player.setVolume(volume, volume);
		else if (ringtone != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			ringtone.setVolume(volume);
	}

	void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.release();
			player = null;
		}
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
}
