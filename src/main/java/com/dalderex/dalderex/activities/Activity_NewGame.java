/*
 * Builds the screen for starting a game. It adds one row for each friend in ds_.FRIENDS_, with a
 * button that challenges that friend and an icon that removes them; a search field, used by its
 * button or by Enter, and a random button also start games. Every action goes through a tryTo
 * method that checks the network and then calls requestData with the user id and a value. Without
 * a network, askToRetryConnect offers a retry that calls the same method again with the same
 * value. processValues turns error codes into navigation with a message; on success it reloads ds_
 * and then acts on the request mode.
 */
package com.dalderex.dalderex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.objects.QRActivity;
import com.dalderex.dalderex.objects.QRButton;

import java.util.Locale;

/**
 * Uses ConnectionManager.ProcessValues for both sending requests and handling their replies.
 */
public class Activity_NewGame extends QRActivity implements ConnectionManager.ProcessValues {

    @Override
    protected void onCreate(Bundle _saved_instance_state) {
        super.onCreate(_saved_instance_state);
        setContentView(R.layout.activity_newgame);
        // Marks the DataSet as being in CREATE mode as soon as this screen opens.
        ds_.MODE_ = DataSet.mode.CREATE;
        // Liste der Freunde aus ds übernehmen und Buttons dafür generieren
        LinearLayout _ll_friend;
        QRButton _b_friend;
        ImageView _iv_deletefriend;
        // Adds one row per friend in array order; an empty FRIENDS_ leaves the list container
        // without rows.
        for (int i = 0; i < ds_.FRIENDS_.length; i++) {
            // Parent Container for QRButton and Delete Button
            _ll_friend = new LinearLayout(this);
            // A weight of 1 lets each row share the space of the list container.
            _ll_friend.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            _ll_friend.setGravity(Gravity.CENTER);
            // QRButton with Friend name and avatar and 'newgame' function
            _b_friend = new QRButton(this);
            // The friend button is 200dp by 38dp, and its 5dp right margin separates it from the
            // delete icon.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(dp2px(200), dp2px(38), 1);
            lp1.setMargins(0, dp2px(5), dp2px(5), dp2px(5));
            _b_friend.setLayoutParams(lp1);
            _b_friend.setBackgroundResource(R.drawable.button_smooth_orange_light);
            _b_friend.setTextColor(Color.WHITE);
            _b_friend.setTextSize(16);
            // Shows the avatar at the left of the friend's name, sized to 38dp.
            _b_friend.setCompoundDrawablesWithIntrinsicBounds(getAvatar(ds_.FRIENDS_[i].avatar_, dp2px(38)), null, null, null);
            _b_friend.setText(trimPlayerName(ds_.FRIENDS_[i].name_));
            // The partner sent is the friend's full name from FRIENDS_, carried in the view tag,
            // not the button's text, which trimPlayerName may have shortened.
            _b_friend.setTag(ds_.FRIENDS_[i].name_);
            _b_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Spiel gegen Freund starten
                    tryToCreateGame(v.getTag().toString());
                }
            });
            _ll_friend.addView(_b_friend);
            // ImageView (Remove) for QRButton
            _iv_deletefriend = new ImageView(this);
            _iv_deletefriend.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(38)));
            _iv_deletefriend.setContentDescription("Freund löschen");
            // The icon carries the friend's id_, which reaches tryToRemoveFriend as a string
            // through toString.
            _iv_deletefriend.setTag(ds_.FRIENDS_[i].id_);
            _iv_deletefriend.setImageResource(R.drawable.ic_delete_black_36dp);
            _iv_deletefriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Freund löschen
                    tryToRemoveFriend(v.getTag().toString());
                }
            });
            _ll_friend.addView(_iv_deletefriend);

            // The finished row is added to the friends list in the layout.
            _LL(R.id.linearLayoutNewgameListFriends).addView(_ll_friend);
        }
        // Button - Spieler suchen
        _B(R.id.buttonNewgameSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button works in two steps: the first tap shows the hidden search panel and
                // relabels the button, and later taps check the input and submit it.
                if (_LL(R.id.linearlayoutNewgameSearch).getVisibility() == View.GONE) {
                    _LL(R.id.linearlayoutNewgameSearch).setVisibility(View.VISIBLE);
                    _B(R.id.buttonNewgameSearch).setText("Starte Suche");
                } else {
                    // An empty field only shows a toast; the own-name check ignores case under the
                    // German locale, so "Player" is rejected when the user is "player".
                    if (_E(R.id.editTextNewgameSearch).getText().toString().equals("")) {
                        showToast("Bitte Spieler angeben!");
                        // Falls der eigene Nutzername gewählt wurde
                    } else if (_E(R.id.editTextNewgameSearch).getText().toString().toLowerCase(Locale.GERMAN).equals(ds_.USER_NAME_.toLowerCase(Locale.GERMAN))) {
                        showToast("Eigener Spieler gewählt!");
                    } else {
                        hideKeyboard();
                        tryToCreateGame(_E(R.id.editTextNewgameSearch).getText().toString());
                    }
                }
            }
        });

        // Enter repeats the search button's checks. Only ACTION_DOWN is handled, so one key press
        // sends once; true is returned only when a request was sent, and empty or own-name input
        // falls through to return false.
        _E(R.id.editTextNewgameSearch).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (_E(R.id.editTextNewgameSearch).getText().toString().equals("")) {
                                showToast("Bitte Spieler angeben!");
                                // Falls der eigene Nutzername gewählt wurde
                            } else if (_E(R.id.editTextNewgameSearch).getText().toString().toLowerCase(Locale.GERMAN).equals(ds_.USER_NAME_.toLowerCase(Locale.GERMAN))) {
                                showToast("Eigener Spieler gewählt!");
                            } else {
                                hideKeyboard();
                                tryToCreateGame(_E(R.id.editTextNewgameSearch).getText().toString());
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Button - Zufälliger Spieler
        _B(R.id.buttonNewgameRandom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the literal "!RANDOM" as the partner value in place of a name; replies to
                // it are handled in processValues as NEWRANDOM or ACTIVERANDOM.
                tryToCreateGame("!RANDOM");
            }
        });

        // The back text does the same as the system back key.
        _T(R.id.textViewNewgameBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Fetches the game list only when the DataSet asks for a refresh.
        if (ds_.UPDATE_REQUESTED_) tryToRequestGameList();

    }

    // Request- und Rückfragemethoden
    private void tryToRemoveFriend(final String _value) {
        // _value is the friend id as a string, and the same value is kept for the retry.
        if (!isNetworkAvailable()) {
            askToRetryConnect(DataSet.mode.REMFRIEND, _value);
        } else {
            // Parameters are the user id followed by the friend id.
            requestData(DataSet.mode.REMFRIEND, new String[]{ds_.USER_ID_, _value}, false);
        }
    }

    private void tryToCreateGame(final String _value) {
        if (!isNetworkAvailable()) {
            askToRetryConnect(DataSet.mode.CREATE, _value);
        } else {
            // Parameters are the user id followed by a partner name or "!RANDOM".
            requestData(DataSet.mode.CREATE, new String[]{ds_.USER_ID_, _value}, false);
        }
    }

    private void tryToRequestGameList() {
        if (!isNetworkAvailable()) {
            // A game-list request has no value, so an empty string is passed, and the GAMELIST
            // retry ignores it.
            askToRetryConnect(DataSet.mode.GAMELIST, "");
        } else {
            requestData(DataSet.mode.GAMELIST, new String[]{ds_.USER_ID_}, false);
        }
    }

    /**
     * Shows the same question for each mode, but each OK re-enters the tryTo method for that mode
     * with the captured _value, which checks the network again. Any other mode shows no dialog.
     */
    private void askToRetryConnect(final DataSet.mode _mode, final String _value) {
        switch (_mode) {
            case GAMELIST:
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
                break;
            case CREATE:
                showAlertWithOk(
                        "Verbindungsprobleme",
                        "Keine Internetverbindung, neu versuchen?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tryToCreateGame(_value);
                            }
                        }
                );
                break;
            case REMFRIEND:
                showAlertWithOk(
                        "Verbindungsprobleme",
                        "Keine Internetverbindung, neu versuchen?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tryToRemoveFriend(_value);
                            }
                        }
                );
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to the main menu through switchActivity rather than finishing this screen.
        switchActivity(Activity_Main.class, ds_);
    }

    // Interface implementation
    @Override
    public void processValues(DataSet.mode _mode, String[] _result, String _error, boolean _hidden) {
        // Connection errors and PARTNER_WRONG reopen this screen with a hint, while PARTNERS_BUSY
        // and MAINTENANCE go to the main menu. TIMEOUT has no branch here and reaches the generic
        // alert.
        if (!_error.equals("")) {
            if (_error.equals("NO_CONNECTION") || _error.equals("GCM_ERROR")) {
                switchActivity(Activity_NewGame.class, ds_, "Internetverbindung überprüfen!");
            } else if (_error.equals("PARTNER_WRONG")) {
                switchActivity(Activity_NewGame.class, ds_, "Spieler nicht gefunden!");
            } else if (_error.equals("PARTNERS_BUSY")) {
                switchActivity(Activity_Main.class, ds_, "Es wird schon gegen alle Spieler gespielt!");
            } else if (_error.equals("MAINTENANCE")) {
                switchActivity(Activity_Main.class, ds_, "Server wird im Moment gewartet...");
            } else {
                // Unbekannter Fehler
                showAlert("", "FATAL ERROR: " + _error);
            }
        } else {
            // Spielliste laden / anpassen
            ds_.createGameList(_result[0]);
            // Freunde / Spielerdaten anpassen
            ds_.loadFriends(_result[3]);
            // Every successful reply, whatever its mode, reloads the game list, friends and player
            // details from slots 0, 3 and 2 before the mode is checked.
            ds_.loadPlayerDetails(_result[2]);
            // Spiel neu anlegen bzw auf aktiv stellen
            if (_hidden) {
                ds_.UPDATE_REQUESTED_ = false;
            } else {
                switch (_mode) {
                    case GAMELIST:
                        // Reopening the screen after a refresh rebuilds the friend rows from the
                        // reloaded FRIENDS_.
                        ds_.UPDATE_REQUESTED_ = false;
                        switchActivity(Activity_NewGame.class, ds_);
                        break;
                    case CREATE:
                        // Slot 1 holds the status; any status other than these four leads to no
                        // navigation.
                        if (_result[1].equals("NEW")
                                || _result[1].equals("ACTIVE")
                                || _result[1].equals("NEWRANDOM")
                                || _result[1].equals("ACTIVERANDOM")) {
                            // If random game is created, return to gamelist with info that no partner was avialable
                            if (_result[1].equals("NEWRANDOM")) {
                                // For NEWRANDOM the user goes to the game list instead of a single
                                // game.
                                switchActivity(Activity_GameList.class, ds_, "Kein offenes Spiel gefunden, Mitspieler wird zugeteilt!");
                            } else {
                                // Finds the index of the game whose game_id_ equals slot 4: with
                                // slot 4 "42" and GAMELIST_[3].game_id_ 42, ACTIVE_GAME_ becomes
                                // 3. If nothing matches, ACTIVE_GAME_ is left unchanged, and with
                                // duplicate ids the last match wins. A non-numeric slot 4 makes
                                // parseInt throw NumberFormatException.
                                for (int i = 0; i < ds_.GAMELIST_MAXINDEX_; i++) {
                                    if (ds_.GAMELIST_[i].game_id_ == Integer.parseInt(_result[4]))
                                        ds_.ACTIVE_GAME_ = i;
                                }
                                // Only the ACTIVE status adds the "already playing" message; NEW
                                // and ACTIVERANDOM open the game with an empty message.
                                switchActivity(Activity_Game.class, ds_, _result[1].equals("ACTIVE") ? "Gegen Spieler wird schon gespielt!" : "");
                            }
                        }
                        break;
                    case REMFRIEND:
                        // Reopens the screen so the friend rows are rebuilt; only the status "OK"
                        // counts as a successful removal.
                        switchActivity(Activity_NewGame.class, ds_, _result[1].equals("OK") ? "Freund gelöscht" : "Freund konnte nicht gelöscht werden");
                        break;
                }
            }
        }
    }

    @Override
    public void requestData(DataSet.mode _mode, String[] _params, boolean _hidden) {
        // Matches the main menu's version: a new ConnectionManager for each request, kept in cm_,
        // with this activity as the handler of the reply.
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

    /**
     * _friend is an index into FRIENDS_; OK removes that friend's id, converted with
     * String.valueOf just as the row icon's tag is, and Cancel does nothing.
     */
    public void askForFriendRemoval(final int _friend) {
        new AlertDialog.Builder(this)
                .setTitle("Freund löschen?")
                .setMessage("Soll der Freund wirklich von der Freundesliste gelöscht werden?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Freund löschen
                        tryToRemoveFriend(String.valueOf(ds_.FRIENDS_[_friend].id_));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }
}
