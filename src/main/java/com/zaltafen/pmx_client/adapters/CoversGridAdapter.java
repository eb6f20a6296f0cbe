package com.zaltafen.pmx_client.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk's covers: per cell the cover image (loaded from its URL at the column width), the
 * title, a "new" label for covers not opened yet, a "downloaded" label, and an info icon that asks
 * for the cover's description. Covers that are neither downloaded nor reachable (offline) are
 * dimmed. In delete mode the downloaded covers show the delete marker.
 */
public class CoversGridAdapter extends BaseAdapterViewWithHeaderAdapter<Cover> {

    /**
     * Image alpha of covers that cannot be opened right now: 40% opaque.
     */
    private static final float ALPHA_NOT_OPENABLE = 0.4f;

    private final int mImageWidth;

    public CoversGridAdapter(GridView gridView) {
        super(gridView);
        // The width in pixels sent with image URLs, so that images are fetched at the cell's size.
        mImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.covers_grid_column_width);
    }

    public void setCovers(List<Cover> covers) {
        setItems(covers);
        notifyDataSetChanged();
    }

    public void clearCovers() {
        // Goes through setCovers so that the grid is redrawn empty.
        setCovers(new ArrayList<Cover>());
    }

    /**
     * When the same editions come in the same order, only the texts and markers of the shown cells
     * are redrawn and their images stay; otherwise the grid is filled anew.
     */
    public void refreshCoversDataExceptImages(List<Cover> covers) {
        // Only edition ids and their order are compared; titles and flags may differ and are
        // redrawn.
        if (hasSameEditions(covers)) {
            setItems(covers);
            updateViewsExceptImages();
        } else {
            setCovers(covers);
        }
    }

    private boolean hasSameEditions(List<Cover> covers) {
        List<Cover> shownCovers = getItems();
        // A different count always means a full refresh.
        if (shownCovers.size() != covers.size()) {
            return false;
        }
        for (int i = 0; i < covers.size(); i++) {
            if (shownCovers.get(i).mEditionId != covers.get(i).mEditionId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Redraws the state of the cells on screen (new, downloaded, reachable, delete marker) without
     * touching their images.
     */
    public void updateViewsExceptImages() {
        // Child i of the grid shows item firstVisiblePosition + i. For example, with first visible
        // 6, child 2 is item 8.
        int firstVisiblePosition = mAdapterView.getFirstVisiblePosition();
        for (int i = 0; i < mAdapterView.getChildCount(); i++) {
            Object tag = mAdapterView.getChildAt(i).getTag();
            int position = firstVisiblePosition + i;
            // Skips children without a ViewHolder tag and positions past the end of the new list.
            if (tag instanceof ViewHolder && position < getCount()) {
                bindViewsExceptImage((ViewHolder) tag, getItem(position));
            }
        }
    }

    /**
     * Lets callers leave delete mode without checking for it first.
     */
    public void disableDeleteModeIfNeeded() {
        if (isInDeleteMode()) {
            disableDeleteMode();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.covers_grid_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Cover cover = getItem(position);
        // The image is bound apart from the rest, because updateViewsExceptImages runs only the
        // second step.
        bindImage(viewHolder, cover);
        bindViewsExceptImage(viewHolder, cover);
        return convertView;
    }

    private void bindImage(ViewHolder viewHolder, Cover cover) {
        // An empty image URL binds null, so no image is requested.
        String imageUrl = TextUtils.isEmpty(cover.mImageUrl) ? null
                : ImageUtils.getSizedImageUrlByWidth(cover.mImageUrl, mImageWidth);
        viewHolder.mImage.setImageUrl(imageUrl, PMXApplication.getImageLoader());
    }

    private void bindViewsExceptImage(ViewHolder viewHolder, Cover cover) {
        // Refreshed on every bind, so the labels and the dimming follow the current state on disk.
        cover.updateDownloadStatus();
        // The cell's own alpha belongs to the grid's swing-in animation, so the image is dimmed.
        viewHolder.mImage.setAlpha(isOpenable(cover) ? 1f : ALPHA_NOT_OPENABLE);
        viewHolder.mTitle.setText(cover.mTitle);
        viewHolder.mNewLabel.setVisibility(cover.mIsNew ? View.VISIBLE : View.GONE);
        viewHolder.mDownloadedLabel.setVisibility(cover.isDownloaded() ? View.VISIBLE : View.GONE);
        bindInfoIcon(viewHolder.mInfoIcon, cover);
        // Only downloaded covers can be deleted, so only they get the marker.
        handleDeleteMarkerVisibility(viewHolder.mDeleteMarker, cover.isDownloaded());
    }

    /**
     * As OpenCoverHelper decides: a cover opens offline only when its edition is downloaded.
     */
    private boolean isOpenable(Cover cover) {
        // The network state is read at bind time; a later change shows only after the next redraw.
        return cover.isDownloaded() || NetworkHelper.isNetworkAvailable();
    }

    private void bindInfoIcon(View infoIcon, final Cover cover) {
        if (TextUtils.isEmpty(cover.mDescription)) {
            infoIcon.setVisibility(View.GONE);
            // The listener is cleared too, since the cell may be recycled from a cover that had a
            // description.
            infoIcon.setOnClickListener(null);
        } else {
            infoIcon.setVisibility(View.VISIBLE);
            infoIcon.setOnClickListener(createInfoIconClickListener(cover.mDescription));
        }
    }

    /**
     * The listener keeps only the description, not the cover.
     */
    private View.OnClickListener createInfoIconClickListener(final String description) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EventBusProvider.getInstance().post(new CoverInfoEvent(description));
            }
        };
    }

    private static class ViewHolder {
        final NetworkImageView mImage;
        final TextView mTitle;
        final View mNewLabel;
        final View mDownloadedLabel;
        final View mInfoIcon;
        final View mDeleteMarker;

        ViewHolder(View rootView) {
            mImage = (NetworkImageView) rootView.findViewById(R.id.covers_grid_item_image);
            mTitle = (TextView) rootView.findViewById(R.id.covers_grid_item_title);
            mNewLabel = rootView.findViewById(R.id.covers_grid_item_new_label);
            mDownloadedLabel = rootView.findViewById(R.id.covers_grid_item_downloaded_label);
            mInfoIcon = rootView.findViewById(R.id.covers_grid_item_info_icon);
            mDeleteMarker = rootView.findViewById(R.id.covers_grid_item_delete_marker);
        }
    }
}
