/*
 * Sends one request to the game server per instance, as an AsyncTask that starts itself in the
 * constructor. The constructor stores the mode and flags and calls execute. onPreExecute shows the
 * dialog unless hidden. doInBackground turns the string arguments into form fields for that mode,
 * may add a GCM device ID, and calls request(), which posts the fields, reads a gzip JSON reply
 * and fills result_ or error_. onPostExecute, or onCancelled on cancellation, then calls stop(),
 * which closes the dialog, marks the task finished and passes the mode, result and error to the
 * ProcessValues callback.
 */
package com.dalderex.dalderex.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalderex.dalderex.DataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager extends AsyncTask<String, String, String> {

	/**
	 * Called from stop() on the UI thread with the mode, the five result strings or null, an error
	 * code that is empty on success, and the hidden flag.
	 */
	public interface ProcessValues {
		public void processValues(DataSet.mode _mode, String[] _result,
				String _error, boolean _hidden);
	}

	private String[]					result_				= null;
	/**
	 * Empty means no error; otherwise a code such as NO_CONNECTION, HASH_ERROR, GCM_ERROR or
	 * TIMEOUT, the server's qr_error text, or exception text.
	 */
	private String						error_				= "";
	private DataSet.mode				mode_				= null;
	private CountDownTimer				t_					= null;
	/**
	 * Set true only in stop(), just before the callback runs, so callers can poll whether the task
	 * has reported.
	 */
	public boolean						finished_			= false;
	private Context						context_			= null;
	/**
	 * When false, doInBackground first registers with Google Cloud Messaging and sends the
	 * returned ID as the device field.
	 */
	public boolean						registered_			= false;
	private ProcessValues				callback_;
	private ProgressDialog				progress_dialog_;
	private String						version_			= "";
	private boolean						hidden_				= false;

	public ConnectionManager(DataSet.mode _mode, String[] _params,
			ProgressDialog _progress_dialog, ProcessValues _callback,
			boolean _registered, Context _context, String _version,
			boolean _hidden) {
		context_ = _context;
		registered_ = _registered;
		finished_ = false;
		callback_ = _callback;
		progress_dialog_ = _progress_dialog;
		mode_ = _mode;
		version_ = _version;
		hidden_ = _hidden;
		// The task starts from inside the constructor, so every field above is assigned before
		// execute; AsyncTask expects execute to be called on the UI thread.
		execute(_params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A hidden task never uses the dialog, here or in stop(), so only a hidden task can be
		// given a null dialog.
		if (!hidden_) {
			progress_dialog_.setMessage("Bitte warten...");
			progress_dialog_.setIndeterminate(false);
			progress_dialog_.setCancelable(false);
			progress_dialog_.show();			
		}
	}

	@Override
	protected String doInBackground(String... args) {
		// args[0] is always sent as user; the other indexes depend on the mode, e.g. GAME reads
		// args[1] to args[4] and SENDWORD reads the word from args[2], and empty strings leave
		// optional fields out.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		switch (mode_) {
		case SETTINGS:
			params.add(new BasicNameValuePair("mode", "update_settings"));
			params.add(new BasicNameValuePair("avatar", args[1]));
			break;
		case SENDWORD:
			params.add(new BasicNameValuePair("mode", "sendword"));
			params.add(new BasicNameValuePair("word", args[2]));
			break;
		case REQPWD:
			params.add(new BasicNameValuePair("mode", "req_password"));
			break;
		case ADDFRIEND:
			params.add(new BasicNameValuePair("mode", "add_friend"));
			params.add(new BasicNameValuePair("friend", args[1]));
			break;
		case REMFRIEND:
			params.add(new BasicNameValuePair("mode", "rem_friend"));
			params.add(new BasicNameValuePair("friend", args[1]));
			break;
		case LOGIN:
			// Only the SHA-256 hex digest of the password is sent; an empty digest means hashing
			// failed, so no request is made.
			String hash = hash(args[1]);
			if (hash.equals("")) {
				error_ = "HASH_ERROR";
				return null;
			}
			params.add(new BasicNameValuePair("mode", "req_login"));
			params.add(new BasicNameValuePair("password", hash));
			if (!args[2].equals(""))
				params.add(new BasicNameValuePair("email", args[2]));
			if (!args[3].equals(""))
				params.add(new BasicNameValuePair("token", args[3]));
			break;
		case GAME:
			params.add(new BasicNameValuePair("mode", "req_step"));
			params.add(new BasicNameValuePair("game", args[1]));
			if (!args[2].equals(""))
				params.add(new BasicNameValuePair("qr_char", args[2]));
			if (!args[3].equals(""))
				params.add(new BasicNameValuePair("qr_solution", args[3]));
			if (!args[4].equals(""))
				params.add(new BasicNameValuePair("qr_points", args[4]));
			break;
		case RANKING:
			params.add(new BasicNameValuePair("mode", "req_stats"));
			break;
		case CREATE:
			params.add(new BasicNameValuePair("mode", "req_create"));
			params.add(new BasicNameValuePair("partner", args[1]));
			break;
		case GAMELIST:
			params.add(new BasicNameValuePair("mode", "req_list"));
			break;
		default:
			break;
		}

		params.add(new BasicNameValuePair("user", args[0]));
		params.add(new BasicNameValuePair("version", version_));

		if (!registered_) {
			String device = "";
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(context_);
				device = gcm.register("YOUR_GCM_SENDER_ID");
			} catch (IOException e) {
				error_ = "GCM_ERROR";
				return null;
			}
			params.add(new BasicNameValuePair("device", device));
		}
		// Blocks this background thread; the result_ and error_ it sets are read later by stop()
		// on the UI thread.
		request(mode_, params);
		return null;
	}

	@Override
	protected void onPostExecute(String _ignored) {
		if (result_ == null && "".equals(error_))
			error_ = "NO_CONNECTION";
		stop();
	}

	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute when the task is cancelled, so the callback gets TIMEOUT
		// along with whatever result_ holds.
		error_ = "TIMEOUT";
		stop();
	}

	private void stop() {
		if (progress_dialog_ != null && !hidden_) {
			try {
				progress_dialog_.dismiss();
				progress_dialog_ = null;
			} catch (Exception e) {
			}
		}
		if (t_ != null) {
			t_.cancel();
			t_ = null;
		}
		finished_ = true;
		if (result_ == null && error_.equals("")) {
			error_ = "NO_CONNECTION";
		}
		// Hidden tasks pass an empty error even on failure, so their callbacks can tell failure
		// only by a null result.
		if (hidden_) error_ = "";
		callback_.processValues(mode_, result_, error_, hidden_);
	}

	/**
	 * Clears result_ and error_, then classifies the reply: no JSON gives NO_CONNECTION, a
	 * qr_error field passes its text on, and an empty qr_data array gives EMPTY_VALUE_ARRAY.
	 * Otherwise the first qr_data entry fills result_.
	 */
	public boolean request(DataSet.mode _mode, List<NameValuePair> _params) {
		boolean success = false;
		result_ = null;
		error_ = "";
		try {
			JSONObject temp_jsonobject = makeHttpRequest(_params);
			if (temp_jsonobject == null) {
				error_ = "NO_CONNECTION";
			} else {
				if (!temp_jsonobject.isNull("qr_error")) {
					error_ = temp_jsonobject.getString("qr_error");
				} else {
					if (temp_jsonobject.getJSONArray("qr_data").length() == 0) {
						error_ = "EMPTY_VALUE_ARRAY";
					} else {
						JSONObject c = temp_jsonobject.getJSONArray("qr_data")
								.getJSONObject(0);
						String misc_values = "";
						switch (_mode) {
						case CREATE:
							misc_values = c.getString("qr_game");
							break;
						case RANKING:
							misc_values = c.getString("qr_stats");
							break;
						case GAME:
						case LOGIN:
						case GAMELIST:
						case SETTINGS:
						case ADDFRIEND:
						case REMFRIEND:
						case SENDWORD:
						case REQPWD:
							break;
						default:
							error_ = "UNKNOWN_MODE";
							return false;
						}
						// Element 0 joins two fields with a percent sign, e.g. qr_matches "3" and
						// qr_history "a,b" give "3%a,b"; element 4 is qr_game for CREATE, qr_stats
						// for RANKING and empty for the other modes.
						result_ = new String[] {
								c.getString("qr_matches") + "%"
										+ c.getString("qr_history"),
								c.getString("response"),
								c.getString("qr_player"),
								c.getString("qr_friends"), misc_values };
						success = true;
					}
				}
			}
		} catch (JSONException e) {
			// A missing key in the first qr_data entry ends up here and leaves result_ null.
			error_ = "Exception:" + e.toString();
		}
		return success;
	}

	// HTTP METHODEN
	private JSONObject makeHttpRequest(List<NameValuePair> _params) {
		JSONObject jObj = null;
		String json = "";
		InputStream is = null;
		try {
			// Posts the fields form-encoded, to the address in the dalderex.server system property
			// when it is set.
			HttpPost httppost = new HttpPost(System.getProperty("dalderex.server", "https://quiz.example/qr.php"));
			httppost.setEntity(new UrlEncodedFormEntity(_params));
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			// If this step fails, is stays null, so the gzip read below throws as well and json
			// stays empty.
			error_ = e.toString();
			Log.e("CM", error_);
		}
		// response body is gzip-compressed
		try {
			// The body is always gunzipped and decoded as ISO-8859-1, and each line gets a
			// trailing newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new GZIPInputStream(is), "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
		} catch (Exception e) {
			error_ = e.toString();
			Log.e("CM", error_);
			try { is.close(); } catch (Exception e2) { }
		}
		try {
			// An empty or partial body fails to parse, so every failure above returns null, which
			// request() reports as NO_CONNECTION.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			error_ = e.toString();
			Log.e("JSON Parser", error_);
		}
		return jObj;
	}

	/**
	 * Returns the lowercase 64-character hex SHA-256 of the password's bytes in the default
	 * charset, or an empty string if anything throws, including a null password.
	 */
	public String hash(String _password) {
		String hash = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(_password.getBytes());
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits so that dropping the first keeps a leading
				// zero: byte 0x0a gives 266, "10a", then "0a".
				sb.append(Integer
						.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			hash = sb.toString();
		} catch (Exception e) {
		}
		return hash;
	}

}
