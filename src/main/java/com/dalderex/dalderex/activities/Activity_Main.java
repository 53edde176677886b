/*
 * Runs the main menu once a DataSet is present, and otherwise closes at once. onCreate sets the
 * mode to MENU, wires each menu button to another screen or to an alert, and shows the user's name
 * and avatar. If UPDATE_REQUESTED_ is set, it fetches the game list through tryToRequestGameList.
 * That method either calls requestData, which hands this activity to a new ConnectionManager as
 * its ProcessValues target, or shows a retry dialog that loops back to it. processValues reopens
 * this screen with a hint on connection or maintenance errors, and on success reloads the game
 * list, friends and player details into ds_.
 */
package com.dalderex.dalderex.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;

public class Activity_Main extends QRActivity implements ConnectionManager.ProcessValues {

    /**
     * Used only by the logout button, to remove the stored user name.
     */
    private PreferenceStorageManager psm_ = null;


    @Override
    protected void onCreate(Bundle _saved_instance_state) {
        super.onCreate(_saved_instance_state);
        setContentView(R.layout.activity_main);
        psm_ = new PreferenceStorageManager();

        // Checken ob DataSet gefüllt ist
        if (ds_ == null) {
            // Leaves before any ds_ access below, since every handler and the header dereference
            // ds_.
            finish();
            return;
        }
        ds_.MODE_ = DataSet.mode.MENU;

        // Button - Neues Spiel / Neue Herausforderung
        _B(R.id.buttonMainNewGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A GAMELIST_MAXINDEX_ of 6 still opens the new-game screen, and 7 or more shows
                // the premium alert instead.
                if (ds_.GAMELIST_MAXINDEX_ > 6) {
                    showAlert("Premium", "Zu viele offene Spiele, mehr mit der Preimumversion!");
                } else
                    switchActivity(Activity_NewGame.class, ds_);
            }
        });

        // Button - Aktuelle Spiele
        _B(R.id.buttonMainCurrentGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list opens if either the current or the history index is non-zero, and only
                // both being 0 blocks it.
                if (ds_.GAMELIST_MAXINDEX_ == 0 && ds_.GAMELIST_HISTORY_MAXINDEX_ == 0) {
                    showAlert("Achtung", "Keine offenen Spiele!");
                } else {
                    // Marks the DataSet for a refresh; this screen's own onCreate reacts to the
                    // same flag by requesting the game list.
                    ds_.UPDATE_REQUESTED_ = true;
                    switchActivity(Activity_GameList.class, ds_);
                }
            }
        });

        // Button - Meine Statistiken
        _B(R.id.buttonMainStatistics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert("Premium", "Statistiken mit der Premium Version!");
            }
        });

        // Button - Einstellungen
        _B(R.id.buttonMainSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchActivity(Activity_Settings.class, ds_);
            }
        });

        // Button - Hilfe, Tutorial
        _B(R.id.buttonMainHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchActivity(Activity_Help.class, ds_);
            }
        });

        // Button - Logout, Nutzername löschen
        _B(R.id.buttonMainLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the saved user name from preferences before moving to the login screen.
                psm_.clearUserName(getApplicationContext());
                switchActivity(Activity_Login.class, ds_);
            }
        });

        // Spielername und Avatar anzeigen
        _T(R.id.textViewMainUsername).setText(trimPlayerName(ds_.USER_NAME_));
        // Puts the avatar, sized to 38dp, at the right side of the name text.
        _T(R.id.textViewMainUsername).setCompoundDrawablesWithIntrinsicBounds(null, null, getAvatar(ds_.USER_AVATAR_, dp2px(38)), null);
        // Fetches only when the flag is set; processValues clears it after a successful load.
        if (ds_.UPDATE_REQUESTED_) tryToRequestGameList();
    }

    // Request- und Rückfragemethoden
    private void tryToRequestGameList() {
        // Without a network no request is built; the user is asked whether to try again.
        if (!isNetworkAvailable()) {
            askToRetryConnect();
        } else {
            requestData(DataSet.mode.GAMELIST, new String[]{ds_.USER_ID_}, false);
        }
    }

    private void askToRetryConnect() {
        // Each OK re-enters tryToRequestGameList, which checks the network again and either sends
        // the request or shows this dialog again.
        showAlertWithOk(
                "Verbindungsprobleme",
                "Keine Internetverbindung, neu versuchen?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryToRequestGameList();
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing the menu.
        moveTaskToBack(true);
    }

    // Interface implementation
    @Override
    public void requestData(DataSet.mode _mode, String[] _params, boolean _hidden) {
        // Builds a new ConnectionManager for each request and keeps the latest one in cm_, passing
        // the mode, parameters, a progress dialog, this activity and values taken from ds_.
        cm_ = new ConnectionManager(
                _mode,
                _params,
                new ProgressDialog(this),
                this,
                ds_.REGISTERED_,
                getApplicationContext(),
                ds_.VERSION,
                _hidden
        );
    }

    @Override
    public void processValues(DataSet.mode _mode, String[] _result, String _error, boolean _hidden) {
        // An empty error string means success; any other value is matched against known codes.
        if (!_error.equals("")) {
            if (_error.equals("NO_CONNECTION") || _error.equals("GCM_ERROR") || _error.equals("TIMEOUT")) {
                // NO_CONNECTION, GCM_ERROR and TIMEOUT all reopen this screen with the same
                // connection hint.
                switchActivity(Activity_Main.class, ds_, "Internetverbindung überprüfen!");
            } else if (_error.equals("MAINTENANCE")) {
                switchActivity(Activity_Main.class, ds_, "Server wird im Moment gewartet...");
            } else {
                // Unbekannter Fehler
                showAlert("", "FATAL ERROR: " + _error);
            }
        } else {
            // The flag is cleared only on success, so after any error UPDATE_REQUESTED_ stays
            // true; the reply slots are used as 0 for games, 3 for friends and 2 for player
            // details.
            ds_.UPDATE_REQUESTED_ = false;
            // Spielliste laden / anpassen
            ds_.createGameList(_result[0]);
            // Freunde / Spielerdaten anpassen
            ds_.loadFriends(_result[3]);
            ds_.loadPlayerDetails(_result[2]);
        }
    }
}
