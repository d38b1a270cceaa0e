/*
 * Works as the SDK's static front end. init stores the Application, saves the key in preferences
 * and creates the singleton. forceInit then builds the image cache, the data model, the
 * orientation manager and the Device, and starts InitSequence with InternalInitCallback. Until
 * that callback's onInitSuccess sets sdkInitialized, many public calls only log and return, and
 * the callback overload of AchievementReached queues commands that a worker thread later drains.
 * After that, calls start sequence classes with Internal* callbacks that wrap the caller's
 * listener, show message dialogs, refresh the registered updatable screens and clear the shared
 * sdkShowing flag. Almost all state is static, so the singleton mostly routes calls to shared
 * fields.
 */
package com.garmeza.sdk.lootsiehybrid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.garmeza.sdk.callbacks.IAchievementReached;
import com.garmeza.sdk.callbacks.IGetSessionTokens;
import com.garmeza.sdk.callbacks.IInitializationCallback;
import com.garmeza.sdk.callbacks.ILogData;
import com.garmeza.sdk.callbacks.IMergePointsCallback;
import com.garmeza.sdk.callbacks.IRedeemReward;
import com.garmeza.sdk.callbacks.ISignOutCallback;
import com.garmeza.sdk.callbacks.IUpdateAchievementsCallback;
import com.garmeza.sdk.callbacks.IUpdateUserAccountCallback;
import com.garmeza.sdk.device.Device;
import com.garmeza.sdk.device.ScreenOrientationManager;
import com.garmeza.sdk.lootsiehybrid.sequences.AchievementReachedSequence;
import com.garmeza.sdk.lootsiehybrid.sequences.InitSequence;
import com.garmeza.sdk.lootsiehybrid.sequences.MergePointsSequence;
import com.garmeza.sdk.lootsiehybrid.sequences.RedemptionSequence;
import com.garmeza.sdk.lootsiehybrid.sequences.ResetUserSequence;
import com.garmeza.sdk.lootsiehybrid.sequences.UpdateAchievementPageSequence;
import com.garmeza.sdk.lootsiehybrid.sequences.UpdateUserAccountSequence;
import com.garmeza.sdk.model.Achievement;
import com.garmeza.sdk.model.DataModel;
import com.garmeza.sdk.model.Reward;
import com.garmeza.sdk.model.User;
import com.garmeza.sdk.netutil.NetworkCommand;
import com.garmeza.sdk.netutil.NetworkCommandQueue;
import com.garmeza.sdk.netutil.RESTPostUserLocationTask;
import com.garmeza.sdk.netutil.TrackingSessionAsyncTask;
import com.garmeza.sdk.utils.Logs;
import com.garmeza.sdk.utils.GarmezaGlobals;
import com.garmeza.sdk.utils.image.ImageCacheManager;
import com.garmeza.sdk.viewcontrollers.GarmezaPageBorderActivity;
import com.garmeza.sdk.viewcontrollers.base.IUpdatableActivity;
import com.garmeza.sdk.viewcontrollers.base.IUpdatableFragment;
import com.garmeza.sdk.viewcontrollers.base.IUpdatableListActivity;
import com.garmeza.sdk.viewcontrollers.base.IUpdatableListFragment;
import com.garmeza.sdk.viewcontrollers.base.MessageView;
import com.garmeza.sdk.viewcontrollers.base.UpdatableActivity;
import com.garmeza.sdk.viewcontrollers.base.UpdatableFragment;
import com.garmeza.sdk.viewcontrollers.base.UpdatableListActivity;
import com.garmeza.sdk.viewcontrollers.base.UpdatableListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the static API, the instance holds the screens registered through the four updatable
 * interfaces, so that callbacks can ask each of them to refresh from a background thread.
 */
public class GarmezaEngine implements IUpdatableActivity, IUpdatableFragment, IUpdatableListActivity, IUpdatableListFragment {

    /**
     * Tag for both the error logs and the verbose DebugLog output.
     */
    private static final String TAG = "Garmeza Library";

    /**
     * Preference key under which setApplicationKey stores the key in the default shared
     * preferences.
     */
    private static final String APP_KEY = "appkey";

    /**
     * Volley queue that forceInit creates and hands only to ImageCacheManager; each forceInit
     * replaces it with a new one.
     */
    private static RequestQueue mRequestQueue;

    /**
     * Position names exposed to callers as plain string values.
     */
    public static final String TOP_RIGHT_POSITION = "topRight";
    public static final String TOP_LEFT_POSITION = "topLeft";
    public static final String BOTTOM_RIGHT_POSITION = "bottomRight";
    public static final String BOTTOM_LEFT_POSITION = "bottomLeft";
    public static final String CENTER_RIGHT_POSITION = "centerRight";
    public static final String CENTER_LEFT_POSITION = "centerLeft";
    public static final String DEFAULT_POSITION = "default";


    /**
     * Distinct powers of two (1, 2, 4); setRenderingMode passes the chosen int straight to
     * ScreenOrientationManager.
     */
    public static final int RENDER_PORTRAIT = 1;
    public static final int RENDER_LANDSCAPE = 2;
    public static final int RENDER_DEFAULT = 4;


    /**
     * Disk image cache limit: 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value of 100 below for this format.
     */
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100;

    /**
     * Set by init or setApplicationContext. forceInit needs it non-null, because it builds the
     * account manager, the Volley queue and the image cache from it.
     */
    private static Application garmezaAppcontext = null;
    /**
     * Last Activity handed to AchievementReached, the page-opening methods or setActivityContext.
     * It is the Intent context for opening pages and a fallback host for message dialogs.
     */
    private static Activity garmezaActivityContext = null;

    /**
     * Singleton; getInstance returns null until init or testInit creates it.
     */
    private static GarmezaEngine garmezaEngineInstance = null;



    /**
     * Set by forceInit or setAppId and passed to ResetUserSequence on sign-out.
     */
    private static String appId = null;

    private static GarmezaAccountManager garmezaAccountManager = null;
    private static Device device = null;

    /**
     * Gate for most API calls. init and forceInit clear it at their start, and only
     * InternalInitCallback sets it, on success.
     */
    private static boolean sdkInitialized = false;
    /**
     * Passed to Device.build during forceInit.
     */
    private static boolean gpsEnabled = true;
    /**
     * Static and shared by both page-opening methods, so at most one Garmeza page is opened at a
     * time.
     */
    private static boolean sdkShowing = false; // true while a Garmeza page is being shown

    /**
     * Created anew on each forceInit, wrapping that call's IInitializationCallback.
     */
    private static InternalInitCallback internalCB = null;
    /**
     * Replaced on each AchievementReached call, and created lazily by the page methods and
     * getCallback, so getCallback hands out the latest wrapper.
     */
    private static IAchievementReached achievementCB = null;
    /**
     * Kept between calls; the redeemReward overloads reuse it or replace it depending on the
     * callback they get.
     */
    private static IRedeemReward redeemCB = null;

    /**
     * Null before forceInit; then setRenderingMode does nothing and getScreenOrientation falls
     * back to SCREEN_AUTO.
     */
    private static ScreenOrientationManager screenOrientationMgr = null;

    /**
     * Last position given to setLocation, formatted as "lat,lng" with six decimals.
     */
    private static String locationStr = "";


    /**
     * In seconds: 300 is five minutes. It is static, so setCacheDurationInSeconds changes it for
     * the whole SDK.
     */
    private static int cacheDuration = 300;

    /**
     * Collects commands queued before initialization. InternalInitCallback.onInitSuccess hands
     * this same list object to NetworkCommandQueue, and clearCmdQ empties it.
     */
    private static ArrayList<NetworkCommand> commandQueue = new ArrayList<NetworkCommand>();
    /**
     * Both are created in onInitSuccess; onDestroy finishes the queue and drops the thread
     * reference.
     */
    private static Thread commandThread = null;
    private static NetworkCommandQueue runnableQueue = null;

    /**
     * Defaults to the rewards page; InternalUpdateAchievementsCallback reads it to decide which
     * page the rewards path opens.
     */
    private static GARMEZA_NOTIFICATION_CONFIGURATION notificationConfiguration = GARMEZA_NOTIFICATION_CONFIGURATION.notify_to_rewardsPage;
    /**
     * Single listener for all redemptions. InternalRedeemRewardCallback calls it after the nested
     * callback, on both success and failure.
     */
    private static IRedeemReward globalCallback = null;

    /**
     * Per-instance registrations made through the updatable interfaces. Each setter replaces the
     * previous one, except the list-fragment map, which is keyed.
     */
    private UpdatableActivity  currentActivity     = null;
    private UpdatableListActivity currentListActivity = null;
    private HashMap<String,UpdatableListFragment> listFragmentMap = new HashMap<String,UpdatableListFragment>();
    private UpdatableFragment currentFragment = null;

    /**
     * Callback type that registerLLSCallback stores and getLLS hands back; this class itself never
     * calls show.
     */
    public interface IGarmezaLayoutShow {
        void show();

    }

    private IGarmezaLayoutShow globalLLSCallback = null;

    /**
     * Replaces any previously registered callback; null clears it.
     */
    public void registerLLSCallback(IGarmezaLayoutShow callback) {
        globalLLSCallback = callback;
    }

    public IGarmezaLayoutShow getLLS() {
        return globalLLSCallback;
    }



    /**
     * An instance method, but it writes the static globalCallback, so the last registration wins
     * for every redemption.
     */
    public void registerCallback(IRedeemReward callback) {
       globalCallback = callback;
    }


    /**
     * Initialize the Garmeza system with the given Application object.
     * @param application Application object from which the SDK will be initialized.
     * @param appKey  The application API key.
     * @param callback  callback to provide when Garmeza is init
     * 
     */
    public static void init(Application application, String appKey, IInitializationCallback callback) {
        try {
            // Cleared first so isRunning reports false while (re)initialization is under way.
            sdkInitialized = false;

			// only supported on api level 14 or greater.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Below API 14 the caller's callback gets onInitFailure at once and nothing is set
				// up.
				Logs.e(TAG, "Garmeza SDK isn't supported on versions below "
						+ "4.0 ICE_CREAM_SANDWICH");
				if (callback != null) {
					callback.onInitFailure();
				}
			} 
			else {
				// Stored before setApplicationKey, which reads garmezaAppcontext to reach the
				// shared preferences.
				garmezaAppcontext = application;
				
                // set up shared pref key
				setApplicationKey(appKey);

				// On a repeat call the new key is still written to preferences, but forceInit runs
				// only on the call that creates the instance.
				if (garmezaEngineInstance != null) {
					DebugLog("Garmeza has already been initialized");
				} 

				else {
					// The instance must exist before forceInit, because forceInit passes
					// getInstance() to the Device constructor.
					garmezaEngineInstance = new GarmezaEngine();
					forceInit(appKey, callback);
				}
			}
        } catch (Exception e) {
            // Failures here are only logged; the caller's callback is not told.
            Logs.e(TAG, "init:Some Unexpected exception during init()");
            e.printStackTrace();
        }
    }
    
    /**
     * Creates or returns the singleton without a context, key or sequence; sdkInitialized is left
     * as it is.
     */
    public static GarmezaEngine testInit() {
		if (garmezaEngineInstance != null) {
			DebugLog("Garmeza has already been initialized");
		}

		else {
			garmezaEngineInstance = new GarmezaEngine();
		}
		return garmezaEngineInstance;
	}
    
    /**
     * forceInit creates its own manager, so a later forceInit replaces the one set here.
     */
    public static void setGarmezaAccountManager(GarmezaAccountManager inputAccountManager) {
    	garmezaAccountManager = inputAccountManager;
    }
    
    /**
     * sets the application context
     * @param application
     */
    public static void setApplicationContext(Application application) {
    	// Needed before forceInit when init is bypassed, since forceInit builds objects from this
    	// context.
    	garmezaAppcontext = application;
    }
    
    /**
     * forces the initialization of the Garmeza system with the given Application object.
     * @param appKey  The application API key.
     * @param callback  callback to provide when Garmeza is init
     * 
     * Note: this call assumes that the application context has been already set.
     * 
     */
    public static void forceInit(String appKey, IInitializationCallback callback) {
    	try {
    		// Reset so that calls made during setup take the not-running path until InitSequence
    		// succeeds.
    		sdkInitialized = false;
    		
    		appId = appKey;
    		garmezaAccountManager = new GarmezaAccountManager(garmezaAppcontext);
    		
            // InitSequence reports to this wrapper. Its onInitSuccess sets the flag and starts the
            // command thread before forwarding to the caller's callback.
            internalCB = new InternalInitCallback(callback);

            // setup the volley queue specifically for the image cache manager
            mRequestQueue = Volley.newRequestQueue(garmezaAppcontext);
            // The disk cache location is derived from the app's package code path. Size, format
            // and quality come from the static constants.
            ImageCacheManager.getInstance().init(garmezaAppcontext, mRequestQueue,
            		garmezaAppcontext.getPackageCodePath()
                    , DISK_IMAGECACHE_SIZE, DISK_IMAGECACHE_COMPRESS_FORMAT,
                    DISK_IMAGECACHE_QUALITY, ImageCacheManager.CacheType.DISK);
            
            DataModel.init();
            
            screenOrientationMgr = new ScreenOrientationManager();
    		

            // getInstance() is null here unless init or testInit ran first.
            device = new Device(GarmezaEngine.getInstance());
            // If the device cannot be built, the caller's callback (not internalCB) gets
            // onInitFailure, and the method returns before any sequence starts.
            if (!device.build(gpsEnabled)) {
                Logs.e(TAG, "Garmeza SDK isn't supported on this device!");
                if (callback != null) {
                    callback.onInitFailure();
                }
                return;
            }
            
            // Started last, after the data model, orientation manager and device exist.
            InitSequence.start(device, appKey, internalCB);
            
            
    	} catch (Exception e) {
    		Logs.e(TAG, "init:Some Unexpected exception during init()");
    		e.printStackTrace();
    	}
    }
    
    
    public static void init(Application application, String appKey) {
    	try {
    		// Same as the three-argument init with no callback, so the outcome can only be learned
    		// through isRunning.
    		init(application, appKey, null);
    	} catch (Exception e) {
    		Logs.e(TAG, "init:Some Unexpected exception during init()");
    		e.printStackTrace();
    	}
    }
    
    /**
     * Uses an InternalSignOutCallback, which only logs, and returns whatever
     * signOut(ISignOutCallback) returns, which is false.
     */
    public static boolean signOut() {
    	boolean result = false;
    	
        ISignOutCallback signoutCallback = new InternalSignOutCallback();
        
        result = signOut(signoutCallback);
        
    	return result;
    }

    /**
     * Signs the user out by starting the reset user sequence.
     * @param signoutCallback  callback to provide when Garmeza has reset
     * @return always false
     */
    public static boolean signOut(ISignOutCallback signoutCallback) {
        
    	try {
    	    getInstance();
    	    // appId is null here unless forceInit or setAppId has run. The outcome arrives only
    	    // through signoutCallback.
    	    ResetUserSequence.start(appId, signoutCallback);
    	} catch (Exception e) {
    		Logs.e(TAG, "signOut:Some Unexpected exception during init()");
    		e.printStackTrace();
    	}
    	
    	return false;
    }


    /**
     * Set the logging level of the Garmeza SDK.
     *
     */
    public static void setLogLevel(GarmezaGlobals.GARMEZA_LOGGING_LEVEL loglevel) {
        GarmezaGlobals.setLogLevel(loglevel);
    }


    /**
     * Set the callback that receives the log data.
     *
     */
    public static void setLogCallback(ILogData callback) {
        Logs.setLogCallback(callback);
    }


    /**
     * Is the Garmeza SDK currently running?
     *
     * @return true if the SDK is running, false if it is not running.
     */
    public static boolean isRunning() {
        boolean result = false;
        try {
            // True only from onInitSuccess until the next init, forceInit or onInitFailure.
            result = sdkInitialized;
        } catch (Exception e) {
            Logs.e(TAG, "isRunning:Some Unexpected exception during isRunning()");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Get the current rewards of the user.
     *
     * @return copy of the reward list, or null if the sdk is not initialized
     */
    public static ArrayList<Reward> getUserRewards() {
        ArrayList<Reward> result = null;

        if (sdkInitialized == false) {
    		DebugLog("getUserRewards: sdk is disabled!");
    	}
    	else {

            // size() is called without a null check, so DataModel.userRewards.rewards must exist
            // once the SDK is running.
            List<Reward> rewards = DataModel.userRewards.rewards;

            if (GarmezaGlobals.debugLevel > 0) {
                for (int i = 0; i < rewards.size(); i++) {
                    Reward r = rewards.get(i);
                    DebugLog("reward[%d] %s", i, r.toString());
                }
            }


            // A new list, so the caller's adds and removes do not touch DataModel. The Reward
            // objects themselves are shared.
            result = new ArrayList<Reward>(rewards);
        }

        return result;
    }


    /**
     * Get list of achievements defined for given app.
     *
     *
     * @return list of defined achievements
     */
    public static ArrayList<Achievement> getAppAchievements() {
        // Returns a new list over the same Achievement objects, or null while the SDK is not
        // running or the app's list is not loaded.
        ArrayList<Achievement> result = null;
    	if (sdkInitialized == false) {
    		DebugLog("getAppAchievements: sdk is disabled!");
    	}
    	else {
    		List<Achievement> achievements = DataModel.app.achievements;

            if (GarmezaGlobals.debugLevel > 0) {
                if (achievements != null) {
                    for (int i = 0; i < achievements.size(); i++) {
                        Achievement a = achievements.get(i);
                        DebugLog("achievement[%d] %s", i, a.toString());
                    }
                }
            }

            result = achievements != null ? new ArrayList<Achievement>(achievements) : null;
        }

        return result;
    }

	
	/**
	 * Record that a particular achievement has been reached.
	 * 
	 * If the SDK is not initialized yet, the achievement is queued and 
	 * processed by the command queue once initialization succeeds.
	 * 
	 * @param achievementId the achievement id reached
	 * @param callback the callback handler
	 */
	public static void AchievementReached(Activity activity, String achievementId, String windowPosition, IAchievementReached callback) {
		// Before initialization the command keeps the caller's callback unwrapped. It is added to
		// the list that NetworkCommandQueue receives on success; this branch has no try/catch.
		if (sdkInitialized == false) {
			DebugLog("Queuing the achievement: %s", achievementId);

            // Stored even when queuing, so a later page or dialog has an activity to use.
            garmezaActivityContext = activity;


            NetworkCommand command = new NetworkCommand(NetworkCommand.GARMEZA_COMMAND_TYPE.ACHIEVEMENT_REACHED, achievementId , callback);
			commandQueue.add(command);
		}
		else {
			try {
				// wrap the given callback in the internal callback
                garmezaActivityContext = activity;


                // Replaces the shared wrapper, so getCallback and later bar events reach this
                // caller's listener.
                achievementCB = new InternalAchievementReachedCallback(callback);
				AchievementReachedSequence.start(achievementId, achievementCB);
			} 
			catch (Exception e) {
				Logs.e(TAG, "ARwithCb:Some Unexpected exception during AchievementReached()");
				e.printStackTrace();
				if (callback != null) {
					// The caller learns of a local exception through onGarmezaFailed with an empty
					// message.
					callback.onGarmezaFailed("");
				}
			}
		}
	}
	
	
	/**
	 * Empties the shared command list, which is also the list handed to NetworkCommandQueue on
	 * init.
	 */
	public void clearCmdQ() {
		commandQueue.clear();		
	}
	
	
	/**
	 * Record that a particular achievement has been reached.
	 * 
	 * Does nothing if the SDK is not initialized.
	 * 
	 * @param achievementId the achievement id reached
	 */
	public static void AchievementReached(Activity activity, String achievementId) {
		// Unlike the callback overload, this version drops calls made before initialization
		// instead of queuing them.
		if (sdkInitialized == false) {
			DebugLog("AchievementReached: sdk is disabled!");
		}
		else {
			DebugLog("AchievementReached: %s", achievementId);
			try {
                garmezaActivityContext = activity;


                // Even with no nested listener, the wrapper clears sdkShowing when the bar closes
                // and refreshes the registered screens when it expands.
                achievementCB = new InternalAchievementReachedCallback(null);

                AchievementReachedSequence.start(achievementId, achievementCB);
			} 
			catch (Exception e) {
				Logs.e(TAG, "AR:Some Unexpected exception during AchievementReached()");
				e.printStackTrace();
			}
		}
	}

    /**
     * redeem reward.
     *
     * @param  emailStr email address or null
     * @param  rewardIdStr rewardId
     */
    public static void redeemReward(String emailStr, String rewardIdStr, IRedeemReward callback) {
        // redeemCB is replaced before the running check, so it is set even when the SDK is not
        // running.
        redeemCB = new InternalRedeemRewardCallback(callback);
        redeemReward(emailStr, rewardIdStr);
    }

    /**
     * redeem reward.
     *
     * @param emailStr email address or null
     * @param rewardIdStr rewardId
     */
    public static void redeemReward(String emailStr, String rewardIdStr) {
        if (sdkInitialized == false) {
            DebugLog("redeemReward: sdk is disabled!");
        }
        else {
            DebugLog("redeemReward: email: %s id: %s", emailStr, rewardIdStr);
            try {

                // Reuses the wrapper from an earlier call if there is one, so an earlier caller's
                // listener may be notified again.
                if (redeemCB == null) {
                    redeemCB = new InternalRedeemRewardCallback(null);
                }


                Reward foundReward = null;
                ArrayList<Reward> rewards = DataModel.userRewards.rewards;

                boolean done = false;
                // Linear search that stops at the first match, comparing ids without regard to
                // case: a rewardIdStr of "R1" matches a reward whose id is "r1". Each reward's id
                // must be non-null.
                for (int i = 0; i < rewards.size() && done == false; i++) {
                    Reward rw = rewards.get(i);

                    if (rw.id.equalsIgnoreCase(rewardIdStr)) {
                        foundReward = rw;
                        done = true;
                    }
                }

                // An id that is not found is only logged; no callback is notified.
                if (done == true) {
                    getInstance().redeemReward(emailStr, foundReward);
                }
                else {
                    DebugLog("redeemReward: reward for id not found!");
                }

            }
            catch (Exception e) {
                Logs.e(TAG, "AR:Some Unexpected exception during AchievementReached()");
                e.printStackTrace();
            }
        }
    }

    public void redeemReward(String emailStr, Reward reward) {

        if (sdkInitialized == false) {
            DebugLog("redeemReward: sdk is disabled!");
        }
        else {
            DebugLog("redeemReward: email: %s id: %s name: %s", emailStr, reward.id, reward.name);

            // Passes redeemCB itself, so the three-argument overload sees callback == redeemCB and
            // keeps the existing wrapper.
            redeemReward(emailStr, reward, redeemCB);
        }
    }

    public void redeemReward(String emailStr, Reward reward, IRedeemReward callback) {
        if (sdkInitialized == false) {
            DebugLog("redeemReward: sdk is disabled!");
        }
        else {
            DebugLog("redeemReward: email: %s id: %s name: %s", emailStr, reward.id, reward.name);
            try {

                // if no internal callback, or the caller brings its own, set one up
                if (redeemCB == null || callback != redeemCB) {
                    redeemCB = new InternalRedeemRewardCallback(callback);
                }

                RedemptionSequence.start(emailStr, reward, redeemCB);

            }
            catch (Exception e) {
                Logs.e(TAG, "AR:Some Unexpected exception during AchievementReached()");
                e.printStackTrace();
            }
        }
    }


    public void mergePoints(String emailStr) {

        // The default callback only shows dialogs; it does not forward results anywhere.
        InternalMergePointsCallback mergePointsCallback = new InternalMergePointsCallback();
        mergePoints(emailStr, mergePointsCallback);

    }


    public void mergePoints(String emailStr, IMergePointsCallback mergePointsCallback) {

        if (sdkInitialized == false) {
            DebugLog("mergePoints: sdk is disabled!");
        }
        else {
            DebugLog("mergePoints: %s", emailStr);
            try {
                // The outcome is reported only through mergePointsCallback; a local exception is
                // logged and not reported.
                MergePointsSequence.start(emailStr, mergePointsCallback);
            }
            catch (Exception e) {
                Logs.e(TAG, "AR:Some Unexpected exception during MergePointsSequence()");
                e.printStackTrace();
            }
        }
    }

    /**
     * update user account.
     */
    public void updateUserAccount(User user) {
        // The default callback shows a dialog and, on success, refreshes the registered screens.
        IUpdateUserAccountCallback updateUserAccountcallback = new InternalUpdateUserAccountCallback();
        updateUserAccount(user, updateUserAccountcallback);
    }


    /**
     * update user account.
     */
    public void updateUserAccount(User user, IUpdateUserAccountCallback updateUserAccountcallback) {

        if (sdkInitialized == false) {
            DebugLog("updateUserAccount: sdk is disabled!");
        }
        else {
            // user must be non-null: its email is read for logging before the try block.
            DebugLog("updateUserAccount: %s", user.email);
            try {
                UpdateUserAccountSequence.start(user, updateUserAccountcallback);
            }
            catch (Exception e) {
                Logs.e(TAG, "AR:Some Unexpected exception during updateUserAccountSequence()");
                e.printStackTrace();
            }
        }
    }

	
	/**
	 * Called when the orientation changes. Currently does nothing.
	 * 
	 * @param a
	 */
	public static void onConfigurationChanged(Activity a) {
	}


    public Device getDevice() {
        // Null before forceInit runs.
        return device;
    }

    public String getLogBuffer() {
        return Logs.getBufferDump();
    }


    /**
     * register user email
     * @param  emailStr email address
     */
    public static void registerUserEmail(String emailStr) {
        try {
            // Goes through mergePoints with the dialog-showing default callback. Before init,
            // getInstance() is null, and the resulting exception is caught and logged here.
            getInstance().mergePoints(emailStr);
        }
        catch (Exception e) {
            Logs.e(TAG, "registerUserEmail: Some Unexpected exception");
            e.printStackTrace();
        }
    }



    /**
     * Retrieve the internal network session tokens
     * @param  callback that receives a JSON String of the session tokens
     */
    public static void getSessionTokens(IGetSessionTokens callback) {

        // A null callback makes this a no-op.
        if (callback != null) {
            try {
                // Both tokens are required; if either is missing the failure callback fires.
                if (DataModel.apiSessionToken!=null && DataModel.userSessionToken!=null) {
                    // Built by plain concatenation: tokens "a" and "b" give {"apiSessionToken" :
                    // "a", "userSessionToken" : "b"}.
                    String result = "{\"apiSessionToken\" : \"" + DataModel.apiSessionToken + "\", \"userSessionToken\" : \"" + DataModel.userSessionToken + "\"}";
                    callback.onGarmezaGetSessionTokensSucess(result);
                }
                else {
                    callback.onGarmezaGetSessionTokensFailed();
                }

            }
            catch (Exception e) {
                Logs.e(TAG, "getSessionTokens: Some Unexpected exception");
                e.printStackTrace();
            }
        }
    }

	/**
     * Show the Rewards page of the Garmeza Bar.
     *
     */
    public static void showRewardsPage(Activity activity) {
    	if (sdkInitialized == false) {
    		DebugLog("showRewardsPage: sdk is disabled!");
    	}
    	else {
    		// update the achievements first, the page is opened on success.
    		InternalUpdateAchievementsCallback updateAchievementsCallback = new InternalUpdateAchievementsCallback();
    		// sdkShowing is static, so reading it through getInstance() reads the single shared
    		// flag.
    		if (!GarmezaEngine.getInstance().sdkShowing) {
    			try {
    				// The flag is set before the async sequence starts, so repeated taps are
    				// rejected at once. Here it is cleared only on exception. Otherwise it is
    				// cleared when the achievements update fails, by
    				// InternalAchievementReachedCallback.onGarmezaBarClosed or by
    				// setSDKShowing(false).
    				GarmezaEngine.getInstance().sdkShowing = true;

                    // if no callback, set internal callback to handle updating the sdkShowing bool
                    if (achievementCB == null) {
                        // Created so that InternalAchievementReachedCallback.onGarmezaBarClosed
                        // can clear sdkShowing even when no caller listener was registered.
                        achievementCB = new InternalAchievementReachedCallback(null);
                    }

                    // Must be set before the sequence starts, because the success callback builds
                    // its Intent from this context.
                    garmezaActivityContext = activity;


                    // start UpdateAchievementPageSequence, and when done, callback with a start up of the rewards page
                    UpdateAchievementPageSequence.start(updateAchievementsCallback);
				} 
				catch (Exception e) {
					Logs.e(TAG, "AR:Some Unexpected exception");
					e.printStackTrace();
					// Cleared only when starting the sequence throws, so the next tap can try
					// again.
					GarmezaEngine.getInstance().sdkShowing = false;
				}
			}
			else {
				DebugLog("showAchievementsPage: sdk is showing!");
			}

    	}
    }
    
    /**
     * Show the Achievements page of the Garmeza Bar.
     *
     */
    public static void showAchievementsPage(Activity activity) {
    	if (sdkInitialized == false) {
    		DebugLog("showAchievementsPage: sdk is disabled!");
    	}
    	else {
    		// update the achievements first, the page is opened on success.
    		InternalUpdateAchievementsCallbackToAchievementsPage updateAchievementsCallback = 
    				new InternalUpdateAchievementsCallbackToAchievementsPage();
    		
    		// Shares the flag with showRewardsPage, so opening either page blocks the other until
    		// the flag is cleared.
    		if (!GarmezaEngine.getInstance().sdkShowing) {
    			try {
    				// Set before the async work; it is cleared on update failure, on bar close or
    				// through setSDKShowing(false).
    				GarmezaEngine.getInstance().sdkShowing = true;

                    // if no callback, set internal callback to handle updating the sdkShowing bool
                    if (achievementCB == null) {
                        achievementCB = new InternalAchievementReachedCallback(null);
                    }

                    garmezaActivityContext = activity;
                    // start UpdateAchievementPageSequence, and when done, callback with a start up of the achievements page
                    UpdateAchievementPageSequence.start(updateAchievementsCallback);
				} 
				catch (Exception e) {
					Logs.e(TAG, "AR:Some Unexpected exception");
					e.printStackTrace();
					GarmezaEngine.getInstance().sdkShowing = false;
				}
			}
			else {
				DebugLog("showAchievementsPage: sdk is showing!");
			}

    	}
    }
    
    /**
     * Gets the achievement reached callback.
     * 
     */
    public IAchievementReached getCallback() {

        // Created lazily, so callers get a wrapper even before any achievement call; it is the
        // same object the other methods reuse.
        if (achievementCB == null) {

            achievementCB = new InternalAchievementReachedCallback(null);
        }


        return achievementCB;
    }
    
    /**
     * Currently does nothing.
     *
     * @param a
     */
    public static void showGarmezaButton(Activity a) {
    }

    /**
     * Currently does nothing.
     *
     */
    public static void hideGarmezaButton(Activity a) {
    }

    public static void onDestroy() {
        try {
            DebugLog("onDestroy");
            // A new task per event; the event name travels as the task's only parameter.
            TrackingSessionAsyncTask t = new TrackingSessionAsyncTask();
    		t.execute(new String[]{"onDestroy"});

            // stop command queue
            if (commandThread != null) {
                DebugLog("Stop command queue");
                // The queue is asked to finish before the thread reference is dropped.
                runnableQueue.finishQueue();
                commandThread = null;
            }

            // Network statistics are saved even when no command thread was running.
            DataModel.saveNetworkStats();
        }
        catch (Exception e) {
            Logs.e(TAG, "ondestroy:Some Unexpected exception");
            e.printStackTrace();
        }
    }


    /**
     * Set the various rendering modes, portrait, landscape, etc.
     *
     */
    public static void setRenderingMode(int requestedState) {
        try {
        	// Does nothing before forceInit has created the manager.
        	if (screenOrientationMgr != null) {
        		screenOrientationMgr.setRequestedScreenOrientation(requestedState);
        	}
        } catch (Exception e) {
            Logs.e(TAG, "rendering:Some Unexpected exception");
            e.printStackTrace();
        }
    }
    
    /**
     * provide the screen orientation
     * 
     * @return
     */
    public int getScreenOrientation() {
    	// Fallback when the manager does not exist yet.
    	int result = ScreenOrientationManager.SCREEN_AUTO;
    	if (screenOrientationMgr != null) {
    		result = screenOrientationMgr.getOrientationState();
    	}
    	else {
    		Logs.e(TAG, "Orientation class is not running. never happen ever !!");
    	}
    	
    	return result;
    }
    
    public ScreenOrientationManager getScreenOrientationManager() {
    	return screenOrientationMgr;
    }

    /**
     * Set the various configurations for the Garmeza system.
	 *
	 * ENABLE_CACHE - turns the network cache on
	 * DISABLE_CACHE - turns the network cache off
	 *
     */
    public static void setConfiguration(GARMEZA_CONFIGURATION requestedConfiguration) {
        
    	try {
    		// A null value makes the switch throw, which is caught and logged. Any other enum
    		// value leaves the cache setting unchanged.
    		switch(requestedConfiguration) {
    			case ENABLE_CACHE:
    				DataModel.networkCacheEnabled = true;
    				break;
    			case DISABLE_CACHE:
    				DataModel.networkCacheEnabled = false;
    				break;
    		}
    	}
    	catch (Exception e) {
    		Logs.e(TAG, "rendering:Some Unexpected exception");
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Sets the notification configuration.
     * 
     * This determines which page is opened when the rewards page is shown. 
     * 
     * 
     * @param inputNotificationConfig notification config option
     * 
     */
    public static void setNotificationConfiguration(GARMEZA_NOTIFICATION_CONFIGURATION inputNotificationConfig) {
    	// A null input throws from toString here, before the assignment. notificationConfiguration
    	// is static, so the value holds for every later rewards-page opening.
    	DebugLog("GarmezaEngine: setNotificationConfiguration:" + inputNotificationConfig.toString());
        // Assigning a static field through an instance expression is valid Java even when
        // getInstance() returns null.
        getInstance().notificationConfiguration = inputNotificationConfig;
    }
    
    /**
     * Gets the notification configuration.
     * 
     * @return the notification config
     * 
     */
    public GARMEZA_NOTIFICATION_CONFIGURATION getNotificationConfiguration() {
    	
    	return notificationConfiguration;
    }

    
    /**
     * Gets the account manager for Garmeza
     * 
     */
    public GarmezaAccountManager getGarmezaAccountManager() {
    	

    	return garmezaAccountManager;
    }

    /**
     * Sets application Id
     * 
     *
     */
    public void setAppId(String inputAppId) {
    	appId = inputAppId;

    	
    }

    /**
     * Gets application Id
     * 
     */
    public String getAppId() {
    	return appId;
    }
    
    private static void setApplicationKey(String appKey) {
        // Needs garmezaAppcontext to be set; commit writes synchronously, so the key is stored
        // before init continues.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(garmezaAppcontext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(APP_KEY, appKey);
        editor.commit();
    }
    
    /**
     * Gets the instance of this command object.
     * @return  the instance of the GarmezaEngine singleton.
     */
    public static GarmezaEngine getInstance() {
        // Null until init or testInit runs. Methods that call members on the result (page
        // callbacks, dialogs, registerUserEmail) need that to have happened.
        return garmezaEngineInstance;
    }
    
    /**
     * Gets the apps application context object.
     * 
     * @return apps application context
     */
    public Context getApplicationContext() {
    	return garmezaAppcontext;
    }
    
    /**
     * Gets the apps Activity context object
     * 
     * @return
     */
    public Context getActivityContext() {
    	// May be null, or an Activity that has since finished, since it holds whatever was last
    	// passed in.
    	return garmezaActivityContext;
    }

    public void setActivityContext(Activity inputActivity) {
        DebugLog("setActivityContext");
        garmezaActivityContext = inputActivity;
    }
    
    /**
     * Sets the cache duration in seconds
     * @param cacheDurationSec
     */
    public static void setCacheDurationInSeconds(int cacheDurationSec) {
    	// Not validated; zero or negative values are stored as given.
    	DebugLog("setCacheDurationInSeconds: %d", cacheDurationSec);
		getInstance().cacheDuration = cacheDurationSec;
		
    }
    
    /**
     * Gets the cache duration in seconds
     * 
     * @return int cache duration in seconds
     */
    public int getCacheDuration() {
    	return cacheDuration;
    }
    
    /**
     * Sets the location, stored in a "lat,lng" format
     * 
     * @param latitude
     * @param longitude
     */
    public static void setLocation(float latitude, float longitude) {
        JSONObject locationJson = new JSONObject();
        try {
        	// %f prints six decimals with a dot whatever the locale. For example, 37.5f and
        	// -122.25f give "37.500000,-122.250000".
        	locationJson.put("latlng", String.format(Locale.US, "%f,%f", latitude, longitude));
		} 
        catch (JSONException e) {
			// If the put fails, the empty JSON object is still sent on below.
			e.printStackTrace();
		}
        
        // Formatted with the device's default locale, separately from the JSON value above.
        locationStr = String.format(Locale.getDefault(), "%f,%f", latitude, longitude);
        // The result of the private overload is ignored here. When tokens are missing, the
        // location is handed to InitSequence instead.
        getInstance().setLocation(locationJson);
    }
    
    
    public static String getLocationStr() {
    	return locationStr;
    }
    
    private boolean setLocation(JSONObject json) {
        boolean result = true;
        // Both session tokens must exist to post now. Without them the JSON goes to
        // InitSequence.setLocation and the method returns false.
        if (DataModel.userSessionToken != null && DataModel.apiSessionToken != null) {
            // DataModel.updateNetwork decides for this URL whether a request may go out; when it
            // refuses, nothing is posted and the method returns false.
            if (DataModel.updateNetwork(GarmezaApi.USER_LOCATION_URL.toString())) {
                RESTPostUserLocationTask locationTask = new RESTPostUserLocationTask();
                locationTask.execute(new String[] {json.toString()});
                // Stats are saved right after the post task starts, not after it completes.
                DataModel.saveNetworkStats();
            }
            else {
                result = false;
            }
        }
        else {
            Logs.e(TAG, "setLocation failure - user session token or api session token is invalid!");
            InitSequence.setLocation(json.toString());
            result = false;
        }
        return result;
    }
    
    
    public Application getApp() {
        return garmezaAppcontext;
    }

    /**
     * Gets the user account data associated with this app & device.
     * 
     * @return the User object. this should not be modified as any changes will not be posted to the net.
     */
    public User getUserAccount() {
    	User result = null;
    	
    	if (sdkInitialized == false) {
    		DebugLog("getUserAccount: sdk is disabled!");
    	}
    	else {
    		// Returns the live DataModel object, not a copy.
    		result = DataModel.user;
    	}

    	
    	return result;
    }

    /**
     * Every register and update method synchronizes on this instance, so swapping a screen cannot
     * interleave with refreshing it.
     */
    @Override
    public synchronized void setUpdatable( UpdatableActivity updatable ) {
    	currentActivity = updatable;
    }
    
    public Activity getCurrentActivity() {
    	// Returned as an Activity, so UpdatableActivity is an Activity subtype.
    	// garmezaMessageDialog tries this first to host its dialogs.
    	return currentActivity;
    }

    @Override
    public synchronized void updateCurrentActivity()  {
        // Null-safe: with nothing registered the call is a no-op.
        if ( currentActivity != null )  currentActivity.updateActivityFromBgThread();
    }
    
    @Override
    public synchronized void setUpdatableListActivity( UpdatableListActivity updatable ) {
    	currentListActivity = updatable;
    }

    @Override
    public synchronized void updateCurrentListActivity()  {
        if ( currentListActivity != null )  currentListActivity.updateActivityFromBgThread();
    }

    @Override
    public synchronized void setUpdatableListFragment( UpdatableListFragment updatable, String key ) {
    	DebugLog("setUpdatableListFragment: %s", key);
    	
    	// The first fragment registered under a key wins. Registering fragment B under key
    	// "rewards" while A holds it is ignored until "rewards" is unset.
    	if (!listFragmentMap.containsKey(key)) {
    		listFragmentMap.put(key,updatable);
    	}

    }

    @Override
    public synchronized void unsetUpdatableListFragment(String key) {
    	DebugLog("unsetUpdatableListFragment: %s", key);
    	
    	// Unsetting an unknown key does nothing.
    	if (listFragmentMap.containsKey(key)) {
    		listFragmentMap.remove(key);
    	}
    }

    @Override
    public synchronized void updateCurrentListFragment()  {
    	
    	Set<String> keys = listFragmentMap.keySet();
    	// Refreshes every registered list fragment, in the HashMap's unspecified key order.
    	for (String key : keys) {
    		DebugLog("updateCurrentListFragment: %s", key);

    		listFragmentMap.get(key).updateFragmentFromBgThread();
    	}

    }
    
    @Override
    public synchronized void setUpdatableFragment( UpdatableFragment updatable ) {
    	currentFragment = updatable;
    }
    
    @Override
    public synchronized void updateCurrentFragment()  {
        if ( currentFragment != null )  currentFragment.updateFragmentFromBgThread();
    }

    /**
     * Refreshes in a fixed order (activity, list activity, list fragments, fragment). The monitor
     * is reentrant, so the nested synchronized calls do not block.
     */
    public synchronized void updateCurrentActivitiesAndFragments() {
    	DebugLog("updateCurrentActivitiesAndFragments");
    	
    	updateCurrentActivity();
    	updateCurrentListActivity();
    	updateCurrentListFragment();
    	updateCurrentFragment();
    	
    }
    
    
	public void onPause() {
		DebugLog("onPause");
		// A new task each time, since an AsyncTask instance can be executed only once.
		TrackingSessionAsyncTask job = new TrackingSessionAsyncTask();
		job.execute(new String[] {"onPause"});
	}
	
	
	public void onResume() {
		DebugLog("onResume");
		TrackingSessionAsyncTask job = new TrackingSessionAsyncTask();
		job.execute(new String[] {"onResume"});
	}
	
	
	/**
	 * Lets code outside this class, such as the opened page, clear the flag that blocks a second
	 * page.
	 */
	public void setSDKShowing(boolean inputValue) {
		DebugLog("setSDKShowing: " + inputValue);
		getInstance().sdkShowing = inputValue;
	}


    /**
     * Wraps the caller's init callback so the engine's own state changes before the caller hears
     * the result.
     */
    static class InternalInitCallback implements IInitializationCallback {

        IInitializationCallback nestedCB = null;

        public InternalInitCallback(IInitializationCallback inputCB) {
            nestedCB = inputCB;
        }

        @Override
        public void onInitSuccess() {
            DebugLog("InternalInitCallback: onInitSuccess");

            // Set before the thread starts, so calls from now on take the direct path and do not
            // add to the list being drained.
            sdkInitialized = true;

            DebugLog("Start processing the command queue");
            // The queue gets the same list object that pre-init calls filled.
            runnableQueue = new NetworkCommandQueue(commandQueue); //create the runnable and pass it our message list

            commandThread = new Thread(runnableQueue); // create the thread
            commandThread.start(); // start the thread

            // The caller is notified only after the command thread has started.
            if (nestedCB != null) {
                nestedCB.onInitSuccess();
            }
        }

        @Override
        public void onInitFailure() {
            DebugLog("InternalInitCallback: onInitFailure");

            // On failure no thread is started, and queued commands stay in the list.
            sdkInitialized = false;

            if (nestedCB != null) {
                nestedCB.onInitFailure();
            }
        }
    }

    /**
     * Wraps an optional caller listener and adds engine work: it clears sdkShowing on close and
     * refreshes screens on expand.
     */
    static class InternalAchievementReachedCallback implements IAchievementReached {

        IAchievementReached nestedCB = null;

        public InternalAchievementReachedCallback(IAchievementReached inputCB) {
            nestedCB = inputCB;
        }

        @Override
        public void onGarmezaBarClosed() {
            DebugLog("InternalAchievementReachedCallback: onGarmezaBarClosed");
            // This is what lets the next page be opened after the bar closes.
            GarmezaEngine.getInstance().sdkShowing = false;

            if (nestedCB != null) {
                nestedCB.onGarmezaBarClosed();
            }
        }

        @Override
        public void onGarmezaBarExpanded() {
            DebugLog("InternalAchievementReachedCallback: onGarmezaBarExpanded");

            // Screens are refreshed before the caller's listener is told.
            GarmezaEngine.getInstance().updateCurrentActivitiesAndFragments();

            if (nestedCB != null) {
                nestedCB.onGarmezaBarExpanded();
            }
        }

        @Override
        public void onGarmezaFailed(String mesg) {
            DebugLog("InternalAchievementReachedCallback: onGarmezaFailed: %s", mesg);

            if (nestedCB != null) {
                nestedCB.onGarmezaFailed(mesg);
            }
        }

        @Override
        public void onGarmezaSuccess() {
            DebugLog("InternalAchievementReachedCallback: onGarmezaSuccess");

            if (nestedCB != null) {
                nestedCB.onGarmezaSuccess();
            }
        }

        @Override
        public void onNotificationData(String json) {
            DebugLog("InternalAchievementReachedCallback: onNotificationData: %s", json);

            if (nestedCB != null) {
                nestedCB.onNotificationData(json);
            }


        }
    }

    /**
     * Shows a user-facing dialog for each redemption outcome, then notifies the nested listener
     * and then globalCallback.
     */
    static class InternalRedeemRewardCallback implements IRedeemReward {

        IRedeemReward nestedCB = null;

        public InternalRedeemRewardCallback(IRedeemReward inputCB) {
            nestedCB = inputCB;
        }

        @Override
        public void onRedeemFailed(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result, String json) {
            DebugLog("InternalRedeemRewardCallback: onRedeemFailed: %s : %s", result.toString(), json);

            // Unlisted results fall to the default text, which matches the
            // REDEMPTION_SEQUENCE_FAILURE and NOT_AFFORDABLE wording.
            switch (result) {
                case REDEMPTION_SEQUENCE_FAILURE:
                    garmezaMessageDialog("Uh oh!", "Looks like you don't have enough points for this one.");
                    break;
                case REDEMPTION_SEQUENCE_FAILURE_INVALID_EMAIL:
                    garmezaMessageDialog("Uh oh!", "Invalid email address.");
                    break;
                case REDEMPTION_SEQUENCE_FAILURE_REGISTER_EMAIL:
                    garmezaMessageDialog("Uh oh!", "Unable to register.");
                    break;
                case REDEMPTION_SEQUENCE_FAILURE_NOT_AFFORDABLE:
                    garmezaMessageDialog("Uh oh!", "Looks like you don't have enough points for this one.");
                    break;
                case REDEMPTION_SEQUENCE_FAILURE_REDEMPTION_LIMIT:
                    garmezaMessageDialog("Uh oh!", "Redemption limit reached.");
                    break;


                default:
                    garmezaMessageDialog("Uh oh!", "Looks like you don't have enough points for this one.");
                    break;
            }


            if (nestedCB != null) {
                nestedCB.onRedeemFailed(result, json);
            }

            if (globalCallback != null) {
                globalCallback.onRedeemFailed(result, json);
            }
        }

        @Override
        public void onRedeemSuccess(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result, String json) {
            DebugLog("InternalRedeemRewardCallback: onRedeemSuccess: %s : %s", result.toString(), json);
            
            // Every success result shows the same message.
            switch (result) {
            case REDEMPTION_SEQUENCE_SUCCESS:
                garmezaMessageDialog("Congrats!", "Now check your inbox for reward details.");
            	break;

            default:
                garmezaMessageDialog("Congrats!", "Now check your inbox for reward details.");
            	break;                
        	}

            // Screens refresh after the dialog and before either listener is told.
            GarmezaEngine.getInstance().updateCurrentActivitiesAndFragments();

            if (nestedCB != null) {
                nestedCB.onRedeemSuccess(result, json);
            }

            if (globalCallback != null) {
                globalCallback.onRedeemSuccess(result, json);
            }
        }
    }


    /**
     * Dialog-only default for merge results; nothing is forwarded.
     */
    static class InternalMergePointsCallback implements IMergePointsCallback {
        @Override
        public void onMergePointsSuccess(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result) {
            switch (result) {
                case MERGE_POINTS_SEQUENCE_SUCCESS:
                    garmezaMessageDialog("Welcome back!", "You are logged in.");
                    break;

                default:
                    garmezaMessageDialog("Welcome back!", "You are logged in.");
                    break;
            }
        }

        @Override
        public void onMergePointsFailure(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result) {
            // Each known failure gets its own text; unlisted results share the REGISTER_EMAIL
            // text.
            switch (result) {
                case MERGE_POINTS_SEQUENCE_FAILURE_REGISTER_EMAIL:
                    garmezaMessageDialog("Uh oh!", "Sorry, but points cannot be merged at this time.");
                    break;
                case MERGE_POINTS_SEQUENCE_FAILURE_ALREADY_REGISTERED:
                    garmezaMessageDialog("No need to merge!", "You\u2019re already logged in!");
                    break;
                case MERGE_POINTS_SEQUENCE_FAILURE_INVALID_EMAIL:
                    garmezaMessageDialog("Uh oh!", "Invalid email address.");
                    break;
                case MERGE_POINTS_SEQUENCE_FAILURE_LP_MAXED:
                    garmezaMessageDialog("You\u2019re too good!", "Looks like you've hit the daily app max. Dont worry, you'll keep earning more tomorrow!");
                    break;
                default:
                    garmezaMessageDialog("Uh oh!", "Sorry, but points cannot be merged at this time.");
                    break;
            }
        }
    }

    /**
     * Default sign-out listener; it only writes debug logs.
     */
    static class InternalSignOutCallback implements ISignOutCallback {
        @Override
        public void onSignOutSuccess() {
            DebugLog("GarmezaEngine: SignOutSuccess");
        }

        @Override
        public void onSignOutFailure() {
            DebugLog("GarmezaEngine: SignOutFailure");
        }
    }

    static class InternalUpdateUserAccountCallback implements IUpdateUserAccountCallback {
        @Override
        public void onUpdateUserAccountSuccess(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result) {
            switch (result) {
                case UPDATE_USER_ACCOUNT_SEQUENCE_SUCCESS:
                    garmezaMessageDialog("Success!", "Account Updated!");
                    break;

                default:
                    garmezaMessageDialog("Success!", "Account Updated!");
                    break;
            }

            // Only success refreshes the registered screens; failures just show a dialog.
            GarmezaEngine.getInstance().updateCurrentActivitiesAndFragments();
        }

        @Override
        public void onUpdateUserAccountFailure(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result) {
            // Unlisted failures share the generic "cannot be updated" text.
            switch (result) {
                case UPDATE_USER_ACCOUNT_SEQUENCE_FAILURE_REGISTER_EMAIL:
                    garmezaMessageDialog("Uh oh!", "You\u2019re already logged in!");
                    break;
                case UPDATE_USER_ACCOUNT_SEQUENCE_FAILURE:
                    garmezaMessageDialog("Uh oh!", "Account cannot be updated at this time.");
                    break;
                case UPDATE_USER_ACCOUNT_SEQUENCE_FAILURE_INVALID_EMAIL:
                    garmezaMessageDialog("Uh oh!", "Invalid email address.");
                    break;
                default:
                    garmezaMessageDialog("Uh oh!", "Account cannot be updated at this time.");
                    break;
            }
        }
    }

    /**
     * Opens GarmezaPageBorderActivity once achievements are refreshed. It needs the activity
     * context set by showRewardsPage.
     */
    static class InternalUpdateAchievementsCallback implements IUpdateAchievementsCallback {

    	@Override
        public void onUpdateAchievementsSuccess() {
            // Uses the stored activity context, so showRewardsPage must have set it first.
            Intent pageborder = new Intent(GarmezaEngine.getInstance().getActivityContext(), GarmezaPageBorderActivity.class);
            // The rewards path lets setNotificationConfiguration decide which page
            // GarmezaPageBorderActivity opens. The enum is passed by its name string.
            GARMEZA_NOTIFICATION_CONFIGURATION opened = GarmezaEngine.getInstance().getNotificationConfiguration();
            DebugLog("UpdateAchievementPageSequence: showAchievementsPage: GARMEZA_NOTIFICATION_CONFIGURATION: %s", opened.toString());
            pageborder.putExtra("GARMEZA_NOTIFICATION_CONFIGURATION",opened.toString());
            GarmezaEngine.getInstance().getActivityContext().startActivity(pageborder);
        }

        @Override
        public void onUpdateAchievementsFailure() {
            // Clearing the flag lets the user request the page again.
            Logs.e(TAG, "GarmezaEngine: UpdateAchievementsFailure: Some Unexpected exception");
            GarmezaEngine.getInstance().sdkShowing = false;
        }
    }

    static class InternalUpdateAchievementsCallbackToAchievementsPage implements IUpdateAchievementsCallback {

    	@Override
        public void onUpdateAchievementsSuccess() {
            Intent pageborder = new Intent(GarmezaEngine.getInstance().getActivityContext(), GarmezaPageBorderActivity.class);
            // Fixed to the achievements page, whatever notificationConfiguration holds.
            pageborder.putExtra("GARMEZA_NOTIFICATION_CONFIGURATION",GARMEZA_NOTIFICATION_CONFIGURATION.notify_to_achievementsPage.toString());
            GarmezaEngine.getInstance().getActivityContext().startActivity(pageborder);
        }

        @Override
        public void onUpdateAchievementsFailure() {
            Logs.e(TAG, "GarmezaEngine: UpdateAchievementsFailure: Some Unexpected exception");
            // Same recovery as the rewards path: the flag is cleared so another page can be
            // opened.
            GarmezaEngine.getInstance().sdkShowing = false;
        }
    }





    ///////////////////////// support //////////////////////////


	/**
	 * 
	 * message dialog. helper function to display message to the user.
	 * 
	 * @param titleStr
	 * @param messageStr
	 */
	public static void garmezaMessageDialog(String titleStr, String messageStr) {
		// we build a message view and display to user the message content

        Activity activity = null;
        // look up the activity context in order of tries
        try {
            // Prefers the registered UpdatableActivity, then the stored activity context. Any
            // exception, such as a null instance, leaves activity null and the message is only
            // logged.
            activity = GarmezaEngine.getInstance().getCurrentActivity();

            if (activity == null) {
                activity = (Activity)GarmezaEngine.getInstance().getActivityContext();
            }
        }
        catch(Exception e) {

        }
        // message dialog attempt to connect to activity and post a message
        if (activity != null) {
            // get access to the activity. need to get the currently focused view
            {
                // The anchor is chosen in order: the activity's focused view, the window's focused
                // view, then the window's decor view.
                View fv = activity.getCurrentFocus();

                if (fv == null) {
                    Window w = activity.getWindow();

                    if (w != null) {

                        if (fv == null) {
                            fv = w.getCurrentFocus();
                        }

                        if (fv == null) {
                            fv = w.getDecorView();
                        }
                    }

                }

                if (fv != null) {
                    // Constructing the view with the activity and anchor is the only step taken
                    // here; the reference is not kept.
                    MessageView view = new MessageView(activity, fv, titleStr, messageStr);
                }
            }
        }
        else {
            // With no activity, the message reaches only the verbose log.
            Logs.v(GarmezaEngine.TAG, "message: " + titleStr + " " + messageStr);
        }

	}
	
	
	/*
	 * wrapper for logging
	 */
	private static void DebugLog(String msg, Object... args) {
        // Formatting happens only when debugging is on. For example, DebugLog("reward[%d] %s", 2,
        // r) logs "reward[2] " followed by r's text.
        if (GarmezaGlobals.debugLevel > 0) {
            Logs.v(TAG, String.format(msg, args));
        }
    }

}
