package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Page;

/**
 * Downloads a page file. The server sends it encrypted and it is stored as it came; the reader
 * decrypts it with DecryptionInputStream.
 */
public class PageDownloadCallable extends DownloadCallable {

    private final Page mPage;

    public PageDownloadCallable(Page page) {
        mPage = page;
    }

    public Page getPage() {
        return mPage;
    }

    @Override
    protected DownloadableFile getDownloadableFile() {
        // The page is both the file to fetch and the source of its id.
        return mPage;
    }

    @Override
    public long getEditionId() throws EditionNotFoundException {
        // Read from the page itself, whereas widgets need a database lookup.
        return mPage.getEditionId();
    }

}
