/*
 * Runs the reading screen for one edition: it reads a cover from the launching intent, looks up
 * the edition, and shows its pages through a PmxViewPager and ReaderPageViewAdapter, one page per
 * position in portrait and two-page spreads in landscape. Each selection flows through
 * onPageSelected into setPageSelected, which stores the index and updates the bookmark state,
 * payment button, pull-down header, download priority and analytics before a one-second delayed
 * reload. Otto events, registered from onResume to onPause only when a cover exists, bring edition
 * data, download progress, hotzone taps and toolbar jumps. Page-link and toolbar jumps push
 * indices onto a back stack.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FragmentNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.MovementGestureListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.pmx_client.views.DownloadProgressBar;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.PmxBookmarkIndicator;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;
import com.zaltafen.pmx_client.views.viewpagertransformer.ReaderViewPagerTransformer;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderFragment extends BaseFragment implements OnPageLoadedListener, ViewPager.OnPageChangeListener, MovementGestureListener {

    private static final String LOG_TAG = ReaderFragment.class.getSimpleName();
    /**
     * Page indices recorded before each link, toolbar or bookmark jump; jumpBackInEdition pops the
     * latest one, so callers must check isPageJumpBackStackEmpty first.
     */
    private Stack<Integer> mPageJumpBackStack;

    private View mJumpToPaymentButton;
    private Cover mCover;
    /**
     * Orientation captured once in onCreateView; every index/position conversion and the
     * download-priority choice read this value rather than asking again.
     */
    private boolean mIsPortrait;
    /**
     * Null until the database holds the edition or an EditionParsedEvent or
     * EditionDidNotChangeEvent supplies it; several handlers check for null, others assume it is
     * set.
     */
    private Edition mEdition;
    private View mLayout;
    private PmxViewPager mViewPager;
    private ReaderPageViewAdapter mViewPagerAdapter;
    private PmxBookmarkIndicator mBookmarkIndicator;
    private ReaderViewPagerTransformer mViewPagerTransformer;
    private DownloadManager mDownloadManager;
    /**
     * Most recently scheduled one-second task, kept so that a newer page selection can cancel it.
     */
    private TimerTask mDelayedActionsTask;
    /**
     * Holds the previous scroll state, because onPageScrollStateChanged stores the new state only
     * after handleScrollState has checked it.
     */
    private int mScrollState;
    /**
     * Counts failed page loads reported to onPageLoadingFailed; it allows two medium-size retries
     * before it is reset to zero.
     */
    private int mPageLoadFailedCounter;
    private DownloadProgressBar mDownloadProgressBar;
    private SlidingMenu mSlidingMenu;
    /**
     * True when the launching intent carried a non-empty search_result extra; unlike that extra it
     * is never cleared, so payment-page titles and analytics keep treating the reader as opened by
     * search.
     */
    private boolean mIsOpenedBySearch;
    private View mPullDownLayout;
    private IconView mBookmarkButton;
    private TextView mPullDownPageNumberText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDownloadManager = DownloadManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.reader_fragment, null);
        mIsPortrait = Utils.isDeviceInPortrait();
        mPageJumpBackStack = new Stack<Integer>();
        
        // The cover must be parsed before the edition lookup, which needs its edition id, and both
        // before the views, which fall back to the error layout when the cover is null.
        initIntentExtras();
        initIsOpenedBySearch();
        tryInitEdition();
        handleInitViews();

        return mLayout;
    }

	private void initIntentExtras() {
		// isAdded guards getActivity, so a detached fragment skips parsing and mCover stays null,
		// which later selects the error layout.
		if (isAdded()) {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                tryInitCover(extras);
            }
        }
	}

	private void tryInitCover(Bundle extras) {
		// A missing or malformed cover extra is only logged; mCover then stays null.
		try {
            initCover(extras);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryInitCover ::", e);
        }
	}

	private void initCover(Bundle extras) throws Exception {
		// The cover arrives as JSON in the cover extra and is turned into a Cover by GsonHelper.
		String coverAsString = extras.getString("cover");
        mCover = GsonHelper.parseCoverFromJson(coverAsString);
	}

	private void initIsOpenedBySearch() {
		Activity activity = getActivity();
        if (activity != null) {
            String searchResultAsJson = activity.getIntent().getStringExtra("search_result");
            // Only the presence of the extra is recorded here; the JSON itself is parsed later in
            // getSearchResultFromIntent.
            mIsOpenedBySearch = !TextUtils.isEmpty(searchResultAsJson);
        }
	}

	private void tryInitEdition() {
		try {
			initEdition();
		} catch (EditionNotFoundException e) {
            // If the edition is not stored yet, mEdition stays null and is filled in when the
            // download manager posts the edition on the bus.
            Log.e(LOG_TAG, ":: tryInitEdition ::" + e.getMessage());
        }
	}

	private void initEdition() throws EditionNotFoundException {
		if (mCover != null) {
			mEdition = DatabaseHelper.getEdition(mCover.mEditionId);
		}
	}
	
	private void handleInitViews() {
		if (mCover == null) {
			initViewsWithoutCover();
        } else {
			initViewsWithCover();
        }
	}

	private void initViewsWithoutCover() {
		// Shown when no cover could be read: the spinner is hidden and a sad smiley with an error
		// text takes its place, and no pager, adapter or bus registration is set up.
		CircularProgressView progressCircle = (CircularProgressView) mLayout.findViewById(R.id.reader_page_progress_circle);
        View sadSmiley = mLayout.findViewById(R.id.reader_page_progress_smiley);
        TextView progressText = (TextView) mLayout.findViewById(R.id.reader_page_progress_text);

        progressCircle.setVisibility(View.INVISIBLE);
        sadSmiley.setVisibility(View.VISIBLE);
        progressText.setText(R.string.error_init_reader_fragment);
	}

	private void initViewsWithCover() {
		// The order matters: initViewPager creates the pager and its transformer, which
		// initSlidingMenu and initViewPagerAdapter need, and the bookmark indicator and payment
		// button are handed to that transformer afterwards.
		initBackgroundColor();
		initViewPager();
		initSlidingMenu();
        initViewPagerAdapter();

        initBookmarkIndicator();
		initJumpToPaymentButton();
		initPullDownViews();
	}

	private void initBackgroundColor() {
        mLayout.findViewById(R.id.reader_fragment_container).setBackgroundColor(PreferencesHelper.getReaderBackgroundColor());
	}

	private void initSlidingMenu() {
		mSlidingMenu = ((ReaderActivity)getActivity()).getSlidingMenu();
        // Registering the pager as ignored keeps swipes on pages from being taken by the sliding
        // menu; the menu is instead toggled from handleOpenMenu.
        mSlidingMenu.addIgnoredView(mViewPager);
	}

	private void initViewPager() {
		mViewPager = (PmxViewPager) mLayout.findViewById(R.id.reader_fragment_view_pager);
        mViewPagerTransformer = new ReaderViewPagerTransformer();

        mViewPager.setOnPageChangeListener(this);
        mViewPager.setMovementGestureListener(this);
        // The transformer later receives the bookmark indicator and payment button from
        // initBookmarkIndicator and initJumpToPaymentButton.
        mViewPager.setPageTransformer(false, mViewPagerTransformer);
	}

	private void initViewPagerAdapter() {
		// mEdition may still be null here when the edition is not stored yet; refreshViewPager
		// later hands the real edition over through refreshEdition.
		mViewPagerAdapter = new ReaderPageViewAdapter(getFragmentManager(), mContext, mEdition);
        mViewPagerAdapter.setOnInteractionChangedListener(new OnInteractionChangedListener() {
            @Override
            public void onZoomChanged(OnInteractionChangedListener.ZoomMode zoomMode) {
            	// Zoom changes move the bookmark indicator only when the current page is
            	// bookmarked, and zooming in always slides the pull-down header away.
            	animateBookmarkIndicatorIfNeeded(zoomMode);
            	animatePullDownLayoutOutIfNeeded(zoomMode);
            }
        });
        mViewPager.setAdapter(mViewPagerAdapter);
	}

	private void animateBookmarkIndicatorIfNeeded(OnInteractionChangedListener.ZoomMode zoomMode) {
		// The bookmark state is read from the pull-down button icon, so this depends on
		// setBookmarkButtonIcon having run for the current page.
		if (isBookmarkButtonSelected()) {
			mBookmarkIndicator.handleAnimationIfAllowed(zoomMode);
        }
	}

	private void animatePullDownLayoutOutIfNeeded(OnInteractionChangedListener.ZoomMode zoomMode) {
		if (zoomMode == OnInteractionChangedListener.ZoomMode.ZOOMED_IN) {
        	animatePullDownLayoutOut();
        }
	}

	private void animatePullDownLayoutOut() {
		// Slides the header up by its full height over 300 ms; isPullDownLayoutVisible treats
		// exactly that offset as hidden.
		mPullDownLayout.animate().translationY(-mPullDownLayout.getHeight()).setDuration(300);
	}

	private void initBookmarkIndicator() {
		mBookmarkIndicator = (PmxBookmarkIndicator) mLayout.findViewById(R.id.page_bookmark_indicator);
        mViewPagerTransformer.setBookmarkIndicator(mBookmarkIndicator);
	}

	private void initJumpToPaymentButton() {
		mJumpToPaymentButton = mLayout.findViewById(R.id.reader_jump_to_payment_page_button);
        mViewPagerTransformer.setJumpToPaymentButton(mJumpToPaymentButton);
	}
	
	private void initPullDownViews() {
		initPullDownLayout();
		initPullDownTitle();
		initPullDownPageNumber();
		initPullDownBookmarkButton();
	}

	private void initPullDownLayout() {
		mPullDownLayout = mLayout.findViewById(R.id.reader_pulldown_layout);
		// A reader opened from another reader keeps the header visible; otherwise it starts hidden
		// above the screen.
		if (!isOpenedFromReader()) {
			initPullDownLayoutPosition();
        }
	}

	private boolean isOpenedFromReader() {
		// request_code defaults to 0, so only intents carrying REQUEST_CODE_OPEN_READER count as
		// opened from a reader.
		return isAdded() && getActivity().getIntent().getIntExtra("request_code", 0) == ReaderActivity.REQUEST_CODE_OPEN_READER;
	}

	private void initPullDownLayoutPosition() {
		// The header's height is known only after layout, so the hiding offset is applied in the
		// layout-prepared callback rather than immediately.
		UiUtils.waitForLayoutPrepared(mPullDownLayout, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View layout) {
                mPullDownLayout.setTranslationY(-layout.getHeight());
            }
        });
	}

	private void initPullDownTitle() {
		TextView editionTitle = (TextView)mLayout.findViewById(R.id.reader_pulldown_edition_title);
        editionTitle.setText(mCover.mTitle);
	    // Caps the title at the screen width minus 176 pixels; on a 1080-pixel-wide display that
	    // leaves 904 pixels.
	    editionTitle.setMaxWidth(getResources().getDisplayMetrics().widthPixels - 176);
	}
	
	private void initPullDownPageNumber() {
		mPullDownPageNumberText = (TextView)mLayout.findViewById(R.id.reader_pulldown_page_number);
		updatePullDownPageNumber();
	}

	private void updatePullDownPageNumber() {
		if (mEdition != null) {
			// Shows the edition's current page position with 1 as its default; nothing is shown
			// while the edition is null.
			mPullDownPageNumberText.setText(mContext.getString(R.string.page, mEdition.getCurrentPagePosition(1)));
		}
	}

	private void initPullDownBookmarkButton() {
		mBookmarkButton = (IconView)mLayout.findViewById(R.id.reader_pulldown_bookmark_button);
		// Branding decides from its bookmarks_enabled flag whether the bookmark button is shown at
		// all.
		mBookmarkButton.setVisibility(Branding.getVisibilityForBoolean("bookmarks_enabled"));
	}

    @Override
    public void onResume() {
        super.onResume();

        // Registration is skipped without a cover, matching tryUnregisterEventBusIfPossible in
        // onPause so that register and unregister stay paired.
        tryRegisterEventBusIfPossible();
    }

	private void tryRegisterEventBusIfPossible() {
		if (mCover != null) {
        	tryRegisterEventBus();
        }
	}

    /**
     * Indices below the adapter count are converted directly. Larger ones, such as the page count
     * used for the payment page, are first mapped through the edition's getPageIndexByPagePosition
     * with the 1-based position pageIndex + 1, and that result is converted.
     */
    private void selectPageByIndex(int pageIndex, boolean smoothScroll) {
        int viewPagerPosition;
        if (pageIndex < mViewPagerAdapter.getCount()) {
            viewPagerPosition = convertPageIndexToViewPagerPosition(pageIndex);
        } else {
        	int mappedPageIndex = mEdition.getPageIndexByPagePosition(pageIndex + 1);
        	viewPagerPosition = convertPageIndexToViewPagerPosition(mappedPageIndex);
        }
        
        mViewPager.setCurrentItem(viewPagerPosition, smoothScroll);
    }

	/**
	 * In portrait index and position match. In landscape position 0 holds the single first page
	 * and each later position holds two pages: index 1 gives 1/2 + 1 = 1, index 2 gives 2/2 = 1,
	 * index 3 gives 2, index 4 gives 2.
	 */
	private int convertPageIndexToViewPagerPosition(int pageIndex) {
		int viewPagerPosition = pageIndex;
		
		if (!mIsPortrait) {
			if (pageIndex == 0) {
				viewPagerPosition = 0;
			} else if (pageIndex % 2 == 0) { // page is right
				viewPagerPosition = pageIndex / 2;
			} else { // page is left
				viewPagerPosition = (pageIndex / 2) + 1;
			}
		}
		
		return viewPagerPosition;
	}
	
    @Override
    public void onPageScrollStateChanged(int state) {
    	// handleScrollState runs before mScrollState is overwritten, so it compares against the
    	// state from the previous callback.
    	handleScrollState(state);
    	
        mScrollState = state;
    }

	private void handleScrollState(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
        	handleOpenMenu();
        }
	}

	private void handleOpenMenu() {
		// Toggles the sliding menu when the pager turns idle without having passed through
		// settling, as after a drag that needed no settling; this never happens while the current
		// page index is 0 or in a preview edition.
		if (!isScrollStateSettling() && mEdition.getCurrentPageIndex(0) > 0 && !isPreview()) {
        	mSlidingMenu.toggle();
        }
	}

	private boolean isScrollStateSettling() {
		return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
	}

	private boolean isPreview() {
		return mEdition != null && mEdition.mIsPreview;
	}

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    	// unused
    }

    @Override
    public void onPageSelected(int position) {
        // The selection bookkeeping runs at once; the heavier widget animation and full-quality
        // reload are deferred by startDelayedActions.
        setPageSelected(position);
        startDelayedActions();
    }

	private void setPageSelected(int viewPagerPosition) {
		// Persists the selected page index for this edition asynchronously, then sets the same
		// index on the edition; the payment, bookmark, toolbar and download steps below read the
		// edition's current page, so this must come first.
		AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, convertViewPagerPositionToPageIndex(viewPagerPosition));
        setPageToEditionByPosition(viewPagerPosition);

        handlePaymentPageIfPossible();
        handlePaymentButtonVisibility();
        setToolbarPageSelected(viewPagerPosition);
        setPageToHighPriorityDownloadIfNeeded();
        updatePullDownPageNumber();
        handleLogFlurryEventShowPage();
	}

	private void setPageToEditionByPosition(int viewPagerPosition) {
		int pageIndex = convertViewPagerPositionToPageIndex(viewPagerPosition);
		mEdition.setCurrentPage(pageIndex);
	}

	/**
	 * Inverse of convertPageIndexToViewPagerPosition that returns the lower index of a spread in
	 * landscape: position 0 gives 0, position 1 gives 1, position 2 gives 3. Portrait passes the
	 * position through.
	 */
	private int convertViewPagerPositionToPageIndex(int viewPagerPosition) {
        int pageIndex = viewPagerPosition;
        if (!mIsPortrait) {
            if (viewPagerPosition == 0) {
                pageIndex = 0;
            } else {
                pageIndex = viewPagerPosition * 2 - 1;
            }
        }
        
        return pageIndex;
    }

	private void handlePaymentPageIfPossible() {
		if (mEdition != null) {
			handlePaymentPage();
        }
	}

	private void handlePaymentPage() {
		// On the payment page the header is slid away and the bookmark indicator is left alone; on
		// other pages the indicator is repositioned and the bookmark state is fetched.
		if (mEdition.isCurPagePayment()) {
        	handleSetPaymentTitleToOpenedBySearch();
        	handleLogPaymentPage();
        	
        	animatePullDownLayoutOut();
        } else {
        	handleBookmarkIndicator();
        }
	}

	private void handleSetPaymentTitleToOpenedBySearch() {
		if (isOpenedBySearch()) {
			setPaymentTitleToOpenedBySearch();
        }
	}

	private void setPaymentTitleToOpenedBySearch() {
		// Posts a bus event asking the payment page to show its search-specific title.
		EventBusProvider.getInstance().post(new ChangePaymentPageTitleEvent(R.string.paymentpage_search_text));
	}
	
	private boolean isOpenedBySearch() {
		return mIsOpenedBySearch;
	}

	private void handleLogPaymentPage() {
		// The analytics source is "search" or "pageSlide", depending on whether the reader was
		// opened from a search result.
		FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, isOpenedBySearch() ? "search" : "pageSlide");
	}

	private void handleBookmarkIndicator() {
		handleBookmarkIndicatorInLandscape();
		tryHandleBookmarkSelectionAsync();
	}

	private void handleBookmarkIndicatorInLandscape() {
		if (isLastPageInLandscape()) {
			mBookmarkIndicator.setLastPagePosition();
        } else {
        	mBookmarkIndicator.setNormalPagePosition();
        }
	}
	
	private boolean isLastPageInLandscape() {
		// In landscape a last page that is not also the first stands alone at its position, so the
		// indicator gets a separate placement for it.
		return !mIsPortrait && mEdition.isCurrentPageLastPage() && !mEdition.isCurrentPageFirstPage();
	}
	
	public void tryHandleBookmarkSelectionAsync() {
		try {
			handleBookmarkSelectionAsync();
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleBookmarkSelectionAsync ::", e);
        }
	}

	private void handleBookmarkSelectionAsync() throws PageNotFoundException {
		// The database check runs asynchronously; the button icon and the indicator are updated
		// together in the callback once the result is known.
		AsyncDatabaseHelper.isPageBookmarked(mEdition.getCurrentPage(), new AutomaticInvokerTaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Boolean isBookmark) {
				ReaderFragment.this.setBookmarkButtonIcon(isBookmark);
				ReaderFragment.this.handleAnimateBookmarkIndicator(isBookmark);
			}
		});
	}

	private void setBookmarkButtonIcon(Boolean isBookmark) {
		// The icon doubles as the bookmark state that isBookmarkButtonSelected reads back, so
		// every bookmark change goes through this method.
		mBookmarkButton.setIcon(isBookmark ? R.string.icon_bookmark_filled : R.string.icon_bookmark);
	}

	private void handleAnimateBookmarkIndicator(Boolean isBookmark) {
		// The indicator animates in only for bookmarked pages that are not the payment page; every
		// other case animates it out.
		if (isBookmark && !mEdition.isCurPagePayment()) {
			mBookmarkIndicator.animateInIfAllowed();
        } else {
        	mBookmarkIndicator.animateOut();
        }
	}

	private void handlePaymentButtonVisibility() {
		// Preview editions show the jump-to-payment button; full editions hide it.
		mJumpToPaymentButton.setVisibility(isPreview() ? View.VISIBLE : View.GONE);
	}

	private void setToolbarPageSelected(int position) {
		EventBusProvider.getInstance().post(new PageSelectedEvent(convertViewPagerPositionToPageIndex(position)));
	}
	
	private void setPageToHighPriorityDownloadIfNeeded() {
		// Reprioritising only matters while the download manager is still downloading this
		// edition.
		if (mDownloadManager.isDownloadRunning(mEdition.mId)) {
			trySetPageToHighPriorityDownload();
        }
	}

	private void trySetPageToHighPriorityDownload() {
		try {
			setCurrentPageToHighPriorityownload();
        } catch (PageNotFoundException e) {
        	Log.e(LOG_TAG, ":: trySetPageToHighPriorityDownload ::" + e, e);
        }
	}

	private void setCurrentPageToHighPriorityownload() throws PageNotFoundException {
		if (mEdition != null) {
			setPageToHighPriorityDownload(mEdition.getCurrentPageId());
        }
	}

	private void setPageToHighPriorityDownload(long pageId) throws PageNotFoundException {
		// Landscape shows two pages per position, so the page next to the current one is raised to
		// high priority as well.
		if (mIsPortrait) {
			mDownloadManager.setPageToHighPriority(pageId);
        } else {
        	mDownloadManager.setPageToHighPriority(pageId);
        	mDownloadManager.setPageToHighPriority(mEdition.getPageIdOfPageNextToCurrentPage());
        }
	}
	
	private void handleLogFlurryEventShowPage() {
		// Ends the timed show-page event of the previous page before a new one is logged; payment
		// pages end the old event but start none.
		FlurryHelper.endTimedEvent("reader_show_page");
		
		if (!mEdition.isCurPagePayment()) {
			FlurryHelper.logReaderEvent("reader_show_page", mEdition);
        }
	}
	
	private void startDelayedActions() {
        if (mViewPagerAdapter != null) {
        	// A pending task from an earlier selection is cancelled (cancelling one that ran does
        	// nothing). That way only the latest page selection triggers the widget animation and
        	// the high-quality reload, one second later.
        	if (mDelayedActionsTask != null) {
                mDelayedActionsTask.cancel();
            }

            mDelayedActionsTask = new TimerTask() {
                @Override
                public void run() {
                    animateWidgetsAndLoadHighQualityPageOnUIThread();
                }
            };

            Timer timer = new Timer();
            timer.schedule(mDelayedActionsTask, 1000L);
        }
    }

	/**
	 * A TimerTask runs on the Timer's own thread, so the work is posted to the UI thread, and only
	 * while the fragment is attached.
	 */
	private void animateWidgetsAndLoadHighQualityPageOnUIThread() {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
					tryAnimateWidgetsAndLoadHighQualityPage();
	            }
	        });
        }
	}

	private void tryAnimateWidgetsAndLoadHighQualityPage() {
		try {
			animateWidgetsAndLoadHighQualityPage();
        } catch (FragmentNotFoundException e) {
        	Log.e(LOG_TAG, ":: tryAnimateWidgetsAndLoadHighQualityPage ::", e);
        }
	}

	private void animateWidgetsAndLoadHighQualityPage() throws FragmentNotFoundException {
		// getCurrentFragment throws FragmentNotFoundException when no current PageFragment is
		// available; tryAnimateWidgetsAndLoadHighQualityPage logs that case.
		PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

		pageFragment.animateWidgetsControls();
		
        // The reload passes this fragment as listener, so a failure reaches onPageLoadingFailed
        // and its medium-size retries.
        if (!pageFragment.mImageView.mIsHighQuality) {
            // reload the page image in full quality
            loadBitmapWithListener(pageFragment, PageBitmapWorkerTask.IN_SIZE_FULL, false);
        }
	}

    @Override
    public void onPageBitmapLoaded(ImageView pageImage) {
    	tryHidePageProgressContainer();
        handleBookmarkIndicatorPosition(pageImage);
        handleIfOpenedBySearch();
    }

	private void tryHidePageProgressContainer() {
		try {
			hidePageProgressContainer();
        } catch (FragmentNotFoundException e) {
        	Log.e(LOG_TAG, ":: tryHidePageProgressContainer :: " + e.getMessage());
        }
	}

	public void hidePageProgressContainer() throws FragmentNotFoundException {
		PageFragment curFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        curFragment.handleEmptyPageViewsVisibility();
	}

	private void handleBookmarkIndicatorPosition(ImageView pageImage) {
		// The indicator position is computed from the first loaded page image only; later loads
		// leave it as it is.
		if (!mBookmarkIndicator.isPositionSet()) {
        	mBookmarkIndicator.calcPosition(pageImage);
            handleBookmarkIndicatorInLandscape();
        }
	}

	private void handleIfOpenedBySearch() {
		SearchResult searchResult = getSearchResultFromIntent();
		if (searchResult != null) {
            setPaymentTitleToOpenedBySearch();
            handleSearchResultDisplay(searchResult);
        }
	}

	/**
	 * The extra is removed after parsing, so a search result is applied once even though both
	 * onPageBitmapLoaded and the edition responses call handleIfOpenedBySearch.
	 */
	private SearchResult getSearchResultFromIntent() {
		SearchResult searchResult = null;
		
		if (isAdded()) {
			Intent intent = getActivity().getIntent();
			String searchResultAsJson = intent.getStringExtra("search_result");
			if (!TextUtils.isEmpty(searchResultAsJson)) {
				searchResult = GsonHelper.parseSearchResultFromJson(searchResultAsJson);
				intent.removeExtra("search_result");
			}
		}
		
		return searchResult;
	}

	private void handleSearchResultDisplay(SearchResult searchResult) {
		// Selects the page without animation, opens the article if text mode allows it, then
		// highlights the hit on the current page fragment.
		selectPageByIndex(searchResult.mPageIndex, false);
		handleOpenArticleActivityIfAllowed(searchResult.mTextWidgetId, searchResult.mArticleText);
        tryShowTextHotzoneOfSearchResult(searchResult);
	}

	private void handleOpenArticleActivityIfAllowed(long widgetId, String articleText) {
		if (isOpenArticleAllowed()) {
			handleOpenArticleActivity(widgetId, articleText);
            FlurryHelper.logOpenTextEvent(mEdition, widgetId);
        }
	}

	private boolean isOpenArticleAllowed() {
		// Articles open only for editions with text mode enabled, while the fragment is attached,
		// and never from the payment page.
		return mEdition.mIsTextModeEnabled && isAdded() && !mEdition.isCurPagePayment();
	}

	private void handleOpenArticleActivity(long widgetId, String articleText) {
		// While the edition updater runs, the article opens from the text carried along; otherwise
		// it opens by widget id.
		if (mDownloadManager.isEditionUpdaterRunning()) {
            ActivityLauncher.launchArticleActivity(mContext, articleText);
        } else {
            ActivityLauncher.launchArticleActivity(mContext, widgetId);
        }
	}

	private void tryShowTextHotzoneOfSearchResult(SearchResult searchResult) {
		try {
			showTextHotzoneOfSearchResult(searchResult);
        } catch (FragmentNotFoundException e) {
        	Log.e(LOG_TAG, ":: tryShowTextHotzoneOfSearchResult ::", e);
        }
	}

	private void showTextHotzoneOfSearchResult(SearchResult searchResult) throws FragmentNotFoundException {
		PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        
		pageFragment.animateSearchResult(searchResult.mTextWidgetId);
	}
	
    @Override
    public void onPageLoadingFailed() {
    	tryHandleReloadLowQualityImage();
    }

	private void tryHandleReloadLowQualityImage() {
		try {
			handleReloadLowQualityImage();
        } catch (FragmentNotFoundException e) {
        	Log.e(LOG_TAG, ":: tryHandleReloadLowQualityImage ::", e);
        }
	}

	private void handleReloadLowQualityImage() throws FragmentNotFoundException {
		PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        // Trace: the first two failures raise the counter to 1 and 2 and each retries at medium
        // size; the third resets it to 0 without reloading. The retry is started without a
        // listener attached.
        if (mPageLoadFailedCounter < 2) {
        	mPageLoadFailedCounter++;
            loadBitmapWithoutListener(pageFragment, PageBitmapWorkerTask.IN_SIZE_MEDIUM, false);
        } else {
        	mPageLoadFailedCounter = 0;
        }
	}
	
    private void showShortToast(int stringResId) {
        toastShort(stringResId);
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        handleResponseFromDownloadManager(event.mEdition);
    }

    private void handleResponseFromDownloadManager(Edition editionInDownload) {
        // Events for other editions are ignored. The event's edition is used directly as the
        // database edition; the steps then hide the reader spinner, install the edition in the
        // pager, set up download progress, apply a pending search result and select the current
        // page.
        if (editionInDownload.mId == mCover.mEditionId) {
            Edition editionFromDatabase = editionInDownload;
            hideReaderProgessContainer();
            setEditionAndRefreshViewPager(editionFromDatabase);
            notifyDataSetChangedAtViewPagerIfTextModeChanged(editionInDownload, editionFromDatabase);
            initDownloadProgressBarIfNeeded();
            handleIfOpenedBySearch();
            handleCurrentPageSelection();
        }
    }

	public void hideReaderProgessContainer() {
		mLayout.findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
	}

	public void setEditionAndRefreshViewPager(Edition editionFromDatabase) {
        // The current page of the old edition is copied onto the new one before mEdition is
        // replaced, since getCurrentPage reads the old field.
        trySetCurrentPageToEdition(editionFromDatabase);

        mEdition = editionFromDatabase;

        refreshViewPagerIfPossible();
        initPaymentButtonVisibility();
        updatePullDownPageNumber();
	}

	private void initPaymentButtonVisibility() {
		// Unlike handlePaymentButtonVisibility, this also hides the button when the current page
		// already is the payment page.
		mJumpToPaymentButton.setVisibility(isPreview() && !mEdition.isCurPagePayment() ? View.VISIBLE : View.GONE);
	}

	private void trySetCurrentPageToEdition(Edition editionFromDatabase) {
		try {
        	editionFromDatabase.setCurrentPage(getCurrentPage());
        } catch (PageNotFoundException e) {
            // The old current page is missing from the new edition: payment handling runs against
            // the still-old mEdition and the new edition moves to its payment page if needed.
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
            handlePaymentPageIfPossible();
            editionFromDatabase.setCurrentPageToPaymentIfNeeded();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::", e);
        }
	}

	private Page getCurrentPage() throws PageNotFoundException, EditionNotFoundException {
		// A null edition is reported as EditionNotFoundException, so on first load the caller's
		// generic catch handles it.
		if (mEdition == null) {
			throw new EditionNotFoundException();
        }
		
		return mEdition.getCurrentPage();
	}

	private void refreshViewPagerIfPossible() {
		if (mViewPagerAdapter != null) {
        	refreshViewPager();
        }
	}

	private void refreshViewPager() {
		// The adapter receives the edition first; then the first position is used if no current
		// page is set, the page is selected, and page 0 gets its extra initialisation.
		mViewPagerAdapter.refreshEdition(mEdition);
		setInitialCurrentPageIfNeeded();
		handleCurrentPageSelection();
		handleFirstPageInitialisation();
	}

	private void setInitialCurrentPageIfNeeded() {
		if (!mEdition.isCurrentPageSet()) {
			setPageToEditionByPosition(0);
        }
	}

	private void handleCurrentPageSelection() {
		int pageIndex = getCurrentPageIndex();
		
		persistPageIndexIfZero(pageIndex);
		selectPageByIndex(pageIndex, false);
	}

	private int getCurrentPageIndex() {
		// An explicit page_index extra wins; without one, the payment page maps to the page count,
		// one past the last index, and any other state to the edition's current index with 0 as
		// default.
		int pageIndex = getPageIndexFromIntent(-1);
		if (pageIndex <= -1) {
			pageIndex = mEdition.isCurPagePayment() ? mEdition.getPagesCount() : mEdition.getCurrentPageIndex(0);
        }
		
		return pageIndex;
	}

	private int getPageIndexFromIntent(int defaultIndex) {
		return isAdded() ? getActivity().getIntent().getIntExtra("page_index", defaultIndex) : defaultIndex;
	}
	
	private void persistPageIndexIfZero(int pageIndex) {
		// Index 0 is written to the edition and persisted here because the selection that follows
		// may not produce onPageSelected, which normally does this.
		if (pageIndex == 0) {
            mEdition.setCurrentPage(0);
            AsyncDatabaseHelper.setLastSelectedPageIndex(mCover.mEditionId, 0);
        }
	}

	private void handleFirstPageInitialisation() {
		// When opening on page 0 the pager already shows position 0, and selecting the item a
		// ViewPager already shows does not call onPageSelected, so the bookmark lookup and delayed
		// actions are started here.
		if (getCurrentPageIndex() == 0) {
            tryHandleBookmarkSelectionAsync();
            startDelayedActions();
        }
	}

	private void notifyDataSetChangedAtViewPagerIfTextModeChanged(Edition editionInDownload, Edition editionFromDatabase) {
		// The adapter is told to rebuild its pages only when the two editions differ in text mode.
		if (editionFromDatabase.mIsTextModeEnabled != editionInDownload.mIsTextModeEnabled) {
            mViewPagerAdapter.notifyDataSetChanged();
        }
	}

    private void initDownloadProgressBar() {
    	// The bar's maximum is the number of downloadable files, computed asynchronously; the bar
    	// is looked up and filled only in that callback, so mDownloadProgressBar stays null until
    	// then.
    	mEdition.getDownloadableFilesCountAsync(new AutomaticInvokerTaskListener<Integer>() {
            @Override
            public void onTaskFinished(Integer filesCount) {
            	mDownloadProgressBar = (DownloadProgressBar) mLayout.findViewById(R.id.reader_download_progress_bar);
                mDownloadProgressBar.setMax(filesCount);
                updateDownloadProgressBar();
            };
        });
    }

    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
    	handleResponseFromDownloadManager(event.mEdition);
    }

    @Subscribe
    public void onEditionPersistingFailed(EditionPersistingFailedEvent event) {
    	toastLong(R.string.toast_error_persist_edition_failed);
    	// Dropping the stored ETag for the edition URL means the next request for it is sent
    	// without that tag.
    	ETagCache.removeETag(mCover.mEditionRequestUrl);
    }
    
    @Subscribe
    public void onEditionRequestFailed(EditionRequestFailedEvent event) {
    	toastLong(R.string.toast_error_edition_request_failed, event.mMessage);
    	ETagCache.removeETag(mCover.mEditionRequestUrl);
    }

    @Subscribe
    public void onEditionDownloadInitialized(EditionDownloadInitializedEvent event) {
        // As soon as a download is initialised, the page being viewed is moved to high priority.
        trySetPageToHighPriorityDownload();
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event) {
        // Events for other editions, or arriving while the edition is null, are ignored; an event
        // whose edition id cannot be read is logged and rejected.
        if (belongsEventToCurrentEdition(event)) {
            handleDownloadedPage();
        }
    }
    
    @Subscribe
    public void onPageDownloadFailed(PageDownloadFailedEvent event) {
    }

    private boolean belongsEventToCurrentEdition(DownloadEvent event) {
        boolean belongs = false;
        try {
            belongs = (mEdition != null) && (event.getEditionId() == mEdition.mId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: belongsEventToCurrentEdition ::", e);
        }

        return belongs;
    }

    private void handleDownloadedPage() {
    	// Any downloaded page of this edition refreshes the current page fragment, whichever page
    	// was actually downloaded.
    	tryRefreshPage();
        updateDownloadProgressBar();
    }

	private void tryRefreshPage() {
		try {
			refreshPage();
        } catch (FragmentNotFoundException e) {
            Log.e(LOG_TAG, ":: tryRefreshPage ::", e);
        }
	}

	private void refreshPage() throws FragmentNotFoundException {
		PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);

        pageFragment.animateWidgetsControls();

        if (!pageFragment.isHighQualityLoaded()) {
            // reload the page image in full quality
            loadBitmapWithListener(pageFragment, PageBitmapWorkerTask.IN_SIZE_FULL, false);
        }
	}
	
    public void loadBitmapWithListener(PageFragment fragment, int inSampleSize, boolean animate) {
        // The fragment itself becomes the listener, so success reaches onPageBitmapLoaded and
        // failure onPageLoadingFailed.
        loadBitmap(fragment, inSampleSize, animate, this);
    }
	
    private void loadBitmap(PageFragment fragment, int inSampleSize, boolean animate, OnPageLoadedListener listener) {
        // Nothing is loaded unless the page fragment is attached and its image files pass the
        // orientation-specific checks.
        if (isAllowedToLoadPage(fragment) && fragment.isAdded()) {

            final ImageZoomView currentImage = fragment.mImageView;

            PageBitmapWorkerTask task = new PageBitmapWorkerTask(currentImage, inSampleSize, animate);
            task.setOnPageLoadedListener(listener);

            Bitmap placeHolderBitmap = createPlaceHolderBitmap(currentImage);

            // The view gets an AsyncDrawable that shows a snapshot of the current image and keeps
            // a reference to the task, so the old picture stays visible while loading and
            // cancelPotentialWork can find this task on the same view later.
            AsyncDrawable<PageBitmapWorkerTask> pageAsyncDrawable = new AsyncDrawable<PageBitmapWorkerTask>(getResources(), placeHolderBitmap, task);
            currentImage.setImageDrawable(pageAsyncDrawable);
            currentImage.measure(ImageView.MeasureSpec.UNSPECIFIED, ImageView.MeasureSpec.UNSPECIFIED);

            // The task receives both image paths; the second may be null, as
            // isAllowedToLoadPageInLandscape shows.
            Utils.executeBackgroundTask(task, fragment.mPrimeImagePath, fragment.mSecondImagePath);
        }
    }
    
    private void loadBitmapWithoutListener(PageFragment fragment, int inSampleSize, boolean animate) {
    	loadBitmap(fragment, inSampleSize, animate, null);
    }

    /**
     * Returns null when the view has no drawable. Otherwise it tries the drawing cache and,
     * failing that, draws the view into a new RGB_565 bitmap of the view's size; a zero width or
     * height makes createBitmap throw and, like running out of memory, leaves null.
     */
    private Bitmap createPlaceHolderBitmap(ImageZoomView currentImage) {
        Bitmap placeHolderBitmap = null;

        if (currentImage.getDrawable() != null) {
            currentImage.setDrawingCacheEnabled(true);
            placeHolderBitmap = currentImage.getDrawingCache(true);

            if (placeHolderBitmap == null) {
                try {
                    placeHolderBitmap = Bitmap.createBitmap(currentImage.getWidth(), currentImage.getHeight(), Bitmap.Config.RGB_565);

                    Canvas canvas = new Canvas(placeHolderBitmap);
                    currentImage.draw(canvas);
                } catch (OutOfMemoryError e) {
                    Log.e(LOG_TAG, "OutOfMemoryError while loading placeholder bitmap");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error while loading placeholder bitmap - width or height was <= 0");
                }
            }
        }

        return placeHolderBitmap;
    }

	private boolean isAllowedToLoadPage(PageFragment fragment) {
		return mIsPortrait ? isAllowedToLoadPageInPortrait(fragment) : isAllowedToLoadPageInLandscape(fragment);
	}

	private boolean isAllowedToLoadPageInPortrait(PageFragment fragment){
		
		// A null prime path counts as present on disk. cancelPotentialWork is evaluated in every
		// case, also when the file is missing.
		boolean isFirstImageOnDisk = fragment.mPrimeImagePath == null || FileHelper.isFile(fragment.mPrimeImagePath);
		boolean isFirstImageNotInLoading = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath, fragment.mImageView);
		
		return isFirstImageOnDisk && isFirstImageNotInLoading;
	}
	
	private boolean isAllowedToLoadPageInLandscape(PageFragment fragment) {
		boolean isFirstImageOnDisk = fragment.mPrimeImagePath == null || FileHelper.isFile(fragment.mPrimeImagePath);
		boolean isFirstImageNotInLoading = PageBitmapWorkerTask.cancelPotentialWork(fragment.mPrimeImagePath, fragment.mImageView);
		
		// Without a prime image only the first page may load, or any page while no edition is
		// known; the second path is not checked then.
		if (fragment.mPrimeImagePath == null) {
			if (mEdition == null) {
				return isFirstImageNotInLoading;
			}
			
			if (mEdition.isCurrentPageFirstPage()) {
				return isFirstImageNotInLoading;
			}
			
			return false;
		} else if (fragment.mSecondImagePath == null) {
			return isFirstImageOnDisk && isFirstImageNotInLoading;
		}
		
		// Two-image positions need both files on disk.
		boolean isSecondImageOnDisk = FileHelper.isFile(fragment.mSecondImagePath);
		
		return isFirstImageOnDisk && isSecondImageOnDisk && isFirstImageNotInLoading;
	}

	private void initDownloadProgressBarIfNeeded() {
		// The first call with an edition creates and sizes the bar asynchronously; later calls
		// only refresh its progress from the file count.
		if (mDownloadProgressBar == null && mEdition != null) {
			initDownloadProgressBar();
        } else {
        	updateDownloadProgressBar();
        }
	}

	private void updateDownloadProgressBar() {
        if (mEdition != null) {
            // Counts this edition's files on disk asynchronously and applies the number in the
            // callback; nothing happens while the edition is null.
            FileHelper.getAmountOfFilesOnDiskOfEditionAsync(mEdition.mId, new AutomaticInvokerTaskListener<Integer>() {
                @Override
                public void onTaskFinished(Integer filesOnDisk) {
                	ReaderFragment.this.updateDownloadProgressBar(filesOnDisk);
                };
            });
        }
    }
	
	private void updateDownloadProgressBar(int progress) {
		if (mDownloadProgressBar != null) {
			// The bar shows while a download runs and not every file is on disk: with a maximum of
			// 40, 25 files animate it to 25, while 40 files, or a stopped download, hide it.
			if (progress != mDownloadProgressBar.getMax() && mDownloadManager.isDownloadRunning(mCover.mEditionId)) {
				mDownloadProgressBar.show();
				mDownloadProgressBar.animateProgress(progress);
			} else {
				mDownloadProgressBar.hide();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only results from a reader started by openCoverOnPage carry this request code.
		if (requestCode == ReaderActivity.REQUEST_CODE_OPEN_READER) {
			// reset current pull down layout position
			mPullDownLayout.setTranslationY(0);
        }
	}
	
    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event) {
        if (belongsEventToCurrentEdition(event)) {
            handleDownloadedWidget(event);
        }
    }
    
    private void handleDownloadedWidget(WidgetDownloadedEvent event) {
    	updateDownloadProgressBar();
    }

    @Subscribe
    public void onWidgetDownloadFailed(WidgetDownloadFailedEvent event) {
    }
	
    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
        // A finished download hides the bar whatever the file count is.
        if (mDownloadProgressBar != null) {
        	mDownloadProgressBar.hide();
        }
    }

    @Subscribe
    public void onHotzoneClicked(HotzoneClickEvent event) {
    	// A tap while the header is visible only hides the header; the widget opens on a later
    	// tap.
    	if (isPullDownLayoutVisible()) {
			animatePullDownLayoutOut();
        } else {
        	tryOpenWidget(event.getWidgetId());
        }
    }

	private void tryOpenWidget(long widgetId) {
		try {
            openWidget(DatabaseHelper.getWidget(widgetId));
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, " :: tryOpenWidget :: ", e);
        }
	}

    private void openWidget(Widget widget) {
        // Video views on the page are removed before any widget other than a video opens; errors
        // there are logged and do not stop the widget from opening.
        tryRemoveAllVideoViewsIfNeeded(widget);

        // Each widget type goes to its handler; types not listed do nothing.
        switch (widget.getType()) {
            case TEXT:
                // TEXT widgets pass their content as article text, which is used while the edition
                // updater runs.
                handleOpenArticleActivityIfAllowed(widget.mId, widget.mContent);
                break;

            case IMAGE:
                openImageGallery(widget);
                break;

            case IMAGE_CLIPPING:
                openImageClipping(widget);
                break;

            case URL_INTERN:
            case URL_EXTERN:
            case FACEBOOK:
            case TWITTER:
            case YOUTUBE:
                handleUrlWidget(widget);
                break;

            case EMAIL:
                openMailActivity(widget);
                break;

            case VIDEO:
            	tryOpenVideo(widget);
                break;

            case AUDIO:
                tryOpenAudio(widget);
                break;

            case GALLERY:
            case CLASSIC:
            case MAPS:
                openWidgetActivity(widget);
                break;

            case PAGE:
            	tryHandlePageLink(widget);
                break;

            case DEEP_LINK:
                tryHandleOpenDeepLink(widget);
                break;

            default:
                break;
        }
    }

	private void tryRemoveAllVideoViewsIfNeeded(Widget widget) {
		try {
			removeAllVideoViewsIfNeeded(widget);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRemoveAllVideoViewsIfNeeded ::", e);
        }
	}

	private void removeAllVideoViewsIfNeeded(Widget widget) throws Exception {
		if (widget.getType() != WidgetType.VIDEO) {
			PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
			pageFragment.removeAllVideoViewsIfNeeded();
        }
	}

	private void openImageGallery(Widget widget) {
		if (isAdded()) {
			ActivityLauncher.launchImageGalleryActivity(mContext, widget.mId);
            FlurryHelper.logOpenImageEvent("page", mEdition, widget.mId);
        }
	}

	private void openImageClipping(Widget widget) {
		if (isAdded()) {
			ActivityLauncher.launchImageClippingActivity(mContext, widget.mId);
            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
	}

	private void tryOpenVideo(Widget widget) {
		try {
			openVideo(widget);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryOpenVideo ::", e);
        }
	}

	private void openVideo(Widget widget) throws FragmentNotFoundException {
        PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
		// Videos are handled inside the current page fragment and are logged only when that
		// fragment exists.
		pageFragment.handleVideoView(widget);
        FlurryHelper.logWidgetEvent(mEdition, widget);
	}

	private void tryOpenAudio(Widget widget) {
		try {
			openAudio(widget);
        } catch (Exception e) {
        	Log.e(LOG_TAG, ":: tryOpenAudio ::", e);
        }
	}

	private void openAudio(Widget widget) throws WidgetNotFoundException, FragmentNotFoundException {
        PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
		pageFragment.handleAudioView(widget);
        FlurryHelper.logWidgetEvent(mEdition, widget);
	}

	private void openWidgetActivity(Widget widget) {
		if (isAdded()) {
			ActivityLauncher.launchWidgetActivity(mContext, widget.mId);
            FlurryHelper.logWidgetEvent(mEdition, widget);
            
            // The widget activity is launched regardless; the toast only warns when no network is
            // available.
            showToastIfNoNetwork(R.string.toast_no_network_for_classic_widget);
        }
	}
	
	private void showToastIfNoNetwork(int stringResId) {
		if (!NetworkHelper.isNetworkAvailable()) {
			toastLong(stringResId);
        }
	}

	private void tryHandlePageLink(Widget widget) {
		try {
			handlePageLink(widget);
        } catch (NumberFormatException e) {
        	Log.e(LOG_TAG, ":: tryHandlePageLink :: widget content is not a long: " + widget.mContent, e);
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
        }
	}

	private void handlePageLink(Widget widget) throws NumberFormatException {
		handlePageJumpBackStackIndexAndPullDownLayout();
		// Widget content holds the target page id as a decimal number; Long.valueOf throws
		// NumberFormatException otherwise, which tryHandlePageLink reports with a corrupt-widget
		// toast.
		long pageId = Long.valueOf(widget.mContent);
        trySelectPageById(pageId, true);
        FlurryHelper.logWidgetEvent(mEdition, widget);
	}

	private void handlePageJumpBackStackIndexAndPullDownLayout() {
		// Pushes the current index, 0 by default, for jumpBackInEdition to restore, and slides the
		// header in.
		mPageJumpBackStack.push(mEdition.getCurrentPageIndex(0));
		animatePullDownLayoutIn();
	}

	private void animatePullDownLayoutIn() {
		mPullDownLayout.animate().translationY(0).setDuration(300);
	}

	private void trySelectPageById(long pageId, boolean smooth) {
		try {
			selectPageById(pageId, smooth);
        } catch (PageNotFoundException e) {
            // A link to a page missing from the database leads to the payment page in preview
            // editions and otherwise does nothing.
            jumpToPaymentPageIfPreview();
        }
	}

	private void selectPageById(long pageId, boolean smooth) throws PageNotFoundException {
		Page page = DatabaseHelper.getPage(pageId);
        selectPageByIndex(page.mIndex, smooth);
	}

	private void jumpToPaymentPageIfPreview() {
		if (isPreview()) {
            jumpToPaymentPage();
        }
	}

	private void handleUrlWidget(Widget widget) {
		if (isAdded()) {
            // External-browser widgets open their content URL outside the app; all other URL and
            // social types open in the in-app web view by widget id.
            if (widget.isExternalBrowserWidget()) {
                ActivityLauncher.launchExternalBrowser(mContext, widget.mContent);
            } else {
                ActivityLauncher.launchWebViewActivity(mContext, widget.mId);
            }

            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
	}

	private void openMailActivity(Widget widget) {
		if (isAdded()) {
            ActivityLauncher.launchMailActivity(mContext, widget.mContent);
            FlurryHelper.logWidgetEvent(mEdition, widget);
        }
	}

	private void tryHandleOpenDeepLink(Widget widget) {
		try {
            handleOpenDeepLink(widget.getSharedData());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleOpenDeepLink ::", e);
            Toaster.toastLong(R.string.error_init_reader);
        }
	}

    /**
     * A locally stored cover is opened directly; if none exists, the cover is requested from the
     * server, stored, and then opened on the same page number.
     */
    private void handleOpenDeepLink(SharedWidgetData deepLinkData) {
		try {
            Cover cover = DatabaseHelper.getCover(deepLinkData.mEditionId);
            handleOpenCoverOnPage(cover, deepLinkData.mPageNumber);
        } catch (CoverNotFoundException e) {
            RequestListener<Reader> coverRequestListener = createCoverRequestListenerForDeepLinking(deepLinkData.mPageNumber);
            trySendCoverRequestIfNetwork(deepLinkData.mEditionId, coverRequestListener);
        }
	}

	private void handleOpenCoverOnPage(Cover cover, int pageNumber) {
		// The listener set here is what launches the reader once OpenCoverHelper finishes with the
		// cover.
		OpenCoverHelper openCoverHelper = new OpenCoverHelper(this);
        openCoverHelper.setOpenCoverListener(createOpenCoverListener(cover, pageNumber));
        openCoverHelper.handleOpenCoverIfNetwork(cover);
	}
	
	private AutomaticInvokerTaskListener<Void> createOpenCoverListener(final Cover cover, final int pageNumber) {
		return new AutomaticInvokerTaskListener<Void>() {
            @Override
			public void onTaskFinished(Void voidObj) {
                ReaderFragment.this.openCoverOnPage(cover, pageNumber);
            }
        };
	}

	private void openCoverOnPage(Cover cover, int pageNumber) {
		// page numbers start at 1, page indices at 0
        int pageIndex = pageNumber - 1;
        // The request code marks the new reader as opened from a reader. isOpenedFromReader
        // reads the same code, and onActivityResult uses it to reset the pull-down layout.
        ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageIndex,
                ReaderActivity.REQUEST_CODE_OPEN_READER);
        // After launching, the cover is marked as no longer new in the database.
        AsyncDatabaseHelper.updateCoverNotNew(cover);
	}

	private RequestListener<Reader> createCoverRequestListenerForDeepLinking(final int pageNumber) {
		return new RequestListener<Reader>() {
            @Override
			public void onResponse(Reader response, int statusCode) {
            	// The progress dialog shown by sendCoverRequest is dismissed after success and
            	// failure alike.
            	tryHandleCoverResponseForDeepLinking(response, pageNumber);
            	dismissProgressDialog();
            }

            @Override
			public void onResponseFailed(Exception cause) {
                Log.e(LOG_TAG, ":: onResponseFailed ::", cause);
                Toaster.toastLong(R.string.error_init_reader);
                dismissProgressDialog();
            }
        };
	}
	
    private void tryHandleCoverResponseForDeepLinking(Reader response, int pageNumber) {
		try {
            handleCoverResponseForDeepLinking(response, pageNumber);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleCoverResponseForDeepLinking ::", e);
            Toaster.toastLong(R.string.error_init_reader);
        }
	}

	private void handleCoverResponseForDeepLinking(Reader response, int pageNumber) throws Exception {
		// The response is parsed into a cover, its links are resolved, and the cover is stored
		// before opening, so a later deep link to this edition finds it locally.
		Cover cover = GsonHelper.parseCoverFromReader(response);
        cover.initUrlsFromJsonHalLinks();
        
		AsyncDatabaseHelper.createOrUpdateCover(cover);
        handleOpenCoverOnPage(cover, pageNumber);
	}
	
	private void trySendCoverRequestIfNetwork(long editionId, RequestListener<Reader> coverRequestListener) {
		// Without network the request is not sent, so no progress dialog appears and only a toast
		// is shown.
		if (NetworkHelper.isNetworkAvailable()) {
        	trySendCoverRequest(editionId, coverRequestListener);
        } else {
        	Toaster.toastLong(R.string.toast_no_internet_connection);
        }
	}

	private void trySendCoverRequest(long editionId, RequestListener<Reader> coverRequestListener) {
		try {
			sendCoverRequest(editionId, coverRequestListener);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: trySendCoverRequest ::", e);
            Toaster.toastLong(R.string.error_init_reader);
        }
	}

	private void sendCoverRequest(long editionId, RequestListener<Reader> coverRequestListener) throws ApiNotInitializedException {
		showProgressDialog();
        ServerHelper.sendCoverRequest(editionId, coverRequestListener);
	}

	@Subscribe
	public void onToolbarImageItemClick(ToolbarImageItemClickEvent event) {
		// Toolbar thumbnail, bookmark and page clicks all record the current index for jumping
		// back and show the header before scrolling smoothly.
		handlePageJumpBackStackIndexAndPullDownLayout();
		selectPageByIndex(event.mPageIndex, true);
	}

	@Subscribe
	public void onToolbarBookmarkItemClick(ToolbarBookmarkItemClickEvent event) {
		handlePageJumpBackStackIndexAndPullDownLayout();
		selectPageByIndex(event.mPageIndex, true);
	}
	
    @Subscribe
    public void onHotzoneClickMissed(HotzoneClickMissedEvent event) {
    	if (isPullDownLayoutVisible()) {
    		animatePullDownLayoutOut();
        } else {
        	handleAnimateHotzonesAndControls();
        }
    }

	private void handleAnimateHotzonesAndControls() {
		// Taps outside hotzones highlight them only when that preference is enabled, and only then
		// is the event logged.
		if (PreferencesHelper.isHotzonesHighlightedEnabled()) {
            tryShowHotzonesAndAnimateControls();
            FlurryHelper.logReaderEvent("reader_hotzone_highlight", mEdition);
        }
	}

	private boolean isPullDownLayoutVisible() {
		// Hidden means shifted up by at least the full height: with a height of 120, a translation
		// of -120 is hidden and -60 is visible.
		float yValue = -mPullDownLayout.getTranslationY();
		
		return yValue < mPullDownLayout.getHeight();
	}
	
	private void tryShowHotzonesAndAnimateControls() {
		try {
			showHotzonesAndAnimateControls();
        } catch (FragmentNotFoundException e) {
        	Log.e(LOG_TAG, ":: tryShowHotzonesAndAnimateControls ::", e);
        }
	}
	
    public void showHotzonesAndAnimateControls() throws FragmentNotFoundException {
        PageFragment pageFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        pageFragment.animateHotzones();
        pageFragment.animateWidgetsControls();
    }

    @Subscribe
    public void onToolbarSearchResultClicked(ToolbarSearchResultClickedEvent event) {
        handleSearchResultDisplay(event.mSearchResult);
    }

    @Subscribe
    public void onToolbarPageClicked(ToolbarPageClickedEvent event) {
        handlePageJumpBackStackIndexAndPullDownLayout();
        selectPageByIndex(event.mPageIndex, true);
    }
    
    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event) {
    	// After a purchase the pager scrolls back to the first page.
    	selectPageByIndex(0, true);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	tryUnregisterEventBusIfPossible();
    }

	private void tryUnregisterEventBusIfPossible() {
		if (mCover != null) {
            tryUnregisterEventBus();
        }
	}
    
	public void startCurrentPageDownload() {
		// The page's progress container is shown even when starting the download failed, since
		// that failure is only logged.
		tryDownloadCurrentPage();
		tryShowPageProgressContainer();
	}

	private void tryDownloadCurrentPage() {
		try {
            handlePageDownload();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: onClickDownloadPage ::", e);
        }
	}

	private void handlePageDownload() throws Exception {
		Page currentPage = mEdition.getCurrentPage();
        mDownloadManager.downloadSeperatePageAsync(currentPage);
        
        // In landscape, for any page after the first, the following page at index + 1 is
        // downloaded too.
        if (Utils.isDeviceInLandscape()) {
        	int indexOfCurrentPage = currentPage.mIndex;
			
            if (indexOfCurrentPage > 0) {
            	Page nextPage = mEdition.getPage(indexOfCurrentPage + 1);
                mDownloadManager.downloadSeperatePageAsync(nextPage);
            }
        }
	}

	private void tryShowPageProgressContainer() {
		try {
			showPageProgressContainer();
        } catch (FragmentNotFoundException e) {
        	Log.e(LOG_TAG, ":: tryShowPageProgressContainer ::", e);
        }
	}
	
	private void showPageProgressContainer() throws FragmentNotFoundException {
        PageFragment curFragment = mViewPagerAdapter.getCurrentFragment(PageFragment.class);
        curFragment.handleShowProgressContainer();
	}
	
	public void tryTogglePageBookmarkedAsync() {
		try {
			// Fails and is logged when the edition is null or has no current page.
			togglePageBookmarkedAsync(mEdition.getCurrentPage());
        } catch (Exception e) {
        	Log.e(LOG_TAG, ":: tryTogglePageBookmarkedAsync ::", e);
        }
	}
	
	private void togglePageBookmarkedAsync(Page page) {
		// The icon decides the direction: a filled icon deletes the bookmark, any other icon
		// creates one.
		if (isBookmarkButtonSelected()) {
			unsetPageBookmarkedAsync(page);
        } else {
        	setPageBookmarkedAsync(page);
        }
	}
    
    private boolean isBookmarkButtonSelected() {
    	// Compares the button's text with the filled-icon string, because IconView shows its icon
    	// as text.
    	return TextUtils.equals(mBookmarkButton.getText().toString(), mContext.getString(R.string.icon_bookmark_filled));
    }
    
    private void unsetPageBookmarkedAsync(Page page) {
        // Icon, indicator, bus event and toast follow only after the database deletion finishes.
        AsyncDatabaseHelper.deleteBookmark(page, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void aVoid) {
                ReaderFragment.this.setBookmarkButtonIcon(false);
                ReaderFragment.this.handleAnimateBookmarkIndicator(false);
                EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
                ReaderFragment.this.showShortToast(R.string.toast_bookmark_deleted);
            }
        });
    }

    private void setPageBookmarkedAsync(Page page) {
        // The UI updates follow the stored bookmark, and a thumbnail is then started for it.
        AsyncDatabaseHelper.createBookmark(page, new AutomaticInvokerTaskListener<Bookmark>() {
            @Override
			public void onTaskFinished(Bookmark bookmark) {
                ReaderFragment.this.setBookmarkButtonIcon(true);
                ReaderFragment.this.handleAnimateBookmarkIndicator(true);
                EventBusProvider.getInstance().post(new BookmarkAddedEvent());
                ReaderFragment.this.showShortToast(R.string.toast_bookmarks_added);
                FileHelper.tryCreatePageBookmarkThumbnailAsync(bookmark);
            }
        });

        // The analytics event is logged immediately, before the asynchronous creation has
        // finished.
        FlurryHelper.logReaderEvent("reader_set_bookmarks", mEdition);
    }
    
    public void jumpToPaymentPage() {
    	// ViewPager clamps an item equal to the count to the last position, so this scrolls
    	// smoothly to the last item.
    	mViewPager.setCurrentItem(mViewPagerAdapter.getCount(), true);
    	mJumpToPaymentButton.setVisibility(View.GONE);
    }

	public boolean isViewPagerInitialized() {
		// Counts as initialised only once the adapter exists and holds at least one page.
		return mViewPagerAdapter != null && mViewPagerAdapter.getCount() > 0;
	}
	
    @Override
    public void onSwipedUp() {
        // Unused
    }

    @Override
    public void onSwipedDown() {
        animatePullDownLayoutIn();
    }
    
	@Override
	public boolean onDown(MotionEvent e) {
		// Any touch down on the pager hides the header; a swipe down brings it back.
		animatePullDownLayoutOut();
		return false;
	}

	public boolean isPageJumpBackStackEmpty() {
		return mPageJumpBackStack.isEmpty();
	}

	public void jumpBackInEdition() {
		// pop throws EmptyStackException on an empty stack, so callers check
		// isPageJumpBackStackEmpty first; the header slides in again after the jump.
		selectPageByIndex(mPageJumpBackStack.pop(), true);
		animatePullDownLayoutIn();
	}
}
