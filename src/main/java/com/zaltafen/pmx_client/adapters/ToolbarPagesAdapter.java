/*
 * Lists the edition's pages in the reader toolbar grid and marks the one the reader currently
 * shows. setPages supplies the list and setCurrentPageIndex the shown page's index, and each
 * redraws the grid. getView compares every page's mIndex with that index to set the activated
 * state, and getCurrentPagePosition maps the index back to a list position. A thumbnail loads only
 * once its file exists on disk; otherwise the cell is blank.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the edition in the reader toolbar: the page thumbnail once it is on disk and the
 * page number. The page the reader shows is marked (activated).
 */
public class ToolbarPagesAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<Page> mPages = new ArrayList<>();
    /**
     * Compared with Page.mIndex, not with list positions, so the list may hold pages in any order
     * or only some of them. It is 0 until setCurrentPageIndex is first called.
     */
    private int mCurrentPageIndex;

    public ToolbarPagesAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setPages(List<Page> pages) {
        mPages = pages;
        notifyDataSetChanged();
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        mCurrentPageIndex = currentPageIndex;
        notifyDataSetChanged();
    }

    /**
     * @return the list position of the current page, 0 if it is not in the list
     */
    public int getCurrentPagePosition() {
        // Linear search. With pages of indices 4, 5 and 6 and current index 5, the result is 1.
        for (int position = 0; position < mPages.size(); position++) {
            if (mPages.get(position).mIndex == mCurrentPageIndex) {
                return position;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Page getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.reader_toolbar_grid_item, parent, false);
        }
        Page page = getItem(position);
        loadThumbnail((ImageView) convertView.findViewById(R.id.reader_toolbar_grid_item_image), page);
        ((TextView) convertView.findViewById(R.id.reader_toolbar_grid_item_text))
                .setText(mContext.getString(R.string.page, page.mPosition));
        convertView.findViewById(R.id.reader_toolbar_grid_item_delete_marker).setVisibility(View.GONE);
        convertView.setActivated(page.mIndex == mCurrentPageIndex);
        return convertView;
    }

    /**
     * The thumbnail is made when the page has been downloaded; until then the cell stays blank.
     */
    private void loadThumbnail(ImageView imageView, Page page) {
        String thumbnailPath = getThumbnailPath(page);
        // The null check covers a page whose edition is missing, and the file check covers a
        // thumbnail not yet downloaded. Either way the image is cleared so the recycled cell shows
        // no other page.
        if (thumbnailPath != null && FileHelper.isFile(thumbnailPath)) {
            BitmapLoader.loadBitmap(thumbnailPath, imageView, null);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private String getThumbnailPath(Page page) {
        try {
            return page.getThumbnailPath();
        } catch (EditionNotFoundException e) {
            return null;
        }
    }
}
