/*
 * Opens an edition's cover in the reader activity from a fragment, routing the request through
 * StorageLimitHandler. A request can come by edition id or by Cover. It is refused with a
 * no-internet toast when the device is offline and the edition is not stored, or when the fragment
 * is not added. Otherwise an open-cover listener is chosen and handed, together with the optional
 * edition-deleted listener, to a new StorageLimitHandler. When invoked, the default listener
 * records the page adapter type, launches the reader for a result and marks the cover as not new.
 */
package com.zaltafen.pmx_client.listener;

import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class OpenCoverHelper {

    private final static String LOG_TAG = OpenCoverHelper.class.getSimpleName();

    private BaseFragment mFragment;
    private AutomaticInvokerTaskListener<Void> mOpenCoverListener;
    /**
     * Tells a caller-supplied listener apart from the per-cover default, since both are kept in
     * mOpenCoverListener.
     */
    private boolean mIsOpenCoverListenerSet;
    private AutomaticInvokerTaskListener<Void> mEditionDeletedListener;


    public OpenCoverHelper(BaseFragment fragment) {
        this.mFragment = fragment;
    }

    public OpenCoverHelper(BaseFragment fragment, AutomaticInvokerTaskListener<Void> editionDeletedListener) {
        this.mFragment = fragment;
        this.mEditionDeletedListener = editionDeletedListener;
    }

    public void setOpenCoverListener(AutomaticInvokerTaskListener<Void> openCoverListener) {
        this.mOpenCoverListener = openCoverListener;
        this.mIsOpenCoverListenerSet = true;
    }

    public void handleOpenCoverIfNetwork(long editionId) {
        try {
            handleOpenCoverIfNetwork(DatabaseHelper.getCover(editionId));
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: handleOpenCoverIfNetwork ::", e);
        }
    }

    public void handleOpenCoverIfNetwork(final Cover cover) {
        // handleOpenCover uses mFragment.getActivity(), so nothing proceeds while the fragment is
        // not added. That case shows the same no-internet toast as the offline case.
        if ((!NetworkHelper.isNetworkAvailable() && !FileHelper.isExisting(FileHelper.getPathToEdition(cover.mEditionId))) || !mFragment.isAdded()) {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        } else {
            initOpenCoverListenerIfNeeded(cover);
            handleOpenCover(cover);
        }
    }

    private void initOpenCoverListenerIfNeeded(final Cover cover) {
        // A listener set by setOpenCoverListener is kept; otherwise each call makes one for its
        // own cover.
        if (mOpenCoverListener == null || !mIsOpenCoverListenerSet) {
            initOpenCoverListener(cover);
        }
    }

    private void initOpenCoverListener(final Cover cover) {
        mOpenCoverListener = new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void nothing) {
                openCover(cover);
            }
        };
    }


    private void handleOpenCover(Cover cover) {
        // A new handler is made for each request and given both listeners before handleOpenCover.
        // mEditionDeletedListener is null when the one-argument constructor was used.
        StorageLimitHandler storageLimitHandler = new StorageLimitHandler(mFragment.getActivity());
        storageLimitHandler.setOpenCoverListener(mOpenCoverListener);
        storageLimitHandler.setEditionDeletedListener(mEditionDeletedListener);
        storageLimitHandler.handleOpenCover(cover);
    }

    private void openCover(Cover cover) {
        // The adapter type is stored before the reader is launched. Marking the cover as not new
        // is queued last and does not wait for the reader.
        InstanceStateHelper.getInstance().putString("bundle_key_adapter_type_name", ToolbarAdapterType.PAGE.name());
        ActivityLauncher.launchReaderActivityForResult(mFragment.getActivity(), cover, MainActivity.REQUEST_CODE_OPEN_READER);
        AsyncDatabaseHelper.updateCoverNotNew(cover);
    }


}
