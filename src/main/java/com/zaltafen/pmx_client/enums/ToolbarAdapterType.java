package com.zaltafen.pmx_client.enums;

/**
 * Which panel the reader toolbar shows; stored by name.
 */
public enum ToolbarAdapterType {
    /**
     * Stored by name, so renaming a constant stops older stored values from being read back.
     */
    PAGE, BOOKMARK, IMAGE_GALLERY, SEARCH, SHARING
}
