package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.FragmentNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentPageFragment;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * The items of the reader pager. In portrait each page is an item. In landscape the first page is
 * an item of its own (shown on the right) and then every item holds two pages, the last one maybe
 * only a left page. A preview edition ends with the payment page. Without an edition there are no
 * items.
 */
public class ReaderPageViewAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = ReaderPageViewAdapter.class.getSimpleName();

    /**
     * Extra argument of the payment page: the pager position it was made for.
     */
    private static final String BUNDLE_KEY_PAYMENT_PAGE_POSITION = "reader_payment_page_position";

    private final Context mContext;
    private final boolean mIsPortrait;
    private Edition mEdition;
    private Fragment mCurrentFragment;
    private OnInteractionChangedListener mOnInteractionChangedListener;

    public ReaderPageViewAdapter(FragmentManager fragmentManager, Context context, Edition edition) {
        super(fragmentManager);
        mContext = context;
        mEdition = edition;
        // The orientation is read once here; the item layout does not follow later changes to it.
        mIsPortrait = Utils.isDeviceInPortrait();
    }

    /**
     * The listener hears the zoom changes of every page.
     */
    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    public void refreshEdition(Edition edition) {
        mEdition = edition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mEdition == null) {
            return 0;
        }
        // A preview edition gets one extra item for the payment page.
        return getPagePositionsCount() + (mEdition.mIsPreview ? 1 : 0);
    }

    private int getPagePositionsCount() {
        int pagesCount = mEdition.getPagesCount();
        // Zero pages give zero items, not the 1 the landscape formula would give.
        if (mIsPortrait || pagesCount == 0) {
            return pagesCount;
        }
        // One single first page, then pairs. 5 pages give 1 + 5/2 = 3 items: [0], [1,2], [3,4]. 6
        // pages give 4 items: [0], [1,2], [3,4], [5].
        return 1 + pagesCount / 2;
    }

    private boolean isPaymentPagePosition(int position) {
        // When present, the payment page is always the last item.
        return mEdition.mIsPreview && position == getCount() - 1;
    }

    @Override
    public Fragment getItem(int position) {
        if (isPaymentPagePosition(position)) {
            return createPaymentPageFragment(position);
        }
        return PageFragment.newInstance(mEdition.mId, position, getPrimePageId(position), getSecondPageId(position),
                mEdition.mIsTextModeEnabled);
    }

    /**
     * The (left) page of the item; the first landscape item has none.
     */
    private long getPrimePageId(int position) {
        if (mIsPortrait) {
            return tryGetPageId(position);
        }
        // Landscape item p holds pages 2p-1 and 2p; for example, item 2 shows pages 3 and 4.
        return position == 0 ? PageFragment.NO_PAGE_ID : tryGetPageId(position * 2 - 1);
    }

    /**
     * The right page of a landscape item; portrait items have none.
     */
    private long getSecondPageId(int position) {
        if (mIsPortrait) {
            return PageFragment.NO_PAGE_ID;
        }
        // The first item's single page goes in the right slot.
        return position == 0 ? tryGetPageId(0) : tryGetPageId(position * 2);
    }

    /**
     * A page index past the last page gives NO_PAGE_ID.
     */
    private long tryGetPageId(int pageIndex) {
        try {
            // The index check keeps the missing right page of the last item from reaching getPage.
            return pageIndex < mEdition.getPagesCount() ? mEdition.getPage(pageIndex).mId : PageFragment.NO_PAGE_ID;
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryGetPageId ::", e);
            return PageFragment.NO_PAGE_ID;
        }
    }

    private Fragment createPaymentPageFragment(int position) {
        Bundle args = tryCreatePaymentPageArgs();
        // The position is stored so that getItemPosition can tell whether this page is still the
        // last item.
        args.putInt(BUNDLE_KEY_PAYMENT_PAGE_POSITION, position);
        return Fragment.instantiate(mContext, ReaderPaymentPageFragment.class.getName(), args);
    }

    private Bundle tryCreatePaymentPageArgs() {
        try {
            return ReaderPaymentPageFragment.createArgsForCover(DatabaseHelper.getCover(mEdition.mId));
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryCreatePaymentPageArgs ::", e);
            // Without a stored cover, the payment page gets only its position.
            return new Bundle();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The listener is set on every instantiate, whether the fragment is reused or new, because
        // it is not part of the fragment's arguments.
        Object item = super.instantiateItem(container, position);
        if (item instanceof PageFragment) {
            ((PageFragment) item).setOnInteractionChangedListener(mOnInteractionChangedListener);
        }
        return item;
    }

    /**
     * An item keeps its fragment while it shows the same pages at the same position; otherwise
     * the fragment is made anew.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof PageFragment) {
            PageFragment pageFragment = (PageFragment) object;
            int position = pageFragment.getPosition();
            // Kept only while its position still exists, is not now the payment page, and shows
            // the same page ids and text mode.
            boolean isUnchanged = position < getCount() && !isPaymentPagePosition(position)
                    && pageFragment.isShowing(position, getPrimePageId(position), getSecondPageId(position),
                            mEdition.mIsTextModeEnabled);
            return isUnchanged ? POSITION_UNCHANGED : POSITION_NONE;
        }
        // Any other fragment is taken as a payment page, kept only while its stored position is
        // still the last item of a preview.
        return isUnchangedPaymentPage((Fragment) object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    private boolean isUnchangedPaymentPage(Fragment fragment) {
        Bundle args = fragment.getArguments();
        // mEdition is checked first because isPaymentPagePosition reads it. A missing position
        // gives -1, which never matches.
        return mEdition != null && args != null
                && isPaymentPagePosition(args.getInt(BUNDLE_KEY_PAYMENT_PAGE_POSITION, -1));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Kept for getCurrentFragment; null until the pager sets a primary item.
        mCurrentFragment = (Fragment) object;
    }

    /**
     * @return the fragment of the current item
     * @throws FragmentNotFoundException when there is no current item or it is of another class
     */
    public <T extends Fragment> T getCurrentFragment(Class<T> fragmentClass) throws FragmentNotFoundException {
        // isInstance is false for null, so having no current item also throws.
        if (!fragmentClass.isInstance(mCurrentFragment)) {
            throw new FragmentNotFoundException("The current item is no " + fragmentClass.getSimpleName());
        }
        return fragmentClass.cast(mCurrentFragment);
    }
}
