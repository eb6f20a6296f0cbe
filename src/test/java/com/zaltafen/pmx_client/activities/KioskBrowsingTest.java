/*
 * Exercises browsing in the kiosk under Robolectric: topics that open category covers, bookmarks
 * that open the reader and can be deleted, search with its minimum length and date filter, the
 * filter overlay's apply and reset, and whether multi-line dialog texts fit their views. setUp
 * starts the stub server and a ready kiosk before each test, and tearDown stops the server. The
 * tests click cells found by their visible text, wait through KioskHost until counts or states
 * settle, and check titles, counts and the intents started for the reader. Dates go to DatePicker
 * with zero-based months, so 0 is January and 2 is March.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.KioskHost;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.BookmarksGridAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.updaters.EditionUpdater;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Topics, bookmarks, search and the filter overlay of the kiosk, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class KioskBrowsingTest {

    /**
     * One server per test instance. JUnit creates a new instance per test, so no server state
     * carries from one test to the next.
     */
    private final StubServer mServer = new StubServer();
    /**
     * Set in setUp once the kiosk has started. Every helper below reads its views from it.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer.start(StubServer.DEFAULT_PORT);
        mActivity = KioskHost.startKiosk();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void topicOpensItsCategoryWithTitleAndBackIcon() {
        // Tapping a topic opens the covers of its category, here 3 covers under the title
        // "Politics".
        click(R.id.topics_grid, "Election year");
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.covers_grid) == 3);
        // The extra wait lets the grid cells lay out before titles are read from the child views.
        KioskHost.runFor(300);

        assertEquals(Arrays.asList("City Courier 4/2025", "City Courier 2/2025", "News Digest 2024"), getCoverTitles());
        assertEquals(Collections.singletonList("Politics"), getTitleTexts());
        AdapterView<?> covers = (AdapterView<?>) mActivity.findViewById(R.id.covers_grid);
        // The info icon of the first cell opens a dialog with that edition's description.
        covers.getChildAt(0).findViewById(R.id.covers_grid_item_info_icon).performClick();
        KioskHost.runFor(100);
        assertEquals("Council votes on the new tram line.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.custom_alert_dialog_message)).getText().toString());
        assertTrue(mActivity.findViewById(R.id.kiosk_go_back_icon).isShown());
        mActivity.findViewById(R.id.kiosk_go_back_icon).performClick();
        // Back returns to the 2 topics.
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.topics_grid) == 2);
    }

    @Test
    public void bookmarkOpensReaderAtItsPageAndIsDeletedInDeleteMode() {
        mActivity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.covers_grid) > 0);
        // The bookmark is stored directly, the way the reader would store it, so the grid has one
        // entry to show.
        storeBookmarkOfSecondPage(101);
        mActivity.findViewById(R.id.left_menu_bookmarks_button).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.bookmarks_grid) > 0);
        BookmarksGridAdapter adapter = (BookmarksGridAdapter) ((BookmarksFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.middle_menu_fragment)).getGridAdapter();
        // The section header of the grid is the edition's title.
        assertEquals("City Courier 4/2025", ((TextView) adapter.getHeaderView(0, null, null)).getText().toString());
        assertEquals(Collections.singletonList("Bookmarks"), getTitleTexts());

        click(R.id.bookmarks_grid, "Page 2");
        ShadowActivity.IntentForResult reader = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(ReaderActivity.class.getName(), reader.intent.getComponent().getClassName());
        // The bookmark was stored from get(1), the second page, and the reader is asked for page
        // index 1, so page indices are zero-based.
        assertEquals(1, reader.intent.getIntExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, -1));

        // The long click switches the grid into delete mode. The click that follows on the same
        // cell then deletes the bookmark instead of opening it.
        longClick(R.id.bookmarks_grid, "Page 2");
        click(R.id.bookmarks_grid, "Page 2");
        KioskHost.runFor(200);
        assertEquals(0, DatabaseHelper.getBookmarksCount());
        // With the last bookmark gone, the empty-state text is shown.
        assertTrue(mActivity.findViewById(R.id.bookmarks_fragment_no_bookmarks_text).isShown());
    }

    @Test
    public void searchShowsResultsAndTheirCountOnlyForThreeOrMoreCharacters() {
        // "ha" has 2 characters, one below the minimum, so the search is refused with a toast and
        // no results list is created.
        search("ha");
        assertEquals("Please enter at least 3 characters.", ShadowToast.getTextOfLatestToast());
        assertNull(mActivity.findViewById(R.id.search_results_list));

        // "harbour" has 7 characters and yields 5 results spread over 2 editions.
        search("harbour");
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.search_results_list) > 0);
        KioskHost.runFor(300);
        assertEquals(5, KioskHost.getItemCount(mActivity, R.id.search_results_list));
        assertEquals(Collections.singletonList("5 results in 2 editions"), getTitleTexts());

        mActivity.findViewById(R.id.kiosk_filter_icon).performClick();
        KioskHost.runFor(300);
        // Month 2 is March, so the range is 1 to 31 March 2025. That range keeps 2 results in 1
        // edition.
        setDateRange(2025, 2, 1, 2025, 2, 31);
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.search_results_list) == 2);
        KioskHost.runFor(300);
        assertEquals(Collections.singletonList("2 results in 1 editions"), getTitleTexts());

        // Result cells are matched by their whole shown text, with title and snippet together.
        click(R.id.search_results_list, "Bakery boom. Three new bakeries opened near the harbour this quarter.");
        KioskHost.runUntil(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
        Intent reader = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // This result lies on page index 2, which is the third page.
        assertEquals(2, reader.getIntExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, -1));
    }

    @Test
    public void filterOverlayNarrowsCoversToDateRangeAndResets() {
        mActivity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.covers_grid) > 3);
        // The wait lets loading settle, so allCount holds the unfiltered count that reset must
        // bring back.
        KioskHost.runFor(1000);
        int allCount = KioskHost.getItemCount(mActivity, R.id.covers_grid);
        View filterIcon = mActivity.findViewById(R.id.kiosk_filter_icon);

        filterIcon.performClick();
        KioskHost.runFor(300);
        // With zero-based months this is 10 January to 31 March 2025, which leaves 3 covers.
        setDateRange(2025, 0, 10, 2025, 2, 31);
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.covers_grid) == 3);
        assertEquals(Arrays.asList("Business Weekly 3/2025", "City Courier 2/2025", "Travel Journal January 2025"),
                getCoverTitles());
        // The icon stays activated while a range is in force. The overlay closes once the range is
        // applied, so its apply button is gone.
        assertTrue(filterIcon.isActivated());
        assertNull(mActivity.findViewById(R.id.filter_overlay_apply_button));

        filterIcon.performClick(); // shows the range in force over "All editions"
        KioskHost.runFor(300);
        // The reopened overlay shows the range in force, read back from both pickers.
        assertDateShown(R.id.filter_overlay_date_from_picker, 2025, 0, 10);
        assertDateShown(R.id.filter_overlay_date_to_picker, 2025, 2, 31);
        mActivity.findViewById(R.id.filter_overlay_reset_button).performClick();
        // Reset drops the range and restores the count read before filtering.
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.covers_grid) == allCount);
        assertFalse(filterIcon.isActivated());
    }

    private void assertDateShown(int pickerId, int year, int month, int day) {
        DatePicker picker = (DatePicker) mActivity.findViewById(pickerId);
        // Comparing lists means a failure shows all three date fields in one message.
        assertEquals(Arrays.asList(year, month, day), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogTextsOfSeveralLinesShowWhole() {
        // The native graphics mode set on this test measures text with real rendering, so line
        // wrapping and heights can be checked.
        mActivity.findViewById(R.id.left_menu_all_editions).performClick();
        KioskHost.runUntil(() -> KioskHost.getItemCount(mActivity, R.id.covers_grid) > 3);
        KioskHost.runFor(300);
        AdapterView<?> covers = (AdapterView<?>) mActivity.findViewById(R.id.covers_grid);
        // The cell is found by its title, so the check uses this edition's description wherever it
        // sits in the grid.
        covers.getChildAt(findCell(covers, "Business Weekly 3/2025")).findViewById(R.id.covers_grid_item_info_icon).performClick();
        KioskHost.runFor(100);
        assertShownWhole((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_dialog_message));

        // The settings dialog is opened by its text from the decor view, and its hot-zone option
        // text is checked the same way.
        KioskHost.clickText(mActivity.getWindow().getDecorView(), "Settings");
        KioskHost.runFor(100);
        assertShownWhole((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_hotzones_highlighted));
    }

    private static void assertShownWhole(TextView text) {
        // The room inside the padding must be at least the text layout's height, otherwise lines
        // are cut off. For example, a 120 px view with 10 px padding at top and bottom leaves 100
        // px, enough for a 96 px layout but not for a 112 px one.
        assertTrue(text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom() >= text.getLayout().getHeight());
    }

    /** Sets the dates in the open filter overlay and applies them. */
    private void setDateRange(int yearFrom, int monthFrom, int dayFrom, int yearTo, int monthTo, int dayTo) {
        ((DatePicker) mActivity.findViewById(R.id.filter_overlay_date_from_picker)).updateDate(yearFrom, monthFrom, dayFrom);
        ((DatePicker) mActivity.findViewById(R.id.filter_overlay_date_to_picker)).updateDate(yearTo, monthTo, dayTo);
        // Applying reads the dates from the pickers, so both must be set before the click.
        mActivity.findViewById(R.id.filter_overlay_apply_button).performClick();
    }

    private void click(int gridId, String text) {
        AdapterView<?> grid = (AdapterView<?>) mActivity.findViewById(gridId);
        int i = findCell(grid, text);
        // Child indices count only laid-out cells, so the adapter position adds the first visible
        // position. With position 4 first visible and the text in child 2, the click goes to
        // position 6.
        int position = grid.getFirstVisiblePosition() + i;
        // performItemClick goes through the grid's item click listener, just as a tap would.
        grid.performItemClick(grid.getChildAt(i), position, grid.getAdapter().getItemId(position));
        KioskHost.runFor(100);
    }

    private void longClick(int gridId, String text) {
        AdapterView<?> grid = (AdapterView<?>) mActivity.findViewById(gridId);
        int i = findCell(grid, text);
        int position = grid.getFirstVisiblePosition() + i;
        // The long-click listener is called directly, with the position and id worked out the same
        // way as in click.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), position,
                grid.getAdapter().getItemId(position));
        KioskHost.runFor(100);
    }

    private static int findCell(AdapterView<?> grid, String text) {
        // Only laid-out children are searched, so an item scrolled off screen is reported as not
        // shown.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (KioskHost.getVisibleTexts(grid.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        // Fails the test and names the text that was sought.
        throw new AssertionError(text + " not shown");
    }

    private List<String> getCoverTitles() {
        List<String> titles = new ArrayList<>();
        AdapterView<?> grid = (AdapterView<?>) mActivity.findViewById(R.id.covers_grid);
        // Titles are read from visible cells rather than from the adapter, so the list follows
        // what is on screen, in screen order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.covers_grid_item_title)).getText().toString());
        }
        return titles;
    }

    private void search(String phrase) {
        ((EditText) mActivity.findViewById(R.id.kiosk_toolbar_search_input)).setText(phrase);
        // The icon's click runs the search on the text just set in the input.
        mActivity.findViewById(R.id.kiosk_toolbar_search_icon).performClick();
        KioskHost.runFor(100);
    }

    private List<String> getTitleTexts() {
        // The title row above the content holds the category name, "Bookmarks" or the result
        // count, depending on the mode.
        return KioskHost.getVisibleTexts(mActivity.findViewById(R.id.activity_main_filter_title_texts_in_row_layout));
    }

    /** The reader's part: the edition is stored with its pages and the second page bookmarked. */
    private void storeBookmarkOfSecondPage(long editionId) {
        // The edition is fetched from the test server and stored the way the reader's download
        // would store it, starting from empty metadata.
        EditionUpdater editionUpdater = new EditionUpdater();
        editionUpdater.setEditionId(editionId);
        editionUpdater.setEditionMetaData(EditionMetaData.createEmptyMetaData());
        editionUpdater.setEditionsJsonUrl("http://127.0.0.1:18080/editions/" + editionId + "/edition.json");
        // The callbacks are left empty, and completion is detected by polling the database below.
        editionUpdater.setUpdateListener(new UpdateListener<Edition>() {
            public void onJsonParsed(Edition edition) {
            }

            public void onDatabaseUpdated(Edition edition) {
            }

            public void onDatabaseUpdateFailed() {
            }

            public void onResponseFailed(String message) {
            }

            public void onNothingDidChange() {
            }
        });
        editionUpdater.requestUpdate();
        // Waits until the edition has stored pages. get(1) below needs at least two of them.
        KioskHost.runUntil(() -> DatabaseHelper.getPagesCountOfEdition(editionId) > 0);
        try {
            DatabaseHelper.createBookmark(DatabaseHelper.getPagesOfEdition(editionId).get(1));
        } catch (Exception e) {
            // Any failure to create the bookmark fails the test, with the cause attached.
            throw new AssertionError(e);
        }
    }
}
