/*
 * Owns the splash and waiting overlays placed in the activity's root FrameLayout and routes the
 * activity's calls to them. The constructor reads the real screen size. It then builds a list of
 * resolution asset folders ordered by how close their aspect ratio is to the device's, and passes
 * that list to SplashScreen. WaitingScreen receives only the screen info. Showing the splash
 * blocks the waiting overlay, and hiding the splash unblocks it. Destroy releases the ratio list
 * and both screens.
 */
package com.dalbelio.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalbelio.doodleeverything.Game;
import com.dalbelio.doodleeverything.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HelperLayouts {

    private final Activity context;
    private final ViewGroup rootLayout;

    private Utils.ScreenInfo screenInfo;
    private ArrayList<Pair<Float, String>> ratio;
    SplashScreen splashScreen;
    WaitingScreen waitingScreen;

    private final ViewGroup logo;

    private static final String TAG = "HelperLayouts";

    private static final void Log(String str) {
        Log.e(TAG, str);
    }

    public HelperLayouts(Activity context, FrameLayout root, String defaultSplash) {

        rootLayout = root;
        this.context = context;

        // May be null when the activity's layout has no such view, which is why showLogo and
        // hideLogo check it.
        logo = (ViewGroup) context.findViewById(R.id.splash_logo);
        screenInfo = Utils.getRealDeviceSizeInPixels(context);
        // Null when the asset folder cannot be listed. SplashScreen receives that null as is.
        ratio = getRatio(context, screenInfo);

        splashScreen = new SplashScreen(context, rootLayout, screenInfo, ratio, defaultSplash);
        waitingScreen = new WaitingScreen(context, rootLayout, screenInfo);
    }

    public void Destroy() {

        if (ratio != null) {
            ratio.clear();
            ratio = null;
        }

        if (waitingScreen != null) {
            waitingScreen.destroy();
            waitingScreen = null;
        }

        if (splashScreen != null) {
            splashScreen.destroy();
            splashScreen = null;
        }
    }

    public boolean showWaiting(boolean show) {
        return waitingScreen.showWaiting(show);
    }

    public void setProgress(float _p, String _st) {
        if (null != splashScreen) {
            splashScreen.setProgress(_p, _st);
        }
    }

    public boolean splashIsSupport() {
        return splashScreen.splashIsSupport();
    }

    public boolean showSplash(boolean show) {


        // The waiting overlay is blocked before the splash appears and unblocked before it hides.
        // The splash's own result is returned.
        if (show) {
            waitingScreen.blockWaiting(true);
            return splashScreen.splashShow();
        } else {
            waitingScreen.blockWaiting(false);
            return splashScreen.splashHide();
        }
    }

    public void showLogo() {
        if (null != logo) {
            logo.setVisibility(View.VISIBLE);
        }
    }

    public void hideLogo() {
        if (null != logo) {
            logo.setVisibility(View.GONE);
        }
    }

    public boolean splashIsShowing() {
        return splashScreen.splashIsShowing();
    }

    public String haveToGameIsSplash() {
        return splashScreen.getTypeSplash();
    }

    public boolean setTypeGameToSplash(String param) {
        return splashScreen.setTypeSplash(param);
    }

    private static ArrayList<Pair<Float, String>> getRatio(Context context, Utils.ScreenInfo screenInfo) {
        ArrayList<Pair<Float, String>> ratio_list = new ArrayList<Pair<Float, String>>(2);
        // These two defaults are used only when the game resource sets fixResolution. Otherwise
        // the folder names under assets/resolution are used instead.
        String[] resolutions = new String[]{"640x1136", "640x960"};
        boolean fixResolutionSplashes = Game.getGameResource().getBoolean("fixResolution", false);
        if (!fixResolutionSplashes) {
            try {
                resolutions = context.getResources().getAssets().list("resolution");
            } catch (IOException e) {
                return null;
            }
        }

        {
            // Example: a 1080x1920 screen gives 0.5625.
            float ratio_device = (float) screenInfo.mScreenWidth / screenInfo.mScreenHeight;
            for (String folder : resolutions) {
                float width = 0.0f;
                float height = 0.0f;
                try {
                    // A name such as "640x1136" parses to 640 and 1136. A name not in WxH form
                    // throws, the catch zeroes width, and the folder is skipped below.
                    String size[] = folder.toLowerCase().split("x");
                    width = Float.parseFloat(size[0]);
                    height = Float.parseFloat(size[1]);
                } catch (Exception e) {
                    width = 0.0f;
                }

                if (0.0f != width && 0.0f != height) {

                    // Example with a device ratio of 0.5625: "640x1136" is 0.5634 and scores about
                    // 0.0009, while "640x960" is 0.6667 and scores about 0.104. 640x1136 therefore
                    // sorts first.
                    float l_ratio = ratio_device - (width / height);

                    ratio_list.add(new Pair<Float, String>(Math.abs(l_ratio), "resolution/" + folder + "/"));
                }
            }
        }

        // Sorts ascending by distance, so the closest match is at index 0. Equal distances keep
        // listing order, because Collections.sort is stable.
        Collections.sort(ratio_list, new Comparator<Pair<Float, String>>() {
            @Override
            public int compare(Pair<Float, String> lhs, Pair<Float, String> rhs) {
                if (lhs.first > rhs.first) {
                    return 1;
                } else if (lhs.first.equals(rhs.first)) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        return ratio_list;
    }
}
