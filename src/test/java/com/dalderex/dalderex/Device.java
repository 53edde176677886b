package com.dalderex.dalderex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dalderex.dalderex.objects.QRActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The host's part, for the tests and the start: a device with Play Services and media
 * durations, and the screens Android starts one after another.
 */
public class Device {

    public static void prepare() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    public static Activity start(Intent _intent) {
        try {
            Class<? extends Activity> screen = Class.forName(_intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, _intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for _millis and starts the screen started last, or returns null. */
    public static Activity next(long _millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
        Intent started = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started = i;
        return started == null ? null : start(started);
    }

    /** Waits until the screen's request has been answered and handled. */
    public static void await(QRActivity _screen) throws InterruptedException {
        for (int i = 0; i < 1000 && (_screen.cm_ == null || !_screen.cm_.finished_); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
