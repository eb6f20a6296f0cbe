/*
 * Lists search hits; each row shows the edition's title, the page number counted from 1, and the
 * article text. Hits and covers arrive through separate setters that each redraw the list. A row
 * can therefore first show a fallback edition label and switch to the cover title once covers are
 * set.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search hits: the edition (its cover title when the cover is stored), the page number and the
 * article text.
 */
public class SearchResultsListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Both start empty, so getCount and getCover work before either setter is called.
     */
    private List<SearchResult> mSearchResults = new ArrayList<>();
    private Map<Long, Cover> mCoversByEditionId = new HashMap<>();

    public SearchResultsListAdapter(Context context) {
        mContext = context;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        // Held as given, not copied. It must not be null, because getCount calls size on it.
        mSearchResults = searchResults;
        notifyDataSetChanged();
    }

    /**
     * @param coversByEditionId the stored covers of the hits' editions
     */
    public void setCovers(Map<Long, Cover> coversByEditionId) {
        mCoversByEditionId = coversByEditionId;
        notifyDataSetChanged();
    }

    /**
     * @return the stored cover of the edition, or null
     */
    public Cover getCover(long editionId) {
        // The id is boxed to a Long key. An edition with no stored cover gives null.
        return mCoversByEditionId.get(editionId);
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is the text widget id of its hit.
        return getItem(position).mTextWidgetId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one. Its three views are looked up by id on every bind,
        // since no holder is kept.
        View itemView = convertView != null
                ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.search_result_item, parent, false);
        SearchResult searchResult = getItem(position);
        ((TextView) itemView.findViewById(R.id.search_result_item_title)).setText(getEditionTitle(searchResult.mEditionId));
        ((TextView) itemView.findViewById(R.id.search_result_item_page))
                .setText(mContext.getString(R.string.search_result_page, searchResult.mPageIndex + 1));
        ((TextView) itemView.findViewById(R.id.search_result_item_text)).setText(searchResult.mArticleText);
        return itemView;
    }

    private String getEditionTitle(long editionId) {
        Cover cover = getCover(editionId);
        // Without a stored cover, the edition id goes into a formatted fallback; for edition 42,
        // the string resource receives 42.
        return cover != null ? cover.mTitle : mContext.getString(R.string.search_result_edition, editionId);
    }
}
