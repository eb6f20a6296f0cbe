package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * Help screen of the kiosk. A tap anywhere, like back, closes it.
 */
public class HelpKioskActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_kiosk_activity);
	}

	/**
	 * Takes the View of a click handler; finishing closes the screen just as back does.
	 */
	public void onClickClose(View view) {
		finish();
	}
}
