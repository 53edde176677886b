/*
 * Runs the settings screen, where the user views the avatar, toggles sound and notifications,
 * opens one panel at a time, sends a term or a bug report, and saves. Edits stay in fields until
 * tryToSaveSettings: it writes the sound and notification preferences locally, then sends the user
 * id and avatar through requestData. processValues receives the server reply. It retries or flags
 * unsaved changes on connection errors, and on success refreshes the shared DataSet before leaving
 * or confirming. The changes_ flag links the toggles, the retry dialogs and onBackPressed, so
 * leaving with unsaved edits always goes through askIfSaveChanges.
 */
package com.dalderex.dalderex.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;

public class Activity_Settings extends QRActivity implements ConnectionManager.ProcessValues {
    private int cur_mode_ = 0;
    private int[] max_av_ = { 6, 6, 6, 6 };
    /**
     * Holds the four numeric avatar parts. onCreate fills them from ds_.USER_AVATAR_, and
     * createAvatarString turns them back into the string that is drawn and saved.
     */
    private int[] cur_av_parts_ = { 0, 0, 0, 0 };

    private PreferenceStorageManager psm_;
    /**
     * Sound and notification choices stay here until tryToSaveSettings writes them. changes_ marks
     * unsaved edits so onBackPressed asks before leaving, and it is set again when a save could
     * not reach the server.
     */
    private boolean sound_ = true, notifications_ = true, changes_ = false;

    @Override
    protected void onCreate(Bundle _saved_instance_state) {
        super.onCreate(_saved_instance_state);
        setContentView(R.layout.activity_settings);

        // ds_ is the shared DataSet that switchActivity carries to the next activity.
        ds_.MODE_ = DataSet.mode.SETTINGS;
        // USER_AVATAR_ must start with twelve digits, because the block below parses it in
        // 3-character slices. For example "005012000003" gives parts 5, 12, 0 and 3; a shorter or
        // non-numeric string makes substring or parseInt throw.
        psm_ = new PreferenceStorageManager();

        // avatar string consists of four 3-digit parts
        cur_av_parts_ = new int[]{
                Integer.parseInt(ds_.USER_AVATAR_.substring(0, 3)),
                Integer.parseInt(ds_.USER_AVATAR_.substring(3, 6)),
                Integer.parseInt(ds_.USER_AVATAR_.substring(6, 9)),
                Integer.parseInt(ds_.USER_AVATAR_.substring(9,12))
        };
        // Preferences are stored as the strings "true" and "false"; any other stored value reads
        // as off.
        sound_ = psm_.getUserSound(this.getApplicationContext()).equals("true");
        notifications_ = psm_.getUserNotifications(this.getApplicationContext()).equals("true");

        // The back label goes through onBackPressed, so the unsaved-changes prompt applies to it
        // as well.
        _T(R.id.textViewSettingsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _S(R.id.spinnerSettingsAvatar).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { cur_mode_ = position; }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Both arrow buttons only show the premium notice, and nothing in this activity changes
        // cur_av_parts_ after onCreate, so the avatar saved is the one that was loaded.
        _B(R.id.buttonSettingsAvatarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert("Premium", "Custom-Avatare nur in der Premium-Version");
            }
        });
        _B(R.id.buttonSettingsAvatarRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert("Premium", "Custom-Avatare nur in der Premium-Version");
            }
        });

        _I(R.id.imageViewSettingsSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling marks the screen as changed. The icon updates at once, but the new
                // value is persisted only by tryToSaveSettings.
                changes_ = true;
                sound_ = !sound_;
                _I(R.id.imageViewSettingsSound).setImageResource(sound_ ? R.drawable.sound_an : R.drawable.sound_aus);
            }
        });
        // Sets the starting icon from the stored preference, because the listener above runs only
        // on clicks.
        _I(R.id.imageViewSettingsSound).setImageResource(sound_ ? R.drawable.sound_an : R.drawable.sound_aus);

        _C(R.id.checkBoxSettingsNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changes_ = true;
                // Reads the box state after the click instead of flipping the field, so the field
                // always matches what the checkbox shows.
                notifications_ = _C(R.id.checkBoxSettingsNotifications).isChecked();
            }
        });
        _C(R.id.checkBoxSettingsNotifications).setChecked(notifications_);

        // Every section button goes through showLayout, so opening one panel closes whichever
        // panel was open before.
        _T(R.id.buttonSettingsBackgroundColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsBackgroundColor);
            }
        });
        _T(R.id.buttonSettingsAvatars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsAvatars);
            }
        });
        _T(R.id.buttonSettingsSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsSound);
            }
        });
        _T(R.id.buttonSettingsLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsLanguage);
            }
        });
        _T(R.id.buttonSettingsNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsNotifications);
            }
        });
        _T(R.id.buttonSettingsPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsPremium);
            }
        });
        _T(R.id.buttonSettingsGameSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsGameSettings);
            }
        });
        _T(R.id.buttonSettingsTerm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.linearLayoutSettingsTerm);
            }
        });
        _T(R.id.buttonSettingsBugReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message/rfc822 type makes the chooser offer mail apps, and the subject
                // includes the user name.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Support-Anfrage: " + ds_.USER_NAME_);
                i.putExtra(Intent.EXTRA_TEXT, "Hier Text eingeben");
                try {
                    startActivity(Intent.createChooser(i, "E-Mail senden..."));
                } catch (ActivityNotFoundException e) {
                    showAlert("Fehler", "Kein Email-Programm gefunden");
                }
            }
        });
        _T(R.id.buttonSettingsSendTerm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToSendTerm();
            }
        });

        _T(R.id.buttonSettingsSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToSaveSettings();
            }
        });

        _T(R.id.textViewSettingsVersion).setText("Version: " + ds_.VERSION);

        updateAvatar();
    }

    private void updateAvatar() {
        // Draws the avatar from the current parts at 38 dp, converted to pixels for this device.
        _I(R.id.imageViewSettingsAvatar).setBackground(getAvatar(createAvatarString(), dp2px(38)));
    }

    /**
     * Hides all eight section panels first and then shows the requested one, so at most one of
     * them is visible after the call.
     */
    private void showLayout(int _id) {
        _LL(R.id.linearLayoutSettingsBackgroundColor).setVisibility(View.GONE);
        _LL(R.id.linearLayoutSettingsAvatars).setVisibility(View.GONE);
        _LL(R.id.linearLayoutSettingsSound).setVisibility(View.GONE);
        _LL(R.id.linearLayoutSettingsLanguage).setVisibility(View.GONE);
        _LL(R.id.linearLayoutSettingsNotifications).setVisibility(View.GONE);
        _LL(R.id.linearLayoutSettingsPremium).setVisibility(View.GONE);
        _LL(R.id.linearLayoutSettingsGameSettings).setVisibility(View.GONE);
        _LL(R.id.linearLayoutSettingsTerm).setVisibility(View.GONE);

        _LL(_id).setVisibility(View.VISIBLE);
    }

    /**
     * Zero-pads each part to three digits, which reverses the parsing in onCreate. For example
     * parts 5, 12, 0 and 3 give "005012000003".
     */
    private String createAvatarString() {
        return
            String.format("%03d", cur_av_parts_[0]) +
            String.format("%03d", cur_av_parts_[1]) +
            String.format("%03d", cur_av_parts_[2]) +
            String.format("%03d", cur_av_parts_[3]);
    }

    /**
     * Preferences are written before the network check, so sound and notification choices are kept
     * even when the upload fails. Only the user id and avatar go to the server, and the reply
     * comes back to processValues in SETTINGS mode.
     */
    private void tryToSaveSettings() {
        ds_.USER_AVATAR_ = createAvatarString();

        psm_.setUserSound(this.getApplicationContext(), sound_ ? "true" : "false");
        psm_.setUserNotifications(this.getApplicationContext(), notifications_ ? "true" : "false");
        String[] data = {
                ds_.USER_ID_,
                ds_.USER_AVATAR_
        };

        if (!isNetworkAvailable())
            askToRetryConnect(DataSet.mode.SETTINGS);
        else
            requestData(DataSet.mode.SETTINGS, data, false);
    }

    /**
     * Does nothing when the term field is empty. Otherwise it sends the user id, the current
     * avatar and the term in SENDWORD mode.
     */
    private void tryToSendTerm() {
        if (_E(R.id.editTextSettingsTerm).getText().length() > 0) {
            String[] data = {
                    ds_.USER_ID_,
                    ds_.USER_AVATAR_,
                    _E(R.id.editTextSettingsTerm).getText().toString(),
            };

            if (!isNetworkAvailable())
                askToRetryConnect(DataSet.mode.SENDWORD);
            else
                requestData(DataSet.mode.SENDWORD, data, false);
        }
    }

    /**
     * For a save, the user can retry or decline. Declining sets changes_, so a later back press
     * still offers to save. For a term there is only an OK button, and it retries the send.
     */
    private void askToRetryConnect(final DataSet.mode _mode) {
        switch (_mode) {
            case SETTINGS:
                showAlertWithButtons("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tryToSaveSettings();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        changes_ = true;
                    }
                });
                break;
            case SENDWORD:
                showAlertWithOk("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tryToSendTerm();
                    }
                });
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // With unsaved edits the user is asked first; otherwise the activity goes straight back to
        // the main screen with the current DataSet.
        if (changes_)
            askIfSaveChanges();
        else {
            switchActivity(Activity_Main.class, ds_);
        }
    }

    @Override
    public void requestData(DataSet.mode _mode, String[] _params, boolean _hidden) {
        // Creates a new ConnectionManager for each request and keeps it in cm_. This activity is
        // passed as the ProcessValues callback together with a progress dialog, the registration
        // flag, the app version and the hidden flag.
        cm_ = new ConnectionManager(_mode, _params, new ProgressDialog(Activity_Settings.this), Activity_Settings.this, ds_.REGISTERED_, getApplicationContext(), ds_.VERSION, _hidden);
    }

    /**
     * Yes saves, and navigation then waits for the server to confirm in processValues. No goes to
     * the main screen without writing the preferences, so the toggles are discarded.
     */
    public void askIfSaveChanges() {
        showAlertWithButtons("Änderungen speichern?", "Einstellungen speichern?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tryToSaveSettings();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switchActivity(Activity_Main.class, ds_);
            }
        });
    }

    @Override
    public void processValues(DataSet.mode _mode, String[] _result, String _error, boolean _hidden) {
        // A non-empty error string means the request failed. Connection errors lead to a retry,
        // maintenance returns to the main screen with a notice, and any other error is shown as
        // fatal.
        if (!_error.equals("")) {
            if (_error.equals("NO_CONNECTION") || _error.equals("GCM_ERROR")) {
                askToRetryConnect(_mode);
                // Set after the retry dialog opens, so backing out later still prompts to save.
                changes_ = true;
            }
            else if (_error.equals("MAINTENANCE"))
                switchActivity(Activity_Main.class, ds_, "Server wird im Moment gewartet...");
            else
                showAlert("", "FATAL ERROR: " + _error);
        }
        else {
            // In a successful reply, slot 0 holds the game list, slot 3 the friends and slot 2 the
            // player details. They refresh the DataSet for every mode before the branch below.
            ds_.createGameList(_result[0]);
            ds_.loadFriends(_result[3]);
            ds_.loadPlayerDetails(_result[2]);

            // A hidden request only clears the update flag and shows or navigates nothing.
            if (_hidden)
                ds_.UPDATE_REQUESTED_ = false;
            else if (_mode == DataSet.mode.SETTINGS) {
                // The save is confirmed, so changes_ is cleared before leaving with a confirmation
                // message.
                changes_ = false;
                switchActivity(Activity_Main.class, ds_, "Einstellungen wurden gespeichert");
            }
            else if (_mode == DataSet.mode.SENDWORD) {
                // Clears and closes the term panel so the same term is not sent again by accident.
                _E(R.id.editTextSettingsTerm).setText("");
                _LL(R.id.linearLayoutSettingsTerm).setVisibility(View.GONE);
                showAlert("Begriff Einsenden", "Erfolgreich eingesendet, vielen Dank!");
            }
        }
    }

}
