/*
 * Prepares the Robolectric app for tests against the stub server. startStub opens the server on a
 * free port from a JSON data file. configure writes that server's URLs into AppPreferences, and
 * for a nonzero user also a freshly issued token and id, then saves and calls VK.initialize(), so
 * it must follow startStub and precede any activity. startMain registers AudioService's binder
 * first and only then builds MainActivity, keeping the service in the shared static audioService
 * for the test to inspect. waitFor pumps the main looper until a condition holds.
 */
package com.elrorex.minivk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.service.AudioService;
import com.elrorex.minivk.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.VkStub;

/** Test helpers: the stand-in, the app's settings pointed at it, and the host's part of a phone. */
public class TestEnv {
    /** The service that the last started MainActivity's AudioPage is bound to. */
    public static AudioService audioService;

    public static VkStub startStub() throws Exception {
        // Port 0 lets the system pick a free port, so the address must be read through base()
        // after creation. The data file comes from the stubs.data system property, else from
        // stubs/data.json relative to the working directory.
        return new VkStub(System.getProperty("stubs.data", "stubs/data.json"), 0);
    }

    /** Points the app's settings at the stand-in; signs in as userId unless it is 0. */
    public static void configure(VkStub stub, int userId) {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.initialize(app.getFilesDir().getAbsolutePath() + "/");
        AppPreferences.Settings data = AppPreferences.getInstance().Data;
        data.apiUrl = stub.base() + "/method/";
        data.authUrl = stub.base() + "/token";
        data.audioRelayUrl = stub.base() + "/audiorelay.php";
        // With userId 0 no token or id is written, so the app keeps whatever sign-in state the
        // freshly initialized settings hold.
        if (userId != 0) {
            data.apiToken = stub.issueToken(userId);
            data.id = String.valueOf(userId);
        }
        AppPreferences.getInstance().save();
        VK.initialize();
    }

    /** Runs the UI thread's due work until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the 10 s bound. idle() only runs tasks already due
        // on the main looper, so the sleep gives other threads time to post theirs. The condition
        // is checked after each idle, so one that already holds returns before any sleep.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Registers AudioService's binder for AudioPage's bind, as the phone would, and returns the service. */
    public static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric then hands this binder to any bindService call naming AudioService's
        // component. onBind(null) is called directly because no real binding takes place.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    public static ActivityController<MainActivity> startMain() {
        // The binder has to be registered before setup(), because setup() drives the activity
        // through create, start and resume, where the binding is requested.
        audioService = bindAudioService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
