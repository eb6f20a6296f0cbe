/*
 * Feeds the promotion pager one fragment per element, in list order, each built by
 * PromotionElementFragment's factory with the stored context.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zaltafen.pmx_client.fragments.PromotionElementFragment;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

/**
 * The pages of the promotion header, one {@link PromotionElementFragment} per promotion element in
 * the order given.
 */
public class PromotionViewPagerAdapter extends FragmentStatePagerAdapter {

    private final Context mContext;
    /**
     * Held as given, not copied. getCount reads it directly, but the pager only notices changes
     * after notifyDataSetChanged.
     */
    private final List<PromotionElement> mPromotionElements;

    public PromotionViewPagerAdapter(Context context, FragmentManager fragmentManager, List<PromotionElement> promotionElements) {
        super(fragmentManager);
        mContext = context;
        mPromotionElements = promotionElements;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this only when it holds no fragment for the position, so a fresh
        // fragment is made for each such call.
        return PromotionElementFragment.instantiateWithPromotionElement(mContext, mPromotionElements.get(position));
    }

    @Override
    public int getCount() {
        return mPromotionElements.size();
    }
}
