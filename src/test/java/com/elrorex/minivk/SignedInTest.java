/*
 * Base for Robolectric tests that need a signed-in app backed by its own stub server. Before each
 * test a new server starts and the settings point at it with a token for user 1. After the test,
 * the server stops.
 */
package com.elrorex.minivk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VkStub;

/** Tests run against a fresh stand-in, with the app signed in as user 1. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {
    protected VkStub stub;

    @Before
    public void startSignedIn() throws Exception {
        stub = TestEnv.startStub();
        TestEnv.configure(stub, 1);
    }

    /** Makes the API and the relay fail as with no network, or reach the stand-in again. */
    protected void setOffline(boolean offline) {
        // Port 1 on loopback normally has no listener, so both the API and the relay requests fail
        // with a refused connection instead of reaching the server.
        String base = offline ? "http://127.0.0.1:1" : stub.base();
        AppPreferences.getInstance().Data.apiUrl = base + "/method/";
        AppPreferences.getInstance().Data.audioRelayUrl = base + "/audiorelay.php";
    }

    @After
    public void stopStub() {
        stub.stop();
    }
}
