/*
 * Shows the static help screen and records HELP as the mode in ds_. Both the on-screen back text
 * and the system Back button return to the main screen with ds_, and the screen makes no data
 * requests.
 */
package com.dalderex.dalderex.activities;

import android.os.Bundle;
import android.view.View;

import com.dalderex.dalderex.DataSet;
import com.dalderex.dalderex.R;
import com.dalderex.dalderex.objects.QRActivity;

public class Activity_Help extends QRActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		ds_.MODE_ = DataSet.mode.HELP;
        _T(R.id.textViewHelpBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
	}
	
	@Override
    public void onBackPressed() {
   		switchActivity(Activity_Main.class, ds_);
    }

	@Override
	public void requestData(DataSet.mode m, String[] content, boolean hidden) {}

}
