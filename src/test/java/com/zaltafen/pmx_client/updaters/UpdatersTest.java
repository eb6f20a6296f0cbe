/*
 * Runs the updaters against the stub server and checks both their listener calls and what they
 * store in the database and ServerUrlHolder. Every listener appends a tag to mCalls. waitForCalls
 * pumps the main looper until the expected number of tags has arrived and then compares the whole
 * list, so each test expects the combined sequence of every updater it ran. Most tests run
 * ProfileUpdater first, and the covers test takes its category selection from what that run
 * stored.
 */
package com.zaltafen.pmx_client.updaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdatersTest {

    /**
     * Base of the URLs the profile is expected to set in ServerUrlHolder.
     */
    private static final String BASE_URL = "http://127.0.0.1:18080/";

    private final StubServer mServer = new StubServer();
    /**
     * Tags in arrival order, shared by all listeners of one test and never cleared during it.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears cached ETags so that each test's first request gets the full answer and the
        // expected call lists start the same way.
        ETagCache.removeAllETags();
        mServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void profileUpdateFillsDatabaseAndServerUrls() throws Exception {
        new ProfileUpdater(createListener()).requestUpdate();
        waitForCalls("parsed", "updated");

        // The profile answer brings five categories.
        assertEquals(5, DatabaseHelper.getCategoriesCount());
        // With an empty id list the covers URL is the bare editions URL.
        assertEquals(BASE_URL + "editions", ServerUrlHolder.getCoversUrl(Collections.<Long>emptyList()));
        assertEquals(BASE_URL + "promotions", ServerUrlHolder.getPromotionUrl());
    }

    @Test
    public void unchangedProfileEndsInNothingDidChange() throws Exception {
        new ProfileUpdater(createListener()).requestUpdate();
        waitForCalls("parsed", "updated");

        new ProfileUpdater(createListener()).requestUpdate();
        // The second request adds only "nothing" after the first run's "parsed" and "updated".
        waitForCalls("parsed", "updated", "nothing");
    }

    @Test
    public void coversComeInPagesAndNextPageAppends() throws Exception {
        new ProfileUpdater(createListener()).requestUpdate();
        waitForCalls("parsed", "updated");
        CategorySelection categorySelection = DatabaseHelper.getCurrentCategorySelection();

        CoversUpdater coversUpdater = new CoversUpdater(categorySelection, createListener());
        coversUpdater.requestUpdate();
        // The first pair comes from the profile and the second from the first covers page: 6
        // covers stored, 2 pages in all.
        waitForCalls("parsed", "updated", "parsed", "updated");
        assertEquals(6, DatabaseHelper.getCovers().size());
        assertEquals(2, categorySelection.mTotalPages);

        coversUpdater.requestNextUpdate();
        // The next page adds 2 covers, making 8, and the stored selection now has page 2 as its
        // current page.
        waitForCalls("parsed", "updated", "parsed", "updated", "parsed", "updated");
        assertEquals(8, DatabaseHelper.getCovers().size());
        assertEquals(2, DatabaseHelper.getCurrentCategorySelection().mCurrentPageNumber);
    }

    @Test
    public void promotionsAreStored() throws Exception {
        new ProfileUpdater(createListener()).requestUpdate();
        waitForCalls("parsed", "updated");

        new PromotionElementsUpdater(createListener()).requestUpdate();
        // The second pair comes from the promotions request, which stores two elements.
        waitForCalls("parsed", "updated", "parsed", "updated");
        assertEquals(2, DatabaseAdapter.getInstance().getPromotionElementsDao().countOf());
    }

    @Test
    public void editionIsOnlyParsedWhilePersistingIsDisabled() throws Exception {
        // Id, metadata, JSON URL and listener are all set before requestUpdate.
        EditionUpdater editionUpdater = new EditionUpdater();
        editionUpdater.setEditionId(101);
        editionUpdater.setEditionMetaData(EditionMetaData.createEmptyMetaData());
        editionUpdater.setEditionsJsonUrl(BASE_URL + "editions/101/edition.json");
        editionUpdater.setUpdateListener(createListener());

        editionUpdater.setPersistingEnabled(false);
        editionUpdater.requestUpdate();
        // With persisting off, the only call is "parsed", with no "updated".
        waitForCalls("parsed");
        assertEditionNotStored(101);

        // Nothing was stored, so the ETag was dropped and the full JSON comes again.
        editionUpdater.setPersistingEnabled(true);
        editionUpdater.requestUpdate();
        // This second request adds "parsed" and then "updated", and the edition is now stored with
        // its pages.
        waitForCalls("parsed", "parsed", "updated");
        assertTrue(DatabaseHelper.getEdition(101).getPagesCount() > 0);
    }

    @Test
    public void updaterReportsResponseFailedWhenServerIsStopped() throws Exception {
        // With the server stopped before the request, the only call is onResponseFailed.
        mServer.stop();

        new ProfileUpdater(createListener()).requestUpdate();
        waitForCalls("failed");
    }

    /**
     * Passes only if getEdition throws EditionNotFoundException; a returned edition fails the
     * test.
     */
    private static void assertEditionNotStored(long editionId) {
        try {
            DatabaseHelper.getEdition(editionId);
            throw new AssertionError("edition " + editionId + " was stored");
        } catch (EditionNotFoundException expected) {
        }
    }

    /**
     * Generic so that one listener suits each updater's data type; the tags ignore the data.
     */
    private <T> UpdateListener<T> createListener() {
        return new UpdateListener<T>() {
            @Override
            public void onJsonParsed(T data) {
                mCalls.add("parsed");
            }

            @Override
            public void onDatabaseUpdated(T data) {
                mCalls.add("updated");
            }

            @Override
            public void onDatabaseUpdateFailed() {
                mCalls.add("updateFailed");
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                mCalls.add("failed");
            }

            @Override
            public void onNothingDidChange() {
                mCalls.add("nothing");
            }
        };
    }

    /** Runs the main looper until the listener has had as many calls as expected (or 10 s passed). */
    private void waitForCalls(String... expectedCalls) throws InterruptedException {
        // Gives up after 10 s; the comparison below then fails with the calls received so far.
        long end = System.currentTimeMillis() + 10000;
        // Stops as soon as the count is reached, sleeping 10 ms per round so background work can
        // advance.
        while (mCalls.size() < expectedCalls.length && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle delivers any queued call; an extra, missing or out-of-order tag fails the
        // list comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(expectedCalls), mCalls);
    }
}
