/*
 * Writes each page row, then for each of its widgets the widget data, the widget row and its
 * controls, page after page. cancel may be called from another thread, but call checks the flag
 * only before each page. A page that is being written therefore finishes, the pages already
 * written stay, and call then ends with a CancellationException.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * Stores the pages of an edition with their widgets, the widgets' controls and data. It stops
 * before the next page once cancelled.
 */
public class PersistPagesCallable implements Callable<Void> {

    private List<Page> mPages;
    private long mEditionId;
    /**
     * Volatile so the thread running call sees a cancel made on another thread.
     */
    private volatile boolean mIsCancelled;

    public PersistPagesCallable(List<Page> pages, long editionId) {
        mPages = pages;
        mEditionId = editionId;
    }

    @Override
    public Void call() throws Exception {
        for (Page page : mPages) {
            if (mIsCancelled) {
                throw new CancellationException("Storing the pages of edition " + mEditionId + " was cancelled");
            }
            persistPage(page);
        }
        return null;
    }

    public void cancel() {
        mIsCancelled = true;
    }

    private void persistPage(Page page) {
        DatabaseAdapter.getInstance().getPagesDao().createOrUpdate(page);
        for (Widget widget : page.getWidgets()) {
            persistWidget(widget);
        }
    }

    private void persistWidget(Widget widget) {
        // The data rows are written before the widget row and keyed by widget.mId as the widget
        // arrives, so that id must already be set.
        persistWidgetData(widget);
        DatabaseAdapter.getInstance().getWidgetsDao().createOrUpdate(widget);
        // A widget without a controls list writes no controls and leaves any stored ones as they
        // are.
        if (widget.mControls != null) {
            for (WidgetControl widgetControl : widget.mControls) {
                // Each control takes the widget's id so its row points at this widget.
                widgetControl.setWidgetId(widget.mId);
                DatabaseAdapter.getInstance().getWidgetControlsDao().createOrUpdate(widgetControl);
            }
        }
    }

    /**
     * The data rows are keyed by the widget id; a widget that has no data (any more) loses its
     * rows.
     */
    private void persistWidgetData(Widget widget) {
        WidgetDataHolder dataHolder = widget.mDataHolder;
        if (dataHolder == null) {
            deleteWidgetData(widget.mId);
            return;
        }
        dataHolder.setWidgetId(widget.mId);
        // Shared and specific data are handled separately: a missing part deletes its stored rows
        // while the other part is still written.
        if (dataHolder.mSharedData != null) {
            DatabaseHelper.createOrUpdateSharedWidgetData(dataHolder.mSharedData);
        } else {
            DatabaseHelper.deleteSharedWidgetData(widget.mId);
        }
        if (dataHolder.mSpecificData != null) {
            DatabaseHelper.createOrUpdateSpecificWidgetData(dataHolder.mSpecificData);
        } else {
            DatabaseHelper.deleteSpecificWidgetData(widget.mId);
        }
        DatabaseHelper.createOrUpdateWidgetDataHolder(dataHolder);
    }

    private void deleteWidgetData(long widgetId) {
        DatabaseHelper.deleteSharedWidgetData(widgetId);
        DatabaseHelper.deleteSpecificWidgetData(widgetId);
        DatabaseHelper.deleteWidgetDataHolder(widgetId);
    }
}
