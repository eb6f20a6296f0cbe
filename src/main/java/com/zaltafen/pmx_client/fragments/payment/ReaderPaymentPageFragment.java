/*
 * Shows the payment page for one edition: a background built from the edition's first page, a
 * purchase button, and optional login, store subscription, shop and voucher buttons. Arguments
 * made by createArgsForCover are read in onCreate, before onCreateView builds the views, so every
 * visibility decision sees them. The background URL, the purchase button text and the list of
 * valid store subscriptions load asynchronously, and each is applied in its listener callback.
 * onResume and onPause try to register and unregister with the event bus; while registered,
 * ChangePaymentPageTitleEvent can replace the title.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ReaderPaymentPageFragment extends BaseFragment {
    public static final String LOG_TAG = ReaderPaymentPageFragment.class.getSimpleName();

    /**
     * Bundle keys that are shared between createArgsForCover, which writes them, and
     * initArguments, which reads them.
     */
    public static final String BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
    public static final String BUNDLE_KEY_COVER_ID = "cover_id";
    public static final String BUNDLE_KEY_EDITION_PRODUCT_ID = "edition_product_id";
    public static final String BUNDLE_KEY_SHOP_BUTTON_TEXT = "shop_button_text";

    /**
     * Copied from the arguments in initArguments; the single purchase flag hides both the store
     * subscription layout and the shop button.
     */
    private boolean mIsSinglePurchaseRequired;
    private long mCoverId;
    private String mEditionProductId;
    private String mShopButtonText;

    private TextView mPageTitle;
    private NetworkImageView mBackgroundImage;
    private View mLoginButton;

    /**
     * Packs the cover's flag and IDs into arguments; the product ID is chosen per store, Google's
     * when Branding reports the Google store and Amazon's otherwise.
     */
    public static Bundle createArgsForCover(Cover cover) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED, cover.mIsSinglePurchaseRequired);
        args.putLong(BUNDLE_KEY_COVER_ID, cover.mEditionId);
        String productId = Branding.isGoogleAppStore() ? cover.mGoogleProductId : cover.mAmazonProductId;
        args.putString(BUNDLE_KEY_EDITION_PRODUCT_ID, productId);
        trySetShopArgs(args, cover);

        return args;
    }

    /**
     * When getShop throws, the key stays unset, so mShopButtonText later reads null and the shop
     * button is hidden.
     */
    private static void trySetShopArgs(Bundle args, Cover cover) {
        try {
            args.putString(BUNDLE_KEY_SHOP_BUTTON_TEXT, cover.getShop().mButtonText);
        } catch (DataNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetShopArgs ::" + e.getMessage());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces any ID from the layout with a fixed root ID, so this fragment's root can be
        // found by that resource ID.
        view.setId(R.id.root_view_id_reader_payment_page_fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults of false, 0 and null, so the shop
        // button is hidden and the background is looked up for cover ID 0.
        if (args != null) {
            mIsSinglePurchaseRequired = args.getBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED);
            mCoverId = args.getLong(BUNDLE_KEY_COVER_ID);
            mEditionProductId = args.getString(BUNDLE_KEY_EDITION_PRODUCT_ID);
            mShopButtonText = args.getString(BUNDLE_KEY_SHOP_BUTTON_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_payment_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        initPageTitle(view);
        initBackgroundImage(view);
        initPurchaseEditionButton(view);
        initLoginButton(view);
        handleSubscriptionButtonAppearances(view);
        handleOtherButtonsVisibilities(view);
    }

    private void initPageTitle(View view) {
        mPageTitle = (TextView) view.findViewById(R.id.reader_payment_fragment_title);
    }

    private void initBackgroundImage(View backgroundImageParent) {
        mBackgroundImage = (NetworkImageView) backgroundImageParent.findViewById(R.id.reader_payment_fragment_background_image);
        mBackgroundImage.mShouldReloadOnLayout = false;
        // Portrait uses MATRIX scaling so the matrix set after loading can scale the page to
        // screen width; landscape fits the whole image in the view.
        mBackgroundImage.setScaleType(Utils.isDeviceInPortrait() ? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER);

        // Attaches the listener before the URL is requested, so it is in place for the load that
        // the URL starts.
        setOnImageLoadedListener();

        setImageUrlAsync();
    }

    private void setOnImageLoadedListener() {
        mBackgroundImage.setOnImageLoadedListener(new NetworkImageView.OnImageLoadedListener() {

            @Override
            public void onImageLoaded(Bitmap imageBitmap) {
                setBackgroundImageMatrixIfNeeded(imageBitmap);
                animateBackgroundImageIn();
            }
        });
    }

    private void setBackgroundImageMatrixIfNeeded(Bitmap bitmap) {
        if (Utils.isDeviceInPortrait()) {
            setBackgroundImageMatrix(bitmap);
        }
    }

    private void setBackgroundImageMatrix(Bitmap bitmap) {
        Matrix matrix = mBackgroundImage.getImageMatrix();
        // Fits the bitmap's width to the screen width and applies the same factor to both axes,
        // keeping the aspect ratio. For example, a 540 px wide page on a 1080 px wide screen gives
        // 2.0. The current matrix's other entries, such as translation, are kept.
        float scale = (float) getResources().getDisplayMetrics().widthPixels / bitmap.getWidth();
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MSCALE_X] = scale;
        values[Matrix.MSCALE_Y] = scale;
        matrix.setValues(values);
        mBackgroundImage.setImageMatrix(matrix);
        mBackgroundImage.mIgnoreIsImmediate = false;
        mBackgroundImage.invalidate();
    }

    private void animateBackgroundImageIn() {
        // Fades the image to full opacity over 300 ms once a bitmap has arrived.
        mBackgroundImage.animate()
                .alpha(1)
                .setDuration(300L);
    }

    private void setImageUrlAsync() {
        // Reads the first page URL off the main thread; the image is requested only when that
        // lookup finishes.
        AsyncDatabaseHelper.getFirstPageUrlOfEdition(mCoverId, new AutomaticInvokerTaskListener<String>() {
            @Override
            public void onTaskFinished(String firstPageUrl) {
                mBackgroundImage.setImageUrl(firstPageUrl, PMXApplication.getImageLoader());
            }
        });
    }

    private void initPurchaseEditionButton(View view) {
        final Button purchaseButton = (Button) view.findViewById(R.id.reader_payment_fragment_purchase_button);
        // Resolves the button text asynchronously from the product ID; until the callback runs,
        // the button keeps the layout's text.
        UiUtils.getPurchaseEditionButtonTextAsync(mContext, mEditionProductId,
                new AutomaticInvokerTaskListener<String>() {
                    @Override
                    public void onTaskFinished(String buttonText) {
                        purchaseButton.setText(buttonText);
                    }
                });
    }

    private void initLoginButton(View view) {
        mLoginButton = view.findViewById(R.id.reader_payment_fragment_login_button);
        handleLoginButtonVisibility();
    }

    private void handleLoginButtonVisibility() {
        mLoginButton.setVisibility(shouldShowLoginButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown only when branding enables sign-in and no user is logged in.
     */
    private boolean shouldShowLoginButton() {
        return Branding.getBoolean("sign_in_enabled") &&
                !PreferencesHelper.isUserLoggedIn();
    }

    private void handleSubscriptionButtonAppearances(View view) {
        handleStoreSubscriptionLayoutVisibility(view);
        handleShopButtonAppearance(view);
    }

    private void handleStoreSubscriptionLayoutVisibility(final View view) {
        final View storeSubscriptionLayout = view.findViewById(R.id.reader_payment_fragment_store_subscriptions_button);
        // Reads the subscription types from the database and filters them through the billing
        // helper in a background task. The layout's visibility is therefore decided only after
        // that work finishes.
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<List<SubscriptionInfo>>(createStoreSubscriptionsListener(storeSubscriptionLayout)) {
                    @Override
                    protected List<SubscriptionInfo> doInBackground() throws Exception {
                        List<SubscriptionType> subscriptionTypes = DatabaseHelper.getSubscriptionTypes();
                        return InAppBillingHelper.getInstance().getValidSubscriptionInfos(subscriptionTypes);
                    }
                });
    }

    private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createStoreSubscriptionsListener(
            final View storeSubscriptionLayout) {
        return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>() {
            @Override
            public void onTaskFinished(List<SubscriptionInfo> subscriptionInfos) {
                // Hidden when no valid subscription exists or the edition must be bought on its
                // own. For example, two valid subscriptions with the single purchase flag false
                // show the layout.
                boolean showLayout = !subscriptionInfos.isEmpty() && !mIsSinglePurchaseRequired;
                storeSubscriptionLayout.setVisibility(showLayout ? View.VISIBLE : View.GONE);
            }
        };
    }

    private void handleShopButtonAppearance(View view) {
        Button shopButton = (Button) view.findViewById(R.id.reader_payment_fragment_shop_button);

        // Hidden when the text is null or empty, or when single purchase is required; otherwise
        // the cover's shop text is shown.
        if (TextUtils.isEmpty(mShopButtonText) || mIsSinglePurchaseRequired) {
            shopButton.setVisibility(View.GONE);
        } else {
            shopButton.setText(mShopButtonText);
            shopButton.setVisibility(View.VISIBLE);
        }
    }

    private void handleOtherButtonsVisibilities(View view) {
        // Branding's voucher_enabled flag alone decides the voucher button's visibility.
        view.findViewById(R.id.reader_payment_fragment_voucher_button).setVisibility(Branding
                .getVisibilityForBoolean("voucher_enabled"));
    }

    @Override
    public void onResume() {
        super.onResume();
        tryRegisterEventBus();
        // Re-checks on every resume, so returning after a login hides the button.
        handleLoginButtonVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused stops title events from reaching the view until the next
        // resume.
        tryUnregisterEventBus();
    }

    @Subscribe
    public void onChangePaymentPageTitle(ChangePaymentPageTitleEvent event) {
        // The event carries a string resource ID, not literal text.
        mPageTitle.setText(event.mPageTitleId);
    }
}
