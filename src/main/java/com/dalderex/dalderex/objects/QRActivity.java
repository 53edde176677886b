/*
 * Shared base for the app's screens: each subclass gets view lookup shortcuts, dialog and toast
 * helpers, avatar compositing, a network check and a common lifecycle. onCreate restores the
 * DataSet that switchActivity wrote as JSON into the next screen's intent, so screen changes pass
 * state forward through ds_. The lifecycle callbacks keep is_suspended_ in step with whether the
 * screen is in the foreground. The inner Receiver reads it to choose between a toast plus screen
 * reload and a system notification. Returning from the background marks ds_ for an update, as does
 * any push addressed to the current user.
 */
package com.dalderex.dalderex.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.activities.Activity_Game;
import com.dalderex.dalderex.activities.Activity_GameList;
import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.managers.PreferenceStorageManager;

import java.util.Random;

/*
 * In dieser Klasse sind wichtige Methoden und Funktionen fuer alle von Activity (android.app.Activity) erbenden Klassen
 * zusammengefasst
 */
public abstract class QRActivity extends Activity {
	
	
	/**
	 * Variables
	 */
	public DataSet ds_;						// zu ueberreichendes DataSet-Objekt
	/**
	 * Set true by onPause and cleared by onResume; the Receiver reads it to pick an in-app
	 * reaction or a system notification.
	 */
	public boolean is_suspended_ = false;	// auf true, wenn App im Hintergrund
	/**
	 * Created in onCreate; the Receiver reads the stored notification setting through it.
	 */
	private PreferenceStorageManager psm_;	// fuer gespeicherte Benutzereinstellungen
	public ConnectionManager cm_;			// fuer Serveranfragen
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears pushes while this
	 * screen exists.
	 */
	public Receiver receiver_;				// zum Empfangen von Push-Nachrichten
	
	
	/**
	 * Subclasses implement fetching data for the given mode; nothing in this class calls it.
	 */
	abstract public void requestData(DataSet.mode _request, String[] _options, boolean _hidden);

	
	/*
	 * Macht Code uebersichtlicher.
	 */
	public EditText _E(int _id) { return (EditText) findViewById(_id); }
	/**
	 * These shortcuts cast findViewById's result: an id belonging to another view type throws
	 * ClassCastException, and an id absent from the layout yields null.
	 */
	public TextView _T(int _id) { return (TextView) findViewById(_id); }
	public Button _B(int _id) { return (Button) findViewById(_id); }
	public ListView _L(int _id) { return (ListView) findViewById(_id); }
	public LinearLayout _LL(int _id) { return (LinearLayout) findViewById(_id); }
	public RelativeLayout _RL(int _id) { return (RelativeLayout) findViewById(_id); }
	public Spinner _S(int _id) { return (Spinner) findViewById(_id); }
	public ImageView _I(int _id) { return (ImageView) findViewById(_id); }
	public ProgressBar _PB(int _id) { return (ProgressBar) findViewById(_id); }
	public CheckBox _C(int _id) { return (CheckBox) findViewById(_id); }
	
	
	/*
	 * Macht einen kurzen Zeitungsballon.
	 */
	@SuppressWarnings("unused")
	public void showToast(String _message) { Toast.makeText(this, _message, Toast.LENGTH_SHORT).show(); }
	
	
	/*
	 * Macht einen langen Zeitungsballon.
	 */
	public void showLongToast(String _message) { Toast.makeText(this, _message, Toast.LENGTH_LONG).show(); }
	
	
	/*
	 * Macht ein Popup, bei dem du nur OK druecken kannst
	 */
	public void showAlert(String _title, String _message) {
		// The OK listener is empty because the dialog dismisses itself when a button is pressed.
		new AlertDialog.Builder(this)
			    .setTitle(_title)
			    .setMessage(_message)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { }
			     })
			    .show();
	}
	
	
	/*
	 * Popup mit eigener OK-Aktion
	 */
	public void showAlertWithOk(String _title, String _message, DialogInterface.OnClickListener _ok) {
		// Passing null for cancel still shows a Cancel button, which only closes the dialog.
		showAlertWithButtons(_title, _message, _ok, null);
	}

	
	/*
	 * genauso wie oben, aber mit zusaetzlicher Cancel-Option.
	 */
	public void showAlertWithButtons(String _title, String _message, DialogInterface.OnClickListener _ok, DialogInterface.OnClickListener _cancel) {
		// Null listeners are swapped for empty ones, so both buttons always appear and just
		// dismiss the dialog unless a listener is supplied.
		new AlertDialog.Builder(this)
		    .setTitle(_title)
		    .setMessage(_message)
		    .setPositiveButton(android.R.string.ok, _ok != null ? _ok : new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { }
		    })
		    .setNegativeButton(android.R.string.cancel, _cancel != null ? _cancel : new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {}
		    })
		    .show();
	}
	
	
	/*
	 * rechnet dp in px um
	 */
	public int dp2px(int _dp) { return (int)(_dp * getResources().getDisplayMetrics().density+0.5f); }
	
	
	/*
	 * Gemeinsame Initialisierung aller Activities
	 */
	@Override
	protected void onCreate(Bundle _saved_instance_state) {
        // Window features must be requested before any content view is set, so these run first,
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        psm_ = new PreferenceStorageManager();
		
		Gson gson = new Gson();
		// The extra is JSON written by switchActivity; without it ds_ keeps its current value,
		// which is null on a fresh instance.
		String data = getIntent().getStringExtra("data");
		if(data != null) ds_ = gson.fromJson(data , DataSet.class);
		
		receiver_ = new Receiver();
		// The permission argument restricts delivery to broadcasters that hold it.
		registerReceiver(receiver_, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"),
				"com.google.android.c2dm.permission.SEND", null);
		
		String error = getIntent().getStringExtra("error");
		// switchActivity always sets an error extra, empty when none was given, so only a
		// non-empty text opens the alert.
		if(error != null && !error.equals("")) showAlert("Achtung", error);
		
		super.onCreate(_saved_instance_state);
	}
	
	
	
	@Override
	public void onPause() {
		is_suspended_ = true;
		super.onPause();
	}
	
	
	@Override
	public void onResume() {
		// Notifications entfernen
		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, including those the Receiver posts while
		// the screen is suspended.
		mNotificationManager.cancelAll();
		
		// Only a resume that follows onPause flags ds_ for an update; the first resume after
		// onCreate does not, since is_suspended_ starts false.
		if(is_suspended_) {
			is_suspended_ = false;
			// aktualisieren bei Rueckkehr aus dem Hintergrund
			ds_.UPDATE_REQUESTED_ = true;
		}
		
		super.onResume();
	}
	
	
	@Override
	public void onDestroy() {
		// Exceptions, such as the receiver not being registered, are swallowed so destruction
		// always reaches super.onDestroy.
		try { unregisterReceiver(receiver_); } catch(Exception e) { }
		super.onDestroy();
	}

	
	/*
	 * Erzeugt das menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	/*
	 * Erlaubt in jeder Ableitung von dieser Klasse keine andere Orientierung als "Portrait".
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Requested again after every configuration change, which keeps each subclass screen in
		// portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
	/*
	 * Trimmt einen zu langen Spielernamen.
	 */
	public String trimPlayerName(String _name) {
		String parsed = _name;
		try {
			// Names over ten characters keep the first ten plus an ellipsis: "Maximilian_X" (12)
			// becomes "Maximilian...", while "Maximilian" (10) is returned unchanged. A null name
			// throws inside the try, and null is returned.
			if(_name.length() > 10) parsed = _name.substring(0, 10) + "...";
			else					parsed = _name;
		} catch(Exception e) { }
		return parsed;
	}
	
	
	/*
	 * Versteckt die Tastatur.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The decor view's window token lets this close the keyboard whichever view currently has
		// focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	
	/*
	 * Erzeugt das Avatar-Bild
	 */
	public Drawable getAvatar(String _id, int _height) { return getAvatar(_id, _height, false); }
	
	
	/*
	 * siehe oben
	 */
	public Drawable getAvatar(String _id, int _height, boolean _crossed) {
		// Basisdaten
		int p_width 	= 330;
		// All avatar layers are drawn for a 330 by 450 base; the canvas scale maps that onto the
		// requested size.
		int p_height 	= 450;
		// Skalierung auf zu bestimmende Breite
		int width = (int) (p_width / (float) p_height * _height);
		int height = _height;
		Bitmap bitmap_source = null;
		Bitmap bitmap_final = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap_final);
		canvas.scale(width / (float) p_width, height / (float) p_height);
		
		// Id "1" draws a single placeholder image, and any failure here is shown to the user as an
		// alert.
		if(_id.equals("1")) { // zufaelliger, unbekannter Spieler
			try {
			bitmap_source = BitmapFactory.decodeResource(getResources(),
					getResources().getIdentifier("avatar_unknown",
							"drawable", getPackageName()));
			canvas.drawBitmap(bitmap_source, 0, 0, null);
			} catch(Exception e) { showAlert("", e.toString()); }
		} else {
			// alle Bestandteile zusammensetzen
			try {
				// Kopf
				bitmap_source = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("avatar_head_"
								+ _id.substring(0, 3),"drawable", getPackageName()));
				// Other ids are read as four three-character codes, one for each layer: characters
				// 0-2 head, 3-5 eyes, 6-8 hair and 9-11 mouth. The layers are drawn in that order,
				// so id "001002003004" uses avatar_head_001 through avatar_mouth_004.
				canvas.drawBitmap(bitmap_source, 0, 0, null);
				// Augen
				bitmap_source = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("avatar_eyes_"
								+ _id.substring(3, 6),"drawable", getPackageName()));
				canvas.drawBitmap(bitmap_source, 0, 0, null);
				// Haare
				bitmap_source = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("avatar_hair_"
								+ _id.substring(6, 9),"drawable", getPackageName()));
				canvas.drawBitmap(bitmap_source, 0, 0, null);
				// Mund
				bitmap_source = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("avatar_mouth_"
								+ _id.substring(9, 12),"drawable", getPackageName()));
				canvas.drawBitmap(bitmap_source, 0, 0, null);
				// The optional overlay is picked at random from avatar_looser_000 to
				// avatar_looser_004, so repeated calls can differ.
				if(_crossed) {
					// drueberlegen - Optional
					bitmap_source = BitmapFactory.decodeResource(getResources(),
							getResources().getIdentifier("avatar_looser_00" + String.valueOf(new Random().nextInt(5)),"drawable", getPackageName()));
					canvas.drawBitmap(bitmap_source, 0, 0, null);
				}
			} catch(Exception e) { }
		}
		// Any exception in the layered branch, such as from an id shorter than twelve characters,
		// ends drawing there. The bitmap is still returned with only the layers drawn so far.
		return new BitmapDrawable(getResources(), bitmap_final);
	}
	
	
	/*
	 * Prueft, ob eine Netzwerkverbindung besteht.
	 */
	public boolean isNetworkAvailable() {
		// Starts false so that an exception while querying connectivity reports offline.
		boolean isonline = false;
		try {
		    ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netinfo = conman.getActiveNetworkInfo();
		    if(netinfo == null || !netinfo.isConnected()) isonline = false;
		    else isonline = true;
		} catch(Exception e) { }
		return isonline;
	}
	
	
	/*
	 * Wechselt zur gewuenschten Activity.
	 */
	public void switchActivity(@SuppressWarnings("rawtypes") Class _next, Object _data) {
		// Passes an empty error, which the next screen's onCreate ignores.
		switchActivity(_next, _data, "");
	}
	
	
	/*
	 * Multi-Purpose, mit Fehlermeldung.
	 */
    public void switchActivity(@SuppressWarnings("rawtypes") Class _next, Object _data, String _error) {
    	// Neue Activity
        Intent intent = new Intent(this, _next);
        // Vorherige Activities schliessen
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // ggf. Daten uebergeben
        Gson gson = new Gson();
        // The new screen's onCreate parses the "data" extra back as a DataSet. Because the flags
        // clear the task and this screen finishes, the new screen is left alone on the back stack.
        String target = gson.toJson(_data);
        intent.putExtra("data", target);
        intent.putExtra("error", _error);
        
        // Activity stellt sich vor
        startActivity(intent);
        
		// Ueberleitungsgrafik
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
     // Alte Activity tilgt sich
        finish();
    }
    
    
    /*
     * Empfaengt eingehende Push-Nachrichten
     */
    public class Receiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pushes whose "player" extra differs from this user's id are ignored entirely.
			if(ds_.USER_ID_.equals(intent.getExtras().getString("player"))) {
				ds_.UPDATE_REQUESTED_ = true;
				
				String message = "Gegner hat gespielt!";
				// The "option" extra must be present, because equals is called on it.
				String option = intent.getExtras().getString("option");
				boolean activegame = true;
				// SUR, LST and SLV mark the game as over, and ACT only changes the text. Any other
				// code keeps the default message and counts as an ongoing game.
				if(option.equals("SUR")) {
					message = "Gegner hat aufgegeben!";
					activegame = false;
				} else if(option.equals("LST")) {
					message = "Gegner hat gewonnen!";
					activegame = false;
				} else if(option.equals("SLV")) {
					message = "Gegner hat richtig gelöst!";
					activegame = false;
				} else if(option.equals("ACT")) {
					message = "Gegner wurde zugewiesen!";	
				}
				
				// Notifications anzeigen
				if(!is_suspended_) {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
												
					// Reloads the screen matching the current mode so it shows fresh data;
					// switchActivity also finishes this screen. Other modes keep the current
					// screen after the toast.
					if(ds_.MODE_ == DataSet.mode.MENU)
						switchActivity(Activity_Main.class, ds_);
					else if(ds_.MODE_ == DataSet.mode.GAMELIST)
						switchActivity(Activity_GameList.class, ds_);
					else if(ds_.MODE_ == DataSet.mode.GAME) {
						if(!activegame)
							// wenn Spiel beendet, zurueck zur Uebersicht
							switchActivity(Activity_GameList.class, ds_);
						else
							// Spiel neu laden
							switchActivity(Activity_Game.class, ds_);
					}
				}
				
				// Hintergrundpush
				if(is_suspended_) {
					// Tapping the notification opens the app.
					if(!psm_.getUserNotifications(context).equals("false")) {
						// Reached when the stored notification setting is anything but the text
						// "false". Creating the same channel id again on each push does not
						// duplicate it.
						NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.createNotificationChannel(new NotificationChannel("push", "Spielzüge", NotificationManager.IMPORTANCE_DEFAULT));
						Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
						// The fixed id 1 makes each new push replace the previous notification
						// instead of stacking; onResume clears it when the app returns.
						manager.notify(1, new Notification.Builder(context, "push")
								.setSmallIcon(R.drawable.star_white)
								.setContentTitle("DaldeRex")
								.setContentText(message)
								.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
								.setAutoCancel(true)
								.build());
					}
				}
					
			}
		}
		
	}
	
}
