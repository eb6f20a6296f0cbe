/*
 * ORMLite-mapped row in the bookmarks table that links an edition to one of its pages and copies
 * the page position into its own column. Getters read from the auto-refreshed Edition and Page
 * objects where those are present. Some getters throw a not-found exception when that object is
 * null, while page number and page id fall back to the stored column or a database lookup. The
 * bookmark image path comes from FileHelper for this bookmark, and deleteResource removes that
 * file.
 */
package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

@DatabaseTable(tableName = Bookmark.DB_TABLE_NAME)
public class Bookmark {

    public final static String DB_TABLE_NAME = "bookmarks";
    public final static String DB_COLUMN_ID = "id";
    public final static String DB_COLUMN_EDITION_ID = "edition_id";
    public final static String DB_COLUMN_PAGE_ID = "page_id";
    public final static String DB_COLUMN_PAGE_NUMBER = "page_number";

    /**
     * Filled in by ORMLite when the row is created.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    /**
     * foreignAutoRefresh makes ORMLite load the full Edition when a bookmark is read, so mId and
     * mName are available. The field stays null when no edition is linked.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true, foreignAutoRefresh = true)
    private Edition mEdition;

    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    private Page mPage;

    @DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
    private int mPageNumber;

    /**
     * No-argument constructor that ORMLite uses to build the rows it reads.
     */
    public Bookmark() {
    }

    public Bookmark(Edition edition, Page page) {
        mEdition = edition;
        mPage = page;
        // Copied here so getPageNumber still has a value when mPage is null.
        mPageNumber = page.mPosition;
    }

    public long getEditionId() throws EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }
        return mEdition.mId;
    }

    public String getCoverTitle() throws EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }
        return mEdition.mName;
    }

    public long getPageId() throws PageNotFoundException, BookmarkNotFoundException {
        // Without a loaded page, the id is looked up in the database by this bookmark's id, and
        // that lookup may throw the declared exceptions.
        return mPage == null ? DatabaseHelper.getPageIdOfBookmark(mId) : mPage.mId;
    }

    public int getPageNumber() {
        return mPage == null ? mPageNumber : mPage.mPosition;
    }

    public int getPageIndex() throws PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage.mIndex;
    }

    public long getInternalId() {
        return mId;
    }

    public String getPageThumbnailPath() throws EditionNotFoundException, PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage.getThumbnailPath();
    }

    public String getBookmarkImagePath() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        // deleteResource removes the file at this same path, so both depend on FileHelper's
        // mapping from this bookmark to a file.
        return FileHelper.getPathToBookmarkImage(this);
    }

    public void deleteResource() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        FileHelper.deleteFile(getBookmarkImagePath());
    }

}
