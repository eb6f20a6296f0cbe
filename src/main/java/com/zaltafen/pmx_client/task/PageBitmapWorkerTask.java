/*
 * Decodes one or two page images from disk on a background thread and puts the result into an
 * ImageView. Every read goes through a DecryptionInputStream over a FileInputStream. In portrait
 * one page is decoded. In landscape two pages are drawn side by side onto one bitmap filled with
 * the reader background colour. Each path first reads only the image bounds to size the result,
 * caps it at MAX_BITMAP_SIZE, and passes the original size and scale to an ImageZoomView. Failures
 * are stored in mException and reported on the main thread in onPostExecute through the optional
 * listener. The static helpers let a caller find and cancel an older task bound to the same view
 * before starting a new one.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.LoadBitmapException;
import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.DecryptionInputStream;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PageBitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
{
	private static final String LOG_TAG = PageBitmapWorkerTask.class.getSimpleName();
	
	/**
	 * Used as BitmapFactory inSampleSize values: 1 decodes at full resolution, 2 halves each side,
	 * and only 1 marks an ImageZoomView as high quality.
	 */
	public static final int IN_SIZE_FULL = 1;
	public static final int IN_SIZE_MEDIUM = 2;
	
	/**
	 * Pixel cap for either side of the result; in landscape it applies to the combined width of
	 * both pages.
	 */
	private static final int MAX_BITMAP_SIZE = 2048;

	/**
	 * Weakly held, so the task does not keep the view alive; once it is cleared, sizing throws and
	 * the result is not applied.
	 */
	private final WeakReference<ImageView> mImageViewReference;
	/**
	 * Set only when doInBackground runs, so cancelPotentialWork sees null for a task that has not
	 * started yet.
	 */
	private String mImagePath = null;
	/**
	 * Can be lowered to IN_SIZE_MEDIUM by getBitmapInLowerQuality after an OutOfMemoryError, which
	 * later clears the high quality flag.
	 */
	private int mInSampleSize;
	/**
	 * Written on the background thread and read in onPostExecute; any non-null value means the
	 * load failed.
	 */
	private Exception mException;
	private final boolean mAnimate;
	private int mCanvasBackgroundColor = Color.WHITE;
	private OnPageLoadedListener mListener;

	
	public PageBitmapWorkerTask(ImageView imageView, int inSampleSize, boolean animate) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		mInSampleSize = inSampleSize;
		mAnimate = animate;
		// Read once per task and used to fill the landscape canvas before the pages are drawn.
		mCanvasBackgroundColor = PreferencesHelper.getReaderBackgroundColor();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			// params[0] is the first page and params[1] the second; landscape always reads both,
			// while portrait reads params[1] only when params[0] is null.
			mImagePath = params[0];
			return decodeSampledBitmapFromDisk(params);
		}
		catch (FileNotFoundException e) {
			mException = e;
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			return null;
		}
		catch (OutOfMemoryError e) {
			mException = new LoadBitmapException("OutOfMemoryError");
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			return null;
		}
		catch (LoadBitmapException e) {
			mException = e;
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			return null;
		}
		catch (Exception e) {
			mException = e;
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			return null;
		}
	}

	private Bitmap decodeSampledBitmapFromDisk(String... pageUri) throws FileNotFoundException, LoadBitmapException {
		BitmapFactory.Options options = createBitmapOptions();
		return Utils.isDeviceInPortrait() ? 
									decodePortraitBitmap(pageUri[0] != null ? pageUri[0] : pageUri[1], options) :
									decodeLandscapeBitmap(options, pageUri);
	}

	private BitmapFactory.Options createBitmapOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = mInSampleSize;
		// RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}

	private Bitmap decodePortraitBitmap(String pageUri, BitmapFactory.Options options) throws FileNotFoundException, LoadBitmapException {
		boolean isToLarge = false;
		Bitmap bitmap;
		DecryptionInputStream stream = null;
		try {
			ImageView imageView = mImageViewReference.get();
			// Bounds-only pass: decodeStream fills outWidth and outHeight without allocating
			// pixels; the same options object is reused for the real decode below.
			options.inJustDecodeBounds = true;
			Pair<Integer, Integer> originalDimension = getOriginalDimensions(pageUri, options);
			// Size after sampling, e.g. a 3000x4000 page with inSampleSize 2 gives about
			// 1500x2000.
			Pair<Integer, Integer> newDimension = getDimensionForOption(pageUri, options);
			if (newDimension.first > MAX_BITMAP_SIZE || newDimension.second > MAX_BITMAP_SIZE) {
				isToLarge = true;
			}
			if (isToLarge) {
				newDimension = cropBitmapPortraitDimensions(newDimension);
			}
			// Runs before any pixels are decoded, so a view that is already gone fails fast with a
			// LoadBitmapException.
			setImageViewNewScaleAndDimension(imageView, originalDimension, newDimension);
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			// A new stream is opened because the bounds pass closed its own.
			stream = new DecryptionInputStream(new FileInputStream(pageUri));
			bitmap = isToLarge ?
						Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream, null, options), 
							newDimension.first, newDimension.second, true) :
						BitmapFactory.decodeStream(stream, null, options);
		}
		catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
			bitmap = getBitmapInLowerQuality(pageUri, options);
		}
		finally {
			IOUtils.closeInputStream(stream);
		}
		return bitmap;
	}

	/**
	 * Scales so the longer side becomes MAX_BITMAP_SIZE and the aspect ratio is kept. For example,
	 * 1500x3000 gives a factor of 0.6827 and a result of 1024x2048, 2400x1600 one of 2048x1365.
	 */
	private Pair<Integer, Integer> cropBitmapPortraitDimensions(Pair<Integer, Integer> dimens) {
		// The float cast keeps the division from truncating to 0 for sides above 2048.
		float factor = MAX_BITMAP_SIZE / (float) Math.max(dimens.first, dimens.second);
		int width = (int) (dimens.first * factor), height = (int) (dimens.second * factor);
		return new Pair<Integer, Integer>(width, height);
	}

	private Bitmap decodeLandscapeBitmap(BitmapFactory.Options options, String... pageUri) throws FileNotFoundException, LoadBitmapException {
		boolean isToLarge = false;
		ImageView imageZoomView = mImageViewReference.get();
		options.inJustDecodeBounds = true;
		Pair<Integer, Integer> originalDimension = getOriginalDimensions(pageUri[0] != null ? 
												pageUri[0] : pageUri[1], options);
		Pair<Integer, Integer> newDimension = getDimensionForOption(pageUri[0] != null ? 
												pageUri[0] : pageUri[1], options);
		// Width is doubled because two pages sit side by side, e.g. 1200x1600 pages need 2400
		// pixels and are scaled.
		if (newDimension.first * 2 > MAX_BITMAP_SIZE || newDimension.second > MAX_BITMAP_SIZE) {
			isToLarge = true;
		}
		if (isToLarge) {
			newDimension = cropBitmapLandscapeDimensions(newDimension);
		}
		setImageViewNewScaleAndDimension(imageZoomView, originalDimension, newDimension);
		// Only the first non-null page is measured; drawPage scales both pages to that one size.
		return getDoublePageBitmap(options, newDimension, pageUri);
	}

	private Pair<Integer, Integer> getOriginalDimensions(String pageUri, BitmapFactory.Options options) throws FileNotFoundException {
		// inSampleSize is forced to 1 so the bounds pass reports the full file size, then restored
		// for the sampled decodes that follow.
		int tmpInSampleSize = options.inSampleSize;
		options.inSampleSize = 1;
		Pair<Integer, Integer> originalDimension = getDimensionForOption(pageUri, options);
		options.inSampleSize = tmpInSampleSize;
		return originalDimension;
	}

	private void setImageViewNewScaleAndDimension(ImageView imageView, Pair<Integer, Integer> originalDimension, 
			Pair<Integer, Integer> newDimension) throws LoadBitmapException {
		// Null when the view was collected; doInBackground catches the exception and onPostExecute
		// reports failure.
		if (imageView == null) {
			throw new LoadBitmapException("ImageView was null");
		}
		// A plain ImageView gets no size or scale data; calcOriginalImageScale receives the width
		// of one page even in landscape.
		if (imageView instanceof ImageZoomView) {
			((ImageZoomView) imageView).setOriginalImageDimensions(originalDimension.first, 
					originalDimension.second);
			((ImageZoomView) imageView).calcOriginalImageScale(newDimension.first);
		}
	}

	private Bitmap getDoublePageBitmap(BitmapFactory.Options options, Pair<Integer, Integer> newDimension, String[] pageUri) throws FileNotFoundException {
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		// Twice a page wide, in the same RGB_565 config as the decoded pages.
		Bitmap bitmap = Bitmap.createBitmap(newDimension.first * 2, newDimension.second, Bitmap.Config.RGB_565);
		if (bitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			// Filled first, so a page that is skipped leaves the background colour showing in its
			// half.
			canvas.drawColor(mCanvasBackgroundColor);
			drawPage(pageUri[0], options, newDimension.first, newDimension.second, canvas, true);
			drawPage(pageUri[1], options, newDimension.first, newDimension.second, canvas, false);
		}
		return bitmap;
	}

	/**
	 * Scales so the two pages side by side, or the page height where that is longer, become
	 * MAX_BITMAP_SIZE. For example, a 1200x1600 page gives a factor of 2048/2400 = 0.8533, a page
	 * of 1024x1365, and a combined bitmap of 2048x1365; a 900x2400 page gives 768x2048.
	 */
	private Pair<Integer, Integer> cropBitmapLandscapeDimensions(Pair<Integer, Integer> dimens) {
		float factor = MAX_BITMAP_SIZE / (float) Math.max(dimens.first * 2, dimens.second);
		int height = (int) (dimens.second * factor), width = (int) (dimens.first * factor);
		return new Pair<Integer, Integer>(width, height);
	}

	private Pair<Integer, Integer> getDimensionForOption(String pageUri, BitmapFactory.Options options) throws FileNotFoundException {
		DecryptionInputStream stream = new DecryptionInputStream(new FileInputStream(pageUri));
		try {
			BitmapFactory.decodeStream(stream, null, options);
		} finally {
			IOUtils.closeInputStream(stream);
		}
		// With inJustDecodeBounds set, these out fields hold the size decoded above, scaled by
		// inSampleSize.
		return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
	}

	private Bitmap getBitmapInLowerQuality(String pageUri, BitmapFactory.Options options) throws FileNotFoundException {
		// Half resolution: the page then does not count as high quality.
		options.inSampleSize = mInSampleSize = IN_SIZE_MEDIUM;
		// Opens a fresh stream, since the failed attempt may have read part of the old one.
		DecryptionInputStream stream = new DecryptionInputStream(new FileInputStream(pageUri));
		try {
			return BitmapFactory.decodeStream(stream, null, options);
		} finally {
			IOUtils.closeInputStream(stream);
		}
	}

	private void drawPage(String path, BitmapFactory.Options options, int width, int height, Canvas canvas, boolean isFirst) throws FileNotFoundException, OutOfMemoryError {
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// A null path or a non-positive size draws nothing for that half.
		if (path != null && width > 0 && height > 0) {
			FileInputStream fis = new FileInputStream(path);
			DecryptionInputStream eis = new DecryptionInputStream(fis);
			Bitmap page = null;
			try {
				page = BitmapFactory.decodeStream(eis, null, options);
				if (page != null) {
					Bitmap decodedPage = page;
					// createScaledBitmap may return the same object when the size already matches,
					// so the source is recycled only if a new bitmap was made; otherwise the
					// bitmap about to be drawn would be recycled.
					page = Bitmap.createScaledBitmap(page, width, height, true);
					if (page != decodedPage) {
						decodedPage.recycle();
					}
					if (page != null && !page.isRecycled()) {
						// The first page goes at x = 0 and the second at x = width, e.g. 1024 for
						// 1024x1365 pages.
						canvas.drawBitmap(page, isFirst ? 0 : width, 0, paint);
					}
				}
			} finally {
				tryToCloseStreams(fis, eis);
			}
			// The pixels are already copied onto the canvas bitmap, so the scaled page can be
			// freed.
			recycleBitmaps(page);
		}
	}

	private void recycleBitmaps(Bitmap page) {
		if (page != null) {
			page.recycle();
		}
	}

	private void tryToCloseStreams(FileInputStream fis, DecryptionInputStream eis) {
		try {
			// The decryption stream is closed first; an IOException there skips closing the file
			// stream.
			eis.close();
			fis.close();
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "::drawPage:: " + e.getMessage(), e);
		}
	}
	
	

	/**
	 * Finds the task through the AsyncDrawable the view currently shows; returns null for a null
	 * view or any other drawable.
	 */
	public static PageBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable pageAsyncDrawable = (AsyncDrawable) drawable;
				return (PageBitmapWorkerTask) pageAsyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Returns true when the caller should start a new task. Example: a task loading a.png asked
	 * for b.png is cancelled (true); asked again for a.png, or for null, it keeps running (false);
	 * a task not yet started has a null path and is always cancelled.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		boolean result;
		PageBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.mImagePath;
			if (bitmapData != null && data != null && !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
				result = true;
			} else if (bitmapData == null) {
				bitmapWorkerTask.cancel(true);
				result = true;
			} else {
				result = false;
			}
		} else {
			result = true;
		}

		return result;
	}
	
	/**
	 * The listener is called on the main thread from onPostExecute, so it must be set before the
	 * task finishes.
	 */
	public void setOnPageLoadedListener(OnPageLoadedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Failure is checked first, so once mException is set the bitmap is ignored and only
		// onPageLoadingFailed is sent.
		if (!checkIfBitmapLoadingFailed()
				&& !checkIfTaskWasCancelled(bitmap)) {
			
			trySetImageBitmap(bitmap);
		}
	}

	private boolean checkIfTaskWasCancelled(Bitmap bitmap) {
		boolean result;
		// A cancelled task with a null bitmap is not treated as cancelled here and goes on to
		// report a failure.
		if (isCancelled() && bitmap != null) {
			bitmap.recycle();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private boolean checkIfBitmapLoadingFailed() {
		boolean result;
		if (mException != null) {
			invokePageLoadingFailed();
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	private void trySetImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			final ImageView imageView = mImageViewReference.get();
			PageBitmapWorkerTask bitmapWorkerTask = 
					getBitmapWorkerTask(imageView);
			// Applied only if the view still points to this task; a view reused for another page
			// keeps the newer result, and no listener call is made.
			if (this == bitmapWorkerTask && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		} else {
			// A file the decoder can't read gives no bitmap and no exception.
			invokePageLoadingFailed();
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (bitmap != null) {
			if (mAnimate) {
				setImageBitmapAnimated(imageView, bitmap);
			}
			else {
				imageView.setImageBitmap(bitmap);
			}
			// Drops any cached rendering of the previous content of the view.
			disableDrawingCache(imageView);
			setImageQualityIfNeeded(imageView);
		}
		else {
			invokePageLoadingFailed();
		}
		invokePageBitmapLoaded(imageView);
	}
	
	private void setImageQualityIfNeeded(ImageView imageView) {
		// A full-resolution decode marks the view as high quality; a sampled or reduced one does
		// not.
		if (imageView instanceof ImageZoomView) {
			((ImageZoomView) imageView).mIsHighQuality = 
					mInSampleSize == IN_SIZE_FULL ? true : false;
		}
	}
	
	private void disableDrawingCache(ImageView imageView) {
		imageView.setDrawingCacheEnabled(false);
		imageView.destroyDrawingCache();
	}

	@SuppressWarnings("deprecation")
	private void setImageBitmapAnimated(ImageView imageView, Bitmap bitmap) {
		// Fades from transparent to the page over 200 ms; afterwards the view no longer holds an
		// AsyncDrawable, so getBitmapWorkerTask returns null for it.
		final TransitionDrawable td =
                new TransitionDrawable(new Drawable[]{
                		new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(PMXApplication.getInstance().getResources(), bitmap)
                });
		imageView.setImageDrawable(td);
        td.startTransition(200);
	}

	/**
	 * Both listener calls do nothing when no listener was set.
	 */
	private void invokePageLoadingFailed() {
		if (mListener != null) {
			mListener.onPageLoadingFailed();
		}
	}

	private void invokePageBitmapLoaded(ImageView imageView) {
		if (mListener != null) {
			mListener.onPageBitmapLoaded(imageView);
		}
	}

}
