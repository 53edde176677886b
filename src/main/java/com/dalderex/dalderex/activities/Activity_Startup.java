/*
 * Serves as the launch screen. It creates a fresh DataSet, starts the opening vocal and routes the
 * user either to login, when no user name is stored, or into a reauth request with the stored name
 * and token. processValues turns server errors into login screens with messages, retry dialogs or
 * app exit. On REAUTH_OK it fills the session from preferences and the reply, then opens the main
 * screen. Every two-argument switchActivity call is routed through the override at the end, which
 * delays the switch until the vocal has finished.
 */
package com.dalderex.dalderex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.managers.SoundManager;
import com.dalderex.dalderex.objects.QRActivity;

public class Activity_Startup extends QRActivity implements ConnectionManager.ProcessValues {
    private PreferenceStorageManager psm_;
    /**
     * Together these give the time at which the vocal ends, as used by the switchActivity
     * override.
     */
    private long vocalStart, vocalDuration;

    @Override
    protected void onCreate(Bundle _saved_instance_state) {
        super.onCreate(_saved_instance_state);
        setContentView(R.layout.activity_startup);

        psm_ = new PreferenceStorageManager();

        ds_ = new DataSet();
        // The value returned by playVocal is treated as a duration in milliseconds, and the start
        // time is taken right after playback begins.
        vocalDuration = new SoundManager(this).playVocal(SoundManager.VOCAL.VSTART);
        vocalStart = System.currentTimeMillis();

        // An empty stored user name means no earlier login, so the user goes straight to the login
        // screen, still delayed until the vocal ends.
        if (psm_.getUserName(getApplicationContext()).length() == 0)
            switchActivity(Activity_Login.class, ds_);
        else
            tryToLogin();
    }

    private void tryToLogin() {
        // The reauth request sends name, two empty fields and the stored token. It is not hidden,
        // since a hidden request reports no error and processValues handles the server's errors.
        if (!isNetworkAvailable())
            askToRetryConnect();
        else
            requestData(DataSet.mode.LOGIN, new String[]{psm_.getUserName(getApplicationContext()), "", "", psm_.getUserToken(getApplicationContext())}, false);
    }

    /**
     * Startup cannot go on without the server, so the user can only retry the login or exit the
     * process.
     */
    private void askToRetryConnect() {
        showAlertWithButtons("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                tryToLogin();
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole process instead of returning to an earlier screen.
        System.exit(0);
    }

    @Override
    public void processValues(DataSet.mode _mode, String[] _result, String _error, boolean _hidden) {
        //case: ERROR or not?
        if (!_error.equals("")) {
            //case: Ask to retry connection?
            if (_error.equals("NO_CONNECTION") || _error.equals("GCM_ERROR"))
                askToRetryConnect();

                //case: Error occured during login or reauth
            else {
                // Each known login error goes back to the login screen with its own message.
                if (_error.equals("USER_DOUBLE"))
                    switchActivity(Activity_Login.class, ds_, "User schon vorhanden!");
                else if (_error.equals("USER_UNKNOWN"))
                    switchActivity(Activity_Login.class, ds_, "User nicht gefunden!");
                else if (_error.equals("TOKEN_WRONG"))
                    switchActivity(Activity_Login.class, ds_, "Login abgelaufen, bitte neu einloggen!");
                else if (_error.equals("PASSWORD_WRONG"))
                    switchActivity(Activity_Login.class, ds_, "Passwort falsch!");
                else if (_error.equals("MAINTENANCE")) {
                    // During maintenance the user can retry the login or exit.
                    new AlertDialog.Builder(this)
                            .setTitle("Server-Wartung")
                            .setMessage("Server wird im Moment gewartet, neu versuchen?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    tryToLogin();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    System.exit(0);
                                }
                            }).show();
                }
                else if (_error.equals("OUTDATED")) {
                    // An outdated version offers only exit, because the server rejects this build.
                    new AlertDialog.Builder(this)
                            .setTitle("Version veraltet")
                            .setMessage("Version veraltet, bitte aktualisieren!")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    System.exit(0);
                                }
                            }).show();
                }
                else
                    showAlert("", "FATAL ERROR: " + _error);
            }
        }
        else {
            // Slot 1 of the reply holds the status word that chooses the branch.
            switch (_result[1]) {
                //case: reauth OK
                case "REAUTH_OK":
                    try {
                        // Fills the session from the stored preferences, which the reauth has just
                        // confirmed.
                        ds_.MODE_LOGIN_ = DataSet.login_mode.LOGIN;
                        ds_.USER_NAME_ = psm_.getUserName(this.getApplicationContext());
                        ds_.USER_ID_ = psm_.getUserID(this.getApplicationContext());
                    }
                    catch (Exception e) {
                        switchActivity(Activity_Login.class, ds_, "Login abgelaufen, bitte neu einloggen!");
                    }

                    // Slot 3 holds the friends, slot 0 the game list and slot 2 the player
                    // details.
                    ds_.loadFriends(_result[3]);
                    ds_.createGameList(_result[0]);
                    ds_.loadPlayerDetails(_result[2]);
                    switchActivity(Activity_Main.class, ds_);
                    break;

                //case: reauth not ok or first step
                default:
                    // Any status other than REAUTH_OK falls back to the login screen.
                    switchActivity(Activity_Login.class, ds_);
                    break;
            }
        }
    }

    @Override
    public void requestData(DataSet.mode _mode, String[] _params, boolean _hidden) {
        // Passes this activity as the callback, so the reply arrives in processValues.
        cm_ = new ConnectionManager(_mode, _params, new ProgressDialog(this), this, ds_.REGISTERED_, getApplicationContext(), ds_.VERSION, _hidden);
    }

    // waits until the start vocal has finished before switching
    @Override
    public void switchActivity(final Class _next, final Object _data) {
        // For example, a vocal that started at 1000 ms with a duration of 3000 ms, checked at 2500
        // ms, gives a 1500 ms wait. Once the vocal has ended, the wait is clamped to 0.
        final long timeout = Math.max(0, vocalStart + vocalDuration - System.currentTimeMillis());

        // The tick interval equals the whole timeout, so only onFinish matters, and it performs
        // the base class switch after the wait.
        new CountDownTimer(timeout, timeout) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Activity_Startup.super.switchActivity(_next, _data);
            }
        }.start();
    }
}
