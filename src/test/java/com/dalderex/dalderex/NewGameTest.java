/*
 * Tests the new-game screen from a logged-in user's side. Each test seeds accounts, friendships or
 * open random requests with direct posts and reaches the screen through the main menu. It then
 * starts a game by friend row, search or random button, or deletes a friend, and checks the screen
 * that follows, the active game's partner and the alert or toast shown. The helpers return the
 * next QRActivity, so steps chain.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalderex.dalderex.activities.Activity_Game;
import com.dalderex.dalderex.activities.Activity_GameList;
import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.activities.Activity_NewGame;
import com.dalderex.dalderex.objects.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest extends Device {

    /**
     * Registers _name and each friend, linking every friend to _name by an add_friend post with
     * the ids register returns, then logs in with "geheim" and taps New Game, so register must
     * create accounts with that password.
     */
    private QRActivity newGameScreen(String _name, String... _friends) throws Exception {
        String id = register(_name);
        for (String friend : _friends) post("mode", "add_friend", "user", id, "friend", register(friend));
        return (QRActivity) tap(logIn(loginScreen(), _name, "geheim"), R.id.buttonMainNewGame);
    }

    /**
     * Returns the _index-th row of the friends list; the tests treat child 0 of a row as the
     * start-game control and child 1 as the delete icon.
     */
    private static LinearLayout friendRow(QRActivity _screen, int _index) {
        return (LinearLayout) ((LinearLayout) _screen.findViewById(R.id.linearLayoutNewgameListFriends)).getChildAt(_index);
    }

    /**
     * Types _name into the search field and presses search, returning what await gives for
     * _screen: null when the input is refused on the device, otherwise the next screen.
     */
    private static QRActivity search(QRActivity _screen, String _name) throws Exception {
        text(_screen, R.id.editTextNewgameSearch).setText(_name);
        _screen.findViewById(R.id.buttonNewgameSearch).performClick();
        return (QRActivity) await(_screen);
    }

    @Test
    public void friendRowStartsAGameWithThatFriend() throws Exception {
        QRActivity newGame = newGameScreen("anna", "Alexandrina1");
        assertEquals(1, ((LinearLayout) newGame.findViewById(R.id.linearLayoutNewgameListFriends)).getChildCount());
        friendRow(newGame, 0).getChildAt(0).performClick();
        QRActivity game = (QRActivity) await(newGame);
        assertEquals(Activity_Game.class, game.getClass());
        assertEquals("Alexandrina1", game.ds_.GAMELIST_[game.ds_.ACTIVE_GAME_].partner_);
    }

    @Test
    public void searchStartsAGameWithTheTypedPlayer() throws Exception {
        register("berta");
        QRActivity newGame = newGameScreen("anna");
        // The first press only opens the hidden search panel, so no new screen appears and the
        // panel becomes visible.
        assertNull(tap(newGame, R.id.buttonNewgameSearch));
        assertEquals(View.VISIBLE, newGame.findViewById(R.id.linearlayoutNewgameSearch).getVisibility());
        assertNull(newGame.cm_);
        QRActivity game = search(newGame, "berta");
        assertEquals(Activity_Game.class, game.getClass());
        assertEquals("berta", game.ds_.GAMELIST_[game.ds_.ACTIVE_GAME_].partner_);
        // Enter in the field, for a game already open with that player
        newGame = (QRActivity) tap(newGame, R.id.textViewNewgameBack);
        newGame = (QRActivity) tap(newGame, R.id.buttonMainNewGame);
        text(newGame, R.id.editTextNewgameSearch).setText("berta");
        newGame.findViewById(R.id.editTextNewgameSearch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        game = (QRActivity) await(newGame);
        assertEquals(Activity_Game.class, game.getClass());
        assertEquals("Gegen Spieler wird schon gespielt!", alert());
        // The open game is expected to be shown with an alert, and GAMELIST_MAXINDEX_ must be 1,
        // so a second game with berta would fail the test.
        assertEquals(1, game.ds_.GAMELIST_MAXINDEX_);
    }

    @Test
    public void searchErrors() throws Exception {
        QRActivity newGame = newGameScreen("anna");
        tap(newGame, R.id.buttonNewgameSearch);
        assertNull(search(newGame, ""));
        assertEquals("Bitte Spieler angeben!", ShadowToast.getTextOfLatestToast());
        // The own-name check ignores case: "ANNA" is refused for the logged-in "anna" without
        // leaving the screen.
        assertNull(search(newGame, "ANNA"));
        assertEquals("Eigener Spieler gewählt!", ShadowToast.getTextOfLatestToast());
        assertNull(newGame.cm_);
        assertEquals(Activity_NewGame.class, search(newGame, "otto").getClass());
        assertEquals("Spieler nicht gefunden!", alert());
    }

    private static QRActivity random(QRActivity _newGame) throws Exception {
        _newGame.findViewById(R.id.buttonNewgameRandom).performClick();
        return (QRActivity) await(_newGame);
    }

    @Test
    public void randomOpponent() throws Exception {
        // berta's open request for a random partner is what anna's first random press joins, which
        // makes berta the partner.
        post("mode", "req_create", "user", register("berta"), "partner", "!RANDOM");
        QRActivity game = random(newGameScreen("anna"));
        assertEquals(Activity_Game.class, game.getClass());
        assertEquals("berta", game.ds_.GAMELIST_[game.ds_.ACTIVE_GAME_].partner_);

        game.switchActivity(Activity_NewGame.class, game.ds_);
        // With berta's request used up, the second press finds no open game, so the app goes to
        // the game list with an alert.
        QRActivity list = random((QRActivity) next(0));
        assertEquals(Activity_GameList.class, list.getClass());
        assertEquals("Kein offenes Spiel gefunden, Mitspieler wird zugeteilt!", alert());
        // A third press is refused and leaves the user on main, since berta is the only other
        // player and anna already plays her.
        QRActivity main = random((QRActivity) tap(tap(list, R.id.textViewGamelistBack), R.id.buttonMainNewGame));
        assertEquals(Activity_Main.class, main.getClass());
        assertEquals("Es wird schon gegen alle Spieler gespielt!", alert());
    }

    @Test
    public void deleteIconRemovesTheFriend() throws Exception {
        QRActivity newGame = newGameScreen("anna", "berta");
        friendRow(newGame, 0).getChildAt(1).performClick();
        QRActivity reloaded = (QRActivity) await(newGame);
        assertEquals(Activity_NewGame.class, reloaded.getClass());
        assertEquals("Freund gelöscht", alert());
        assertEquals(0, ((LinearLayout) reloaded.findViewById(R.id.linearLayoutNewgameListFriends)).getChildCount());
    }
}
