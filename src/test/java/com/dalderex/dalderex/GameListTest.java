/*
 * Checks the game list screen: its three boxes, opening a game from it, and adding the partner as
 * a friend from that game. gameList puts one game into each box on the server and logs anna in.
 * carl's challenge arrives only after that login, so it appears only because the list screen
 * fetches the games itself. texts collects the boxes' texts in view order, and crossed tests the
 * centre pixel of an avatar.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderex.dalderex.activities.Activity_Game;
import com.dalderex.dalderex.activities.Activity_GameList;
import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.objects.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameListTest extends Device {

    /**
     * Set by gameList; moreThanFiveFriendsNeedPremium uses it to add friends on the server.
     */
    private String anna;

    /** anna's turn against berta, waiting for carl, lost to dora; then anna's game list. */
    private QRActivity gameList() throws Exception {
        anna = register("anna");
        post("mode", "req_create", "user", anna, "partner", register("berta"));
        post("mode", "req_create", "user", anna, "partner", "berta");
        String dora = register("dora");
        // The dora game's id is needed for anna's next step, after which the list shows it as
        // finished and the game as lost.
        String game = post("mode", "req_create", "user", anna, "partner", "dora").getString("qr_game");
        post("mode", "req_step", "user", anna, "game", game, "qr_char", "_");
        QRActivity main = logIn(loginScreen(), "anna", "geheim");
        post("mode", "req_create", "user", register("carl"), "partner", "anna");
        // Tapping current games opens the list, and await then waits for the list's own request,
        // which brings in carl's game.
        QRActivity list = (QRActivity) tap(main, R.id.buttonMainCurrentGames);
        return (QRActivity) await(list);
    }

    private static List<String> texts(View _view, List<String> _into) {
        // Depth first, so the texts come in layout order, each box title before its games.
        if (_view instanceof TextView) _into.add(((TextView) _view).getText().toString());
        if (_view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) texts(((ViewGroup) _view).getChildAt(i), _into);
        return _into;
    }

    private static boolean crossed(TextView _button, int _side) {
        // _side indexes getCompoundDrawables, 0 being left and 2 right; the drawable must be a
        // BitmapDrawable or the cast fails.
        Bitmap avatar = ((BitmapDrawable) _button.getCompoundDrawables()[_side]).getBitmap();
        // Only the centre pixel is compared, with one fixed colour value.
        return avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2) == 0xFFD50000;
    }

    @Test
    public void threeBoxesWithTheirGames() throws Exception {
        QRActivity list = gameList();
        assertEquals(Activity_GameList.class, list.getClass());
        assertEquals(List.of("An der Reihe", "anna vs. berta", "Warte auf Gegner", "anna vs. carl", "Beendet", "anna vs. dora"),
                texts(list.findViewById(R.id.linearLayoutGamelist), new ArrayList<>()));
        // Row 1500 is the finished game, here anna vs. dora.
        TextView lost = text(list, 1500);
        assertTrue(crossed(lost, 0));
        assertFalse(crossed(lost, 2));
        assertEquals(Activity_Main.class, tap(list, R.id.textViewGamelistBack).getClass());
    }

    @Test
    public void emptyBoxesSayNone() throws Exception {
        // The partner !RANDOM yields a game listed as anna vs. ? in the waiting box.
        post("mode", "req_create", "user", register("anna"), "partner", "!RANDOM");
        QRActivity list = (QRActivity) await((QRActivity) tap(logIn(loginScreen(), "anna", "geheim"), R.id.buttonMainCurrentGames));
        assertEquals(List.of("An der Reihe", "Keine offenen Spiele", "Warte auf Gegner", "anna vs. ?", "Beendet", "Keine beendeten Spiele"),
                texts(list.findViewById(R.id.linearLayoutGamelist), new ArrayList<>()));
        QRActivity game = (QRActivity) tap(list, 1000);
        // A game without a known partner offers no friend button.
        assertEquals(View.GONE, game.findViewById(R.id.buttonGameAddFriend).getVisibility());
    }

    @Test
    public void tappingAGameOpensIt() throws Exception {
        QRActivity list = gameList();
        QRActivity game = (QRActivity) tap(list, 1000);
        assertEquals(Activity_Game.class, game.getClass());
        // An open game is not history, while the finished one opened next is.
        assertFalse(game.ds_.ACTIVE_HISTORY);
        assertEquals("berta", text(game, R.id.textViewGamePlayer).getText().toString());
        game = (QRActivity) tap(list, 1500);
        assertTrue(game.ds_.ACTIVE_HISTORY);
        assertEquals("dora", text(game, R.id.textViewGamePlayer).getText().toString());
        assertEquals("Spiel verloren!", text(game, R.id.textViewGameEpilogue).getText().toString());
    }

    @Test
    public void addThePartnerAsFriend() throws Exception {
        QRActivity game = (QRActivity) tap(gameList(), 1000);
        assertEquals(View.VISIBLE, game.findViewById(R.id.buttonGameAddFriend).getVisibility());
        game.findViewById(R.id.buttonGameAddFriend).performClick();
        // The screen stays after the request, so await returns null.
        assertNull(await(game));
        assertEquals("Freund hinzugefügt", alert());
        assertEquals(View.GONE, game.findViewById(R.id.buttonGameAddFriend).getVisibility());
        assertEquals("berta", game.ds_.FRIENDS_[0].name_);
        // a partner already a friend
        game.switchActivity(Activity_Game.class, game.ds_);
        // A new game screen with the same data hides the button, as berta is now among FRIENDS_.
        assertEquals(View.GONE, next(0).findViewById(R.id.buttonGameAddFriend).getVisibility());
    }

    @Test
    public void moreThanFiveFriendsNeedPremium() throws Exception {
        QRActivity list = gameList();
        // The friends are added on the server only, so the test goes back to main and reopens the
        // list before opening the game.
        for (int i = 0; i < 6; i++) post("mode", "add_friend", "user", anna, "friend", register("freund" + i));
        list = (QRActivity) await((QRActivity) tap(tap(list, R.id.textViewGamelistBack), R.id.buttonMainCurrentGames));
        QRActivity game = (QRActivity) tap(list, 1000);
        // The tap starts no screen, the request is refused, and FRIENDS_ keeps its six entries.
        assertNull(tap(game, R.id.buttonGameAddFriend));
        assertEquals("Freundesliste voll, mehr mit der Premiumversion", alert());
        assertEquals(6, game.ds_.FRIENDS_.length);
    }
}
