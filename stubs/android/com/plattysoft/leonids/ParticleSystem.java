/*
 * Small working replacement for the Leonids particle library (not on Maven Central), with the
 * members the app calls: emit() shows particles of a drawable over the activity, emitted from a
 * point at a rate, each flying at a random angle with speed, scale and rotation speed from the
 * given ranges, fading out at the end of its time to live and then removed.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class ParticleSystem {

    private final Activity activity_;
    private final int max_particles_;
    private final Drawable drawable_;
    private final long time_to_live_;
    private final Random random_ = new Random();

    private float scale_min_ = 1f, scale_max_ = 1f;
    private float speed_min_ = 0f, speed_max_ = 0f;             // pixels per millisecond
    private float rotation_min_ = 0f, rotation_max_ = 0f;       // degrees per second
    private long fade_out_ = 0;                                  // milliseconds before the end
    private Interpolator fade_interpolator_ = new LinearInterpolator();

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
        activity_ = activity;
        max_particles_ = maxParticles;
        drawable_ = drawable;
        time_to_live_ = timeToLive;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        scale_min_ = minScale;
        scale_max_ = maxScale;
        return this;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        speed_min_ = speedMin;
        speed_max_ = speedMax;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        rotation_min_ = minRotationSpeed;
        rotation_max_ = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd, Interpolator interpolator) {
        fade_out_ = millisecondsBeforeEnd;
        fade_interpolator_ = interpolator;
        return this;
    }

    private float range(float min, float max) {
        return min + random_.nextFloat() * (max - min);
    }

    /*
     * Emits particlesPerSecond from x,y for emittingTime milliseconds, at most maxParticles.
     */
    public void emit(int emitterX, int emitterY, int particlesPerSecond, int emittingTime) {
        // Caps the total number emitted at maxParticles, unlike Leonids, where maxParticles sizes
        // a pool of live particles that are reused as they expire: at 20 per second for 2000 ms
        // with a 500 ms life and a cap of 10, this stub shows 10 particles, Leonids about 40.
        int count = Math.min(max_particles_, (int) ((long) particlesPerSecond * emittingTime / 1000));
        final Particle[] particles = new Particle[Math.max(count, 0)];
        for (int i = 0; i < particles.length; i++) {
            double angle = Math.toRadians(random_.nextInt(360));
            float speed = range(speed_min_, speed_max_);
            particles[i] = new Particle(i * 1000L / particlesPerSecond, emitterX, emitterY,
                    (float) (speed * Math.cos(angle)), (float) (speed * Math.sin(angle)),
                    range(scale_min_, scale_max_), range(rotation_min_, rotation_max_));
        }

        final ViewGroup parent = (ViewGroup) activity_.getWindow().getDecorView();
        final ParticleView view = new ParticleView(particles);
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final long start = SystemClock.uptimeMillis(), total = emittingTime + time_to_live_;
        view.post(new Runnable() {
            @Override
            public void run() {
                view.time_ = SystemClock.uptimeMillis() - start;
                if (view.time_ >= total) {
                    parent.removeView(view);
                    return;
                }
                view.invalidate();
                view.postDelayed(this, 16);
            }
        });
    }

    private static class Particle {
        final long start_;
        final float x_, y_, speed_x_, speed_y_, scale_, rotation_speed_;

        Particle(long start, float x, float y, float speedX, float speedY, float scale, float rotationSpeed) {
            start_ = start;
            x_ = x;
            y_ = y;
            speed_x_ = speedX;
            speed_y_ = speedY;
            scale_ = scale;
            rotation_speed_ = rotationSpeed;
        }
    }

    private class ParticleView extends View {
        final Particle[] particles_;
        float time_ = 0;

        ParticleView(Particle[] particles) {
            super(activity_);
            particles_ = particles;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = drawable_.getIntrinsicWidth() / 2, h = drawable_.getIntrinsicHeight() / 2;
            for (Particle p : particles_) {
                float age = time_ - p.start_;
                if (age < 0 || age >= time_to_live_) continue;
                int alpha = 255;
                long fade_start = time_to_live_ - fade_out_;
                if (age > fade_start) alpha = (int) (255 * (1 - fade_interpolator_.getInterpolation((age - fade_start) / fade_out_)));
                canvas.save();
                canvas.translate(p.x_ + p.speed_x_ * age, p.y_ + p.speed_y_ * age);
                canvas.rotate(p.rotation_speed_ * age / 1000f);
                canvas.scale(p.scale_, p.scale_);
                drawable_.setBounds(-w, -h, w, h);
                drawable_.setAlpha(alpha);
                drawable_.draw(canvas);
                canvas.restore();
            }
        }
    }
}
