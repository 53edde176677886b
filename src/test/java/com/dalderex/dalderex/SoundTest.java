/*
 * Checks SoundManager against Robolectric's SoundPool and MediaPlayer shadows, reading its private
 * sp_ and mp_ fields by reflection. One helper sets the sound preference, builds a fresh manager
 * and plays a clip and a vocal, then reports whether both actually started.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.managers.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundTest extends Device {

    private final Context app = RuntimeEnvironment.getApplication();

    private static Object field(SoundManager _sm, String _name) throws Exception {
        java.lang.reflect.Field f = SoundManager.class.getDeclaredField(_name);
        f.setAccessible(true);
        return f.get(_sm);
    }

    private boolean plays(String _sound) throws Exception {
        new PreferenceStorageManager().setUserSound(app, _sound);
        SoundManager sm = new SoundManager(app);
        // Marks R.raw.tack as loaded in the shadow pool, firing the pool's load listener as the
        // real pool would once loading ends.
        shadowOf((SoundPool) field(sm, "sp_")).notifyResourceLoaded(R.raw.tack, true);
        sm.play(R.raw.tack);
        // playVocal returns 400 for VSOLVE whether sound is on or off.
        assertEquals(400, sm.playVocal(SoundManager.VOCAL.VSOLVE));
        boolean vocal = shadowOf((MediaPlayer) field(sm, "mp_")).getState() == ShadowMediaPlayer.State.STARTED;
        // Clip and vocal must agree, so one flag tells whether the setting silenced both.
        assertEquals(vocal, shadowOf((SoundPool) field(sm, "sp_")).wasResourcePlayed(R.raw.tack));
        return vocal;
    }

    @Test
    public void soundFollowsTheSetting() throws Exception {
        assertTrue(plays("true"));
        assertFalse(plays("false"));
    }

    @Test
    public void startVocalIsTwoClips() {
        // VSTART returns 800, twice the VSOLVE value.
        assertEquals(800, new SoundManager(app).playVocal(SoundManager.VOCAL.VSTART));
    }

    @Test
    public void categoryVocalIsTheCategoryClip() throws Exception {
        SoundManager sm = new SoundManager(app);
        sm.playVocal(SoundManager.VOCAL.VCATEGORY);
        // The category vocal is loaded from R.raw.qrv018 into the manager's media player.
        assertEquals(R.raw.qrv018, shadowOf((MediaPlayer) field(sm, "mp_")).getSourceResId());
    }
}
