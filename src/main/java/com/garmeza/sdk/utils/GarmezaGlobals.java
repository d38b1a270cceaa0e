package com.garmeza.sdk.utils;

/**
 * Settings shared by the Garmeza SDK classes.
 */
public class GarmezaGlobals {

    /**
     * 0 logs nothing, 1 logs requests and headers, 2 also logs response bodies and errors.
     */
    public static int debugLevel = 0;
}
