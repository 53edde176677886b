/*
 * Simulates push messages by broadcasting the receive intent with a player id and an option code,
 * then checks how the app reacts. While a screen is in the foreground, a message for the logged-in
 * user reloads that screen with a toast that differs per option, and a message for another player
 * is dropped. While the screen is paused, a notification is posted instead; it is cleared on
 * resume and suppressed when the notifications setting is "false".
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalderex.dalderex.activities.Activity_Game;
import com.dalderex.dalderex.activities.Activity_GameList;
import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.activities.Activity_Startup;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Device {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The push service delivers a message about _player's game. */
    private Activity push(String _player, String _option) {
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("player", _player).putExtra("option", _option));
        // next(0) gives the screen the broadcast started, which the tests expect to be null when
        // the message is dropped or becomes a notification.
        return next(0);
    }

    @Test
    public void foregroundMessagesReloadTheScreen() throws Exception {
        QRActivity main = mainScreen("anna");
        String anna = main.ds_.USER_ID_;
        // A message naming a player other than the one logged in starts nothing and shows no
        // toast.
        assertNull(push(register("berta"), "ACT"));
        assertNull(ShadowToast.getTextOfLatestToast());
        post("mode", "req_create", "user", register("carl"), "partner", "anna");
        main = (QRActivity) push(anna, "ACT");
        assertEquals(Activity_Main.class, main.getClass());
        assertEquals("Gegner wurde zugewiesen!", ShadowToast.getTextOfLatestToast());
        assertNull(await(main));
        await((QRActivity) tap(main, R.id.buttonMainCurrentGames));
        QRActivity list = (QRActivity) push(anna, "SUR");
        assertEquals(Activity_GameList.class, list.getClass());
        assertEquals("Gegner hat aufgegeben!", ShadowToast.getTextOfLatestToast());
        // View id 1000 must open a game, since the MOV message below reloads an Activity_Game.
        tap(await(list), 1000);
        QRActivity game = (QRActivity) push(anna, "MOV");
        assertEquals(Activity_Game.class, game.getClass());
        assertEquals("Gegner hat gespielt!", ShadowToast.getTextOfLatestToast());
        await(game);
        // A LST message on the game screen moves to the game list rather than reloading the game.
        assertEquals(Activity_GameList.class, push(anna, "LST").getClass());
        assertEquals("Gegner hat gewonnen!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundMessagesNotify() throws Exception {
        QRActivity main = mainScreen("anna");
        // Pausing the newest screen puts the app in the background, where messages become
        // notifications.
        screens.get(screens.size() - 1).pause();
        assertNull(push(main.ds_.USER_ID_, "SLV"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Gegner hat richtig gelöst!", shadowOf(shown).getContentText());
        // The notification opens Activity_Startup, not the screen that was paused.
        assertEquals(Activity_Startup.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        screens.get(screens.size() - 1).resume();
        assertEquals(0, shadowOf(notifications).size());

        // Turning notifications off stores the string "false", after which a background message
        // posts nothing.
        new PreferenceStorageManager().setUserNotifications(app, "false");
        screens.get(screens.size() - 1).pause();
        push(main.ds_.USER_ID_, "SLV");
        assertEquals(0, shadowOf(notifications).size());
    }
}
