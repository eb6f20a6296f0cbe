package com.zaltafen.pmx_client.enums.promotion;

/**
 * What tapping a promotion element does.
 */
public enum PromotionAction {
    /**
     * Renaming this constant changes any value that was stored or compared under its name.
     */
    GOTO_APPSTORE
}
