/*
 * Checks the account and login calls against a StubServer. Creating an account must store an auth
 * token, and registering must then get 201. A login with the wrong password must fail with HTTP
 * 401. Both listener kinds append one entry per callback to mCalls. waitForCalls pumps the main
 * looper until the expected number of entries arrives, so each request is checked only after its
 * answer.
 */
package com.zaltafen.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerHelperTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh server and an empty
     * call list.
     */
    private final StubServer mServer = new StubServer();
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears ETags stored by any earlier test so each test starts from the same cache state.
        ETagCache.removeAllETags();
        mServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void loginWithWrongPasswordFails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AccountHelper.handleCreateAccountRequest(activity, createAccountCreationListener());
        // The account must exist before registering, because the register request relies on the
        // token stored here.
        waitForCalls(1);
        assertEquals("created", mCalls.get(0));
        assertFalse(TextUtils.isEmpty(PreferencesHelper.getAuthToken()));

        // The server knows the device by the stored token only, so registering shows it is sent.
        ServerHelper.sendRegisterUserRequest(new User("ann@example.com", "secret").toJsonString(), createRequestListener());
        waitForCalls(2);
        assertEquals("201", mCalls.get(1));

        ServerHelper.sendLoginUserRequest(new User("ann@example.com", "wrong").toJsonString(), createRequestListener());
        waitForCalls(3);
        // Passing the entry as the message shows the actual failure text if it does not start as
        // expected.
        assertTrue(mCalls.get(2), mCalls.get(2).startsWith("failed: HTTP 401"));
    }

    private AccountCreationListener createAccountCreationListener() {
        return new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                mCalls.add("created");
            }

            @Override
            public void onAccountCreationFailed() {
                mCalls.add("creationFailed");
            }
        };
    }

    private RequestListener<Reader> createRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader response, int statusCode) {
                mCalls.add(String.valueOf(statusCode));
            }

            @Override
            public void onResponseFailed(Exception e) {
                mCalls.add("failed: " + e.getMessage());
            }
        };
    }

    /**
     * Callbacks are posted to the main looper, which Robolectric runs only when idled. The loop
     * idles it every 10 ms until count entries exist or 10 s pass. The final equality also fails
     * when extra entries arrived.
     */
    private void waitForCalls(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (mCalls.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, mCalls.size());
    }
}
