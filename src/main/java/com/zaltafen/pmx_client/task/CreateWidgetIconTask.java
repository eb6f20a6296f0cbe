/*
 * Builds WidgetIcon views in the background for up to two pages and hands them to a Callback on
 * the main thread. doInBackground takes two page ids and collects the first page's icons, then the
 * second page's, into one list. It records the second id so that each icon can be flagged as
 * belonging to that page. onPostExecute passes the finished list to the callback, if one was
 * given. setTextModeEnabled should be called before execute, because text widget controls are only
 * included when text mode is on.
 */
package com.zaltafen.pmx_client.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import java.util.ArrayList;
import java.util.List;

public class CreateWidgetIconTask extends AsyncTask<Long, Void, List<WidgetIcon>> {
    private static final String LOG_TAG = CreateWidgetIconTask.class.getSimpleName();

    private final Callback mCallback;
    private final Context mContext;

    private boolean mIsTextModeEnabled;
    private long mSecondPageId;

    public CreateWidgetIconTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void setTextModeEnabled(boolean textModeEnabled) {
        mIsTextModeEnabled = textModeEnabled;
    }

    @Override
    protected List<WidgetIcon> doInBackground(Long... params) {
        // params must hold at least two ids, with index 0 the first page and index 1 the second.
        // The second id is stored before any icon is built, because createWidgetIcon compares each
        // control's page id against it.
        mSecondPageId = params[1];

        List<WidgetIcon> widgetIcons = new ArrayList<>();
        addWidgetIcons(params[0], widgetIcons);
        addWidgetIcons(params[1], widgetIcons);
        return widgetIcons;
    }

    private void addWidgetIcons(long pageId, List<WidgetIcon> widgetIcons) {
        // A page id of zero or less, or the preference being off, adds nothing, so ids (5, 0) give
        // icons only for page 5.
        if (PreferencesHelper.shouldShowAllWidgetIcons() && pageId > 0) {
            List<WidgetControl> widgetControls =
                    DatabaseHelper.getWidgetControlsWithIconOfPage(pageId);
            for (WidgetControl control : widgetControls) {
                tryAddWidgetIconIfAllowed(widgetIcons, control);
            }
        }
    }

    private void tryAddWidgetIconIfAllowed(List<WidgetIcon> widgetIcons, WidgetControl control) {
        boolean isTextWidgetControl = control.isTextWidgetControl();
        // Non-text controls always pass, while text controls pass only when text mode is enabled.
        if (!isTextWidgetControl || (isTextWidgetControl && mIsTextModeEnabled)) {
            tryAddWidgetIcon(widgetIcons, control);
        }
    }

    private void tryAddWidgetIcon(List<WidgetIcon> widgetIcons, WidgetControl control) {
        // If building an icon throws, the error is logged and the control is skipped, so the list
        // keeps only the icons that were built.
        try {
            widgetIcons.add(createWidgetIcon(control));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddWidgetIcon ::" + e, e);
        }
    }

    private WidgetIcon createWidgetIcon(WidgetControl widgetControl) throws
                                                                     PageNotFoundException,
                                                                     WidgetNotFoundException {
        WidgetIcon widgetIcon = new WidgetIcon(mContext, widgetControl);
        // If both page ids are equal, every icon is marked as second page, and that page's icons
        // are added twice.
        widgetIcon.mIsSecondPage = widgetControl.getPageId() == mSecondPageId;
        return widgetIcon;
    }

    @Override
    protected void onPostExecute(List<WidgetIcon> widgetIcons) {
        super.onPostExecute(widgetIcons);
        invokeWidgetIconsCreated(widgetIcons);
    }

    private void invokeWidgetIconsCreated(List<WidgetIcon> widgetIcons) {
        // With a null callback the created icons are discarded.
        if (mCallback != null) {
            mCallback.onWidgetIconsCreated(widgetIcons);
        }
    }

    public interface Callback {
        void onWidgetIconsCreated(List<WidgetIcon> icons);
    }
}
