/*
 * Parses an edition response and stores its pages and edition row. parseJson sets the id given to
 * the constructor and the text-mode flag from mEditionMetaData, then links every page and widget
 * back to its parent. persistJson writes pages and the edition inside one SQLite transaction
 * unless parse-only mode is on or the task is already cancelled. setEditionMetaData must be called
 * before parsing, because parseJson reads it without a null check.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.zaltafen.pmx_client.callables.persistence.PersistPagesCallable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

public class PersistEditionJsonTask extends
		BasePersistJsonResponseTask<Edition> {

	/**
	 * Id supplied by the caller; it replaces whatever id the parsed JSON carried.
	 */
	private long mEditionId;
	private boolean mIsParseOnly;

	/**
	 * Kept in a field only so cancel can reach the running callable; it stays null until storing
	 * starts.
	 */
	private PersistPagesCallable mPersistPagesCallable;
	private EditionMetaData mEditionMetaData;

	public PersistEditionJsonTask(long editionId,
			BaseTask.TaskListener<Edition> listener) {
		super(listener);
		mEditionId = editionId;
	}

	@Override
	protected Edition parseJson(Reader responseReader) throws Exception {
		Edition edition = GsonHelper.parseEditionFromReader(responseReader);
		edition.mId = mEditionId;
		// Requires mEditionMetaData to be set beforehand, otherwise this line throws.
		edition.mIsTextModeEnabled = mEditionMetaData.mIsTextModeEnabled;
		// Runs after mId is assigned, because each widget copies edition.mId as its fallback id.
		setEditionToPagesAndWidgets(edition);

		return edition;
	}

	private void setEditionToPagesAndWidgets(Edition edition) {
		List<Page> pages = edition.getPages();
		for (int i = 0; i < pages.size(); i++) {
			Page page = pages.get(i);
			page.setEdition(edition);
			// Converts the one-based position to a zero-based index, for example position 3 gives
			// index 2.
			page.mIndex = page.mPosition - 1;
			
			for(Widget widget : page.getWidgets()) {
				widget.setPage(page);
				widget.setFallbackEditionId(edition.mId);
			}
		}
	}

	@Override
	protected void persistJson(Edition edition) {
		// Cancellation is checked once before the transaction; after that, stopping relies on
		// cancel reaching the page callable.
		if (!mIsParseOnly && !isTaskCancelled()) {
			SQLiteDatabase db = DatabaseAdapter.getInstance()
					.getWriteableDatabase();
			// Pages and the edition row are written in one transaction. A failure storing pages is
			// caught and logged, so the transaction still commits with the edition row; a failure
			// writing the row ends it without.
			db.beginTransaction();
			try {
				tryPersistPages(edition);
				DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private void tryPersistPages(Edition edition) {
		try {
			mPersistPagesCallable = new PersistPagesCallable(
					edition.getPages(), edition.mId);
			mPersistPagesCallable.call();
		} catch (Exception e) {
			logException(":: tryPersistPages ::", e);
		}
	}

	@Override
	public void cancel() {
		super.cancel();

		if (mPersistPagesCallable != null) {
			mPersistPagesCallable.cancel();
		}
	}

	/**
	 * When true, persistJson writes nothing and the task only parses.
	 */
	public void setIsParseOnly(boolean isParseOnly) {
		mIsParseOnly = isParseOnly;
	}

	public void setEditionMetaData(EditionMetaData editionMetaData) {
		mEditionMetaData = editionMetaData;
	}

}
