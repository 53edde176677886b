/*
 * Adds a public running_ flag to Android's CountDownTimer; cancel_now cancels and clears it, and
 * no code here ever sets it to true.
 */
package com.dalderex.dalderex.objects;

import android.os.CountDownTimer;

/*
 * CountDownTimer, der weiss, ob er gerade laeuft.
 */
public abstract class QRTimer extends CountDownTimer {

	public boolean running_ = false;	// true zwischen start und Ablauf bzw. Abbruch


	public QRTimer(long _millis_in_future, long _count_down_interval) {
		super(_millis_in_future, _count_down_interval);
	}


	/*
	 * Bricht den Timer sofort ab, onFinish wird nicht mehr aufgerufen.
	 */
	public void cancel_now() {
		cancel();
		running_ = false;
	}
	
	
}
