/*
 * Robolectric tests that launch a GameActivity and check the screens its HelperLayouts puts on the
 * root view: the splash image with its progress bar, the looping waiting bar, switching the splash
 * type, choosing a resolution folder, the logo, and removal on destroy. The helpers read state
 * back from the root's direct children: shown() filters them by type, label() forces a draw so the
 * bar writes its text, and percent() parses the number in that text. loops() counts busy AsyncTask
 * pool threads to tell whether a background loop is running. Tests that depend on the bar's
 * animation poll with await until the label or the loop count reaches the expected value.
 */
package com.dalbelio.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameResource;
import com.dalbelio.doodleeverything.GameTestBase;
import com.dalbelio.doodleeverything.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

public class HelperLayoutsTest extends GameTestBase {

    private static ViewGroup root(GameActivity activity) {
        return activity.findViewById(R.id.root);
    }

    /**
     * Looks only at direct children of the root, not nested views, and keeps child order, so index
     * 0 is the first matching view. A view removed from the root drops out of the result, which
     * the hide and destroy checks depend on.
     */
    private static <T extends View> ArrayList<T> shown(GameActivity activity, Class<T> type) {
        ArrayList<T> views = new ArrayList<>();
        ViewGroup root = root(activity);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                views.add(type.cast(root.getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Takes the first ImageView child as the splash and expects a BitmapDrawable. Tests tell the
     * loaded images apart by bitmap height (8, 96 or 114 here).
     */
    private static Bitmap splashImage(GameActivity activity) {
        return ((BitmapDrawable) shown(activity, ImageView.class).get(0).getDrawable()).getBitmap();
    }

    /** Draws the bar, which writes its label, and returns the label. */
    private static String label(ClippingImageView bar) {
        bar.draw(new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888)));
        return bar.textView.getText().toString();
    }

    private static int percent(ClippingImageView bar) {
        // Keeps the text before the first '%', so "45%\nLoading" gives 45. A label without a
        // leading number makes parseInt throw.
        return Integer.parseInt(label(bar).split("%")[0]);
    }

    /** Background loops running now. */
    private static int loops() {
        // getActiveCount is approximate, so the loop test compares it with a count taken just
        // before, not with a fixed number.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount();
    }

    // 1
    @Test
    public void splashCoversTheRootWithTheBarInControlState() {
        GameActivity activity = launch().get();
        HelperLayouts screens = activity.m_helperLayouts;

        assertTrue(screens.splashIsShowing());
        assertEquals(GameActivity.DEFAULT_SPLASH, screens.haveToGameIsSplash());
        ImageView splash = shown(activity, ImageView.class).get(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        ArrayList<ClippingImageView> bars = shown(activity, ClippingImageView.class);
        assertEquals(1, bars.size());
        assertEquals(ClippingImageView.ProgressState.CONTROLL, bars.get(0).getStateProgress());
        // A higher child index is drawn later, so the bar sits on top of the full-screen splash.
        assertTrue(root(activity).indexOfChild(bars.get(0)) > root(activity).indexOfChild(splash));

        // While the splash is up, a request for the waiting screen returns false and adds no
        // second bar.
        assertFalse(screens.showWaiting(true));
        assertEquals(1, shown(activity, ClippingImageView.class).size());
    }

    // 2
    @Test
    public void progressSetsTheBarAndKeepsTheLastText() {
        GameActivity activity = launch().get();
        ClippingImageView bar = shown(activity, ClippingImageView.class).get(0);

        // 0.456 gives 45, not 46, so the percent is truncated. The label is the percent, a
        // newline, then the text.
        activity.m_helperLayouts.setProgress(0.456f, "Loading");
        assertEquals("45%\nLoading", label(bar));

        // A null text keeps the previous "Loading" and does not clear it.
        activity.m_helperLayouts.setProgress(0.5f, null);
        assertEquals("50%\nLoading", label(bar));
    }

    // 3, 4
    @Test
    public void hidingTheSplashReleasesTheLoopingWaitingScreen() {
        GameActivity activity = launch().get();
        HelperLayouts screens = activity.m_helperLayouts;

        // Hiding the splash takes both the image and its bar off the root.
        assertTrue(screens.showSplash(false));
        assertFalse(screens.splashIsShowing());
        assertTrue(shown(activity, ImageView.class).isEmpty());
        assertTrue(shown(activity, ClippingImageView.class).isEmpty());

        // The waiting screen is a ClippingImageView in INFINITY state with its text view GONE.
        // label() still reads the text, and the percent rises while the loop runs.
        assertTrue(screens.showWaiting(true));
        ClippingImageView bar = shown(activity, ClippingImageView.class).get(0);
        assertEquals(ClippingImageView.ProgressState.INFINITY, bar.getStateProgress());
        assertEquals(View.GONE, bar.textView.getVisibility());
        await(() -> percent(bar) >= 5);

        // Hiding removes the bar, and the stopped loop brings its percent back to 0.
        assertTrue(screens.showWaiting(false));
        assertTrue(shown(activity, ClippingImageView.class).isEmpty());
        await(() -> percent(bar) == 0);

        // Showing again reuses the same bar instance and restarts the loop.
        assertTrue(screens.showWaiting(true));
        assertSame(bar, shown(activity, ClippingImageView.class).get(0));
        await(() -> percent(bar) >= 5);

        // Asked to loop again while looping, or hidden and shown within one tick: still one loop.
        int running = loops();
        bar.playInfinity();
        screens.showWaiting(false);
        screens.showWaiting(true);
        await(() -> loops() == running);
        // Leaves the waiting screen hidden so that its loop ends.
        screens.showWaiting(false);
    }

    // 5
    @Test
    public void splashTypeSwitchesOnlyToAnImageTheFolderHas() {
        GameActivity activity = launch().get();
        HelperLayouts screens = activity.m_helperLayouts;

        // "load_bar" has an image in the folder (8 px tall here), so the switch succeeds. "night"
        // has none, so that call returns false and the type and image stay the same.
        assertTrue(screens.setTypeGameToSplash("load_bar"));
        assertEquals("load_bar", screens.haveToGameIsSplash());
        assertEquals(8, splashImage(activity).getHeight());

        assertFalse(screens.setTypeGameToSplash("night"));
        assertEquals("load_bar", screens.haveToGameIsSplash());
        assertEquals(8, splashImage(activity).getHeight());
    }

    // 6
    @Test
    public void withoutAResolutionFolderTheSplashIsNotSupported() {
        GameActivity activity = launch().get();
        assertTrue(activity.m_helperLayouts.splashIsSupport());

        // Built with an empty folder list, this SplashScreen has nothing to show, and each of the
        // four calls below returns false.
        SplashScreen none = new SplashScreen(activity, root(activity),
                Utils.getRealDeviceSizeInPixels(activity), new ArrayList<>(), GameActivity.DEFAULT_SPLASH);
        assertFalse(none.splashIsSupport());
        assertFalse(none.splashShow());
        assertFalse(none.setTypeSplash(GameActivity.DEFAULT_SPLASH));
        assertFalse(none.splashIsShowing());
    }

    // 7
    @Test
    public void logoShowsAndHides() {
        GameActivity activity = launch().get();
        View logo = activity.findViewById(R.id.splash_logo);

        activity.m_helperLayouts.hideLogo();
        assertEquals(View.GONE, logo.getVisibility());
        activity.m_helperLayouts.showLogo();
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    // 8
    @Test
    public void theDefaultScreenTakesTheCloserFolder() {
        // 320x470: 640x960 is closer than 640x1136
        assertEquals(96, splashImage(launch().get()).getHeight());
    }

    /**
     * w360dp-h640dp at xxhdpi (3x) gives a 1080x1920 screen. The tall folder's image, 114 px high,
     * wins here instead of the default 96 px one.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aTallScreenRanksTheTallFolderFirst() {
        GameActivity activity = launch().get();
        assertEquals(1080, Utils.getRealDeviceSizeInPixels(activity).mScreenWidth);
        assertEquals(114, splashImage(activity).getHeight());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void fixedResolutionRanksTheBuiltInSizes() {
        // This GameResource answers true for fixResolution and defers to the real resource for
        // other keys. The built-in sizes still rank the tall image first on this screen.
        useResources(new GameResource(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean getBoolean(String key, boolean defaultValue) {
                return key.equals("fixResolution") || super.getBoolean(key, defaultValue);
            }
        });
        assertEquals(114, splashImage(launch().get()).getHeight());
    }

    // 9
    @Test
    public void destroyRemovesBothScreensAndStopsTheLoop() {
        // One activity stays on the splash and the other switches to a running waiting loop. After
        // full teardown both roots are empty and the waiting bar's isEnd flag is set.
        ActivityController<GameActivity> splashUp = launch();
        ActivityController<GameActivity> waitingUp = launch();
        waitingUp.get().m_helperLayouts.showSplash(false);
        waitingUp.get().m_helperLayouts.showWaiting(true);
        ClippingImageView waiting = shown(waitingUp.get(), ClippingImageView.class).get(0);

        splashUp.pause().stop().destroy();
        waitingUp.pause().stop().destroy();

        assertTrue(shown(splashUp.get(), ImageView.class).isEmpty());
        assertTrue(shown(splashUp.get(), ClippingImageView.class).isEmpty());
        assertTrue(shown(waitingUp.get(), ClippingImageView.class).isEmpty());
        assertTrue(waiting.isEnd);
    }
}
