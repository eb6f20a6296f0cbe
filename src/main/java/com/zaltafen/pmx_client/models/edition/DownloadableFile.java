package com.zaltafen.pmx_client.models.edition;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * A file of an edition that is downloaded from {@link #getFileUrl()} to {@link #getFilePath()}.
 * The file name is the id, so the files on disk tell which ids are there.
 */
public interface DownloadableFile {

    long getId();

    String getFileUrl();

    /**
     * Can fail because the path is built from the edition, which the object may not know.
     */
    String getFilePath() throws EditionNotFoundException, PageNotFoundException;
}
