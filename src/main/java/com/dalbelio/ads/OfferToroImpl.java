/*
 * Configures the OfferToro offer wall from four resource entries and opens it on request. The
 * constructor rejects the map unless all four values pass valid(), copies them into public static
 * fields and hands them to OfferToroSettings, so it must run before showOffer.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.dalbelio.iad.IAdsManager;
import com.offertoro.sdk.OfferToroSettings;
import com.offertoro.sdk.ui.activity.OfferToroWallActivity;

import java.util.Map;

public class OfferToroImpl extends AdBase {

    private final static String TAG = "OfferToroImpl";
    /**
     * These statics are shared by every instance, so the last constructed OfferToroImpl overwrites
     * them.
     */
    public static String YOUR_PUB_ID = "YOUR_PUB_ID"; // Change on your Public Id
    public static String YOUR_APP_ID = "YOUR_APP_ID"; // Change on your App Id
    public static String YOUR_SECRET_KEY = "YOUR_SECRET_KEY"; // Change on your Secret Key
    public static String YOUR_USER_ID = "";

    public OfferToroImpl(Activity context, IAdsManager listener, Map<String, String> resources) {
        super(context, listener, TAG);

        String app_id = resources.get("offertoro_app_id");
        String user_id = resources.get("offertoro_app_user_id");
        String secret_key = resources.get("offertoro_secret_key");
        String pub_id = resources.get("offertoro_pub_id");

        if (!valid(app_id)
                || !valid(user_id)
                || !valid(secret_key)
                || !valid(pub_id)) {
            throw new Error("OfferToro fail Keys");
        }
        log("offertoro_app_id = " + app_id);
        log("offertoro_app_user_id = " + user_id);
        // The secret is masked in the log while the other three values are written in full.
        log("offertoro_secret_key = ***");
        log("offertoro_pub_id = " + pub_id);

        YOUR_USER_ID = user_id;
        YOUR_PUB_ID = pub_id;
        YOUR_APP_ID = app_id;
        YOUR_SECRET_KEY = secret_key;

        OfferToroSettings.getInstance().configInit(YOUR_APP_ID, YOUR_SECRET_KEY, YOUR_PUB_ID, YOUR_USER_ID);
    }

    @Override
    public boolean hasOffer() {
        // Always true, since availability is not checked, so callers open the wall whenever asked.
        return true;
    }

    @Override
    public void showOffer() {
        OfferToroWallActivity.start(m_context);
    }
}
