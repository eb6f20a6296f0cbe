/*
 * Drives the reader's toolbar panels from Otto events and background database tasks. The field
 * mPanel holds the shown panel and is shared by every step: showPanel sets it, stores its name and
 * starts filling the panel, and each loader's callback checks it again so a result arriving after
 * the user switched panels is discarded. Each loader copies mEditionId into a final local before
 * starting, so the task queries the edition that was current at that moment. Events arrive only
 * between onResume and onPause. initRestWithEdition must run after onCreateView because it reads
 * mLayout.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarksAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImagesAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPagesAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchResultsAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ScrollToPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToolbarSearchResultClickedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The reader's sliding toolbar: a column of toolbar buttons and the panel of the selected one.
 * The panels list the edition's pages, its bookmarks (with a delete mode), its downloaded images,
 * a search in its articles, and the sharing buttons. The buttons call the activity (onClick in
 * the layout), which posts an OnClickToolbar...Event for the panel to show; a tapped list item is
 * posted as a Toolbar...Event for the reader to jump to.
 * <p>
 * The panel shown is kept in InstanceStateHelper under the key an opener of a reader sets to the
 * pages list.
 */
public class ReaderToolbarFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final String LOG_TAG = ReaderToolbarFragment.class.getSimpleName();

	private static final String STATE_KEY_ADAPTER_TYPE_NAME = "bundle_key_adapter_type_name";

	/**
	 * A search phrase needs at least this many characters, as in the kiosk.
	 */
	private static final int MIN_SEARCH_PHRASE_LENGTH = 3;

	private View mLayout;
	private ViewGroup mToolbarButtons;
	private GridView mGridView;
	private View mSearchPanel;
	private EditText mSearchInput;
	private ListView mSearchResultsList;
	private View mSharingPanel;
	private TextView mEmptyText;

	private ToolbarPagesAdapter mPagesAdapter;
	private ToolbarBookmarksAdapter mBookmarksAdapter;
	private ToolbarImagesAdapter mImagesAdapter;
	private ToolbarSearchResultsAdapter mSearchResultsAdapter;

	/**
	 * Null until the first showPanel. While it is null no loader callback, long tap or grid tap
	 * matches a panel, so they do nothing.
	 */
	private ToolbarAdapterType mPanel;
	/**
	 * Set by initRestWithEdition and again by every toolbar button event, so a button event can
	 * switch the edition that the panels query.
	 */
	private long mEditionId;
	/**
	 * Seeded from the edition and updated by PageSelectedEvent. The pages adapter gets it before
	 * each load so the grid can highlight and scroll to that page.
	 */
	private int mCurrentPageIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.reader_toolbar_fragment_layout, container, false);

		// initViews must run before initAdapters, which sets the adapter on the search results
		// list found in initViews. The grid gets its adapter only when a panel is shown.
		initViews();
		initAdapters();
		initToolbarButtonsVisibility();

		return mLayout;
	}

	private void initViews() {
		mToolbarButtons = (ViewGroup) mLayout.findViewById(R.id.reader_toolbar_buttons);
		mGridView = (GridView) mLayout.findViewById(R.id.reader_toolbar_grid);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		mSearchPanel = mLayout.findViewById(R.id.reader_toolbar_search_panel);
		mSearchResultsList = (ListView) mLayout.findViewById(R.id.reader_toolbar_search_results);
		mSearchResultsList.setOnItemClickListener(this);
		mSharingPanel = mLayout.findViewById(R.id.reader_toolbar_sharing_panel);
		mEmptyText = (TextView) mLayout.findViewById(R.id.reader_toolbar_empty_text);
		initSearchInput();
	}

	private void initSearchInput() {
		mSearchInput = (EditText) mLayout.findViewById(R.id.reader_toolbar_search_input);
		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search and is consumed. Other actions
				// return false so the EditText keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handleSearchPhrase();
					return true;
				}
				return false;
			}
		});
	}

	private void initAdapters() {
		mPagesAdapter = new ToolbarPagesAdapter(mContext);
		mBookmarksAdapter = new ToolbarBookmarksAdapter(mContext);
		mImagesAdapter = new ToolbarImagesAdapter(mContext);
		mSearchResultsAdapter = new ToolbarSearchResultsAdapter(mContext);
		mSearchResultsList.setAdapter(mSearchResultsAdapter);
	}

	private void initToolbarButtonsVisibility() {
		// Each of these four buttons is shown or hidden by its branding flag. The pages and
		// gallery buttons are not governed by a flag here and keep their layout visibility.
		mLayout.findViewById(R.id.reader_toolbar_bookmarks).setVisibility(Branding.getVisibilityForBoolean("bookmarks_enabled"));
		mLayout.findViewById(R.id.reader_toolbar_search).setVisibility(Branding.getVisibilityForBoolean("search_enabled"));
		mLayout.findViewById(R.id.reader_toolbar_sharing).setVisibility(Branding.getVisibilityForBoolean("sharing_enabled"));
		mLayout.findViewById(R.id.reader_toolbar_help).setVisibility(Branding.getVisibilityForBoolean("help_enabled"));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration is tied to the resumed state, so events posted while the fragment is paused
		// are not received here.
		tryRegisterEventBus();
	}

	@Override
	public void onPause() {
		super.onPause();

		tryUnregisterEventBus();
	}

	/**
	 * Builds the rest once the edition is known: the payment button of a preview and the panel that
	 * was shown last (the pages list for a newly opened edition).
	 */
	public void initRestWithEdition(Edition edition) {
		mEditionId = edition.mId;
		mCurrentPageIndex = edition.getCurrentPageIndex(0);
		// The payment button shows only for a preview edition.
		mLayout.findViewById(R.id.reader_toolbar_payment).setVisibility(edition.mIsPreview ? View.VISIBLE : View.GONE);
		// Restores the stored panel, so a rebuilt toolbar reopens on the panel last shown. Without
		// a stored name it opens the pages grid.
		showPanel(getStoredPanel());
	}

	/**
	 * An edition opened for the first time is not stored yet: it reaches the toolbar once parsed.
	 */
	@Subscribe
	public void onEditionParsed(EditionParsedEvent event) {
		// The cover arrives as JSON in the activity's intent. Only the edition whose id equals
		// that cover's edition id initialises the toolbar; parsed events for other editions are
		// ignored.
		String coverJson = getActivity().getIntent().getStringExtra(ReaderActivity.INTENT_KEY_COVER);
		if (event.mEdition.mId == GsonHelper.parseCoverFromJson(coverJson).mEditionId) {
			initRestWithEdition(event.mEdition);
		}
	}

	/**
	 * Matches the stored string against each enum name. For example, "BOOKMARK" returns BOOKMARK,
	 * while null or a name not in the enum returns PAGE.
	 */
	private ToolbarAdapterType getStoredPanel() {
		String panelName = InstanceStateHelper.getInstance().getString(STATE_KEY_ADAPTER_TYPE_NAME);
		for (ToolbarAdapterType panel : ToolbarAdapterType.values()) {
			if (panel.name().equals(panelName)) {
				return panel;
			}
		}
		return ToolbarAdapterType.PAGE;
	}

	/* Toolbar buttons
	 *****************************************************************************************************/

	@Subscribe
	public void onClickToolbarPages(OnClickToolbarPagesEvent event) {
		// The five button handlers differ only in the panel they pass. Each one takes the edition
		// id from its event.
		handleToolbarClick(event.mEditionId, ToolbarAdapterType.PAGE);
	}

	@Subscribe
	public void onClickToolbarBookmarks(OnClickToolbarBookmarksEvent event) {
		handleToolbarClick(event.mEditionId, ToolbarAdapterType.BOOKMARK);
	}

	@Subscribe
	public void onClickToolbarImageGallery(OnClickToolbarImageGalleryEvent event) {
		handleToolbarClick(event.mEditionId, ToolbarAdapterType.IMAGE_GALLERY);
	}

	@Subscribe
	public void onClickToolbarSearch(OnClickToolbarSearchEvent event) {
		handleToolbarClick(event.mEditionId, ToolbarAdapterType.SEARCH);
	}

	@Subscribe
	public void onClickToolbarSharing(OnClickToolbarSharingEvent event) {
		handleToolbarClick(event.mEditionId, ToolbarAdapterType.SHARING);
	}

	private void handleToolbarClick(long editionId, ToolbarAdapterType panel) {
		// The edition id is updated before showPanel because the loaders read mEditionId when they
		// start.
		mEditionId = editionId;
		showPanel(panel);
	}

	/**
	 * Selects the panel's toolbar button, so a second tap on it posts nothing, and shows the panel.
	 */
	private void showPanel(ToolbarAdapterType panel) {
		// Delete mode is switched off first so it never carries over when leaving or reopening the
		// bookmarks panel.
		disableDeleteModeIfNeeded();
		mPanel = panel;
		// Stored on every switch so getStoredPanel can restore it later.
		InstanceStateHelper.getInstance().putString(STATE_KEY_ADAPTER_TYPE_NAME, panel.name());
		selectToolbarButton(getToolbarButtonId(panel));
		handlePanelsVisibility();

		// SEARCH and SHARING load nothing here. The search list keeps whatever results its adapter
		// last received until a new phrase is searched.
		switch (panel) {
			case PAGE:
				showPagesAsync();
				break;
			case BOOKMARK:
				showBookmarksAsync();
				break;
			case IMAGE_GALLERY:
				showImagesAsync();
				break;
			case SEARCH:
			case SHARING:
				break;
		}
	}

	/**
	 * Any panel not listed, PAGE included, maps to the pages button.
	 */
	private int getToolbarButtonId(ToolbarAdapterType panel) {
		switch (panel) {
			case BOOKMARK:
				return R.id.reader_toolbar_bookmarks;
			case IMAGE_GALLERY:
				return R.id.reader_toolbar_gallery;
			case SEARCH:
				return R.id.reader_toolbar_search;
			case SHARING:
				return R.id.reader_toolbar_sharing;
			default:
				return R.id.reader_toolbar_pages;
		}
	}

	private void selectToolbarButton(int buttonId) {
		// Only the direct children of the button container are checked. Exactly the child whose id
		// matches is selected and all others are deselected.
		for (int i = 0; i < mToolbarButtons.getChildCount(); i++) {
			View button = mToolbarButtons.getChildAt(i);
			button.setSelected(button.getId() == buttonId);
		}
	}

	private void handlePanelsVisibility() {
		// The pages, bookmarks and gallery panels share one GridView and differ only in the
		// adapter their loader sets on it.
		boolean isGridPanel = mPanel == ToolbarAdapterType.PAGE || mPanel == ToolbarAdapterType.BOOKMARK || mPanel == ToolbarAdapterType.IMAGE_GALLERY;
		mGridView.setVisibility(isGridPanel ? View.VISIBLE : View.GONE);
		mSearchPanel.setVisibility(mPanel == ToolbarAdapterType.SEARCH ? View.VISIBLE : View.GONE);
		mSharingPanel.setVisibility(mPanel == ToolbarAdapterType.SHARING ? View.VISIBLE : View.GONE);
		// The empty text is hidden on every switch and shown again only by a loader that finds no
		// items.
		mEmptyText.setVisibility(View.GONE);
	}

	/**
	 * @param emptyTextId the text that stands in for an empty list
	 */
	private void handleEmptyTextVisibility(int itemsCount, int emptyTextId) {
		// The text is set even when items exist, because the view is then simply hidden.
		mEmptyText.setText(emptyTextId);
		mEmptyText.setVisibility(itemsCount == 0 ? View.VISIBLE : View.GONE);
	}

	/* Pages
	 *****************************************************************************************************/

	private void showPagesAsync() {
		final long editionId = mEditionId;
		// The adapter is set before loading, so the grid shows the adapter's previous contents
		// until the new list arrives.
		mGridView.setAdapter(mPagesAdapter);
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Page>>(new AutomaticInvokerTaskListener<List<Page>>() {
			@Override
			public void onTaskFinished(List<Page> pages) {
				handlePagesLoaded(pages);
			}
		}) {
			@Override
			protected List<Page> doInBackground() {
				// Runs off the main thread with the captured id, not the field, so a later switch
				// cannot change the query.
				return DatabaseHelper.getPagesOfEdition(editionId);
			}
		});
	}

	private void handlePagesLoaded(List<Page> pages) {
		if (mPanel == ToolbarAdapterType.PAGE) {
			// The index is set before the pages and before the scroll, which asks the adapter for
			// the current page's position. The pages panel shows no empty text.
			mPagesAdapter.setCurrentPageIndex(mCurrentPageIndex);
			mPagesAdapter.setPages(pages);
			scrollToCurrentPage();
		}
	}

	@Subscribe
	public void onScrollToPage(ScrollToPageEvent event) {
		scrollToCurrentPage();
	}

	private void scrollToCurrentPage() {
		if (mPanel == ToolbarAdapterType.PAGE) {
			// Acts only while the pages grid is shown, since the grid may hold another panel's
			// adapter.
			mGridView.setSelection(mPagesAdapter.getCurrentPagePosition());
		}
	}

	/**
	 * The cells were bound before their thumbnails existed: each new thumbnail binds them again.
	 */
	@Subscribe
	public void onPageThumbnailCreated(PageThumbnailCreatedEvent event) {
		if (mPanel == ToolbarAdapterType.PAGE) {
			mPagesAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onPageSelected(PageSelectedEvent event) {
		// Tracked even while another panel is shown, so the next pages load highlights the page
		// the reader is on.
		mCurrentPageIndex = event.mPageIndex;
		mPagesAdapter.setCurrentPageIndex(mCurrentPageIndex);
	}

	/* Bookmarks
	 *****************************************************************************************************/

	public void refreshBookmarksIfPossible() {
		// Public so the reader can ask for a reload after a bookmark change. It does nothing
		// unless the bookmarks panel is shown.
		if (mPanel == ToolbarAdapterType.BOOKMARK) {
			showBookmarksAsync();
		}
	}

	private void showBookmarksAsync() {
		final long editionId = mEditionId;
		mGridView.setAdapter(mBookmarksAdapter);
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Bookmark>>(new AutomaticInvokerTaskListener<List<Bookmark>>() {
			@Override
			public void onTaskFinished(List<Bookmark> bookmarks) {
				handleBookmarksLoaded(bookmarks);
			}
		}) {
			@Override
			protected List<Bookmark> doInBackground() {
				return DatabaseHelper.getBookmarksOfEdition(editionId);
			}
		});
	}

	private void handleBookmarksLoaded(List<Bookmark> bookmarks) {
		if (mPanel == ToolbarAdapterType.BOOKMARK) {
			mBookmarksAdapter.setBookmarks(bookmarks);
			handleEmptyTextVisibility(bookmarks.size(), R.string.no_bookmarks);
			// An empty list also ends delete mode, for example after the last bookmark was
			// deleted.
			if (bookmarks.isEmpty()) {
				disableDeleteModeIfNeeded();
			}
		}
	}

	public void disableDeleteModeIfNeeded() {
		// The null check lets this public method run before onCreateView has created the adapters.
		if (mBookmarksAdapter != null && mBookmarksAdapter.isInDeleteMode()) {
			mBookmarksAdapter.disableDeleteMode();
		}
	}

	/**
	 * A long tap on a bookmark switches the delete mode on or off, if branding allows deleting.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPanel == ToolbarAdapterType.BOOKMARK && Branding.getBoolean("deletion_mode_enabled")) {
			toggleDeleteMode();
			// Returning true consumes the long tap, so no normal item click follows it.
			return true;
		}
		return false;
	}

	private void toggleDeleteMode() {
		if (mBookmarksAdapter.isInDeleteMode()) {
			mBookmarksAdapter.disableDeleteMode();
		} else {
			mBookmarksAdapter.enableDeleteMode();
		}
	}

	/**
	 * The reader refreshes this list and its bookmark button on the BookmarkDeletedEvent.
	 */
	private void deleteBookmarkAsync(final Bookmark bookmark) {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(new AutomaticInvokerTaskListener<Void>() {
			@Override
			public void onTaskFinished(Void aVoid) {
				// Posted only after the delete task has finished, so a reload triggered by the
				// event no longer finds the bookmark.
				EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
			}
		}) {
			@Override
			protected Void doInBackground() throws Exception {
				DatabaseHelper.deleteBookmark(bookmark);
				return null;
			}
		});
	}

	private void handleBookmarkClick(Bookmark bookmark) {
		// In delete mode a tap deletes the bookmark instead of jumping to its page.
		if (mBookmarksAdapter.isInDeleteMode()) {
			deleteBookmarkAsync(bookmark);
		} else {
			tryPostBookmarkItemClick(bookmark);
		}
	}

	private void tryPostBookmarkItemClick(Bookmark bookmark) {
		try {
			// Any exception while reading the page index or posting is logged, and the tap is
			// ignored.
			EventBusProvider.getInstance().post(new ToolbarBookmarkItemClickEvent(bookmark.getPageIndex()));
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPostBookmarkItemClick ::", e);
		}
	}

	/* Images
	 *****************************************************************************************************/

	private void showImagesAsync() {
		final long editionId = mEditionId;
		mGridView.setAdapter(mImagesAdapter);
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<ToolbarImagesAdapter.ImageItem>>(
				new AutomaticInvokerTaskListener<List<ToolbarImagesAdapter.ImageItem>>() {
			@Override
			public void onTaskFinished(List<ToolbarImagesAdapter.ImageItem> imageItems) {
				handleImagesLoaded(imageItems);
			}
		}) {
			@Override
			protected List<ToolbarImagesAdapter.ImageItem> doInBackground() {
				// loadImageItems queries the page of each image widget separately, one database
				// call per image.
				return loadImageItems(editionId);
			}
		});
	}

	/**
	 * Images whose page cannot be found are left out.
	 */
	private static List<ToolbarImagesAdapter.ImageItem> loadImageItems(long editionId) {
		List<ToolbarImagesAdapter.ImageItem> imageItems = new ArrayList<>();
		for (Widget imageWidget : DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId)) {
			try {
				Page page = DatabaseHelper.getPage(imageWidget.getPageId());
				// Pairs the widget with its page's index, which a tap on the item posts as the
				// page to jump to.
				imageItems.add(new ToolbarImagesAdapter.ImageItem(imageWidget, page.mIndex));
			} catch (Exception e) {
				Log.e(LOG_TAG, ":: loadImageItems ::", e);
			}
		}
		return imageItems;
	}

	private void handleImagesLoaded(List<ToolbarImagesAdapter.ImageItem> imageItems) {
		if (mPanel == ToolbarAdapterType.IMAGE_GALLERY) {
			mImagesAdapter.setImageItems(imageItems);
			handleEmptyTextVisibility(imageItems.size(), R.string.image_gallery_empty);
		}
	}

	/* Sharing
	 *****************************************************************************************************/

	/**
	 * Without a Facebook SDK the share goes to Facebook's web page.
	 */
	@Subscribe
	public void onFacebookShare(FacebookShareEvent event) {
		ActivityLauncher.launchFacebookSharing(getActivity());
	}

	/* Search
	 *****************************************************************************************************/

	/**
	 * Searches the typed phrase in the text articles of the edition on the device.
	 */
	public void handleSearchPhrase() {
		// For example, "  ab " trims to "ab", which has 2 characters, so a toast is shown instead
		// of a search. The keyboard is dismissed either way.
		String searchPhrase = mSearchInput.getText().toString().trim();
		UiUtils.dismissKeyboard(getActivity(), mSearchInput);
		if (searchPhrase.length() >= MIN_SEARCH_PHRASE_LENGTH) {
			searchAsync(searchPhrase);
		} else {
			toastLong(R.string.toast_search_phrase_not_valid);
		}
	}

	private void searchAsync(final String searchPhrase) {
		// The phrase and edition are captured, so the result handler receives the phrase the hits
		// were found for.
		final long editionId = mEditionId;
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SearchResult>>(new AutomaticInvokerTaskListener<List<SearchResult>>() {
			@Override
			public void onTaskFinished(List<SearchResult> searchResults) {
				handleSearchFinished(searchPhrase, searchResults);
			}
		}) {
			@Override
			protected List<SearchResult> doInBackground() {
				return searchInEdition(editionId, searchPhrase);
			}
		});
	}

	/**
	 * The hits in page order: every text widget whose text holds the phrase, ignoring case.
	 */
	private static List<SearchResult> searchInEdition(long editionId, String searchPhrase) {
		// Both the phrase and the content are lower-cased with the device's default locale, so
		// "Wetter" finds "das wetter". Widgets of other types, or with null content, are skipped.
		String phrase = searchPhrase.toLowerCase(Locale.getDefault());
		List<SearchResult> searchResults = new ArrayList<>();
		for (Page page : DatabaseHelper.getPagesOfEdition(editionId)) {
			for (Widget widget : DatabaseHelper.getAllWidgetsOfPage(page.mId)) {
				if (widget.getType() == WidgetType.TEXT && widget.mContent != null
						&& widget.mContent.toLowerCase(Locale.getDefault()).contains(phrase)) {
					searchResults.add(createSearchResult(editionId, page, widget));
				}
			}
		}
		return searchResults;
	}

	private static SearchResult createSearchResult(long editionId, Page page, Widget textWidget) {
		SearchResult searchResult = new SearchResult();
		searchResult.mEditionId = editionId;
		searchResult.mPageIndex = page.mIndex;
		searchResult.mTextWidgetId = textWidget.mId;
		// The whole widget text goes into the result, and the adapter later receives the phrase
		// alongside it.
		searchResult.mArticleText = textWidget.mContent;
		return searchResult;
	}

	private void handleSearchFinished(String searchPhrase, List<SearchResult> searchResults) {
		if (mPanel == ToolbarAdapterType.SEARCH) {
			// Results arriving after the search panel was left are dropped.
			mSearchResultsAdapter.setSearchResults(searchPhrase, searchResults);
			handleEmptyTextVisibility(searchResults.size(), R.string.search_results_no_results);
		}
	}

	/* Item clicks
	 *****************************************************************************************************/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The search list is recognised by reference first, because the grid is shared by three
		// panels that are told apart only by mPanel.
		if (parent == mSearchResultsList) {
			EventBusProvider.getInstance().post(new ToolbarSearchResultClickedEvent(mSearchResultsAdapter.getItem(position)));
		} else if (mPanel == ToolbarAdapterType.PAGE) {
			EventBusProvider.getInstance().post(new ToolbarPageClickedEvent(mPagesAdapter.getItem(position).mIndex));
		} else if (mPanel == ToolbarAdapterType.BOOKMARK) {
			handleBookmarkClick(mBookmarksAdapter.getItem(position));
		} else if (mPanel == ToolbarAdapterType.IMAGE_GALLERY) {
			// Each branch posts a page index for the reader, except bookmarks, where a tap may
			// delete instead.
			EventBusProvider.getInstance().post(new ToolbarImageItemClickEvent(mImagesAdapter.getItem(position).mPageIndex));
		}
	}
}
