package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The promotions response: the elements of the promotion header.
 */
public class PromotionsContainer {
    @SerializedName("promotions")
    private List<PromotionElement> mPromotionElements;

    /**
     * Null, not empty, when the response had no "promotions" key.
     */
    public List<PromotionElement> getPromotionElements() {
        return mPromotionElements;
    }
}
