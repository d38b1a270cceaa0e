package com.dalbelio.qonversion;

import android.app.Activity;

import com.dalbelio.customlib.ICustomLibrary;
import com.qonversion.android.sdk.Qonversion;

import java.util.HashMap;

/**
 * Purchase tracking through Qonversion; the analytics manager creates it by class name when the
 * qonversionKey resource is set.
 */
public class QonversionImpl implements ICustomLibrary {

    private Qonversion m_qonversion;

    @Override
    public void createImpl(HashMap<String, Object> params) {
        Activity activity = (Activity) params.get("Activity");
        m_qonversion = Qonversion.initialize(activity.getApplication(), (String) params.get("projectKey"));
    }

    @Override
    public void syncPurchases() {
        m_qonversion.syncPurchases();
    }
}
