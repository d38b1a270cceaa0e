/*
 * Wraps the Google Mobile Ads app-open ad behind the IAdmob interface. init stores the ad unit
 * ids, the activity and the banner container, then starts SDK initialization on a background
 * thread and can request the first app-open ad once it completes. loadAppOpen uses the isLoadingAd
 * flag and the cached appOpenAd reference so that a new request is sent only when neither is set.
 * Each load records its duration and error for the getters and reports a status tag to the ads
 * manager. showAdIfAvailable saves the placement and moves to the UI thread, where the cached ad
 * is shown (its paid events are forwarded as revenue data) or a load is started instead.
 */
package com.dalbelio.admob;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.dalbelio.ads.base.IAdmob;
import com.dalbelio.ads.base.IAdsManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AdMob implements IAdmob
{
    /**
     * Set only in init and used as the context for loading, showing, UI-thread hops and display
     * metrics, so every other method expects init to have run first.
     */
    private Activity m_activity;
    AdView m_adView;
    private String m_appOpenId;
    private String m_bannerId;


    /**
     * Receives code 7 with a string status tag at each step, and code 8 with a map of revenue
     * details when an ad is paid.
     */
    private IAdsManager m_adsManager;
    /**
     * Read by the paid listeners when the paid event fires, not captured when the ad is shown, so
     * it holds whatever placement was passed most recently.
     */
    String m_placement;

    boolean m_canLoadCollapsible = false;

    boolean m_loadingCollapsible = false; // we are currently trying to load collapsible banner

    /**
     * The body is empty, so every Log call in this class has no effect beyond building its
     * argument string.
     */
    void Log(String text)
    {
        // logging is disabled
    }

    // Banner
    private FrameLayout m_adContainerView;


    @Override
    public void init(Activity activity, IAdsManager adsManager, String appOpenId, String bannerId, int adViewId, boolean loadFirstAdOnInit)
    {
        Log("init");
        m_appOpenId = appOpenId;

        m_activity = activity;

        m_adsManager = adsManager;

        m_bannerId = bannerId;

        Log("collapsibleId: " + bannerId);


        // Looked up once here and kept; getAdSize later measures this view's width.
        m_adContainerView = m_activity.findViewById(adViewId);


        // Initialization runs off the calling thread so init returns at once; the test-device
        // setup and the optional first load happen only inside the completion callback.
        Thread loadAdmobThread = new Thread(() ->
        {
            MobileAds.initialize(m_activity, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                    // The SDK treats requests from devices with these ids as test requests.
                    List<String> testDeviceIds = Arrays.asList("E1ED478D87E373636A22ED794301D3B3", "A9B4EEB06FA174D17C59356902B913EF");
                    RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                    MobileAds.setRequestConfiguration(configuration);

                    // When false, no ad is requested until loadAppOpen or showAdIfAvailable is
                    // called.
                    if(loadFirstAdOnInit)
                    {
                        loadAppOpen();
                    }
                }
            });

        });
        loadAdmobThread.start();
    }




    /** The AppOpenAd that can be shown */
    private AppOpenAd appOpenAd = null;
    /**
     * True from the load request until either load callback clears it.
     */
    private boolean isLoadingAd = false;
    /**
     * True from the show call until the dismiss or show-failure callback clears it.
     */
    private boolean isShowingAd = false;


    /** Check for adAvailability */
    private boolean isAdAvailable()
    {
        // Only checks that a loaded ad is held; the reference stays set until a dismiss or show
        // failure clears it.
        return appOpenAd != null;
    }

    /** Request App open ad from admob */
    @Override
    public void loadAppOpen()
    {
        Log("loadAppOpen");
        // Makes repeated calls harmless: while a request is pending or an ad is cached, the calls
        // from showAdIfAvailable_ and the show-failure callback do nothing.
        if (isLoadingAd || isAdAvailable())
        {
            // Load in progress or ad already loaded
            return;
        }

        Log("loadAppOpen2");
        // Start time of the current request, read back in onAdLoaded.
        m_startLoadTime = System.currentTimeMillis();
        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(m_activity, m_appOpenId, request, new AppOpenAd.AppOpenAdLoadCallback()
        {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad)
                {
                    Log("Ad was loaded.");
                    appOpenAd = ad;
                    isLoadingAd = false;

                    long loadTime = System.currentTimeMillis() - m_startLoadTime;
                    // Example: an ad loaded 2350 ms after the request gives 2.35 seconds. A failed
                    // load leaves the previous value in place.
                    m_loadTime = loadTime/1000.0f;

                    // A success resets the error fields, so the getters always describe the latest
                    // finished attempt.
                    m_lastError = "ok";
                    m_lastErrorCode = 0;

                    m_adsManager.notify(7, "admob_appopen_load");


                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
                {
                    Log("onAdFailedToLoad");
                    Log(loadAdError.getMessage());
                    // Clearing the flag lets the next loadAppOpen call send a new request; this
                    // callback does not retry by itself.
                    isLoadingAd = false;

                    m_lastError = loadAdError.getMessage();
                    m_lastErrorCode = loadAdError.getCode();

                    m_adsManager.notify(7, "admob_appopen_load_error");
                }
        });
    }

    @Override
    public boolean hasAppOpen()
    {
        Log("hasAppOpen: " + isAdAvailable());
        return isAdAvailable();
    }

    /**
     * Both fields are written only by loadAppOpen and its success callback.
     */
    long m_startLoadTime = 0;
    float m_loadTime = 0;

    @Override
    public float getLoadTime()
    {
        return m_loadTime;
    }

    /**
     * Holds "ok" and 0 after a successful load, or the SDK message and code after a failure, and
     * stays empty until the first load finishes.
     */
    String m_lastError = "";
    int m_lastErrorCode = 0;

    @Override
    public String getLastError()
    {
        return m_lastError;
    }
    @Override
    public int getLastErrorCode()
    {
        return m_lastErrorCode;
    }


    @Override
    public void showAdIfAvailable(String placement)
    {
        Log("showAdIfAvailable");
        // Stored before the UI-thread hop, so a paid event that comes later reads this value.
        m_placement = placement;                            // save placement, used for analytics purpose

        // Lets callers use this method from any thread, because the ad setup and show run on the
        // activity's UI thread.
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showAdIfAvailable_();
            }
        });
    }

    /** Show the ad if one is available. */
    private void showAdIfAvailable_()
    {

        // Sent before any check, so it goes out even when an ad is already showing or none is
        // loaded.
        m_adsManager.notify(7, "admob_appopen_want_to_show");

        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd)
        {
            Log("The app open ad is already showing.");
            return;
        }

        // If the app open ad is not available yet, load the ad.
        if (!isAdAvailable())
        {
            Log("The app open ad is not ready yet.");

            // Starts a load (or does nothing if one is pending) but does not show the ad when it
            // arrives; the caller must call showAdIfAvailable again.
            loadAppOpen();

            m_adsManager.notify(7, "admob_appopen_want_to_show_error");


            return;
        }

        appOpenAd.setOnPaidEventListener(new OnPaidEventListener()
        {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue)
            {
                String currencyCode = adValue.getCurrencyCode();
                long priceMicros = adValue.getValueMicros();
                // Micros are millionths of the currency unit; for example, 15000 micros gives a
                // revenue of 0.015.
                double revenue = priceMicros/1000000.0;
                int precision = adValue.getPrecisionType();

                Log("Currency: " + currencyCode);
                Log("priceMicros: " + priceMicros);
                Log("revenue: " + revenue);
                Log("precision: " + precision);
                Log("placement: " + m_placement);

                HashMap<String,Object> arguments = new HashMap<>();
                arguments.put("AdType", "APPOPEN");
                arguments.put("Network", "ADMOB");
                arguments.put("Placement", m_placement);
                // A negative value is reported as 0.
                arguments.put("Revenue", (revenue < 0) ? 0 : revenue);
                m_adsManager.notify(8, arguments);

                m_adsManager.notify(7, "admob_appopen_paid");
            }
        });

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                // Unlike a show failure, a dismissal does not start a new load; the next one
                // begins when loadAppOpen or showAdIfAvailable is called.
                Log("***** onAdDismissedFullScreenContent");
                // Called when fullscreen content is dismissed.
                // Set the reference to null so isAdAvailable() returns false.
                appOpenAd = null;
                isShowingAd = false;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError)
            {
                Log("***** onAdFailedToShowFullScreenContent: " + adError.getMessage());
                // Called when fullscreen content failed to show.
                // Set the reference to null so isAdAvailable() returns false.
                appOpenAd = null;
                isShowingAd = false;

                // Clearing appOpenAd and isLoadingAd being false let this call request a new ad
                // straight away.
                loadAppOpen();
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
                Log("***** onAdShowedFullScreenContent");
                // Called when fullscreen content is shown.
            }


            @Override public void onAdClicked() { Log("***** onAdClicked"); }
            @Override public void onAdImpression() { Log("***** onAdImpression"); }
        });

        // The flag is set before show so that a second call arriving before any callback returns
        // early. Both listeners are attached above, before this point, so they catch every event
        // from this show.
        isShowingAd = true;
        appOpenAd.show(m_activity);
    }


    @Override
    public boolean hasCollapsible()
    {
        return false;
    }

    @Override
    public void beginLoadCollapsible()
    {
    }

    boolean collapsibleIsLoad = false;

    @Override
    public void loadCollapsibeBanner()
    {
    }


    private void _loadCollapsibeBanner()
    {
        Log("loadCollapsibeBanner0");



        collapsibleIsLoad = false;

        if(m_bannerId.isEmpty() || m_adContainerView == null)
            return;

        Log("loadCollapsibeBanner1");



        if(m_adView == null)
        {
            m_adView = new AdView(m_activity);
            m_adView.setAdUnitId(m_bannerId);

            AdSize adSize = getAdSize();

            m_adView.setAdSize(adSize);

            m_adContainerView.removeAllViews();
            m_adContainerView.addView(m_adView);
        }




        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");

        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        m_adView.setOnPaidEventListener(new OnPaidEventListener()
        {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue)
            {
                Log("onPaidEvent");
                String currencyCode = adValue.getCurrencyCode();
                long priceMicros = adValue.getValueMicros();
                double revenue = priceMicros/1000000.0;
                int precision = adValue.getPrecisionType();

                Log("Currency: " + currencyCode);
                Log("priceMicros: " + priceMicros);
                Log("revenue: " + revenue);
                Log("precision: " + precision);
                Log("placement: " + m_placement);

                HashMap<String,Object> arguments = new HashMap<>();
                arguments.put("AdType", "COLLAPSIBLE");
                arguments.put("Network", "ADMOB");
                arguments.put("Placement", m_placement);
                arguments.put("Revenue", (revenue < 0) ? 0 : revenue);
                m_adsManager.notify(8, arguments);

                m_adsManager.notify(7, "admob_collapsible_paid");
            }
        });

        m_adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                Log("collapsible onAdLoaded ok");
                collapsibleIsLoad = true;

                m_loadingCollapsible = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                Log("collapsible onAdFailedToLoad" + loadAdError.getMessage());
                m_loadingCollapsible = false;
            }

            @Override
            public void onAdOpened()
            {
                Log("collapsible onAdOpened");
            }

            @Override
            public void onAdClicked()
            {
            }

            @Override
            public void onAdClosed()
            {
            }

            @Override
            public void onAdImpression()
            {
                Log("collapsible onAdImpression");
            }
        });

        m_adView.loadAd(adRequest);

        m_adView.setVisibility(View.GONE);
    }




    @Override
    public void showCollapsibleBanner(String placementId)
    {
    }

    @Override
    public void hideCollapsible()
    {
    }




    // Determine the ad width from the container width.
    public AdSize getAdSize()
    {
        float density = m_activity.getResources().getDisplayMetrics().density;

        // Converts the container width from pixels to dp; for example, 1080 px at density 2.75
        // gives 392. A container that has not been laid out yet reports width 0.
        int _adWidth = (int)(m_adContainerView.getWidth() / density);


         // The SDK computes an anchored adaptive banner size for that dp width in the current
         // orientation.
         return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(m_activity, _adWidth);
    }
}
