package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.ReaderFragment;
import com.zaltafen.pmx_client.fragments.ReaderToolbarFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class ReaderActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenedListener,
		SlidingMenu.OnClosedListener {

	private static final String LOG_TAG = ReaderActivity.class.getSimpleName();
	
	/**
	 * Must be set as Intent Bundle to open R.Activity.
	 * Has to contain a (gson) Cover as Json !
	 */
	public static final String INTENT_KEY_COVER = "cover";
	
	/**
	 * Intent key for the index of the page to open.
	 * 
	 * Optional
	 */
	public static final String INTENT_KEY_PAGE_INDEX = "page_index";
	
	/**
	 * Intent key for the request code the reader was opened with.
	 * 
	 * Optional
	 */
	public static final String INTENT_KEY_REQUEST_CODE = "request_code";
	
	/**
	 * Key is used to hand over search results from search activity to reader activity.
	 */
	public static final String INTENT_KEY_SEARCH_RESULT = "search_result";
	
	/**
	 * Default Request Code for Open the Reader Activity.
	 * Is used as Request Code to open the Reader ( startActivityForResult ).
	 * The Activity that started the Reader can call finish, if its onActivityResult is fired with 
	 * requestCode== REQUEST_CODE_OPEN_READER and resultCode== RESULT_FINISH_VIA_HOME !
	 */
	public static final int REQUEST_CODE_OPEN_READER = 2001;
	
	/**
	 * This will be set as Result code from this activity when the home button is clicked.
	 */
	private static final int RESULT_FINISH_VIA_HOME = 100;
	
	/**
	 * Width of the sliding menu in dp.
	 */
	public static final int SLIDING_MENU_WIDTH = 272;
	
	/** Holds the view which are in the region of the slidingDrawer */
	private SlidingMenu mSlidingMenu;
	
	private Cover mCover;
	
	private ReaderFragment mReaderFragment;
	
	private ReaderToolbarFragment mToolbarFragment;
	
	/**
	 * <pre>
	 * - inits mCover
	 * - inits SlidingMenu through resource
	 * - checks isOpenedInitial
	 * </pre>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.applyReaderScreenOrientation(this);
		// requestWindowFeature must run before setContentView, or Android rejects it once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.magazin_reader_activity);
		// The sliding menu needs a behind view; initSlidingMenu's setMenu replaces it with the
		// toolbar layout. The reader fragment and its views lie in the content view, the toolbar
		// fragment in the menu, and both are looked up by id from there.
		setBehindContentView(R.layout.reader_fragment);

		// This must come first: the later steps read mCover. If the extras are missing or
		// unparsable, finish() has been called, but onCreate still runs to the end. That is why
		// handleInitReaderFragment checks mCover again.
		initIntentExtras();
		initSlidingMenu();
		handleInitReaderFragment();
		// Runs whether or not a cover could be loaded.
		handleOpenHelp();
	}

	/**
	 * Inits the cover mCover through Json from intent extras.
	 */
	private void initIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		} else {
			tryInitCover(extras);
			finishIfCoverNull();
		}
	}

	/**
	 * A wrapper for initCover, catches errors that could occur.
	 * @param extras Bundle
	 */
	private void tryInitCover(Bundle extras) {
		// Any failure while parsing or logging is only logged. mCover then stays null, or stays
		// set if parsing succeeded but a later step threw, and finishIfCoverNull decides on that.
		try {
			initCover(extras);
		} catch(Exception e) {
			Log.e(LOG_TAG, ":: initCover ::", e);
		}
	}

	/**
	 * Inits cover by Json string from bundle. Also logs the opening in the database and by flurry.
	 * 
	 * @param extras Bundle
	 */
	private void initCover(Bundle extras) throws Exception {
		String coverAsString = extras.getString(INTENT_KEY_COVER);
		mCover = GsonHelper.parseCoverFromJson(coverAsString);
		// These calls only run after a successful parse, so a bad Json string records no open
		// event.
		AsyncDatabaseHelper.updateCoverLastOpened(mCover);
		FlurryHelper.logOpenReaderEvent(mCover);
	}

	/**
	 * If mCover is still null, this ReaderActivity will be finished through calling finish();
	 */
	private void finishIfCoverNull() {
		if (mCover == null) {
			finish();
		}
	}

	/**
	 * Setups the sliding menu with all its necessary properties and listeners.
	 */
	private void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setBehindOffset(getBehindOffset());
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		// With TOUCHMODE_NONE the menu cannot be swiped open over the reader. It opens only
		// through toggle calls such as onClickOpenMenuSlider.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSlidingMenu.setMenu(R.layout.reader_toolbar_fragment);
		// The opened and closed callbacks swap the grip arrow icon and reset toolbar state. See
		// onOpened and onClosed.
		mSlidingMenu.setOnOpenedListener(this);
		mSlidingMenu.setOnClosedListener(this);
	}

	/**
	 * Calculates and returns the offset of the sliding menu respectively the reader screen.
	 * @return int offset
	 */
	private int getBehindOffset() {
		// The toolbar menu is SLIDING_MENU_WIDTH dp wide and the reader keeps the rest of the
		// screen width. With density 2 and 1080 px width, the menu is 544 px and the offset is 536
		// px. On screens narrower than the menu (for example 480 px at density 2, giving -64), the
		// offset falls back to 50 dp (100 px), so the reader stays partly visible.
		float density = PMXApplication.getDisplayMetrics().density;
		float slideWidth = SLIDING_MENU_WIDTH * density;
		int offset = (int) (PMXApplication.getDisplayMetrics().widthPixels - slideWidth);
		if(offset < 0){
			offset = (int)(50 * density);
		}
		return offset;
	}

	/**
	 * Inits mReaderFragment if a cover is available, otherwise shows an error toast.
	 */
	private void handleInitReaderFragment() {
		if (mCover == null) {
			Toaster.toastLong(R.string.error_init_reader);
		} else {
			tryInitReaderFragment();
		}
	}
	
	/**
	 * Initializes reader fragment. Can fail with EditionNotFound Exception, which is logged.
	 */
	private void tryInitReaderFragment() {
		// When no edition exists, the fragments keep their initial state and the progress
		// container is never hidden from here.
		try {
			initReaderFragments();
		} catch (EditionNotFoundException e) {
			Log.w(LOG_TAG, ":: tryInitReaderFragment ::" + e.getMessage());
		}
	}

	/**
	 * Looks up the reader- and the toolbar fragment and passes the edition to them asynchronously.
	 * 
	 * @throws EditionNotFoundException if no edition was found for the passed editionid
	 */
	private void initReaderFragments() throws EditionNotFoundException {
		mReaderFragment = (ReaderFragment) getSupportFragmentManager().findFragmentById(R.id.reader_fragment);
		mToolbarFragment = (ReaderToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.reader_toolbar_fragment);
		setEditionToFragmentsAsync();
	}

	/**
	 * Asynchronously gets the correct edition for the mEditionId and passes it to the reader
	 * and toolbar fragment.
	 */
	private void setEditionToFragmentsAsync() {
		// The callback runs after the lookup completes. By then the fragments must be resolved,
		// which initReaderFragments does before this call.
		AsyncDatabaseHelper.getEdition(mCover.mEditionId, new AutomaticInvokerTaskListener<Edition>() {
			@Override
			public void onTaskFinished(Edition edition) {
				mReaderFragment.setEditionAndRefreshViewPager(edition);
				mToolbarFragment.initRestWithEdition(edition);
				handleHideProgressContainer();
			}
		});
	}
	
	/**
	 * If the reader's view pager initialization is already completed, the progress bar will be hidden.
	 */
	private void handleHideProgressContainer() {
		// If the view pager is not ready yet, hiding is left to a later call of
		// hideReaderProgessBar.
		if (mReaderFragment.isViewPagerInitialized()) {
			hideReaderProgessBar();
		}
	}

	/**
	 * Opens the help activity the first time the reader is opened, if help is enabled.
	 */
	private void handleOpenHelp() {
		// The flag is set only after the help screen is launched, so help opens automatically at
		// most once. If help is disabled, the flag stays unset.
		if(!PreferencesHelper.isReaderOpenedInitial() && Branding.getBoolean("help_enabled")){
			startActivity(new Intent(this, HelpReaderActivity.class));
			PreferencesHelper.setReaderOpenedInitial();
		}
	}
	
	/**
	 * <pre>
	 * - calls super.onResume();
	 * - calls tryRegisterEventBus();
	 * - calls startEditionDownload();
	 * </pre> 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registration here pairs with the unregistration in onPause. Bus events are only
		// delivered while the activity is resumed.
		tryRegisterEventBus();
		startEditionDownload();
	}

	private void startEditionDownload() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		// Persisting stays enabled only between onResume and onPause.
		// handlePauseForDownloadManager switches it off again.
		downloadManager.setPersistingEnabled(true);
		downloadManager.startEditionDownloadAsyncIfNetwork(mCover);
	}
	
	/**
	 * Hides the reader progress bar after initializing view pager is completed.
	 */
	public void hideReaderProgessBar() {
		View progessContainer = findViewById(R.id.reader_fragment_progress_container);
		progessContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Loads the bitmap, which associated with the given page fragment,
	 * into the view for this fragment.
	 * 
	 * @param pageFragment fragment that loads bitmap
	 */
	public void loadBitmap(PageFragment pageFragment) {
		// Can be called by page fragments before the reader fragment has been looked up.
		if (mReaderFragment != null) {
			mReaderFragment.loadBitmapWithListener(pageFragment, PageBitmapWorkerTask.IN_SIZE_MEDIUM, true);
		}
	}
	
	
	/**
	 * Toggles the sliding menu.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickOpenMenuSlider(View view) {
		mSlidingMenu.toggle(true);
		FlurryHelper.logReaderEvent("reader_show_navigation", mCover);
	}
	
	/**
	 * Starts the download of the currently viewed page in reader fragment.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickDownloadPage(View view) {
		mReaderFragment.startCurrentPageDownload();
	}
	
	/**
	 * Toggles bookmark for the currently viewed page in reader fragment.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickPageBookmarked(View view) {
		mReaderFragment.tryTogglePageBookmarkedAsync();
	}
	
	/**
	 * Displays the search for the current open edition.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickToolbarSearch(View view) {
		// A selected toolbar view means its panel is already shown, so no event is posted again.
		// The same guard applies to the other toolbar buttons.
		if(!view.isSelected()){
	    	EventBusProvider.getInstance().post(new OnClickToolbarSearchEvent(view, mCover.mEditionId));
	    	FlurryHelper.logEvent("show_search", "reader");
	    }
	}
	
	/**
	 * Displays all existing bookmarks on current open cover.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickToolbarBookmarks(View view) {
		if(!view.isSelected()){
	    	EventBusProvider.getInstance().post(new OnClickToolbarBookmarksEvent(view, mCover.mEditionId));
	    }
	}
	
	/**
	 * Displays the image gallery for the current open edition.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickToolbarGallery(View view) {
		if(!view.isSelected()){
	    	EventBusProvider.getInstance().post(new OnClickToolbarImageGalleryEvent(view, mCover.mEditionId));
	    }
	}
	
    /**
     * Clicked the Pages Button. Shows the Grid with all pages of the Edition.
     * @param view
     */
	public void onClickToolbarPages(View view) {
		if(!view.isSelected()){
	    	EventBusProvider.getInstance().post(new OnClickToolbarPagesEvent(view, mCover.mEditionId));
	    }
	}
	
	/**
	 * Displays the share icons for the current open edition.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickToolbarSharing(View view) {
		if(!view.isSelected()){
			EventBusProvider.getInstance().post(new OnClickToolbarSharingEvent(view, mCover.mEditionId));
		}
	}
	
    /**
     * Opens the help screen of the reader.
     * @param view View that was clicked.
     */
	public void onClickToolbarHelp(View view) {
		startActivity(new Intent(this, HelpReaderActivity.class));
		FlurryHelper.logEvent("show_help", "reader");
	}
	
	/**
	 * goes up, closes the reader.
	 */
	public void onClickToolbarHome(View view) {
		// The caller that opened the reader with REQUEST_CODE_OPEN_READER sees this code and may
		// finish itself as well.
		setResult(RESULT_FINISH_VIA_HOME);
		finish();
	}
	
	/**
	 * Starts sharing the link of the facebook page via chooser dialog.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickShareFacebook(View view) {
		EventBusProvider.getInstance().post(new FacebookShareEvent());
	}
	
	/**
	 * Starts sharing the link of the homepage via email chooser dialog.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickShareMail(View view) {
		ActivityLauncher.launchMailForEditionSharing(this, mCover.mTitle);
		FlurryHelper.logEvent("share_email", "reader");
	}
	
	/**
	 * Starts sharing via chooser dialog
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickShareAll(View view) {
		ActivityLauncher.launchEditionSharing(this, mCover.mTitle);
		FlurryHelper.logEvent("share_all", "reader");
	}

	/**
	 * Calls the in-app billing api to start a purchase.
	 * 
	 * @param view including the clicked payment button
	 */
	public void onClickPurchaseEdition(View view) {
		InAppBillingHelper.getInstance().purchaseCoverIfNetwork(mCover,
				this);
		FlurryHelper.logReaderEvent("tap_purchase", mCover);
	}

	/**
	 * Called from eventbus, starts the edition download if the purchase was successful
	 * and logs it via flurry.
	 * @param event PurchaseSuccessEvent that holds data from in-app-purchase
	 */
	@Subscribe
	public void onPurchaseSuccess(PurchaseSuccessEvent event) {
		Toaster.toastLong(R.string.toast_purchase_success);
		// The download is restarted so the newly purchased content is fetched. Voucher and user
		// request success do the same.
		startEditionDownload();
		handleLogFlurryPurchaseSuccess(event);
	}
	
	private void handleLogFlurryPurchaseSuccess(PurchaseSuccessEvent event) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("inAppBillingReceipt", event.mReceiptJson);
		// Every type other than COVER is logged as a subscription.
		if (event.mType == PurchaseType.COVER) {
			FlurryHelper.logEvent("transaction_purchase_complete", params);
		} else {
			FlurryHelper.logEvent("transaction_subscription_complete", params);
		}
	}

	/**
	 * Shows a Toast, if a purchase failed. 
	 * @param event PurchaseFailedEvent
	 */
	@Subscribe
	public void onPurchaseFailed(PurchaseFailedEvent event) {
		Toaster.toastLong(R.string.toast_product_invalid);
	}

	/**
	 * Called from eventbus, starts the edition download if the voucher was successful
	 * and logs it via flurry
	 * @param event VoucherCodeSuccessEvent
	 */
	@Subscribe
	public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event) {
		UiUtils.dismissKeyboard(this);
		startEditionDownload();
		FlurryHelper.logEvent("transaction_voucher_code_complete", "reader");
	}

	/**
	 * Called from eventbus, starts the edition download if the server request was successful
	 * @param event UserRequestSuccessEvent that holds user information
	 */
	@Subscribe
	public void onUserRequestSuccess(UserRequestSuccessEvent event) {
		UiUtils.dismissKeyboard(this);
		startEditionDownload();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment and the billing helper see the result before the finish check, so both
		// still run when this activity then finishes.
		mReaderFragment.onActivityResult(requestCode, resultCode, data);
		tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, data);
		finishIfNeededByResult(requestCode, resultCode);
	}
	
	private void tryHandleGooglePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) {
		try {
			handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}
	}

	/**
	 * Passes the activity result to the google in-app-purchase helper, if it is the one in use.
	 * @param requestCode code of the request
	 * @param resultCode status code of the request
	 * @param data information of the request
	 */
	private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data)
			throws ApiNotInitializedException {
		InAppBillingHelper inAppBillingHelper = InAppBillingHelper
				.getInstance();
		// Only the Google billing helper consumes activity results. Other helper types ignore
		// them.
		if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
			GoogleInAppBillingHelper googleInAppBillingHelper = (GoogleInAppBillingHelper) inAppBillingHelper;
			googleInAppBillingHelper.handlePurchaseIntentIfNeeded(requestCode,
					resultCode, data);
		}
	}

	/**
	 * Finishes the current activity, if the result came with request code REQUEST_CODE_OPEN_READER and
	 * result code RESULT_FINISH_VIA_HOME.
	 * @param requestCode code of the request
	 * @param resultCode status code of the request
	 */
	private void finishIfNeededByResult(int requestCode, int resultCode) {
		// A reader opened from this reader was closed via home, so this reader closes too. The
		// result code then propagates up the chain.
		if(requestCode == REQUEST_CODE_OPEN_READER && resultCode == RESULT_FINISH_VIA_HOME){
			this.finish();
		}
	}

	/**
	 * <pre>
	 * - unregisters EventBus
	 * - pauses the download manager
	 * </pre>
	 */
	@Override
	protected void onPause() {
		super.onPause();
		tryUnregisterEventBus();
		handlePauseForDownloadManager();
	}

	private void handlePauseForDownloadManager() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		// Any running edition update is cancelled on every pause. It is started again in onResume
		// through startEditionDownload.
		downloadManager.cancelEditionUpdaterIfRunning();
		downloadManager.setPersistingEnabled(false);
	}

	@Override
	public void finish() {
		// This runs on every finish path, including the early ones in onCreate, where mCover may
		// still be null.
		super.finish();
		FlurryHelper.endTimedEvent("reader_show_page");
		FlurryHelper.endTimedEvent("edition_open_reader");
		FlurryHelper.logReaderEvent("edition_close_reader", mCover);
	}

	/**
	 * super is not called, so neither view nor fragment state is stored. After recreation the
	 * reader is rebuilt only from the intent extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally no state is saved
	}

	@Override
	public void onOpened() {
		// The ScrollToPageEvent is posted each time the toolbar finishes opening.
		EventBusProvider.getInstance().post(new ScrollToPageEvent());
		setSliderGripArrowToRight();
	}
	
	/**
	 * Sets the grip arrow icon as right if toolbar is opened.
	 */
	private void setSliderGripArrowToRight() {
		IconView gripIconView = (IconView) findViewById(R.id.slider_grip_button);
		gripIconView.setText(R.string.icon_arrow_right);
	}
	
	@Override
	public void onClosed() {
		setSliderGripArrowToLeft();
		// onClosed may fire before the toolbar fragment has been looked up.
		if (mToolbarFragment != null) {
			mToolbarFragment.disableDeleteModeIfNeeded();
		}
	}

	/**
	 * Sets the grip arrow icon as left if toolbar is closed.
	 */
	private void setSliderGripArrowToLeft() {
		IconView gripIconView = (IconView) findViewById(R.id.slider_grip_button);
		gripIconView.setText(R.string.icon_arrow_left);
	}
	
	/**
	 * Redirects or opens URL, dependent on the link type.
	 * 
	 * @param event Event that was thrown.
	 */
	@Subscribe
	public void onClickSpecialInterest(SpecialInterestEvent event) {
		if (event.mIsExternalLink) {
			Utils.openExternalBrowser(this, event.mUri);
		} else {
			Utils.openInternalBrowser(this, event.mUri);
		}
	}

	/**
	 * Jump to the payment page/view of the currently opened edition.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickJumpToPaymentButton(View view) {
		mReaderFragment.jumpToPaymentPage();
		FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "jumpToPaymentButton");
	}
	
    /**
     * onClick on Toolbar -> Jump to the payment page/view of the currently opened edition.
     * @param view View that was clicked.
     */
	public void onClickToolbarPayment(View view) {
		mReaderFragment.jumpToPaymentPage();
		// The payment toolbar icon lives in the open menu, so this toggle closes the menu after
		// the jump.
		mSlidingMenu.toggle(true);
        FlurryHelper.logReaderEvent("reader_show_paymentpage", mCover, "toolbarIcon");
	}
	
	/**
	 * Refreshes the bookmark selection and the toolbar fragment's bookmarks after a bookmark was deleted.
	 * @param event BookmarkDeletedEvent
	 */
	@Subscribe
	public void onBookmarkDeleted(BookmarkDeletedEvent event) {
		// Deletion can affect the current page's bookmark state. Addition is triggered from the
		// reader itself, so onBookmarkAdded only refreshes the toolbar.
		mReaderFragment.tryHandleBookmarkSelectionAsync();
		mToolbarFragment.refreshBookmarksIfPossible();
	}

	/**
	 * Refreshes the toolbar fragment's bookmark menu
	 * 
	 * @param event BookmarkAddedEvent.
	 */
	@Subscribe
	public void onBookmarkAdded(BookmarkAddedEvent event) {
		mToolbarFragment.refreshBookmarksIfPossible();
	}
	
	/**
	 * Starts searching of phrase given in ui.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickSearchIcon(View view) {
		mToolbarFragment.handleSearchPhrase();
	}
	
	@Override
	public void onBackPressed() {
		handleOnClickBack();
	}

	/**
	 * Decides what to do, if the user clicks the back button in readerview.
	 */
	private void handleOnClickBack() {
		// Back first unwinds the in-edition page jumps. Only when none are left does it leave the
		// reader.
		if(mReaderFragment.isPageJumpBackStackEmpty()){
			handleGoBack();
		}
		else{
			mReaderFragment.jumpBackInEdition();
		}
	}
	
	/**
	 * Goes back or closes edition, dependent on how this activity was opened.
	 */
	private void handleGoBack() {
		// Only readers opened with REQUEST_CODE_OPEN_READER go through the storage limit check
		// before closing.
		if (isOpenedFromReader()) {
			handleCloseEdition();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Handles closing of the edition.
	 */
	private void handleCloseEdition() {
		StorageLimitHandler storageLimitHandler = new StorageLimitHandler(this);
		// Going back is deferred until the storage limit handler reports completion. Until then
		// the activity stays open.
		storageLimitHandler.setOpenCoverListener(new AutomaticInvokerTaskListener<Void>() {
			@Override
			public void onTaskFinished(Void value) {
				// The super call is needed here. Calling onBackPressed on this class would run
				// handleOnClickBack again.
				ReaderActivity.super.onBackPressed();
			}
		});
		storageLimitHandler.handleCloseEdition();
	}

	/**
	 * Returns TRUE if the request code REQUEST_CODE_OPEN_READER was passed via the open reader intent.
	 * 
	 * @return boolean TRUE if the edition was opened from reader or not.
	 */
	private boolean isOpenedFromReader() {
		// The default 0 never equals REQUEST_CODE_OPEN_READER, so a missing extra counts as not
		// opened from the reader.
		return getIntent().getIntExtra(INTENT_KEY_REQUEST_CODE, 0) == REQUEST_CODE_OPEN_READER;
	}

	/**
	 * Prompts the activity for going back. Aquivalent to the back button.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickPullDownBack(View view) {
		handleOnClickBack();
	}
	
	/**
	 * Launches the subscribe screen, which allows the user to enter his login data.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickLogin(View view) {
		ActivityLauncher.launchSigningDialog(this);
	}

	/**
	 * Launches the voucher dialog screen.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickVoucher(View view) {
		ActivityLauncher.launchVoucherDialog(this);
	}

	/**
	 * Opens the shop of the cover in the internal browser.
	 * 
	 * @param view View that was clicked.
	 */
	public void onClickShopButton(View view) {
		try {
			handleOnClickShopButton();
		} catch(DataNotInJsonException e) {
			// If the cover carries no shop data, the tap is logged and has no visible effect.
			Log.e(LOG_TAG, ":: onClickShopButton ::", e);
		}
	}
	
	private void handleOnClickShopButton() throws DataNotInJsonException {
		Shop shop = mCover.getShop();
		Utils.openInternalBrowser(this, shop.mUrl);
		FlurryHelper.logShopButtonTappedEvent(shop.mId);
	}
	
	/**
	 * Opens the reader subscription dialog via intent.
	 */
	public void onClickShowStoreSubscriptions(View view) {
		ActivityLauncher.launchReaderSubscriptionsDialog(this);
	}
}
