/*
 * Brings the stored subscription types in line with the given list. Each type is written, its
 * category ids are updated through DatabaseHelper, and its id is noted. Afterwards every stored
 * type whose id was not noted is deleted together with its category id rows, so an empty list
 * removes all types and their category ids.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores the subscription types of the profile with their category ids; types the profile no
 * longer has are deleted.
 */
public class PersistSubscriptionTypesCallable implements Callable<Void> {

    private List<SubscriptionType> mSubscriptionTypes;

    public PersistSubscriptionTypesCallable(List<SubscriptionType> subscriptionTypes) {
        mSubscriptionTypes = subscriptionTypes;
    }

    @Override
    public Void call() throws Exception {
        RuntimeExceptionDao<SubscriptionType, Integer> subscriptionTypesDao =
                DatabaseAdapter.getInstance().getSubscriptionTypesDao();
        Set<Long> subscriptionTypeIds = new HashSet<>();
        for (SubscriptionType subscriptionType : mSubscriptionTypes) {
            subscriptionTypesDao.createOrUpdate(subscriptionType);
            // Runs once per type, after the type's row has been written.
            DatabaseHelper.updateCategoryIdsOfSubscriptionType(subscriptionType);
            subscriptionTypeIds.add(subscriptionType.mId);
        }
        deleteRemovedSubscriptionTypes(subscriptionTypesDao, subscriptionTypeIds);
        return null;
    }

    private void deleteRemovedSubscriptionTypes(RuntimeExceptionDao<SubscriptionType, Integer> subscriptionTypesDao,
                                                Set<Long> subscriptionTypeIds) {
        for (SubscriptionType subscriptionType : subscriptionTypesDao.queryForAll()) {
            if (!subscriptionTypeIds.contains(subscriptionType.mId)) {
                // The category id rows go first, so none is left pointing at a deleted type.
                deleteCategoryIdsOfSubscriptionType(subscriptionType);
                subscriptionTypesDao.delete(subscriptionType);
            }
        }
    }

    private void deleteCategoryIdsOfSubscriptionType(SubscriptionType subscriptionType) {
        RuntimeExceptionDao<CategoryId, Integer> categoryIdsDao = DatabaseAdapter.getInstance().getCategoryIdsDao();
        // Deletes every category id row whose subscription type column equals the type's id; when
        // no row matches, nothing is deleted.
        categoryIdsDao.delete(categoryIdsDao.queryForEq(CategoryId.DB_COLUMN_SUBSCRIPTION_TYPE_ID, subscriptionType.mId));
    }
}
