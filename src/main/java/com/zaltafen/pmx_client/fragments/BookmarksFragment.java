/*
 * Shows the stored bookmarks in a sticky-header grid, opens the reader on a clicked bookmark's
 * page, and deletes bookmarks while delete mode is on. The grid adapter is built in
 * onActivityCreated from DatabaseHelper.getBookmarks, after initViews has found the empty-list
 * text. Each deletion, and each return from a reader launched with REQUEST_CODE_OPEN_READER,
 * reloads the whole list from the database and resets that text. If the bookmarked page is not
 * found, the reader opens at the edition's page count instead; a missing cover or edition only
 * shows a toast.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.BookmarksGridAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class BookmarksFragment extends BaseDeletableGridFragment<Bookmark> {

	/**
	 * Sent with every reader launch from this fragment; onActivityResult reloads bookmarks only
	 * for results carrying this code.
	 */
	public static final int REQUEST_CODE_OPEN_READER = 1001;

	private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();

	private BookmarksGridAdapter mGridAdapter;

	private TextView mNoBookmarksText;

	public BookmarksFragment() {
		super(R.layout.bookmarks_fragment, R.id.bookmarks_grid);
	}

	public static BookmarksFragment instantiateDefault(Context context) {
		// Fragment.instantiate creates the fragment by class name through reflection, which is why
		// the public no-argument constructor exists.
		return (BookmarksFragment)instantiate(context, BookmarksFragment.class.getName());
	}

	// UI-Elements

	@Override
	protected void initViews(View fragmentLayout) {

		super.initViews(fragmentLayout);

		// The text view must be found here, before onActivityCreated, because
		// initBookmarksGridAdapter sets its visibility.
		initNoBookmarksText(fragmentLayout);
	}

	private void initNoBookmarksText(View fragmentLayout) {
		mNoBookmarksText = (TextView)fragmentLayout.findViewById(R.id.bookmarks_fragment_no_bookmarks_text);
	}

	// Adapters

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initBookmarksGridAdapter();
	}

	private void initBookmarksGridAdapter() {

		// The adapter is built only while attached to an activity; otherwise mGridAdapter stays
		// unset until a later call.
		if(isAdded()) {
			List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();
			mGridAdapter = new BookmarksGridAdapter(mGridView, bookmarks);
			mGridView.setAdapter(mGridAdapter);

			handleNoBookmarksTextVisibility();
		}
	}

	// Grid View

	@Override
	protected void initGridView(View fragmentLayout) {
		super.initGridView(fragmentLayout);
		// Assigns mGridView from the same grid id passed to the base constructor, typed as the
		// sticky-header grid.
		mGridView = (StickyGridHeadersGridView)fragmentLayout.findViewById(R.id.bookmarks_grid);
	}

	@Override
	public BaseDeletableImageAdapter<Bookmark> getGridAdapter() {
		// The base class reaches the adapter through this; it is null until
		// initBookmarksGridAdapter has run.
		return mGridAdapter;
	}

	// Item Click Listeners

	@Override
	public void onItemClickToDelete(Bookmark bookmark) {
		tryDeleteBookmark(bookmark);
		// Runs even when the delete failed and leaves delete mode once the database holds no
		// bookmarks.
		checkIfStillBookmarksLeft();
	}

	// Delete Bookmark

	private void tryDeleteBookmark(Bookmark bookmark) {
		try {
			deleteBookmark(bookmark);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
		}
	}

	private void deleteBookmark(Bookmark bookmark) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
		DatabaseHelper.deleteBookmark(bookmark);
		refreshBookmarks();
	}

	public void refreshBookmarks() {
		// Re-reads the full list rather than removing one item, so the grid always matches the
		// database.
		mGridAdapter.refreshBookmarks(DatabaseHelper.getBookmarks());
		handleNoBookmarksTextVisibility();
	}

	private void checkIfStillBookmarksLeft() {
		if(DatabaseHelper.getBookmarksCount() == 0) {
			disableDeleteMode();
		}
	}

	// Bookmark item click

	@Override
	public void onItemClick(Bookmark bookmark) {
		tryOpenEdition(bookmark);
	}

	// Try open Edition

	private void tryOpenEdition(Bookmark bookmark) {

		try {
			openEdition(bookmark);
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
			toastLong(R.string.toast_edition_not_published);
		} catch (EditionNotFoundException e){
			Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
			toastLong(R.string.toast_edition_not_published);
		} catch (PageNotFoundException e) {
			Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
			tryOpenEditionOnPaymentPage(bookmark);
		}
	}

	// Delete mode

	@Override
	public void toggleDeleteMode() {
		// When this branding flag is false, the toggle does nothing at all.
		if(Branding.getBoolean("deletion_mode_enabled"))
			toggleDeleteModeIfNeeded();
	}

	private void toggleDeleteModeIfNeeded() {
		// With zero bookmarks a toast replaces the mode change, so delete mode cannot be entered
		// on an empty grid.
		if(DatabaseHelper.getBookmarks().size() > 0)
			super.toggleDeleteMode();
		else
			toastLong(R.string.toast_no_bookmarks_to_delete);
	}

	/* Get Edition, Cover and open Reader
	 *****************************************************************************************************/

	private void openEdition(Bookmark bookmark) throws CoverNotFoundException, PageNotFoundException, EditionNotFoundException {
		Cover cover = DatabaseHelper.getCover(bookmark.getEditionId());
		// getCover throws before any launch when the edition has no cover, so the reader never
		// opens without one.
		ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, bookmark.getPageIndex(), REQUEST_CODE_OPEN_READER);
	}

	/* To the payment page
	 *****************************************************************************************************/

	private void tryOpenEditionOnPaymentPage(Bookmark bookmark) {

		try {
			openEditionOnPaymentPage(bookmark);
		} catch (Exception e) {
			// Failures here are only logged; unlike tryOpenEdition, no toast is shown.
			Log.e(LOG_TAG, ":: tryOpenEditionOnPaymentPage ::", e);
		}
	}

	private void openEditionOnPaymentPage(Bookmark bookmark) throws CoverNotFoundException, EditionNotFoundException {

		long editionId = bookmark.getEditionId();
		Cover cover = DatabaseHelper.getCover(editionId);
		// The long page count is cast to int and passed where openEdition passes a page index; for
		// an edition with 24 pages, the reader gets 24.
		int pagesCount = (int)DatabaseHelper.getPagesCountOfEdition(editionId);

		ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pagesCount, REQUEST_CODE_OPEN_READER);
	}

	/* Show/Hide Text if no bookmarks
	 *****************************************************************************************************/

	private void handleNoBookmarksTextVisibility() {
		// Follows the adapter's count, not the database: zero items shows the text, and any item
		// hides it with GONE so it takes no space.
		mNoBookmarksText.setVisibility(mGridAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/* ActivityForResult
	 *****************************************************************************************************/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes only reach the superclass.
		if (requestCode == REQUEST_CODE_OPEN_READER) {
			refreshBookmarks();
		}
	}

	/* Handle SavedInstanceState
	 *****************************************************************************************************/

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// do nothing here
	}
}
