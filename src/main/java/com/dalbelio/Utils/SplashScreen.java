/*
 * Builds a full-screen splash image and a progress bar from the folder in the first pair of the
 * ranked list, and adds both to the root or removes both from it. With no folder, nothing is
 * built, and show and type changes return false. The m_showing flag keeps repeated show and hide
 * calls from adding or removing the views twice. destroy hides the views before it releases the
 * bar.
 */
package com.dalbelio.Utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The splash image of the current type, taken from the closest resolution folder and laid over the
 * root, with a progress bar that the game drives.
 */
public class SplashScreen {

    private final ViewGroup m_root;
    private final Utils.ScreenInfo m_screenInfo;
    // The first folder of the ranked list, or null when there is none.
    private final String m_folder;
    private String m_type;

    private ImageView m_image;
    private ClippingImageView m_progress;
    private boolean m_showing = false;

    public SplashScreen(Activity activity, ViewGroup root, Utils.ScreenInfo screenInfo,
                        ArrayList<Pair<Float, String>> ratio, String defaultSplash) {
        m_root = root;
        m_screenInfo = screenInfo;
        // Only the first pair's folder string is used, and its Float is ignored here. File names
        // are appended to the folder directly, so the folder needs a trailing separator: "folder/"
        // + "splash" + ".png" gives "folder/splash.png".
        m_folder = (ratio != null && !ratio.isEmpty()) ? ratio.get(0).second : null;
        m_type = defaultSplash;

        if (m_folder != null) {
            m_image = new ImageView(activity);
            m_image.setScaleType(ImageView.ScaleType.FIT_XY);
            // A missing asset loads as null, which leaves the image view empty instead of failing.
            m_image.setImageBitmap(Utils.loadAssetBitmap(activity, m_folder + m_type + ".png"));

            m_progress = Utils.newProgressBar(activity, m_folder);
            m_progress.changeStateProgress(ClippingImageView.ProgressState.CONTROLL);
        }
    }

    public boolean splashIsSupport() {
        return m_folder != null;
    }

    public boolean splashIsShowing() {
        return m_showing;
    }

    public boolean splashShow() {
        if (!splashIsSupport()) {
            return false;
        }
        // Adding a view that already has a parent throws IllegalStateException, so the flag guards
        // against a second add.
        if (!m_showing) {
            m_root.addView(m_image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The bar is 80% of the screen width and 12% of its height, at bottom centre, raised
            // by 10% of the height. On a 1080x1920 screen that is 864x230 with a bottom margin of
            // 192.
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                    (int) (m_screenInfo.mScreenWidth * 0.8f), (int) (m_screenInfo.mScreenHeight * 0.12f),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            barParams.bottomMargin = (int) (m_screenInfo.mScreenHeight * 0.1f);
            m_root.addView(m_progress, barParams);
            m_showing = true;
        }
        return true;
    }

    public boolean splashHide() {
        if (!m_showing) {
            return false;
        }
        m_root.removeView(m_image);
        m_root.removeView(m_progress);
        m_showing = false;
        return true;
    }

    public String getTypeSplash() {
        return m_type;
    }

    /**
     * Switches to the type's image when the chosen folder has one; otherwise the type stays.
     */
    public boolean setTypeSplash(String type) {
        if (!splashIsSupport()) {
            return false;
        }
        // The bitmap is loaded through the root's context, because the activity is not kept.
        Bitmap image = Utils.loadAssetBitmap(m_root.getContext(), m_folder + type + ".png");
        if (image == null) {
            return false;
        }
        m_type = type;
        m_image.setImageBitmap(image);
        return true;
    }

    public void setProgress(float progress, String text) {
        if (m_progress != null) {
            m_progress.setPercent(progress, text);
        }
    }

    public void destroy() {
        splashHide();
        // m_progress is null when no folder was found, so there is no bar to release.
        if (m_progress != null) {
            m_progress.Destroy();
        }
    }
}
