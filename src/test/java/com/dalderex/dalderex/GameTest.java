/*
 * Drives one game between anna and berta through its screen: board cells, wheel swipes, letter
 * picks, vowels, solving, surrendering and leaving. Each test first builds its state on the server
 * with post, then has anna log in and open the game, so the screen shows what the server holds at
 * that moment. Moves made later appear only once a new game screen starts, which the tests bring
 * about with switchActivity and next. Timed behaviour, such as the spin, the turn's time limit and
 * the fireworks, is advanced with idle on the main looper instead of real waiting.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.dalderex.dalderex.activities.Activity_Advertising;
import com.dalderex.dalderex.activities.Activity_Game;
import com.dalderex.dalderex.activities.Activity_GameList;
import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.objects.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends Device {

    /**
     * Ids from register and the game id from req_create; newGame sets them and later posts in the
     * same test need them.
     */
    private String anna, berta, game;

    /** A new game of anna's against berta. */
    private void newGame() throws Exception {
        anna = register("anna");
        berta = register("berta");
        game = post("mode", "req_create", "user", anna, "partner", "berta").getString("qr_game");
    }

    /** anna logs in and opens the game from her list. */
    private static QRActivity openFromList() throws Exception {
        QRActivity list = (QRActivity) await((QRActivity) tap(logIn(loginScreen(), "anna", "geheim"), R.id.buttonMainCurrentGames));
        // In the list, 1000 is the first open game and 1500 the first finished one, so a game
        // solved before opening is found under 1500.
        return (QRActivity) tap(list, list.findViewById(1000) != null ? 1000 : 1500);
    }

    /** A game of anna's against berta; _moves, anna's letters or solution before she opens it from her list. */
    private QRActivity gameScreen(String... _moves) throws Exception {
        newGame();
        // A one-character move is sent as a letter and a longer one as the solution, each worth 3
        // points; gameScreen("R") posts qr_char R, gameScreen("ROTER FUCHS") a solution.
        for (String move : _moves) post("mode", "req_step", "user", anna, "game", game, move.length() == 1 ? "qr_char" : "qr_solution", move, "qr_points", "3");
        return openFromList();
    }

    private static void idle(long _millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
    }

    private static boolean shown(Activity _screen, int _id) {
        return _screen.findViewById(_id).getVisibility() == View.VISIBLE;
    }

    /** A finger's swipe over the wheel, _millis long, round its right side. */
    private static void swipe(Activity _screen, long _millis) {
        View wheel = _screen.findViewById(R.id.main_wheel_layout);
        long down = SystemClock.uptimeMillis();
        // Five points down the right side of the wheel, top to bottom; the first becomes the
        // finger's down and the last its up.
        float[][] points = {{250, 60}, {270, 110}, {280, 160}, {270, 210}, {250, 260}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times lie _millis/4 apart, so swipe(screen, 40) spans 40 ms in 10 ms steps and
            // swipe(screen, 400) spans 400 ms in 100 ms steps.
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + i * _millis / 4, action, points[i][0], points[i][1], 0));
        }
        // A second of looper time for the spin to end before the test looks at the screen.
        idle(1000);
    }

    /** Taps a letter button (ids 2000 to 2025) by its letter. */
    private static QRActivity pick(QRActivity _screen, String _letter) throws Exception {
        // Clicks every button showing the letter; the 26 ids hold one button per letter.
        for (int id = 2000; id < 2026; id++)
            if (text(_screen, id).getText().toString().equals(_letter)) _screen.findViewById(id).performClick();
        return (QRActivity) await(_screen);
    }

    private static void answer(int _button) {
        // idle(0) runs the tasks the click queued without moving the clock.
        ShadowAlertDialog.getLatestAlertDialog().getButton(_button).performClick();
        idle(0);
    }

    private static int points(Activity _screen) {
        // Drops the seven characters of "Konto: ", so "Konto: 6" gives 6.
        return Integer.parseInt(text(_screen, R.id.textViewGameAccount).getText().toString().substring(7));
    }

    @Test
    public void openShowsTheGameOnOnesTurn() throws Exception {
        QRActivity screen = gameScreen("R");
        assertEquals("berta", text(screen, R.id.textViewGamePlayer).getText().toString());
        // The expected 6 matches the two Rs of ROTER at 3 points each.
        assertEquals("Konto: 6", text(screen, R.id.textViewGameAccount).getText().toString());
        assertEquals("Kategorie: Tiere", text(screen, R.id.textViewGameCategory).getText().toString());
        // ROTER in the first row from cell 2, FUCHS in the second from cell 12
        assertEquals("R", text(screen, 1002).getText().toString());
        // Cell 1003 holds the O, still hidden: a blank on a background that differs from that of
        // the empty cell 1000.
        assertEquals(" ", text(screen, 1003).getText().toString());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) screen.findViewById(1003).getBackground()).getColor());
        assertEquals(0xFF1E5AA8, ((ColorDrawable) screen.findViewById(1000).getBackground()).getColor());
        assertTrue(shown(screen, R.id.linearLayoutWheel) && shown(screen, R.id.layout_chargrid));
        assertFalse(screen.findViewById(2013).isEnabled());  // R, used
        assertTrue(screen.findViewById(2014).isEnabled());   // S
        assertFalse(screen.findViewById(2021).isEnabled());  // A, a vowel
        // the partner's turn
        post("mode", "req_step", "user", anna, "game", game, "qr_char", "B");
        // The flag makes the new screen request the game anew, and await waits for that answer
        // before the controls are checked.
        screen.ds_.UPDATE_REQUESTED_ = true;
        screen.switchActivity(Activity_Game.class, screen.ds_);
        screen = (QRActivity) await((QRActivity) next(0));
        assertFalse(shown(screen, R.id.linearLayoutWheel) || shown(screen, R.id.layout_chargrid));
    }

    @Test
    public void spinTheWheelAndPickAConsonant() throws Exception {
        QRActivity screen = gameScreen("R");
        swipe(screen, 40);
        // After a fast swipe the turn's controls take the wheel's place; here the vowel button
        // shows with an account of 6.
        assertTrue(shown(screen, R.id.linearLayoutTurn) && shown(screen, R.id.progressBarMain) && shown(screen, R.id.buttonGameBuyVowel));
        assertFalse(shown(screen, R.id.linearLayoutWheel) || shown(screen, R.id.bottom_bar));
        assertNull(pick(screen, "T"));
        int won = points(screen) - 6;
        // T occurs once in the phrase; the gain over the opening 6 must lie between 1 and 8.
        assertTrue(won >= 1 && won <= 8);
        assertEquals(0xFFFFD54F, ((ColorDrawable) screen.findViewById(1004).getBackground()).getColor());
        assertEquals("T", text(screen, 1004).getText().toString());
        idle(3000);
        // B is not in the phrase, so it reveals nothing and only a toast follows.
        assertNull(pick(screen, "B"));
        assertEquals("Buchstabe kommt nicht vor!", ShadowToast.getTextOfLatestToast());
        // nothing new to reveal: the wall stays still
        assertEquals(ShadowVideoView.STOP, shadowOf((VideoView) screen.findViewById(R.id.layoutGameBackground)).getCurrentVideoState());
    }

    @Test
    public void slowSpinSnapsBack() throws Exception {
        QRActivity screen = gameScreen();
        // A swipe of 400 ms is too slow: the wheel stays and no turn begins.
        swipe(screen, 400);
        assertEquals("Schneller drehen!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen, R.id.linearLayoutWheel));
        assertFalse(shown(screen, R.id.linearLayoutTurn));
    }

    @Test
    public void timeRunsOut() throws Exception {
        QRActivity screen = gameScreen();
        swipe(screen, 40);
        // With no moves made the account is empty, and the vowel button stays hidden.
        assertFalse(shown(screen, R.id.buttonGameBuyVowel));
        screen.onBackPressed();
        // Back during a running turn starts no screen.
        assertNull(next(0));
        // Seven seconds go past the turn's time limit; await then waits for the screen's request
        // and starts the list.
        idle(7000);
        assertEquals(Activity_GameList.class, await(screen).getClass());
        assertEquals("Zeit abgelaufen, Gegner ist an der Reihe!", alert());
    }

    @Test
    public void buyAVowel() throws Exception {
        QRActivity screen = gameScreen("R");
        swipe(screen, 40);
        screen.findViewById(R.id.buttonGameBuyVowel).performClick();
        // Confirms the purchase; afterwards all five vowel buttons, ids 2021 to 2025, are enabled.
        answer(AlertDialog.BUTTON_POSITIVE);
        for (int id = 2021; id < 2026; id++) assertTrue(screen.findViewById(id).isEnabled());
        assertNull(pick(screen, "O"));
        // The account falls from the opening 6 to 1.
        assertEquals(1, points(screen));
        assertEquals("O", text(screen, 1003).getText().toString());
    }

    @Test
    public void vowelsOnceEveryConsonantIsUsed() throws Exception {
        newGame();
        String player = anna;
        // All 21 consonants in turn; any response other than CHAR_OK passes the turn, so the next
        // letter is sent by the other player.
        for (char c : "RBCDFGHJKLMNPQSTVWXYZ".toCharArray()) {
            String response = post("mode", "req_step", "user", player, "game", game, "qr_char", String.valueOf(c), "qr_points", "5").getString("response");
            if (!response.equals("CHAR_OK")) player = player.equals(anna) ? berta : anna;
        }
        post("mode", "req_step", "user", player, "game", game, "qr_char", "O");
        // If berta held the turn and sent the O, she makes one more step before anna opens the
        // game.
        if (player.equals(berta)) post("mode", "req_step", "user", berta, "game", game, "qr_char", "-");
        QRActivity screen = openFromList();
        assertTrue(screen.findViewById(2021).isEnabled());   // A
        assertFalse(screen.findViewById(2024).isEnabled());  // O, used
    }

    private static QRActivity solve(QRActivity _screen, String _solution) throws Exception {
        _screen.findViewById(R.id.textViewGameSolve).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(_solution);
        answer(AlertDialog.BUTTON_POSITIVE);
        return (QRActivity) await(_screen);
    }

    @Test
    public void solveWinsWithFireworks() throws Exception {
        QRActivity screen = gameScreen();
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        int layers = decor.getChildCount();
        assertNull(solve(screen, ""));
        // An empty solution sends no request, so cm_ stays null.
        assertNull(screen.cm_);
        swipe(screen, 40);
        // Lower case and surrounding spaces are still accepted as ROTER FUCHS.
        assertNull(solve(screen, " roter fuchs "));
        assertTrue(shown(screen, R.id.linearLayoutEpilogue));
        assertEquals("Spiel gewonnen!", text(screen, R.id.textViewGameEpilogue).getText().toString());
        // Winning adds views to the window's decor for the fireworks; six seconds later the count
        // is back to what it was.
        assertTrue(decor.getChildCount() > layers);
        idle(6000);
        assertEquals(layers, decor.getChildCount());
        // challenge again: yes
        screen.findViewById(R.id.buttonGameQuit).performClick();
        assertEquals("Neu herausfordern?", alert());
        answer(AlertDialog.BUTTON_POSITIVE);
        QRActivity again = (QRActivity) await(screen);
        assertEquals(Activity_Game.class, again.getClass());
        // The new game has berta as partner again and is open, not history.
        assertEquals("berta", again.ds_.GAMELIST_[again.ds_.ACTIVE_GAME_].partner_);
        assertFalse(again.ds_.ACTIVE_HISTORY);
    }

    @Test
    public void wrongSolutionLosesAndNoRechallengeGoesToTheList() throws Exception {
        QRActivity screen = gameScreen();
        assertNull(solve(screen, "blauer wal"));
        assertEquals("Lösung falsch!", text(screen, R.id.textViewGameEpilogue).getText().toString());
        screen.findViewById(R.id.buttonGameQuit).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The list starts at once after declining, with no request to wait for.
        assertEquals(Activity_GameList.class, next(0).getClass());
    }

    @Test
    public void surrender() throws Exception {
        QRActivity screen = gameScreen();
        screen.findViewById(R.id.textViewGameSurrender).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(await(screen));
        assertEquals("Spiel aufgegeben!", text(screen, R.id.textViewGameEpilogue).getText().toString());
    }

    @Test
    public void surrenderWhenThePartnerHasWon() throws Exception {
        QRActivity screen = gameScreen();
        // B is not in the phrase, so the turn passes to berta, who then solves it on the server.
        assertNull(pick(screen, "B"));
        post("mode", "req_step", "user", berta, "game", game, "qr_solution", "ROTER FUCHS");
        screen.findViewById(R.id.textViewGameSurrender).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Surrendering a game the partner has already won ends on the main screen with a message,
        // not with the epilogue.
        assertEquals(Activity_Main.class, await(screen).getClass());
        assertEquals("Gegner hat bereits gewonnen...", alert());
    }

    @Test
    public void finishedGameFromTheList() throws Exception {
        // Solved before anna opens it, the game opens from the finished box as history.
        QRActivity screen = gameScreen("ROTER FUCHS");
        assertTrue(screen.ds_.ACTIVE_HISTORY);
        assertEquals("Spiel gewonnen!", text(screen, R.id.textViewGameEpilogue).getText().toString());
        assertFalse(shown(screen, R.id.linearLayoutWheel) || shown(screen, R.id.linearLayoutTurn));
        assertEquals(Activity_GameList.class, tap(screen, R.id.buttonGameQuit).getClass());
    }

    @Test
    public void leavingGoesToTheListOrTheAdvertising() throws Exception {
        QRActivity screen = gameScreen();
        Set<Class<?>> seen = new HashSet<>();
        Activity advertising = null;
        // Reopens and leaves the game up to 40 times until both the list and the advertising have
        // followed, since which one comes after back varies.
        for (int i = 0; i < 40 && seen.size() < 2; i++) {
            screen.switchActivity(Activity_Game.class, screen.ds_);
            screen = (QRActivity) next(0);
            screen.onBackPressed();
            Activity left = next(0);
            seen.add(left.getClass());
            if (left instanceof Activity_Advertising) advertising = left;
        }
        assertEquals(Set.of(Activity_GameList.class, Activity_Advertising.class), seen);
        assertEquals("2 Sekunden warten...", text(advertising, R.id.textViewAdvertising).getText().toString());
        advertising.onBackPressed();
        // Back on the advertising does nothing at first; the list follows only once more than two
        // seconds have passed in all.
        assertNull(next(1000));
        assertEquals(Activity_GameList.class, next(2100).getClass());
    }
}
