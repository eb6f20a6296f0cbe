/*
 * Drives whole edition downloads against the stub server and records their progress from the event
 * bus. The test registers itself in setup, and each subscriber method appends a tag to mEvents,
 * which tests search or check for order. A cover tap in the kiosk grid is read back as a recorded
 * reader start, and openReader builds the ReaderActivity from that intent; the reader's start
 * begins the download. Some tests set mOnInitialized, which runs inside the initialized event and
 * blocks there with waitFor, which sleeps without idling the looper. Network changes go through
 * the shadow ConnectivityManager and a connectivity broadcast.
 */
package com.zaltafen.pmx_client.utils.download;

import static com.zaltafen.pmx_client.KioskHost.runFor;
import static com.zaltafen.pmx_client.KioskHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.GridView;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.KioskHost;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableDeleteModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailCreatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Edition downloads through the kiosk as the app joins them: a cover tapped under "All editions"
 * opens the reader (built here, the host's part), whose start downloads the edition.
 */
@RunWith(RobolectricTestRunner.class)
public class EditionDownloadTest {

    private final StubServer mServer = new StubServer();
    /**
     * Synchronized so that appends from any thread and the test's reads don't clash.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private MainActivity mActivity;
    /**
     * The latest recorded reader start, set by tapCover; its intent is kept for building the
     * reader and for returning its result.
     */
    private ShadowActivity.IntentForResult mReaderStart;
    private Intent mReaderIntent;
    /**
     * Hook run from the initialized event; when null, the event only records its tag.
     */
    private Runnable mOnInitialized;

    @Before
    public void setUp() throws Exception {
        mServer.start(StubServer.DEFAULT_PORT);
        mActivity = KioskHost.startKiosk();
        // Unregistered in tearDown so that later tests' events don't reach this instance.
        EventBusProvider.getInstance().register(this);
        mActivity.findViewById(R.id.left_menu_all_editions).performClick();
        // Waits until cover 106 is in the grid, so that covers are loaded before any test taps
        // one.
        runUntil(() -> KioskHost.getCoverPosition(mActivity, 106) >= 0);
    }

    @After
    public void tearDown() {
        mServer.stop();
        EventBusProvider.getInstance().unregister(this);
    }

    @Test
    public void tapOnFreeCoverOpensReaderThatStartsTheDownload() {
        tapCover(103);

        // The reader must be started for a result with this code; Robolectric only records the
        // start, so the reader is built here.
        assertEquals(MainActivity.REQUEST_CODE_OPEN_READER, mReaderStart.requestCode);
        Robolectric.buildActivity(ReaderActivity.class, mReaderIntent).setup();
        runUntil(() -> mEvents.contains("finished 103"));
        // Edition 103 has four files in all.
        assertEquals(4, filesOnDisk(103));
    }

    @Test
    public void pagesWidgetsAndThumbnailsLandOnDiskInOrderThenFinished() {
        openReader(101);
        runUntil(() -> mEvents.contains("finished 101"));
        assertEquals(6, filesOnDisk(101)); // the 4 pages and 2 widget files, when it is finished
        // each file's end is handled on a thread of its own: the events of the last two may come in either order
        runUntil(() -> mEvents.contains("widget 10121") && mEvents.contains("widget 10131"));

        // Each of pages 1011 to 1014 needs both its page file and its thumbnail, and the page's
        // event must come before its thumbnail's.
        String edition = FileHelper.getPathToEdition(101);
        for (long pageId = 1011; pageId <= 1014; pageId++) {
            assertTrue(new File(edition + "/pages/" + pageId).isFile());
            assertTrue(new File(edition + "/thumbnails/" + pageId).isFile());
            assertTrue(mEvents.indexOf("page " + pageId) < mEvents.indexOf("thumbnail " + pageId));
        }
        assertTrue(new File(edition + "/widgets/10121").isFile());
        // "parsed" and then "initialized" must be the first two events, ahead of any file event.
        assertEquals(Arrays.asList("parsed", "initialized"), mEvents.subList(0, 2));
    }

    /**
     * When the download is set up, the main thread (the recorder) waits until four files are on
     * disk: their tasks can't report back, so the executor's four slots stay taken and the fifth
     * file waits for one. Then one more edition is opened than may be kept: the downloading one
     * is the least recently opened and goes.
     */
    @Test
    public void cancelOfRunningDownloadRemovesItsFiles() {
        // With only one edition kept, opening 103 removes 101.
        PreferencesHelper.setAmountOfEditionsToKeep(1);
        mOnInitialized = () -> {
            waitFor(() -> filesOnDisk(101) >= 4);
            clickCover(103);
            // Holds the main thread until 101's directory is gone.
            waitFor(() -> !new File(FileHelper.getPathToEdition(101)).exists());
        };
        openReader(101);
        runUntil(() -> mEvents.contains("cancelled"));
        // Gives held tasks time to finish, so the check also covers anything they write after the
        // cancel.
        runFor(2000);
        assertFalse(new File(FileHelper.getPathToEdition(101)).exists());
    }

    /**
     * Held as above, 103's four files fill the executor while another edition becomes the active
     * one (its reader starts); a cancel of 103 then still cancels its files in the executor.
     */
    @Test
    public void cancelOfAnEditionWhoseLastFilesAreInTheExecutorRemovesThem() throws Exception {
        Cover other = DatabaseHelper.getCover(106);
        mOnInitialized = () -> {
            // Clears itself so that a later initialized event, such as one for 106, does not run
            // it again.
            mOnInitialized = null;
            waitFor(() -> filesOnDisk(103) >= 4);
            // Makes 106 the active download while 103's files still take the executor's slots.
            DownloadManager.getInstance().startEditionDownloadAsyncIfNetwork(other);
            DownloadManager.getInstance().cancelEditionDownload(103);
        };
        openReader(103);
        runUntil(() -> mEvents.contains("cancelled"));
        runFor(2000);
        assertFalse(new File(FileHelper.getPathToEdition(103)).exists());
    }

    /** A page the server fails once is tried again; the edition is finished only with all its files. */
    @Test
    public void pageThatFailedIsTriedAgainAndTheEditionFinishedOnlyWithAllItsFiles() {
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first request for page 1012's file is answered with 503; later requests get the
        // normal answer.
        mServer.answerNextRequest("/pages/1012/file", 503, "Busy");
        openReader(101);
        // Five files means everything except the page that failed.
        runUntil(() -> filesOnDisk(101) >= 5);
        runFor(1500);
        // If "finished" was already reported, all six files must be present; finishing with a file
        // missing fails.
        assertTrue(!mEvents.contains("finished 101") || filesOnDisk(101) == 6);

        setNetwork(connectivity, connectivity.getActiveNetworkInfo()); // the next pass, as when the connection comes back
        runUntil(() -> filesOnDisk(101) == 6 && mEvents.contains("finished 101"));
    }

    /**
     * The connection (and with it the server) is lost while held as above: four files are on
     * disk, the other two fail and wait in the edition's queue.
     */
    @Test
    public void afterReconnectTheRestOfTheDownloadComes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        mOnInitialized = () -> {
            waitFor(() -> filesOnDisk(101) >= 4);
            mServer.stop();
            setNetwork(connectivity, null);
        };
        openReader(101);
        runUntil(() -> mEvents.contains("initialized"));
        runFor(1000);
        // Fewer than five files: the rest failed while offline and are still waiting.
        assertTrue(filesOnDisk(101) < 5);

        mServer.start(StubServer.DEFAULT_PORT);
        setNetwork(connectivity, network);
        // Restarting the server and reporting the network again must bring the remaining files and
        // the finished event.
        runUntil(() -> filesOnDisk(101) == 6 && mEvents.contains("finished 101"));
    }

    @Test
    public void withWifiOnlyNothingDownloadsOnMobileUntilWifiComes() {
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network is active; the settings click then turns on downloading only over
        // Wi-Fi.
        setNetwork(connectivity, createNetwork(ConnectivityManager.TYPE_MOBILE));
        mActivity.onClickSettings(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_download_only_via_wifi).performClick();
        openReader(103);
        runUntil(() -> mEvents.contains("initialized"));
        runFor(500);
        // The download is set up but no file is fetched while only mobile is available.
        assertEquals(0, filesOnDisk(103));

        setNetwork(connectivity, createNetwork(ConnectivityManager.TYPE_WIFI));
        // Reporting Wi-Fi as active lets the download run to its end.
        runUntil(() -> mEvents.contains("finished 103"));
    }

    @Test
    public void offlineTapOnEditionNotOnDiskOnlyToasts() {
        // With no active network, tapping a cover that is not on disk must only show a toast.
        setNetwork((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE), null);
        clickCover(103);
        runFor(500);
        assertEquals(mActivity.getString(R.string.toast_no_internet_connection), ShadowToast.getTextOfLatestToast());
        // Null means no reader start was recorded.
        assertNull(nextReaderStart());
    }

    @Test
    public void downloadedFilterListsTheEditionAndDeleteModeDeletesIt() {
        ReaderActivity reader = openReader(103);
        runUntil(() -> mEvents.contains("finished 103"));
        closeReader(reader);

        // The view tagged "tag_downloaded" switches the grid to downloaded editions only.
        mActivity.getWindow().getDecorView().findViewWithTag("tag_downloaded").performClick();
        GridView grid = (GridView) mActivity.findViewById(R.id.covers_grid);
        runUntil(() -> grid.getCount() == 1 && KioskHost.getCoverPosition(mActivity, 103) == 0);
        // A long tap turns delete mode on, and the next tap deletes the edition; delete mode then
        // turns off again.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        runUntil(() -> mEvents.contains("delete mode on"));
        grid.performItemClick(null, 0, 0);

        runUntil(() -> mEvents.contains("delete mode off") && grid.getCount() == 0);
        assertFalse(new File(FileHelper.getPathToEdition(103)).exists());
    }

    @Test
    public void openingOneMoreThanKeptDeletesTheLeastRecentlyOpened() {
        // Two are kept: 103, then 106, then 103 again leaves 106 as the least recently opened, so
        // tapping 101 as the third edition removes 106.
        PreferencesHelper.setAmountOfEditionsToKeep(2);
        for (long editionId : new long[] {103, 106}) {
            ReaderActivity reader = openReader(editionId);
            runUntil(() -> mEvents.contains("finished " + editionId));
            closeReader(reader);
        }
        closeReader(openReader(103));

        // Only the tap is needed; the files are removed before any reader is built.
        tapCover(101);
        assertFalse(new File(FileHelper.getPathToEdition(106)).exists());
        assertTrue(new File(FileHelper.getPathToEdition(103)).exists());
    }

    private void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        // A null network reads as offline; the broadcast tells receivers about the change as a
        // real network change would.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static NetworkInfo createNetwork(int type) {
        // A connected and available network of the given type.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * Counts page files and widget files; thumbnails are not counted.
     */
    private static int filesOnDisk(long editionId) {
        return FileHelper.getIdsOfFilesOnDiskOfEdition(editionId, PageDownloadCallable.class).size()
                + FileHelper.getIdsOfFilesOnDiskOfEdition(editionId, WidgetDownloadCallable.class).size();
    }

    private ReaderActivity openReader(long editionId) {
        tapCover(editionId);
        // setup runs the reader's start, where the download for this intent begins.
        return Robolectric.buildActivity(ReaderActivity.class, mReaderIntent).setup().get();
    }

    private void closeReader(ReaderActivity reader) {
        // Back finishes the reader, and its result is then handed to the kiosk as when returning
        // from it.
        reader.onBackPressed();
        runUntil(reader::isFinishing);
        shadowOf(mActivity).receiveResult(mReaderIntent, shadowOf(reader).getResultCode(), null);
        runFor(200);
    }

    private void tapCover(long editionId) {
        clickCover(editionId);
        // Repeats until a reader start has been recorded; runUntil runs the host in between.
        runUntil(() -> (mReaderStart = nextReaderStart()) != null);
        mReaderIntent = mReaderStart.intent;
    }

    private void clickCover(long editionId) {
        GridView grid = (GridView) mActivity.findViewById(R.id.covers_grid);
        int position = KioskHost.getCoverPosition(mActivity, editionId);
        // No cell view is passed; the position and id come from the grid.
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
    }

    /** Waits without running the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 1500 rounds of 10 ms (15 s); returns quietly when time runs out, leaving the
        // test's later checks to fail.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            SystemClock.sleep(10);
        }
    }

    /** The next start of a reader recorded by Robolectric (the reader's help start is passed over). */
    private ShadowActivity.IntentForResult nextReaderStart() {
        ShadowActivity.IntentForResult started;
        do {
            // Each call consumes one recorded start, so other starts such as help's are skipped,
            // and the result is null once none are left.
            started = shadowOf(mActivity).getNextStartedActivityForResult();
        } while (started != null && !started.intent.getComponent().getClassName().equals(ReaderActivity.class.getName()));
        return started;
    }

    @Subscribe
    public void onParsed(EditionParsedEvent event) {
        mEvents.add("parsed");
    }

    @Subscribe
    public void onInitialized(EditionDownloadInitializedEvent event) {
        mEvents.add("initialized");
        // The hook runs on the thread that posts the event, and this subscriber returns only after
        // it.
        if (mOnInitialized != null) {
            mOnInitialized.run();
        }
    }

    @Subscribe
    public void onPage(PageDownloadedEvent event) {
        // Tagged with the file id, which is the page id for page events.
        mEvents.add("page " + event.mDownloadCallable.getFileId());
    }

    @Subscribe
    public void onThumbnail(PageThumbnailCreatedEvent event) {
        mEvents.add("thumbnail " + event.mDownloadCallable.getFileId());
    }

    @Subscribe
    public void onWidget(WidgetDownloadedEvent event) {
        mEvents.add("widget " + event.mDownloadCallable.getFileId());
    }

    @Subscribe
    public void onFinished(EditionDownloadFinishedEvent event) {
        mEvents.add("finished " + event.mEditionId);
    }

    @Subscribe
    public void onCancelled(EditionDownloadCancelledEvent event) {
        mEvents.add("cancelled");
    }

    @Subscribe
    public void onDeleteModeOn(EnableDeleteModeEvent event) {
        mEvents.add("delete mode on");
    }

    @Subscribe
    public void onDeleteModeOff(DisableDeleteModeEvent event) {
        mEvents.add("delete mode off");
    }
}
