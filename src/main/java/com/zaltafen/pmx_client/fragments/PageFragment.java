package com.zaltafen.pmx_client.fragments;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.CreateWidgetIconTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the reader pager: a page in portrait, a spread of two pages in landscape. The first
 * landscape spread holds only the first page (on the right), the last one may hold only a left
 * page. The page image is loaded through the reader; the hotzones and widget icons of the pages
 * lie over it and follow its zoom. Video and audio widgets play on the page.
 */
public class PageFragment extends BaseFragment implements ImageZoomView.Callback, CreateWidgetIconTask.Callback {

	private static final String LOG_TAG = PageFragment.class.getSimpleName();

	/**
	 * Zero marks an empty slot of a spread, and no page lookup is made for it.
	 */
	public static final long NO_PAGE_ID = 0;

	private static final String BUNDLE_KEY_EDITION_ID = "edition_id";
	private static final String BUNDLE_KEY_POSITION = "position";
	private static final String BUNDLE_KEY_PRIME_PAGE_ID = "prime_page_id";
	private static final String BUNDLE_KEY_SECOND_PAGE_ID = "second_page_id";
	private static final String BUNDLE_KEY_IS_TEXT_MODE_ENABLED = "is_text_mode_enabled";

	public ImageZoomView mImageView;

	/**
	 * File of the (left) page, null when the spread has no left page.
	 */
	public String mPrimeImagePath;

	/**
	 * File of the right page of a spread, null in portrait and when the spread has no right page.
	 */
	public String mSecondImagePath;

	private long mEditionId;
	private int mPosition;
	private long mPrimePageId;
	private long mSecondPageId;
	private boolean mIsTextModeEnabled;

	private HotzoneContainerView mHotzoneContainer;
	private ViewGroup mWidgetIconsContainer;
	private ViewGroup mMediaContainer;
	private View mProgressContainer;
	private CircularProgressView mProgressCircle;

	private final Matrix mImageMatrix = new Matrix();
	private final List<WidgetIcon> mWidgetIcons = new ArrayList<WidgetIcon>();
	private final List<VideoView> mVideoViews = new ArrayList<VideoView>();
	private MediaPlayer mAudioPlayer;
	private long mAudioWidgetId;
	private OnInteractionChangedListener mOnInteractionChangedListener;

	/**
	 * @param primePageId  the (left) page, NO_PAGE_ID for none
	 * @param secondPageId the right page of a spread, NO_PAGE_ID for none
	 */
	public static PageFragment newInstance(long editionId, int position, long primePageId, long secondPageId,
			boolean isTextModeEnabled) {
		Bundle args = new Bundle();
		args.putLong(BUNDLE_KEY_EDITION_ID, editionId);
		args.putInt(BUNDLE_KEY_POSITION, position);
		args.putLong(BUNDLE_KEY_PRIME_PAGE_ID, primePageId);
		args.putLong(BUNDLE_KEY_SECOND_PAGE_ID, secondPageId);
		args.putBoolean(BUNDLE_KEY_IS_TEXT_MODE_ENABLED, isTextModeEnabled);

		PageFragment pageFragment = new PageFragment();
		pageFragment.setArguments(args);
		return pageFragment;
	}

	/**
	 * True when this fragment shows exactly these pages at this pager position.
	 */
	public boolean isShowing(int position, long primePageId, long secondPageId, boolean isTextModeEnabled) {
		return mPosition == position && mPrimePageId == primePageId && mSecondPageId == secondPageId
				&& mIsTextModeEnabled == isTextModeEnabled;
	}

	public int getPosition() {
		return mPosition;
	}

	/**
	 * May be called before the view exists; initViews then hands the listener on.
	 */
	public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
		mOnInteractionChangedListener = listener;
		if (mImageView != null) {
			mImageView.setOnInteractionChangedListener(listener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initArguments();
		// Uses the ids read just before, so the paths are resolved once per instance.
		initImagePaths();
	}

	private void initArguments() {
		Bundle args = getArguments();
		mEditionId = args.getLong(BUNDLE_KEY_EDITION_ID);
		mPosition = args.getInt(BUNDLE_KEY_POSITION);
		mPrimePageId = args.getLong(BUNDLE_KEY_PRIME_PAGE_ID);
		mSecondPageId = args.getLong(BUNDLE_KEY_SECOND_PAGE_ID);
		mIsTextModeEnabled = args.getBoolean(BUNDLE_KEY_IS_TEXT_MODE_ENABLED);
	}

	private void initImagePaths() {
		mPrimeImagePath = tryGetImagePath(mPrimePageId);
		mSecondImagePath = tryGetImagePath(mSecondPageId);
	}

	private String tryGetImagePath(long pageId) {
		try {
			// A missing edition is logged and also yields null, the same as an empty slot.
			return pageId == NO_PAGE_ID ? null : new Page(pageId, mEditionId).getFilePath();
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryGetImagePath ::", e);
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.page_fragment, container, false);

		initViews(layout);
		initHotzones();
		createWidgetIconsAsync();

		return layout;
	}

	private void initViews(View layout) {
		mImageView = (ImageZoomView) layout.findViewById(R.id.page_fragment_image);
		mImageView.setCallback(this);
		mImageView.setOnInteractionChangedListener(mOnInteractionChangedListener);
		mHotzoneContainer = (HotzoneContainerView) layout.findViewById(R.id.page_fragment_hotzones);
		mWidgetIconsContainer = (ViewGroup) layout.findViewById(R.id.page_fragment_widget_icons);
		mMediaContainer = (ViewGroup) layout.findViewById(R.id.page_fragment_media);
		mProgressContainer = layout.findViewById(R.id.page_fragment_progress_container);
		mProgressCircle = (CircularProgressView) layout.findViewById(R.id.page_fragment_progress_circle);
		// Sets the progress state before the reader has loaded any image.
		handleEmptyPageViewsVisibility();
	}

	private void initHotzones() {
		mHotzoneContainer.setTextModeEnabled(mIsTextModeEnabled);
		// Either id may be NO_PAGE_ID for an empty slot.
		mHotzoneContainer.initHotzonesAsync(mPrimePageId, mSecondPageId);
	}

	private void createWidgetIconsAsync() {
		CreateWidgetIconTask task = new CreateWidgetIconTask(mContext, this);
		task.setTextModeEnabled(mIsTextModeEnabled);
		Utils.executeBackgroundTask(task, mPrimePageId, mSecondPageId);
	}

	/**
	 * The reader loads the page image as soon as the view exists.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((ReaderActivity) getActivity()).loadBitmap(this);
	}

	@Override
	public void onDestroyView() {
		// Media and the rotation stop before super. Icons are dropped because their views leave
		// with the layout.
		removeAllVideoViewsIfNeeded();
		stopAudio();
		mProgressCircle.stopRotation();
		mWidgetIcons.clear();
		super.onDestroyView();
	}

	/* Page image
	 *****************************************************************************************************/

	public boolean isHighQualityLoaded() {
		return mImageView.mIsHighQuality;
	}

	/**
	 * The progress views show while the page has no image (an image still loading has none).
	 */
	public void handleEmptyPageViewsVisibility() {
		if (hasPageImage()) {
			hideProgressContainer();
		} else {
			handleShowProgressContainer();
		}
	}

	private boolean hasPageImage() {
		Drawable drawable = mImageView.getDrawable();
		// A BitmapDrawable without a bitmap counts as no image.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap() != null;
		}
		return drawable != null;
	}

	public void handleShowProgressContainer() {
		mProgressContainer.setVisibility(View.VISIBLE);
		mProgressCircle.startRotation();
	}

	private void hideProgressContainer() {
		mProgressCircle.stopRotation();
		mProgressContainer.setVisibility(View.GONE);
	}

	@Override
	public void onImageChanged() {
		handleEmptyPageViewsVisibility();
		handleOriginalImageScale();
	}

	/**
	 * Hotzone coordinates are in original page pixels; the loader tells the view the scale of the
	 * decoded bitmap.
	 */
	private void handleOriginalImageScale() {
		int originalWidth = mImageView.getOriginalImageWidth();
		int pageBitmapWidth = mImageView.getPageBitmapWidth();
		// Zero means a width is not known yet. The scale is set only once both widths exist, then
		// the matrix is reapplied.
		if (originalWidth > 0 && pageBitmapWidth > 0) {
			mHotzoneContainer.setOriginalImageScale(pageBitmapWidth, originalWidth);
			applyImageMatrix();
		}
	}

	@Override
	public void onImageMatrixChanged(Matrix imageMatrix) {
		// Kept as a copy so applyImageMatrix can reapply the last matrix at any later time.
		mImageMatrix.set(imageMatrix);
		applyImageMatrix();
	}

	/**
	 * Also called before hotzones are used, since they may have been read after the last matrix
	 * change.
	 */
	private void applyImageMatrix() {
		mHotzoneContainer.setHotzoneMatrix(mImageMatrix);
		mHotzoneContainer.invalidate();
		positionWidgetIcons();
	}

	@Override
	public void onSingleTap(MotionEvent event) {
		applyImageMatrix();
		// The matrix is applied first, so the tap is tested against current hotzone positions.
		mHotzoneContainer.checkHotzoneOnClick(event);
	}

	/* Hotzones
	 *****************************************************************************************************/

	public void animateHotzones() {
		applyImageMatrix();
		mHotzoneContainer.animateAllHotzones();
	}

	public void animateSearchResult(long textWidgetId) {
		applyImageMatrix();
		mHotzoneContainer.animateHotzoneOfWidget(textWidgetId);
	}

	/* Widget icons
	 *****************************************************************************************************/

	@Override
	public void onWidgetIconsCreated(List<WidgetIcon> icons) {
		// The view may be gone by the time the icons arrive.
		if (getView() != null) {
			addWidgetIcons(icons);
			positionWidgetIcons();
		}
	}

	private void addWidgetIcons(List<WidgetIcon> icons) {
		for (WidgetIcon icon : icons) {
			// The sonar lies behind its icon.
			mWidgetIconsContainer.addView(icon.getSonar());
			mWidgetIconsContainer.addView(icon);
			// Kept for positioning and for animateWidgetsControls; the list is cleared in
			// onDestroyView.
			mWidgetIcons.add(icon);
		}
	}

	/**
	 * Centres each icon on its control, mapped from original page pixels through the image
	 * matrix. Controls of the right page are offset by one page width.
	 */
	private void positionWidgetIcons() {
		float scale = mImageView.getOriginalImageScale();
		// Zero until the image scale is known; until then icons keep their last translation.
		if (scale > 0) {
			int originalWidth = mImageView.getOriginalImageWidth();
			for (WidgetIcon icon : mWidgetIcons) {
				// Right-page controls use that page's own pixels, so they are shifted by one
				// original page width.
				positionWidgetIcon(icon, scale, icon.mIsSecondPage ? originalWidth : 0);
			}
		}
	}

	private void positionWidgetIcon(WidgetIcon icon, float scale, int offsetX) {
		// Example: control x 100, width 50, scale 0.5 gives (100 + 25) * 0.5 = 62.5. On the right
		// page of a 1000 px original, (1000 + 125) * 0.5 = 562.5.
		float[] center = new float[] {
				(icon.getControlX() + icon.getControlWidth() / 2F + offsetX) * scale,
				(icon.getControlY() + icon.getControlHeight() / 2F) * scale };
		// Maps bitmap pixels to view pixels, including the current zoom and pan.
		mImageMatrix.mapPoints(center);
		// One size serves both axes, so subtracting half of it centres the icon on the point.
		float halfSize = WidgetIcon.ICON_LAYOUT_SIZE / 2F;
		icon.setTranslationX(center[0] - halfSize);
		icon.setTranslationY(center[1] - halfSize);
		icon.getSonar().setTranslationX(center[0] - halfSize);
		icon.getSonar().setTranslationY(center[1] - halfSize);
	}

	/**
	 * Shows the icons and lets their sonar pulse, once the page image is there.
	 */
	public void animateWidgetsControls() {
		// Without an image, nothing is shown or animated.
		if (hasPageImage()) {
			positionWidgetIcons();
			for (WidgetIcon icon : mWidgetIcons) {
				icon.setVisibility(View.VISIBLE);
				icon.setSonarVisibility(View.VISIBLE);
				icon.animateWidgetControl();
			}
		}
	}

	/* Video
	 *****************************************************************************************************/

	/**
	 * Plays the video inside its hotzone; a video that already plays keeps playing.
	 */
	public void handleVideoView(Widget widget) {
		try {
			showVideoView(widget);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: handleVideoView ::", e);
		}
	}

	private void showVideoView(Widget widget) throws HotzoneViewNotFoundException, EditionNotFoundException {
		// Videos are tagged by widget id, so a second tap on a playing video does nothing.
		if (!isVideoShown(widget.mId)) {
			// Hotzone bounds must match the current zoom before the video copies them.
			applyImageMatrix();
			HotzoneView hotzoneView = mHotzoneContainer.getHotzoneView(widget.mId);
			VideoView videoView = createVideoView(hotzoneView, widget.mId);
			mMediaContainer.addView(videoView);
			mVideoViews.add(videoView);
			videoView.setVideoPath(getMediaSource(widget));
			videoView.start();
		}
	}

	private boolean isVideoShown(long widgetId) {
		for (VideoView videoView : mVideoViews) {
			// The tag is a boxed Long from setTag, so it is compared with equals rather than ==.
			if (Long.valueOf(widgetId).equals(videoView.getTag())) {
				return true;
			}
		}
		return false;
	}

	private VideoView createVideoView(HotzoneView hotzoneView, long widgetId) {
		VideoView videoView = new VideoView(mContext);
		// Size and position are fixed here; applyImageMatrix does not move the video afterwards.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(hotzoneView.getWidth(), hotzoneView.getHeight());
		layoutParams.leftMargin = hotzoneView.getLeft();
		layoutParams.topMargin = hotzoneView.getTop();
		videoView.setLayoutParams(layoutParams);
		videoView.setTag(widgetId);
		return videoView;
	}

	public void removeAllVideoViewsIfNeeded() {
		for (VideoView videoView : mVideoViews) {
			videoView.stopPlayback();
			mMediaContainer.removeView(videoView);
		}
		mVideoViews.clear();
	}

	/**
	 * The downloaded file, or the file's URL while it is not on disk.
	 */
	private String getMediaSource(Widget widget) throws EditionNotFoundException {
		// A missing edition throws here; tryGetMediaSource then falls back to the URL.
		String localFilePath = widget.getLocalFilePath();
		return FileHelper.isFile(localFilePath) ? localFilePath : widget.getFileUrl();
	}

	/* Audio
	 *****************************************************************************************************/

	/**
	 * Starts the widget's audio, or stops it when it is the one playing.
	 *
	 * @throws WidgetNotFoundException when the widget has no audio file
	 */
	public void handleAudioView(Widget widget) throws WidgetNotFoundException {
		// Read before stopAudio clears mAudioPlayer, so tapping the playing widget only stops it.
		boolean isPlayingThisWidget = mAudioPlayer != null && mAudioWidgetId == widget.mId;
		stopAudio();
		if (!isPlayingThisWidget) {
			startAudio(widget);
		}
	}

	private void startAudio(Widget widget) throws WidgetNotFoundException {
		String source = tryGetMediaSource(widget);
		// With neither a file nor a URL there is nothing to play.
		if (TextUtils.isEmpty(source)) {
			throw new WidgetNotFoundException(widget.mId);
		}
		// Set before preparing, so a tap during preparation counts as stopping this widget.
		mAudioWidgetId = widget.mId;
		mAudioPlayer = new MediaPlayer();
		tryPlayAudio(source);
	}

	private String tryGetMediaSource(Widget widget) {
		try {
			return getMediaSource(widget);
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryGetMediaSource ::", e);
			return widget.getFileUrl();
		}
	}

	private void tryPlayAudio(String source) {
		try {
			mAudioPlayer.setDataSource(source);
			mAudioPlayer.setOnPreparedListener(createAudioPreparedListener());
			// Preparation runs asynchronously, and playback starts only in onPrepared.
			mAudioPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPlayAudio ::", e);
			// Releases the partly set-up player, so a later tap starts afresh.
			stopAudio();
		}
	}

	private MediaPlayer.OnPreparedListener createAudioPreparedListener() {
		return new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		};
	}

	private void stopAudio() {
		if (mAudioPlayer != null) {
			// release also stops playback, and null marks that no audio is playing.
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
	}
}
