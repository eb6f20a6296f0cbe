/*
 * Starts an asynchronous bitmap load from a file path into an ImageView, in a plain, an animated
 * or a listener-notified form. Each public entry point first asks
 * BitmapWorkerTask.cancelPotentialWork whether loading may go ahead. It then builds a task and
 * wraps it with the default bitmap in an AsyncDrawable placed on the view. Finally it runs the
 * task on the file path in the background.
 */
package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.task.BitmapWorkerTask;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Utils;

public class BitmapLoader {

	private static final String LOG_TAG = BitmapLoader.class.getSimpleName();

	public static void loadBitmapWithAnimation(String filePath, ImageView imageView, Bitmap defaultBitmap) {
		if (isAllowedToLoad(filePath, imageView)) {
			final BitmapWorkerTask task = BitmapWorkerTask.createWithAnimation(imageView);
			loadBitmap(filePath, imageView, defaultBitmap, task);
		}
	}

	/**
	 * A false result skips the load entirely and leaves the view's current drawable in place.
	 */
	private static boolean isAllowedToLoad(String filePath, ImageView imageView) {
		return BitmapWorkerTask.cancelPotentialWork(filePath, imageView);
	}

	private static void loadBitmap(String filePath, final ImageView imageView, Bitmap defaultBitmap, final BitmapWorkerTask task) {
		final AsyncDrawable<BitmapWorkerTask> downloadedDrawable =
				new AsyncDrawable<BitmapWorkerTask>(PMXApplication.getInstance().getResources(), defaultBitmap, task);

		// The default bitmap shows until the task delivers, and the drawable on the view also
		// holds the task for the duration of the load.
		imageView.setImageDrawable(downloadedDrawable);
		imageView.measure(0, 0);

		Utils.executeBackgroundTask(task, filePath);
	}

	public static void loadBitmap(String filePath, ImageView imageView, Bitmap defaultBitmap) {
		if (isAllowedToLoad(filePath, imageView)) {
			final BitmapWorkerTask task = BitmapWorkerTask.create(imageView);
			loadBitmap(filePath, imageView, defaultBitmap, task);
		}
	}

	public static void loadBitmap(String filePath, ImageView imageView, Bitmap defaultBitmap, BitmapTaskListener bitmapTaskListener) {
		if (isAllowedToLoad(filePath, imageView)) {
			final BitmapWorkerTask task = BitmapWorkerTask.create(imageView);
			// The listener is set before the task is started, so it is in place for the whole run.
			task.setListener(bitmapTaskListener);

			loadBitmap(filePath, imageView, defaultBitmap, task);
		}
	}
}
