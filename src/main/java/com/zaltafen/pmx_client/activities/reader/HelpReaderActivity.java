package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * Help screen of the reader. A tap anywhere, like back, closes it.
 */
public class HelpReaderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_reader_activity);
	}

	/**
	 * Takes the View of a click handler; finishing closes the screen just as back does.
	 */
	public void onClickClose(View view) {
		finish();
	}
}
