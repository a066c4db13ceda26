/*
 * Drives one launch end to end under Robolectric with native graphics. TestEnv starts and
 * configures the VkStub server, then AuthActivity is built; if it shows the Войти button, the
 * login and password system properties are typed and submitted. If the launcher then started an
 * activity, that intent opens MainActivity, and the services it asked for are started by hand, as
 * the host would. After the main looper idles, the screen's class, title, visible texts and any
 * toast are printed, and the decor view is drawn into a PNG.
 */
package com.elrorex.minivk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrorex.minivk.service.AudioService;
import com.elrorex.minivk.service.NotificationService;
import com.elrorex.minivk.ui.activities.AuthActivity;
import com.elrorex.minivk.ui.activities.MainActivity;
import com.elrorex.minivkv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.VkStub;

/**
 * The app's start: the stand-in servers, then the launcher as a user meets it. Run with
 * mvn test -Dtest=AppStart -Dlogin=... -Dpassword=... [-Dcode=...]; it prints the screen reached
 * and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Depth-first search by exact label: the first matching Button in child order wins, and null
     * comes back when there is none.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void printTexts(View view) {
        // A view that is not visible cuts off its whole subtree. Buttons and EditTexts print too,
        // since they are TextViews.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        VkStub stub = TestEnv.startStub();
        TestEnv.configure(stub, 0);

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Activity shown = auth;
        // With no Войти button the form is not filled; any activity the launcher started on its
        // own is picked up below.
        if (findButton(auth.getWindow().getDecorView(), "Войти") != null) {
            ((EditText) auth.findViewById(R.id.login_username)).setText(System.getProperty("login", ""));
            ((EditText) auth.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
            findButton(auth.getWindow().getDecorView(), "Войти").performClick();
            // Sign-in answers on a worker thread, so the wait ends on whichever outcome appears
            // first: a started activity, an error toast, or the shown code field.
            TestEnv.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null
                    || auth.findViewById(R.id.login_2fa).getVisibility() == View.VISIBLE);
            // A two-factor account: the code given with -Dcode is typed and Войти pressed again.
            if (auth.findViewById(R.id.login_2fa).getVisibility() == View.VISIBLE && System.getProperty("code") != null) {
                ((EditText) auth.findViewById(R.id.login_2fa)).setText(System.getProperty("code"));
                findButton(auth.getWindow().getDecorView(), "Войти").performClick();
                TestEnv.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
            }
        }

        // Unlike peek, this takes the intent off the queue.
        Intent next = shadowOf(auth).getNextStartedActivity();
        if (next != null) {
            // The host's part: the services MainActivity asks for are created, started and bound.
            AudioService audio = TestEnv.bindAudioService();
            shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Drains every service start that MainActivity requested; service classes other than
            // these two are ignored.
            for (Intent service; (service = shadowOf(shown).getNextStartedService()) != null; ) {
                if (service.getComponent().getClassName().equals(NotificationService.class.getName()))
                    Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
                else if (service.getComponent().getClassName().equals(AudioService.class.getName()))
                    audio.onStartCommand(service, 0, 1);
            }
            // The condition never holds, so this returns only when waitFor gives up, which leaves
            // time for the screen's background loads.
            TestEnv.waitFor(() -> false);
        }
        // Lets the screen's fades finish, as a person would wait for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("Screen: " + shown.getClass().getName());
        TextView logo = shown.findViewById(R.id.logo);
        // Screens with a logo view show their title there; others fall back to the activity title.
        System.out.println("Title: " + (logo != null ? logo.getText() : shown.getTitle()));
        printTexts(shown.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View decor = shown.getWindow().getDecorView();
        // The decor must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        stub.stop();
    }
}
