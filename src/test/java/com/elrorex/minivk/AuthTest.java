/*
 * Checks AuthActivity's password sign-in against a VkStub server that is started fresh for each
 * test and stopped after it. signInForm configures TestEnv for the stub, builds the activity and
 * fills both fields. Tests then call onRequestAuth and wait for the asynchronous result through
 * TestEnv.waitFor. Outcomes are read from the saved id in AppPreferences, the next started
 * activity, the latest toast and the visibility of the code field.
 */
package com.elrorex.minivk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elrorex.minivk.ui.activities.AuthActivity;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivkv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.VkStub;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private VkStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestEnv.startStub();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private AuthActivity signInForm(String login, String password) {
        TestEnv.configure(stub, 0);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_username)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        return activity;
    }

    /**
     * Consumes the intent, so a second call returns the one after it, or null.
     */
    private Intent nextStarted(AuthActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInSavesTokenAndOpensMain() throws Exception {
        AuthActivity activity = signInForm("ivan", "secret");
        assertEquals(View.GONE, activity.findViewById(R.id.login_2fa).getVisibility());

        activity.onRequestAuth(null);
        // Waiting on both conditions keeps the assertions below from reading state that sign-in
        // has not finished writing.
        assertTrue(TestEnv.waitFor(() -> AppPreferences.getInstance().Data.id != null && shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("1", AppPreferences.getInstance().Data.id);

        // Stay signed in: the saved token sends the launcher straight on.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void refusedPasswordShowsToast() throws Exception {
        AuthActivity activity = signInForm("ivan", "wrong");
        activity.onRequestAuth(null);
        assertTrue(TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null));
        // The toast joins the activity's own prefix to the error_description text of the reply.
        assertEquals("Произошла ошибка: Username or password is incorrect", ShadowToast.getTextOfLatestToast());
        // A refused password starts no activity.
        assertEquals(null, nextStarted(activity));
    }

    @Test
    public void twoFactorShowsCodeFieldThenSendsCode() throws Exception {
        AuthActivity activity = signInForm("maria", "maria-pass");
        activity.onRequestAuth(null);
        // The first submit, sent without a code, gets need_validation back, which reveals the code
        // field and its label.
        assertTrue(TestEnv.waitFor(() -> activity.findViewById(R.id.login_2fa).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_2fa_text).getVisibility());

        ((EditText) activity.findViewById(R.id.login_2fa)).setText("123456");
        // Submitting again sends the typed code, and sign-in completes as the second account, with
        // id "2".
        activity.onRequestAuth(null);
        assertTrue(TestEnv.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals("2", AppPreferences.getInstance().Data.id);
    }

    @Test
    public void codeHelpShowsDialog() throws Exception {
        // Empty fields are enough here, because the help dialog needs no request to the server.
        AuthActivity activity = signInForm("", "");
        activity.onRequestCodeHelp(null);
        // The latest dialog is cast to AlertDialog so its title can be read through the shadow.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Не приходит код?", shadowOf(dialog).getTitle().toString());
    }
}
