/*
 * Runs the login and registration screen. onCreate first checks Google Play Services; if they are
 * missing, a dialog ends the process. A spinner switches between login (position 0) and register
 * (position 1), toggling the email row and the forgot-password button and setting ds_.MODE_LOGIN_.
 * The login button validates the input and sends a LOGIN request through ConnectionManager.
 * processValues maps server error codes to alerts; on AUTH_OK it loads the reply into ds_, stores
 * name, token and id in preferences, and opens the main screen.
 */
package com.dalderex.dalderex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.managers.ConnectionManager;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;

public class Activity_Login extends QRActivity implements ConnectionManager.ProcessValues {
	
	private PreferenceStorageManager psm_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// checkPlayServices may already have shown its own error dialog. The OK button here ends
		// the process, while onCreate goes on to set up the listeners.
		if (!checkPlayServices()) new AlertDialog.Builder(this).setMessage("Google Play Services fehlen!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}}).show();
		
		psm_ = new PreferenceStorageManager();

		_B(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is trimmed in the field itself, so the length check and the later
				// request both use the trimmed text; the password is not trimmed. The checks run
				// in order (name, password, then a non-empty, well-formed email in register mode),
				// and only the first failure is reported.
				_E(R.id.editTextLoginUser).setText(_E(R.id.editTextLoginUser).getText().toString().trim());
				if (_E(R.id.editTextLoginUser).getText().length()==0) showToast("Bitte User-Namen eingeben!");
				else if (_E(R.id.editTextLoginPassword).getText().length()==0) showToast("Bitte Passwort eingeben!");
				else if (ds_.MODE_LOGIN_==DataSet.login_mode.REGISTER && (_E(R.id.editTextLoginEmail).getText().length()==0 || !Patterns.EMAIL_ADDRESS.matcher(_E(R.id.editTextLoginEmail).getText().toString()).matches())) showToast("Gültige Email eingeben!");
				else {
					hideKeyboard();
					tryToLogin();
				}
			}});
	
		_S(R.id.spinnerLoginMode).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 1 (register) shows the email row and hides forgot-password; every other
				// position does the opposite.
				_LL(R.id.linearLayoutLoginEmail).setVisibility(position==1 ? View.VISIBLE : View.GONE);
				_B(R.id.buttonLoginForgotPassword).setVisibility(position!=1 ? View.VISIBLE : View.GONE);
				// The forgot-password listener is attached only for position 0. It needs a user
				// name and a network, then sends a REQPWD request containing just the name.
				if (position==0) _B(R.id.buttonLoginForgotPassword).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_E(R.id.editTextLoginUser).getText().length()==0) showToast("Bitte User-Namen eingeben!");
						else 
						{
							if (!isNetworkAvailable()) showAlert("Fehler", "Keine Internetverbindung!");
							else requestData(DataSet.mode.REQPWD, new String[]{ _E(R.id.editTextLoginUser).getText().toString() }, false);
						}
					}});
				// Switching to login clears any email typed in register mode.
				if (position==0) _E(R.id.editTextLoginEmail).setText("");
				ds_.MODE_LOGIN_ = position==1 ? DataSet.login_mode.REGISTER : DataSet.login_mode.LOGIN;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				_LL(R.id.linearLayoutLoginEmail).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * LOGIN content always has four strings: user, password, the email (empty unless registering)
	 * and an empty fourth.
	 */
	private void tryToLogin() {
		if (!isNetworkAvailable()) askToRetryConnect();
		else requestData(DataSet.mode.LOGIN, new String[]{ _E(R.id.editTextLoginUser).getText().toString(), _E(R.id.editTextLoginPassword).getText().toString(), ds_.MODE_LOGIN_==DataSet.login_mode.REGISTER ? _E(R.id.editTextLoginEmail).getText().toString() : "", "" }, false);
	}
	
	/**
	 * The retry button re-runs tryToLogin, which reopens this dialog while still offline; the
	 * other button ends the process.
	 */
	private void askToRetryConnect()
	{
		showAlertWithButtons("Verbindungsprobleme", "Keine Internetverbindung, neu versuchen?", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				tryToLogin();
			}}, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				System.exit(0);
			}});
	}


	@Override
	public void processValues(DataSet.mode mode, String[] vals, String err, boolean hidden)
	{
		// Codes are matched exactly. MAINTENANCE restarts this screen with a message, and unknown
		// codes fall through to a fatal alert.
		if (!err.equals(""))
		{
			if (err.equals("NO_CONNECTION")) askToRetryConnect();
			else if (err.equals("GCM_ERROR")) showAlert("Error", "GCM Error!");
			else if (err.equals("USER_DOUBLE")) showAlert("Error", "User schon vorhanden!");
			else if (err.equals("USER_UNKNOWN")) showAlert("Error", "User nicht gefunden!");
			else if (err.equals("TOKEN_WRONG")) showAlert("Error", "Login abgelaufen bitte neu einloggen!");
			else if (err.equals("PASSWORD_WRONG")) showAlert("Error", "Passwort falsch!");
			else if (err.equals("MAINTENANCE")) switchActivity(Activity_Login.class, ds_, "Server wird im Moment gewartet...");
			else showAlert("", "FATAL ERROR: " + err);
		}
		else
		{
			// A successful REQPWD reply only confirms the mail. Only login replies are processed.
			if (mode.equals(DataSet.mode.REQPWD)) showAlert("Passwort", "Neues Passwort wurde an ihre Email-Adresse geschickt.");
			else
			{
				// Any reply whose vals[1] is not AUTH_OK restarts the login screen without a
				// message.
				if (!vals[1].equals("AUTH_OK")) switchActivity(Activity_Login.class, ds_);
				else
				{
					// Reads vals[2] for player details, vals[3] for friends and vals[0] for the
					// game list.
					ds_.loadPlayerDetails(vals[2]);
					ds_.loadFriends(vals[3]);
					ds_.createGameList(vals[0]);
					// Name, token and id are written to preferences from ds_ only after the reply
					// has been loaded into it.
					ds_.MODE_LOGIN_ = DataSet.login_mode.LOGIN;
					psm_.setUserName(getApplicationContext(), ds_.USER_NAME_);
					psm_.setToken(getApplicationContext(), ds_.USER_TOKEN_);
					psm_.setUserID(getApplicationContext(), ds_.USER_ID_);
					ds_.REGISTERED_ = true;
					switchActivity(Activity_Main.class, ds_);
				}
			}

		}
	}

	@Override
	public void requestData(DataSet.mode m, String[] content, boolean hidden) {
		cm_ = new ConnectionManager(m, content, new ProgressDialog(this), this, ds_.REGISTERED_, getApplicationContext(), ds_.VERSION, hidden);	
	}
	
	@Override
    public void onBackPressed() {
		// Back ends the whole process instead of finishing only this activity.
		System.exit(0);
    }
	
	private boolean checkPlayServices() {
		// Returns true only on SUCCESS. A user-recoverable error also shows the Play Services
		// resolution dialog with request code 9000.
		int iResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		boolean bReturn;

		if (iResultCode == ConnectionResult.SUCCESS) bReturn = true;
		else 
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(iResultCode))
				GooglePlayServicesUtil.getErrorDialog(iResultCode, this, 9000).show();
			bReturn = false;
		}
		return bReturn;
	}

}
