package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Widget;

/**
 * Downloads the file of a widget (image, video, or a ".zip" package that is unpacked after the
 * download).
 */
public class WidgetDownloadCallable extends DownloadCallable {

    private final Widget mWidget;

    public WidgetDownloadCallable(Widget widget) {
        mWidget = widget;
    }

    @Override
    protected DownloadableFile getDownloadableFile() {
        return mWidget;
    }

    /**
     * Found through the widget's page in the database.
     */
    @Override
    public long getEditionId() throws EditionNotFoundException, PageNotFoundException {
        // A database query on every call, made through the widget's page id. Its declared
        // exceptions pass on to the caller.
        return DatabaseHelper.getEditionIdOfPage(mWidget.getPageId());
    }

}
