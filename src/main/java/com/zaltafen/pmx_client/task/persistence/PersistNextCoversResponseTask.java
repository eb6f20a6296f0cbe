/*
 * Follows the same flow as PersistCoversResponseTask, but stores covers of a following page
 * through PersistNextCoversCallable; updating and writing the category selection is inherited
 * unchanged.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.BaseTask;

public class PersistNextCoversResponseTask extends PersistCoversResponseTask {
	
	/**
	 * Its own tag, since the parent's LOG_TAG is private.
	 */
	private static final String LOG_TAG = PersistNextCoversResponseTask.class
			.getSimpleName();

	public PersistNextCoversResponseTask(CategorySelection categorySelection,
			BaseTask.TaskListener<CoversContainer> listener) {
		super(categorySelection, listener);

	}

	/**
	 * Replaces the parent's step instead of calling super, so PersistCoversCallable never runs
	 * here; a storing failure is logged and the selection update still follows.
	 */
	@Override
	protected void persistJson(CoversContainer coversContainer) {
		tryPersistNextCovers(coversContainer);
		updateCategorySelection(coversContainer);
	}

	private void tryPersistNextCovers(CoversContainer coversContainer) {
		try {
			new PersistNextCoversCallable(coversContainer.getCovers(),
					mCategorySelection).call();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPersistNextCovers ::" + e, e);
		}
	}

}
