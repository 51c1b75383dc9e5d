package com.evvabex.carrom3d;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.FloatMath;

/**
 * Plays six collision sounds from one SoundPool. Each play method throttles its sound by a
 * last-played timestamp and scales loudness by impact speed.
 */
class SoundThread {
	Activity activity;
	GameConfig gameConfig;
	private SoundPool soundPool;
	private int sound_d,sound_dwall,sound_dhole,sound_dpiece,sound_pwall,sound_phole;
	/**
	 * Last-play times in ms; 0 lets the first call always pass. run() reads the same fields as
	 * pending counts.
	 */
	long time_d, time_dwall, time_dhole, time_dpiece, time_pwall, time_phole;
	float volume;
	float piece_max_speed;
	boolean done = false;
	boolean loaded = false;
	final long SOUND_TIMEOUT = 200;
	final long SOUND_WALLTIMEOUT = 80;
	/**
	 * Disk speed that maps to full volume in playDwall and playDhole.
	 */
	final float DISK_MAX_SPEED = 0.108899996F;

	int skipped = 0;

	@SuppressWarnings("deprecation")
	SoundThread(Activity activity, GameConfig gameConfig) {
		done = false;
		this.activity = activity;
		this.gameConfig = gameConfig;

		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// At most 10 sounds overlap on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Set after any one sample finishes loading, not after all six.
				loaded = true;
			}
		});
		sound_d = soundPool.load(activity, R.raw.board3_0, 1);
		sound_dwall = soundPool.load(activity, R.raw.board3_1, 1);
		sound_dhole = soundPool.load(activity, R.raw.board3_2, 1);
		sound_dpiece = soundPool.load(activity, R.raw.board3_3, 1);
		sound_pwall = soundPool.load(activity, R.raw.board3_4, 1);
		sound_phole = soundPool.load(activity, R.raw.board3_5, 1);

		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	    float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // Fraction 0..1 of the stream volume, captured once, e.g. 7 of 15 gives about 0.467. Later
	    // system volume changes are not picked up.
	    volume = actualVolume / maxVolume;

	    // 0.1089 / sqrt(0.4), about 0.1089 / 0.6325, gives roughly 0.1722.
	    piece_max_speed = DISK_MAX_SPEED / FloatMath.sqrt(0.4F);
	    
		resetCounts();
		
		try {
			soundPool.play(sound_d, 0f, 0f, 1, 0, 1f);
		} catch(Exception e) {
		}
	}

	/**
	 * Frees the pool and its samples. The owner makes a new SoundThread when it resumes.
	 */
	void release() {
		soundPool.release();
	}

	void resetCounts() {
		time_d = 0;
		time_dwall = 0;
		time_dhole = 0;
		time_dpiece = 0;
		time_pwall = 0;
		time_phole = 0;		
		skipped = 0;
	}

	void playD(float speed) {
		try {
			if(gameConfig.muted) return;
			long currentTime = System.currentTimeMillis();
			// Timeout will make sure that sounds are not too frequent
			if((currentTime - time_d) < SOUND_TIMEOUT) return;
			// Here volume is relative to DISK_MAX_SPEED
			float newvolume = volume * speed/DISK_MAX_SPEED/2.5F;
			// e.g. volume 1 and speed 0.0544 give 0.0544 / 0.1089 / 2.5, about 0.2. Anything at or
			// below 0.01 is dropped.
			if(newvolume > 0.01F) {
				soundPool.play(sound_d, newvolume, newvolume, 1, 0, 1f);
			}
			// Updated even when the sound was too quiet to play, so the timeout still restarts.
			time_d = currentTime;
		} catch(Exception e) {}
	}

	void playDwall(float speed) {
		try {
			if(gameConfig.muted) return;
			long currentTime = System.currentTimeMillis();
			// Timeout will make sure that sounds are not too frequent
			if((currentTime - time_dwall) < SOUND_WALLTIMEOUT) return;
			// Here volume is relative to DISK_MAX_SPEED
			float newvolume = volume * speed/DISK_MAX_SPEED;
			if(newvolume > 0.01F) {
				soundPool.play(sound_dwall, newvolume, newvolume, 1, 0, 1f);
			}
			time_dwall = currentTime;
		} catch(Exception e) {}
	}

	void playDhole(float speed) {
		try {
			if(gameConfig.muted) return;
			long currentTime = System.currentTimeMillis();
			// Timeout will make sure that sounds are not too frequent
			if((currentTime - time_dhole) < SOUND_TIMEOUT) return;
			// Here volume is relative to DISK_MAX_SPEED
			float newvolume = volume * speed/DISK_MAX_SPEED;
			// Capping volume to regular volume
			if(newvolume > volume) newvolume = volume;
			// The hole sound is clamped to between half and full volume.
			if(newvolume < volume/2.0F) newvolume = volume/2.0F;
			if(newvolume > 0.01F) {
				soundPool.play(sound_dhole, newvolume, newvolume, 1, 0, 1f);
			}
			time_dhole = currentTime;
		} catch(Exception e) {}
	}

	void playDpiece(float speed, float factor) {
		try {
			if(gameConfig.muted) return;

			long currentTime = System.currentTimeMillis();
			// After 40 consecutive skips the next call plays regardless.
			if(((currentTime - time_dpiece) < SOUND_TIMEOUT) && (skipped < 40)) {
				skipped++;
				return; // Timeout will make sure that sounds are not too frequent
			}
			// Here volume is relative to piece_max_speed
			float newvolume = volume * speed/piece_max_speed * 2F * factor;
			// Capping volume to regular volume
			if(newvolume > volume) newvolume = volume;
			// e.g. speed at half piece_max_speed with factor 1 gives volume × 0.5 × 2, exactly
			// volume.
			if(newvolume > 0.01F) {
				soundPool.play(sound_dpiece, newvolume, newvolume, 1, 0, 1f);
			}
			time_dpiece = currentTime;
			skipped = 0;
		} catch(Exception e) {}
	}

	void playPwall(float speed) { 
		try {
			if(gameConfig.muted) return;
			long currentTime = System.currentTimeMillis();
			// Timeout will make sure that sounds are not too frequent
			if((currentTime - time_pwall) < SOUND_WALLTIMEOUT) return;
			// Here volume is relative to piece_max_speed
			float newvolume = volume * speed/piece_max_speed / 2F;
			// Capping volume to regular volume
			if(newvolume > volume) newvolume = volume;
			// Wall hits by pieces are half as loud: full speed gives volume / 2.
			if(newvolume > 0.01F) {
				soundPool.play(sound_pwall, newvolume, newvolume, 1, 0, 1f);
			}
			time_pwall = currentTime;
		} catch(Exception e) {}
	}

	void playPhole(float speed) {
		try {
			if(gameConfig.muted) return;
			long currentTime = System.currentTimeMillis();
			// Timeout will make sure that sounds are not too frequent
			if((currentTime - time_phole) < SOUND_TIMEOUT) return;
			// Here volume is relative to piece_max_speed
			float newvolume = volume * speed/piece_max_speed;
			// Capping volume to regular volume
			if(newvolume > volume) newvolume = volume;
			if(newvolume < volume/2.0F) newvolume = volume/2.0F;
			if(newvolume > 0.01F) {
				soundPool.play(sound_phole, newvolume, newvolume, 1, 0, 1f);
			}
			time_phole = currentTime;
		} catch(Exception e) {}
	}

	public void run() {
		while(!done) {
			if(loaded) {
				try {
					if(time_dwall > 0) {
						soundPool.play(sound_dwall, volume, volume, 1, 0, 1f);
						time_dwall = 0;
					}
					if(time_dhole > 0) {
						soundPool.play(sound_dhole, volume, volume, 1, 0, 1f);
						time_dhole = 0;
					}
					if(time_dpiece > 0) {
						soundPool.play(sound_dpiece, volume, volume, 1, 0, 1f);
						// A count above 9 is cut to 9, so at most nine more passes play it.
						if(time_dpiece > 9) time_dpiece = 9;
						time_dpiece--;
					}
					if(time_pwall > 0) {
						soundPool.play(sound_pwall, volume, volume, 1, 0, 1f);
						time_pwall = 0;
					}
					if(time_phole > 0) {
						soundPool.play(sound_phole, volume, volume, 1, 0, 1f);
						time_phole = 0;
					}
				} catch(Exception e) {
					// Any play failure clears every pending sound.
					resetCounts();
				}

				try { Thread.sleep(50); } catch (Exception e) {}
			}
		}
	}
}
