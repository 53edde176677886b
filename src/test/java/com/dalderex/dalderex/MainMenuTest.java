/*
 * Tests the main menu of a logged-in player: its buttons, the refresh of the game list on request,
 * the limit on open games, and logging out. challengedBy creates games on the server from other
 * registered players, before or after the main screen opens.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dalderex.dalderex.activities.Activity_GameList;
import com.dalderex.dalderex.activities.Activity_Help;
import com.dalderex.dalderex.activities.Activity_Login;
import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.activities.Activity_NewGame;
import com.dalderex.dalderex.activities.Activity_Settings;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends Device {

    /** Another player starts a game with _name. */
    private void challengedBy(String _other, String _name) throws Exception {
        post("mode", "req_create", "user", register(_other), "partner", _name);
    }

    @Test
    public void showsPlayerAndOpensScreens() throws Exception {
        QRActivity main = mainScreen("anna");
        assertEquals("anna", text(main, R.id.textViewMainUsername).getText().toString());
        // The name shows a drawable on its right side, index 2 of the compound drawables.
        assertNotNull(text(main, R.id.textViewMainUsername).getCompoundDrawables()[2]);
        // Statistics and an empty game list open no screen and show a dialog instead.
        assertNull(tap(main, R.id.buttonMainStatistics));
        assertEquals("Statistiken mit der Premium Version!", alert());
        assertNull(tap(main, R.id.buttonMainCurrentGames));
        assertEquals("Keine offenen Spiele!", alert());
        assertEquals(Activity_Settings.class, tap(main, R.id.buttonMainSettings).getClass());
        assertEquals(Activity_Help.class, tap(main, R.id.buttonMainHelp).getClass());
        assertEquals(Activity_NewGame.class, tap(main, R.id.buttonMainNewGame).getClass());
    }

    @Test
    public void requestedUpdateRefreshesTheList() throws Exception {
        QRActivity main = mainScreen("anna");
        // GAMELIST_MAXINDEX_ is 0 with no games and 1 after one challenge, so here it counts the
        // games.
        assertEquals(0, main.ds_.GAMELIST_MAXINDEX_);
        challengedBy("berta", "anna");
        main.ds_.UPDATE_REQUESTED_ = true;
        main.switchActivity(Activity_Main.class, main.ds_);
        main = (QRActivity) next(0);
        // The flag makes the new main screen request the list again; await returns null because
        // the screen stays, and the flag is cleared afterwards.
        assertNull(await(main));
        assertEquals(1, main.ds_.GAMELIST_MAXINDEX_);
        assertFalse(main.ds_.UPDATE_REQUESTED_);
        assertEquals(Activity_GameList.class, tap(main, R.id.buttonMainCurrentGames).getClass());
    }

    @Test
    public void tooManyGamesNeedPremium() throws Exception {
        register("anna");
        for (int i = 0; i < 7; i++) challengedBy("spieler" + i, "anna");
        QRActivity main = logIn(loginScreen(), "anna", "geheim");
        // Seven challenges give 7 open games, enough to block a new game.
        assertEquals(7, main.ds_.GAMELIST_MAXINDEX_);
        assertNull(tap(main, R.id.buttonMainNewGame));
        assertEquals("Zu viele offene Spiele, mehr mit der Preimumversion!", alert());
    }

    @Test
    public void logoutForgetsTheName() throws Exception {
        QRActivity main = mainScreen("anna");
        assertEquals(Activity_Login.class, tap(main, R.id.buttonMainLogout).getClass());
        // Logging out stores an empty name.
        assertEquals("", new PreferenceStorageManager().getUserName(RuntimeEnvironment.getApplication()));
    }
}
