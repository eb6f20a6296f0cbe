/*
 * Turns a covers response into stored covers and an updated category selection. parseJson builds a
 * CoversContainer through GsonHelper, and persistJson stores its covers, then copies the paging
 * data and next-page link into the caller's mCategorySelection and writes that selection to the
 * database. Failures while storing covers or reading the next link are only logged, so the
 * selection update still runs.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;

public class PersistCoversResponseTask extends BasePersistJsonResponseTask<CoversContainer> {

	private static final String LOG_TAG = PersistCoversResponseTask.class
			.getSimpleName();

	/**
	 * The caller's selection object, changed in place here and by the subclass, so the paging
	 * fields set below are seen through the caller's reference too.
	 */
	protected CategorySelection mCategorySelection;

	public PersistCoversResponseTask(CategorySelection categorySelection,
			BaseTask.TaskListener<CoversContainer> listener) {
		super(listener);

		mCategorySelection = categorySelection;
	}

	@Override
	protected CoversContainer parseJson(Reader responseReader) throws Exception {
		return GsonHelper.parseCoversContainerFromReader(responseReader);
	}

	@Override
	protected void persistJson(CoversContainer coversContainer) {
		// Covers are stored before the selection is updated; because tryPersistCovers catches
		// every Exception, the update runs even when storing fails.
		tryPersistCovers(coversContainer);
		updateCategorySelection(coversContainer);
	}

	private void tryPersistCovers(CoversContainer coversContainer) {
		try {
			new PersistCoversCallable(coversContainer.getCovers(),
					mCategorySelection).call();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::" + e, e);
		}
	}

	protected void updateCategorySelection(CoversContainer coversContainer) {
		mCategorySelection.mCurrentPageNumber = coversContainer.mCurrentPageNumber;
		mCategorySelection.mTotalPages = coversContainer.mTotalPages;
		// When the response has no next link, mNextCoversUrl keeps whatever value it held before.
		trySetNextCoversUrlToCategorySelection(coversContainer);

		// Written whether or not the next link was found, so the page numbers are always saved.
		DatabaseHelper.createOrUpdateCategorySelection(mCategorySelection);
	}

	private void trySetNextCoversUrlToCategorySelection(
			CoversContainer coversContainer) {
		try {
			mCategorySelection.mNextCoversUrl = coversContainer.getNextUrl();
		} catch (LinkNotInJsonException e) {
			Log.e(LOG_TAG, ":: trySetNextCoversUrlToCategorySelection ::" + e,
					e);
		}
	}

	@Override
	public void cancel() {
		// Not execution needed here
	}
}
