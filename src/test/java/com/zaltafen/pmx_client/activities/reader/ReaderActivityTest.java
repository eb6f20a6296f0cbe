/*
 * Opens editions in ReaderActivity from a freshly started kiosk and checks what the reader
 * actually draws: pixel colours sampled from the shown bitmap, decoded sizes, page counts,
 * bookmark state, downloading a missing page, the payment page of a paid edition, and the back,
 * home and help behaviour. NATIVE graphics mode gives the bitmaps real pixels, which the colour
 * sampling needs. The helpers send synthetic touch events and get the current fragment through the
 * pager's adapter. They wait by polling conditions through KioskHost until the pager or image
 * reaches the expected state.
 */
package com.zaltafen.pmx_client.activities.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltafen.pmx_client.KioskHost;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentPageFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The reader as the kiosk opens it: a tap on a cover under "All editions" starts the reader, which
 * downloads the edition from the server stand-in and shows its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    /** Page colours of edition 101 in the stand-in's data; its page images are drawn in them. */
    private static final int PAGE_1 = 0x2E5C8A;
    private static final int PAGE_2 = 0x4A7AA8;
    private static final int PAGE_3 = 0x6A96C0;

    /**
     * Started before each test and stopped after it, so each test talks to a server with fresh
     * data.
     */
    private final StubServer mServer = new StubServer();

    @Before
    public void setUp() throws Exception {
        mServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void openedCoverShowsItsDecodedPagesAndSwipingTurnsThem() {
        ReaderActivity reader = KioskHost.openReader(KioskHost.startKiosk(), 101);
        ViewPager pager = getPager(reader);
        // Samples the middle of the top edge. In portrait one page fills the view, so the middle
        // must show page 1's colour.
        waitForPageColor(pager, 0.5f, PAGE_1);
        // In portrait each page is its own pager item, which gives four items.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Page 1", getPageNumberText(reader));

        swipeToNextPage(pager);
        waitForPageColor(pager, 0.5f, PAGE_2);
        assertEquals("Page 2", getPageNumberText(reader));
    }

    /** The pages of 106 are panoramas of 2400x1600: the full-size page is scaled to 2048 wide. */
    @Test
    public void widePagesAreDecodedWithinTheSizeCapAndTheirFilesClosed() {
        ReaderActivity reader = KioskHost.openReader(KioskHost.startKiosk(), 106);
        ViewPager pager = getPager(reader);
        // Waits for a bitmap wider than 1200 so that only the large decode is measured.
        KioskHost.runUntil(() -> getPageBitmap(pager) != null && getPageBitmap(pager).getWidth() > 1200);
        assertEquals(2048, getPageBitmap(pager).getWidth());
        // Scaling keeps the aspect ratio: 1600 * 2048 / 2400 = 1365.33, truncated to 1365.
        assertEquals(1365, getPageBitmap(pager).getHeight());
        // Polls until no descriptor points into the pages folder, so every decode must close the
        // page file it read.
        KioskHost.runUntil(() -> countOpenFiles(new File(reader.getFilesDir(), "editions/106/pages")) == 0);
    }

    /** The pages of 103 are 900x2400: side by side, the full-size spread is scaled to 2048 high. */
    @Test
    @Config(qualifiers = "sw720dp-w1024dp-h720dp-land-mdpi")
    public void landscapeShowsTwoPagesAfterTheFirstWithinTheSizeCap() {
        MainActivity kiosk = KioskHost.startKiosk();
        ReaderActivity reader = KioskHost.openReader(kiosk, 101);
        ViewPager pager = getPager(reader);
        // Page 1 is sampled at three quarters of the width.
        waitForPageColor(pager, 0.75f, PAGE_1);
        // Four pages become three items: page 1 alone, then pages 2 and 3 side by side, then page
        // 4.
        assertEquals(3, pager.getAdapter().getCount());

        swipeToNextPage(pager);
        // The second item is a spread, with page 2 sampled in the left quarter and page 3 in the
        // right quarter.
        waitForPageColor(pager, 0.25f, PAGE_2);
        waitForPageColor(pager, 0.75f, PAGE_3);
        assertEquals("Page 2", getPageNumberText(reader));

        // Opening 103 from the same kiosk starts a second reader. Two 900x2400 pages side by side
        // make 1800x2400, so the height hits the cap first and the width becomes 1800 * 2048 /
        // 2400 = 1536.
        ViewPager tall = getPager(KioskHost.openReader(kiosk, 103));
        KioskHost.runUntil(() -> getPageBitmap(tall) != null && getPageBitmap(tall).getHeight() > 1200);
        assertEquals(2048, getPageBitmap(tall).getHeight());
    }

    @Test
    public void bookmarkingAPageShowsItInTheKioskAndAgainRemovesIt() {
        MainActivity kiosk = KioskHost.startKiosk();
        ReaderActivity reader = KioskHost.openReader(kiosk, 101);
        // Moves to page 2 first, so the bookmark and the last page read are both page 2.
        swipeToNextPage(getPager(reader));
        TextView bookmarkButton = (TextView) reader.findViewById(R.id.reader_pulldown_bookmark_button);

        bookmarkButton.performClick();
        // The label changes only after the bookmark is stored, and the database must then hold
        // exactly one bookmark.
        KioskHost.runUntil(() -> bookmarkButton.getText().toString().equals("Bookmarked"));
        assertEquals(1, DatabaseHelper.getBookmarks().size());
        // With no page jump to undo, back finishes the reader straight away.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        kiosk.findViewById(R.id.left_menu_bookmarks_button).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(kiosk, R.id.bookmarks_grid) > 0);

        ReaderActivity again = KioskHost.openReader(kiosk, 101); // opens on the page last read
        TextView againButton = (TextView) again.findViewById(R.id.reader_pulldown_bookmark_button);
        // Page 2's colour in the middle shows that the reader reopened where it was left.
        waitForPageColor(getPager(again), 0.5f, PAGE_2);
        assertEquals("Page 2", getPageNumberText(again));
        // The button must show "Bookmarked" from the stored bookmark before the second click
        // removes it.
        KioskHost.runUntil(() -> againButton.getText().toString().equals("Bookmarked"));
        againButton.performClick();
        KioskHost.runUntil(() -> againButton.getText().toString().equals("Bookmark"));
        assertTrue(DatabaseHelper.getBookmarks().isEmpty());
    }

    @Test
    public void downloadButtonFetchesAMissingPage() {
        ReaderActivity reader = KioskHost.openReader(KioskHost.startKiosk(), 101);
        ViewPager pager = getPager(reader);
        File pageFile = new File(new File(reader.getFilesDir(), "editions/101/pages"), "1013");
        // The file is deleted only after the edition's download has finished, so no running
        // download recreates it.
        KioskHost.runUntil(() -> pageFile.exists() && !DownloadManager.getInstance().isDownloadRunning(101));
        assertTrue(pageFile.delete());

        // Two swipes reach the third item, whose file is now missing.
        swipeToNextPage(pager);
        swipeToNextPage(pager);
        PageFragment page = getCurrentFragment(pager, PageFragment.class);
        // After 1.5 s the page still has no bitmap and shows its progress container instead.
        KioskHost.runFor(1500);
        assertNull(getPageBitmap(pager));
        ViewGroup progress = (ViewGroup) page.getView().findViewById(R.id.page_fragment_progress_container);
        assertTrue(progress.isShown());
        // The button is picked by its position as the third child, so the index depends on the
        // container's order.
        progress.getChildAt(2).performClick(); // "Download page"

        // The download restores the file, and the page then draws page 3's colour.
        waitForPageColor(pager, 0.5f, PAGE_3);
        assertTrue(pageFile.exists());
    }

    @Test
    public void paidEditionEndsInThePaymentPage() {
        ReaderActivity reader = KioskHost.openReader(KioskHost.startKiosk(), 102);
        ViewPager pager = getPager(reader);
        // Waits for the first preview page to draw before counting items.
        KioskHost.runUntil(() -> getPageBitmap(pager) != null);
        assertEquals(3, pager.getAdapter().getCount()); // the two preview pages and the payment page
        View jumpToPayment = reader.findViewById(R.id.reader_jump_to_payment_page_button);
        assertTrue(jumpToPayment.isShown());

        swipeToNextPage(pager);
        // Pressing the jump button on the second item moves straight to item 2, the payment page.
        jumpToPayment.performClick();
        waitForItem(pager, 2);
        ReaderPaymentPageFragment payment = getCurrentFragment(pager, ReaderPaymentPageFragment.class);
        assertTrue(payment.getView().findViewById(R.id.reader_payment_fragment_purchase_button).isShown());
        // On the payment page the jump button must be fully transparent. The tolerance is zero.
        assertEquals(0, jumpToPayment.getAlpha(), 0);
        // The third page of the paid edition is not on disk.
        assertFalse(new File(reader.getFilesDir(), "editions/102/pages/1023").exists());
    }

    @Test
    public void backUndoesAPageJumpThenLeavesToCoversWithoutNewLabelHomeClosesAndHelpShowsOnFirstOpenOnly()
            throws Exception {
        MainActivity kiosk = KioskHost.startKiosk();
        ReaderActivity reader = KioskHost.openReader(kiosk, 101);
        // The first opening starts HelpReaderActivity. Building it from the captured intent checks
        // that its window is shown.
        Intent help = KioskHost.takeStartedActivity(reader, HelpReaderActivity.class);
        assertTrue(Robolectric.buildActivity(HelpReaderActivity.class, help).setup().get().getWindow().getDecorView().isShown());
        ViewPager pager = getPager(reader);
        waitForPageColor(pager, 0.5f, PAGE_1);

        tapPage(pager, 190, 940); // the link to page 3 on page 1
        // The link leads to item 2, which is page 3. The first back returns to item 0 without
        // finishing the reader, and the second back finishes it.
        waitForItem(pager, 2);
        reader.onBackPressed();
        waitForItem(pager, 0);
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // The reader's result code is passed to the kiosk by hand through receiveResult, then 300
        // ms are run.
        shadowOf(kiosk).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), null);
        KioskHost.runFor(300);
        GridView covers = (GridView) kiosk.findViewById(R.id.covers_grid);
        // After reading, edition 101 is the first cover, and its "new" flag is cleared both in the
        // grid item and in the database.
        assertEquals(101, ((Cover) covers.getAdapter().getItem(0)).mEditionId);
        assertEquals(View.GONE, covers.getChildAt(0).findViewById(R.id.covers_grid_item_new_label).getVisibility());
        assertFalse(DatabaseHelper.getCover(101).mIsNew);

        ReaderActivity again = KioskHost.openReader(kiosk, 101);
        // No help activity is started on the second opening.
        assertNull(KioskHost.takeStartedActivity(again, HelpReaderActivity.class));
        again.findViewById(R.id.reader_toolbar_home).performClick();
        assertTrue(again.isFinishing());
        // Home finishes the reader with result code 100. After the kiosk receives it, the covers
        // grid still has items.
        assertEquals(100, shadowOf(again).getResultCode());
        shadowOf(kiosk).receiveResult(again.getIntent(), 100, null);
        KioskHost.runFor(200);
        assertTrue(KioskHost.getItemCount(kiosk, R.id.covers_grid) > 0);
    }

    /** How many files in the folder this process holds open (Linux lists them under /proc/self/fd). */
    private static long countOpenFiles(File folder) {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            // The folder is made canonical so that it compares with the resolved targets the
            // descriptor links point to.
            String path = folder.getCanonicalPath();
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(path);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ViewPager getPager(ReaderActivity reader) {
        return (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
    }

    private static String getPageNumberText(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.reader_pulldown_page_number)).getText().toString();
    }

    private static <T extends Fragment> T getCurrentFragment(ViewPager pager, Class<T> cls) {
        try {
            // Any exception from the adapter's lookup fails the test as an AssertionError.
            return ((ReaderPageViewAdapter) pager.getAdapter()).getCurrentFragment(cls);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The bitmap the current page shows, null while it shows none. */
    private static Bitmap getPageBitmap(ViewPager pager) {
        Drawable drawable = getCurrentFragment(pager, PageFragment.class).mImageView.getDrawable();
        // During a fade the image is a TransitionDrawable, and its layer 1 is the one checked as
        // the page bitmap.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Waits until the current page's bitmap, at the given share of its width, has the colour. */
    private static void waitForPageColor(ViewPager pager, float xShare, int rgb) {
        KioskHost.runUntil(() -> {
            Bitmap bitmap = getPageBitmap(pager);
            // Samples row 2 at xShare of the width. For example, 0.5 on a 400-pixel-wide bitmap
            // gives x = 200.
            return bitmap != null && isNear(bitmap.getPixel((int) (bitmap.getWidth() * xShare), 2), rgb);
        });
    }

    /** Within the rounding of a 16-bit bitmap. */
    private static boolean isNear(int color, int rgb) {
        // A tolerance of 8 per channel covers RGB565, which keeps 5 bits of red and blue (steps of
        // 8) and 6 bits of green.
        return Math.abs(Color.red(color) - Color.red(rgb)) <= 8 && Math.abs(Color.green(color) - Color.green(rgb)) <= 8
                && Math.abs(Color.blue(color) - Color.blue(rgb)) <= 8;
    }

    /** A finger drags the page from right to left; the pager settles when it is drawn. */
    private static void swipeToNextPage(ViewPager pager) {
        // The target is one item past the current one. In a 400-wide pager the finger moves from x
        // 360 to 60 in five steps of 60 over 120 ms.
        int next = pager.getCurrentItem() + 1;
        float y = pager.getHeight() / 2F;
        float x = pager.getWidth() * 0.9F;
        float step = pager.getWidth() * 0.15F;
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x - step * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x - step * 5, y, 0));
        waitForItem(pager, next);
    }

    private static void waitForItem(ViewPager pager, int item) {
        KioskHost.runUntil(() -> {
            // computeScroll is called on every poll, so the scroller keeps advancing without any
            // drawing.
            pager.computeScroll();
            // Item n sits at scroll n * (width + margin). For example, item 2 in a 400-wide pager
            // with no margin is at 800.
            return pager.getCurrentItem() == item && pager.getScrollX() == item * (pager.getWidth() + pager.getPageMargin());
        });
        pager.computeScroll(); // the scroll ends; the pager shows the new item as its current one
        KioskHost.runFor(200);
    }

    /** A finger taps the current page at a point given in the page image's own pixels. */
    private static void tapPage(ViewPager pager, float pageX, float pageY) {
        PageFragment page = getCurrentFragment(pager, PageFragment.class);
        // Image pixels are first multiplied by the view's original image scale, then mapped
        // through the current image matrix into view coordinates for the touch.
        float scale = page.mImageView.getOriginalImageScale();
        float[] point = {pageX * scale, pageY * scale};
        Matrix matrix = page.mImageView.getImageMatrix();
        matrix.mapPoints(point);
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // The tap gets 500 ms to take effect before the caller checks the result.
        KioskHost.runFor(500);
    }
}
