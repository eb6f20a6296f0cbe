/*
 * Shows a grid of covers for one category selection or filter mode, and keeps it in step with the
 * local database, the server and app-wide bus events. After the views are set up, an async chain
 * runs: it loads the current category selection, then the promotion elements that size the header,
 * then the covers for the grid. With network, a CoversUpdater request runs alongside, and its
 * listener reloads the grid when the database changes. The swipe-refresh spinner stands in for the
 * base class's progress dialog. The filter title bar outside this fragment slides with grid
 * scrolling below the promotion header. The selection, filter mode and adapter are shared state
 * that these async callbacks read when they run, not when they were scheduled.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.CoversGridAdapter;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.CoversGridOnScrollListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.presenters.PromotionElementsPresenter;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.inappbilling.AmazonInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CoversFragment extends BaseDeletableGridFragment<Cover> {

	private static final String LOG_TAG = CoversFragment.class.getSimpleName();

	private static final String BUNDLE_KEY_FILTER_MODE_NAME = "bundle_key_filter_mode_name";

	/**
	 * 45 dp turned into pixels once, at class load, from the application's display density. For
	 * example, density 2.0 gives 90 px, which the grid adapter gets as its top offset.
	 */
	public static final int COVERS_TOP_OFFSET = (int) (45 * PMXApplication.getDisplayMetrics().density);

	/**
	 * Used when no arguments are set. It is read by each covers query, the scroll listener and the
	 * promotion presenter, and the show methods below replace it.
	 */
	private FilterMode mFilterMode = FilterMode.CATEGORY_SELECTION;
	
	private View mLayout;
	private CategorySelection mCurrentCategorySelection;

	private CoversGridAdapter mGridAdapter;
	/**
	 * Built once at field initialisation and final, so each time
	 * initViewsDependingOnCurrentCategorySelection runs it passes the same instance to the
	 * adapter.
	 */
	private final BaseAdapterViewWithHeaderAdapter.ScrollCallback mGridScrollCallback = createGridScrollCallback();
	private CoversGridOnScrollListener mOnScrollListener;
	private SwipeRefreshLayout mRefreshLayout;
	private View mFilterTitleContainer;
	private SlidingMenu mSlidingMenu;
	private PromotionElementsPresenter mPromotionElementsPresenter;

	/**
	 * Last translation applied to the filter title container. -1 means nothing has been applied
	 * yet, so the first call with any other y goes through.
	 */
	private int mFilterTitleContainerY = -1;

	/**
	 * Fragment.instantiate builds the object by reflection through the public no-arg constructor.
	 * The mode name travels in the arguments bundle and is read back in onCreate. It must match a
	 * FilterMode constant name.
	 */
	public static CoversFragment instantiateWithArgs(Context context, String filterModeName) {
		CoversFragment coversFragment = (CoversFragment) instantiate(context, CoversFragment.class.getName());
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_FILTER_MODE_NAME, filterModeName);
		coversFragment.setArguments(args);
		return coversFragment;
	}

	public CoversFragment() {
		super(R.layout.covers_fragment, R.id.covers_grid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initArguments();
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException for a name with no matching constant and
	 * NullPointerException for a null name. So a bundle without the key makes onCreate fail, while
	 * having no bundle keeps the default mode.
	 */
	private void initArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			String filterModeName = arguments.getString(BUNDLE_KEY_FILTER_MODE_NAME);
			mFilterMode = FilterMode.valueOf(filterModeName);
		}
	}
	
	/**
	 * Order matters. initOnScrollListener, reached through initCoversGridAdapter, hands
	 * mRefreshLayout to the listener, so the swipe layout must exist first. The async chain comes
	 * last because its callbacks use the presenter, the adapter and the sliding menu.
	 */
	@Override
	protected void initViews(View layout) {
		super.initViews(layout);
		mLayout = layout;
		initSlidingMenu();
		initPromotionElementsPresenter();
		initSwipeRefreshLayout();
		initKioskFilterTitle();
		initCoversGridAdapter();
		initViewsDependingOnCurrentCategorySelectionAsync();
	}

	private void initSlidingMenu() {
		mSlidingMenu = ((MainActivity) getActivity()).getSlidingMenu();
	}

	private void initPromotionElementsPresenter() {
		mPromotionElementsPresenter = new PromotionElementsPresenter();
	}
	
	/**
	 * Swiping is turned off, so the layout only shows a spinner when code calls setRefreshing
	 * through showProgressDialog.
	 */
	private void initSwipeRefreshLayout() {
		mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.covers_grid_swipe_refresh_layout);
		mRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.active);
		mRefreshLayout.setColorSchemeResources(R.color.kiosk_covers_title);
		mRefreshLayout.setEnabled(false);
	}

	/**
	 * The container lives in the activity's layout, not the fragment's. If the activity is absent
	 * it stays null, and each method that moves or shows it checks for null first.
	 */
	private void initKioskFilterTitle() {
		Activity activity = getActivity();
		if (activity != null) {
			mFilterTitleContainer = activity.findViewById(R.id.kiosk_filter_title_container);
		}
	}
	
	/**
	 * Needs mGridView from the base class's initViews, which runs first.
	 */
	private void initCoversGridAdapter() {
		mGridAdapter = new CoversGridAdapter(mGridView);
		mGridAdapter.setTopOffset(COVERS_TOP_OFFSET);
		initSwingBottomInAnimation();
		initOnScrollListener();
	}

	private BaseAdapterViewWithHeaderAdapter.ScrollCallback createGridScrollCallback() {
		return new BaseAdapterViewWithHeaderAdapter.ScrollCallback() {

			@Override
			public void onScrollChanged(int scrollY) {
				setKioskFilterTitleTranslationY(scrollY);
			}
		};
	}

	/**
	 * Pins the title to the bottom of the promotion header and slides it up as the grid scrolls.
	 * With header height 300 and scrollY 120, translationY is -120 and the title sits at 180. From
	 * scrollY 300 onward it stays at 0. An empty grid keeps it at 300, and a hidden header puts it
	 * at 0.
	 */
	private void setKioskFilterTitleTranslationY(int scrollY) {
		int promotionHeaderHeight = mPromotionElementsPresenter.getPromotionHeaderHeight();
		int translationY = scrollY <= promotionHeaderHeight ? -scrollY : -promotionHeaderHeight;
		if (mPromotionElementsPresenter.isPromotionHeaderVisible()) {
			if (mGridAdapter.getCount() == 0) {
				setKioskFilterTitlePosition(promotionHeaderHeight);
			} else {
				setKioskFilterTitlePosition(promotionHeaderHeight + translationY);
			}
		} else {
			setKioskFilterTitlePosition(0);
		}
	}

	/**
	 * Every accepted move also makes the container visible. A repeated y is skipped, so neither
	 * the view nor its visibility is touched again.
	 */
	private void setKioskFilterTitlePosition(int y) {
		if (mFilterTitleContainer != null && y != mFilterTitleContainerY) {
			showFilterTitleContainer();
			mFilterTitleContainer.setTranslationY(y);
			mFilterTitleContainerY = y;
		}
	}

	private void showFilterTitleContainer() {
		mFilterTitleContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * One object serves as both the scroll and the touch listener. It gets the spinner layout and
	 * the mode in force at creation time.
	 */
	private void initOnScrollListener() {
		mOnScrollListener = new CoversGridOnScrollListener(mRefreshLayout, mFilterMode);
		mGridView.setOnScrollListener(mOnScrollListener);
		mGridView.setOnTouchListener(mOnScrollListener);
	}
	
	/**
	 * The grid's adapter is the animation wrapper, but this fragment keeps updating data through
	 * mGridAdapter, the wrapped inner adapter.
	 */
	private void initSwingBottomInAnimation() {
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mGridAdapter);
        swingBottomInAnimationAdapter.setAbsListView(mGridView);
        mGridView.setAdapter(swingBottomInAnimationAdapter);
	}

	/**
	 * Reloads the selection from the database each time it is called. When it arrives, the
	 * ALL_EDITIONS swap comes first, so the view setup and the network request both use the
	 * selection that will actually be shown.
	 */
	private void initViewsDependingOnCurrentCategorySelectionAsync() {
		AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
			
			@Override
			public void onTaskFinished(CategorySelection categorySelection) {
				mCurrentCategorySelection = categorySelection;
				tryPrepareCategorySelectionForAllCoversIfNeeded();
				initViewsDependingOnCurrentCategorySelection();
				tryRequestCoversUpdateIfNetwork(mCurrentCategorySelection);
			}
		});
	}

	private void tryPrepareCategorySelectionForAllCoversIfNeeded() {
		if (mFilterMode == FilterMode.ALL_EDITIONS) {
			tryPrepareCategorySelectionForAllCovers();
		}
	}

	private void tryPrepareCategorySelectionForAllCovers() {
		try {
			prepareCategorySelectionForAllCovers();
		} catch (ApiNotInitializedException e) {
			Log.e(LOG_TAG, ":: tryPrepareCategorySelectionForAllCovers ::", e);
		}
	}

	/**
	 * Replaces the stored selection with one that has no categories. It carries over the previous
	 * selection's filter params, so a date filter survives switching to all editions.
	 */
	private void prepareCategorySelectionForAllCovers() throws ApiNotInitializedException {
		CategorySelection allCoversCategorySelection = CategorySelection.createWithoutCategories();
		setFilterParamsToAllCoversCategorySelectionIfAllowed(allCoversCategorySelection);
		mCurrentCategorySelection = allCoversCategorySelection;
	}

	private void setFilterParamsToAllCoversCategorySelectionIfAllowed(CategorySelection allCoversCategorySelection) {
		if (mCurrentCategorySelection != null) {
			allCoversCategorySelection.setFilterParams(mCurrentCategorySelection.getFilterParams());
		}
	}

	private void initViewsDependingOnCurrentCategorySelection() {
		// The fragment's one scroll callback is added to each new adapter once; filter-mode switches
		// through the show methods add it again, which the adapter ignores.
		mGridAdapter.addScrollCallback(mGridScrollCallback);
		handlePromotionHeaderVisibilityAsync();
	}
	
	/**
	 * The covers load only after the promotion elements are handled, so setting the adapter's data
	 * happens after the presenter has been initialised against that adapter.
	 */
	private void handlePromotionHeaderVisibilityAsync() {
		AsyncDatabaseHelper.getPromotionElements(new AutomaticInvokerTaskListener<List<PromotionElement>>() {
			
			@Override
			public void onTaskFinished(List<PromotionElement> promotionElements) {
				handlePromotionHeaderVisibility(promotionElements);
				setCoversToGridAdapterAsync();
			}
		});
	}

	/**
	 * Reads mCurrentCategorySelection when the promotion callback fires, not when the chain
	 * started.
	 */
	private void setCoversToGridAdapterAsync() {
		getCoversAsync(mCurrentCategorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {
		
		@Override
		public void onTaskFinished(List<Cover> covers) {
			mGridAdapter.setCovers(covers);
		}
	});}

	private void getCoversAsync(CategorySelection categorySelection, AutomaticInvokerTaskListener<List<Cover>> listener) {
		AsyncDatabaseHelper.getCovers(mFilterMode, categorySelection, listener);
	}
	
	/**
	 * The presenter is initialised again on every call with a new pager adapter built from the
	 * latest elements. The mode, sliding menu and listener are set before
	 * handlePromotionHeaderVisibility so its callbacks see them.
	 */
	private void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
		mPromotionElementsPresenter.init(mLayout, mGridAdapter, new PromotionViewPagerAdapter(mContext, getChildFragmentManager(), promotionElements));
		mPromotionElementsPresenter.setFilterMode(mFilterMode);
		mPromotionElementsPresenter.setSlidingMenu(mSlidingMenu);
		mPromotionElementsPresenter.setListener(createPromotionElementsPresenterListener());
		mPromotionElementsPresenter.handlePromotionHeaderVisibility(promotionElements);
	}

	private PromotionElementsPresenter.Listener createPromotionElementsPresenterListener() {
		return new PromotionElementsPresenter.Listener() {

			@Override
			public void onHide() {
				setKioskFilterTitlePosition(0);
			}

			@Override
			public void onVisibilityHandled(boolean isVisible) {
				handleShowKioskFilterTitleContainer(isVisible);
				handleSetProgressViewEndTarget();
			}
		};
	}

	/**
	 * Shows the title when the header is hidden, or when it is visible and the title already sits
	 * below the top (translation above 0). In both cases it stays hidden while the filter overlay
	 * fragment is open.
	 */
	private void handleShowKioskFilterTitleContainer(boolean isPromotionVisible) {
		if (mFilterTitleContainer != null && 
				((isPromotionVisible && mFilterTitleContainer.getTranslationY() > 0) 
						|| !isPromotionVisible) && !isFilterOverlayFragmentVisible()) {
			showFilterTitleContainer();
		}
	}

	private boolean isFilterOverlayFragmentVisible() {
		return UiUtils.isFilterOverlayFragmentVisible(getFragmentManager());
	}

	/**
	 * The spinner stops just under the title: its current translation plus a fixed dimension. For
	 * example, a translation of 180 and an offset of 20 give an end target of 200. isAdded guards
	 * getResources, which throws when the fragment is detached.
	 */
	private void handleSetProgressViewEndTarget() {
		if (mFilterTitleContainer != null && mRefreshLayout != null && isAdded()) {
			mRefreshLayout.setProgressViewEndTarget(true, (int) (mFilterTitleContainer.getTranslationY() + getResources().getDimension(R.dimen.covers_fragment_progress_indicator_top_offset)));
		}
	}

	/**
	 * Without network no request is made, and the grid keeps what the database already holds.
	 */
	private void tryRequestCoversUpdateIfNetwork(CategorySelection categorySelection) {
		if (NetworkHelper.isNetworkAvailable()) {
			tryRequestCoversUpdate(categorySelection);
		}
	}

	private void tryRequestCoversUpdate(CategorySelection categorySelection) {
		try {
			requestCoversUpdate(categorySelection);
		} catch (CategoryNotFoundException e) {
			Log.e(LOG_TAG, ":: tryRequestCoversUpdate ::", e);
			dismissProgressDialogIfNeeded();
		}
	}

	private void requestCoversUpdate(CategorySelection categorySelection) throws CategoryNotFoundException {
		// The spinner starts before the request, and every UpdateListener outcome dismisses it,
		// including onNothingDidChange. onJsonParsed is the only callback that leaves it running.
		// A category that can't be found stops it in tryRequestCoversUpdate.
		showProgressDialog();
		new CoversUpdater(categorySelection, createUpdateListener(categorySelection)).requestUpdate();
	}
	
	/**
	 * The selection is captured when the request starts. The callbacks compare it with the current
	 * one, because the user may switch selection before the response arrives.
	 */
	private UpdateListener<CoversContainer> createUpdateListener(final CategorySelection categorySelection) {
		return new UpdateListener<CoversContainer>() {

			@Override
			public void onJsonParsed(CoversContainer coversContainer) {}

			// Covers are reloaded only if the captured selection is still current. The scroll
			// listener is updated the same way, unless it has not been created yet. Amazon billing
			// is re-initialised, and then the spinner is stopped.
			@Override
			public void onDatabaseUpdated(CoversContainer coversContainer) {
				setCoversAsyncIfNeeded(categorySelection);
				handleUpdateOnScrollListener(categorySelection);
				refreshAmazonIabProductsIfNeeded();
				dismissProgressDialogIfNeeded();
			}

			@Override
			public void onDatabaseUpdateFailed() {
				toastLong(R.string.toast_error_persisting_covers_failed);
				dismissProgressDialogIfNeeded();
			}

			@Override
			public void onResponseFailed(String message) {
				handleCoversUpdateResponseFailed(message);
				dismissProgressDialogIfNeeded();
			}
			
			@Override
			public void onNothingDidChange() {
				dismissProgressDialogIfNeeded();
			}
		};
	}

	/**
	 * Keeps a late response for an earlier selection from overwriting the grid now showing another
	 * one.
	 */
	private void setCoversAsyncIfNeeded(CategorySelection categorySelection) {
		if (categorySelection.getId() == mCurrentCategorySelection.getId()) {
			setCoversAsync(categorySelection);
		}
	}

	/**
	 * A missing listener is created and always given the captured selection. An existing one is
	 * updated only when that selection is still current.
	 */
	private void handleUpdateOnScrollListener(CategorySelection categorySelection) {
		if (mOnScrollListener == null) {
			initOnScrollListener();
			mOnScrollListener.setCategoryAndFilterMode(categorySelection, mFilterMode);
		} else if (categorySelection.getId() == mCurrentCategorySelection.getId()) {
			mOnScrollListener.setCategoryAndFilterMode(categorySelection, mFilterMode);
		}
	}

	/**
	 * Only the Amazon billing helper is re-initialised after a covers update. Other billing
	 * helpers are left as they are.
	 */
	private void refreshAmazonIabProductsIfNeeded() {
		InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
		if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
			inAppBillingHelper.initInAppBilling();
		}
	}
	
	private void handleCoversUpdateResponseFailed(String responseFailedMessage) {
		toastLong(R.string.toast_error_fetching_covers, responseFailedMessage);
	}

	/**
	 * Checks the spinner first, so callbacks arriving after an earlier dismissal leave it alone.
	 */
	private void dismissProgressDialogIfNeeded() {
		if (isProgressDialogShowing()) {
			dismissProgressDialog();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mPromotionElementsPresenter.onResume();
		tryRegisterEventBus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mPromotionElementsPresenter.onPause();
		tryUnregisterEventBus();
	}

	/**
	 * Empty body without a super call, so nothing is written to the saved state here. On
	 * recreation, the mode comes back from the arguments and the selection from the database in
	 * initViews.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
	}
	
	/**
	 * Keeps loaded images and refreshes only the other cover data, unlike refreshCoversData, which
	 * replaces the covers through setCovers.
	 */
	public void refreshCoversDataExceptImagesAsync() {
		getCoversAsync(mCurrentCategorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {
			
			@Override
			public void onTaskFinished(List<Cover> covers) {
				mGridAdapter.refreshCoversDataExceptImages(covers);
			}
		});
	}

	@Override
	public BaseDeletableImageAdapter<Cover> getGridAdapter() {
		return mGridAdapter;
	}

	@Override
	public void onItemClickToDelete(Cover cover) {
		handleDeleteEdition(cover);
	}
	
	/**
	 * An edition with no directory on disk has nothing to delete, so delete mode is just turned
	 * off.
	 */
	private void handleDeleteEdition(Cover cover) {
		if (FileHelper.isDirectory(FileHelper.getPathToEdition(cover.mEditionId))) {
			deleteEditionAsync(cover);
		} else {
			disableDeleteMode();
		}
	}

	/**
	 * The spinner shown here is stopped by the deletion listener once the files are gone.
	 */
	private void deleteEditionAsync(Cover cover) {
		showProgressDialog();
		DeletionHelper deletionHelper = new DeletionHelper();
		deletionHelper.deleteEditionAsync(cover, createEditionDeletedListener());
	}

	/**
	 * The base class's progress dialog becomes the swipe layout's spinner. The end target is set
	 * first, so the spinner appears under the title bar's current position.
	 */
	@Override
	protected void showProgressDialog() {
		if (isAdded()) {
			handleSetProgressViewEndTarget();
			mRefreshLayout.setRefreshing(true);
		}
	}
	
	/**
	 * Unlike showProgressDialog, this has no isAdded check.
	 */
	@Override
	protected void dismissProgressDialog() {
		mRefreshLayout.setRefreshing(false);
	}
	
	@Override
	protected boolean isProgressDialogShowing() {
		return mRefreshLayout.isRefreshing();
	}

	/**
	 * Reloads the grid and stops the spinner. It leaves delete mode once the database reports no
	 * downloaded covers. Deletion and OpenCoverHelper share this listener.
	 */
	private AutomaticInvokerTaskListener<Void> createEditionDeletedListener() {
		return new AutomaticInvokerTaskListener<Void>() {
			
			@Override
			public void onTaskFinished(Void v) {
				refreshCoversData();
				dismissProgressDialog();
				checkIfStillCoversLeft();
			}
		};
	}
	
	public void refreshCoversData() {
		getCoversAsync(mCurrentCategorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {
			
			@Override
			public void onTaskFinished(List<Cover> covers) {
				mGridAdapter.setCovers(covers);
			}
		});
	}
	
	/**
	 * Counts synchronously on the thread that runs the deletion callback.
	 */
	private void checkIfStillCoversLeft() {
		if (DatabaseHelper.getDownloadedCoversCount() == 0) {
			disableDeleteMode();
		}
	}
	
	@Override
	public void onItemClick(Cover cover) {
		handleOpenCoverIfNetwork(cover);
	}
	
	/**
	 * A new helper is built per open, with the same listener used after deletion, so a finished
	 * task reloads the grid and may leave delete mode.
	 */
	private void handleOpenCoverIfNetwork(Cover cover) {
		new OpenCoverHelper(this, createEditionDeletedListener()).handleOpenCoverIfNetwork(cover);
	}

	/**
	 * A branding flag turns the feature on. When it is false, the call does nothing.
	 */
	@Override
	public void toggleDeleteMode() {
		if (Branding.getBoolean("deletion_mode_enabled")) {
			toggleDeleteModeAsync();
		}
	}
	
	/**
	 * Loads only downloaded covers for the current mode and selection. With none, a toast explains
	 * why delete mode does not start.
	 */
	private void toggleDeleteModeAsync() {
		AsyncDatabaseHelper.getDownloadedCovers(mFilterMode, mCurrentCategorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {
			
			@Override
			public void onTaskFinished(List<Cover> covers) {
				toggleDeleteMode(covers);
			}
		});
	}

	private void toggleDeleteMode(List<Cover> covers) {
		if (covers.isEmpty()) {
			toastLong(R.string.toast_no_covers_to_delete);
		} else {
			super.toggleDeleteMode();
		}
	}

	@Subscribe
	public void onRefreshCoversAdapter(RefreshCoversAdapterEvent event) {
		setCoversAsync(mCurrentCategorySelection);
	}

	/**
	 * Unlike setCoversToGridAdapterAsync, the selection is passed in and the result goes through
	 * setCovers, which tolerates a null adapter.
	 */
	private void setCoversAsync(CategorySelection categorySelection) {
		getCoversAsync(categorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {
			
			@Override
			public void onTaskFinished(List<Cover> covers) {
				setCovers(covers);
			}
		});
	}

	private void setCovers(List<Cover> covers) {
		if (mGridAdapter != null) {
			mGridAdapter.setCovers(covers);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reader's request code gets only a data refresh that keeps the loaded cover images. Other
		// results are handled by the base class alone.
		if (requestCode == MainActivity.REQUEST_CODE_OPEN_READER) {
			refreshCoversDataExceptImagesAsync();
		}
	}
	
	/**
	 * Runs the full chain again: the selection is reloaded from the database, the promotion header
	 * and covers are rebuilt, and a network update is requested.
	 */
	public void showCoversOfCurrentCategorySelectionAsync() {
		mFilterMode = FilterMode.CATEGORY_SELECTION;
		initViewsDependingOnCurrentCategorySelectionAsync();
	}
	
	/**
	 * Only FilterMode.ALL_EDITIONS swaps in a category-free selection. Any other mode passed here
	 * is queried against the selection loaded from the database.
	 */
	public void showAllCovers(FilterMode filterMode) {
		mFilterMode = filterMode;
		initViewsDependingOnCurrentCategorySelectionAsync();
	}
	
	/**
	 * Unlike the other show methods, it keeps the current selection and makes no network request.
	 * Covers are set directly and loaded again at the end of handlePromotionHeaderVisibilityAsync.
	 */
	public void showDownloadedCovers() {
		mFilterMode = FilterMode.DOWNLOADED;
		setCoversAsync(mCurrentCategorySelection);
		setFilterModeToOnScrollListener();
		handlePromotionHeaderVisibilityAsync();
	}

	private void setFilterModeToOnScrollListener() {
		if (mOnScrollListener != null) {
			mOnScrollListener.setFilterMode(mFilterMode);
		}
	}
	
	public void clearCovers() {
		if (mGridAdapter != null) {
			mGridAdapter.clearCovers();
		}
	}
	
	/**
	 * Edition state events redraw the cells without reloading cover images.
	 */
	@Subscribe
	public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}
	
	@Subscribe
	public void onEditionParsed(EditionParsedEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}

	@Subscribe
	public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}
	
	@Subscribe
	public void onNetworkChanged(NetworkChangedEvent event) {
		mGridAdapter.updateViewsExceptImages();
	}

	/**
	 * Delete mode is turned off even when no cover matches the id and only the log entry is
	 * written.
	 */
	@Subscribe
	public void onOpenCover(OpenCoverEvent event) {
		tryHandleOpenCover(event.mEditionId);
		disableDeleteModeIfNeeded();
	}

	private void tryHandleOpenCover(long editionId) {
		try {
			handleOpenCoverWithId(editionId);
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHandleOpenCover ::", e);
		}
	}
	
	private void handleOpenCoverWithId(long editionId) throws CoverNotFoundException {
		Cover cover = DatabaseHelper.getCover(editionId);
		handleOpenCoverIfNetwork(cover);
	}
	
	private void disableDeleteModeIfNeeded() {
		if (mGridAdapter != null) {
			mGridAdapter.disableDeleteModeIfNeeded();
		}
	}
	
	@Subscribe
	public void onEditionDownloadCancelled(EditionDownloadCancelledEvent event) {
		refreshCoversDataExceptImagesAsync();
	}
	
	public void refreshPromotionDataIfNeeded() {
		handlePromotionHeaderVisibilityAsync();
	}

	/**
	 * The date range in force over the covers, null before the selection is loaded.
	 */
	public FilterParams getFilterParams() {
		return mCurrentCategorySelection == null ? null : mCurrentCategorySelection.getFilterParams();
	}
	
	/**
	 * Mutates the current selection's filter params in place. The grid is reloaded from the
	 * database at once and then refreshed again if a network update succeeds.
	 */
	@Subscribe
	public void onFilterApplied(FilterAppliedEvent event) {
		mCurrentCategorySelection.setFilterParams(event.mFilterParams);
		setCoversAsync(mCurrentCategorySelection);
		tryRequestCoversUpdateIfNetwork(mCurrentCategorySelection);
	}
	
	/**
	 * Unlike onFilterApplied, the update request has no network check. It starts the spinner
	 * before the local reload, and the scroll listener gets the reset selection directly.
	 */
	@Subscribe
	public void onFilterResetted(FilterResettedEvent event) {
		mCurrentCategorySelection.resetFilterParams();
		tryRequestCoversUpdate(mCurrentCategorySelection);
		setCoversAsync(mCurrentCategorySelection);
		handleUpdateOnScrollListener(mCurrentCategorySelection);
	}
	
	/**
	 * The top-of-list event passes a delay of 250 and the bottom event passes 0. Both are skipped
	 * if the presenter does not exist yet.
	 */
	@Subscribe
	public void onAdapterViewScrolledAtTop(AdapterViewSrolledAtTopEvent event) {
		initRectToIgnoreWithDelayIfAllowed(250);
	}
	
	private void initRectToIgnoreWithDelayIfAllowed(int delay) {
		if (mPromotionElementsPresenter != null) {
			mPromotionElementsPresenter.initRectToIgnoreWithDelayIfAllowed(delay);
		}
	}
	
	@Subscribe
	public void onAdapterViewScrolledToBottom(AdapterViewSrolledToBottomEvent event) {
		initRectToIgnoreWithDelayIfAllowed(0);
	}
}
