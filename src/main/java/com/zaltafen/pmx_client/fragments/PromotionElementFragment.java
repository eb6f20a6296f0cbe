/*
 * Turns one PromotionElement into a fragment whose arguments hold four strings: the image URL, the
 * action's enum name, the target and the app-store target. onCreateView shows the image through
 * the application's Volley image loader and attaches a click listener. Each click reads the
 * arguments back, so the behavior depends only on what instantiateWithPromotionElement stored, and
 * it still holds when the framework recreates the fragment from those arguments.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * A page of the promotion header: the promotion's image. A tap opens the app store page of the
 * app-store target (action GOTO_APPSTORE), or else the kiosk feature the target names.
 */
public class PromotionElementFragment extends BaseFragment {

	private static final String LOG_TAG = PromotionElementFragment.class.getSimpleName();

	private static final String BUNDLE_KEY_IMAGE_URL = "bundle_key_image_url";
	private static final String BUNDLE_KEY_ACTION_NAME = "bundle_key_action_name";
	private static final String BUNDLE_KEY_TARGET = "bundle_key_target";
	private static final String BUNDLE_KEY_APP_STORE_TARGET = "bundle_key_app_store_target";

	private static final String TARGET_SHARING = "sharing";
	private static final String TARGET_VOUCHERS = "vouchers";
	private static final String TARGET_LOGIN = "login";
	private static final String TARGET_SUBSCRIPTIONS = "subscriptions";

	private static final String GOOGLE_APP_STORE_URL = "market://details?id=";
	private static final String AMAZON_APP_STORE_URL = "amzn://apps/android?p=";

	public static PromotionElementFragment instantiateWithPromotionElement(Context context, PromotionElement promotionElement) {
		// Fragment.instantiate builds the fragment through its public no-argument constructor, so
		// all state must travel in the arguments Bundle set below rather than in fields.
		PromotionElementFragment fragment = (PromotionElementFragment) instantiate(context, PromotionElementFragment.class.getName());
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_IMAGE_URL, promotionElement.mImageUrl);
		PromotionAction action = promotionElement.getAction();
		// The action is stored by name because the Bundle holds strings. A missing action is
		// stored as null, which never equals GOTO_APPSTORE, so its click goes to handleTarget.
		args.putString(BUNDLE_KEY_ACTION_NAME, action == null ? null : action.name());
		args.putString(BUNDLE_KEY_TARGET, promotionElement.mTarget);
		args.putString(BUNDLE_KEY_APP_STORE_TARGET, promotionElement.getGoToAppStoreTarget());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root view must be a NetworkImageView, or this cast throws
		// ClassCastException.
		NetworkImageView image = (NetworkImageView) inflater.inflate(R.layout.promotion_element_fragment, container, false);
		image.setImageUrl(getArguments().getString(BUNDLE_KEY_IMAGE_URL), PMXApplication.getImageLoader());
		image.setOnClickListener(createPromotionClickListener());
		return image;
	}

	private View.OnClickListener createPromotionClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				handlePromotionClick();
			}
		};
	}

	private void handlePromotionClick() {
		Bundle args = getArguments();
		// Calling equals on the constant's name keeps a null stored action from throwing.
		if (PromotionAction.GOTO_APPSTORE.name().equals(args.getString(BUNDLE_KEY_ACTION_NAME))) {
			tryOpenAppStore(args.getString(BUNDLE_KEY_APP_STORE_TARGET));
		} else {
			handleTarget(args.getString(BUNDLE_KEY_TARGET));
		}
	}

	private void tryOpenAppStore(String appStoreTarget) {
		String baseUrl = Branding.isAmazonAppStore() ? AMAZON_APP_STORE_URL : GOOGLE_APP_STORE_URL;
		try {
			Utils.openExternalBrowser(getActivity(), baseUrl + appStoreTarget);
		} catch (ActivityNotFoundException e) {
			// When no activity can handle the store URL, the failure is only logged and the tap
			// does nothing visible.
			Log.e(LOG_TAG, ":: tryOpenAppStore ::", e);
		}
	}

	/**
	 * A promotion without a known target only shows its image.
	 */
	private void handleTarget(String target) {
		Activity activity = getActivity();
		// Each comparison starts from the constant, so a null target matches none of the four and
		// falls through without launching anything.
		if (TARGET_SHARING.equals(target)) {
			ActivityLauncher.launchKioskSharingDialog(activity);
		} else if (TARGET_VOUCHERS.equals(target)) {
			ActivityLauncher.launchVoucherDialog(activity);
		} else if (TARGET_LOGIN.equals(target)) {
			ActivityLauncher.launchSigningDialog(activity);
		} else if (TARGET_SUBSCRIPTIONS.equals(target)) {
			ActivityLauncher.launchKioskSubscriptionsDialog(activity);
		}
	}
}
