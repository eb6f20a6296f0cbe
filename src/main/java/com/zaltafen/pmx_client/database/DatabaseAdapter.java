/*
 * Opens the SQLite database through ORMLite and builds every table listed in TABLE_CLASSES when
 * the file is first created. It drops and rebuilds them all when DATABASE_VERSION rises, and its
 * getters hand out one RuntimeExceptionDao per model. getInstance keeps one adapter per
 * application object and makes a new one when that object changes. Creating and dropping tables
 * log SQL errors per table and carry on, so one failing table does not stop the others.
 */
package com.zaltafen.pmx_client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.PMXApplication;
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

import java.sql.SQLException;

/**
 * The app's SQLite database: creates one table per stored model and hands out their DAOs. One
 * instance serves the whole application.
 */
public class DatabaseAdapter extends OrmLiteSqliteOpenHelper {

    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    /**
     * Name of the database file; a different name makes SQLiteOpenHelper open a separate, empty
     * file and leaves the old one in place.
     */
    private static final String DATABASE_NAME = "pmx_client.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
     * recreates every table and so loses all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every stored model must be listed here: onCreate creates and onUpgrade drops exactly these
     * classes, in this order, and a model missing from the list gets no table.
     */
    private static final Class<?>[] TABLE_CLASSES = {
            Profile.class,
            Category.class,
            CategoryId.class,
            CategorySelection.class,
            CategoryCategorySelectionRelation.class,
            CategoryCoverRelation.class,
            Cover.class,
            Shop.class,
            SubscriptionType.class,
            Subscription.class,
            ExternalLink.class,
            SpecialInterest.class,
            Topic.class,
            TopicSettings.class,
            TopicsPerPageSetting.class,
            PromotionElement.class,
            Edition.class,
            Page.class,
            Widget.class,
            WidgetControl.class,
            SharedWidgetData.class,
            SpecificWidgetData.class,
            WidgetDataHolder.class,
            Bookmark.class
    };

    /**
     * The shared adapter, replaced in getInstance whenever the application object changes; access
     * goes through the synchronized getInstance.
     */
    private static DatabaseAdapter sInstance;

    /**
     * The application context the adapter was built with, compared by reference in getInstance.
     */
    private final Context mContext;

    /**
     * Private so adapters come only from getInstance; the null argument selects SQLite's default
     * cursor factory.
     */
    private DatabaseAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * The adapter belongs to the running application; a new application (as a test host makes
     * for every test) gets its own adapter.
     */
    public static synchronized DatabaseAdapter getInstance() {
        Context context = PMXApplication.getInstance();
        // Compares by reference: when the application object is a new one, a new adapter is built
        // for the same database file and the old one is no longer handed out.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new DatabaseAdapter(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // SQLiteOpenHelper calls this only when the file has no schema yet; a table whose creation
        // fails is logged and the loop goes on with the next class.
        for (Class<?> tableClass : TABLE_CLASSES) {
            tryCreateTable(connectionSource, tableClass);
        }
    }

    private void tryCreateTable(ConnectionSource connectionSource, Class<?> tableClass) {
        try {
            TableUtils.createTable(connectionSource, tableClass);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: tryCreateTable :: " + tableClass.getSimpleName(), e);
        }
    }

    /**
     * Everything stored can be fetched from the server again, so an older schema is dropped and
     * built anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Drops, then recreates. Each drop passes true to ignore errors, so a table that was never
        // created does not stop the rebuild.
        for (Class<?> tableClass : TABLE_CLASSES) {
            tryDropTable(connectionSource, tableClass);
        }
        // Reuses onCreate so that both paths build the same set of tables.
        onCreate(database, connectionSource);
    }

    private void tryDropTable(ConnectionSource connectionSource, Class<?> tableClass) {
        try {
            TableUtils.dropTable(connectionSource, tableClass, true);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: tryDropTable :: " + tableClass.getSimpleName(), e);
        }
    }

    /**
     * Delegates to SQLiteOpenHelper.getWritableDatabase, which opens the file and first runs
     * onCreate or onUpgrade when needed.
     */
    public SQLiteDatabase getWriteableDatabase() {
        return getWritableDatabase();
    }

    /**
     * Each getter asks ORMLite for the RuntimeExceptionDao of one table class; these DAOs rethrow
     * SQLException as a RuntimeException, so callers such as the persistence callables handle no
     * checked exceptions.
     */
    public RuntimeExceptionDao<Profile, Integer> getProfileDao() {
        return getRuntimeExceptionDao(Profile.class);
    }

    public RuntimeExceptionDao<Category, Integer> getCategoriesDao() {
        return getRuntimeExceptionDao(Category.class);
    }

    public RuntimeExceptionDao<CategoryId, Integer> getCategoryIdsDao() {
        return getRuntimeExceptionDao(CategoryId.class);
    }

    public RuntimeExceptionDao<CategorySelection, Integer> getCategorySelectionsDao() {
        return getRuntimeExceptionDao(CategorySelection.class);
    }

    public RuntimeExceptionDao<CategoryCategorySelectionRelation, Integer> getCategoryCategorySelectionRelationsDao() {
        return getRuntimeExceptionDao(CategoryCategorySelectionRelation.class);
    }

    /**
     * Relation rows between categories and covers; PersistCoversCallable queries and deletes them
     * by category id and cover edition id.
     */
    public RuntimeExceptionDao<CategoryCoverRelation, Integer> getCategoryCoverRelationsDao() {
        return getRuntimeExceptionDao(CategoryCoverRelation.class);
    }

    public RuntimeExceptionDao<Cover, Integer> getCoversDao() {
        return getRuntimeExceptionDao(Cover.class);
    }

    public RuntimeExceptionDao<Shop, Integer> getShopsDao() {
        return getRuntimeExceptionDao(Shop.class);
    }

    /**
     * Subscription types, whose category ids are kept as rows of the CategoryId table from
     * getCategoryIdsDao.
     */
    public RuntimeExceptionDao<SubscriptionType, Integer> getSubscriptionTypesDao() {
        return getRuntimeExceptionDao(SubscriptionType.class);
    }

    public RuntimeExceptionDao<Subscription, Integer> getSubscriptionsDao() {
        return getRuntimeExceptionDao(Subscription.class);
    }

    public RuntimeExceptionDao<ExternalLink, Integer> getExternalLinksDao() {
        return getRuntimeExceptionDao(ExternalLink.class);
    }

    public RuntimeExceptionDao<SpecialInterest, Integer> getSpecialInterestsDao() {
        return getRuntimeExceptionDao(SpecialInterest.class);
    }

    public RuntimeExceptionDao<Topic, Integer> getTopicsDao() {
        return getRuntimeExceptionDao(Topic.class);
    }

    public RuntimeExceptionDao<TopicSettings, Integer> getTopicSettingsDao() {
        return getRuntimeExceptionDao(TopicSettings.class);
    }

    public RuntimeExceptionDao<TopicsPerPageSetting, Integer> getTopicsPerPageSettingsDao() {
        return getRuntimeExceptionDao(TopicsPerPageSetting.class);
    }

    public RuntimeExceptionDao<PromotionElement, Integer> getPromotionElementsDao() {
        return getRuntimeExceptionDao(PromotionElement.class);
    }

    public RuntimeExceptionDao<Edition, Integer> getEditionsDao() {
        return getRuntimeExceptionDao(Edition.class);
    }

    public RuntimeExceptionDao<Page, Integer> getPagesDao() {
        return getRuntimeExceptionDao(Page.class);
    }

    public RuntimeExceptionDao<Widget, Integer> getWidgetsDao() {
        return getRuntimeExceptionDao(Widget.class);
    }

    public RuntimeExceptionDao<WidgetControl, Integer> getWidgetControlsDao() {
        return getRuntimeExceptionDao(WidgetControl.class);
    }

    public RuntimeExceptionDao<SharedWidgetData, Integer> getSharedWidgetDatasDao() {
        return getRuntimeExceptionDao(SharedWidgetData.class);
    }

    public RuntimeExceptionDao<SpecificWidgetData, Integer> getSpecificWidgetDatasDao() {
        return getRuntimeExceptionDao(SpecificWidgetData.class);
    }

    /**
     * Widget data holders, which PersistPagesCallable writes after the shared and specific data
     * rows.
     */
    public RuntimeExceptionDao<WidgetDataHolder, Integer> getWidgetDataHoldersDao() {
        return getRuntimeExceptionDao(WidgetDataHolder.class);
    }

    public RuntimeExceptionDao<Bookmark, Integer> getBookmarksDao() {
        return getRuntimeExceptionDao(Bookmark.class);
    }
}
