/*
 * Writes one page of covers for a category selection in two steps that call keeps in order. First
 * it deletes every relation row between the selection's categories and the covers the database
 * lists for the selection. Then each given cover takes over its stored local fields, is written,
 * has its shop written or removed, and is linked to each category of the selection. Both steps
 * find relation rows through queryCategoryCoverRelations, which matches on category id and edition
 * id. PersistNextCoversCallable reuses persistCovers but skips the unlinking.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.ShopNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stores the first page of covers of a category selection: the covers the selection held before
 * lose their link to its categories, then the page's covers (with their shops) are stored and
 * linked to the selection's categories. A cover keeps what the app noted about it (new flag,
 * edition JSON URL, last opened date).
 */
public class PersistCoversCallable implements Callable<Void> {

    private static final String LOG_TAG = PersistCoversCallable.class.getSimpleName();

    /**
     * The covers of the page, written in list order; every one of them is linked to each category
     * held by mCategorySelection.
     */
    private List<Cover> mCovers;
    private CategorySelection mCategorySelection;

    public PersistCoversCallable(List<Cover> covers, CategorySelection categorySelection) {
        mCovers = covers;
        mCategorySelection = categorySelection;
    }

    @Override
    public Void call() throws Exception {
        // Unlinking must come first. A cover that is both among the previous covers and on this
        // page would otherwise keep its existing link in linkCoverToCategory and then lose it
        // here.
        unlinkPreviousCoversOfCategorySelection();
        persistCovers();
        return null;
    }

    private void unlinkPreviousCoversOfCategorySelection() {
        List<Cover> previousCovers = DatabaseHelper.getCoversOfCategorySelection(mCategorySelection);
        // Links of these covers to categories outside the selection stay; with 3 previous covers
        // and 2 categories this runs 6 queries and 6 deletes.
        for (Cover cover : previousCovers) {
            for (Category category : mCategorySelection.mCategories) {
                getCategoryCoverRelationsDao().delete(queryCategoryCoverRelations(category, cover));
            }
        }
    }

    protected void persistCovers() {
        for (Cover cover : mCovers) {
            persistCover(cover);
        }
    }

    private void persistCover(Cover cover) {
        // Must run before the write, or the stored new flag, edition JSON URL and last opened date
        // would be replaced by the incoming cover's values.
        takeLocalStateOfStoredCover(cover);
        DatabaseHelper.createOrUpdateCover(cover);
        persistShopOfCover(cover);
        for (Category category : mCategorySelection.mCategories) {
            linkCoverToCategory(cover, category);
        }
    }

    private void takeLocalStateOfStoredCover(Cover cover) {
        try {
            Cover storedCover = DatabaseHelper.getCover(cover.mEditionId);
            cover.mIsNew = storedCover.mIsNew;
            cover.mEditionJsonUrl = storedCover.mEditionJsonUrl;
            cover.mLastOpenedDate = storedCover.mLastOpenedDate;
        } catch (CoverNotFoundException e) {
            // a cover the kiosk has not shown before
            cover.mIsNew = true;
        }
    }

    private void persistShopOfCover(Cover cover) {
        try {
            Shop shop = cover.getShop();
            // The shop row is keyed by the cover's edition id, which is set here before the write.
            shop.mEditionId = cover.mEditionId;
            DatabaseHelper.createOrUpdateShop(shop);
        } catch (DataNotInJsonException e) {
            // A cover whose JSON has no shop drops any shop stored for it.
            tryDeleteShopOfCover(cover);
        }
    }

    private void tryDeleteShopOfCover(Cover cover) {
        try {
            DatabaseHelper.deleteShopOfCover(cover);
        } catch (ShopNotFoundException e) {
            Log.d(LOG_TAG, ":: tryDeleteShopOfCover :: no shop of cover " + cover.mEditionId);
        }
    }

    private void linkCoverToCategory(Cover cover, Category category) {
        // Skips pairs that already exist, so linking the same cover again, for instance from a
        // later page, adds no duplicate row.
        if (queryCategoryCoverRelations(category, cover).isEmpty()) {
            DatabaseHelper.createOrUpdateCategoryCoverRelation(new CategoryCoverRelation(category, cover));
        }
    }

    private List<CategoryCoverRelation> queryCategoryCoverRelations(Category category, Cover cover) {
        Map<String, Object> fieldValues = new HashMap<>();
        fieldValues.put(CategoryCoverRelation.DB_COLUMN_CATEGORY_ID, category.mId);
        fieldValues.put(CategoryCoverRelation.DB_COLUMN_COVER_ID, cover.mEditionId);
        return getCategoryCoverRelationsDao().queryForFieldValuesArgs(fieldValues);
    }

    private RuntimeExceptionDao<CategoryCoverRelation, Integer> getCategoryCoverRelationsDao() {
        return DatabaseAdapter.getInstance().getCategoryCoverRelationsDao();
    }
}
