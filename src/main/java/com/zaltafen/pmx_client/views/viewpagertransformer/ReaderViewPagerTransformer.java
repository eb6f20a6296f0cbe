package com.zaltafen.pmx_client.views.viewpagertransformer;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.PmxBookmarkIndicator;

/**
 * Lets the reader's overlays follow a page swipe: the bookmark indicator belongs to the page that
 * is mostly on screen and fades out while that page is swiped away, and the jump-to-payment button
 * fades out while the payment page comes in. The pages themselves slide as usual.
 */
public class ReaderViewPagerTransformer implements ViewPager.PageTransformer {

    private PmxBookmarkIndicator mBookmarkIndicator;
    private View mJumpToPaymentButton;

    public void setBookmarkIndicator(PmxBookmarkIndicator bookmarkIndicator) {
        mBookmarkIndicator = bookmarkIndicator;
    }

    public void setJumpToPaymentButton(View jumpToPaymentButton) {
        mJumpToPaymentButton = jumpToPaymentButton;
    }

    /**
     * @param position of the page relative to the centre: 0 is fully shown, -1 and 1 are one page
     *                 width to the left and right
     */
    @Override
    public void transformPage(View page, float position) {
        // Only the distance from the centre matters, not the swipe direction.
        float distance = Math.abs(position);
        handleBookmarkIndicatorAlpha(distance);
        if (isPaymentPage(page)) {
            handleJumpToPaymentButtonAlpha(distance);
        }
    }

    /**
     * Only the page that covers at least half the screen sets the alpha: 1 when it is centred, 0
     * when it is half swiped away.
     */
    private void handleBookmarkIndicatorAlpha(float distance) {
        // transformPage runs for every visible page, and only the one within half a page sets the
        // alpha. Distance 0.25 gives 0.5. At exactly 0.5, both pages set 0.
        if (mBookmarkIndicator != null && distance <= 0.5F) {
            mBookmarkIndicator.setAlpha(1 - distance * 2);
        }
    }

    private void handleJumpToPaymentButtonAlpha(float distance) {
        if (mJumpToPaymentButton != null) {
            // 0 while the payment page is centred, rising to 1 at a full page away. Pages further
            // out report distances above 1, which are capped.
            mJumpToPaymentButton.setAlpha(Math.min(1, distance));
        }
    }

    /**
     * The payment page fragment gives its root view this id.
     */
    private boolean isPaymentPage(View page) {
        return page.getId() == R.id.root_view_id_reader_payment_page_fragment;
    }
}
