/*
 * Fills the reader toolbar grid with the edition's bookmarks. The base class holds the list and
 * the delete mode, setBookmarks replaces the list and redraws, and getView binds each recycled
 * cell to the bookmark's image and page number. Every bookmark counts as deletable, so the delete
 * marker follows the delete mode alone.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.List;

/**
 * The bookmarks of the edition in the reader toolbar: the bookmark image and the page number; in
 * delete mode every cell shows the delete marker.
 */
public class ToolbarBookmarksAdapter extends BaseDeletableImageAdapter<Bookmark> {

    private static final String LOG_TAG = ToolbarBookmarksAdapter.class.getSimpleName();

    public ToolbarBookmarksAdapter(Context context) {
        super(context);
    }

    /**
     * The base class keeps the list as given rather than a copy, so later changes to it show at
     * the next redraw.
     */
    public void setBookmarks(List<Bookmark> bookmarks) {
        setItems(bookmarks);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.reader_toolbar_grid_item, parent, false);
        }
        Bookmark bookmark = getItem(position);
        tryLoadBookmarkImage((ImageView) convertView.findViewById(R.id.reader_toolbar_grid_item_image), bookmark);
        ((TextView) convertView.findViewById(R.id.reader_toolbar_grid_item_text))
                .setText(mContext.getString(R.string.page, bookmark.getPageNumber()));
        handleDeleteMarkerVisibility(convertView.findViewById(R.id.reader_toolbar_grid_item_delete_marker), true);
        // Cleared on every bind because a recycled cell keeps its earlier activated state.
        convertView.setActivated(false);
        return convertView;
    }

    private void tryLoadBookmarkImage(ImageView imageView, Bookmark bookmark) {
        try {
            BitmapLoader.loadBitmap(bookmark.getBookmarkImagePath(), imageView, null);
        } catch (Exception e) {
            // Any failure while loading leaves the cell with no image instead of the recycled
            // cell's previous one.
            Log.e(LOG_TAG, ":: tryLoadBookmarkImage ::", e);
            imageView.setImageDrawable(null);
        }
    }
}
