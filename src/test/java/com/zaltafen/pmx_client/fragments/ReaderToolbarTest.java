/*
 * Tests the reader's toolbar panels against a stub server. Setup starts the server, opens edition
 * 101 from the kiosk, waits for its download to end, clears the activity starts recorded so far,
 * and opens the slider before it looks up the toolbar grid. Each test clicks toolbar icons and
 * taps grid or list items through helpers that then run the host for fixed times. Tests wait on
 * item counts where loading takes longer, and check the shown page by both the view pager index
 * and the page-number label.
 */
package com.zaltafen.pmx_client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.KioskHost;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader's toolbar panels, with the free edition 101 opened from the kiosk and downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class ReaderToolbarTest {

    /**
     * Started on its default port before each test and stopped after it.
     */
    private final StubServer mServer = new StubServer();
    private ReaderActivity mReader;
    /**
     * All panels share this one grid and each fills it with its own items, so tests wait on its
     * count after switching panels.
     */
    private AdapterView<?> mGrid;

    @Before
    public void setUp() throws Exception {
        mServer.start(StubServer.DEFAULT_PORT);
        mReader = KioskHost.openReader(KioskHost.startKiosk(), 101);
        // The download must end first so that pages, thumbnails and search data exist before any
        // panel is used.
        KioskHost.runUntil(() -> !DownloadManager.getInstance().isDownloadRunning(101));
        // Drops the starts recorded while opening, so getNextStartedActivity in a test returns
        // only starts the test caused.
        shadowOf(mReader).clearNextStartedActivities();
        click(R.id.slider_grip_button);
        mGrid = (AdapterView<?>) mReader.findViewById(R.id.reader_toolbar_grid);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void eachPanelOpensFromItsIconAndItsItemJumpsToItsPage() {
        click(R.id.reader_toolbar_bookmarks);
        click(R.id.reader_toolbar_pages);
        // Four items, one per page of edition 101; position 2 is page 3 because positions start at
        // 0.
        KioskHost.runUntil(() -> mGrid.getCount() == 4);
        tapItem(mGrid, 2);
        assertPageShown(3);
        // Bookmarks page 3, the page now shown; the bookmarks panel later lists this as its single
        // entry.
        click(R.id.reader_pulldown_bookmark_button);

        click(R.id.reader_toolbar_gallery);
        // Position 0 is this image, and tapping it must jump to page 2.
        KioskHost.runUntil(() -> mGrid.getCount() == 1); // the harbour image on page 2
        tapItem(mGrid, 0);
        assertPageShown(2);

        click(R.id.reader_toolbar_bookmarks);
        KioskHost.runUntil(() -> mGrid.getCount() == 1);
        tapItem(mGrid, 0);
        assertPageShown(3);

        // a long tap switches to delete mode, where a tap deletes the bookmark
        mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, mGrid.getChildAt(0), 0, 0);
        // Lets delete mode take effect before the marker's visibility is checked.
        KioskHost.runFor(100);
        assertEquals(View.VISIBLE, mGrid.getChildAt(0).findViewById(R.id.reader_toolbar_grid_item_delete_marker).getVisibility());
        tapItem(mGrid, 0);
        // In delete mode a tap removes the bookmark instead of jumping, so the page stays at 3.
        KioskHost.runUntil(() -> mGrid.getCount() == 0);
        assertPageShown(3);
        // The button text returns to "Bookmark" once the shown page is no longer bookmarked.
        assertEquals("Bookmark", getText(R.id.reader_pulldown_bookmark_button));
    }

    @Test
    public void pagesShowTheirThumbnailsOnceCreated() {
        // Thumbnails are made after the pages, so this waits until all four visible cells hold a
        // bitmap.
        KioskHost.runUntil(() -> mGrid.getChildCount() == 4 && countThumbnailsShown() == 4);
    }

    /**
     * Counts only visible cells whose image is a BitmapDrawable with a non-null bitmap; any other
     * drawable, or none, counts 0.
     */
    private int countThumbnailsShown() {
        int count = 0;
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            Drawable image = ((ImageView) mGrid.getChildAt(i).findViewById(R.id.reader_toolbar_grid_item_image)).getDrawable();
            count += image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null ? 1 : 0;
        }
        return count;
    }

    @Test
    public void searchListsTheHitsAndOpensTheTappedOne() {
        click(R.id.reader_toolbar_search);
        // "fe" is refused, and the refusal shows as the not-valid toast.
        search("fe");
        assertEquals(mReader.getString(R.string.toast_search_phrase_not_valid), ShadowToast.getTextOfLatestToast());

        search("Festival");
        AdapterView<?> hits = (AdapterView<?>) mReader.findViewById(R.id.reader_toolbar_search_results);
        // Two hits are expected, one labelled "Page 4"; tapping position 1 must show page 4 and
        // start the article activity for widget 10142.
        KioskHost.runUntil(() -> hits.getCount() == 2);
        assertTrue(KioskHost.getVisibleTexts(hits).contains("Page 4"));
        tapItem(hits, 1);
        assertPageShown(4);
        Intent article = shadowOf(mReader).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(10142, article.getLongExtra(ActivityLauncher.INTENT_KEY_WIDGET_ID, 0));
    }

    @Test
    public void sharingGoesByMailToAllAndToFacebooksWebPage() {
        click(R.id.reader_toolbar_sharing);
        View panel = mReader.findViewById(R.id.reader_toolbar_sharing_panel);
        assertTrue(panel.isShown());

        KioskHost.clickText(panel, "Mail");
        Intent mail = shadowOf(mReader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("City Courier 4/2025", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        KioskHost.clickText(panel, "Share");
        Intent chooser = shadowOf(mReader).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("City Courier 4/2025"));

        KioskHost.clickText(panel, "Facebook");
        Intent facebook = shadowOf(mReader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // The shared link is passed as the URL-encoded u parameter of the sharer page.
        assertTrue(facebook.getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2F"));
    }

    /**
     * Sets the phrase and fires the search IME action as the keyboard's search key would, then
     * runs the host 300 ms.
     */
    private void search(String phrase) {
        EditText input = (EditText) mReader.findViewById(R.id.reader_toolbar_search_input);
        input.setText(phrase);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        KioskHost.runFor(300);
    }

    /**
     * Runs the host 300 ms after the click so that panel changes settle before the next step.
     */
    private void click(int id) {
        mReader.findViewById(id).performClick();
        KioskHost.runFor(300);
    }

    /**
     * The first 200 ms give the list time to lay out, since getChildAt returns null for a position
     * with no laid-out child.
     */
    private static void tapItem(AdapterView<?> list, int position) {
        KioskHost.runFor(200);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        KioskHost.runFor(300);
    }

    private String getText(int id) {
        return ((TextView) mReader.findViewById(id)).getText().toString();
    }

    /**
     * The pager index is zero-based, so page 3 is item 2; the label must read "Page 3" as well.
     */
    private void assertPageShown(int pageNumber) {
        assertEquals(pageNumber - 1, ((ViewPager) mReader.findViewById(R.id.reader_fragment_view_pager)).getCurrentItem());
        assertEquals("Page " + pageNumber, getText(R.id.reader_pulldown_page_number));
    }
}
