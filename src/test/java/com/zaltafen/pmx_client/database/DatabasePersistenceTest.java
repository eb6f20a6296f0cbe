/*
 * Tests the persistence layer under Robolectric. JSON for a profile, for cover lists and for an
 * edition is fed to the Persist*Task classes through Utils.executeBackgroundTask, and the results
 * are read back through DatabaseHelper, DatabaseAdapter's DAOs and AsyncDatabaseHelper. Each
 * asynchronous call reports through a listener into an AtomicReference. await polls that reference
 * while idling the main looper, so a task that never reports fails with "no result in time".
 * Listeners made by createListener turn a task failure into an AssertionError.
 */
package com.zaltafen.pmx_client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.TestPMXApplication;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerUrlHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DatabasePersistenceTest {

    /**
     * A profile with three categories, where Politics (id 2) has parent 1 (News) and carries a
     * topic, plus one subscription type covering categories 1 and 3, and the editions and search
     * links.
     */
    private static final String PROFILE_JSON = "{'earliest_publish_date':'2024-01-01','widget_icon_show_mode':'all',"
            + "'categories':[{'id':1,'name':'News','weight':1},"
            + "{'id':2,'parent_id':1,'name':'Politics','weight':2,'topic':{'id':7,'position':1}},"
            + "{'id':3,'name':'Leisure','weight':3}],"
            + "'subscription_types':[{'id':1,'title':'All','category_ids':[1,3]}],"
            + "'topic_settings':{'topics_per_page':{'id':1,'portrait':2}},"
            + "'_links':{'editions':{'href':'http://127.0.0.1:18080/editions'},"
            + "'search':{'href':'http://127.0.0.1:18080/search'}}}";

    /**
     * An edition with two pages: page 11 has one text widget with one control, and page 12 has no
     * widgets.
     */
    private static final String EDITION_JSON = "{'name':'Courier','pages':["
            + "{'id':11,'position':1,'widgets':[{'id':111,'type':'text','content':'Tram line',"
            + "'controls':[{'id':1111,'x':1,'y':2,'width':3,'height':4,'icon':'text'}]}]},"
            + "{'id':12,'position':2,'widgets':[]}]}";

    /** A host whose branding turns vouchers off. */
    public static class NoVouchersApplication extends TestPMXApplication {
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // Wraps the real resources so that only the boolean named voucher_enabled reads false.
            // Every other boolean is passed through.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return !"voucher_enabled".equals(getResourceEntryName(id)) && super.getBoolean(id);
                }
            };
        }
    }

    @Test
    public void profileIsStoredWithCategoryTreeAndApiUrls() {
        // before any profile, the earliest date is a database failure, as its callers expect
        assertThrows(SQLException.class, DatabaseHelper::getEarliestPublishDate);
        // persistProfile blocks in await until the task reports.
        Profile profile = persistProfile();

        assertNotNull(profile);
        assertEquals("http://127.0.0.1:18080/search", PreferencesHelper.getApiUrls().mSearchUrl);
        assertTrue(ServerUrlHolder.isApiUrlsSet());
        // Subscription type 1 lists the ids 1 and 3, so two rows refer to it.
        assertEquals(2, DatabaseAdapter.getInstance().getCategoryIdsDao().queryForEq("subscription_type_id", 1L).size());
        assertTrue(DatabaseHelper.areTopicsInDatabase());

        final AtomicReference<List<TreeNode<Category>>> trees = new AtomicReference<>();
        // Politics has parent_id 1, so it becomes News's child, leaving two roots: News and then
        // Leisure.
        AsyncDatabaseHelper.getCategoriesAsTreeNodes(new BaseTask.TaskListener<List<TreeNode<Category>>>() {
            @Override
            public void onTaskFinished(List<TreeNode<Category>> rootNodes) {
                trees.set(rootNodes);
            }

            // A failure leaves the reference null, so await then fails with "no result in time".
            @Override
            public void onTaskFailed(Exception e) {
            }
        });
        await(trees);
        assertEquals(2, trees.get().size());
        assertEquals("News", trees.get().get(0).mData.mName);
        assertEquals("Politics", trees.get().get(0).mChildren.get(0).mData.mName);
        assertEquals("Leisure", trees.get().get(1).mData.mName);
    }

    @Test
    public void coversOfCategorySelectionFollowTheDateFilter() throws Exception {
        persistProfile();
        // The unfiltered selection stores 103. Politics stores 101 and 102, together with a link
        // to a next page.
        persistCovers(CategorySelection.create("http://127.0.0.1:18080/editions"),
                "{'covers':[{'edition_id':103,'published_at':'2025-04-01'}],'current_page':1,'total_pages':1}");
        CategorySelection politics = CategorySelection.create(DatabaseHelper.getCategory(2));
        persistCovers(politics, "{'covers':[{'edition_id':101,'published_at':'2025-01-15'},"
                + "{'edition_id':102,'published_at':'2025-03-03'}],'current_page':1,'total_pages':2,"
                + "'_links':{'next':{'href':'http://127.0.0.1:18080/editions?page=2'}}}");

        // All editions returns every stored cover, newest published first: 103, then 102, then
        // 101.
        assertEquals(Arrays.asList(103L, 102L, 101L), editionIds(getCovers(FilterMode.ALL_EDITIONS, null)));
        assertEquals(Arrays.asList(102L, 101L), editionIds(getCovers(FilterMode.CATEGORY_SELECTION, politics)));
        // Storing the covers copies the next-page href into the selection.
        assertEquals("http://127.0.0.1:18080/editions?page=2", politics.mNextCoversUrl);

        // GregorianCalendar months are zero-based, so the window covers January only and keeps
        // just 101.
        politics.setFilterParams(new FilterParams(new GregorianCalendar(2025, 0, 1).getTime(),
                new GregorianCalendar(2025, 1, 1).getTime()));
        assertEquals(Arrays.asList(101L), editionIds(getCovers(FilterMode.CATEGORY_SELECTION, politics)));
        // Nothing has been downloaded, so the downloaded filter returns no covers.
        assertTrue(getCovers(FilterMode.DOWNLOADED, politics).isEmpty());
    }

    @Test
    public void editionIsStoredWithLinkedPagesAndKeepsCurrentPageOnUpdate() throws Exception {
        Edition edition = persistEdition();

        assertEquals(2, edition.getPages().size());
        // Text mode comes from the metadata set on the task, not from the JSON.
        assertTrue(DatabaseHelper.getEdition(5).mIsTextModeEnabled);
        List<Page> pages = DatabaseHelper.getPagesOfEdition(5);
        // Indexes start at zero, so the page at position 2 is stored with index 1.
        assertEquals(1, pages.get(1).mIndex);
        // Each level is linked to its parent: page 12 to edition 5, the widget to page 11, and the
        // control to widget 111.
        assertEquals(5, DatabaseHelper.getEditionIdOfPage(12));
        assertEquals(11, DatabaseHelper.getAllWidgetsOfPage(11).get(0).getPageId());
        WidgetControl control = DatabaseHelper.getWidgetControlsOfWidget(111).get(0);
        assertEquals(111, control.getWidgetId());
        assertTrue(control.isTextWidgetControl());

        // Storing the same edition again must keep the last selected index at 1.
        DatabaseHelper.setLastSelectedPageIndex(5, 1);
        persistEdition();
        assertEquals(1, DatabaseHelper.getLastSelectedPageIndex(5, 0));
    }

    @Test
    public void bookmarkIsCreatedAndDeleted() throws Exception {
        persistEdition();
        // Page 12 has position 2, so its bookmark's page number is 2.
        Page page = DatabaseHelper.getPage(12);

        final AtomicReference<Bookmark> bookmark = new AtomicReference<>();
        AsyncDatabaseHelper.createBookmark(page, new AutomaticInvokerTaskListener<Bookmark>() {
            @Override
            public void onTaskFinished(Bookmark result) {
                bookmark.set(result);
            }
        });
        await(bookmark);
        assertEquals(2, bookmark.get().getPageNumber());
        assertTrue(DatabaseHelper.isPageBookmarked(page));

        // A Void result is null, and await waits for a non-null value, so a flag is set instead.
        final AtomicReference<Boolean> deleted = new AtomicReference<>();
        AsyncDatabaseHelper.deleteBookmark(page, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                deleted.set(true);
            }
        });
        await(deleted);
        assertFalse(DatabaseHelper.isPageBookmarked(page));
        assertEquals(0, DatabaseHelper.getBookmarksCount());
    }

    @Test
    @Config(application = NoVouchersApplication.class)
    public void promotionElementsAreFilteredByBranding() {
        // Element 2 targets vouchers, which this host turns off. Element 4 is dropped as well. The
        // rest come back sorted by position: 3 (position 2), then 1 (position 3), then 5 (position
        // 5).
        PromotionElement[] elements = new Gson().fromJson("[{'id':1,'position':3},"
                + "{'id':2,'position':1,'target':'vouchers'},{'id':3,'position':2,'target':'sharing'},"
                + "{'id':4,'position':4,'action':'goto_appstore','goto_appstore_target':''},"
                + "{'id':5,'position':5,'action':'goto_appstore','goto_appstore_target':'market://x'}]",
                PromotionElement[].class);
        for (PromotionElement element : elements) {
            // Written straight through the DAO, without a persist task.
            DatabaseAdapter.getInstance().getPromotionElementsDao().create(element);
        }

        final AtomicReference<List<PromotionElement>> shown = new AtomicReference<>();
        AsyncDatabaseHelper.getPromotionElements(new AutomaticInvokerTaskListener<List<PromotionElement>>() {
            @Override
            public void onTaskFinished(List<PromotionElement> result) {
                shown.set(result);
            }
        });
        await(shown);
        assertEquals(3, shown.get().size());
        assertEquals(3, shown.get().get(0).mId);
        assertEquals(1, shown.get().get(1).mId);
        assertEquals(5, shown.get().get(2).mId);
    }

    private Profile persistProfile() {
        AtomicReference<Profile> profile = new AtomicReference<>();
        // The task reads its JSON from the Reader given as the argument.
        Utils.executeBackgroundTask(new PersistProfileResponseTask(createListener(profile)), new StringReader(PROFILE_JSON));
        return await(profile);
    }

    private void persistCovers(CategorySelection categorySelection, String coversJson) {
        AtomicReference<CoversContainer> coversContainer = new AtomicReference<>();
        Utils.executeBackgroundTask(new PersistCoversResponseTask(categorySelection, createListener(coversContainer)),
                new StringReader(coversJson));
        await(coversContainer);
    }

    private Edition persistEdition() {
        AtomicReference<Edition> edition = new AtomicReference<>();
        // The edition id 5 comes from the task's constructor, because the JSON carries no id.
        PersistEditionJsonTask task = new PersistEditionJsonTask(5, createListener(edition));
        EditionMetaData metaData = new EditionMetaData();
        metaData.mIsTextModeEnabled = true;
        task.setEditionMetaData(metaData);
        Utils.executeBackgroundTask(task, new StringReader(EDITION_JSON));
        return await(edition);
    }

    private List<Cover> getCovers(FilterMode filterMode, CategorySelection categorySelection) {
        final AtomicReference<List<Cover>> covers = new AtomicReference<>();
        AsyncDatabaseHelper.getCovers(filterMode, categorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {
            @Override
            public void onTaskFinished(List<Cover> result) {
                covers.set(result);
            }
        });
        return await(covers);
    }

    private static List<Long> editionIds(List<Cover> covers) {
        Long[] ids = new Long[covers.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = covers.get(i).mEditionId;
        }
        return Arrays.asList(ids);
    }

    /**
     * onTaskFinished stores the result for await. On failure the AssertionError is thrown from the
     * listener, and the reference is never set.
     */
    private static <T> BaseTask.TaskListener<T> createListener(final AtomicReference<T> result) {
        return new BaseTask.TaskListener<T>() {
            @Override
            public void onTaskFinished(T t) {
                result.set(t);
            }

            @Override
            public void onTaskFailed(Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * Polls up to 500 times with 10 ms sleeps. Each round runs the pending main-looper work, so
     * callbacks posted to the main thread are delivered, then sleeps so background work can
     * progress. A null value counts as not ready.
     */
    private static <T> T await(AtomicReference<T> result) {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no result in time", result.get());
        return result.get();
    }
}
