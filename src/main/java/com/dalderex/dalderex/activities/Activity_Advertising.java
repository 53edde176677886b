/*
 * Shows a waiting screen whose text view counts down the seconds, then opens the game list with
 * the shared data set ds_ after three seconds. The timer is kept in a field so onDestroy can
 * cancel it; data requests and Back do nothing here.
 */
package com.dalderex.dalderex.activities;

import android.os.Bundle;
import android.os.CountDownTimer;

import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.objects.QRActivity;

public class Activity_Advertising extends QRActivity {

	private CountDownTimer timer_;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertising);
		
		timer_ = new CountDownTimer(3000, 1000) {

            // Decremented before each text update, so the first tick displays 2.
            int ticks = 3;
			public void onTick(long millisUntilFinished) {
                ticks--;
				_T(R.id.textViewAdvertising).setText(String.valueOf(ticks) + " Sekunden warten...");
			}

			public void onFinish() {
				switchActivity(Activity_GameList.class, ds_);
			}
		}.start();
	}

	/**
	 * A recreated screen starts its own countdown, so this one must not open the game list too.
	 */
	@Override
	public void onDestroy() {
		timer_.cancel();
		super.onDestroy();
	}

	@Override
	public void requestData(DataSet.mode m, String[] content, boolean hidden) {}

    @Override
    public void onBackPressed() {}
}
