package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;

/**
 * A hit of the search over the editions' text: the article (text widget) and the page it is on.
 */
public class SearchResult {
    /**
     * Response data only; none of these fields is stored in the database.
     */
    @SerializedName("edition_id")
    public long mEditionId;
    /**
     * Zero-based.
     */
    @SerializedName("page_index")
    public int mPageIndex;
    @SerializedName("text_widget_id")
    public long mTextWidgetId;
    @SerializedName("article_text")
    public String mArticleText;
}
