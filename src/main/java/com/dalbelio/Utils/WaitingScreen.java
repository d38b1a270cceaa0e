package com.dalbelio.Utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A progress bar over the root that loops while the game waits. While blocked (the splash is up)
 * it does not show.
 */
public class WaitingScreen {

    private final ViewGroup m_root;
    private final Utils.ScreenInfo m_screenInfo;
    private final ClippingImageView m_progress;
    private boolean m_blocked = false;
    private boolean m_showing = false;

    public WaitingScreen(Activity activity, ViewGroup root, Utils.ScreenInfo screenInfo) {
        m_root = root;
        m_screenInfo = screenInfo;
        m_progress = Utils.newProgressBar(activity, "waiting/");
    }

    /**
     * False when asked to show while blocked; true otherwise.
     */
    public boolean showWaiting(boolean show) {
        if (show) {
            if (m_blocked) {
                return false;
            }
            if (!m_showing) {
                m_root.addView(m_progress, new FrameLayout.LayoutParams(
                        (int) (m_screenInfo.mScreenWidth * 0.6f), (int) (m_screenInfo.mScreenHeight * 0.05f),
                        Gravity.CENTER));
                m_progress.playInfinity();
                m_showing = true;
            }
        } else if (m_showing) {
            // The loop publishes 0 as it ends.
            m_progress.stop();
            m_root.removeView(m_progress);
            m_showing = false;
        }
        return true;
    }

    public void blockWaiting(boolean block) {
        m_blocked = block;
        if (block) {
            showWaiting(false);
        }
    }

    public void destroy() {
        showWaiting(false);
        m_progress.Destroy();
    }
}
