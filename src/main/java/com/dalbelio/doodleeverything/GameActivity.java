/*
 * On creation, makes the process-wide GameResource ready, records whether this is the first launch
 * from a persisted flag, then builds the service, the analytics manager and the splash layer in
 * that order. Lifecycle and permission callbacks are forwarded to the analytics manager.
 * GameResource must exist before the flag is read, and the service must exist before analytics
 * init, which receives it.
 */
package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dalbelio.Utils.HelperLayouts;
import com.dalbelio.analytics.JAnalyticsManager;

/**
 * The launcher activity. It makes the game resources ready, starts analytics and shows the splash;
 * the game's scripts reach the service, the analytics manager and the screens through its fields.
 */
public class GameActivity extends Activity {

    public static final String DEFAULT_SPLASH = "splash";

    // True on the install's first launch only.
    public static boolean mfirstLaunchJava = false;

    public GameService m_gameService;
    public JAnalyticsManager m_analyticsManager;
    public HelperLayouts m_helperLayouts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        Game.init(this);

        // The flag is read before it is written. On the first launch it is absent, so the value is
        // true. apply updates the in-memory value at once, so an activity recreated in the same
        // process then reads false.
        mfirstLaunchJava = !Game.getGameResource().getSettingBoolean("launched", false);
        Game.getGameResource().setSettingBoolean("launched", true);

        m_gameService = new GameService(this);
        m_analyticsManager = new JAnalyticsManager();
        m_analyticsManager.init(m_gameService, this);

        m_helperLayouts = new HelperLayouts(this, (FrameLayout) findViewById(R.id.root), DEFAULT_SPLASH);
        m_helperLayouts.showSplash(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_analyticsManager.onResume();
    }

    @Override
    protected void onPause() {
        // Analytics hears pause, stop and destroy before super, but resume after super.
        m_analyticsManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        m_analyticsManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        m_analyticsManager.onDestroy();
        m_helperLayouts.Destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        m_analyticsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
