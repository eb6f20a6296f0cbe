/*
 * Shows image widgets in the reader toolbar grid, each cell with its picture and the number of its
 * page. The caller builds ImageItem pairs of widget and zero-based page index and hands the list
 * to setImageItems, which redraws the grid. getView then binds each recycled cell from that list.
 * Cells of this grid never show the delete marker and are never activated.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded images (image widgets) of the edition in the reader toolbar, each with the number
 * of its page.
 */
public class ToolbarImagesAdapter extends BaseAdapter {

    private static final String LOG_TAG = ToolbarImagesAdapter.class.getSimpleName();

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so getCount returns 0 before the first setImageItems. The list given later is
     * kept as is, not copied.
     */
    private List<ImageItem> mImageItems = new ArrayList<>();

    /**
     * An image widget and the index of its page.
     */
    public static class ImageItem {
        public final Widget mWidget;
        public final int mPageIndex;

        public ImageItem(Widget widget, int pageIndex) {
            mWidget = widget;
            mPageIndex = pageIndex;
        }
    }

    public ToolbarImagesAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setImageItems(List<ImageItem> imageItems) {
        mImageItems = imageItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImageItems.size();
    }

    @Override
    public ImageItem getItem(int position) {
        return mImageItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the widget, so a cell keeps its id when the list order changes.
        return getItem(position).mWidget.mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.reader_toolbar_grid_item, parent, false);
        }
        ImageItem imageItem = getItem(position);
        tryLoadImage((ImageView) convertView.findViewById(R.id.reader_toolbar_grid_item_image), imageItem.mWidget);
        // Page numbers start at 1, page indices at 0.
        ((TextView) convertView.findViewById(R.id.reader_toolbar_grid_item_text))
                .setText(mContext.getString(R.string.page, imageItem.mPageIndex + 1));
        // The shared cell layout has a delete marker and an activated state. Both are reset here
        // because cells are recycled.
        convertView.findViewById(R.id.reader_toolbar_grid_item_delete_marker).setVisibility(View.GONE);
        convertView.setActivated(false);
        return convertView;
    }

    private void tryLoadImage(ImageView imageView, Widget imageWidget) {
        try {
            BitmapLoader.loadBitmap(imageWidget.getFilePath(), imageView, null);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryLoadImage ::", e);
            imageView.setImageDrawable(null);
        }
    }
}
