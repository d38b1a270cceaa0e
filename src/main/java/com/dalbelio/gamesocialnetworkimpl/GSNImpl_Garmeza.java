/*
 * Implements the game social network interface on top of a GarmezaImpl object built in createImpl
 * from a map holding the activity, achievement map, key, layout id and callback. Lifecycle calls
 * are forwarded when that object exists. Achievements are reported and read back through an
 * optional map between game names and Garmeza names. The rewards page can be shown inline as a
 * fragment inside a layout container. Scores, leaderboards, start and activity results are
 * accepted but do nothing.
 */
package com.dalbelio.gamesocialnetworkimpl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalbelio.gamesocialnetworkeverything.GSNEverything;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.gamesocialnetworkeverything.IGarmezaCallback;
import com.garmeza.sdk.lootsiehybrid.GarmezaEngine;
import com.garmeza.sdk.viewcontrollers.AccountSettingsFragment;
import com.garmeza.sdk.viewcontrollers.RewardsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * GSNEverything backed by Garmeza. createImpl must run first, because garmeza is null until then
 * and several methods call it without a check.
 */
public class GSNImpl_Garmeza implements GSNEverything {
    private static final String TAG = "GSNImpl_Garmeza";
    String appKey;
    private int mLinearLayoutId;


    HashMap<String, String> mAchievements;

    private Activity mMainActivity = null;

    String APPKEY = "YOUR_GARMEZA_APP_KEY";

    private final boolean isDebug = false;


    /**
     * Every message is written at error level under TAG.
     */
    private void Log(String msg) {
        android.util.Log.e(TAG, msg);
    }

    private AccountSettingsFragment mAccountSettingsFragment;
    private RewardsFragment mRewardsFragment;

    GarmezaImpl garmeza;

    @Override
    public boolean createImpl(HashMap<String, Object> hashMap) {
        // The casts are unchecked: a wrong type throws ClassCastException, and a missing
        // "mLinearLayout" entry throws NullPointerException on unboxing to int.
        mMainActivity = (Activity) hashMap.get("mMainActivity");
        mAchievements = (HashMap<String, String>) hashMap.get("mAchievements");
        appKey = (String) hashMap.get("GarmezaKey");
        mLinearLayoutId = (Integer) hashMap.get("mLinearLayout");
        IGarmezaCallback iGarmezaCallback = (IGarmezaCallback) hashMap.get("IAvailablePoint");
        garmeza = new GarmezaImpl(mMainActivity, appKey, iGarmezaCallback);
        Log("Create");
        // Always reports success; neither the key nor the activity is validated here.
        return true;
    }

    @Override
    public boolean isConnect() {

        boolean ret = false;
        if (garmeza != null)
            ret = garmeza.isEnable();

        Log("isConnect " + ret);
        return ret;
    }

    @Override
    public void onResume(Activity activity) {
        if (garmeza != null)
            garmeza.onResume();
    }

    @Override
    public void onPause(

    ) {

        if (garmeza != null)
            garmeza.onPause();
    }

    @Override
    public void onDestroy() {

        if (garmeza != null)
            garmeza.onDestroy();
    }

    @Override
    public void reportAchievement(String achivementName, float percent) {

        // With no map, names pass through unchanged. With a map, only listed names are reported,
        // under their mapped Garmeza names.
        if (mAchievements != null && !mAchievements.containsKey(achivementName)) {
            Log("Achivement is not contain " + achivementName);
            return;
        }
        String name = (mAchievements == null) ? achivementName : mAchievements.get(achivementName);
        // The percent argument is not used; only reaching the named achievement is reported.
        garmeza.achievementReached(name);
    }

    @Override
    public void showAchievements(IGSNCallback iGSNCallback) {
        // The callback argument is never invoked.
        garmeza.showAchievementsPage();
    }

    @Override
    public void showReward() {
        garmeza.showRewardsPage();
    }

    @Override
    public void setVisibleReward(boolean visible, String pointXY_SizeWH) {

        // Does nothing, not even hiding, while Garmeza is disabled.
        if (!isConnect())
            return;

        LinearLayout fragContainer = (LinearLayout) mMainActivity.findViewById(mLinearLayoutId);
        if (fragContainer == null) {
            Log("LinearLayout not found id=" + (mLinearLayoutId));
            return;
        }

        // pointXY_SizeWH holds space-separated integers x y width height. For example "10 20 300
        // 400" gives a 300 by 400 container with left margin 10 and top margin 20. With fewer than
        // four tokens the list is empty and the current layout is kept.
        ArrayList<Integer> ps = parse(pointXY_SizeWH);
        if (visible && !ps.isEmpty()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ps.get(2), ps.get(3));
            layoutParams.setMargins(ps.get(0), ps.get(1), 0, 0);
            fragContainer.setLayoutParams(layoutParams);
        }

        // Garmeza gets the current activity before its fragment is added or refreshed.
        GarmezaEngine.getInstance().setActivityContext(mMainActivity);

        // INVISIBLE hides the container but keeps its space in the layout.
        fragContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (visible) {
            // The fragment is added once and reused, so later shows only change visibility.
            if (mRewardsFragment == null) {
                mRewardsFragment = RewardsFragment.newInstance();
                mMainActivity.getFragmentManager().beginTransaction().add(fragContainer.getId(), mRewardsFragment).commit();
            }
        } else {
            if (mRewardsFragment != null) {
                // On hide the existing fragment is refreshed and put back with replace; if none
                // was ever added, only the visibility changes.
                mRewardsFragment.updateFragment();
                mMainActivity.getFragmentManager().beginTransaction().replace(fragContainer.getId(), mRewardsFragment).commit();
            }
        }
    }

    private ArrayList<Integer> parse(String pointXY_SizeWH) {
        ArrayList<Integer> ret = new ArrayList<>();

        // Splitting on a single space means repeated spaces yield empty tokens, and
        // Integer.valueOf throws NumberFormatException on those or on any non-number. Tokens past
        // the fourth are parsed but not used.
        String[] params = pointXY_SizeWH.split(" ");
        if (params.length >= 4) {
            for (int i = 0; i < params.length; i++) {
                ret.add(convertToDp(Integer.valueOf(params[i])));
            }
        }
        return ret;
    }

    private int convertToDp(int dp) {
        // Returns the value unchanged, so the numbers reach the layout params as pixels.
        return dp;
    }

    @Override
    public void reportScore(long score, String tableName) {

    }

    @Override
    public void showLeaderboard(String leaderboardId, IGSNCallback iGSNCallback) {

    }

    @Override
    public String getAchivement() {

        String ret = "";

        if (garmeza.isEnable()) {

            HashMap<String, String> garmezaAchievements = garmeza.getAchievements();

            if (mAchievements == null) {
                for (Map.Entry<String, String> achivements : garmezaAchievements.entrySet()) {
                    if (!ret.isEmpty())
                        ret += ", ";
                    else
                        ret += "{";

                    // Values are inserted without quotes, so they must already be valid JSON
                    // values such as numbers; keys are not escaped.
                    ret += "\"" + achivements.getKey() + "\" : " + achivements.getValue();
                }
            } else {

                for (Map.Entry<String, String> gsn : mAchievements.entrySet()) {

                    // Looked up by the mapped Garmeza name, but written out under the game's key.
                    // Entries with no match are skipped.
                    String lp = garmezaAchievements.get(gsn.getValue());
                    if (lp == null) {
                        Log("not found achivements");
                        continue;
                    }
                    if (!ret.isEmpty())
                        ret += ", ";
                    else
                        ret += "{";

                    // For example, mapping "first" to "g1", with Garmeza returning "1" for "g1",
                    // builds {"first" : 1 }.
                    ret += "\"" + gsn.getKey() + "\" : " + lp;
                }
            }

            // If no entry was written, ret stays empty and the method returns "" rather than "{}",
            // which is returned only when Garmeza is disabled.
            if (!ret.isEmpty())
                ret += " }";
        } else {
            ret = "{}";
        }
        Log("getAchivement " + ret);
        return ret;
    }

    @Override
    public boolean isLogOut() {
        return false;
    }

    @Override
    public String getUserId() {
        // Returns null instead of calling Garmeza while it is disabled or not yet created.
        return (isConnect() == false) ? null : garmeza.getUserId();
    }

    @Override
    public void connectToGameCenter(IGSNCallback iGSNCallback) {
        if (isConnect()) {
            // Registration only happens when enabled, and the callback is never called either way.
            garmeza.registerUser();
        }
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {

    }
}
