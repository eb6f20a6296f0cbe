package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;

/**
 * Downloads a small plain image of a page from the given URL to the page's thumbnail path.
 */
public class PageThumbnailDownloadCallable extends PageDownloadCallable {

    private final String mThumbnailUrl;

    public PageThumbnailDownloadCallable(Page page, String thumbnailUrl) {
        super(page);
        mThumbnailUrl = thumbnailUrl;
    }

    @Override
    protected String getDownloadUrl() {
        return mThumbnailUrl;
    }

    @Override
    protected String getFilePath() throws EditionNotFoundException {
        // The file id and the edition id stay those of the page; only the URL and the path differ
        // from a page download.
        return getPage().getThumbnailPath();
    }

}
