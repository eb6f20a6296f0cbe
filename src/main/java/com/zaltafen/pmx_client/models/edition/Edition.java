package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An edition with its pages and the page the reader is on. A preview edition holds only some
 * pages and ends with the payment page, whose index is the pages count.
 */
@DatabaseTable(tableName = Edition.DB_TABLE_NAME)
public class Edition {
    public static final String DB_TABLE_NAME = "editions";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_IS_PREVIEW = "is_preview";
    public static final String DB_COLUMN_IS_TEXT_MODE_ENABLED = "is_text_mode_enabled";
    public static final String DB_COLUMN_CURRENT_PAGE_INDEX = "current_page_index";
    /**
     * Marks that no page is set; -1 is never a valid index.
     */
    private static final int NO_PAGE_INDEX = -1;

    /**
     * Not in the JSON; the cover's edition id is set after parsing.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;
    @SerializedName("is_preview")
    @DatabaseField(columnName = DB_COLUMN_IS_PREVIEW)
    public boolean mIsPreview;
    /**
     * Taken from the edition's metadata.
     */
    @DatabaseField(columnName = DB_COLUMN_IS_TEXT_MODE_ENABLED)
    public boolean mIsTextModeEnabled;
    /**
     * Stored, so the edition reopens on this page. For a preview it may equal the pages count,
     * which is the payment page.
     */
    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_INDEX)
    private int mCurrentPageIndex = NO_PAGE_INDEX;

    /**
     * ORMLite fills this with its own collection ordered by position, and Gson fills it from the
     * JSON; getPages turns either into a list.
     */
    @SerializedName("pages")
    @ForeignCollectionField(eager = true, orderColumnName = Page.DB_COLUMN_POSITION)
    private Collection<Page> mPages;

    public Edition() {
    }

    /**
     * Sorted by position. The list is kept, so changes to its pages stay with the edition.
     */
    @SuppressWarnings("unchecked")
    public List<Page> getPages() {
        // A list is kept as it is; any other collection is copied once, so later calls return the
        // same list.
        if (!(mPages instanceof List)) {
            mPages = mPages == null ? new ArrayList<Page>() : new ArrayList<>(mPages);
        }
        return (List<Page>) mPages;
    }

    public int getPagesCount() {
        return getPages().size();
    }

    public Page getPage(int index) throws PageNotFoundException {
        List<Page> pages = getPages();
        // Also rejects the payment page's index, which equals the pages count.
        if (index < 0 || index >= pages.size())
            throw new PageNotFoundException();
        return pages.get(index);
    }

    /**
     * The pages' widgets that have a file to download.
     */
    public List<Widget> getDownloadableWidgets() {
        List<Widget> downloadableWidgets = new ArrayList<>();
        for (Page page : getPages()) {
            for (Widget widget : page.getWidgets()) {
                if (widget.hasFile()) {
                    downloadableWidgets.add(widget);
                }
            }
        }
        return downloadableWidgets;
    }

    /**
     * Counts the pages and downloadable widgets in the background.
     */
    public void getDownloadableFilesCountAsync(AutomaticInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground() throws Exception {
                // Each page counts as one file. getWidgets may read from the database, hence the
                // background task.
                return getPagesCount() + getDownloadableWidgets().size();
            }
        });
    }

    public void setCurrentPage(int pageIndex) {
        mCurrentPageIndex = pageIndex;
    }

    public void setCurrentPage(Page page) {
        // Takes the page's zero-based index, not its one-based position.
        mCurrentPageIndex = page.mIndex;
    }

    public boolean isCurrentPageSet() {
        return mCurrentPageIndex != NO_PAGE_INDEX;
    }

    public Page getCurrentPage() throws PageNotFoundException {
        // Throws while no page is set, since -1 is out of range.
        return getPage(mCurrentPageIndex);
    }

    public long getCurrentPageId() throws PageNotFoundException {
        return getCurrentPage().mId;
    }

    /**
     * The right page of the landscape spread whose left page is the current page.
     */
    public long getPageIdOfPageNextToCurrentPage() throws PageNotFoundException {
        // Throws when the current page is the last page or the payment page.
        return getPage(mCurrentPageIndex + 1).mId;
    }

    public int getCurrentPageIndex(int defaultIndex) {
        return isCurrentPageSet() ? mCurrentPageIndex : defaultIndex;
    }

    public int getCurrentPagePosition(int defaultPosition) {
        try {
            // Falls back when no page is set or the current page is the payment page.
            return getCurrentPage().mPosition;
        } catch (PageNotFoundException e) {
            return defaultPosition;
        }
    }

    /**
     * @return the index of the page with the given position, or the pages count (the payment
     * page's index) if no page has it
     */
    public int getPageIndexByPagePosition(int pagePosition) {
        for (Page page : getPages()) {
            if (page.mPosition == pagePosition) {
                return page.mIndex;
            }
        }
        // Example: with 10 pages and no page at position 11, the result is 10.
        return getPagesCount();
    }

    public boolean isCurrentPageFirstPage() {
        return mCurrentPageIndex == 0;
    }

    public boolean isCurrentPageLastPage() {
        // False for the payment page, whose index is one past the last page.
        return mCurrentPageIndex == getPagesCount() - 1;
    }

    public boolean isCurPagePayment() {
        // Any index from the pages count upward counts as the payment page.
        return mIsPreview && mCurrentPageIndex >= getPagesCount();
    }

    /**
     * Called when the page the reader was on is not in this edition: a preview then goes to its
     * payment page.
     */
    public void setCurrentPageToPaymentIfNeeded() {
        if (mIsPreview) {
            // Example: a preview of 4 pages moves to index 4; a full edition keeps its index.
            mCurrentPageIndex = getPagesCount();
        }
    }
}
