/*
 * Checks small UI pieces on a bare Activity, with no server or sign-in. It covers TabButton
 * swapping its background between two drawable resources, and AvatarView getting through measure,
 * layout and draw with a bitmap set. One test walks several helpers in turn: Utils.lerp,
 * CustomDrawableAnimation's progress over real time, PVS.isViewVisible against the activity's
 * default display, and the toast from DialogUtils.showNetworkErrorNotify.
 */
package com.elrorex.minivk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.elrorex.minivk.ui.DialogUtils;
import com.elrorex.minivk.ui.Utils;
import com.elrorex.minivk.ui.utils.PVS;
import com.elrorex.minivk.ui.widget.AvatarView;
import com.elrorex.minivk.ui.widget.CustomDrawableAnimation;
import com.elrorex.minivk.ui.widget.TabButton;
import com.elrorex.minivkv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new instance per test method, so every test gets its own activity, used only
     * as context and content window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tabButtonSwapsIdleAndHotBackgrounds() {
        TabButton button = new TabButton(activity, null);
        button.setActive(true);
        BitmapDrawable hot = (BitmapDrawable) button.getBackground();
        // getCreatedFromResId reports which resource the shadowed drawable was loaded from, so the
        // test can tell the hot image from the idle one.
        assertEquals(R.drawable.button_hot, shadowOf(hot).getCreatedFromResId());
        button.setActive(false);
        assertEquals(R.drawable.button_bg, shadowOf(button.getBackground()).getCreatedFromResId());
        button.setActive(true);
        // assertSame checks identity: turning active again must reuse the first hot drawable, not
        // load a new one.
        assertSame(hot, button.getBackground());
    }

    @Test
    public void avatarViewLoadsMaskAndDraws() {
        AvatarView avatar = new AvatarView(activity, null);
        avatar.setImageBitmap(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        FrameLayout root = new FrameLayout(activity);
        root.addView(avatar, 40, 40);
        activity.setContentView(root);
        // Exact 40x40 measure and layout give the avatar a real size, so draw reaches its sizing
        // and masking with nonzero bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 40, 40);
        // The draw goes into an offscreen 40x40 bitmap. The test passes when it completes without
        // throwing and the image is still set.
        avatar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)));
        assertNotNull(avatar.getDrawable());
    }

    @Test
    public void helpersWorkAsDocumented() throws Exception {
        // 4 is a quarter of the way from 2 to 10: 2 + (10 - 2) * 0.25.
        assertEquals(4f, Utils.lerp(2, 10, 0.25f), 1e-6);

        CustomDrawableAnimation anim = new CustomDrawableAnimation(new View(activity));
        anim.setDuration(250);
        anim.start();
        // After 100 ms of a 250 ms run, an even pace would give 0.4. The bounds of 0.3 and 1 leave
        // room for timing jitter while still proving progress is neither stalled nor finished.
        Thread.sleep(100);
        assertTrue(anim.getProgress() > 0.3f && anim.getProgress() < 1f);

        View view = new View(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, 100, 100);
        activity.setContentView(root);
        // The view spans y from -50 to 50, half above the top edge, and must still count as
        // visible.
        view.layout(0, -50, 100, 50);
        assertTrue(PVS.isViewVisible(activity.getWindowManager().getDefaultDisplay(), view));
        // At y 5000 the view lies far below the default display, so it must count as not visible.
        view.layout(0, 5000, 100, 5100);
        assertFalse(PVS.isViewVisible(activity.getWindowManager().getDefaultDisplay(), view));

        // ShadowToast records the latest toast, so its text can be read back without a visible
        // window.
        DialogUtils.showNetworkErrorNotify(activity, "Нет сети");
        assertEquals("Нет сети", ShadowToast.getTextOfLatestToast());
    }
}
