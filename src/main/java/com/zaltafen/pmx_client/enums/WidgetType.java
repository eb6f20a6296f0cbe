package com.zaltafen.pmx_client.enums;

/**
 * Kind of a widget on a page. Each constant carries the type name that the edition JSON and the
 * database's "type" column use.
 */
public enum WidgetType {
    AUDIO("audio"),
    CLASSIC("classic"),
    IMAGE_CLIPPING("image_clipping"),
    EMAIL("email"),
    FACEBOOK("facebook"),
    GALLERY("gallery"),
    GAME("game"),
    IMAGE("image"),
    MAPS("maps"),
    PAGE("page"),
    TEXT("text"),
    TWITTER("twitter"),
    URL_EXTERN("url_extern"),
    URL_INTERN("url_intern"),
    VIDEO("video"),
    /**
     * The stored name has no underscore, unlike the constant's own name.
     */
    DEEP_LINK("deeplink"),
    YOUTUBE("youtube");

    private final String mTypeName;

    WidgetType(String typeName) {
        mTypeName = typeName;
    }

    /**
     * @param typeName the type name as stored, e.g. "url_extern" or "deeplink"
     *
     * @return the matching type, or null for an unknown or null name
     */
    public static WidgetType fromTypeName(String typeName) {
        // A null argument matches no constant, because equals on a String returns false for null.
        for (WidgetType widgetType : values()) {
            if (widgetType.mTypeName.equals(typeName)) {
                return widgetType;
            }
        }
        // Callers must handle null, which an unrecognised name from the JSON also produces.
        return null;
    }
}
