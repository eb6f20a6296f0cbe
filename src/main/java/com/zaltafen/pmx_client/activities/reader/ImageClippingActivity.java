package com.zaltafen.pmx_client.activities.reader;

import android.widget.ImageView;

import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

/**
 * The downloaded image of an image clipping widget, fitted to the screen.
 */
public class ImageClippingActivity extends BaseWidgetActivity {

	@Override
	protected void showWidget(Widget widget) throws Exception {
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		// Any exception here reaches BaseWidgetActivity, which shows the toast and closes the
		// screen.
		BitmapLoader.loadBitmap(widget.getFilePath(), imageView, null);
	}
}
