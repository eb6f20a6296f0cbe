package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;

/**
 * Settings of an edition that come with the edition request rather than with the edition JSON.
 */
public class EditionMetaData {
    /**
     * False when the key is absent from the JSON, the default for a boolean.
     */
    @SerializedName("is_text_mode_enabled")
    public boolean mIsTextModeEnabled;

    /**
     * Set for metadata made when the server sent none (304), which must not overwrite the stored
     * settings.
     */
    private transient boolean mIsEmpty;

    /**
     * Made for a 304 answer; callers check isEmpty to keep the stored settings.
     */
    public static EditionMetaData createEmptyMetaData() {
        EditionMetaData editionMetaData = new EditionMetaData();
        editionMetaData.mIsEmpty = true;
        return editionMetaData;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }
}
