/*
 * Tests what the startup screen does with the login stored in preferences: no stored login, a
 * token the server accepts, a token it refuses, no network, and server error states. Each test
 * seeds the name and token with storeLogin, launches through startApp, then checks which screen
 * follows and the alert shown.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalderex.dalderex.activities.Activity_Login;
import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends Device {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes the name and token as a previous login would have left them.
     */
    private void storeLogin(String _name, String _token) {
        new PreferenceStorageManager().setUserName(app, _name);
        new PreferenceStorageManager().setToken(app, _token);
    }

    @Test
    public void freshDeviceEndsOnLogin() {
        startApp();
        assertEquals(Activity_Login.class, next(1000).getClass());
    }

    @Test
    public void storedTokenLogsInSilently() throws Exception {
        register("anna");
        // The token is the sixth comma-separated field of qr_player in the login reply; the
        // password is sent through sha256.
        String token = post("mode", "req_login", "user", "anna", "password", sha256("geheim")).getString("qr_player").split(",")[5];
        storeLogin("anna", token);
        QRActivity main = (QRActivity) await((QRActivity) startApp());
        assertEquals(Activity_Main.class, main.getClass());
        assertEquals("anna", text(main, R.id.textViewMainUsername).getText().toString());
        assertEquals(token, main.ds_.USER_TOKEN_);
    }

    @Test
    public void refusedTokenOpensLoginWithMessage() throws Exception {
        register("anna");
        // The server never issued "alt", so startup must fall back to the login screen with an
        // alert.
        storeLogin("anna", "alt");
        assertEquals(Activity_Login.class, await((QRActivity) startApp()).getClass());
        assertEquals("Login abgelaufen, bitte neu einloggen!", alert());
    }

    @Test
    public void withoutNetworkAsksToRetry() {
        storeLogin("anna", "alt");
        // Removing the active network makes startup stop at a retry question instead of moving on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        QRActivity startup = (QRActivity) startApp();
        assertNull(startup.cm_);
        assertEquals("Keine Internetverbindung, neu versuchen?", alert());
    }

    @Test
    public void serverStatesAtStart() throws Exception {
        String[][] cases = {{"MAINTENANCE", "Server wird im Moment gewartet, neu versuchen?"},
                {"OUTDATED", "Version veraltet, bitte aktualisieren!"}};
        for (String[] state : cases) {
            // Port 0 lets the system pick a free loopback port, read back through getAddress for
            // the server property.
            HttpServer responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            responder.createContext("/", exchange -> {
                // Length 0 in sendResponseHeaders means a chunked body of any length; closing the
                // gzip stream ends it.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                    out.write(("{\"qr_error\":\"" + state[0] + "\"}").getBytes());
                }
            });
            responder.start();
            // Each case swaps the server address in the dalderex.server system property before
            // launching.
            System.setProperty("dalderex.server", "http://127.0.0.1:" + responder.getAddress().getPort() + "/qr.php");
            storeLogin("anna", "alt");
            await((QRActivity) startApp());
            assertEquals(state[1], alert());
            responder.stop(0);
        }
    }
}
