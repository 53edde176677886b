/*
 * Exercises the settings screen reached from the main menu: its three collapsible sections, the
 * sound and notification choices and how they reach PreferenceStorageManager, the back-press
 * confirmation, sending a term to the server, the bug-report mail intent and the help screen's two
 * ways back. Preferences are read back as the strings "true" and "false", and every test starts by
 * logging in as anna through mainScreen.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Device {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceStorageManager psm = new PreferenceStorageManager();

    private QRActivity settings() throws Exception {
        return (QRActivity) tap(mainScreen("anna"), R.id.buttonMainSettings);
    }

    /**
     * Reads which drawable resource the sound ImageView was created from, through Robolectric's
     * drawable shadow, so the icon can be compared with R.drawable ids.
     */
    private static int soundIcon(QRActivity _screen) {
        return shadowOf(((ImageView) _screen.findViewById(R.id.imageViewSettingsSound)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sectionsAndChoicesAreSaved() throws Exception {
        QRActivity screen = settings();
        assertEquals("Version: 10", text(screen, R.id.textViewSettingsVersion).getText().toString());
        int[][] sections = {{R.id.buttonSettingsSound, R.id.linearLayoutSettingsSound},
                {R.id.buttonSettingsNotifications, R.id.linearLayoutSettingsNotifications}, {R.id.buttonSettingsTerm, R.id.linearLayoutSettingsTerm}};
        // Opening any section must hide the other two: after tapping the notifications button its
        // panel is VISIBLE while the sound and term panels are GONE.
        for (int[] section : sections) {
            screen.findViewById(section[0]).performClick();
            for (int[] other : sections)
                assertEquals(other == section ? View.VISIBLE : View.GONE, screen.findViewById(other[1]).getVisibility());
        }
        assertEquals(R.drawable.sound_an, soundIcon(screen));
        // One tap toggles the icon from sound_an to sound_aus; nothing is stored until the
        // settings are saved.
        screen.findViewById(R.id.imageViewSettingsSound).performClick();
        assertEquals(R.drawable.sound_aus, soundIcon(screen));
        CheckBox box = (CheckBox) screen.findViewById(R.id.checkBoxSettingsNotifications);
        // Notifications start checked on a fresh install, and the click clears the box.
        assertTrue(box.isChecked());
        box.performClick();
        // The avatar arrow stays on this screen and only shows the premium-only alert.
        assertNull(tap(screen, R.id.buttonSettingsAvatarRight));
        assertEquals("Custom-Avatare nur in der Premium-Version", alert());
        screen.findViewById(R.id.buttonSettingsSave).performClick();
        assertEquals(Activity_Main.class, await(screen).getClass());
        assertEquals("Einstellungen wurden gespeichert", alert());
        // Both choices are persisted as strings, not booleans.
        assertEquals("false", psm.getUserSound(app));
        assertEquals("false", psm.getUserNotifications(app));
    }

    @Test
    public void backAsksOnlyAfterChanges() throws Exception {
        QRActivity screen = settings();
        // With nothing changed, back returns to main at once without a dialog.
        screen.onBackPressed();
        QRActivity main = (QRActivity) next(0);
        assertEquals(Activity_Main.class, main.getClass());
        screen = (QRActivity) tap(main, R.id.buttonMainSettings);
        screen.findViewById(R.id.imageViewSettingsSound).performClick();
        screen.onBackPressed();
        assertEquals("Einstellungen speichern?", alert());
        // The negative button leaves without saving, so the sound preference is still "true".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        main = (QRActivity) next(0);
        assertEquals(Activity_Main.class, main.getClass());
        assertEquals("true", psm.getUserSound(app));
        screen = (QRActivity) tap(main, R.id.buttonMainSettings);
        screen.findViewById(R.id.imageViewSettingsSound).performClick();
        screen.onBackPressed();
        // The positive button saves and returns through await like the Save button, storing
        // "false".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Activity_Main.class, await(screen).getClass());
        assertEquals("false", psm.getUserSound(app));
    }

    @Test
    public void sendATerm() throws Exception {
        QRActivity screen = settings();
        screen.findViewById(R.id.buttonSettingsTerm).performClick();
        screen.findViewById(R.id.buttonSettingsSendTerm).performClick();
        assertNull(screen.cm_);
        text(screen, R.id.editTextSettingsTerm).setText("Wackeldackel");
        screen.findViewById(R.id.buttonSettingsSendTerm).performClick();
        // A sent term keeps the user on settings: the server records it, the field is emptied and
        // the term panel folds.
        assertNull(await(screen));
        assertEquals("Erfolgreich eingesendet, vielen Dank!", alert());
        assertEquals(java.util.List.of("Wackeldackel"), server.terms_);
        assertEquals("", text(screen, R.id.editTextSettingsTerm).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutSettingsTerm).getVisibility());
    }

    @Test
    public void bugReportByEmail() throws Exception {
        QRActivity screen = settings();
        screen.findViewById(R.id.buttonSettingsBugReport).performClick();
        // The report goes out as a chooser wrapping a mail intent whose subject carries the user
        // name.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Support-Anfrage: anna", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, which the app turns into its no-mail-app alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.buttonSettingsBugReport).performClick();
        assertEquals("Kein Email-Programm gefunden", alert());
    }

    @Test
    public void help() throws Exception {
        QRActivity help = (QRActivity) tap(mainScreen("anna"), R.id.buttonMainHelp);
        assertTrue(text(help, R.id.textViewHelpBack).isShown());
        // The help back text returns to main, and so does a system back press on the same help
        // screen.
        assertEquals(Activity_Main.class, tap(help, R.id.textViewHelpBack).getClass());
        help.onBackPressed();
        assertEquals(Activity_Main.class, next(0).getClass());
    }
}
