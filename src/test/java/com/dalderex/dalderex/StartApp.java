/*
 * Runs the whole start-up path as a manual check rather than an assertion: it follows screen
 * changes until three seconds pass with none, then dumps the visible text of the last screen.
 */
package com.dalderex.dalderex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in game server and the app as Android does: the launcher activity from the
 * manifest, on a device with Play Services, then prints the screen shown once the start vocal is over.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Device {

    @Test
    public void start() {
        System.out.println("Stand-in game server: " + server.url());
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Each next(3000) waits up to 3000 ms for another screen; a null result ends the chain,
        // and the last non-null screen is kept.
        for (Activity next; (next = next(3000)) != null; ) screen = next;
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View _view) {
        // A hidden view is skipped together with its whole subtree; text views print their text,
        // or their hint in brackets when the text is empty.
        if (!_view.isShown()) return;
        if (_view instanceof TextView) {
            TextView t = (TextView) _view;
            if (t.getText().length() > 0) System.out.println("  " + t.getText());
            else if (t.getHint() != null) System.out.println("  [" + t.getHint() + "]");
        }
        if (_view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) print(((ViewGroup) _view).getChildAt(i));
    }
}
