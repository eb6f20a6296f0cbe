/*
 * Checks when AutomaticInvokerTask calls its listener. Each test builds tasks whose doInBackground
 * returns a fixed value or throws, and runs them through Utils.executeBackgroundTask. It then
 * waits on get and idles the main looper, so that any listener call made there has happened before
 * the checks. Listeners record their calls in mResults.
 */
package com.zaltafen.pmx_client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Runs without PMXApplication, whose start binds the download service that these tests do not need. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutomaticInvokerTaskTest {

    /**
     * Each listener call appends one entry, so the size counts the calls.
     */
    private final List<Object> mResults = new ArrayList<>();

    @Test
    public void voidListenerIsCalledWithNullResult() throws Exception {
        run(createTask(null, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                mResults.add("void");
            }
        }));

        // A Void listener is called exactly once, with a null result.
        assertEquals(1, mResults.size());
    }

    @Test
    public void typedListenerGetsNonNullResultOnly() throws Exception {
        AutomaticInvokerTaskListener<String> listener = new AutomaticInvokerTaskListener<String>() {
            @Override
            public void onTaskFinished(String result) {
                mResults.add(result);
            }
        };

        // A null result, a thrown exception and a lambda listener must each end with no call at
        // all.
        run(createTask(null, listener));
        run(createFailingTask(listener));
        run(createTask(null, mResults::add)); // a lambda's interface has no type argument to read
        assertTrue(mResults.isEmpty());

        // Only a non-null result reaches the typed listener, and it arrives unchanged.
        run(createTask("cover", listener));
        assertEquals(1, mResults.size());
        assertEquals("cover", mResults.get(0));
    }

    /**
     * The result is fixed when the task is made and returned by doInBackground as it is, null
     * included.
     */
    private static <R> AutomaticInvokerTask<R> createTask(final R result, AutomaticInvokerTaskListener<R> listener) {
        return new AutomaticInvokerTask<R>(listener) {
            @Override
            protected R doInBackground() {
                return result;
            }
        };
    }

    private static AutomaticInvokerTask<String> createFailingTask(AutomaticInvokerTaskListener<String> listener) {
        return new AutomaticInvokerTask<String>(listener) {
            @Override
            protected String doInBackground() throws Exception {
                throw new Exception("no data");
            }
        };
    }

    /**
     * get waits for the background part to end; the idle then runs the work queued on the main
     * looper.
     */
    private static void run(AutomaticInvokerTask<?> task) throws Exception {
        Utils.executeBackgroundTask(task);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
