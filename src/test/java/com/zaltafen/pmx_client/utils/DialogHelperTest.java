/*
 * Checks that DialogHelper.showAlertDialog shows a dialog with a two-button row, that the buttons
 * reach the given listener as BUTTON_POSITIVE and BUTTON_NEGATIVE, and that a click closes the
 * dialog. Each round shows a new dialog on a plain activity, idles the main looper, finds the
 * button by its text and clicks it.
 */
package com.zaltafen.pmx_client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaltafen.pmx_client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Runs without PMXApplication, whose start binds the download service that these tests do not need. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogHelperTest {

    /**
     * Holds the which values in click order, one per dialog.
     */
    private final List<Integer> mClicks = new ArrayList<>();

    @Test
    public void buttonsReachListenerAsPositiveAndNegative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // "OK" must come back as positive and "Cancel" as negative, in that order.
        clickInNewDialog(activity, "OK");
        clickInNewDialog(activity, "Cancel");

        assertEquals(2, mClicks.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) mClicks.get(0));
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) mClicks.get(1));
    }

    private void clickInNewDialog(Activity activity, String buttonText) {
        // please_wait serves as both texts; the test reads only the buttons.
        DialogHelper.showAlertDialog(activity, R.string.please_wait, R.string.please_wait,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mClicks.add(which);
                    }
                });
        // The idle lets the dialog be shown before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.custom_alert_dialog_buttons_row);
        assertEquals(2, buttons.getChildCount());

        findButton(buttons, buttonText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog must be closed once its button is clicked.
        assertFalse(dialog.isShowing());
    }

    /**
     * Matches by exact text and treats every child of the row as a Button; throws an
     * AssertionError naming the text when nothing matches.
     */
    private static View findButton(ViewGroup buttons, String text) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
