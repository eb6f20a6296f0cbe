/*
 * Runs the kiosk screen: a sliding-menu activity whose middle pane shows covers, topics, bookmarks
 * or search results, picked by a filter mode. A static stack of FilterMode values holds the
 * navigation history. The top entry decides which fragment and title appear, unless a search
 * phrase is set, which forces SEARCH_RESULTS. Each push also stores the mode in PreferencesHelper.
 * onCreate wires views and menus; onResume makes sure an account exists and then requests a
 * profile update, whose success rebuilds the kiosk and fetches promotion elements. Menu clicks,
 * Otto bus events and back navigation push or pop the stack and then re-run the shared show and
 * title helpers, often from AsyncDatabaseHelper callbacks once a query finishes.
 */
package com.zaltafen.pmx_client.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingFragmentActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.fragments.LeftMenuFragment;
import com.zaltafen.pmx_client.fragments.RightMenuFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.fragments.TopicsFragment;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.updaters.PromotionElementsUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TopicClickedEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.TextsInARowLayout;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MainActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenedListener {

	/**
	 * Extra read in onNewIntent; a non-empty value opens the push dialog.
	 */
	public static final String INTENT_KEY_PUSH_MESSAGE = "intent_key_push_message";
	/**
	 * Request code for the reader; its result is passed on to the middle fragment in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_OPEN_READER = 1001;
	/**
	 * Request code for the first-launch help screen; when its result arrives, onActivityResult
	 * shows the progress dialog.
	 */
	public static final int REQUEST_CODE_SHOW_HELP = 1002;
	/**
	 * Duration in milliseconds for sliding the header back in; sliding it out uses twice this
	 * value, 500 ms.
	 */
	public static final int KIOSK_HEADER_ANIMATION_DURATION = 250;
	private static final String LOG_TAG = MainActivity.class.getSimpleName();
	/**
	 * Key into the InstanceStateHelper singleton, not the Bundle; written in onSaveInstanceState
	 * and read in initSavedInstanceState.
	 */
	private static final String STATE_KEY_SEARCH_PHRASE = "state_key_search_phrase";
	/**
	 * Key of the flag that limits the external login web view to one showing while
	 * InstanceStateHelper keeps its value.
	 */
	private static final String STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW = "state_key_did_open_external_login_web_view";
	/**
	 * Static, so all instances in the process share it, and a recreated activity keeps the
	 * history; initFilterModeStackIfNeeded creates it only while it is null. Its first entry is
	 * never DEFAULT, because initFilterModeStack turns DEFAULT into TOPICS or ALL_EDITIONS before
	 * pushing.
	 */
	private static Stack<FilterMode> mFilterModeStack;
	private LeftMenuFragment mLeftMenuFragment;
	private RightMenuFragment mRightMenuFragment;
	private RelativeLayout mSearchInputContainer;
	private EditText mSearchInput;
	private IconView mGoBackIcon;
	private IconView mSearchInputIcon;
	/**
	 * Last fragment passed to replaceMiddleFragment; the instanceof checks throughout the class
	 * decide behaviour from it. Fragments added on top, such as the filter overlay, do not change
	 * it.
	 */
	private Fragment mMiddleFragment;
	private View mFilterTitleContainer;
	/**
	 * A non-empty value makes getCurrentFilterMode report SEARCH_RESULTS whatever the stack top
	 * is; it may be null when nothing was restored.
	 */
	private String mSearchPhrase;
	private IconView mFilterIcon;
	private TextsInARowLayout mFilterTitleTextsRowLayout;
	/**
	 * True while the header is slid out; each header animation checks and flips it so it runs once
	 * per change of state.
	 */
	private boolean mIsKioskHeaderOut;
	/**
	 * Height of the main container, measured once after the first layout; the header animations
	 * grow the container from it and restore it.
	 */
	private int mMainContainerHeight;
	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.empty_middle_menu_fragment);
		tryInitServerApiUrlsIfNeeded();
		initViewsDependingOnFilterModeIfNeededAsync();
		// Has to run before initSearchInput, which fills the search field from mSearchPhrase.
		initSavedInstanceState();
		initSlidingMenu();
		initLeftMenuFragment();
		initRightMenuFragment();
		initSearchInput();
		initMainContainerHeight();
		showHelpIfNeeded();
		handleOpenReaderFromStackWidgetIfNeeded();
		applyBrandingSettings();
	}

	/**
	 * A failure to set the API URLs is only logged, and onCreate goes on.
	 */
	private void tryInitServerApiUrlsIfNeeded() {
		try {
			initServerApiUrlsIfNeeded();
		} catch (ApiNotInitializedException e) {
			DebugLogger.e(e.getMessage());
		}
	}

	private void initServerApiUrlsIfNeeded() throws ApiNotInitializedException {
		// Stored URLs are applied only when ServerUrlHolder has none yet, so URLs already set are
		// kept.
		if (!ServerUrlHolder.isApiUrlsSet()) {
			ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
		}
	}

	/**
	 * On a first launch both flags are false here. This branch sets the migration flag, and
	 * showHelpIfNeeded sets the opened flag later in onCreate. So when setUpKiosk calls this again
	 * after the profile update, both flags hold and the views get built. Until then only the
	 * progress dialog shows.
	 */
	private void initViewsDependingOnFilterModeIfNeededAsync() {
		if (PreferencesHelper.wasAppOpenedBefore() && PreferencesHelper.wasOpenedAfterTopicsMigration()) {
			initViewDependingOnFilterModeAsync();
		} else {
			showProgressDialog();
			PreferencesHelper.setWasOpenedAfterTopicsMigration();
		}
	}

	private void initViewDependingOnFilterModeAsync() {
		AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {

			@Override
			public void onTaskFinished(Boolean hasTopics) {
				initViewDependingOnFilterMode(hasTopics);
			}
		});
	}

	/**
	 * The stack must exist before the icons, title and middle fragment are set up, because all of
	 * them read getCurrentFilterMode. With an empty stack that method returns DEFAULT, and
	 * handleShowMiddleMenuFragment then only shows the restart toast.
	 */
	private void initViewDependingOnFilterMode(Boolean hasTopics) {
		initLeftMenuButtonCheckMarkIfNeeded(hasTopics);
		initFilterModeStackIfNeeded(hasTopics);
		initFilterIcons();
		initFilterTitleContainer();
		handleShowMiddleMenuFragment();
		mLeftMenuFragment.refreshAsync();
	}

	/**
	 * The check mark is only set while the stored mode is DEFAULT. It goes on the topics button
	 * when topics exist, and on all editions otherwise, matching what initFilterModeStack pushes.
	 */
	private void initLeftMenuButtonCheckMarkIfNeeded(boolean hasTopics) {
		if (PreferencesHelper.getCurrentFilterMode() == FilterMode.DEFAULT) {
			mLeftMenuFragment.setCheckMark((IconButton) findViewById(hasTopics ? R.id.left_menu_topics_button
					: R.id.left_menu_all_editions));
		}
	}

	/**
	 * setUpKiosk calls this after every profile update, so the null check keeps the existing
	 * navigation history instead of resetting it.
	 */
	private void initFilterModeStackIfNeeded(Boolean hasTopics) {
		if (mFilterModeStack == null) {
			initFilterModeStack(hasTopics);
		}
	}

	/**
	 * Example: stored mode DEFAULT and topics in the database gives a stack of [TOPICS]. TOPICS is
	 * also persisted, so the next cold start reads TOPICS instead of DEFAULT.
	 */
	private void initFilterModeStack(boolean hasTopics) {
		mFilterModeStack = new Stack<FilterMode>();
		FilterMode filterMode = PreferencesHelper.getCurrentFilterMode();
		if (filterMode == FilterMode.DEFAULT) {
			if (hasTopics) {
				filterMode = FilterMode.TOPICS;
			} else {
				filterMode = FilterMode.ALL_EDITIONS;
			}
		}
		pushFilterModeToStack(filterMode);
	}

	/**
	 * Pushing and persisting happen together, so the preferences follow the top of the stack.
	 * Popping restores the same link through handlePersistFilterMode.
	 */
	private void pushFilterModeToStack(FilterMode filterMode) {
		mFilterModeStack.push(filterMode);
		PreferencesHelper.setCurrentFilterMode(filterMode);
	}

	private void initFilterIcons() {
		mFilterIcon = (IconView) findViewById(R.id.kiosk_filter_icon);
		mGoBackIcon = (IconView) findViewById(R.id.kiosk_go_back_icon);
		updateFilterIconStateAsync();
	}

	/**
	 * The activated state shows whether a filter is stored in the database. The filter events at
	 * the end of the class toggle it afterwards without asking the database again.
	 */
	private void updateFilterIconStateAsync() {
		AsyncDatabaseHelper.isFilterSet(new AutomaticInvokerTaskListener<Boolean>() {

			@Override
			public void onTaskFinished(Boolean isFilterSet) {
				mFilterIcon.setActivated(isFilterSet);
			}
		});

	}

	private void initFilterTitleContainer() {
		mFilterTitleContainer = findViewById(R.id.kiosk_filter_title_container);
		mFilterTitleTextsRowLayout = (TextsInARowLayout) findViewById(R.id.activity_main_filter_title_texts_in_row_layout);

		initFilterTitleText();
	}

	private void initFilterTitleText() {
		// TOPICS and SEARCH_RESULTS set no title here: topics keeps the container hidden, and the
		// search title comes from onSearchFinished.
		switch (getCurrentFilterMode()) {
			case ALL_EDITIONS:
				handleSetFilterTitle(R.string.button_text_all_editions);
				break;
			case DOWNLOADED:
				handleSetFilterTitle(R.string.button_text_downloaded_editions);
				break;
			case CATEGORY_SELECTION:
				handleSetFilterTitleOfCurrentCategorySelectionAsync();
				break;
			case BOOKMARKS:
				handleSetFilterTitle(R.string.button_text_bookmarks);
				break;
			case TOPICS:
				break;
			case SEARCH_RESULTS:
				break;
			default:
				break;
		}

	}

	/**
	 * Precedence: an empty stack gives DEFAULT, then a non-empty phrase gives SEARCH_RESULTS, else
	 * the top entry. Example: stack [TOPICS, CATEGORY_SELECTION] with phrase "news" gives
	 * SEARCH_RESULTS; with phrase "" it gives CATEGORY_SELECTION.
	 */
	private FilterMode getCurrentFilterMode() {
		return Utils.isCollectionEmpty(mFilterModeStack)
				? FilterMode.DEFAULT
				: !TextUtils.isEmpty(mSearchPhrase)
						? FilterMode.SEARCH_RESULTS
						: mFilterModeStack.peek();
	}

	private void handleSetFilterTitle(int stringResId) {
		handleSetFilterTitle(getString(stringResId));
	}

	private void handleSetFilterTitle(String title) {
		List<String> titles = new ArrayList<String>();
		titles.add(title);
		handleSetFilterTitles(titles);
	}

	/**
	 * Every title change passes through here, so visibility and position are fixed before the
	 * texts are set. An empty list shows the all-editions title instead.
	 */
	private void handleSetFilterTitles(List<String> titles) {
		UiUtils.setBackgroundAlpha(mFilterTitleContainer, 210);
		handleFilterTitleButtonsVisibility();
		handleFilterTitleContainerPosition();
		setFilterTitlesOrDefault(titles, getString(R.string.button_text_all_editions));
	}

	/**
	 * Cases: covers showing in any mode but DOWNLOADED shows only the filter icon. Search results
	 * show the container, filter icon and back icon. Other fragments except topics, and also
	 * downloaded covers, show the container and hide both icons. A topics fragment changes
	 * nothing.
	 */
	private void handleFilterTitleButtonsVisibility() {
		if (isCoversFragmentVisible() && getCurrentFilterMode() != FilterMode.DOWNLOADED) {
			showFilterIcon();
		} else if (isSearchResultsFragmentVisible()) {
			showFilterTitleContainer();
			showFilterIcon();
			showGoBackIcon();
		} else if (!isTopicsFragmentVisible()) {
			showFilterTitleContainer();
			hideFilterViews();
		}
	}

	private void showFilterIcon() {
		mFilterIcon.setVisibility(View.VISIBLE);
	}

	private void showFilterTitleContainer() {
		mFilterTitleContainer.setVisibility(View.VISIBLE);
	}

	private void showGoBackIcon() {
		mGoBackIcon.setVisibility(View.VISIBLE);
	}

	private boolean isTopicsFragmentVisible() {
		return mMiddleFragment instanceof TopicsFragment;
	}

	private void hideFilterViews() {
		hideFilterIcon();
		hideGoBackIcon();
	}

	private void hideFilterIcon() {
		mFilterIcon.setVisibility(View.GONE);
	}

	private void hideGoBackIcon() {
		mGoBackIcon.setVisibility(View.GONE);
	}

	/**
	 * The translation is reset only when covers are not showing; with covers, the current vertical
	 * offset is kept.
	 */
	private void handleFilterTitleContainerPosition() {
		if (!isCoversFragmentVisible()) {
			mFilterTitleContainer.setTranslationY(0);
		}
	}

	/**
	 * Example: a category selection with no categories gives an empty list and shows the default
	 * title. handleSearchPhrase passes one empty string, which is a one-element list and so does
	 * not fall back.
	 */
	private void setFilterTitlesOrDefault(List<String> titles, String defaultTitle) {
		if (titles.isEmpty()) {
			mFilterTitleTextsRowLayout.setTextInARow(defaultTitle);
		} else {
			mFilterTitleTextsRowLayout.setTextsInARow(titles);
		}
	}

	private void handleSetFilterTitleOfCurrentCategorySelectionAsync() {
		AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {

			@Override
			public void onTaskFinished(CategorySelection categorySelection) {
				handleSetFilterTitle(categorySelection);
			}
		});
	}

	/**
	 * One title per category, in the selection's list order.
	 */
	private void handleSetFilterTitle(CategorySelection categorySelection) {
		List<Category> categories = categorySelection.mCategories;
		List<String> titles = new ArrayList<String>();
		for (Category category : categories) {
			titles.add(category.mName);
		}
		handleSetFilterTitles(titles);
	}

	/**
	 * DEFAULT only comes from an empty stack, so it cannot pick a fragment and asks for a restart
	 * instead.
	 */
	private void handleShowMiddleMenuFragment() {
		switch (getCurrentFilterMode()) {
			case ALL_EDITIONS:
				handleShowAllCovers();
				break;
			case DOWNLOADED:
				handleShowDownloadedCovers();
				break;
			case CATEGORY_SELECTION:
				handleShowCoversOfCurrentCategorySelection();
				break;
			case BOOKMARKS:
				showBookmarksFragment();
				break;
			case TOPICS:
				handleShowTopicsOrCoversFragmentAsync();
				break;
			case SEARCH_RESULTS:
				showSearchResultsFragment();
				break;
			case DEFAULT:
				Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
				break;
			default:
				break;
		}
	}

	/**
	 * TOPICS mode falls back to all covers while the database holds no topics.
	 */
	private void handleShowTopicsOrCoversFragmentAsync() {
		AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {

			@Override
			public void onTaskFinished(Boolean areTopicsInDatabase) {
				handleShowTopicsOrCoversFragment(areTopicsInDatabase);
			}
		});
	}

	private void handleShowTopicsOrCoversFragment(boolean areTopicsInDatabase) {
		if (areTopicsInDatabase) {
			handleShowTopicsFragment();
		} else {
			handleShowAllCovers();
		}
	}

	/**
	 * A topics fragment already shown is refreshed in place rather than replaced.
	 */
	private void handleShowTopicsFragment() {
		if (mMiddleFragment instanceof TopicsFragment) {
			((TopicsFragment) mMiddleFragment).refresh();
		} else {
			showTopicsFragment();
		}
	}

	/**
	 * The top offset is 0 when the header is slid out, otherwise the header height.
	 * getKioskHeaderHeight reads 0 before the header has been laid out.
	 */
	private void showTopicsFragment() {
		TopicsFragment topicsFragment = TopicsFragment
				.instantiateWithParams(this, mIsKioskHeaderOut
						? 0
						: getKioskHeaderHeight());
		tryReplaceMiddleFragment(topicsFragment);
	}

	/**
	 * Exceptions from the transaction are logged and swallowed. mMiddleFragment is then left
	 * unchanged, because the assignment in replaceMiddleFragment comes after the call that threw.
	 */
	private void tryReplaceMiddleFragment(Fragment fragment) {
		try {
			replaceMiddleFragment(fragment);
		} catch (Exception e) {
			Log.w(LOG_TAG, ":: tryReplaceMiddleFragment ::" + e.getMessage());
		}
	}

	/**
	 * commit() schedules the transaction, but the field is updated at once, so later instanceof
	 * checks see the new fragment even before the FragmentManager runs it.
	 */
	private void replaceMiddleFragment(Fragment fragment) {
		replaceFragment(R.id.middle_menu_fragment, fragment);
		mMiddleFragment = fragment;
	}

	private void replaceFragment(int resourceId, Fragment fragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(resourceId, fragment)
				.commit();
	}

	private int getKioskHeaderHeight() {
		return findViewById(R.id.kiosk_header_container).getHeight();
	}

	/**
	 * A covers fragment already shown is told the current mode; otherwise a new one is created
	 * with that mode.
	 */
	private void handleShowAllCovers() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).showAllCovers(getCurrentFilterMode());
		} else {
			showCoversFragment();
		}
	}

	/**
	 * The mode travels to the fragment as the enum constant's name.
	 */
	private void showCoversFragment() {
		CoversFragment coversFragment = CoversFragment.instantiateWithArgs(this,
				getCurrentFilterMode().name());
		tryReplaceMiddleFragment(coversFragment);
	}

	private void handleShowCoversOfCurrentCategorySelection() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).showCoversOfCurrentCategorySelectionAsync();
		} else {
			showCoversFragment();
		}
	}

	private void handleShowDownloadedCovers() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).showDownloadedCovers();
		} else {
			showCoversFragment();
		}
	}

	/**
	 * Does nothing when bookmarks are already showing, so repeated clicks don't rebuild the
	 * fragment.
	 */
	private void showBookmarksFragment() {
		if (!isBookmarksFragmentVisible()) {
			BookmarksFragment bookmarksFragment = BookmarksFragment.instantiateDefault(this);
			tryReplaceMiddleFragment(bookmarksFragment);
		}
	}

	private boolean isBookmarksFragmentVisible() {
		return mMiddleFragment instanceof BookmarksFragment;
	}

	/**
	 * Adds the fragment above the middle pane instead of replacing it, with a back-stack entry
	 * named after its class. mMiddleFragment keeps pointing at the fragment underneath. Failures
	 * are only logged.
	 */
	private void tryAddFragmentToMiddleMenuFragment(Fragment fragment) {
		try {
			addFragment(R.id.middle_menu_fragment, fragment);
		} catch (Exception e) {
			Log.w(LOG_TAG, ":: tryAddFragmentToMiddleMenuFragment  ::" + e.getMessage());
		}
	}

	private void addFragment(int resourceId, Fragment fragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.add(resourceId, fragment)
				.addToBackStack(fragment.getClass().getName())
				.commit();
	}

	/**
	 * When called from handleSearchPhrase the phrase has more than 2 characters, so
	 * getCurrentFilterMode gives SEARCH_RESULTS and that name is passed on.
	 */
	private void showSearchResultsFragment() {
		if (!isSearchResultsFragmentVisible()) {
			SearchResultsFragment searchResultsFragment = SearchResultsFragment
					.instantiateWithSearchPhrase(this, getCurrentFilterMode().name(),
							mSearchPhrase);
			tryReplaceMiddleFragment(searchResultsFragment);
		}
	}

	private boolean isSearchResultsFragmentVisible() {
		return mMiddleFragment instanceof SearchResultsFragment;
	}

	/**
	 * Reads the phrase saved by onSaveInstanceState; it may be null when nothing was stored.
	 */
	private void initSavedInstanceState() {
		mSearchPhrase = InstanceStateHelper.getInstance().getString(STATE_KEY_SEARCH_PHRASE);
	}

	/**
	 * The left and right menus are both set, but setMenuModeByBranding decides which can open.
	 * Opening either one reaches onOpened through the listener set last.
	 */
	private void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		setMenuModeByBranding();
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setMenu(R.layout.left_menu_layout);
		mSlidingMenu.setSecondaryMenu(R.layout.right_menu_layout);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		mSlidingMenu.setShadowWidth(15);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setOnOpenedListener(this);
	}

	/**
	 * LEFT_RIGHT allows the left filter menu as well as the right one. applyBrandingSettings hides
	 * the left toolbar icon using the same flag.
	 */
	private void setMenuModeByBranding() {
		if (Branding.getBoolean("filter_menu_enabled")) {
			mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		} else {
			mSlidingMenu.setMode(SlidingMenu.RIGHT);
		}
	}

	private void initLeftMenuFragment() {
		mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.left_menu_fragment);
	}

	private void initRightMenuFragment() {
		mRightMenuFragment = (RightMenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.right_menu_fragment);
	}

	private void initSearchInput() {
		mSearchInputContainer = (RelativeLayout) findViewById(R.id.search_field_container);
		mSearchInputContainer.setVisibility(Branding.getVisibilityForBoolean("search_enabled"));
		mSearchInputIcon = (IconView) findViewById(R.id.kiosk_toolbar_search_icon);
		mSearchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
		mSearchInput.setText(mSearchPhrase);
		// Only the keyboard search action starts a search; other actions return false, so the
		// default handling still applies.
		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mSearchPhrase = mSearchInput.getText().toString();
					handleSearchPhrase();
					handled = true;
				}
				return handled;
			}
		});
		// The icon's selected state follows focus. Gaining focus also ends delete mode in the
		// middle fragment.
		mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mSearchInputIcon.setSelected(hasFocus);
				if (hasFocus) {
					disableDeleteModeInMiddleFragment();
				}
			}
		});
		mSearchInput.clearFocus();
	}

	/**
	 * Only the covers and bookmarks fragments have a delete mode; other fragments are left alone.
	 */
	private void disableDeleteModeInMiddleFragment() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).disableDeleteMode();
		} else if (mMiddleFragment instanceof BookmarksFragment) {
			((BookmarksFragment) mMiddleFragment).disableDeleteMode();
		}
	}

	private boolean isCoversFragmentVisible() {
		return mMiddleFragment instanceof CoversFragment;
	}

	/**
	 * The height is taken once, after layout, because getHeight is 0 before that. The header
	 * animations depend on this value.
	 */
	private void initMainContainerHeight() {
		UiUtils.waitForLayoutPrepared(findViewById(R.id.activity_main_container), new LayoutPreparedListener() {

			@Override
			public void onLayoutPrepared(View preparedView) {
				mMainContainerHeight = preparedView.getHeight();
			}
		});
	}

	/**
	 * On first launch, help opens for a result and the flag is set at once, so later starts skip
	 * it.
	 */
	private void showHelpIfNeeded() {
		if (!PreferencesHelper.wasAppOpenedBefore()) {
			startActivityForResult(new Intent(MainActivity.this, HelpKioskActivity.class),
					REQUEST_CODE_SHOW_HELP);
			PreferencesHelper.setAppWasOpenedBefore();
		}
	}

	private void handleOpenReaderFromStackWidgetIfNeeded() {
		Intent intent = getIntent();
		if (intent != null) {
			handleOpenReaderFromStackWidget(intent);
		}
	}

	/**
	 * The stack widget passes an edition id; -1 means the extra is absent, and no reader is
	 * launched.
	 */
	private void handleOpenReaderFromStackWidget(Intent intent) {
		long editionId = intent.getLongExtra("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID", -1);
		if (editionId != -1) {
			ActivityLauncher.launchReaderActivityForResultAsync(MainActivity.this,
					editionId, REQUEST_CODE_OPEN_READER);
		}
	}

	private void applyBrandingSettings() {
		setVisibility(findViewById(R.id.kiosk_toolbar_left_menu_icon),
				Branding.getVisibilityForBoolean("filter_menu_enabled"));
	}

	private void setVisibility(View view, int visibility) {
		view.setVisibility(visibility);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the @Subscribe handlers below are tied to
		// the resumed period.
		tryUnregisterEventBus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tryRegisterEventBus();
		// Focus moves to the toolbar container so the search field does not open the keyboard
		// again on return.
		dismissKeyboard();
		showReviewDialogIfTimePassed();
		handleRequestProfileUpdate();
	}

	private void dismissKeyboard() {
		UiUtils.dismissKeyboard(MainActivity.this, mSearchInput);
		removeSearchInputFocus();
	}

	private void removeSearchInputFocus() {
		findViewById(R.id.kiosk_toolbar_container).requestFocus();
	}

	/**
	 * Worked timing with interval I: on the first resume the stored time becomes now+I. A prompt
	 * needs stored+I < now, so the first dialog waits more than 2I. After that, each prompt resets
	 * the time to now, so prompts come one interval apart until the app is reviewed.
	 */
	private void showReviewDialogIfTimePassed() {
		if (PreferencesHelper.getLastReviewAskTime() == 0) {
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis()
					+ Utils.getReviewIntervalInMilliSec());
		} else if (!PreferencesHelper.isAppReviewed()
				&& (PreferencesHelper.getLastReviewAskTime() + Utils.getReviewIntervalInMilliSec()) < System
						.currentTimeMillis()) {
			showReviewDialog();
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis());
		}
	}

	private void showReviewDialog() {
		ActivityLauncher.launchReviewDialog(MainActivity.this);
	}

	/**
	 * Without an auth token the app cannot fetch the profile, so the account is created first. When
	 * that fails, the user is offered a retry that creates the account, or the system settings.
	 */
	private void handleRequestProfileUpdate() {
		// Runs on every resume, so the profile is asked for each time the activity returns to the
		// foreground.
		if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
			AccountHelper.handleCreateAccountRequest(MainActivity.this, createAccountCreationListener());
		} else {
			requestProfileUpdateIfNetwork();
		}
	}

	/**
	 * Offered only while the token is still empty or no API URLs are stored. The retry and
	 * settings buttons are handled in handleDialogOnClick.
	 */
	private void showRetryDialogIfNotInitialised() {
		if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())
				|| PreferencesHelper.getApiUrls() == null) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleDialogOnClick(which);
				}

			};
			DialogHelper.showAlertDialog(this, R.string.alert_dialog_not_initialised_app_title,
					R.string.alert_dialog_not_initialised_app_message,
					R.string.retry, R.string.settings, false, listener);
		}
	}

	/**
	 * Retry shows a progress dialog, which the account listener dismisses on either outcome. A new
	 * failure brings this dialog back again.
	 */
	private void handleDialogOnClick(int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			AccountHelper.handleCreateAccountRequest(MainActivity.this, createAccountCreationListener());
			ProgressDialogHelper.show(this, false);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
		}
	}

	private AccountCreationListener createAccountCreationListener() {
		return new AccountCreationListener() {

			@Override
			public void onAccountCreatedOrUpdated() {
				ProgressDialogHelper.dismiss();
				requestProfileUpdateIfNetwork();
			}

			@Override
			public void onAccountCreationFailed() {
				ProgressDialogHelper.dismiss();
				showRetryDialogIfNotInitialised();
			}
		};
	}

	/**
	 * Without a network nothing happens and no message is shown.
	 */
	private void requestProfileUpdateIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			showProgressDialogIfNeededAsync();
			new ProfileUpdater(createProfileUpdateListener()).requestUpdate();
		}
	}

	/**
	 * The progress dialog appears only when the database has neither covers nor topics, so there
	 * is nothing on screen yet.
	 */
	private void showProgressDialogIfNeededAsync() {
		AsyncDatabaseHelper.areCoversOrTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {

			@Override
			public void onTaskFinished(Boolean areCoversOrTopicsInDatabase) {
				if (!areCoversOrTopicsInDatabase) {
					showProgressDialog();
				}
			}
		});
	}

	/**
	 * Every outcome dismisses the progress dialog. A changed profile rebuilds the kiosk and then
	 * fetches promotions. An unchanged one only re-shows the middle fragment from existing data.
	 * Failures toast.
	 */
	private UpdateListener<Profile> createProfileUpdateListener() {
		return new UpdateListener<Profile>() {

			@Override
			public void onJsonParsed(Profile profile) {

			}

			@Override
			public void onDatabaseUpdated(Profile profile) {
				dismissProgressDialog();
				requestPromotionElementsUpdate();
				setUpKiosk();
			}

			@Override
			public void onDatabaseUpdateFailed() {
				dismissProgressDialog();
				Toaster.toastLong(R.string.toast_error_profile_persisting_failed);
			}

			@Override
			public void onResponseFailed(String message) {
				dismissProgressDialog();
				Toaster.toastLong(R.string.toast_error_fetching_profile_failed, message);
			}

			@Override
			public void onNothingDidChange() {
				dismissProgressDialog();
				handleShowMiddleMenuFragment();
			}
		};
	}

	private void requestPromotionElementsUpdate() {
		new PromotionElementsUpdater(createPromotionElemtsUpdateListener()).requestUpdate();
	}

	/**
	 * Promotions are requested only after a profile update has been stored. A stored change
	 * refreshes the promotion data of a covers or topics fragment.
	 */
	private UpdateListener<PromotionsContainer> createPromotionElemtsUpdateListener() {
		return new UpdateListener<PromotionsContainer>() {

			@Override
			public void onJsonParsed(PromotionsContainer promotionContainer) {

			}

			@Override
			public void onDatabaseUpdated(PromotionsContainer promotionContainer) {
				refreshPromotionDataIfNeeded();
			}

			@Override
			public void onDatabaseUpdateFailed() {
				Toaster.toastLong(R.string.toast_error_promotions_persisting_failed);
			}

			@Override
			public void onResponseFailed(String message) {
				Toaster.toastLong(R.string.toast_error_fetching_promotions_failed,
						message);
			}

			@Override
			public void onNothingDidChange() {
			}
		};
	}

	private void refreshPromotionDataIfNeeded() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).refreshPromotionDataIfNeeded();
		} else if (isTopicsFragmentVisible()) {
			((TopicsFragment) mMiddleFragment).refreshPromotionDataIfNeeded();
		}
	}

	/**
	 * Rebuilds the filter-mode views, which now pass the flags checked in
	 * initViewsDependingOnFilterModeIfNeededAsync. It also updates the imprint button and may open
	 * the external login page.
	 */
	private void setUpKiosk() {
		initViewsDependingOnFilterModeIfNeededAsync();
		mRightMenuFragment.handleImprintButtonVisibilty();
		showExternalLoginWebViewIfNeeded();
	}

	private void showExternalLoginWebViewIfNeeded() {
		if (shouldShowExternalLoginWebView()) {
			Utils.openInternalBrowser(this, Branding.getExternalRegistrationEndpointUrl());
			InstanceStateHelper.getInstance().putBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW,
					true);
		}
	}

	/**
	 * The page opens only when external registration is enabled, no user is logged in, and the
	 * flag has not been set. Once opened, the flag stops it from showing again.
	 */
	private boolean shouldShowExternalLoginWebView() {
		return (Branding.getBoolean("external_registration_enabled") && !PreferencesHelper.isUserLoggedIn()
				&& !InstanceStateHelper.getInstance().getBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW));
	}

	@Override
	public void onBackPressed() {
		// With a single remaining mode, or before the stack is made, back leaves the activity
		// instead of popping the last entry, so the stack never empties through this path.
		if (mFilterModeStack != null && mFilterModeStack.size() > 1) {
			handleGoBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handlePushNotificationIntent(intent);
	}

	/**
	 * Only a non-empty push message opens the dialog.
	 */
	private void handlePushNotificationIntent(Intent intent) {
		String pushMessage = intent.getStringExtra(INTENT_KEY_PUSH_MESSAGE);
		if (!TextUtils.isEmpty(pushMessage)) {
			openPushDialog(pushMessage);
			getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE);
		}
	}

	private void openPushDialog(String message) {
		DialogHelper.showSingleAlertDialog(this, R.string.push_title, message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * The help result shows the progress dialog first; then billing gets a chance. Every result is
	 * also passed to the current middle fragment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		showProgressDialogIfNeeded(requestCode);
		tryHandleGooglePurchaseIntent(requestCode, resultCode, intent);
		if (mMiddleFragment != null) {
			mMiddleFragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void showProgressDialogIfNeeded(int requestCode) {
		if (requestCode == REQUEST_CODE_SHOW_HELP) {
			showProgressDialog();
		}
	}

	private void tryHandleGooglePurchaseIntent(int requestCode, int resultCode, Intent intent) {
		try {
			handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}
	}

	/**
	 * Only the Google billing helper handles purchase results; other helper types ignore them.
	 * ApiNotInitializedException is shown as a toast by the caller.
	 */
	private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode,
			Intent intent) throws ApiNotInitializedException {
		InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
		if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
			((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(
					requestCode, resultCode, intent);
		}
	}

	public void onClickGoBack(View view) {
		handleGoBack();
	}

	/**
	 * The stack is popped first, so the following steps see the earlier mode. The title container
	 * is hidden, then updateFilterTitleContainer shows it again unless the mode is TOPICS. The
	 * left menu check mark is reset last.
	 */
	private void handleGoBack() {
		popFilterModeOrCloseSearch();
		handleShowMiddleMenuFragment();
		hideFilterTitleContainer();
		updateFilterTitleContainer();
		closeCategoriesListViewIfNeeded();
		mLeftMenuFragment.initButtonCheckMarkSelection();
	}

	/**
	 * From search results, back clears the phrase and leaves the stack alone, so the mode falls
	 * back to the stack top. Otherwise, for example, [TOPICS, ALL_EDITIONS] is popped to [TOPICS],
	 * and TOPICS is persisted.
	 */
	private void popFilterModeOrCloseSearch() {
		if (isSearchResultsFragmentVisible()) {
			handleSearchClosed();
		} else {
			mFilterModeStack.pop();
			handlePersistFilterMode();
		}
	}

	/**
	 * The stored mode is only rewritten while an entry remains.
	 */
	private void handlePersistFilterMode() {
		if (!Utils.isCollectionEmpty(mFilterModeStack)) {
			PreferencesHelper.setCurrentFilterMode(mFilterModeStack.peek());
		}
	}

	private void updateFilterTitleContainer() {
		if (getCurrentFilterMode() == FilterMode.TOPICS) {
			hideFilterTitleContainer();
		} else {
			initFilterTitleText();
			handleGoBackIconVisibility();
		}
	}

	private void hideFilterTitleContainer() {
		mFilterTitleContainer.setVisibility(View.GONE);
	}

	/**
	 * Clearing mSearchPhrase makes getCurrentFilterMode stop reporting SEARCH_RESULTS.
	 */
	private void handleSearchClosed() {
		mSearchInput.setText("");
		mSearchInput.clearFocus();
		mSearchPhrase = "";
	}

	/**
	 * Example: with [TOPICS, CATEGORY_SELECTION] the entry below the top is TOPICS, so the back
	 * icon shows. With [ALL_EDITIONS, BOOKMARKS] it is hidden.
	 */
	private void handleGoBackIconVisibility() {
		if (mFilterModeStack.size() > 1
				&& mFilterModeStack.get(mFilterModeStack.size() - 2) == FilterMode.TOPICS) {
			showGoBackIcon();
		} else {
			hideGoBackIcon();
		}
	}

	/**
	 * The categories list stays open only when the mode is CATEGORY_SELECTION.
	 */
	private void closeCategoriesListViewIfNeeded() {
		if (getCurrentFilterMode() != FilterMode.CATEGORY_SELECTION) {
			mLeftMenuFragment.closeCategoriesListView();
		}
	}

	public void onClickLeftMenuIcon(View view) {
		mSlidingMenu.showMenu(true);
		FlurryHelper.logEvent("kiosk_show_filter_navigation");
	}

	public void onClickRightMenuIcon(View view) {
		mSlidingMenu.showSecondaryMenu(true);
		FlurryHelper.logEvent("kiosk_show_user_navigation");
	}

	/**
	 * Takes the phrase from the field, ends delete mode, and then searches or rejects a short
	 * phrase.
	 */
	public void onClickSearchIcon(View view) {
		initSearchPhrase();
		disableDeleteModeInMiddleFragment();
		handleSearchPhrase();
	}

	private void initSearchPhrase() {
		EditText searchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
		mSearchPhrase = searchInput.getText().toString();
	}

	/**
	 * The phrase must be longer than 2 characters: "ab" is refused with a toast, while "abc"
	 * searches. The single empty title is a placeholder until onSearchFinished sets the counts.
	 * The keyboard is dismissed either way.
	 */
	private void handleSearchPhrase() {
		if (mSearchPhrase.length() > 2) {
			closeFilterOverlayIfNeeded();
			handleShowSearchResultsFragment();
			FlurryHelper.logEvent("show_search", "kiosk");
			handleSetFilterTitle("");
		} else {
			Toaster.toastLong(R.string.toast_search_phrase_not_valid);
		}
		dismissKeyboard();
	}

	/**
	 * The overlay is closed through a bus event rather than by popping it here.
	 */
	private void closeFilterOverlayIfNeeded() {
		if (isFilterOverlayFragmentVisible()) {
			EventBusProvider.getInstance().post(new CloseFilterOverlayEvent());
		}
	}

	private boolean isFilterOverlayFragmentVisible() {
		return UiUtils.isFilterOverlayFragmentVisible(getSupportFragmentManager());
	}

	/**
	 * An open search fragment reruns the search with the new phrase; otherwise a fragment is
	 * created with the phrase.
	 */
	private void handleShowSearchResultsFragment() {
		if (isSearchResultsFragmentVisible()) {
			doSearch();
		} else {
			showSearchResultsFragment();
		}
	}

	private void doSearch() {
		if (isSearchResultsFragmentVisible()) {
			((SearchResultsFragment) mMiddleFragment).handleDoSearchInEditionsAsync(mSearchPhrase);
		}
	}

	public void onClickSharing(View view) {
		ActivityLauncher.launchKioskSharingDialog(MainActivity.this);
		FlurryHelper.logEvent("kiosk_layer_sharing");
	}

	public void onClickImprint(View view) {
		ActivityLauncher.launchImprintDialog(MainActivity.this);
		FlurryHelper.logEvent("kiosk_layer_terms");
	}

	public void onClickRestore(View view) {
		showRestoreDialogIfNetwork();
		FlurryHelper.logEvent("kiosk_layer_restore");
	}

	/**
	 * Without a network, only a toast is shown and no dialog.
	 */
	public void showRestoreDialogIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			showRestoreDialog();
		} else {
			Toaster.toastLong(R.string.toast_no_internet_connection);
		}
	}

	private void showRestoreDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleRestoreDialogClick(which);
			}

		};
		DialogHelper.showAlertDialog(this, R.string.alert_dialog_restore_purchases_title,
				R.string.alert_dialog_restore_purchases_message, listener);
	}

	/**
	 * Restore starts only on the positive button.
	 */
	private void handleRestoreDialogClick(int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			InAppBillingHelper.getInstance().handleRestorePurchases();
		}
	}

	public void onClickHelp(View view) {
		startActivity(new Intent(MainActivity.this, HelpKioskActivity.class));
		FlurryHelper.logEvent("show_help", "kiosk");
	}

	public void onClickSettings(View view) {
		ActivityLauncher.launchSettingsDialog(MainActivity.this);
		FlurryHelper.logEvent("kiosk_layer_settings");
	}

	public void onClickLogo(View view) {
		Utils.openExternalBrowser(this, Branding.getString("shop_logo_url"));
	}

	/**
	 * A logged-in user is asked to confirm logout; anyone else gets the sign-in dialog.
	 */
	public void onClickSigning(View view) {
		if (PreferencesHelper.isUserLoggedIn()) {
			showLogoutDialog();
		} else {
			ActivityLauncher.launchSigningDialog(MainActivity.this);
			FlurryHelper.logEvent("kiosk_layer_login");
		}
	}

	private void showLogoutDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleLogoutDialogClick(which);
			}
		};
		DialogHelper.showAlertDialog(this, R.string.alert_dialog_deleting_edition_after_logout_title,
				R.string.alert_dialog_deleting_edition_after_logout_message, listener);
	}

	private void handleLogoutDialogClick(int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			trySendLogoutUserRequest();
		}
	}

	private void trySendLogoutUserRequest() {
		try {
			sendLogoutUserRequest();
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}
	}

	/**
	 * The progress dialog opened here is dismissed in onResponseFailed, when the response can't be
	 * processed, or after the downloaded editions are deleted.
	 */
	private void sendLogoutUserRequest() throws ApiNotInitializedException {
		showProgressDialog();
		ServerHelper.sendLogoutUserRequest(
				new DeviceInformation().toJsonString(),
				createUserLogoutRequestListener());
	}

	private RequestListener<Reader> createUserLogoutRequestListener() {
		return new RequestListener<Reader>() {

			@Override
			public void onResponse(Reader responseReader, int statusCode) {
				tryLogoutUserFromDevice(responseReader);
			}

			@Override
			public void onResponseFailed(Exception e) {
				DebugLogger.e("Logout failed " + e.getMessage(), e);
				Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
				dismissProgressDialog();
			}
		};
	}

	private void tryLogoutUserFromDevice(Reader responseReader) {
		try {
			logoutUserFromDevice(responseReader);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryLogoutUserFromDevice ::", e);
			Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
			dismissProgressDialog();
		}
	}

	/**
	 * Order: store the user from the response, clear the login flag and button text, then delete
	 * downloads and bookmarks. The deletion callbacks refresh the profile and bookmarks when they
	 * finish. Any exception thrown here, including during parsing, is caught by
	 * tryLogoutUserFromDevice.
	 */
	private void logoutUserFromDevice(Reader responseReader) throws Exception {
		persistAccountInformation(responseReader);
		PreferencesHelper.setUserIsLoggedIn(false);
		mRightMenuFragment.refreshLoginButtonText();
		FileHelper.deleteAndCancelAllDownloadedEditionsAsync(createEditionsDeletionListener());
		AsyncDatabaseHelper.deleteAllBookmarks(createBookmarksDeletionListener());
	}

	private void persistAccountInformation(Reader responseReader) throws Exception {
		User user = GsonHelper.parseUserFromReader(responseReader);
		tryPersistUser(user);
	}

	/**
	 * A failure to persist the user is only logged, and logout goes on.
	 */
	private void tryPersistUser(User user) {
		try {
			new PersistUserCallable(user).call();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPersistUser ::", e);
		}
	}

	private AutomaticInvokerTaskListener<Void> createEditionsDeletionListener() {
		return new AutomaticInvokerTaskListener<Void>() {

			@Override
			public void onTaskFinished(Void result) {
				// The profile ETag is dropped before the update so the profile is fetched again
				// after logout and not answered as unchanged. The progress dialog from
				// sendLogoutUserRequest is dismissed here, in onResponseFailed, or when the response
				// can't be processed.
				tryRemoveProfileEtag();
				requestProfileUpdateIfNetwork();
				dismissProgressDialog();
			}
		};
	}

	/**
	 * The profile's ETag is stored under the base server URL; without that URL the removal is only
	 * logged.
	 */
	private void tryRemoveProfileEtag() {
		try {
			ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
		} catch (BaseServerUrlException e) {
			Log.e(LOG_TAG, ":: tryRemoveProfileEtag ::", e);
		}
	}

	/**
	 * Once bookmarks are deleted, a bookmarks fragment on screen reloads its list.
	 */
	private AutomaticInvokerTaskListener<Void> createBookmarksDeletionListener() {
		return new AutomaticInvokerTaskListener<Void>() {

			@Override
			public void onTaskFinished(Void result) {
				refreshBookmarksIfNeeded();
			}
		};
	}

	private void refreshBookmarksIfNeeded() {
		if (mMiddleFragment instanceof BookmarksFragment) {
			((BookmarksFragment) mMiddleFragment).refreshBookmarks();
		}
	}

	public void onClickSubscription(View view) {
		ActivityLauncher.launchKioskSubscriptionsDialog(MainActivity.this);
		FlurryHelper.logEvent("kiosk_layer_subscriptions");
	}

	public void onClickVoucher(View view) {
		ActivityLauncher.launchVoucherDialog(MainActivity.this);
		FlurryHelper.logEvent("kiosk_layer_voucher_code");
	}

	public void onClickReview(View view) {
		showReviewDialog();
	}

	@Subscribe
	public void onClickCoverInfoButton(CoverInfoEvent event) {
		ActivityLauncher.launchCoverDescriptionDialog(MainActivity.this,
				event.mDescription);
		FlurryHelper.logEvent("kiosk_show_edition_info");
	}

	/**
	 * Pushes TOPICS even if it is already on top, and hides the title container, which topics mode
	 * does not use.
	 */
	public void onClickTopicsButton(View view) {
		pushFilterModeToStack(FilterMode.TOPICS);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		hideFilterTitleContainer();
		handleShowTopicsFragment();
	}

	public void onClickAllEditionsButton(View view) {
		// Clears every cached ETag before switching to all editions.
		ETagCache.removeAllETags();
		pushFilterModeToStack(FilterMode.ALL_EDITIONS);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowAllCovers();
		handleSetFilterTitle(R.string.button_text_all_editions);
		hideFilterTitleContainer();
		FlurryHelper.logEvent("kiosk_show_filter_all_editions");
	}

	public void onClickCategorySelectionButton(View view) {
		ETagCache.removeAllETags();
		// Covers are cleared only when leaving DOWNLOADED with a covers fragment on screen.
		clearCoversIfNeeded();
		handleCategorySelectionButtonClick((IconButton) view);
	}

	private void clearCoversIfNeeded() {
		if (getCurrentFilterMode() == FilterMode.DOWNLOADED && mMiddleFragment instanceof CoversFragment) {
			((CoversFragment) mMiddleFragment).clearCovers();
		}
	}

	/**
	 * A new CATEGORY_SELECTION is pushed only when it is not already the current mode. A second
	 * click just toggles the categories list, so repeated clicks add no stack entries.
	 */
	private void handleCategorySelectionButtonClick(IconButton iconButton) {
		if (getCurrentFilterMode() != FilterMode.CATEGORY_SELECTION) {
			pushFilterModeToStack(FilterMode.CATEGORY_SELECTION);
			mLeftMenuFragment.onClickCategorySelectionButton(iconButton);
			hideFilterTitleContainer();
			showFilterIcon();
			handleShowCoversOfCurrentCategorySelection();
			handleSetFilterTitleOfCurrentCategorySelectionAsync();
			handleSearchClosed();
			hideGoBackIcon();
		} else {
			mLeftMenuFragment.toggleCategoryListView(iconButton);
		}
	}

	/**
	 * Keeps CATEGORY_SELECTION from being pushed twice in a row when a new category is applied.
	 */
	private void pushCategorySelectionToFilterModeStackIfNeeded() {
		if (mFilterModeStack.peek() != FilterMode.CATEGORY_SELECTION) {
			pushFilterModeToStack(FilterMode.CATEGORY_SELECTION);
		}
	}

	/**
	 * Pushes on every click, so clicking twice leaves two DOWNLOADED entries, and back pops them
	 * one at a time.
	 */
	public void onClickDownloadedButton(View view) {
		pushFilterModeToStack(FilterMode.DOWNLOADED);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		handleShowDownloadedCovers();
		handleSetFilterTitle(R.string.button_text_downloaded_editions);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_downloaded_editions");
	}

	/**
	 * Like downloaded, each click pushes a BOOKMARKS entry and clears any search.
	 */
	public void onClickBookmarksButton(View view) {
		pushFilterModeToStack(FilterMode.BOOKMARKS);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) view);
		showBookmarksFragment();
		handleSetFilterTitle(R.string.button_text_bookmarks);
		handleSearchClosed();
		FlurryHelper.logEvent("kiosk_show_filter_bookmarks");
	}

	@Subscribe
	public void onClickCategory(CategoryClickEvent event) {
		// The back icon is hidden because the selection came from the menu, not from a topic.
		handleApplyNewCategorySelectionAsync(event.mCategorySelection);
		hideGoBackIcon();
	}

	/**
	 * The database call returns the selection to apply. Its id is stored as the current one before
	 * the stack, covers and title are updated, and the left menu is refreshed.
	 */
	private void handleApplyNewCategorySelectionAsync(CategorySelection selectedCategorySelection) {
		AsyncDatabaseHelper.overtakeFilterParamsFromCurrentCategorySelection(selectedCategorySelection,
				new AutomaticInvokerTaskListener<CategorySelection>() {

					@Override
					public void onTaskFinished(CategorySelection categorySelection) {
						PreferencesHelper.setCurrentCategorySelectionId(categorySelection.getId());
						applyCategorySelection(categorySelection);
						mLeftMenuFragment.refreshAsync();
						handleSearchClosed();
					}
				});
	}

	private void applyCategorySelection(CategorySelection categorySelection) {
		pushCategorySelectionToFilterModeStackIfNeeded();
		handleShowCoversOfCurrentCategorySelection();
		handleSetFilterTitle(categorySelection);
		handleFilterTitleButtonsVisibility();
	}

	/**
	 * Example: results with edition ids 5, 5 and 7 give a title built from 3 results and 2
	 * editions.
	 */
	@Subscribe
	public void onSearchFinished(SearchFinishedEvent event) {
		int editionCount = getEditionCountFromSearchResults(event.mSearchResults);
		handleSetFilterTitle(getString(R.string.search_results_amount,
				event.mSearchResults.size(), editionCount));
	}

	/**
	 * Counts distinct edition ids with a list lookup, so duplicates are counted once; an empty
	 * result list gives 0.
	 */
	private int getEditionCountFromSearchResults(List<SearchResult> searchResults) {
		List<Long> editionIds = new ArrayList<Long>();
		for (SearchResult searchResult : searchResults) {
			if (!editionIds.contains(searchResult.mEditionId)) {
				editionIds.add(searchResult.mEditionId);
			}
		}
		return editionIds.size();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Billing services are unbound when the activity is destroyed.
		InAppBillingHelper.getInstance().unbindServices();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		InstanceStateHelper.getInstance().putString(STATE_KEY_SEARCH_PHRASE, mSearchPhrase);
	}

	/**
	 * Runs when either menu opens; it ends delete mode directly and through a bus event.
	 * isSecondaryMenuShowing tells whether the right menu opened.
	 */
	@Override
	public void onOpened() {
		disableDeleteModeInMiddleFragment();
		EventBusProvider.getInstance().post(new DisableDeleteModeEvent());
		FlurryHelper.logEvent(mSlidingMenu.isSecondaryMenuShowing()
				? "kiosk_show_user_navigation"
				: "kiosk_show_filter_navigation");
	}

	@Subscribe
	public void onAdapterViewScrolledAtTop(AdapterViewSrolledAtTopEvent event) {
		animateKioskHeaderInIfNeeded();
	}

	/**
	 * The flag is cleared when the slide-in starts, so onAnimationEnd restores the height only if
	 * no slide-out began in the meantime.
	 */
	private void animateKioskHeaderInIfNeeded() {
		if (mIsKioskHeaderOut) {
			animateKioskHeaderIn();
			mIsKioskHeaderOut = false;
		}
	}

	/**
	 * Moves the container back to 0. When the animation ends, it shrinks back to the height
	 * measured after layout unless the header went out again.
	 */
	private void animateKioskHeaderIn() {
		final View mainContainer = findViewById(R.id.activity_main_container);
		mainContainer
				.animate()
				.translationY(0)
				.setDuration(KIOSK_HEADER_ANIMATION_DURATION)
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						if (!mIsKioskHeaderOut) {
							UiUtils.setViewHeight(mainContainer, mMainContainerHeight);
						}
					}

				});
	}

	@Subscribe
	public void onAdapterViewScrolledToBottom(AdapterViewSrolledToBottomEvent event) {
		animateKioskHeaderOutIfNeeded();
	}

	/**
	 * Header movement happens only when branding enables it and the header is not already out.
	 */
	private void animateKioskHeaderOutIfNeeded() {
		if (!mIsKioskHeaderOut && isKioskHeaderMovementEnabled()) {
			animateKioskHeaderOut();
			mIsKioskHeaderOut = true;
		}
	}

	private boolean isKioskHeaderMovementEnabled() {
		return Branding.getBoolean("kiosk_header_movement_enabled");
	}

	/**
	 * Example: container 1000 px, header 120 px gives height 1120 and translationY -120, so the
	 * bottom edge stays where it was while the header leaves. setListener(null) drops the slide-in
	 * listener, so a pending slide-in end can't shrink the container.
	 */
	private void animateKioskHeaderOut() {
		final View mainContainer = findViewById(R.id.activity_main_container);
		final int kioskHeaderHeight = getKioskHeaderHeight();
		UiUtils.setViewHeight(mainContainer, mMainContainerHeight + kioskHeaderHeight);
		mainContainer
				.animate()
				.translationY(-kioskHeaderHeight)
				.setDuration(KIOSK_HEADER_ANIMATION_DURATION * 2)
				.setListener(null);
	}

	@Subscribe
	public void onOpenCategory(OpenCategoryEvent event) {
		handleOpenCategory(event.mCategory);
	}

	/**
	 * Marks the categories list as open and checks the category-selection button, then applies a
	 * selection holding just this category and clears any search.
	 */
	private void handleOpenCategory(Category category) {
		IconButton iconButton = (IconButton) findViewById(R.id.left_menu_category_selection_button);
		PreferencesHelper.setIsCategoryListViewOpen(true);
		mLeftMenuFragment.setCheckMark(iconButton);
		mLeftMenuFragment.openCategoriesListViewWithDelayIfNeeded(iconButton);
		tryHandleApplyNewCagegorySelectionAsync(category);
		handleSearchClosed();
	}

	/**
	 * CategorySelection.create can throw ApiNotInitializedException; the category is then not
	 * applied and the error is only logged.
	 */
	private void tryHandleApplyNewCagegorySelectionAsync(Category category) {
		try {
			handleApplyNewCategorySelectionAsync(CategorySelection.create(category));
		} catch (ApiNotInitializedException e) {
			Log.e(LOG_TAG, ":: tryHandleApplyNewCagegorySelectionAsync ::", e);
		}
	}

	@Subscribe
	public void onTopicClicked(TopicClickedEvent event) {
		tryHandleOnTopicClicked(event.mTopic);
	}

	private void tryHandleOnTopicClicked(Topic topic) {
		try {
			handleOnTopicClicked(topic);
		} catch (CategoryNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHandleOnTopicClicked ::", e);
		}
	}

	/**
	 * A topic opens its category. The back icon is shown afterwards so the user can return, since
	 * handleOpenCategory's selection path hides it.
	 */
	private void handleOnTopicClicked(Topic topic) throws CategoryNotFoundException {
		Category category = topic.getCategory();
		handleOpenCategory(category);
		showGoBackIcon();
		FlurryHelper.logTopicTappedEvent(topic.mId);
	}

	public void onClickShowFilterOverlay(View view) {
		handleShowFilterOverlay();
	}

	/**
	 * The overlay opens only over covers, for categories, or over search results, with the phrase.
	 * The title container is hidden in both cases, and onFilterClosed shows it again.
	 */
	private void handleShowFilterOverlay() {
		if (isCoversFragmentVisible()) {
			tryAddFragmentToMiddleMenuFragment(FilterOverlayFragment.instantiateForCategories(this));
		} else if (isSearchResultsFragmentVisible()) {
			tryAddFragmentToMiddleMenuFragment(FilterOverlayFragment.instantiateWithSearchPhrase(this,
					mSearchPhrase));
		}
		hideFilterTitleContainer();
	}

	/**
	 * Visibility is worked out again for the current fragment, then the container is forced
	 * visible.
	 */
	@Subscribe
	public void onFilterClosed(FilterClosedEvent event) {
		handleFilterTitleButtonsVisibility();
		showFilterTitleContainer();
	}

	/**
	 * Resetting the filter turns the icon's activated state off.
	 */
	@Subscribe
	public void onFilterResetted(FilterResettedEvent event) {
		setFilterIconActivated(false);
	}

	private void setFilterIconActivated(boolean isActivated) {
		mFilterIcon.setActivated(isActivated);
	}

	/**
	 * Applying a filter turns the icon's activated state on.
	 */
	@Subscribe
	public void onFilterApplied(FilterAppliedEvent event) {
		setFilterIconActivated(true);
	}

	@Subscribe
	public void onDeactivateFilterIcon(DeactivateFilterIconEvent event) {
		setFilterIconActivated(false);
	}
}
