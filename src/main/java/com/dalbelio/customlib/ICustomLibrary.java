package com.dalbelio.customlib;

import java.util.HashMap;

/**
 * An optional library that the analytics manager loads by class name.
 */
public interface ICustomLibrary {

    void createImpl(HashMap<String, Object> params);

    void syncPurchases();
}
