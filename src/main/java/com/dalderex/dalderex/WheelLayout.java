/*
 * Custom ViewGroup that shows a rotating ring image with 15 image items placed on a circle, which
 * the user turns by dragging or flinging. onTouchEvent snaps the wheel to 90 degrees on each
 * touch, rotates it during drags and passes events to a GestureDetector. A fast enough fling posts
 * a FlingRunnable that calls rotateButtons frame by frame with decaying speed. rotateButtons
 * updates the shared angle, lays out every item and reports the item passing 90 degrees, and
 * onDraw rotates the background by the same angle. Listeners hear when a fast spin starts, when an
 * item is selected and when the spin ends.
 */
package com.dalderex.dalderex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

public class WheelLayout extends ViewGroup {

    /**
     * One fling animation. It re-posts itself each frame until its speed drops below 200, and only
     * the instance stored in actRunnable may report the final item.
     */
    private class FlingRunnable implements Runnable {

        private boolean threshold_ = false;

        private int    speed          = 75;
        /**
         * Each frame rotates by velocity/75 degrees and divides the velocity by 1 + 5/75, about
         * 1.067. E.g. 6000 gives an 80-degree first step, then 75, and takes about 53 frames to
         * fall below 200.
         */
        private float  deceleration   = 1 + 5f / speed;
        private float  velocity_;
        private float  initial_velocity;

        /**
         * Constructor
         * @param _velocity The initial velocity of the fling
         */
        public FlingRunnable(float _velocity) {
            initial_velocity = _velocity;
            velocity_        = _velocity;

            // Only flings faster than 5000 count as spins: they become the active runnable, block
            // further touches through is_running_ and fire the start listener. Slower flings keep
            // threshold_ false and end in run's else branch.
            if (Math.abs(velocity_)>5000) {
                threshold_ = true;
                actRunnable        = this;
                is_running_        = true;

                // Call event listener
                if (mOnRotationStartedListener != null) {
                    mOnRotationStartedListener.onRotationStarted();
                }
            }
        }


        @Override
        public void run() {
            // Spins only while allowRotating is set, the fling speed was at least 1 and the
            // threshold was crossed. Otherwise it shows a hint toast, snaps the wheel back to 90
            // degrees and releases the lock.
            if (allowRotating && !(initial_velocity < 1) && threshold_) {
                if (Math.abs(velocity_) < 200) {
                    // A runnable replaced by a newer spin stops without reporting; only the active
                    // one reports the child at index selected.
                    if (actRunnable==this) {
                        WheelItem view = (WheelItem) getChildAt(selected);

                        // Call event listener
                        mOnRotationFinishedListener.onRotationFinished(view, view.name);
                    }
                } else {
                    rotateButtons(velocity_ / speed, false);
                    velocity_ /= deceleration;

                    // Re-posting to the view's message queue runs the next step on the UI thread.
                    post(this);
                }
            } else {
                Toast.makeText(context_, "Schneller drehen!", Toast.LENGTH_SHORT).show();
                rotateButtons(90, true);
                actRunnable = null;
                is_running_ = false;
            }
        }

    }


    /**
     * Starts a FlingRunnable with the sum of the absolute x and y velocities, so direction is
     * ignored; a fling during a running spin is refused.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent _e1, MotionEvent _e2, float _velocity_x, float _velocity_y) {
            // If rotating (not paused)
            if (is_rotating_ && !is_running_) {

                post(new FlingRunnable(Math.abs(_velocity_x) + Math.abs(_velocity_y)));
                return true;

            }

            return false;
        }

    }


    /**
     * position holds the child index set in onLayout, and name is the label passed to the
     * listeners.
     */
    public class WheelItem extends ImageView {

        public int    position = 0;
        public String name;

        public WheelItem(Context context) {
            super(context, null, 0);
        }
    }


    public interface OnItemSelectedListener {
        void onItemSelected(View view, String name);
    }


    public interface OnRotationFinishedListener {
        /**
         * Called when rotation finished.
         * @param view The view selected
         */
        void onRotationFinished(View view, String _name);
    }


    public interface OnRotationStartedListener {
        void onRotationStarted();
    }

    private OnItemSelectedListener      mOnItemSelectedListener      = null;
    private OnRotationFinishedListener  mOnRotationFinishedListener  = null;
    private OnRotationStartedListener   mOnRotationStartedListener   = null;

    private GestureDetector mGestureDetector;

    /**
     * selected is the child index last reported as passing firstChildPos; the finished callback
     * reads it.
     */
    private int   selected        = 0;
    private int   radius          = 0;
    private int   circleHeight;
    private int   circleWidth;

    /**
     * Cleared on ACTION_DOWN and set again on ACTION_UP; a FlingRunnable that runs while it is
     * false snaps the wheel back instead of spinning.
     */
    private boolean allowRotating     = true;
    /**
     * Rotation in degrees shared by the items and the background; rotateButtons changes it and
     * onDraw reads it.
     */
    private float angle               = 90;
    /**
     * Angle at which an item counts as selected; 90 degrees lies straight below the centre because
     * screen y grows downward.
     */
    private float firstChildPos       = 90;
    private boolean is_rotating_      = true;

    private Bitmap imageOriginal;
    private Bitmap imageScaled;

    // Context for toasts
    Context context_ = null;

    /**
     * True during a spin faster than the threshold, which makes onTouchEvent and onFling ignore
     * input.
     */
    private boolean       is_running_           = false;
    private FlingRunnable actRunnable           = null;

    /**
     * Touch angles from getAngle at ACTION_DOWN and at the last accepted move.
     */
    private double startAngle;
    private double currentAngle;

    /**
     * Public Constructors
     */

    public WheelLayout(Context context) {
        this(context, null);
    }

    public WheelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }


    /**
     * Initializes the wheel
     */
    protected void init(Context _context) {
        // The wheel looks itself up by id, so it must carry the main_wheel_layout id when
        // constructed; otherwise findViewById returns null.
        WheelLayout wheelMenu = (WheelLayout) this.findViewById(R.id.main_wheel_layout);

        // Fifteen labels for the fifteen items the loop creates; the loop count must not exceed
        // this array's length.
        String[] data = {"1","2","3","4","5","6","7","1","2","3","4","5","6","7","8"};

        for (int i=0; i<15; i++) {
            WheelItem view = new WheelItem(_context);
            // Ids run from 100 to 114.
            view.setId(i+100);
            view.name = data[i];
            wheelMenu.addView(view);
        }

        // Gesture listener for flings
        mGestureDetector = new GestureDetector(this.getContext(), new MyGestureListener());

        firstChildPos = angle;

        // Ring background
        if (imageOriginal == null) {
            // Decoded once; onDraw scales it on the first draw and then drops the original.
            imageOriginal = BitmapFactory.decodeResource(this.getResources(), R.drawable.rad);
        }

        // Draw WheelMenu background
        this.setWillNotDraw(false);

        // Context for toasts
        context_ = _context;
    }

    /**
     * Draws the rotated ring background
     */
    @Override
    protected void onDraw(Canvas _canvas) {
        circleHeight          = getHeight();
        circleWidth           = getWidth();

        // Scale for ring image
        if (imageScaled == null) {
            // The scaled copy is made on the first draw only, at 90% of the view size and
            // pre-rotated by the current angle; later size changes do not rescale it.
            Matrix matrix = new Matrix();
            matrix.postScale(getWidth()*0.9f / imageOriginal.getWidth(), getHeight()*0.9f / imageOriginal.getHeight());
            matrix.postRotate(angle);
            imageScaled = Bitmap.createBitmap(imageOriginal,0,0,imageOriginal.getWidth(), imageOriginal.getHeight(), matrix, true);
            imageOriginal = null;
        }

        // Show image
        if (imageScaled != null) {
            // Rotating the canvas about the centre turns the ring along with the items, and
            // offsetting by half the size difference centres the bitmap.
            _canvas.rotate(angle,circleWidth/2,circleHeight/2);
            _canvas.drawBitmap(imageScaled,(circleWidth-imageScaled.getWidth())/2,(circleHeight-imageScaled.getHeight())/2,null);
        }
    }


    /**
     * Computes the radius and assigns the item positions
     */
    @Override
    protected void onLayout(boolean _changed, int _l, int _t, int _r, int _b) {
        // Set the distance of the items
        radius                = (_r-_l)<=(_b-_t) ? (_r-_l) : (_b-_t);

        // radius is a third of the smaller side, e.g. a 900x1200 layout gives 300. Items are
        // squares of radius/1.5 (200) shifted by radius/3 (100), which centres them on the circle.
        radius /= 3;

        // With children present the added term is always 360, so this only reduces angle modulo
        // 360, e.g. 450 becomes 90. With no children the integer division throws
        // ArithmeticException.
        angle = (angle+(getChildCount()*360/getChildCount())) % 360;

        // Layout
        for (int i=0;i<getChildCount();i++) {
            WheelItem view =  (WheelItem) getChildAt(i);
            // Only the positions are stored here; the items get their bounds in rotateButtons.
            view.position  = i;
        }
    }


    /**
     * _absolute sets angle to _degrees, otherwise the degrees are added. Each child takes the
     * running angle, which steps by 360/n (24 for 15 items), so after the loop angle has advanced
     * one full turn and the background rotation matches the first child.
     */
    private void rotateButtons(float _degrees, boolean _absolute) {
        if (_absolute) {
            angle = _degrees;
        } else {
            angle += _degrees;
        }

        for (int i=0;i<getChildCount();i++) {
            // Normalised before each item so that the selection test compares values below 360 for
            // non-negative angles.
            angle %= 360.0f;

            WheelItem view = (WheelItem) getChildAt(i);

            // Use the angle to figure out x,y coordinate of the button
            int left       = Math.round((float)(circleWidth/2  - radius/3 + radius * Math.cos(Math.toRadians(angle))));
            int top        = Math.round((float)(circleHeight/2 - radius/3 + radius * Math.sin(Math.toRadians(angle))));

            // Select the item passing the first child position
            if (Math.abs(angle-firstChildPos)<360/getChildCount()/2&&selected!=view.position) {
                selected = view.position;
                // Trigger selected listener
                if (mOnItemSelectedListener!=null) {
                    mOnItemSelectedListener.onItemSelected(view, view.name);
                }
            }

            // Layout the sliced items
            view.layout(left, top, left + (int)(radius/1.5), top + (int)(radius/1.5));

            // Increase angle
            angle += (360 / this.getChildCount());
        }
    }

    /**
     * Converts a touch point to a counter-clockwise angle in degrees about the view centre, with y
     * flipped to point upward, giving results in [0,360). E.g. a point equally far up and left
     * gives -45+180 = 135, and one down and right gives -45+360 = 315. A touch exactly at the
     * centre gives NaN.
     */
    private double getAngle(double _x, double _y) {
        double x          = _x - (circleWidth / 2d);
        double y          = circleHeight - _y - (circleHeight / 2d);

        // Offset by quadrant: right half 0 (top) or 360 (bottom), left half 180
        double offset     = x >= 0 ? (y >= 0 ? 0 : 360) : 180;

        return (x < 0 ? -1 : 1) * Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI + offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only when no above-threshold spin is active and the view is enabled;
        // every event is consumed either way.
        if (((actRunnable!=null && !actRunnable.threshold_) || actRunnable==null) && this.isEnabled()&&!is_running_) {
            // The wheel snaps back to 90 degrees before the switch sets allowRotating true again,
            // so a fling the detector starts afterwards begins from that position.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                rotateButtons(90.0f, true);
                allowRotating = false;
            }

            if (is_rotating_) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each new touch resets the wheel to 90 degrees and records where the drag
                        // starts.
                        rotateButtons(90.0f, true);
                        allowRotating = false;

                        // Set start angle
                        startAngle = getAngle(event.getX(), event.getY());
                        currentAngle=startAngle;

                        break;

                    case MotionEvent.ACTION_UP:
                        allowRotating = true;

                        break;

                    case MotionEvent.ACTION_MOVE:
                        double tempAngle = getAngle(event.getX(), event.getY());

                        // Only moves that lower the touch angle rotate the wheel; others return
                        // early without reaching the gesture detector. A drag crossing from 0 to
                        // 359 makes the difference negative, so movement is ignored until the
                        // angle drops below the last accepted value again.
                        if (!(currentAngle-tempAngle<0)) {
                            rotateButtons((float) (currentAngle-tempAngle), false);
                            currentAngle=tempAngle;
                        } else return true;

                        break;
                }
            }

            // The detector also sees DOWN and UP, so it can call onFling when the finger lifts.
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Listener
     */

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * The finished listener is called without a null check when a spin ends, so it has to be set
     * before any spin can finish.
     */
    public void setOnRotationFinishedListener(OnRotationFinishedListener onRotationFinishedListener) {
        this.mOnRotationFinishedListener = onRotationFinishedListener;
    }

    public void setOnRotationStartedListener(OnRotationStartedListener onRotationStartedListener) {
        this.mOnRotationStartedListener = onRotationStartedListener;
    }

}
