/*
 * Runs one word-guessing round on a single screen. onCreate reads the selected game from ds_,
 * draws a 3x10 letter grid and a keyboard of 21 buttons labelled from CHAR_CONSONANTS_ and 5 from
 * CHAR_VOWELS_, and wires up the wheel, the countdown and the action bar. Spinning the wheel
 * starts the countdown. A letter press, a solution, a surrender or the end of the countdown each
 * go through tryToAccessGame, which either opens a retry dialog when offline or sends a request
 * through requestData. processValues receives the reply, reloads the shared lists, and then ends
 * the game, changes screen or animates newly revealed letters, with ds_.ACTIVE_GAME_ picking the
 * game throughout.
 */
package com.dalderex.dalderex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.plattysoft.leonids.ParticleSystem;
import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.WheelLayout;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.managers.SoundManager;
import com.dalderex.dalderex.objects.QRActivity;
import com.dalderex.dalderex.objects.QRTimer;

import java.util.Random;

// ################################################################################

public class Activity_Game extends QRActivity implements ConnectionManager.ProcessValues {

    /**
     * Points to the raw video resources through the android.resource scheme. The flashing clip
     * plays when letters are revealed and the revolving clip plays while the wheel spins.
     */
    private Uri videoWallFlashingUri;
    private Uri videoWallRevolvingUri;

    /**
     * Background video behind the word grid. videoWallPlaceholder covers it until the first video
     * is prepared.
     */
    private VideoView wallView;
    private ImageView videoWallPlaceholder;

    /**
     * Stays null until onCreate builds it. Its running_ flag is set by hand after start() and
     * cleared in onFinish, and onBackPressed and the guess handlers read that flag to tell whether
     * a turn is in progress.
     */
    private QRTimer timer_ = null;
    /**
     * The word as last drawn in the grid. updateWordGrid compares it position by position with the
     * new word from the server, so it must be at least as long as that word.
     */
    private String old_word_ = "";
    /**
     * Name of the last wheel sector reported by onItemSelected. It is sent as the fourth request
     * value with letter and solution guesses, and stays empty until the wheel first selects
     * something.
     */
    private String wheelResult = "";
    private String partner_ = "";       // partner of the game on screen
    private SoundManager sm_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        // The mode is set before any request starts. Requests made from onCreate, such as the
        // game-list refresh below, therefore run while ds_ is already in game mode.
        ds_.MODE_ = DataSet.mode.GAME;

        setupWallVideo();
        sm_ = new SoundManager(this);

        // Spielliste hat sich geändert
        if (ds_.UPDATE_REQUESTED_) {
            ds_.UPDATE_REQUESTED_ = false;
            tryToRequestGameList();
        }

        LinearLayout temp_layout;
        DataSet.Game game;
        // Finished games come from GAMELIST_HISTORY_ and running games from GAMELIST_. Both are
        // indexed by the same ACTIVE_GAME_.
        if (ds_.ACTIVE_HISTORY) game = ds_.GAMELIST_HISTORY_[ds_.ACTIVE_GAME_];
        else game = ds_.GAMELIST_[ds_.ACTIVE_GAME_];
        partner_ = game.partner_;
        // The && short-circuits, so GAMELIST_ is indexed only for running games. A partner_id_ of
        // "1" is the case that later hides the solve, surrender and add-friend controls.
        boolean temp_unknown_partner = !ds_.ACTIVE_HISTORY && ds_.GAMELIST_[ds_.ACTIVE_GAME_].partner_id_.equals("1");

        // ################################################################################
        // ### ANZEIGEN DES SPIELERNAMENS

        _T(R.id.textViewGamePlayer).setText(trimPlayerName(game.partner_));
        _T(R.id.textViewGamePlayer).setCompoundDrawablesWithIntrinsicBounds(
                null, null, getAvatar(game.partner_avatar_,dp2px(38)), null);
        _T(R.id.textViewGameAccount).setText("Konto: " + String.valueOf(game.points_));
        _T(R.id.textViewGameCategory).setText("Kategorie: " + game.category_);
        // The button is hidden when the partner's name matches any friend's name. The match is
        // exact, case-sensitive string equality on names, not ids.
        for (int i=0; i<ds_.FRIENDS_.length; i++) {
            if (ds_.FRIENDS_[i].name_.equals(game.partner_)) {
                _B(R.id.buttonGameAddFriend).setVisibility(View.GONE);
            }
        }
        if (temp_unknown_partner) _B(R.id.buttonGameAddFriend).setVisibility(View.GONE);


        // ################################################################################
        // ### ERMITTLEN DER BILD GRÖSSE

        // DISPLAY INFO ERMITTELN
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The grid and button sizes below are fractions of this full screen width in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // HÖHE DES PLATZHALTERBILDS ERMITTELN
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight without loading the bitmap. This
        // gives the placeholder's aspect ratio cheaply.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),R.drawable.wall_placeholder,opt);
        // The placeholder's height when scaled to full screen width. For example, a 1080 px screen
        // and a 540x300 image give (1080/540)*300 = 600.
        int realheight = (int) (((double)width / opt.outWidth) * opt.outHeight);


        // ################################################################################
        // ### WORT-GRAFIK ERSTELLEN

        String prepared_string = game.word_;
        old_word_ = game.word_;
        // Pads the word with spaces to 30 characters so that each of the 3x10 cells below has a
        // character to read. A longer word shows only its first 30 characters.
        for (int i=game.word_.length(); i<30; i++) prepared_string += " ";

        for (int n=0; n<3; n++)
        {
            temp_layout = new LinearLayout(this);
            LinearLayout.LayoutParams temp_parameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            temp_layout.setLayoutParams(temp_parameters);
            temp_layout.setBackgroundColor(Color.TRANSPARENT);


            for (int i=0; i<10; i++) {
                TextView temp_textview = new TextView(this);
                LinearLayout.LayoutParams temp_parameters1 = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                // Cell (row n, column i) shows character n*10+i. For example, row 2, column 3
                // shows index 23 and gets view id 1023.
                String word_char = String.valueOf(prepared_string.charAt(n*10+i));
                temp_textview.setGravity(Gravity.CENTER);
                temp_textview.setTextSize(18);

                temp_parameters1.setMargins(2,2,2,2);
                // The ids 1000 to 1029 let updateWordGrid find a cell again as position + 1000.
                temp_textview.setId(1000 + n * 10 + i);
                // Both '?' and '_' are drawn blank. Only '_' also gets the gridNoLetter
                // background, so '?' marks a letter cell whose letter is still hidden.
                temp_textview.setText(word_char.equals("?") || word_char.equals("_") ? " " : word_char);
                temp_textview.setBackgroundColor(word_char.equals("_") ?
                        ContextCompat.getColor(this, R.color.gridNoLetter) :
                                ContextCompat.getColor(this, R.color.gridLetter));
                temp_textview.setLayoutParams(temp_parameters1);
                temp_layout.addView(temp_textview);
            }

            _LL(R.id.layout_wordgrid).addView(temp_layout);
        }

        LinearLayout.LayoutParams temp_parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The grid spans the middle 70 % of the width. The negative top margin pulls it up over
        // the placeholder so that it starts 24 % of the way down. With realheight 600 this gives
        // -600 + 144 = -456.
        temp_parameters.width = (int) (width*0.7);
        temp_parameters.topMargin = -realheight + (int)(realheight*0.24);
        temp_parameters.leftMargin = (int) (width*0.15);
        temp_parameters.rightMargin = (int) (width*0.15);
        _LL(R.id.layout_wordgrid).setLayoutParams(temp_parameters);


        // ################################################################################
        // ### BUCHTABEN-BUTTONS ERSTELLEN

        _LL(R.id.layout_chargrid).setVisibility((game.turn_ && !ds_.ACTIVE_HISTORY)
                ? View.VISIBLE : View.GONE);
        // No keyboard is built for finished games. As a result, the _B lookups on ids 2000 to 2025
        // further down run only when ACTIVE_HISTORY is false.
        for (int n=0; (n<4) && !ds_.ACTIVE_HISTORY; n++)
        {
            temp_layout = new LinearLayout(this);
            LinearLayout.LayoutParams temp_parameters1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
            temp_layout.setLayoutParams(temp_parameters1);
            temp_layout.setBackgroundColor(0xFF999999);
            temp_layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            // Row 3 holds only five buttons, for i = 0 to 4. The padding separates it from the
            // three full rows of seven above it.
            if (n==3) temp_layout.setPadding(0,20,0,0);

            for (int i=0; i<7; i++)
            {
                if ((n==3) && (i>4)) continue;
                final Button temp_button = new Button(this);
                // The buttons are square with side width/9, for example 120 px on a 1080 px
                // screen.
                temp_button.setLayoutParams(new ViewGroup.LayoutParams(width / 9, width / 9));
                temp_button.setTextSize(20);
                temp_button.setBackgroundResource(R.drawable.button_bg);
                // The ids run from 2000 to 2025. Rows 0 to 2 take CHAR_CONSONANTS_ indices 0 to
                // 20, and row 3 subtracts 21 to get CHAR_VOWELS_ indices 0 to 4. For example, n=3,
                // i=2 gives id 2023 and vowel index 2.
                temp_button.setId(2000 + n*7 + i);
                temp_button.setText(String.valueOf(n==3 ? ds_.CHAR_VOWELS_.charAt(
                        n*7 + i - 21) : ds_.CHAR_CONSONANTS_.charAt(n*7 + i)));
                // The vowel row always starts disabled, and so does any consonant already in the
                // game's values_. Only askForVowelBuy or the all-consonants-used check below can
                // enable vowels.
                if ((n==3) || (ds_.GAMELIST_[ds_.ACTIVE_GAME_].values_.contains(temp_button.getText()))) {
                    temp_button.setEnabled(false);
                    temp_button.setBackgroundColor(0xFF333333);
                }

                temp_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling first stops the timer's onFinish from also sending the "-"
                        // timeout request after this guess.
                        if (timer_!=null&&timer_.running_) timer_.cancel_now();
                        // The request values are game id, letter, solution and wheel result.
                        // tryToAccessGame puts the user id in front of them.
                        tryToAccessGame(new String[]{
                                String.valueOf(ds_.GAMELIST_[ds_.ACTIVE_GAME_].game_id_),
                                (((Button)v).getText()).toString(), "", wheelResult});
                    }
                });
                temp_layout.addView(temp_button);
            }

            _LL(R.id.layout_chargrid).addView(temp_layout);
        }

        if (!ds_.ACTIVE_HISTORY) {
            boolean all_disabled = true;
            // Checks the consonant ids 2000 to 2020. If every one is disabled, the vowels not yet
            // played are unlocked for free, so the player is not left without any letter to
            // choose.
            for (int i = 2000; i < 2021; i++) if (_B(i).isEnabled()) all_disabled = false;
            if (all_disabled)
                for (int i = 2021; i < 2026; i++) {
                    if (!ds_.GAMELIST_[ds_.ACTIVE_GAME_].values_.contains(_B(i).getText())) {
                        _B(i).setEnabled(true);
                        _B(i).setBackgroundResource(R.drawable.button_bg);
                    }
                }
        }


        // ################################################################################
        // ### AKTIONSBAR ANPASSEN UND BELEGEN

        // LÖSUNG VORSCHLAGEN
        if (!ds_.ACTIVE_HISTORY && !temp_unknown_partner) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askForSolution("Lösung", "Bitte Lösung eingeben...");
                }
            };
            _I(R.id.imageViewGameSolve).setOnClickListener(listener);
            _T(R.id.textViewGameSolve).setOnClickListener(listener);
        }
        // Unknown-partner games keep a working surrender listener from the block above but have
        // both surrender controls hidden. Finished games get no listeners at all.
        if (ds_.ACTIVE_HISTORY || temp_unknown_partner)
            _I(R.id.imageViewGameSolve).setVisibility(View.GONE);
        if (ds_.ACTIVE_HISTORY || temp_unknown_partner)
            _T(R.id.textViewGameSolve).setVisibility(View.GONE);

        // AUFGEBEN
        if (!ds_.ACTIVE_HISTORY) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askForSurrender();
                }
            };
            _I(R.id.imageViewGameSurrender).setOnClickListener(listener);
            _T(R.id.textViewGameSurrender).setOnClickListener(listener);
        }

        if (ds_.ACTIVE_HISTORY || temp_unknown_partner)
            _I(R.id.imageViewGameSurrender).setVisibility(View.GONE);
        if (ds_.ACTIVE_HISTORY || temp_unknown_partner)
            _T(R.id.textViewGameSurrender).setVisibility(View.GONE);

        // VOKAL KAUFEN
        _B(R.id.buttonGameBuyVowel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForVowelBuy();
            }
        });
        // Always hidden at first. onRotationFinished shows it only when the game has at least 5
        // points.
        _B(R.id.buttonGameBuyVowel).setVisibility(View.GONE);

        // FREUND HINZUFÜGEN
        _B(R.id.buttonGameAddFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Six or more friends blocks the request. Otherwise the partner id, not the name,
                // is sent from whichever list is active.
                if (ds_.FRIENDS_.length > 5) showAlert("Premium", "Freundesliste voll, mehr mit der Premiumversion");
                else tryToAddFriend((ds_.ACTIVE_HISTORY ?
                        ds_.GAMELIST_HISTORY_[ds_.ACTIVE_GAME_] :
                        ds_.GAMELIST_[ds_.ACTIVE_GAME_]).
                        partner_id_);
            }
        });
        if (ds_.ACTIVE_HISTORY || temp_unknown_partner) _B(R.id.buttonGameAddFriend).setVisibility(View.GONE);

        // ZURÜCK-BUTTON
        _T(R.id.textViewGameBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // ################################################################################
        // ### DREHRAD ANPASSEN UND BELEGEN

        _LL(R.id.linearLayoutWheel).setVisibility((game.turn_ && !ds_.ACTIVE_HISTORY)
                ? View.VISIBLE : View.GONE);
        // The bar starts full at 7000, matching the timer's first argument. onTick then sets it to
        // the time remaining, so it drains as the turn runs out.
        _PB(R.id.progressBarMain).setProgress(7000);

        timer_ = new QRTimer(7000,10) {
            @Override
            public void onFinish() {
                // Expiry sends "-" as the letter and "0" as the wheel result. The server is
                // expected to answer CHAR_TIMEOUT, which processValues turns into a move back to
                // the game list.
                tryToAccessGame(new String[] {String.valueOf(ds_.GAMELIST_[ds_.ACTIVE_GAME_].game_id_), "-", "", "0"});
                running_ = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                _PB(R.id.progressBarMain).setProgress((int)millisUntilFinished);
            }
        };

        WheelLayout wheel_menu = (WheelLayout) findViewById(R.id.main_wheel_layout);
        wheel_menu.setOnItemSelectedListener(new WheelLayout.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, String name) {
                // Called for each sector the wheel passes, so wheelResult ends up holding the
                // sector where the spin stopped.
                wheelResult = name;
                sm_.play(R.raw.tack);
            }
        });

        wheel_menu.setOnRotationFinishedListener(new WheelLayout.OnRotationFinishedListener() {
            @Override
            public void onRotationFinished(View view, String name) {
                // Slides the wheel panel down by its own height over 500 ms. The turn controls are
                // swapped in only when the slide ends.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, _LL(R.id.linearLayoutWheel).getHeight());
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _LL(R.id.linearLayoutWheel).setVisibility(View.GONE);
                        _LL(R.id.linearLayoutTurn).setVisibility(View.VISIBLE);
                        _PB(R.id.progressBarMain).setVisibility(View.VISIBLE);
                        _LL(R.id.bottom_bar).setVisibility(View.GONE);
                        _B(R.id.buttonGameAddFriend).setVisibility(View.GONE);
                        // The vowel purchase is offered only when the game has at least 5 points,
                        // the price stated in askForVowelBuy.
                        _B(R.id.buttonGameBuyVowel).setVisibility(ds_.GAMELIST_[ds_.ACTIVE_GAME_].points_ >= 5 ?
                                View.VISIBLE : View.GONE);
                        // Stops the revolving video and rewinds it. Then the countdown starts, and
                        // running_ is set so that the back key and the guess handlers treat the
                        // turn as active.
                        wallView.stopPlayback();
                        wallView.seekTo(0);
                        timer_.start();
                        timer_.running_ = true;
                    }
                });
                _LL(R.id.linearLayoutWheel).startAnimation(animation);
            }
        });

        wheel_menu.setOnRotationStartedListener(new WheelLayout.OnRotationStartedListener() {
            @Override
            public void onRotationStarted() {
                // Switches the background to the revolving clip while the wheel turns. The
                // onPrepared listener makes it loop.
                wallView.setVideoURI(videoWallRevolvingUri);
                wallView.start();

            }
        });

        // ################################################################################
        // ### GEHE DIREKT IN SPIEL FALLS HISTORISCHES SPIEL

        // SPIEL SCHON FERTIG?
        if (ds_.ACTIVE_HISTORY && !ds_.GAMELIST_HISTORY_[ds_.ACTIVE_GAME_].finished_.equals("0"))
        {
            // GEGNER HAT GEWONNEN
            if (ds_.GAMELIST_HISTORY_[ds_.ACTIVE_GAME_].finished_.equals(ds_.GAMELIST_HISTORY_[ds_.ACTIVE_GAME_].partner_id_))
                finishGame(false,"Spiel verloren!", Activity_GameList.class);
            // SPIELER HAT GEWONNEN
            else finishGame(true,"Spiel gewonnen!", Activity_GameList.class);
        }
        // Set only after the screen is fully built.
        ds_.UPDATE_POSSIBLE_ = true;
    }

    // ################################################################################
    // ### SETUP WALL VIDEOS

    private void setupWallVideo() {
        // Builds the URIs from the package name and raw resource ids, so the videos load from the
        // APK without file access.
        videoWallFlashingUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.flashing);
        videoWallRevolvingUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.revolving);

        wallView = (VideoView) findViewById(R.id.layoutGameBackground);

        // show() is overridden to do nothing. Together with the GONE visibility this keeps
        // playback controls from ever appearing over the background.
        MediaController mediaController = new MediaController(this){
            @Override
            public void show() {
                // DO NOT SHOW CONTROLLER
            }
        };

        mediaController.setVisibility(View.GONE);
        wallView.setMediaController(mediaController);
        videoWallPlaceholder = (ImageView)findViewById(R.id.placeholder);
        wallView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Every prepared clip loops and is placed at 1 ms, a frame that is drawn instead of a
            // black surface. The placeholder image is then removed for good.
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.seekTo(1);
                videoWallPlaceholder.setVisibility(View.GONE);
            }
        });

        // Only prepares the flashing clip. Playback starts later, in updateWordGrid when the word
        // changes.
        wallView.setVideoURI(videoWallFlashingUri);
    }

    // ################################################################################
    // ### HIINUFÜGEN EINES NEUEN SPIELERS ZUR FREUNDESLISTE EINTRAGEN

    private void tryToAddFriend(String value) {
        // When offline, this asks the user and then calls itself again through askToRetryConnect.
        // Otherwise it sends a visible request with the user id and the partner id.
        if (!isNetworkAvailable()) askToRetryConnect(DataSet.mode.ADDFRIEND, value);
        else requestData(DataSet.mode.ADDFRIEND, new String[] {ds_.USER_ID_,value},false);
    }

    // ################################################################################
    // ### ERSTELLEN EINES NEUEN SPIELES VIA PARTNER-NAME

    private void tryToCreateGame(String value) {
        // Used for rematches. The value is a partner name, and a reply in CREATE mode moves to the
        // new game in processValues.
        if (!isNetworkAvailable()) askToRetryConnect(DataSet.mode.CREATE, value);
        else requestData(DataSet.mode.CREATE, new String[] {ds_.USER_ID_,value},false);
    }

    // ################################################################################
    // ### ERNEUTER VERSUCH EINE SPIELLISTE ABZUFRAGEN

    private void tryToRequestGameList() {
        // Reloads the list so that a reply in GAMELIST mode restarts this screen with fresh data.
        if (!isNetworkAvailable()) askToRetryConnect(DataSet.mode.GAMELIST, "");
        else requestData(DataSet.mode.GAMELIST, new String[] {ds_.USER_ID_},false);
    }

    // ################################################################################
    // ### VERSUCH AUF EIN SPIEL ZUZUGREIFEN

    private void tryToAccessGame(String[] values) {
        // Offline, the same values array is kept in the retry dialog and resent unchanged on OK.
        // The array must hold at least four entries.
        if (!isNetworkAvailable()) askToRetryConnect(DataSet.mode.GAME, "", values);
        else requestData(DataSet.mode.GAME,
                new String[] {ds_.USER_ID_,values[0],values[1],values[2],values[3]},false);
    }

    // ################################################################################
    // ### NACHRICHT MIT BUTTON UND NEUER VERSUCH BEI VERBINDUNGSFEHLER

    private void askToRetryConnect(DataSet.mode mode, String value) {
        // Passes null values. Only the GAME case reads them, so this overload suits the other
        // modes only.
        askToRetryConnect(mode,value,null);
    }
    private void askToRetryConnect(DataSet.mode mode, final String value, final String[] values) {
        // Each case offers a dialog whose OK repeats the call that failed. Other modes fall
        // through the switch and show nothing.
        switch (mode) {
            case ADDFRIEND:
                showAlertWithOk("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tryToAddFriend(value);
                            }});
                break;
            case CREATE:
                showAlertWithOk("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tryToCreateGame(value);
                            }});
                break;
            case GAMELIST:
                showAlertWithOk("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tryToRequestGameList();
                            }});
                break;
            case GAME:
                showAlertWithOk("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tryToAccessGame(values);
                            }});
        }
    }

    // ################################################################################
    // ### ZURÜCK-BUTTON WIRD GEDRÜCKT

    @Override
    public void onBackPressed() {
        // Back is ignored while a turn's countdown runs, so the player cannot leave mid-turn.
        if (timer_!=null&&timer_.running_) return;
        // nextInt(10) < 3 is true for 0, 1 or 2, so about 3 in 10 back presses go to the
        // advertising screen instead of the game list.
        switchActivity(new Random().nextInt(10)<3 ?
                Activity_Advertising.class : Activity_GameList.class, ds_);
    }

    // ################################################################################
    // ### NACHFRAGEN NACH LÖSUNGSVORSCHLAG

    public void askForSolution(String title, String message) {
        final EditText input = new EditText(this);

        sm_.playVocal(SoundManager.VOCAL.VSOLVE);

        new AlertDialog.Builder(this)
                .setTitle("Lösung eingeben")
                .setMessage(message)
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty entry sends nothing and leaves the timer running. Otherwise the
                        // countdown is stopped and the trimmed text goes in the solution slot with
                        // an empty letter slot.
                        if (!input.getText().toString().equals("")) {
                            if (timer_!=null&&timer_.running_) timer_.cancel_now();
                            tryToAccessGame(new String[] {
                                    String.valueOf(ds_.GAMELIST_[ds_.ACTIVE_GAME_].game_id_),
                                    "", input.getText().toString().trim(), wheelResult});
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // DO NOTHING
                    }
                }).show();
    }

    // ################################################################################
    // ### NACHFRAGEN NACH SICHER AUFGEBEN

    public void askForSurrender() {
        showAlertWithButtons("Aufgeben", "Das Spiel wirklich aufgeben?",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrender is sent as the letter "_" with wheel result "0". The null
                        // second listener means cancelling only closes the dialog.
                        tryToAccessGame(new String[]{
                                String.valueOf(ds_.GAMELIST_[ds_.ACTIVE_GAME_].game_id_), "_", "", "0"});
                    }}, null);
    }

    // ################################################################################
    // ### NACHFRAGEN NACH VOKAL KAUFEN (FÜR 5 PUNKTE)

    public void askForVowelBuy() {
        showAlertWithButtons("Vokal kaufen?", "Soll für 5 Punkte ein Vokal gekauft werden?",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only re-enables the vowel buttons (ids 2021 to 2025) that are not yet in
                        // values_. The chosen vowel is then sent by that button's own click
                        // listener as a normal letter guess.
                        for (int i=21;i<26;i++) {
                            if (!ds_.GAMELIST_[ds_.ACTIVE_GAME_].values_.contains(_B(i + 2000).getText())) {
                                _B(i + 2000).setEnabled(true);
                                _B(i + 2000).setBackgroundResource(R.drawable.button_bg);
                            }
                        }
                    }}, null);
    }

    // ################################################################################
    // ### NACHFRAGEN NACH NEUER HERRAUSFORDERUNG

    public void askForRechallenge() {
        // Declining the rematch goes straight to the game list without any request.
        showAlertWithButtons("Spiel beendet", "Neu herausfordern?",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The rematch is created by the partner's name, not the partner's id. The
                        // reply has renumbered GAMELIST_, so the name kept from onCreate is used.
                        tryToCreateGame(partner_);
                    }}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switchActivity(Activity_GameList.class, ds_);
                    }});
    }

    // ################################################################################
    // ### VERARBEITUNG DER ERHALTENEN WERTE

    public void processValues(DataSet.mode mode, String[] result, String error, boolean hidden) {
        // ### VERBINDUNGSFEHLER ###
        if (!error.equals("")) {
            // FEHLENDE INTERNETVERBINDUNG
            if (error.equals("NO_CONNECTION") || error.equals("GCM_ERROR")) switchActivity(Activity_Main.class, ds_, "Internetverbindung überprüfen!");
            // ERROR: SPIELER NICHT GEFUNDEN
            else if (error.equals("PARTNER_WRONG")) switchActivity(Activity_NewGame.class, ds_, "Spieler nicht gefunden!");
            // SERVER IN WARTUNG
            else if (error.equals("MAINTENANCE")) switchActivity(Activity_Main.class, ds_, "Server wird im Moment gewartet...");
            // GEGNER HAT SPIEL BEREITS GEWONNEN
            else if (error.equals("ALREADY_LOST")) switchActivity(Activity_Main.class, ds_, "Gegner hat bereits gewonnen...");
            // FATAL ERROR
            else showAlert("","FATAL ERROR: " +error);
        }
        // ### ERFOLG ###
        else {
            // AKTUALISIEREN DER DATENSTRUKTUR
            ds_.createGameList(result[0]);
            ds_.loadFriends(result[3]);
            ds_.loadPlayerDetails(result[2]);

            // INVISIBLE, KEINE MELDUNG
            if (hidden) ds_.UPDATE_REQUESTED_ = false;

            // ERGEBNIS JE NACH MODUS AUSWERTEN
            else switch (mode) {
                // FREUND HINZUGEFÜGT ?
                case ADDFRIEND:
                    // result[1] carries the status string in every mode.
                    if (result[1].equals("OK")) {
                        showAlert("Freundesliste", "Freund hinzugefügt");
                        _B(R.id.buttonGameAddFriend).setVisibility(View.GONE);
                    }
                    break;
                // NEUES SPIEL ERSTELLT
                case CREATE:
                    // In CREATE mode result[4] (qr_game) is read as the new game id. If no game
                    // matches, ACTIVE_GAME_ stays unchanged.
                    for (int i=0; i<ds_.GAMELIST_MAXINDEX_;i++) if (ds_.GAMELIST_[i].game_id_ == Integer.parseInt(result[4])) {
                        ds_.ACTIVE_GAME_ = i;
                    }
                    // Restarts this activity so that onCreate rebuilds the grid and keyboard for
                    // the newly selected game.
                    switchActivity(Activity_Game.class, ds_);  // AKTUALISIEREN AKTIVIEREN
                    break;
                // AKTUALISIEREN AKTIVIEREN
                case GAMELIST: switchActivity(Activity_Game.class, ds_);   break;
                // SPIEL-AKTION
                case GAME:
                    // KEIN OK
                    if (!result[1].equals("OK")) {
                        // AUFGEGEBEN
                        if (result[1].equals("SURRENDERED")) {
                            finishGame(false, "Spiel aufgegeben!", Activity_GameList.class);
                            return;
                        }
                        // LÖSUNGSVORSCHLAG RICHTIG
                        else if (result[1].equals("SOLUTION_OK")) {
                            finishGame(true, "Spiel gewonnen!", Activity_GameList.class);
                            return;
                        }
                        // LÖSUNGSVORSCHLAG FALSCH
                        else if (result[1].equals("SOLUTION_WRONG")) {
                            finishGame(false, "Lösung falsch!", Activity_GameList.class);
                            return;
                        }
                        // BUCHSTABE RICHTIG
                        else if (result[1].equals("CHAR_OK")) showLongToast("Buchstabe war richtig!");
                        // BUCHSTABE KOMMT NICHT VOR
                        else if (result[1].equals("CHAR_NOT_PRESENT")) {
                            showLongToast("Buchstabe kommt nicht vor!");
                            sm_.playVocal(SoundManager.VOCAL.VWRONGCHAR);
                        }
                        // BUCHSTABE WAR BEREITS DA
                        else if (result[1].equals("CHAR_DOUBLE")) {
                            showLongToast("Buchstabe war falsch!");
                            sm_.playVocal(SoundManager.VOCAL.VWRONGCHAR);
                        }
                        // SPIELER GEFUNDEN
                        else if (result[1].equals("PARTNER_OK")) showToast("Spieler gefunden!");
                        // SPIELER NICHT GEFUNDEN
                        else if (result[1].equals("PARTNER_WRONG")) {
                            // The index is reset to -1 before leaving, so no later code uses this
                            // screen's game index.
                            ds_.ACTIVE_GAME_ = -1;
                            switchActivity(Activity_Main.class, ds_, "Spieler unbekannt!");
                            return;
                        }
                        // TIMEOUT
                        else if (result[1].equals("CHAR_TIMEOUT")) {
                            switchActivity(Activity_GameList.class, ds_, "Zeit abgelaufen, Gegner ist an der Reihe!");
                            return;
                        }
                    }
                    // SPIELDATEN AKTUALISIEREN
                    _T(R.id.textViewGameAccount).setText("Konto: " + String.valueOf(ds_.GAMELIST_[ds_.ACTIVE_GAME_].points_));
                    _B(R.id.buttonGameBuyVowel).setVisibility(View.GONE);
                    _LL(R.id.linearLayoutWheel).setVisibility(View.GONE);
                    _LL(R.id.linearLayoutTurn).setVisibility(View.GONE);
                    _PB(R.id.progressBarMain).setVisibility(View.GONE);
                    _T(R.id.textViewGameSolve).setEnabled(true);
                    _T(R.id.textViewGameSolve).setTextColor(Color.WHITE);
                    _T(R.id.textViewGameSurrender).setEnabled(true);
                    _T(R.id.textViewGameSurrender).setTextColor(Color.WHITE);
                    updateWordGrid();
                    break;
                default: break;
            }
        }
    }

    private void updateWordGrid() {
        // Read after processValues has reloaded GAMELIST_, so this is the server's current state
        // of the word.
        final String new_solution = ds_.GAMELIST_[ds_.ACTIVE_GAME_].word_;
        // VIDEO
        if (!new_solution.equals(old_word_)) {
            wallView.setVideoURI(videoWallFlashingUri);
            wallView.start();
        }
        // WORT AKTUALISIEREN
        int revealedLetters = 0;
        for (int i=0;i<new_solution.length(); i++)
        {
            // Each changed position gets its own timer, delayed by its order times 1000 ms. For
            // example, old "H_LL_" and new "HALLO" differ at positions 1 and 4, which light up
            // after 0 ms and 1000 ms.
            if (!new_solution.substring(i,i+1).equals(old_word_.substring(i,i+1)))
            {
                final int position = i;
                final int order = revealedLetters;
                new CountDownTimer(revealedLetters*1000, revealedLetters*1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        sm_.play(R.raw.ping);
                        // The applause plays once, with the first revealed letter. Every revealed
                        // letter gets the ping.
                        if (order == 0) sm_.play(R.raw.applause);
                        // Only the background is highlighted here. The letter text itself is
                        // written by the final timer after all highlights.
                        _T(position + 1000).setBackgroundColor(ContextCompat.getColor(Activity_Game.this, R.color.gridLetterHighlight));
                    }
                }.start();
                revealedLetters++;
            }
        }
        // Fires revealedLetters*1000 ms after the call, once the last highlight is due, or at once
        // if nothing changed. It writes the new letters into cells position + 1000.
        new CountDownTimer(revealedLetters*1000, revealedLetters*1000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                for (int i=0;i<new_solution.length(); i++) {
                    if (!new_solution.substring(i,i+1).equals(old_word_.substring(i,i+1))) {
                        // WORT AKTUALISIEREN
                        _T(i + 1000).setText(new_solution.substring(i, i + 1));
                    }
                }
                // old_word_ is updated only at the end. Until then, the loop above still compares
                // against the previous word.
                old_word_ = new_solution;
                // Stops and rewinds the background video 3 s after the letters appear. The rewind
                // to 1 ms matches the frame used in onPrepared.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (wallView!=null) {
                            wallView.stopPlayback();
                            wallView.seekTo(1);
                        }
                    }
                },3000);
            }
        }.start();
    }

    // ################################################################################
    // ### ERSTELLEN DER VERBINDUNG, UM DIE INFOS ZU HOLEN

    public void requestData(DataSet.mode mode, String[] params, boolean hidden) {
        // Each call replaces cm_ and shows a new progress dialog. This activity is passed as the
        // ConnectionManager.ProcessValues that receives the reply.
        cm_ = new ConnectionManager(mode, params, new ProgressDialog(this),
                Activity_Game.this, ds_.REGISTERED_, getApplicationContext(), ds_.VERSION, hidden);
    }

    // ################################################################################
    // ### SPIEL BEENDEN

    public void finishGame(boolean successful, String message, final Class next_activity) {
        // Makes the next onCreate of this screen request a fresh game list.
        ds_.UPDATE_REQUESTED_ = true;

        // ANPASSUNGEN AN GUI
        _LL(R.id.linearLayoutTurn).setVisibility(View.GONE);
        _LL(R.id.linearLayoutWheel).setVisibility(View.GONE);
        _LL(R.id.linearLayoutEpilogue).setVisibility(View.VISIBLE);
        _B(R.id.buttonGameBuyVowel).setVisibility(View.GONE);
        _PB(R.id.progressBarMain).setVisibility(View.GONE);
        _T(R.id.textViewGameEpilogue).setText(message);
        // The quit button is the only way forward once the game has ended, since the listeners of
        // the other controls are removed below.
        _B(R.id.buttonGameQuit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A game that ended on this screen offers a rematch; one opened finished does not.
                if (ds_.ACTIVE_HISTORY) switchActivity(next_activity, ds_);
                else askForRechallenge();
            }
        });
        _B(R.id.buttonGameBuyVowel).setOnClickListener(null);
        _T(R.id.textViewGameSolve).setOnClickListener(null);
        _I(R.id.imageViewGameSolve).setOnClickListener(null);
        _T(R.id.textViewGameSurrender).setOnClickListener(null);
        _I(R.id.imageViewGameSurrender).setOnClickListener(null);
        // The add-friend listener is kept for finished games opened from the history.
        if (!ds_.ACTIVE_HISTORY) _B(R.id.buttonGameAddFriend).setOnClickListener(null);

        // FEUERWERK IM HINTERGRUND
        if (successful && !ds_.ACTIVE_HISTORY) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    Random generator = new Random();
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // Ten bursts at random on-screen points, one every 500 ms, so the last one
                    // starts 4.5 s after the first.
                    runFireworks(generator.nextInt(displaymetrics.widthPixels), generator.nextInt(displaymetrics.heightPixels));
                }
            };
            Handler h = new Handler();
            for (int i=0; i<10; i++) h.postDelayed(run, i*500);
            sm_.play(R.raw.fireworks);
            sm_.playVocal(SoundManager.VOCAL.VWON);
        }
    }

    /**
     * The colour comes from the parity of x, so odd x gives pink and even x gives white.
     */
    public void runFireworks(int xcoordinate, int ycoordinate) {
        // Up to 100 particles live for 800 ms each. emit fires 100 particles per second for 200 ms
        // at the given point.
        ParticleSystem ps = new ParticleSystem(Activity_Game.this, 100,
                getResources().getDrawable((xcoordinate % 2 == 1) ? R.drawable.star_pink : R.drawable.star_white), 800);
        // The randomised scale, speed and spin, and the accelerating fade over the last 50 ms,
        // make each burst look different.
        ps.setScaleRange(0.7f, 1.8f);
        ps.setSpeedRange(0.05f, 0.15f);
        ps.setRotationSpeedRange(90, 180);
        ps.setFadeOut(50, new AccelerateInterpolator());
        ps.emit(xcoordinate, ycoordinate, 100, 200);
    }

}
