package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Toaster;

/**
 * Screen of one widget of the reader, named by the intent's widget id. If the widget can't be
 * shown, a toast tells so and the screen closes.
 */
public abstract class BaseWidgetActivity extends Activity {

	private static final String LOG_TAG = BaseWidgetActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every create, including a recreation, so the widget is read again each time.
		handleShowWidget();
	}

	protected void handleShowWidget() {
		try {
			// A missing extra gives -1, which goes to the lookup like any other id.
			long widgetId = getIntent().getLongExtra(ActivityLauncher.INTENT_KEY_WIDGET_ID, -1);
			showWidget(DatabaseHelper.getWidget(widgetId));
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: handleShowWidget ::", e);
			Toaster.toastLong(R.string.toast_widget_not_available);
			finish();
		}
	}

	protected abstract void showWidget(Widget widget) throws Exception;
}
