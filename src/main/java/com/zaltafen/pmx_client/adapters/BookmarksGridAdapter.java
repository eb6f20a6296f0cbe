/*
 * Fills a sticky-header grid with bookmarks: each cell shows the bookmark's page image from disk
 * and its page number, and each header names the edition of the bookmarks below it. The grid
 * groups adjacent positions by the id that getHeaderId returns. Bookmarks whose edition is missing
 * all share one header id and get an unknown-edition title. The item list, inflater, context and
 * delete-mode handling come from the base class.
 */
package com.zaltafen.pmx_client.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.List;

/**
 * The bookmarks, with a sticky header per edition above its bookmarks (the list comes ordered by
 * edition). A cell shows the bookmark's page image and page number; in delete mode every cell
 * shows the delete marker.
 */
public class BookmarksGridAdapter extends BaseDeletableImageAdapter<Bookmark> implements StickyGridHeadersSimpleAdapter {

    private static final String LOG_TAG = BookmarksGridAdapter.class.getSimpleName();

    /**
     * Header id of the bookmarks whose edition is gone.
     */
    private static final long NO_EDITION_HEADER_ID = -1;

    /**
     * The grid is used only for its context.
     */
    public BookmarksGridAdapter(GridView gridView, List<Bookmark> bookmarks) {
        super(gridView.getContext());
        setItems(bookmarks);
    }

    /**
     * Replaces the items and notifies the grid, so cells and headers are rebuilt for the new list.
     */
    public void refreshBookmarks(List<Bookmark> bookmarks) {
        setItems(bookmarks);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells are recycled. A cell is inflated only when none is given, and its ViewHolder is
        // kept in the tag so the lookups by id run once per cell.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bookmarks_grid_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Bookmark bookmark = getItem(position);
        tryLoadBookmarkImage(viewHolder.mImage, bookmark);
        viewHolder.mPageNumber.setText(mContext.getString(R.string.bookmarks_grid_item_page, bookmark.getPageNumber()));
        // Passes true for every bookmark, so no bookmark is exempt from the delete marker.
        handleDeleteMarkerVisibility(viewHolder.mDeleteMarker, true);
        return convertView;
    }

    private void tryLoadBookmarkImage(ImageView imageView, Bookmark bookmark) {
        try {
            BitmapLoader.loadBitmap(bookmark.getBookmarkImagePath(), imageView, null);
        } catch (PageNotFoundException | BookmarkNotFoundException | EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryLoadBookmarkImage ::", e);
            // Clearing the drawable keeps a recycled cell from still showing the image of the
            // bookmark it held before.
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public long getHeaderId(int position) {
        try {
            return getItem(position).getEditionId();
        } catch (EditionNotFoundException e) {
            // All bookmarks without an edition share this id, so adjacent ones fall under a single
            // header.
            return NO_EDITION_HEADER_ID;
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Header views are recycled too; the layout's root is the TextView cast below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bookmarks_grid_header, parent, false);
        }
        ((TextView) convertView).setText(getEditionTitle(getItem(position)));
        return convertView;
    }

    private String getEditionTitle(Bookmark bookmark) {
        try {
            return bookmark.getCoverTitle();
        } catch (EditionNotFoundException e) {
            // Goes with NO_EDITION_HEADER_ID: the header that groups bookmarks with a missing
            // edition gets this fallback title.
            return mContext.getString(R.string.bookmarks_grid_header_unknown_edition);
        }
    }

    private static class ViewHolder {
        final ImageView mImage;
        final TextView mPageNumber;
        final View mDeleteMarker;

        ViewHolder(View rootView) {
            mImage = (ImageView) rootView.findViewById(R.id.bookmarks_grid_item_image);
            mPageNumber = (TextView) rootView.findViewById(R.id.bookmarks_grid_item_page_number);
            mDeleteMarker = rootView.findViewById(R.id.bookmarks_grid_item_delete_marker);
        }
    }
}
