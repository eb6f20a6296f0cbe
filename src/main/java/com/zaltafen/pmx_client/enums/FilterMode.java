/*
 * Names the edition filters; the saved one decides which menu button gets the checkmark.
 */
package com.zaltafen.pmx_client.enums;

public enum FilterMode {
    DEFAULT,
    DOWNLOADED,
    BOOKMARKS,
    CATEGORY_SELECTION,
    SEARCH_RESULTS,
    ALL_EDITIONS,
    TOPICS
}
