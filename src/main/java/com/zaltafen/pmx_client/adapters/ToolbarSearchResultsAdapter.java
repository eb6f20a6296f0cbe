/*
 * Lists search hits of the open edition in the reader toolbar. setSearchResults stores the phrase
 * together with its hits and redraws. getView shows each hit's zero-based page index plus one, and
 * an excerpt that createExcerpt cuts from the hit's article text around the first occurrence of
 * the stored phrase.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The hits of a search in the open edition, in the reader toolbar: the page number and the article
 * text around the phrase.
 */
public class ToolbarSearchResultsAdapter extends BaseAdapter {

    /**
     * Characters of article text shown before the phrase; the excerpt is at most
     * EXCERPT_LENGTH characters long.
     */
    private static final int EXCERPT_LEAD = 30;
    private static final int EXCERPT_LENGTH = 120;
    /**
     * A single ellipsis character marks text cut off at either end of the excerpt.
     */
    private static final String ELLIPSIS = "\u2026";

    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<SearchResult> mSearchResults = new ArrayList<>();
    private String mSearchPhrase = "";

    public ToolbarSearchResultsAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setSearchResults(String searchPhrase, List<SearchResult> searchResults) {
        mSearchPhrase = searchPhrase;
        mSearchResults = searchResults;
        notifyDataSetChanged();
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
        return getItem(position).mTextWidgetId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.reader_toolbar_search_result_item, parent, false);
        }
        SearchResult searchResult = getItem(position);
        ((TextView) convertView.findViewById(R.id.reader_toolbar_search_result_page))
                .setText(mContext.getString(R.string.page, searchResult.mPageIndex + 1));
        ((TextView) convertView.findViewById(R.id.reader_toolbar_search_result_text))
                .setText(createExcerpt(searchResult.mArticleText));
        return convertView;
    }

    private String createExcerpt(String articleText) {
        if (articleText == null) {
            return "";
        }
        // Both sides are lower-cased with the default locale, so the match ignores case. If the
        // phrase is absent, indexOf gives -1 and the excerpt starts at the beginning of the text.
        int hitIndex = articleText.toLowerCase(Locale.getDefault()).indexOf(mSearchPhrase.toLowerCase(Locale.getDefault()));
        int start = Math.max(0, hitIndex - EXCERPT_LEAD);
        // Worked example: a hit at 100 in a 150-character text gives start 70 and end min(150,
        // 190) = 150. The result is an ellipsis plus characters 70 to 149, trimmed, with no
        // trailing ellipsis.
        int end = Math.min(articleText.length(), start + EXCERPT_LENGTH);
        return (start > 0 ? ELLIPSIS : "") + articleText.substring(start, end).trim()
                + (end < articleText.length() ? ELLIPSIS : "");
    }
}
