/*
 * Builds the game list screen at runtime from ds_ as three bordered sections: games where it is
 * the user's turn, games waiting for the opponent, and finished games. Each section holds one
 * button per game, or a placeholder text when it is empty. Button IDs encode the list index
 * (1000+n for open games, 1500+n for finished ones), and the click handlers decode them into
 * ds_.ACTIVE_GAME_ before opening Activity_Game. When ds_.UPDATE_REQUESTED_ is set, onCreate ends
 * by requesting a fresh list through ConnectionManager. processValues loads the reply into ds_,
 * clears the flag and restarts this activity so the screen is rebuilt from the new data.
 */
package com.dalderex.dalderex.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.objects.QRActivity;
import com.dalderex.dalderex.objects.QRButton;
import com.dalderex.dalderex.objects.QRTextView;

public class Activity_GameList extends QRActivity implements ConnectionManager.ProcessValues {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamelist);
		// ds_ carries this mode along, since it is passed on every switchActivity call here.
		ds_.MODE_ = DataSet.mode.GAMELIST;
        _T(R.id.textViewGamelistBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
        
        // Opening the list cancels every notification this app has posted.
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        
        // First section, for games where it is the user's turn: full width, height wrapping its
        // content, with 40 px side margins and a 15 px bottom margin given in raw pixels, unlike
        // the dp-based button heights.
        LinearLayout linearLayoutContainer = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(40, 0, 40, 15);
        linearLayoutContainer.setLayoutParams(params);
        linearLayoutContainer.setBackgroundResource(R.drawable.layout_border);
        linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
        linearLayoutContainer.setGravity(Gravity.CENTER);
        _LL(R.id.linearLayoutGamelist).addView(linearLayoutContainer);
        
        QRTextView header = new QRTextView(this);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        header.setGravity(Gravity.CENTER);
        header.setTextSize(24);
        header.setText("An der Reihe");
        linearLayoutContainer.addView(header);
        // Set once any button is added, so the placeholder appears only for an empty section.
        boolean found = false;
        // Scans GAMELIST_ from 0 to GAMELIST_MAXINDEX_-1. Entries with turn_ set go here and the
        // rest go to the second section, so each open game appears in exactly one of the two.
        for (int n=0; n<ds_.GAMELIST_MAXINDEX_; n++)
        {
        	if (ds_.GAMELIST_[n].turn_)
        	{
        		// addListButton sets the ID to n+1000, so index 3 gets ID 1003.
        		QRButton button = addListButton(n, trimPlayerName(ds_.USER_NAME_) + " vs. " + trimPlayerName(ds_.GAMELIST_[n].partner_));
        		// The user's avatar goes on the left and the partner's on the right, both scaled
        		// to 38 dp.
        		button.setCompoundDrawablesWithIntrinsicBounds(getAvatar(ds_.USER_AVATAR_, dp2px(38)), null, getAvatar(ds_.GAMELIST_[n].partner_avatar_, dp2px(38)), null);
                button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ds_.ACTIVE_HISTORY = false;
						// The loop variable n changes after this listener is created, so Java
						// cannot capture it; the index is read back from the view ID instead, e.g.
						// 1003 - 1000 = 3.
						ds_.ACTIVE_GAME_ = v.getId() - 1000;
						switchActivity(Activity_Game.class, ds_);
					}});
        		linearLayoutContainer.addView(button);
        		found = true;
        	}
        }
        if (!found)
        {
        	QRTextView noGames = new QRTextView(this);
        	noGames.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        	noGames.setGravity(Gravity.CENTER);
        	noGames.setTextSize(20);
        	noGames.setText("Keine offenen Spiele");
        	linearLayoutContainer.addView(noGames);
        }
        
        // Second section, for games waiting on the opponent, with the same layout as the first.
        linearLayoutContainer = new LinearLayout(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(40, 0, 40, 15);
        linearLayoutContainer.setLayoutParams(params);
        linearLayoutContainer.setBackgroundResource(R.drawable.layout_border);
        linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
        linearLayoutContainer.setGravity(Gravity.CENTER);
        _LL(R.id.linearLayoutGamelist).addView(linearLayoutContainer);
        
        header = new QRTextView(this);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        header.setGravity(Gravity.CENTER);
        header.setTextSize(24);
        header.setText("Warte auf Gegner");
        linearLayoutContainer.addView(header);
        // Reset so the placeholder check covers only this section.
        found = false;
        for (int n=0; n<ds_.GAMELIST_MAXINDEX_; n++)
        {
        	if (!ds_.GAMELIST_[n].turn_)
        	{
        		QRButton button = addListButton(n, trimPlayerName(ds_.USER_NAME_) + " vs. " + trimPlayerName(ds_.GAMELIST_[n].partner_));
        		button.setCompoundDrawablesWithIntrinsicBounds(getAvatar(ds_.USER_AVATAR_, dp2px(38)), null, getAvatar(ds_.GAMELIST_[n].partner_avatar_, dp2px(38)), null);
                button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ds_.ACTIVE_HISTORY = false;
						ds_.ACTIVE_GAME_ = v.getId() - 1000;
						switchActivity(Activity_Game.class, ds_);
					}});
        		linearLayoutContainer.addView(button);
        		found = true;
        	}
        }
        if (!found)
        {
        	QRTextView noGames = new QRTextView(this);
        	noGames.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        	noGames.setGravity(Gravity.CENTER);
        	noGames.setTextSize(20);
        	noGames.setText("Keine offenen Spiele");
        	linearLayoutContainer.addView(noGames);
        }
        
        // Third section, for finished games; its 50 px bottom margin leaves more space after the
        // last section than the 15 px used above.
        linearLayoutContainer = new LinearLayout(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(40, 0, 40, 50);
        linearLayoutContainer.setLayoutParams(params);
        linearLayoutContainer.setBackgroundResource(R.drawable.layout_border);
        linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
        linearLayoutContainer.setGravity(Gravity.CENTER);
        _LL(R.id.linearLayoutGamelist).addView(linearLayoutContainer);
        
        header = new QRTextView(this);
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        header.setGravity(Gravity.CENTER);
        header.setTextSize(24);
        header.setText("Beendet");
        linearLayoutContainer.addView(header);
        // Finished games pass n+500 to addListButton, giving IDs of n+1500 (index 2 becomes 1502).
        // These stay apart from open-game IDs while there are fewer than 500 open games.
        for (int n=0; n<ds_.GAMELIST_HISTORY_MAXINDEX_; n++)
        {
    		QRButton button = addListButton(n+500, trimPlayerName(ds_.USER_NAME_) + " vs. " + trimPlayerName(ds_.GAMELIST_HISTORY_[n].partner_));
    		// True when finished_ equals the partner's id. getAvatar then gets true for the user's
    		// avatar and false for the partner's, or the reverse, so exactly one of the two
    		// carries the flag.
    		boolean player_crossed = ds_.GAMELIST_HISTORY_[n].partner_id_.equals(ds_.GAMELIST_HISTORY_[n].finished_);
    		button.setCompoundDrawablesWithIntrinsicBounds(getAvatar(ds_.USER_AVATAR_, dp2px(38), player_crossed), null, getAvatar(ds_.GAMELIST_HISTORY_[n].partner_avatar_, dp2px(38), !player_crossed), null);
            button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ds_.ACTIVE_HISTORY = true;
					// Subtracts both offsets at once: 1502 - 1500 = 2.
					ds_.ACTIVE_GAME_ = v.getId() - 1500;
					switchActivity(Activity_Game.class, ds_);
				}});
    		linearLayoutContainer.addView(button);
        }
        // Every history entry gets a button, so emptiness is judged from the count directly rather
        // than from a found flag.
        if (ds_.GAMELIST_HISTORY_MAXINDEX_ == 0)
        {
	        QRTextView noGames = new QRTextView(this);
	    	noGames.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
	    	noGames.setGravity(Gravity.CENTER);
	    	noGames.setTextSize(20);
	    	noGames.setText("Keine beendeten Spiele");
	    	linearLayoutContainer.addView(noGames);
        }
        
        // The list is built from the cached data first; a successful reply then restarts this
        // activity with the refreshed data.
        if (ds_.UPDATE_REQUESTED_) tryToRequestGameList();
	}
	
	/**
	 * Checks connectivity before sending a GAMELIST request whose only content is the user id, not
	 * hidden.
	 */
	private void tryToRequestGameList() {
		if (!isNetworkAvailable()) askToRetryConnect();
		else requestData(DataSet.mode.GAMELIST, new String[]{ ds_.USER_ID_ }, false);
	}

	/**
	 * The retry button calls tryToRequestGameList again, which reopens this dialog while still
	 * offline; the other button returns to the main screen.
	 */
	private void askToRetryConnect()
	{
		showAlertWithButtons("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				tryToRequestGameList();
			}}, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				switchActivity(Activity_Main.class, ds_);
			}});
	}


	@Override
    public void onBackPressed() {
   		switchActivity(Activity_Main.class, ds_);
    }

	@Override
	public void requestData(DataSet.mode m, String[] content, boolean hidden) {
		// Each request creates a new ConnectionManager stored in cm_, with this activity as
		// callback so that processValues receives the reply. It also gets a fresh progress dialog,
		// the registration state and the app version.
		cm_ = new ConnectionManager(m, content, new ProgressDialog(this), this, ds_.REGISTERED_, getApplicationContext(), ds_.VERSION, hidden);
	}

	/**
	 * Returns a full-width, 38 dp high button with a 15 px bottom margin, without adding it to any
	 * layout. Its ID is n+1000, so callers add their own offset to n beforehand.
	 */
	public QRButton addListButton(int n, String text)
	{
        QRButton button = new QRButton(this);                		
		button.setId(n + 1000);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(38), 1f);
		layoutParam.setMargins(0, 0, 0, 15);
		button.setLayoutParams(layoutParam);
		button.setBackgroundResource(R.drawable.button_smooth_orange_light);
		button.setTextColor(Color.WHITE);
		button.setTextSize(16);
		button.setText(text);
		return button;
	}
	
	@Override
	public void processValues(DataSet.mode mode, String[] vals, String err, boolean hidden)
	{
		// A non-empty err means failure. Connection and GCM errors offer a retry, maintenance
		// returns to the main screen with a message, and any other code is shown as a fatal error.
		if (!err.equals(""))
		{
			if (err.equals("NO_CONNECTION") || err.equals("GCM_ERROR")) askToRetryConnect();
			else if (err.equals("MAINTENANCE")) switchActivity(Activity_Main.class, ds_, "Server wird im Moment gewartet...");
			else showAlert("", "FATAL ERROR: " + err);
		}
		else
		{
			// On success, vals[0] holds the game list, vals[2] the player details and vals[3] the
			// friends; vals[1] is not read.
			ds_.createGameList(vals[0]);
			ds_.loadPlayerDetails(vals[2]);
			ds_.loadFriends(vals[3]);
			// Cleared before restarting, because the new instance's onCreate would otherwise
			// request again and restart in a loop.
			ds_.UPDATE_REQUESTED_ = false;
			switchActivity(Activity_GameList.class, ds_);
		}
	}
}
