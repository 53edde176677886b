/*
 * Base class for the Robolectric tests. Each test gets a fresh GameServer and the device setup in
 * prepare, and static helpers then drive the app's screens as a user would. Screens are built from
 * the intents the app starts and are kept in the shared list screens. start trims finished screens
 * from that list, and stopServer empties it after each test. A typical test first registers
 * players through post, then calls loginScreen and logIn, and after every tap or request uses next
 * or await to reach the screen that follows.
 */
package com.dalderex.dalderex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.dalderex.dalderex.activities.Activity_Startup;
import com.dalderex.dalderex.objects.QRActivity;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The host's part, for the tests and the start: the stand-in game server, a device with Play
 * Services and media durations, the screens Android starts one after another, and the other
 * player's phone as plain requests.
 */
public abstract class Device {

    protected GameServer server;
    /**
     * Controllers of the screens still alive, oldest first; being static it outlives one test
     * instance, so it must be cleared after every test.
     */
    public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void prepare() throws Exception {
        // The server's only category and phrase; GameTest's board and category assertions expect
        // exactly Tiere and ROTER FUCHS.
        server = new GameServer(new String[][]{{"Tiere", "ROTER FUCHS"}});
        System.setProperty("dalderex.server", server.url());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // Every media source reports a 400 ms duration and no preparation delay, so played media
        // ends within the looper time the helpers run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    @After
    public void stopServer() {
        server.stop();
        // Without this, one test's screens would be paused and destroyed by start in the next
        // test.
        screens.clear();
    }

    public static Activity start(Intent _intent) {
        try {
            // The class is looked up from the intent's component, so the intent must be explicit;
            // an unknown class name ends in IllegalStateException.
            Class<? extends Activity> screen = Class.forName(_intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Android destroys the screens that finished, and so unregisters their receivers.
            for (ActivityController<? extends Activity> c : new ArrayList<>(screens))
                if (c.get().isFinishing()) screens.remove(c.pause().stop().destroy());
            // setup runs the new screen through create, start, resume and visible, as a launch
            // does.
            screens.add(Robolectric.buildActivity(screen, _intent).setup());
            return screens.get(screens.size() - 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Activity startApp() {
        return start(new Intent(RuntimeEnvironment.getApplication(), Activity_Startup.class));
    }

    /** Runs the main looper for _millis and starts the screen started last, or returns null. */
    public static Activity next(long _millis) {
        // Advances the main looper's clock by _millis and runs every task due by then, so delayed
        // screen changes happen here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
        Intent started = null;
        // Drains all intents started in the meantime and keeps only the last; a screen that starts
        // another at once yields only the second.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started = i;
        return started == null ? null : start(started);
    }

    /** Runs queued clicks, waits until the screen's request has been answered and handled, then starts the next screen. */
    public static Activity await(QRActivity _screen) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle(); // a dialog button's click is queued: let it start its request
        // At most 1000 rounds of 10 ms, about ten seconds; it stops at once if the screen has no
        // request (cm_ null) or it has finished, and each idle lets the answer's handling run.
        for (int i = 0; i < 1000 && _screen.cm_ != null && !_screen.cm_.finished_; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next(1000);
    }

    /** Taps a view as the user does; returns the screen that follows, or null. */
    public static Activity tap(Activity _screen, int _id) {
        _screen.findViewById(_id).performClick();
        return next(1000);
    }

    public static TextView text(Activity _screen, int _id) {
        return (TextView) _screen.findViewById(_id);
    }

    /** The message of the dialog shown last, or null. */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    public static String sha256(String _password) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex, two digits per byte, 64 characters in all; the bytes come from the
        // default charset.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(_password.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A request to the server as another phone sends it: the first object of qr_data, or the error. */
    public JSONObject post(String... _fields) throws Exception {
        // _fields are name, value pairs, so their count must be even; only values are URL-encoded,
        // in ISO-8859-1 like the body.
        StringBuilder form = new StringBuilder("version=10");
        for (int i = 0; i < _fields.length; i += 2)
            form.append('&').append(_fields[i]).append('=').append(URLEncoder.encode(_fields[i + 1], "ISO-8859-1"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new GZIPInputStream(c.getInputStream()).transferTo(body);
        JSONObject answer = new JSONObject(body.toString("ISO-8859-1"));
        // An error answer is returned whole, so callers can read qr_error; otherwise only the
        // first element of qr_data.
        return answer.has("qr_error") ? answer : answer.getJSONArray("qr_data").getJSONObject(0);
    }

    /** Registers a player as another phone does; returns the player's id. */
    public String register(String _name) throws Exception {
        // The first comma-separated field of qr_player is the id; every player gets the password
        // geheim, which logIn types in plain.
        return post("mode", "req_login", "user", _name, "password", sha256("geheim"), "email", _name + "@mail.example")
                .getString("qr_player").split(",")[0];
    }

    /** The login screen of a fresh start. */
    public static QRActivity loginScreen() {
        startApp();
        // The startup screen moves on by itself within 1000 ms of looper time; if nothing starts,
        // the cast yields null.
        return (QRActivity) next(1000);
    }

    /** Logs in on the login screen as the user does; returns the screen that follows. */
    public static QRActivity logIn(QRActivity _login, String _name, String _password) throws Exception {
        text(_login, R.id.editTextLoginUser).setText(_name);
        text(_login, R.id.editTextLoginPassword).setText(_password);
        _login.findViewById(R.id.buttonLogin).performClick();
        // Returns null whenever the login screen stays, as in the tests of wrong input.
        return (QRActivity) await(_login);
    }

    /** A registered player logged in on this phone: the main screen. */
    public QRActivity mainScreen(String _name) throws Exception {
        register(_name);
        return logIn(loginScreen(), _name, "geheim");
    }
}
