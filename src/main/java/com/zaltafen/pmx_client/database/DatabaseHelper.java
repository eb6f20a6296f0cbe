/*
 * Wraps the app's local ORMLite store in static, stateless methods for profiles, categories,
 * covers, editions, pages, bookmarks, widgets, promotions, category selections, topics, shops and
 * settings. Each method fetches a DAO from the DatabaseAdapter singleton and builds a query or a
 * write. It then returns the rows, throws a NotFound exception for a missing single row, or logs
 * and returns an empty list when a list query fails. Several lookups join through relation tables
 * with IN subqueries, and some results are then filtered against files on disk through FileHelper
 * or the DownloadManager. The current category selection, whose id comes from PreferencesHelper,
 * supplies the date filter and categories that decide which covers a selection shows.
 */
package com.zaltafen.pmx_client.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategorySelectionNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.ShopNotFoundException;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.exceptions.TopicNotFoundException;
import com.zaltafen.pmx_client.exceptions.TopicSettingsNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.CategoryCategorySelectionRelation;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.profile.TopicsPerPageSetting;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All methods are static and fetch their DAO anew from DatabaseAdapter.getInstance(), so no state
 * is held here between calls. Lookups by id narrow the long argument to int with a cast, so an id
 * beyond the int range wraps to a different key. Public get... wrappers usually catch the
 * exception of a private query... method and return an empty list, while single-row getters throw
 * a NotFound exception instead of returning null.
 */
public class DatabaseHelper {

    /**
     * Log messages are tagged with the simple name of DatabaseAdapter, not of this class.
     */
    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    // ====================
    // Profile
    // ====================

    public static void createOrUpdateProfile(Profile profile) {
        // createOrUpdate inserts the profile when no row has its id and otherwise overwrites every
        // column of that row.
        DatabaseAdapter.getInstance().getProfileDao().createOrUpdate(profile);
    }

    // ====================
    // Category
    // ====================

    public static Category getCategory(long categoryId) throws CategoryNotFoundException {
        // queryForId yields null for an unknown id; that null is turned into
        // CategoryNotFoundException so callers never receive a null category.
        Category category =  DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);
        if (category == null) {
            throw new CategoryNotFoundException(categoryId);
        }
        return category;
    }

    /**
     * Find the category and all its parents and return order from parents to children
     * @param categoryId category to start searching from
     * @return List of categories starting from parent to child
     */
    public static List<Category> getCategoryAndParents(long categoryId) {
        List<Category> parentCategories = new ArrayList<>();
        Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);
        // An unknown start id gives an empty list rather than an exception. Otherwise ancestors
        // are added before descendants: for C with parent B, and B with parent A whose parent id
        // matches no row, the result is [A, B, C].
        if (category != null) {
            addParentCategories(category, parentCategories);
        }
        return parentCategories;
    }

    /**
     * Recurses up the mParentId chain before adding parentCategory, so the topmost ancestor ends
     * up first in the list. The chain ends where getCategory throws for a parent id with no row;
     * that exception is caught and the current category is added as the top. The return value
     * passes up whether the recursion beneath finished by that path.
     */
    private static boolean addParentCategories(Category parentCategory, List<Category> parentCategories) {
        boolean allParentsExist = true;
        try {
            Category parentsParent = getCategory(parentCategory.mParentId);
            if (DatabaseHelper.addParentCategories(parentsParent, parentCategories)) {
                parentCategories.add(parentCategory);
            } else {
                allParentsExist = false;
            }
        } catch (Exception e) {
            // CategoryNotFoundException from a parent id with no row lands here and marks
            // parentCategory as the top of the chain; any other exception is treated the same way.
            parentCategories.add(parentCategory);
        }
        return allParentsExist;
    }

    public static List<Category> getCategories() {
        try {
            return queryCategories();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getCategories ::" + e, e);
            return new ArrayList<Category>();
        }
    }

    private static List<Category> queryCategories() throws SQLException {
        QueryBuilder<Category, Integer> categoryQB = DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();
        // Ascending weight sets the order of the returned categories; rows with equal weight come
        // back in no defined order.
        categoryQB.orderBy("weight", true);
        return categoryQB.query();
    }

    public static long getCategoriesCount() {
        return DatabaseAdapter.getInstance().getCategoriesDao().countOf();
    }

    public static boolean isCategoryInDatabase(long categoryId) {
        Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);
        return category != null;
    }

    public static void createOrUpdateCategory(Category category) {
        RuntimeExceptionDao<Category, Integer> categoriesDao =
                DatabaseAdapter.getInstance().getCategoriesDao();
        // The stored row is read first so that an update can keep mAreCoversInitialized from the
        // database. The incoming object's own value for that flag is replaced, so refreshing a
        // category's other fields never resets it. A new category is created with whatever flag it
        // carries.
        Category categoryFromDb = categoriesDao.queryForId((int) category.mId);
        if (categoryFromDb == null) {
            categoriesDao.create(category);
        } else {
            category.mAreCoversInitialized = categoryFromDb.mAreCoversInitialized;
            categoriesDao.update(category);
        }
    }

    public static void updateCategory(Category category) {
        DatabaseAdapter.getInstance().getCategoriesDao().update(category);
    }

    // ====================
    // SubscriptionType
    // ====================

    public static SubscriptionType getSubscriptionType(long subscriptionTypeId) throws SubscriptionTypeNotFoundException {
        SubscriptionType subscriptionType =
                DatabaseAdapter.getInstance().getSubscriptionTypesDao().queryForId((int) subscriptionTypeId);
        if (subscriptionType == null) {
            throw new SubscriptionTypeNotFoundException(subscriptionTypeId);
        }
        return subscriptionType;
    }

    public static List<SubscriptionType> getSubscriptionTypes() {
        return DatabaseAdapter.getInstance().getSubscriptionTypesDao().queryForAll();
    }

    /**
     * updates the CategoryIds, which are a DB relationship of the given SubscriptionType
     */
    public static void updateCategoryIdsOfSubscriptionType(SubscriptionType subscriptionType) {
        RuntimeExceptionDao<CategoryId, Integer> categoryIdsDao =
                DatabaseAdapter.getInstance().getCategoryIdsDao();
        // Relation rows are replaced wholesale: every stored CategoryId row of this subscription
        // type is deleted, then one row is created per id from getCategoryIds(). Without the
        // delete, ids removed from the type would stay linked to it.
        List<CategoryId> categoryIdsFromDb = getCategoryIdsOfSubscriptionType(subscriptionType.mId);
        categoryIdsDao.delete(categoryIdsFromDb);
        for (long categoryId : subscriptionType.getCategoryIds()) {
            categoryIdsDao.create(new CategoryId(categoryId, subscriptionType));
        }
    }

    private static List<CategoryId> getCategoryIdsOfSubscriptionType(long subscriptionTypeId) {
        // Matches on the foreign-key column subscription_type_id, so only rows linked to that type
        // are returned.
        return DatabaseAdapter.getInstance().getCategoryIdsDao().queryForEq("subscription_type_id", subscriptionTypeId);
    }

    // ====================
    // ExternalLink
    // ====================

    public static List<ExternalLink> getExternalLinks() {
        return DatabaseAdapter.getInstance().getExternalLinksDao().queryForAll();
    }

    public static boolean hasExternalLinks() {
        // A count above zero, not a full load, decides the answer.
        return DatabaseAdapter.getInstance().getExternalLinksDao().countOf() > 0;
    }

    // ====================
    // Subscriptions
    // ====================

    public static List<Subscription> getUserSubscriptions() {
        return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForAll();
    }

    public static List<Subscription> getUserSubscriptionsOfStoreType(int storeType) {
        return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForEq("store_type", storeType);
    }

    // ====================
    // Cover
    // ====================

    public static Cover getCover(long editionId) throws CoverNotFoundException {
        // Covers are keyed by edition id, which is why the parameter is an edition id.
        Cover cover = DatabaseAdapter.getInstance().getCoversDao().queryForId((int) editionId);
        if (cover == null) {
            throw new CoverNotFoundException(editionId);
        }
        return cover;
    }

    public static List<Cover> getCovers() {
        try {
            return queryCovers();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getCovers ::", e);
            return new ArrayList<Cover>();
        }
    }

    /**
     * ordering should be descending from latest published covers
     */
    public static List<Cover> queryCovers() throws SQLException {
        QueryBuilder<Cover, Integer> coverQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
        // Descending published_at puts the newest cover at index 0, which getLastCoverUrl relies
        // on.
        coverQB.orderBy("published_at", false);
        return coverQB.query();
    }

    public static List<Cover> getCoversWithImageOnDisk() {
        List<Cover> coversWithImage = new ArrayList<>();
        // Going through getCovers keeps the newest-first order and turns a failed query into an
        // empty result.
        List<Cover> covers = DatabaseHelper.getCovers();
        for (Cover cover : covers) {
            tryAddCoverWithImage(coversWithImage, cover);
        }
        return coversWithImage;
    }

    private static void tryAddCoverWithImage(List<Cover> coversWithImage, Cover cover) {
        try {
            addCoverWithImage(coversWithImage, cover);
        } catch (FileNameExtractionException e) {
            Log.w(LOG_TAG, ":: tryAddCoverWithImage ::" + e.getMessage());
        }
    }

    private static void addCoverWithImage(List<Cover> coversWithImage, Cover cover) throws FileNameExtractionException {
        // Only covers whose image file exists at getImagePath() are kept; FileHelper.isExisting
        // makes that decision.
        if (FileHelper.isExisting(cover.getImagePath())) {
            coversWithImage.add(cover);
        }
    }

    public static List<Cover> getCoversOfCategory(long categoryId) {
        try {
            return queryCoversOfCategory(categoryId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getCoversOfCategory ::", e);
            return new ArrayList<Cover>();
        }
    }

    private static List<Cover> queryCoversOfCategory(long categoryId) throws SQLException {
        QueryBuilder<Cover, Integer> coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
        // The relation query yields the cover_id values linked to the category, and covers whose
        // edition_id is among them are returned, newest first. For category 4 with relation rows
        // (4, 10) and (4, 12), covers 10 and 12 are returned with the later-published one first.
        QueryBuilder<CategoryCoverRelation, Integer> categoryCoverRelationQB = getCategoryCoverRelationQueryBuilderForCategory(categoryId);
        coversQB.where().in("edition_id", categoryCoverRelationQB);
        coversQB.orderBy("published_at", false);
        return coversQB.query();
    }

    private static QueryBuilder<CategoryCoverRelation, Integer> getCategoryCoverRelationQueryBuilderForCategory(long categoryId) throws SQLException {
        QueryBuilder<CategoryCoverRelation, Integer> categoryCoverRelationQB = DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().queryBuilder();
        // Selecting a single column lets this builder serve as the IN subquery in
        // queryCoversOfCategory.
        categoryCoverRelationQB.selectColumns("cover_id");
        categoryCoverRelationQB.where().eq("category_id", categoryId);
        return categoryCoverRelationQB;
    }

    public static boolean areCoversInDatabase() {
        try {
            // Any exception, not only a SQLException, makes the check report false after logging.
            return DatabaseAdapter.getInstance().getCoversDao().countOf() > 0;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: areCoversInDatabase ::", e);
            return false;
        }
    }

    public static boolean isEditionInDatabase(long editionId) {
        return DatabaseAdapter.getInstance().getEditionsDao().queryForId((int)editionId) != null;
    }

    public static void updateCoverNotNew(Cover cover) {
        // The row is written only when the flag actually flips from true to false, so covers
        // already marked as seen cost no database write.
        if (cover.mIsNew) {
            cover.mIsNew = false;
            DatabaseAdapter.getInstance().getCoversDao().update(cover);
        }
    }

    public static void updateCover(Cover cover) {
        DatabaseAdapter.getInstance().getCoversDao().update(cover);
    }

    public static void setCoverPurchased(Cover cover) {
        // The flag is set on the passed object before the update, so the caller's instance and the
        // stored row agree afterwards.
        cover.mIsPurchased = true;
        DatabaseAdapter.getInstance().getCoversDao().update(cover);
    }

    public static List<Cover> getPurchasedCovers() {
        return DatabaseAdapter.getInstance().getCoversDao().queryForEq("is_purchased", true);
    }

    public static List<Cover> getDownloadedCovers() {
        ArrayList<Cover> covers = new ArrayList<>();

        // A set merges edition ids that are both on disk and still downloading, so each cover
        // appears at most once. The iteration order of the HashSet, and so the order of the
        // result, is unspecified.
        HashSet<Long> editionIds = new HashSet<>();
        editionIds.addAll(FileHelper.getDownloadedEditionIds());
        editionIds.addAll(DownloadManager.getInstance().getDownloadingEditionIds());

        for (long editionId : editionIds) {
            tryAddCover(covers, editionId);
        }

        return covers;
    }

    private static void tryAddCover(ArrayList<Cover> covers, long editionId) {
        try {
            Cover cover = getCover(editionId);
            covers.add(cover);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryAddCover ::" + e, e);
        }
    }

    /**
     * looks through specified categorySelection and returns all downloaded covers from the list
     */
    public static List<Cover> getDownloadedCoversOfCategorySelection(CategorySelection categorySelection) {
        List<Cover> covers = new ArrayList<>();
        List<Cover> coversOfCategory = getCoversOfCategorySelection(categorySelection);
        List<Long> editionIds = FileHelper.getDownloadedEditionIds();
        // The outer loop runs over downloaded ids, so the result follows the order of
        // FileHelper.getDownloadedEditionIds(), not the publish order of the selection's covers.
        // Covers of the selection that are not on disk are left out.
        for (long editionId : editionIds) {
            for (Cover cover : coversOfCategory) {
                if (cover.mEditionId == editionId) {
                    covers.add(cover);
                }
            }
        }
        return covers;
    }

    public static int getDownloadedCoversCount() {
        // Counts the edition ids on disk straight from FileHelper; an id is counted whether or not
        // a cover row exists for it.
        return FileHelper.getDownloadedEditionIds().size();
    }

    /**
     * returns the image url of the latest published cover
     */
    public static String getLastCoverUrl() throws CoverNotFoundException {
        List<Cover> covers = getCovers();
        // getCovers returns an empty list both when no covers exist and when the query fails;
        // either way CoverNotFoundException is thrown.
        if (covers.size() > 0) {
            return covers.get(0).mImageUrl;
        } else {
            throw new CoverNotFoundException();
        }
    }

    // ====================
    // SpecialInterest
    // ====================

    public static List<SpecialInterest> getSpecialInterests() {
        try {
            return querySpecialInterests();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getSpecialInterests ::", e);
            return new ArrayList<SpecialInterest>();
        }
    }

    private static List<SpecialInterest> querySpecialInterests() throws SQLException {
        QueryBuilder<SpecialInterest, Integer> specialInterestsQB = DatabaseAdapter.getInstance().getSpecialInterestsDao().queryBuilder();
        // Special interests are returned in ascending position order.
        specialInterestsQB.orderBy("position", true);
        return specialInterestsQB.query();
    }

    // ====================
    // Edition
    // ====================

    public static Edition getEdition(long editionId) throws EditionNotFoundException {
        Edition edition = DatabaseAdapter.getInstance().getEditionsDao().queryForId((int)editionId);
        if (edition == null) {
            throw new EditionNotFoundException(editionId);
        }
        return edition;
    }

    public static void createOrUpdateEditionWithCurrentPage(Edition edition) {
        RuntimeExceptionDao<Edition, Integer> editionsDao =
                DatabaseAdapter.getInstance().getEditionsDao();
        Edition editionFromDb = editionsDao.queryForId((int) edition.mId);
        if (editionFromDb == null) {
            editionsDao.create(edition);
        } else {
            // For an existing edition, the current page stored in the database is copied onto the
            // incoming object before the update, so re-saving an edition keeps the stored reading
            // position. Without this the update would write whatever current page the new object
            // carries.
            trySetCurrentPageToEdition(edition, editionFromDb);
            editionsDao.update(edition);
        }
    }

    private static void trySetCurrentPageToEdition(Edition edition, Edition editionFromDb) {
        try {
            edition.setCurrentPage(editionFromDb.getCurrentPage());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
        }
    }

    public static int getLastSelectedPageIndex(long editionId, int defaultPageIdx) {
        RuntimeExceptionDao<Edition, Integer> editionsDao =
                DatabaseAdapter.getInstance().getEditionsDao();
        Edition edition = editionsDao.queryForId((int) editionId);
        if (edition != null) {
            // An unknown edition yields defaultPageIdx. When the stored current page is a payment
            // page, Integer.MAX_VALUE is returned in place of an index. Otherwise
            // Edition.getCurrentPageIndex decides, with defaultPageIdx passed along.
            if (edition.isCurPagePayment()) {
                return Integer.MAX_VALUE;
            } else {
                return edition.getCurrentPageIndex(defaultPageIdx);
            }
        } else {
            return defaultPageIdx;
        }
    }

    public static void setLastSelectedPageIndex(long editionId, int pageIndex) {
        RuntimeExceptionDao<Edition, Integer> editionsDao =
                DatabaseAdapter.getInstance().getEditionsDao();
        Edition edition = editionsDao.queryForId((int) editionId);
        // An edition that is not stored is left alone; no row is created for it.
        if (edition != null) {
            edition.setCurrentPage(pageIndex);
            editionsDao.update(edition);
        }
    }

    // ====================
    // Page
    // ====================

    public static Page getPage(long pageId) throws PageNotFoundException {
        Page page = DatabaseAdapter.getInstance().getPagesDao().queryForId((int) pageId);
        if (page == null) {
            throw new PageNotFoundException(pageId);
        }
        return page;
    }

    public static List<Page> getPagesOfEdition(long editionId) {
        try {
            return queryPagesOfEdition(editionId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
            return new ArrayList<Page>();
        }
    }

    private static List<Page> queryPagesOfEdition(long editionId) throws SQLException {
        QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        pagesQB.where().eq("edition_id", editionId);
        // Pages of the edition come back in ascending position order; a failing query turns into
        // an empty list in getPagesOfEdition.
        pagesQB.orderBy("position", true);
        return pagesQB.query();
    }

    public static long getPagesCountOfEdition(long editionId) {
        try {
            return queryPagesCountOfEdition(editionId);
        } catch (SQLException e) {
            return 0;
        }
    }

    private static long queryPagesCountOfEdition(long editionId) throws SQLException {
        QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        pagesQB.where().eq("edition_id", editionId);
        return pagesQB.countOf();
    }

    public static long getEditionIdOfPage(long pageId) throws EditionNotFoundException {
        try {
            // The page id is concatenated into raw SQL, and queryRawValue reads the single long
            // value it returns. Any exception from that call becomes EditionNotFoundException,
            // dropping the cause.
            return DatabaseAdapter.getInstance().getPagesDao()
                    .queryRawValue("SELECT edition_id FROM pages WHERE id = " + pageId);
        } catch (Exception e) {
            throw new EditionNotFoundException();
        }
    }

    // ====================
    // Bookmark
    // ====================

    public static List<Bookmark> getBookmarks() {
        try {
            return queryBookmarks();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
            return new ArrayList<Bookmark>();
        }
    }

    public static List<Bookmark> queryBookmarks() throws SQLException {
        QueryBuilder<Bookmark, Integer> bookmarksQB = DatabaseAdapter.getInstance().getBookmarksDao().queryBuilder();
        // Ordering by edition_id groups bookmarks of one edition together; order within one
        // edition is not defined.
        bookmarksQB.orderBy("edition_id", true);
        return bookmarksQB.query();
    }

    public static long getBookmarksCount() {
        return DatabaseAdapter.getInstance().getBookmarksDao().countOf();
    }

    public static List<Bookmark> getBookmarksOfEdition(long editionId) {
        return DatabaseAdapter.getInstance().getBookmarksDao().queryForEq("edition_id", editionId);
    }

    public static Bookmark createBookmark(Page page) throws EditionNotFoundException {
        // The edition must exist: getEdition throws EditionNotFoundException before any bookmark
        // row is created.
        Edition edition = getEdition(page.getEditionId());
        Bookmark bookmark = new Bookmark(edition, page);
        DatabaseAdapter.getInstance().getBookmarksDao().create(bookmark);
        return bookmark;
    }

    public static boolean isPageBookmarked(Page page) {
        try {
            // Any exception, including BookmarkNotFoundException and EditionNotFoundException,
            // counts as not bookmarked.
            return DatabaseHelper.queryBookmarkOfPage(page) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static Bookmark queryBookmarkOfPage(Page page) throws BookmarkNotFoundException, EditionNotFoundException {
        // Matches on both edition_id and page_id. With several matching rows the first returned is
        // used; with none, BookmarkNotFoundException is thrown, which isPageBookmarked reads as
        // the not-bookmarked signal.
        Map<String, Object> keyValueMap = new HashMap<>();
        keyValueMap.put("edition_id", page.getEditionId());
        keyValueMap.put("page_id", page.mId);
        List<Bookmark> bookmarks = DatabaseAdapter.getInstance().getBookmarksDao().queryForFieldValues(keyValueMap);
        if (bookmarks.size() == 0) {
            throw new BookmarkNotFoundException(page);
        } else {
            return bookmarks.get(0);
        }
    }

    public static void deleteBookmark(Bookmark bookmark) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        // The row is deleted before deleteResource runs, so if removing the resource throws, the
        // bookmark is already gone from the table.
        DatabaseAdapter.getInstance().getBookmarksDao().delete(bookmark);
        bookmark.deleteResource();
    }

    public static void deleteBookmark(Page page) throws BookmarkNotFoundException, EditionNotFoundException, PageNotFoundException {
        // The page is resolved to its stored bookmark first; a page without one throws
        // BookmarkNotFoundException and nothing is deleted.
        Bookmark bookmark = queryBookmarkOfPage(page);
        deleteBookmark(bookmark);
    }

    public static long getPageIdOfBookmark(long bookmarkId) throws BookmarkNotFoundException {
        try {
            // Any exception from the raw query, including a failed lookup, is turned into
            // BookmarkNotFoundException.
            return DatabaseAdapter.getInstance().getBookmarksDao()
                    .queryRawValue("SELECT page_id FROM bookmarks WHERE id = " + bookmarkId);
        } catch (Exception e) {
            throw new BookmarkNotFoundException();
        }
    }

    public static void deleteBookmarks(long editionId) {
        RuntimeExceptionDao<Bookmark, Integer> bookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
        List<Bookmark> bookmarks = bookmarksDao.queryForEq("edition_id", editionId);
        // Only rows are removed here; deleteResource is not called for these bookmarks, as it is
        // in deleteBookmark.
        bookmarksDao.delete(bookmarks);
    }

    public static void deleteAllBookmarks() throws SQLException {
        // clearTable empties the whole bookmarks table through the DAO's connection source;
        // bookmark resources are not touched.
        TableUtils.clearTable(DatabaseAdapter.getInstance().getBookmarksDao().getConnectionSource(), Bookmark.class);
    }

    // ====================
    // Products
    // ====================

    public static Set<String> getAllAmazonProductIds() {
        Set<String> productIdSet = new HashSet<>();
        // Ids from covers and from subscription types go into one set, so an id used by both
        // appears once. Null and empty ids are dropped by the helpers below.
        productIdSet.addAll(getAmazonProductIdsOfCovers());
        productIdSet.addAll(getAmazonProductIdsOfSubscriptionTypes());
        return productIdSet;
    }

    private static Set<String> getAmazonProductIdsOfCovers() {
        Set<String> productIdSet = new HashSet<>();
        List<Cover> covers = getCovers();
        for (Cover cover : covers) {
            // TextUtils.isEmpty is true for both null and an empty string, so neither enters the
            // set.
            if (!TextUtils.isEmpty(cover.mAmazonProductId)) {
                productIdSet.add(cover.mAmazonProductId);
            }
        }
        return productIdSet;
    }

    private static Set<String> getAmazonProductIdsOfSubscriptionTypes() {
        Set<String> productIdSet = new HashSet<>();
        List<SubscriptionType> subscriptionTypes = getSubscriptionTypes();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (!TextUtils.isEmpty(subscriptionType.mAmazonProductId)) {
                productIdSet.add(subscriptionType.mAmazonProductId);
            }
        }
        return productIdSet;
    }

    // ====================
    // Widgets
    // ====================

    public static Widget getWidget(long widgetId) throws WidgetNotFoundException {
        Widget widget = DatabaseAdapter.getInstance().getWidgetsDao().queryForId((int) widgetId);
        if (widget == null) {
            throw new WidgetNotFoundException(widgetId);
        }
        return widget;
    }

    public static List<Widget> getAllWidgetsOfPage(long pageId) {
        return DatabaseAdapter.getInstance().getWidgetsDao().queryForEq("page_id", pageId);
    }

    public static List<HotzoneView> getHotzoneViewsOfPage(long pageId) {
        try {
            return queryHotzoneViewsOfPage(pageId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getHotzoneViewsOfPage ::" + e, e);
            return new ArrayList<HotzoneView>();
        }
    }

    private static List<HotzoneView> queryHotzoneViewsOfPage(long pageId) throws SQLException {
        QueryBuilder<WidgetControl, Integer> widgetControlsQB =
                DatabaseAdapter.getInstance().getWidgetControlsDao().queryBuilder();
        QueryBuilder<Widget, Integer> widgetsQB = DatabaseHelper.getWidgetQueryBuilderForPage(pageId);
        // Controls are chosen with an IN subquery over the ids of the page's widgets whose type is
        // in the whitelist of getWidgetQueryBuilderForPage.
        widgetControlsQB.where().in("widget_id", widgetsQB);
        // The control query must run here, before widgetsQB is changed below, because the subquery
        // is rendered from the builder's state at the moment query() runs.
        List<WidgetControl> widgetControls = widgetControlsQB.query();

        // get video hotzones: need to query again to get more widget attributes
        Where<Widget, Integer> widgetsWhere = widgetsQB.where();
        List<HotzoneView> hotzones = DatabaseHelper.getHotzoneViewsFromControls(widgetControls);
        // widgetsWhere came from a fresh where() call, which gave the builder a new clause in
        // place of the type list. selectColumns adds to the id already selected, so the second
        // query reads id, type, size and position of the page's video widgets.
        widgetsQB.selectColumns("type", "height", "width", "x", "y");
        widgetsWhere.and(widgetsWhere.eq("type", "video"),
                widgetsWhere.eq("page_id", pageId));

        // Video widgets contribute in two ways: through their controls above, since video is on
        // the whitelist, and as video hotzones built from the widget rows here.
        hotzones.addAll(getVideoHotzoneViews(widgetsQB.query()));

        // sort hotzones
        return sortHotzoneViewsByType(hotzones);
    }

    /**
     * Only the id column is selected so the builder can serve as an IN subquery. The or-list acts
     * as a whitelist: widgets of a type not listed are left out of both hotzones and icon
     * controls.
     */
    private static QueryBuilder<Widget, Integer> getWidgetQueryBuilderForPage(long pageId) throws SQLException {
        QueryBuilder<Widget, Integer> widgetsQB =
                DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        widgetsQB.selectColumns("id");
        Where<Widget, Integer> where = widgetsQB.where();
        where.and(where.eq("page_id", pageId),
                where.or(where.eq("type", "audio"),
                        where.eq("type", "classic"),
                        where.eq("type", "image_clipping"),
                        where.eq("type", "email"),
                        where.eq("type", "facebook"),
                        where.eq("type", "gallery"),
                        where.eq("type", "game"),
                        where.eq("type", "image"),
                        where.eq("type", "maps"),
                        where.eq("type", "page"),
                        where.eq("type", "text"),
                        where.eq("type", "twitter"),
                        where.eq("type", "url_extern"),
                        where.eq("type", "url_intern"),
                        where.eq("type", "video"),
                        where.eq("type", "deeplink"),
                        where.eq("type", "youtube")
                )
        );

        return widgetsQB;
    }

    private static List<HotzoneView> getHotzoneViewsFromControls(List<WidgetControl> widgetControls) {
        List<HotzoneView> hotzones = new ArrayList<>();
        for (WidgetControl widgetControl : widgetControls) {
            tryAddHotzoneViewToHotzones(hotzones, widgetControl);
        }
        return hotzones;
    }

    private static void tryAddHotzoneViewToHotzones(List<HotzoneView> hotzones, WidgetControl widgetControl) {
        try {
            hotzones.add(HotzoneView.createHotzoneView(widgetControl));
        } catch (WidgetNotFoundException e) {
            Log.e(LOG_TAG, ":: tryAddHotzoneViewToHotzones ::", e);
        }
    }

    private static List<HotzoneView> getVideoHotzoneViews(List<Widget> videoWidgets) {
        ArrayList<HotzoneView> hotzones = new ArrayList<>();
        for (Widget widget : videoWidgets) {
            hotzones.add(HotzoneView.createVideoHotzoneView(widget));
        }
        return hotzones;
    }

    private static List<HotzoneView> sortHotzoneViewsByType(List<HotzoneView> hotzones) {
        // Sorts in place by descending type priority: compare(lhs with priority 1, rhs with
        // priority 3) returns 3 - 1 = 2, positive, so the priority-3 view sorts first.
        // Collections.sort is stable, so views of equal priority keep their earlier order, control
        // hotzones before video ones.
        Collections.sort(hotzones, new Comparator<HotzoneView>() {
            @Override
            public int compare(HotzoneView lhs, HotzoneView rhs) {
                return rhs.getTypePriority() - lhs.getTypePriority();

            }
        });
        return hotzones;
    }

    public static List<WidgetControl> getWidgetControlsWithIconOfPage(long pageId) {
        try {
            return queryWidgetControlsWithIconOfPage(pageId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: queryWidgetControlsWithIconOfPage ::" + e, e);
            return new ArrayList<WidgetControl>();
        }
    }

    private static List<WidgetControl> queryWidgetControlsWithIconOfPage(long pageId) throws SQLException {
        QueryBuilder<WidgetControl, Integer> widgetControlsQB =
                DatabaseAdapter.getInstance().getWidgetControlsDao().queryBuilder();
        QueryBuilder<Widget, Integer> widgetsQB = getWidgetQueryBuilderForPage(pageId);

        // Keeps controls of whitelisted widgets on the page whose icon is not the empty string;
        // under SQL rules a NULL icon also fails the not-equal test and is left out.
        Where<WidgetControl, Integer> where = widgetControlsQB.where();
        where.and(where.in("widget_id", widgetsQB),
                where.not().eq("icon", ""));

        return widgetControlsQB.query();
    }

    private static QueryBuilder<Page, Integer> createPagesQueryBuilderForEdition(long editionId) throws SQLException {
        QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        // Only page ids are selected, for use as an IN subquery over widgets.
        pagesQB.selectColumns("id");
        pagesQB.where().eq("edition_id", editionId);
        return pagesQB;
    }

    public static List<Widget> getImageWidgetsOfEdition(long editionId) {
        try {
            return queryImageWidgetsOfEdition(editionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getImageWidgetsOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    public static List<Widget> getImageWidgetsOnDiskOfEdition(long editionId) {
        try {
            List<Widget> imageWidgets = queryImageWidgetsOfEdition(editionId);
            return getImageWidgetsOnDisk(imageWidgets);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    private static List<Widget> queryImageWidgetsOfEdition(long editionId) throws SQLException {
        QueryBuilder<Widget, Integer> widgetsQB =
                DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        QueryBuilder<Page, Integer> pagesQB = DatabaseHelper.createPagesQueryBuilderForEdition(editionId);

        // Widgets are tied to the edition through page_id matched against the edition's page ids,
        // and only those of type image are kept.
        Where<Widget, Integer> where = widgetsQB.where();
        where.and(where.in("page_id", pagesQB),
                where.eq("type", "image"));

        return widgetsQB.query();
    }

    private static List<Widget> getImageWidgetsOnDisk(List<Widget> allImageWidgets) throws EditionNotFoundException, PageNotFoundException {
        List<Widget> imageWidgetsOnDisk = new ArrayList<>();
        for (Widget imageWidget : allImageWidgets) {
            // getFilePath can throw; the first failure aborts the whole scan and propagates,
            // rather than skipping that widget.
            if (FileHelper.isExisting(imageWidget.getFilePath())) {
                imageWidgetsOnDisk.add(imageWidget);
            }
        }
        return imageWidgetsOnDisk;
    }

    public static List<Widget> getImageWidgetOnDisk(long imageWidgetId) {
        List<Widget> list = new ArrayList<>();
        try {
            // Returns a list holding the one widget when its file exists, otherwise an empty list;
            // lookup and path failures are logged and also give an empty list.
            Widget imageWidget = getWidget(imageWidgetId);
            if (FileHelper.isExisting(imageWidget.getFilePath())) {
                list.add(imageWidget);
                return list;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
        }
        return new ArrayList<>();
    }

    // ====================
    // WidgetControl
    // ====================

    public static List<WidgetControl> getWidgetControlsOfWidget(long widgetId) {
        return DatabaseAdapter.getInstance().getWidgetControlsDao().queryForEq("widget_id", widgetId);
    }

    // ====================
    // Miscellaneous
    // ====================

    public static String getFirstPageUrlOfEdition(long editionId) throws FileNameExtractionException, EditionNotFoundException {
        // getPagesOfEdition orders pages by ascending position, so index 0 is the first page. An
        // edition with no pages, or a failed query, makes get(0) throw IndexOutOfBoundsException.
        return getPagesOfEdition(editionId).get(0).getDownloadUrl();
    }

    public static void deleteLastPages() {
        RuntimeExceptionDao<Edition, Integer> editionsDao =
                DatabaseAdapter.getInstance().getEditionsDao();
        List<Edition> editions = editionsDao.queryForAll();
        for (Edition edition : editions) {
            // Every stored edition's current page is set back to 0, with one update per edition.
            edition.setCurrentPage(0);
            editionsDao.update(edition);
        }
    }

    // ====================
    // Promotion
    // ====================

    public static List<PromotionElement> getPromotionElements() {
        try {
            return queryPromotionElements();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getPromotionElements ::", e);
            return new ArrayList<PromotionElement>();
        }
    }

    private static List<PromotionElement> queryPromotionElements() throws SQLException {
        QueryBuilder<PromotionElement, Integer> promotionElementQB =
                DatabaseAdapter.getInstance().getPromotionElementsDao().queryBuilder();
        Where<PromotionElement, Integer> where = promotionElementQB.where();
        Where<PromotionElement, Integer> whereForSharing =
                getWhereForPromotionElementTarget(where, "sharing", "sharing_enabled");
        Where<PromotionElement, Integer> whereForVoucher =
                getWhereForPromotionElementTarget(where, "vouchers", "voucher_enabled");
        Where<PromotionElement, Integer> whereForSigning =
                getWhereForPromotionElementTarget(where, "login", "sign_in_enabled");
        // The finished clause is (sharing AND voucher AND sign-in AND subscription) OR target IS
        // NULL. For each feature the helper yields either an always-true test or target <> key, so
        // a disabled feature removes only its own target. Subscriptions stay visible when either
        // of their two branding flags is on. Rows with a NULL target are kept through the final
        // OR, since target <> key is not true for NULL.
        Where<PromotionElement, Integer> whereForSubscription = where.or(
                getWhereForPromotionElementTarget(where, "subscriptions", "iap_subscription_purchase_enabled"),
                getWhereForPromotionElementTarget(where, "subscriptions", "active_subscription_view_enabled"));
        where.and(whereForSharing, whereForVoucher, whereForSigning, whereForSubscription).or().isNull("target");
        // Rows are ordered by position before the app store filter, which keeps that order.
        promotionElementQB.orderBy("position", true);
        return removePromotionElementWithNoValidAppStoreUrl(promotionElementQB.query());
    }

    // an enabled feature yields an always-true condition, a disabled one excludes its target
    private static Where<PromotionElement, Integer> getWhereForPromotionElementTarget(
            Where<PromotionElement, Integer> where, String targetKey, String branding) throws SQLException {
        return Branding.getBoolean(branding) ? where.not().eq("id", -1)
                : where.not().eq("target", targetKey);
    }

    private static List<PromotionElement> removePromotionElementWithNoValidAppStoreUrl(
            List<PromotionElement> promotionElements) {
        List<PromotionElement> filteredPromotionElements = new ArrayList<>();
        for (PromotionElement promotionElement : promotionElements) {
            // Elements whose action is GOTO_APPSTORE but whose store target is null or empty are
            // dropped; all other elements pass in their original order.
            if (promotionElement.getAction() == PromotionAction.GOTO_APPSTORE
                    && TextUtils.isEmpty(promotionElement.getGoToAppStoreTarget())) {
                continue;
            }
            filteredPromotionElements.add(promotionElement);
        }
        return filteredPromotionElements;
    }

    // ====================
    // create Assets
    // ====================

    public static void createOrUpdateCover(Cover cover) {
        DatabaseAdapter.getInstance().getCoversDao().createOrUpdate(cover);
    }

    // ====================
    // AutoDelete
    // ====================

    public static Cover getLeastRecentlyOpenedCover() throws CoverNotFoundException {
        List<Cover> covers = DatabaseHelper.getCoversOrderedByLastOpenedDate();
        for (Cover cover : covers) {
            // updateDownloadStatus refreshes each cover's download status before isDownloaded is
            // read. Covers come least recently opened first, so the first downloaded one is
            // returned; with none downloaded, CoverNotFoundException is thrown.
            cover.updateDownloadStatus();
            if(cover.isDownloaded()) {
                return cover;
            }
        }
        throw new CoverNotFoundException();
    }

    private static List<Cover> getCoversOrderedByLastOpenedDate() {
        try {
            return queryCoversOrderedByLastOpenedDate();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getCoversOrderedByLastOpenedDate ::", e);
            return new ArrayList<Cover>();
        }
    }

    private static List<Cover> queryCoversOrderedByLastOpenedDate() throws SQLException {
        QueryBuilder<Cover, Integer> coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
        // Ascending last_opened_date puts the least recently opened covers first, which both
        // auto-delete methods rely on.
        coversQB.orderBy("last_opened_date", true);
        return coversQB.query();
    }

    public static void updateCoverLastOpened(Cover cover) {
        // Stamps the current wall-clock time and writes the whole cover row.
        cover.mLastOpenedDate = new Date(System.currentTimeMillis());
        updateCover(cover);
    }

    public static List<Cover> getAllLeastRecentlyOpenedCoversOverLimit() {
        List<Cover> overLimitCovers = new ArrayList<>();
        List<Cover> downloadedCovers = new ArrayList<>();
        List<Cover> coversFromDb = DatabaseHelper.getCoversOrderedByLastOpenedDate();
        for (Cover coverFromDb : coversFromDb) {
            // Download status is refreshed per cover, and only downloaded covers count toward the
            // keep limit.
            coverFromDb.updateDownloadStatus();
            if(coverFromDb.isDownloaded()) {
                downloadedCovers.add(coverFromDb);
            }
        }

        // check all covers that are over limit
        int amountOverLimit = downloadedCovers.size() - PreferencesHelper.getAmountOfEditionsToKeep();
        // With 7 downloaded covers and 5 to keep, amountOverLimit is 2 and the two least recently
        // opened are returned. At or below the limit the value is zero or negative, and the loop
        // adds nothing.
        for (int i = 0; i < amountOverLimit; i++) {
            overLimitCovers.add(downloadedCovers.get(i));
        }
        return overLimitCovers;
    }

    // ====================
    // Categories of Covers
    // ====================

    public static List<Category> getCategoriesOfCover(long editionId) {
        try {
            return queryCategoriesOfCover(editionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getCategoriesOfCover ::", e);
            return new ArrayList<Category>();
        }
    }

    private static List<Category> queryCategoriesOfCover(long editionId) throws SQLException {
        QueryBuilder<CategoryCoverRelation, Integer> categoryCoverRelationQB =
                DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().queryBuilder();
        QueryBuilder<Category, Integer> categoriesQB =
                DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();

        // Relation rows whose cover_id equals editionId give category ids, and the categories with
        // those ids are returned; covers appear in the relation by their edition id.
        categoryCoverRelationQB.selectColumns("category_id");
        categoryCoverRelationQB.where().eq("cover_id", editionId);
        categoriesQB.where().in("id", categoryCoverRelationQB);

        return categoriesQB.query();
    }

    public static void createOrUpdateCategoryCoverRelation(CategoryCoverRelation categoryCoverRelation) {
        DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().createOrUpdate(categoryCoverRelation);
    }

    public static Date getEarliestPublishDate() throws SQLException {
        QueryBuilder<Profile, Integer> profilesQB = DatabaseAdapter.getInstance().getProfileDao().queryBuilder();
        // Only earliest_publish_date is selected, so the other fields of the loaded profile are
        // not filled from the row.
        profilesQB.selectColumns("earliest_publish_date");
        PreparedQuery<Profile> preparedQuery = profilesQB.prepare();
        // queryForFirst returns null when the profile table is empty.
        Profile profile = DatabaseAdapter.getInstance().getProfileDao().queryForFirst(preparedQuery);
        if (profile != null && profile.mEarliestPublishDate != null) {
            return profile.mEarliestPublishDate;
        } else {
            // A missing profile or date is reported as an SQLException so callers handle it with
            // database failures.
            throw new SQLException("earliest_publish_date is null");
        }
    }

    public static void deleteCategoryCoverRelation(Category category) throws SQLException {
        DeleteBuilder<CategoryCoverRelation, Integer> categoryCoverRelationDB =
                DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();
        // Deletes every relation row whose category_id matches the passed category.
        categoryCoverRelationDB.where().eq("category_id", category);
        categoryCoverRelationDB.delete();
    }

    public static void deleteCategoryCoverRelation(Cover cover) throws SQLException {
        DeleteBuilder<CategoryCoverRelation, Integer> categoryCoverRelationDB = DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();
        // Relation rows store the cover by its edition id, so cover.mEditionId is the key here.
        categoryCoverRelationDB.where().eq("cover_id", cover.mEditionId);
        categoryCoverRelationDB.delete();
    }

    // ====================
    // WidgetData
    // ====================

    public static void createOrUpdateSharedWidgetData(SharedWidgetData sharedData) {
        DatabaseAdapter.getInstance().getSharedWidgetDatasDao().createOrUpdate(sharedData);
    }

    public static void createOrUpdateSpecificWidgetData(SpecificWidgetData specificData) {
        DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().createOrUpdate(specificData);
    }

    public static void createOrUpdateWidgetDataHolder(WidgetDataHolder dataHolder) {
        DatabaseAdapter.getInstance().getWidgetDataHoldersDao().createOrUpdate(dataHolder);
    }

    public static void deleteSharedWidgetData(long widgetId) {
        // Shared data, specific data and holder rows are keyed by widget id, so each of these
        // deletes removes at most the one row with that id.
        DatabaseAdapter.getInstance().getSharedWidgetDatasDao().deleteById((int)widgetId);
    }

    public static void deleteSpecificWidgetData(long widgetId) {
        DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().deleteById((int)widgetId);
    }

    public static void deleteWidgetDataHolder(long widgetId) {
        DatabaseAdapter.getInstance().getWidgetDataHoldersDao().deleteById((int)widgetId);
    }

    // ====================
    // CategorySelection
    // ====================

    /**
     * get all covers that are in the categories of specified CategorySelection
     */
    public static List<Cover> getCoversOfCategorySelection(CategorySelection categorySelection) {
        List<Category> categories = categorySelection.mCategories;
        // With no categories in the selection, all covers within its date filter are returned
        // without category matching.
        if (categories.isEmpty()) {
            return getCovers(categorySelection);
        }

        List<Cover> coversOfCategories = new ArrayList<>();
        List<Cover> covers = getCovers(categorySelection);
        for (Cover cover : covers) {
            // Categories are queried once per cover, so the number of queries grows with the
            // number of covers.
            List<Category> categoriesOfCover = DatabaseHelper.getCategoriesOfCover(cover.mEditionId);
            if (coverContainsAllCategories(categories, categoriesOfCover)) {
                coversOfCategories.add(cover);
            }
        }

        return coversOfCategories;
    }

    private static List<Cover> getCovers(CategorySelection categorySelection) {
        try {
            return queryCovers(categorySelection);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getCovers ::", e);
            return new ArrayList<Cover>();
        }
    }

    private static List<Cover> queryCovers(CategorySelection categorySelection) throws SQLException, DateNotSetException {
        QueryBuilder<Cover, Integer> coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
        Where<Cover, Integer> where = coversQB.where();

        // The date clause is inclusive: published_at strictly between the two dates, or equal to
        // either one, which amounts to from <= published_at <= to. A cover published exactly on
        // the from date is kept by the first eq clause. DateNotSetException from the date getters
        // is caught in getCovers(CategorySelection) and yields an empty list.
        if (categorySelection.isFilterSet()) {
            where.or(
                    where.and(
                            where.gt("published_at", categorySelection.getFilterDateFrom()),
                            where.lt("published_at", categorySelection.getFilterDateTo())
                    ),
                    where.eq("published_at", categorySelection.getFilterDateFrom()),
                    where.eq("published_at", categorySelection.getFilterDateTo())
            );
            coversQB.orderBy("published_at", false);
            return coversQB.query();
        } else {
            // Without a filter, the no-argument getCovers() overload returns all covers, newest
            // first.
            return getCovers();
        }
    }

    /**
     * Counts how many selection categories appear among the cover's categories, stopping at the
     * first hit for each. Selection {1, 2} with cover categories {1, 2, 3} gives 2 of 2 and
     * passes; cover categories {1} give 1 of 2 and fail.
     */
    private static boolean coverContainsAllCategories(List<Category> categories, List<Category> categoriesOfCover) {
        int matchCount = 0;
        for (Category category : categories) {
            for (Category categoryOfCover : categoriesOfCover) {
                if (category.mId == categoryOfCover.mId) {
                    matchCount++;
                    break;
                }
            }
        }

        // only covers which belong to all of the categories of this selection are displayed
        return matchCount == categories.size();
    }

    /**
     * tries to find a CategorySelection by given categories
     *
     * @param selectedCategories categories the selection has to consist of
     */
    public static CategorySelection getCategorySelection(List<Category> selectedCategories) throws CategorySelectionNotFoundException {
        List<CategorySelection> categorySelections = getCategorySelections();
        for (CategorySelection categorySelection : categorySelections) {
            // Returns the first stored selection whose categories equal the given ones by id; its
            // category list is loaded again from the relation table before it is returned.
            if (categorySelectionContainsAllCategories(categorySelection, selectedCategories)) {
                categorySelection.mCategories = getCategoriesOfCategorySelection(categorySelection.getId());
                return categorySelection;
            }
        }
        throw new CategorySelectionNotFoundException();
    }

    private static List<CategorySelection> getCategorySelections() {
        List<CategorySelection> categorySelections =
                DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForAll();
        for (CategorySelection categorySelection : categorySelections) {
            // Each selection's mCategories is filled from the relation table, because the matching
            // below reads that list.
            categorySelection.mCategories = getCategoriesOfCategorySelection(categorySelection.getId());
        }
        return categorySelections;
    }

    /**
     * Requires every given category to be in the selection and the match count to equal the
     * selection's size, so both lists name the same ids. Given {1, 2} against stored {1, 2}
     * matches; against stored {1, 2, 3} the count 2 differs from 3. Empty lists never match
     * because of matchCount > 0.
     */
    private static boolean categorySelectionContainsAllCategories(CategorySelection categorySelection,
                                                                  List<Category> categories) {
        int matchCount = 0;
        final List<Category> selectedCategoriesFromDb = categorySelection.mCategories;

        for (Category selectedCategory : categories) {
            for (Category selectedCategoryFromDb : selectedCategoriesFromDb) {
                if (selectedCategory.mId == selectedCategoryFromDb.mId) {
                    matchCount++;
                    break;
                }
            }
        }

        return (matchCount == categories.size())
                && (matchCount == categorySelection.mCategories.size()) && matchCount > 0;
    }

    public static List<Category> getCategoriesOfCategorySelection(long categorySelectionId) {
        try {
            return queryCategoriesOfCategorySelection(categorySelectionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getCategoriesOfCategorySelection ::", e);
            return new ArrayList<Category>();
        }
    }

    private static List<Category> queryCategoriesOfCategorySelection(long categorySelectionId) throws SQLException {
        QueryBuilder<CategoryCategorySelectionRelation, Integer> categoryCategorySelectionRelationQB =
                DatabaseAdapter.getInstance().getCategoryCategorySelectionRelationsDao().queryBuilder();
        QueryBuilder<Category, Integer> categoriesQB =
                DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();

        // Category ids linked to the selection in the relation table feed an IN subquery on the
        // categories table.
        categoryCategorySelectionRelationQB.selectColumns("category_id");
        categoryCategorySelectionRelationQB.where().eq("category_selection_id", categorySelectionId);
        categoriesQB.where().in("id", categoryCategorySelectionRelationQB);

        return categoriesQB.query();
    }

    public static void createOrUpdateCategoryCategorySelectionRelation(CategoryCategorySelectionRelation categoryCategorySelectionRelation) {
        DatabaseAdapter.getInstance().getCategoryCategorySelectionRelationsDao().createOrUpdate(categoryCategorySelectionRelation);
    }

    public static void createCategorySelection(CategorySelection categorySelection) {
        DatabaseAdapter.getInstance().getCategorySelectionsDao().create(categorySelection);
    }

    public static void createOrUpdateCategorySelection(CategorySelection categorySelection) {
        DatabaseAdapter.getInstance().getCategorySelectionsDao().createOrUpdate(categorySelection);
    }

    public static void updateCategorySelection(CategorySelection categorySelection) {
        DatabaseAdapter.getInstance().getCategorySelectionsDao().update(categorySelection);
    }

    public static CategorySelection getCategorySelection(long categorySelectionId) throws CategorySelectionNotFoundException {
        CategorySelection categorySelection = DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForId((int) categorySelectionId);
        if (categorySelection == null) {
            throw new CategorySelectionNotFoundException();
        }
        // Unlike a bare queryForId, the returned selection has mCategories loaded from the
        // relation table.
        categorySelection.mCategories = getCategoriesOfCategorySelection(categorySelection.getId());
        return categorySelection;
    }

    public static void deleteAllCategorySelectionsExcept(long exceptionalId) {
        try {
            DeleteBuilder<CategorySelection, Integer> categorySelectionDeleteBuilder =
                    DatabaseAdapter.getInstance().getCategorySelectionsDao().deleteBuilder();
            // Rows are matched on internal_id, so the only selection kept is the one whose
            // internal_id equals exceptionalId; a SQLException is logged and not rethrown.
            categorySelectionDeleteBuilder.where().not().eq("internal_id", exceptionalId);
            categorySelectionDeleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: deleteAllCategorySelectionsExcept ::", e);
        }
    }

    public static CategorySelection getCurrentCategorySelection() throws CategorySelectionNotFoundException {
        // The current selection id comes from preferences; an id with no row throws
        // CategorySelectionNotFoundException.
        long currentCategorySelectionId = PreferencesHelper.getCurrentCategorySelectionId();
        return getCategorySelection(currentCategorySelectionId);
    }

    public static boolean isFilterSet() {
        try {
            return getCurrentCategorySelection().isFilterSet();
        } catch (CategorySelectionNotFoundException e) {
            return false;
        }
    }

    // ====================
    // Topics
    // ====================

    public static boolean areTopicsInDatabase() {
        try {
            // Any exception, not only a SQLException, makes the check report false after logging.
            return DatabaseAdapter.getInstance().getTopicsDao().countOf() > 0;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: areTopicsInDatabase ::", e);
            return false;
        }
    }

    public static void createOrUpdateTopic(Topic topic) {
        DatabaseAdapter.getInstance().getTopicsDao().createOrUpdate(topic);
    }

    public static List<Topic> getTopics() {
        try {
            return queryTopics();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getTopics ::", e);
            return new ArrayList<Topic>();
        }
    }

    private static List<Topic> queryTopics() throws SQLException {
        QueryBuilder<Topic, Integer> topicsConfigQB = DatabaseAdapter.getInstance().getTopicsDao().queryBuilder();
        topicsConfigQB.orderBy("position", true);
        return topicsConfigQB.query();
    }

    public static Topic getTopicOfCategory(Category category) throws TopicNotFoundException {
        // Only the first topic matched on category_id is returned; with none,
        // TopicNotFoundException carries the category id.
        List<Topic> topics = DatabaseAdapter.getInstance().getTopicsDao().queryForEq("category_id", category.mId);
        if (topics.isEmpty()) {
            throw new TopicNotFoundException(category.mId);
        } else {
            return topics.get(0);
        }
    }

    public static void deleteTopic(Topic topic) {
        DatabaseAdapter.getInstance().getTopicsDao().delete(topic);
    }

    public static void updateCoverWithEditionJsonUrl(long editionId, String editionJsonUrl) throws CoverNotFoundException {
        // Loads, edits and writes the whole cover row; an unknown edition id throws before
        // anything is written.
        Cover cover = DatabaseHelper.getCover(editionId);
        cover.mEditionJsonUrl = editionJsonUrl;
        DatabaseHelper.updateCover(cover);
    }

    public static void removeEditionJsonUrlFromCover(long editionId) throws CoverNotFoundException {
        // Passing null clears the stored URL through the same update path.
        DatabaseHelper.updateCoverWithEditionJsonUrl(editionId, null);
    }

    // ====================
    // Shops
    // ====================

    public static void createOrUpdateShop(Shop shop) {
        DatabaseAdapter.getInstance().getShopsDao().createOrUpdate(shop);
    }

    public static Shop getShopOfCover(Cover cover) throws ShopNotFoundException {
        // Shops are linked to covers by edition id; the first match is returned, and no match
        // throws ShopNotFoundException.
        List<Shop> shops = DatabaseAdapter.getInstance().getShopsDao().queryForEq("edition_id", cover.mEditionId);
        if (shops.isEmpty()) {
            throw new ShopNotFoundException(cover.mEditionId);
        } else {
            return shops.get(0);
        }
    }

    public static void deleteShopOfCover(Cover cover) throws ShopNotFoundException {
        // A cover without a shop throws ShopNotFoundException and nothing is deleted.
        DatabaseHelper.deleteShop(DatabaseHelper.getShopOfCover(cover));
    }

    public static void deleteShop(Shop shop) {
        DatabaseAdapter.getInstance().getShopsDao().delete(shop);
    }

    // ====================
    // Settings
    // ====================

    public static void createOrUpdateTopicSettings(TopicSettings topicSettings) {
        // Each save through this method forces the fixed id 123, so createOrUpdate targets the
        // same row every time, and getTopicSettings reads that row back by the same id.
        topicSettings.mId = 123;
        DatabaseAdapter.getInstance().getTopicSettingsDao().createOrUpdate(topicSettings);
    }

    public static void createOrUpdateTopicsPerPageSetting(TopicsPerPageSetting topicsPerPageSetting) {
        // The same fixed id 123 makes every save of the per-page setting overwrite one row.
        topicsPerPageSetting.mId = 123;
        DatabaseAdapter.getInstance().getTopicsPerPageSettingsDao().createOrUpdate(topicsPerPageSetting);
    }

    public static TopicSettings getTopicSettings() throws TopicSettingsNotFoundException {
        TopicSettings topicSettings =
                DatabaseAdapter.getInstance().getTopicSettingsDao().queryForId(123);
        if (topicSettings == null) {
            throw new TopicSettingsNotFoundException();
        }
        return topicSettings;
    }

    // ====================
    // FilterOld
    // ====================

    public static void resetFilterParams() {
        List<CategorySelection> categorySelections =
                DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForAll();
        for (CategorySelection categorySelection : categorySelections) {
            // Each selection's filter is reset in memory and then written back, one update per
            // row.
            categorySelection.resetFilterParams();
            updateCategorySelection(categorySelection);
        }
    }

    /**
     * takes all filter params from the current CategorySelection and sets them
     * to the specified categorySelection, adds the categorySelection to the db
     * if its not already in there
     */
    public static CategorySelection overtakeFilterParamsFromCurrentCategorySelection(
            CategorySelection categorySelection) throws CategorySelectionNotFoundException {
        // A missing current selection throws before anything changes. Otherwise its filter params
        // are copied onto the given selection, which is stored, and created if needed, before the
        // relation rows that point to it are written.
        CategorySelection currentCategorySelection = getCurrentCategorySelection();
        categorySelection.setFilterParams(currentCategorySelection.getFilterParams());
        createOrUpdateCategorySelection(categorySelection);
        updateCategoriesWithCategorySelection(categorySelection);
        return categorySelection;
    }

    private static void updateCategoriesWithCategorySelection(CategorySelection categorySelection) {
        List<Category> categories = categorySelection.mCategories;
        for (Category category : categories) {
            // One relation row per category in mCategories is created or updated; nothing here
            // removes relation rows, so links written earlier for this selection stay in place.
            DatabaseHelper.createOrUpdateCategoryCategorySelectionRelation(
                    new CategoryCategorySelectionRelation(category, categorySelection)
            );
        }
    }

}
