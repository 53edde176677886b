/*
 * Plays short effects and spoken lines for the game, checking the user's sound setting from
 * PreferenceStorageManager each time. Effects are loaded into a SoundPool once in the constructor
 * and played by resource ID. Spoken lines are picked at random from fixed groups of raw resources
 * and played through one shared MediaPlayer. A CountDownTimer can chain a second line after the
 * first. Each vocal call cancels the previous timer and releases the previous player, so only one
 * spoken sequence runs at a time.
 */
package com.dalderex.dalderex.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.CountDownTimer;

import com.dalderex.dalderex.R;

import java.util.HashMap;
import java.util.Random;

public class SoundManager {
	private Context						context_			= null;
	private SoundPool					sp_					= null;
	private MediaPlayer					mp_					= null;
	/**
	 * Maps each raw resource ID to the sample ID that SoundPool.load returned; play() accepts only
	 * the four IDs loaded in the constructor.
	 */
	private HashMap<Integer, Integer>	sounds_				= new HashMap<Integer, Integer>();
	/**
	 * Becomes true after the first sample finishes loading, whatever its status, and play() stays
	 * silent until then.
	 */
	private boolean						sounds_loaded_ 		= false;
	private CountDownTimer				timer_				= null;
	private PreferenceStorageManager	psm_				= null;
	
	/**
	 * VSTART plays one line from this group, followed by one from vocals_start_2_.
	 */
	private int[]						vocals_start_1_		= {
																	R.raw.qrv001,
																	R.raw.qrv002,
																	R.raw.qrv003,
																	R.raw.qrv005,
																	R.raw.qrv008
																};
	private int[]						vocals_start_2_		= {
																	R.raw.qrv004,
																	R.raw.qrv006,
																	R.raw.qrv007,
																	R.raw.qrv009,
																	R.raw.qrv010,
																	R.raw.qrv011,
																	R.raw.qrv012,
																	R.raw.qrv013,
																	R.raw.qrv014,
																	R.raw.qrv015,
																	R.raw.qrv016,
																	R.raw.qrv059,
																	R.raw.qrv060,
																	R.raw.qrv061,
																	R.raw.qrv062,
																	R.raw.qrv063,
																	R.raw.qrv064,
																	R.raw.qrv065
																};
	private int[]						vocals_cat_title_	= {
																	R.raw.qrv017,
																	R.raw.qrv027,
																	R.raw.qrv029
																};			// category title
	/**
	 * playVocal uses only the first entry of this group.
	 */
	private int[]						vocals_cat_			= {
																	R.raw.qrv018,
																	R.raw.qrv019,
																	R.raw.qrv020,
																	R.raw.qrv021,
																	R.raw.qrv022,
																	R.raw.qrv023,
																	R.raw.qrv024,
																	R.raw.qrv025,
																	R.raw.qrv026,
																	R.raw.qrv028,
																	R.raw.qrv030,
																	R.raw.qrv031,
																	R.raw.qrv032,
																	R.raw.qrv033,
																	R.raw.qrv034,
																	R.raw.qrv035
																};							// category
	private int[]						vocals_vocal_		= {
																	R.raw.qrv036,
																	R.raw.qrv037,
																	R.raw.qrv038,
																	R.raw.qrv039,
																	R.raw.qrv040
																};							// vocal
	private int[]						vocals_solve_		= {
																	R.raw.qrv041,
																	R.raw.qrv042,
																	R.raw.qrv043
																};														// solve
	private int[]						vocals_won_			= {
																	R.raw.qrv044,
																	R.raw.qrv045,
																	R.raw.qrv046,
																	R.raw.qrv047,
																	R.raw.qrv048,
																	R.raw.qrv049,
																	R.raw.qrv050,
																	R.raw.qrv051,
																	R.raw.qrv052,
																	R.raw.qrv053,
																	R.raw.qrv054,
																	R.raw.qrv055,
																	R.raw.qrv056,
																	R.raw.qrv057,
																	R.raw.qrv058
																};								// won
	private int[]						vocals_wrong_char_	= {
																	R.raw.qrv066,
																	R.raw.qrv067,
																	R.raw.qrv068,
																	R.raw.qrv069,
																	R.raw.qrv070,
																	R.raw.qrv071
																}; 									// wrong character

	public SoundManager(Context _context) {
		context_ = _context;
		psm_ = new PreferenceStorageManager();
		// At most two effects play at once, on the music stream.
		sp_ = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
		
		sounds_.put(R.raw.tack, sp_.load(context_, R.raw.tack, 2));
		sounds_.put(R.raw.fireworks, sp_.load(context_, R.raw.fireworks, 3));
		sounds_.put(R.raw.applause, sp_.load(context_, R.raw.applause, 4));
		sounds_.put(R.raw.ping, sp_.load(context_, R.raw.ping, 1));
		
		sp_.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
	    	   @Override
	    	   public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	    	      sounds_loaded_ = true;
	    	   }
	    	});
	}

	@Override
	protected void finalize() {
		if (mp_ != null) mp_.release();
		sp_.release();
	}
	
	public enum VOCAL {
		VSTART,
		VCATTITLE,
		VCATEGORY,
		VVOCAL,
		VSOLVE,
		VWON,
		VWRONGCHAR
	};
	
	/**
	 * Plays the effect once at full volume, with no loop and at normal rate, if sound is on and
	 * samples have started loading.
	 */
	public void play(int _sound) {		
		if (psm_.getUserSound(context_).equals("true") ) {
			if (sounds_loaded_) {
				sp_.play(sounds_.get(_sound), 1, 1, 1, 0, 1f);				
			}
		}
	}
	
	/**
	 * Picks a random line from the group for the given kind (VCATEGORY always uses the same one)
	 * and returns how long the whole sequence lasts in milliseconds, so callers can wait for it.
	 */
	public int playVocal(VOCAL _sound) {
		int sound1 = 0;
		int sound2 = -1;
		Random rnd = new Random();
		switch (_sound) {
		case VSTART:
			sound1 = vocals_start_1_[rnd.nextInt(vocals_start_1_.length)];
			sound2 = vocals_start_2_[rnd.nextInt(vocals_start_2_.length)];
			break;
		case VCATTITLE:
			sound1 = vocals_cat_title_[rnd.nextInt(vocals_cat_title_.length)];
			break;
		case VCATEGORY:
			sound1 = vocals_cat_[0];
			break;
		case VVOCAL:
			sound1 = vocals_vocal_[rnd.nextInt(vocals_vocal_.length)];
			break;						
		case VSOLVE:
			sound1 = vocals_solve_[rnd.nextInt(vocals_solve_.length)];
			break;
		case VWON:
			sound1 = vocals_won_[rnd.nextInt(vocals_won_.length)];
			break;	
		case VWRONGCHAR:
			sound1 = vocals_wrong_char_[rnd.nextInt(vocals_wrong_char_.length)];
			break;
		default:
			return 0;
		}
		return playVocal(sound1, sound2);
	}
	
	// plays _sound, then _sound2 (if not -1) once the first has finished; returns the total duration
	private int playVocal(int _sound, int _sound2) {		
		// A timer exists only if a vocal has played before; cancelling it stops a pending second
		// line, and releasing the player stops the current one.
		if (timer_ != null) {
			timer_.cancel();
			mp_.release();
		}		
		int duration2 = 0;
		if (_sound2!=-1) {
			// The second clip is opened here only to read its length and is opened again when the
			// first one ends.
			mp_ = MediaPlayer.create(context_, _sound2);
			duration2 = mp_.getDuration();
			mp_.release();
		}
		mp_ = MediaPlayer.create(context_, _sound);
        int duration = mp_.getDuration();
        if (psm_.getUserSound(context_).equals("true") ) {
        	mp_.start();
        }
		// The tick interval equals the full length, so only onFinish matters; it fires after the
		// first clip's length even when sound is off, which keeps the timing the same either way.
		timer_ = new CountDownTimer(duration, duration) {
			public void onFinish() {
				mp_.stop();
				mp_.release();
				if (_sound2!=-1) {
					mp_ = MediaPlayer.create(context_, _sound2);
					if (psm_.getUserSound(context_).equals("true") ) {
						mp_.start();
		        	}
				}
			}

			public void onTick(long millisUntilFinished) {
			}
		}.start();
		// E.g. a 1200 ms first clip and an 800 ms second clip return 2000, with the second
		// starting at about 1200 ms.
		if (_sound2!=-1) duration += duration2;
		return duration;		
	}

}
