/*
 * Covers the login screen: logging in, registering and the forgotten-password request, against
 * players already known to the server. A successful login must open the main screen and store
 * name, id and token, which PreferenceStorageManager reads back. Input errors are caught on the
 * phone with a toast and no request, while server errors come back as a dialog once await has run.
 */
package com.dalderex.dalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import com.dalderex.dalderex.activities.Activity_Main;
import com.dalderex.dalderex.managers.PreferenceStorageManager;
import com.dalderex.dalderex.objects.QRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Device {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceStorageManager psm = new PreferenceStorageManager();

    @Test
    public void loginOpensMainAndStoresTheUser() throws Exception {
        String id = register("anna");
        // Spaces around the name are trimmed, so the stored name is plain anna.
        QRActivity main = logIn(loginScreen(), " anna ", "geheim");
        assertEquals(Activity_Main.class, main.getClass());
        // The soft keyboard must be hidden once the main screen opens.
        assertFalse(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertEquals("anna", psm.getUserName(app));
        assertEquals(id, psm.getUserID(app));
        // The token held by the main screen must equal the stored one.
        assertEquals(main.ds_.USER_TOKEN_, psm.getUserToken(app));
    }

    @Test
    public void loginErrors() throws Exception {
        register("anna");
        QRActivity login = loginScreen();
        // A name of blanks counts as empty; cm_ staying null shows that no request was sent.
        assertNull(logIn(login, "  ", "geheim"));
        assertEquals("Bitte User-Namen eingeben!", ShadowToast.getTextOfLatestToast());
        assertNull(login.cm_);
        assertNull(logIn(login, "anna", ""));
        assertEquals("Bitte Passwort eingeben!", ShadowToast.getTextOfLatestToast());
        assertNull(logIn(login, "anna", "falsch"));
        // Wrong password and unknown user come from the server, so they show as a dialog, not a
        // toast.
        assertEquals("Passwort falsch!", alert());
        assertNull(logIn(login, "otto", "geheim"));
        assertEquals("User nicht gefunden!", alert());
    }

    private QRActivity registerMode() {
        QRActivity login = loginScreen();
        ((Spinner) login.findViewById(R.id.spinnerLoginMode)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayoutLoginEmail).getVisibility());
        return login;
    }

    @Test
    public void registerOpensMain() throws Exception {
        QRActivity login = registerMode();
        text(login, R.id.editTextLoginEmail).setText("berta@mail.example");
        QRActivity main = logIn(login, "berta", "geheim");
        assertEquals(Activity_Main.class, main.getClass());
        assertEquals("berta", main.ds_.USER_NAME_);
    }

    @Test
    public void registerErrors() throws Exception {
        register("anna");
        QRActivity login = registerMode();
        text(login, R.id.editTextLoginEmail).setText("keine-mail");
        assertNull(logIn(login, "berta", "geheim"));
        // An invalid address is refused on the phone with a toast.
        assertEquals("Gültige Email eingeben!", ShadowToast.getTextOfLatestToast());
        text(login, R.id.editTextLoginEmail).setText("anna@mail.example");
        // anna already exists, so the server refuses the registration.
        assertNull(logIn(login, "anna", "geheim"));
        assertEquals("User schon vorhanden!", alert());
    }

    @Test
    public void forgotPassword() throws Exception {
        register("anna");
        QRActivity login = loginScreen();
        login.findViewById(R.id.buttonLoginForgotPassword).performClick();
        assertEquals("Bitte User-Namen eingeben!", ShadowToast.getTextOfLatestToast());
        assertNull(login.cm_);
        text(login, R.id.editTextLoginUser).setText("anna");
        login.findViewById(R.id.buttonLoginForgotPassword).performClick();
        // Right after the click the success dialog is not yet shown; it appears only once await
        // lets the answer be handled.
        assertNotEquals("Neues Passwort wurde an ihre Email-Adresse geschickt.", alert());
        assertNull(await(login));
        assertTrue(login.cm_.finished_);
        assertEquals("Neues Passwort wurde an ihre Email-Adresse geschickt.", alert());
        text(login, R.id.editTextLoginUser).setText("otto");
        login.findViewById(R.id.buttonLoginForgotPassword).performClick();
        assertNull(await(login));
        // An unknown user gets the server's dialog here as well.
        assertEquals("User nicht gefunden!", alert());
    }
}
