/*
 * Checks CallableExecutor's limit on callables running at once, and how it reports finished and
 * failed callables. The callables keep the current count of running ones in mRunning and the
 * highest count in mMostRunning, sleep 100 ms, and may throw. A worker thread hands them to
 * execute while the test thread sleeps and idles the main looper until the listener has reported
 * enough outcomes. Counters are atomic because callables run on executor threads, and the outcome
 * lists are copy-on-write so they can be read while being filled.
 */
package com.zaltafen.pmx_client.utils.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zaltafen.pmx_client.listener.CallableExecutorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs without PMXApplication, whose start binds the download service that these tests do not need. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallableExecutorTest {

    /**
     * The first test expects the peak concurrency to equal this exactly, not just stay below it.
     */
    private static final int MAX_EXECUTIONS = 2;

    private final List<Callable<Void>> mFinished = new CopyOnWriteArrayList<>();
    private final List<Callable<Void>> mFailed = new CopyOnWriteArrayList<>();
    private final AtomicInteger mRunning = new AtomicInteger();
    /**
     * Highest value mRunning reached during a test.
     */
    private final AtomicInteger mMostRunning = new AtomicInteger();

    private final CallableExecutor<Void, Callable<Void>> mExecutor =
            new CallableExecutor<>(MAX_EXECUTIONS, new CallableExecutorListener<Callable<Void>>() {
                @Override
                public void onExecutionFinished(Callable<Void> callable) {
                    mFinished.add(callable);
                }

                @Override
                public void onExecutionFailed(Callable<Void> callable, Exception exception) {
                    mFailed.add(callable);
                }

                @Override
                public void onExecutionCancelled(Callable<Void> callable) {
                }
            });

    @Test
    public void runsAtMostItsLimitAtOnce() throws Exception {
        executeFromWorkerThread(createCallable(false), createCallable(false), createCallable(false),
                createCallable(false), createCallable(false));

        // Five callables at two at a time take three rounds of about 100 ms, well inside the 5 s
        // the wait allows.
        waitForOutcomes(5);
        assertEquals(5, mFinished.size());
        // With five callables waiting, both slots must have been in use together, so the peak is
        // exactly 2.
        assertEquals(MAX_EXECUTIONS, mMostRunning.get());
        // Once all outcomes are in, nothing may remain queued or running.
        assertTrue(mExecutor.isEmpty());
    }

    @Test
    public void failingCallableIsReportedFailedNotFinished() throws Exception {
        Callable<Void> failing = createCallable(true);
        // A failing and a working callable side by side show that one failure does not stop the
        // other.
        Callable<Void> working = createCallable(false);
        executeFromWorkerThread(failing, working);

        waitForOutcomes(2);
        assertEquals(1, mFailed.size());
        assertTrue(mFailed.contains(failing));
        assertEquals(1, mFinished.size());
        assertTrue(mFinished.contains(working));
    }

    private Callable<Void> createCallable(final boolean isFailing) {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The count is lowered before the optional throw, so a failing callable also stops
                // counting as running.
                int running = mRunning.incrementAndGet();
                // Taking the max keeps the peak correct even when two threads raise the count at
                // the same moment.
                mMostRunning.accumulateAndGet(running, Math::max);
                Thread.sleep(100);
                mRunning.decrementAndGet();
                if (isFailing) {
                    throw new Exception("download failed");
                }
                return null;
            }
        };
    }

    /**
     * execute blocks while all slots are taken and slots are freed on the main thread, so the
     * callables are handed in from another thread, as the download service does.
     */
    @SafeVarargs
    private final void executeFromWorkerThread(final Callable<Void>... callables) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Callable<Void> callable : callables) {
                    try {
                        mExecutor.execute(callable);
                    } catch (Exception e) {
                        // Wrapping ends only the worker thread; the test then fails at its checks
                        // because outcomes are missing.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }).start();
    }

    private void waitForOutcomes(int count) throws InterruptedException {
        // Up to 200 rounds of 25 ms (5 s); each round idles the main looper so that work queued
        // there runs. Returns early once the count is reached and never fails by itself.
        for (int i = 0; i < 200 && mFinished.size() + mFailed.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
