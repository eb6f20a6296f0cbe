package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;

/**
 * Side menu of the user: sign in or out, subscriptions, voucher, restore, sharing, settings, help,
 * review and imprint. Its buttons call MainActivity's onClick handlers named in the layout.
 */
public class RightMenuFragment extends BaseFragment {

	private View		mLayout;
	private TextView	mSigningButton;
	private View		mImprintButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLayout = inflater.inflate(R.layout.right_menu_fragment, container, false);

		mSigningButton = (TextView) mLayout.findViewById(R.id.right_menu_signing_button);
		mImprintButton = mLayout.findViewById(R.id.right_menu_imprint_button);

		// The imprint button keeps its layout visibility until the background query answers.
		refreshLoginButtonText();
		handleImprintButtonVisibilty();
		applyBrandingSettings();

		return mLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; the login text is also set on every view creation, so it
		// is current after a return.
		tryRegisterEventBus();
	}

	@Override
	public void onPause() {
		super.onPause();
		tryUnregisterEventBus();
	}

	/**
	 * A login or registration in the signing dialog signs the user in.
	 */
	@Subscribe
	public void onUserRequestSuccess(UserRequestSuccessEvent event) {
		refreshLoginButtonText();
	}

	public void refreshLoginButtonText() {
		mSigningButton.setText(PreferencesHelper.isUserLoggedIn() ? R.string.button_text_logout
				: R.string.button_text_login);
	}

	/**
	 * The imprint opens the publisher's external links, so the button shows only when the
	 * profile brought some.
	 */
	public void handleImprintButtonVisibilty() {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(createImprintVisibilityListener()) {
			@Override
			protected Boolean doInBackground() {
				return DatabaseHelper.hasExternalLinks();
			}
		});
	}

	private AutomaticInvokerTaskListener<Boolean> createImprintVisibilityListener() {
		return new AutomaticInvokerTaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Boolean hasExternalLinks) {
				mImprintButton.setVisibility(hasExternalLinks ? View.VISIBLE : View.GONE);
			}
		};
	}

	/**
	 * The same branding flags that hide promotions of these features hide their buttons.
	 */
	private void applyBrandingSettings() {
		// Hides the sign-in button when signing in is off, whatever the login state shown on it.
		mSigningButton.setVisibility(Branding.getVisibilityForBoolean("sign_in_enabled"));
		mLayout.findViewById(R.id.right_menu_voucher_button).setVisibility(Branding.getVisibilityForBoolean("voucher_enabled"));
		mLayout.findViewById(R.id.right_menu_sharing_button).setVisibility(Branding.getVisibilityForBoolean("sharing_enabled"));
		// The subscriptions button serves both buying and viewing subscriptions, so either flag is
		// enough to show it.
		mLayout.findViewById(R.id.right_menu_subscription_button).setVisibility(
				Branding.getBoolean("iap_subscription_purchase_enabled") || Branding.getBoolean("active_subscription_view_enabled")
						? View.VISIBLE : View.GONE);
	}
}
