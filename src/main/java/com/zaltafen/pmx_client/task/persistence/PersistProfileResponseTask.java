/*
 * Parses a profile response and spreads it over preferences, the server URL holder and the
 * database. persistJson first collects the profile's API links into an ApiUrls object, saves it
 * with other profile flags to preferences and passes it to ServerUrlHolder, then stores
 * categories, subscription types, special interests, external links, topic settings and finally
 * the profile row. Most single steps are wrapped so a missing link or failing step is logged and
 * the rest continue. Anything thrown outside those wrappers is caught once in tryPersistProfile
 * and skips every database step after it, including the profile row.
 */
package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.callables.persistence.PersistCategoriesCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistExternalLinksCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSpecialInterestsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSubscriptionTypesCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.io.Reader;
import java.util.List;

public class PersistProfileResponseTask extends
		BasePersistJsonResponseTask<Profile> {

	public PersistProfileResponseTask(BaseTask.TaskListener<Profile> listener) {
		super(listener);
	}

	@Override
	protected Profile parseJson(Reader responseReader) throws Exception {
		return GsonHelper.parseProfileFromReader(responseReader);
	}

	@Override
	protected void persistJson(Profile profile) {
		// Links are saved before any database work, so they are updated even if persisting the
		// profile fails.
		storeLinksInPreferences(profile);
		tryPersistProfile(profile);
	}

	private void storeLinksInPreferences(Profile profile) {
		// Starting from the stored ApiUrls means a link missing from this response keeps its
		// previous value; a fresh object is used only when none is stored.
		ApiUrls apiUrls = PreferencesHelper.getApiUrls() != null ? PreferencesHelper.getApiUrls() : new ApiUrls();

		// The links are filled first, then saved to preferences, then handed to ServerUrlHolder,
		// so both receive the same complete set.
		setProfileUrls(profile, apiUrls);
		setSharedPreferences(profile, apiUrls);
		setApiUrls(apiUrls);
	}

	private void setProfileUrls(Profile profile, ApiUrls apiUrls) {
		// Each setter catches only LinkNotInJsonException, so for example a response without a
		// search link leaves the earlier mSearchUrl in place while the other links still update.
		trySetProfileIconUrl(profile, apiUrls);
		trySetVouchersUrl(profile, apiUrls);
		trySetGCMRegisterIdUrl(profile, apiUrls);
		trySetSearchUrl(profile, apiUrls);
		trySetPromotionUrl(profile, apiUrls);
		trySetCoversUrl(profile, apiUrls);
	}

	private void trySetProfileIconUrl(Profile profile, ApiUrls apiUrls) {
		try {
			apiUrls.mProfileIconUrl = profile.getIconUrl();
		} catch (LinkNotInJsonException e) {
			logException(":: trySetProfileIconUrl :: " + e.getMessage());
		}
	}

	private void trySetVouchersUrl(Profile profile, ApiUrls apiUrls) {
		try {
			apiUrls.mVouchersUrl = profile.getVouchersUrl();
		} catch (LinkNotInJsonException e) {
			logException(":: trySetVouchersUrl :: " + e.getMessage());
		}
	}

	private void trySetGCMRegisterIdUrl(Profile profile, ApiUrls apiUrls) {
		try {
			apiUrls.mGCMRegisterIdUrl = profile.getGCMRegisterIdUrl();
		} catch (LinkNotInJsonException e) {
			logException(":: trySetGCMRegisterIdUrl :: " + e.getMessage());
		}
	}

	private void trySetSearchUrl(Profile profile, ApiUrls apiUrls) {
		try {
			apiUrls.mSearchUrl = profile.getSearchUrl();
		} catch (LinkNotInJsonException e) {
			logException(":: trySetSearchUrl :: " + e.getMessage());
		}
	}

	private void trySetPromotionUrl(Profile profile, ApiUrls apiUrls) {
		try {
			apiUrls.mPromotionUrl = profile.getPromotionUrl();
		} catch (LinkNotInJsonException e) {
			logException(":: trySetPromotionUrl :: " + e.getMessage());
		}
	}

	private void trySetCoversUrl(Profile profile, ApiUrls apiUrls) {
		try {
			apiUrls.mCoversUrl = profile.getCoversUrl();
		} catch (LinkNotInJsonException e) {
			logException(":: trySetCoversUrl :: " + e.getMessage());
		}
	}

	private void setSharedPreferences(Profile profile, ApiUrls apiUrls) {
		PreferencesHelper.setApiUrls(apiUrls);
		PreferencesHelper.setCdnUrl(profile.mCdnUrl);
		PreferencesHelper.setOnlineSearchEnabled(profile.mIsOnlineSearchEnabled);
		PreferencesHelper.setUseCategorizedSubscriptions(profile.mUseCategorizedSubscriptions);
		// These flags are copied straight from the parsed profile with no fallback, unlike the
		// links above.
		PreferencesHelper.setWidgetIconShowMode(profile.mWidgetIconShowMode);
	}

	private void setApiUrls(ApiUrls apiUrls) {
		try {
			ServerUrlHolder.setApiUrls(apiUrls);
		} catch (ApiNotInitializedException e) {
			// By the time this can fail, the links are already in preferences, so only
			// ServerUrlHolder misses the update.
			logException(e.getMessage());
		}
	}

	private void tryPersistProfile(Profile profile) {
		try {
			persistProfile(profile);
		} catch (Exception e) {
			logException(":: tryPersistProfile ::", e);
		}
	}

	private void persistProfile(Profile profile) throws Exception {
		// Categories and the current selection are handled before the other collections, and the
		// profile row is written last.
		tryPersistCategories(profile);
		tryPersistSubscriptionTypes(profile);
		tryPersistSpecialInterests(profile);
		tryPersistExternalLinks(profile);
		tryPersistTopicSettings(profile);
		
		DatabaseHelper.createOrUpdateProfile(profile);
	}

	private void tryPersistCategories(Profile profile) {
		// Reading the list is outside the callable's try block, so an exception here reaches
		// tryPersistProfile and skips all later steps.
		List<Category> categories = profile.getCategoriesFromJson();
		tryPersistCategories(categories);
		handlePersistCurrentCategorySelection(profile);
	}

	private void tryPersistCategories(List<Category> categories) {
		try {
			new PersistCategoriesCallable(categories).call();
		} catch (Exception e) {
			logException(":: tryPersistCategories ::", e);
		}
	}

	private void handlePersistCurrentCategorySelection(Profile profile) {
		// An id of 0 is treated as having no current selection.
		long currentCategorySelectionId = PreferencesHelper
				.getCurrentCategorySelectionId();

		// Deletes every other selection, so with a stored id of 5 only selection 5 survives and
		// nothing new is created.
		DatabaseHelper
				.deleteAllCategorySelectionsExcept(currentCategorySelectionId);

		if (currentCategorySelectionId == 0) {
			// A missing covers link is logged in getCoversUrl and the selection is still created,
			// with an empty link.
			CategorySelection categorySelection = CategorySelection.create(getCoversUrl(profile));

			DatabaseHelper
					.createOrUpdateCategorySelection(categorySelection);

			// Storing this id makes the next profile response keep this selection instead of
			// creating another.
			PreferencesHelper.setCurrentCategorySelectionId(categorySelection.getId());
		}
	}

	private String getCoversUrl(Profile profile) {
		String coversUrl;
		try {
			coversUrl = profile.getCoversUrl();
		} catch (LinkNotInJsonException e) {
			logException(":: getCoversUrl ::", e);
			coversUrl = "";
		}

		return coversUrl;
	}

	private void tryPersistSubscriptionTypes(Profile profile) {
		try {
			new PersistSubscriptionTypesCallable(
					profile.getSubscriptionTypesFromJson()).call();
		} catch (Exception e) {
			// Only the message is logged here, without the stack trace that tryPersistCategories
			// logs.
			logException(":: tryPersistSubscriptionTypes :: " + e.getMessage());
		}
	}

	private void tryPersistSpecialInterests(Profile profile) {
		try {
			new PersistSpecialInterestsCallable(
					profile.getSpecialInterestsFromJson()).call();
		} catch (Exception e) {
			logException(":: tryPersistSpecialInterests :: " + e.getMessage());
		}
	}

	private void tryPersistExternalLinks(Profile profile) {
		try {
			new PersistExternalLinksCallable(
					profile.getExternalLinksFromJson()).call();
		} catch (Exception e) {
			logException(":: tryPersistExternalLinks :: " + e.getMessage());
		}
	}

	private void tryPersistTopicSettings(Profile profile) {
		try {
			persistTopicSettings(profile);
		} catch (DataNotInJsonException e) {
			logException(":: tryPersistTopicSettings :: " + e.getMessage());
		}
	}

	private void persistTopicSettings(Profile profile) throws DataNotInJsonException {
		TopicSettings topicSettings = profile.getTopicSettings();
		// The topics-per-page setting is written before the topic settings object that contains
		// it.
		DatabaseHelper.createOrUpdateTopicsPerPageSetting(topicSettings.getTopicsPerPageSetting());
		DatabaseHelper.createOrUpdateTopicSettings(topicSettings);
	}
}
