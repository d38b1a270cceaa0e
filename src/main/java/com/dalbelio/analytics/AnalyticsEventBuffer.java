/*
 * Holds a reference to an analytics provider; no behavior defined here.
 */
package com.dalbelio.analytics;

import com.dalbelio.iAnalytics.IAnalyticsProvider;

public class AnalyticsEventBuffer
{
    IAnalyticsProvider m_provider;
}
