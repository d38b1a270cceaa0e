/*
 * Wraps the Garmeza rewards SDK for one Activity and reports back through an IGarmezaCallback. The
 * constructor sets logging and cache options, then starts an asynchronous init; on success the
 * wrapper becomes enabled, registers the redeem callback, pushes the user's point total and loads
 * the achievement map, and on failure it retries five minutes later. Redeem and notification
 * results carry a JSON point total to the callback and trigger a points-merge check, which
 * compares the account email with the one stored in SharedPreferences. Achievements, rewards and
 * the debug-task guard live in static fields, so every instance shares them.
 */
package com.dalbelio.gamesocialnetworkimpl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.dalbelio.gamesocialnetworkeverything.IGarmezaCallback;
import com.garmeza.sdk.callbacks.IAchievementReached;
import com.garmeza.sdk.callbacks.IInitializationCallback;
import com.garmeza.sdk.callbacks.ILogData;
import com.garmeza.sdk.callbacks.IMergePointsCallback;
import com.garmeza.sdk.callbacks.IRedeemReward;
import com.garmeza.sdk.callbacks.ISignOutCallback;
import com.garmeza.sdk.lootsiehybrid.GARMEZA_CONFIGURATION;
import com.garmeza.sdk.lootsiehybrid.Garmeza;
import com.garmeza.sdk.lootsiehybrid.GarmezaEngine;
import com.garmeza.sdk.model.Achievement;
import com.garmeza.sdk.model.Reward;
import com.garmeza.sdk.model.User;
import com.garmeza.sdk.utils.GarmezaGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class GarmezaImpl {
	private static final String TAG = "GarmezaImpl";
	private final  Activity mActivity;
	private IGarmezaCallback mCallback;
	/**
	 * Set true only by a successful init and false by init failure or sign-out; it gates the
	 * lifecycle forwarding and achievementReached.
	 */
	private boolean isEnable = false;
	private static int debugLevel = 0;

	/**
	 * Achievement id mapped to its lp value as a string; assigned only by getAchievements while it
	 * is still null, so once loaded it is kept for all instances.
	 */
	private static HashMap<String, String> achievements ;
	private static ArrayList<Reward> userRewards = null;
	/**
	 * Position of the next reward to redeem; reset to 0 when rewards are fetched and when it runs
	 * past the end of the list.
	 */
	private static int rewardIndex = 0;
	
	private static AppLocationUpdates location = null;
	String APPKEY = "YOUR_GARMEZA_APP_KEY";
	String testMail = ".org";
	String mAppKey;
	boolean debug = false;
	boolean enableCachevalue = false;
	boolean needMerging = false;
	
	/**
	 * Guard so that at most one WaitForUpdateTask is started at a time; set before execute and
	 * cleared in onPostExecute.
	 */
	private static boolean runningUpdateTask = false;

	public boolean isEnable()
	{
		if (!isEnable)
			Log("Garmeza is not enable");
		return isEnable;
	}
	
	public GarmezaImpl(Activity activity, final String AppKey, IGarmezaCallback callback) {
		mActivity = activity;
		mCallback = callback;
		InitGarmeza(AppKey);
	}

	public void InitGarmeza(final String AppKey)
	{
		// AppKey must not be null, because isEmpty is called on it; an empty key only logs,
		// leaving the SDK unconfigured and isEnable false.
		if (AppKey.isEmpty())
		{
			Log("Key is missing");
		}
		else
		{
			mAppKey = AppKey;
		
			if (debug)
			{
				Garmeza.setLogLevel(GarmezaGlobals.GARMEZA_LOGGING_LEVEL.VERBOSE);
				Garmeza.setLogLevel(GarmezaGlobals.GARMEZA_LOGGING_LEVEL.ENABLE_BASIC_LOGGING);
			}
			else
			{
				Garmeza.setLogLevel(GarmezaGlobals.GARMEZA_LOGGING_LEVEL.DISABLED);
			}
		
			if (enableCachevalue)
				Garmeza.setConfiguration(GARMEZA_CONFIGURATION.ENABLE_CACHE);
			else
				Garmeza.setConfiguration(GARMEZA_CONFIGURATION.DISABLE_CACHE);
			
			Garmeza.setCacheDurationInSeconds(60);
			
			Garmeza.setRenderingMode(4);
			
			if (debug)
			{
				Garmeza.setLogCallback(new ILogData(){
					@Override
					public void onLogEvent(String data)
					{
						// Log events arrive often, so a task is started only when none is already
						// running.
						if (runningUpdateTask == false)
						{
							runningUpdateTask = true;
							new WaitForUpdateTask().execute("");
						}
					}
				});
			}
			
			GarmezaInit();		
			Garmeza.setActivityContext(mActivity);
		}
	}

	private void GarmezaInit()
	{
		// Read before each init, including retries; it defaults to true when nothing has been
		// stored yet.
		needMerging = isNeedMerging();
		Garmeza.init(mActivity.getApplication(), mAppKey, new IInitializationCallback() {

			@Override
			public void onInitSuccess() {
				Log("InitCallback: onInitSuccess");
				isEnable = true;	
				if (mCallback != null) mCallback.connect(true);
				
				GarmezaEngine.getInstance().registerCallback(mRedeemRewardCallback);
				onClickGetUserAccount();
				getAchievements();
	
				if (debug)
				{
					if (runningUpdateTask == false)
					{
						runningUpdateTask = true;
						new WaitForUpdateTask().execute("");
					}
				}
					
			}

			@Override
			public void onInitFailure() {
				Log("InitCallback: onInitFailure");
				isEnable = false;
				if (mCallback != null) mCallback.connect(false);
				// Each failure schedules another attempt after 1000*60*5 = 300000 ms (five
				// minutes), so retries continue until one succeeds.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  GarmezaInit();			  			  
				  }
				}, 1000 * 60 * 5);	
			}
			
		});
		
		// Runs on every GarmezaInit call, so each retry registers the layout-show callback again.
		GarmezaEngine.getInstance().registerLLSCallback(new GarmezaEngine.IGarmezaLayoutShow() {
			
			@Override
			public void show() {
				if (mCallback != null) mCallback.showGarmezaLayout();					
			}
		});
	}

	private String last_email = null;
	IMergePointsCallback mergePointsCallback = new IMergePointsCallback()
	{

		@Override
		public void onMergePointsSuccess(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result)
		{
			switch(result)
			{
			case MERGE_POINTS_SEQUENCE_SUCCESS:
				GarmezaEngine.garmezaMessageDialog("Welcome back!",
				        "You are logged in.");
				break;
			default:
				break;
			}
			// Runs for every success result, not only MERGE_POINTS_SEQUENCE_SUCCESS, and stores
			// the current email so the next check sees no change.
			mergePoints(true);
		}

		@Override
		public void onMergePointsFailure(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT result)
		{
			switch(result)
			{
			case MERGE_POINTS_SEQUENCE_FAILURE_ALREADY_REGISTERED:
				// setNeedMerging returns the opposite value when the commit fails, so the field
				// keeps matching what is actually stored.
				needMerging = setNeedMerging(false);
				break;
			default:
				break;
			}
		}
	};
	
	private void mergePoints(boolean setOnly)
	{
		/* check whether the stored email equals the current user's email
		 * if equal  do nothing 
		 * if not  => unless setOnly, merge points to the new email,
		 * else store the current email (the merge's success calls back with setOnly)
		 */
			last_email = getLastEmail();	
	        User garmezaUser = GarmezaEngine.getInstance().getUserAccount();
	        // Example: stored "a@x", account "b@x", setOnly false: the SDK merge is requested and
	        // the method returns; the success callback then calls mergePoints(true), which stores
	        // "b@x". A null stored email counts as different, and a null user or email does
	        // nothing.
	        if (garmezaUser != null && garmezaUser.email != null && (last_email == null || garmezaUser.email.compareTo(last_email) != 0))
	        {
	        	if (!setOnly)
	        	{
	        		GarmezaEngine.getInstance().mergePoints(garmezaUser.email, mergePointsCallback);
	        		return;
	        	}
	        	last_email = garmezaUser.email;
	        	// setLastEmail returns null when the commit fails, so the next mergePoints call
	        	// treats the account as new again.
	        	last_email = setLastEmail(last_email);
	        }
	}
	
		
	private static final String LAST_EMAIL_VALUE = "last_email";
	private String getLastEmail() 
	{
		// The file name is the key plus ".VerionType"; with nothing stored, getString returns the
		// null default.
		SharedPreferences prefs = mActivity.getSharedPreferences(LAST_EMAIL_VALUE + ".VerionType" , Context.MODE_PRIVATE);
		return prefs.getString(LAST_EMAIL_VALUE, null);
	}
	
	private String setLastEmail(String email)
	{
		SharedPreferences prefs = mActivity.getSharedPreferences(LAST_EMAIL_VALUE + ".VerionType" , Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LAST_EMAIL_VALUE, email);
		if (!editor.commit())
			return null;
		return email;
	}
	
	
	private static final String MERGING_VALUE = "isNeedMeging";
	private boolean isNeedMerging() 
	{
		SharedPreferences prefs = mActivity.getSharedPreferences(MERGING_VALUE + ".VerionType" , Context.MODE_PRIVATE);
		// The true default makes a first run assume that merging is needed.
		return prefs.getBoolean(MERGING_VALUE, true);
	}
	
	private boolean setNeedMerging(boolean value)
	{
		SharedPreferences prefs = mActivity.getSharedPreferences(MERGING_VALUE + ".VerionType" , Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(MERGING_VALUE, value);
		// On a failed commit the caller gets !value, meaning the old state is assumed to remain.
		if (!editor.commit())
			return !value;
		return value;
	}
	
	public void onResume()
	{
		if (isEnable)
			Garmeza.onResume();
	}
	
	public void onPause()
	{
		if (isEnable)
			Garmeza.onPause();
	}
	
	public void onDestroy()
	{
		if (isEnable)
			Garmeza.onDestroy();	
	}
	
	// Logging is disabled.
	private static void Log(String msg)
	{
	}

	private void sendToCallback(String mesg)
	{
		if (mCallback != null)
		{
			// If the data is not JSON or lacks total_lp, the exception is printed and updatePoint
			// still receives -1.
			int m = -1;
			try {
				JSONObject json = new JSONObject(mesg);
				m = json.getInt("total_lp");	
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			mCallback.updatePoint(m);
		}
	}

	
	
	IRedeemReward mRedeemRewardCallback = new IRedeemReward()
	{
		@Override
		public void onRedeemSuccess(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT seq_result, String data)
		{
			Log("onRedeemSuccess: " + seq_result + " json = " + data);
			// Success and failure are handled alike: the point total is forwarded, then the email
			// is checked for a merge.
			sendToCallback(data);
			mergePoints(false);
		}
		
		@Override
		public void onRedeemFailed(GarmezaGlobals.GARMEZA_SEQUENCE_RESULT seq_result, String data)
		{
			Log("onRedeemFailed: " + seq_result + " json = " + data);
			sendToCallback(data);
			mergePoints(false);
		}
	}; 

	private void onClickGetUserRewards()
	{
		Log("onClickGetUserRewards");
		// Replaces the shared list and restarts redemption from the first reward.
		userRewards = Garmeza.getUserRewards();
		if (userRewards != null)
		{
			rewardIndex = 0;
		}
		else
		{
			Log("getUserRewards failed!");
		}
	}

	private void onClickRedeemReward()
	{
		Log("onClickRedeemReward");
		// Example: with 3 rewards and rewardIndex 3, the else branch resets the index to 0, so the
		// next call starts again at the first reward.
		if ((userRewards != null) && (userRewards.size() > 0) && (rewardIndex < userRewards.size()))
		{
			Reward reward = userRewards.get(rewardIndex);
			rewardIndex++;
			// The testMail field is passed as the email argument.
			Garmeza.redeemReward(testMail, reward.id, mRedeemRewardCallback);
		}
		else
		{
			rewardIndex = 0;
			Log("getUserRewards invalid userRewards or rewardIndex!");
		}
	}

	/**
	 * Builds the map at most once. If the SDK returns null, achievements stays null and null is
	 * returned, so a later call tries again.
	 */
	public synchronized HashMap<String, String> getAchievements()
	{
		Log("getAchievements");
		if (achievements == null)
		{
			ArrayList<Achievement> list =  Garmeza.getAppAchievements();
			if (list != null)
			{
				achievements = new HashMap<String, String>();
				Iterator<Achievement> item = list.iterator();
				while (item.hasNext())
				{
					Achievement achivement = item.next();
					achievements.put(achivement.id,String.valueOf(achivement.lp));
					Log("achivement " + achivement.id + " - " + achivement.lp);
				}
			}
			else
			{
				Log("getAchievements failed!");
			}
		}
		return achievements;
	}

	public void achievementReached(final String achivementId)
	{
		Log("achievementReached");
		if (isEnable())
		{
			// Retries the load here in case the attempt made after init failed.
			if (achievements == null)
			{
				getAchievements();
			}
			
			if (achievements == null)
			{
				Log("Achivement is not availeble");
			}
			else if (achievements != null)
			{
				// Ids missing from the server list are logged and skipped without calling the SDK.
				if (!achievements.keySet().contains(achivementId))
				{
					Log("Achivement \"" + achivementId + "\" is current id not Contains in server");
				}
				else
				{
					Log("achievementReached: " + achivementId);
					Garmeza.AchievementReached(mActivity , achivementId, "default", new IAchievementReached()
					{
						@Override
						public void onGarmezaSuccess()
						{
							Log("onGarmezaSuccess");
						}

						@Override
						public void onGarmezaFailed(String mesg)
						{
							Log("onGarmezaFailed: " + mesg);
						}

						@Override
						public void onGarmezaBarExpanded()
						{
							Log("onGarmezaBarExpanded");
						}

						@Override
						public void onGarmezaBarClosed()
						{
							Log("onGarmezaBarClosed");
						}

						public void onNotificationData(String data)
						{
							Log("onNotificationData: " + data);
							
							// Notification data is parsed by sendToCallback for its total_lp
							// value.
							sendToCallback(data);
						}
					});
				}
			}
		}
	}

	public void showRewardsPage()
	{
		Log("showRewardsPage");
		// Unlike achievementReached, this is not gated by isEnable.
		Garmeza.showRewardsPage(mActivity);			
	}

	public void showAchievementsPage()
	{
		Log("showAchievementsPage");
		Garmeza.showAchievementsPage(mActivity);			
	}

	private void onClickGetUserAccount()
	{
		Log("onClickGetUserAccount");
		User garmezaUser = GarmezaEngine.getInstance().getUserAccount();
		if (garmezaUser != null)
		{
			Log("user: isGuest: " + garmezaUser.isGuest);
			Log("user: email: " + garmezaUser.email);
			// Pushes the account's current total right after init, before any redeem or
			// notification data arrives.
			if (mCallback != null)
				mCallback.updatePoint(garmezaUser.totalLp);
		}
		else
		{
			Log("user: data not yet available!");
		}
	}

	private void onSignOut()
	{
		Log("onClickSignOut");
		Garmeza.signOut(new ISignOutCallback()
		{
			@Override
			public void onSignOutSuccess()
			{
				Log("SignOutSuccess");
				// After sign-out, lifecycle calls stop being forwarded and achievements stop being
				// reported until a later init succeeds.
				isEnable = false;
			}

			@Override
			public void onSignOutFailure()
			{
				Log("SignOutFailure");
			}
		});
	}

	/**
	 * Both times are set at construction, so the first loop test gives 0 < 1000. The loop sleeps
	 * 1000 ms, updates currentTime and then exits, so the wait lasts about one second.
	 * onPostExecute then reads the SDK log buffer on the UI thread and clears the guard.
	 */
	class WaitForUpdateTask extends AsyncTask<String, Void, String> 
	{
		
		long lastTime = System.currentTimeMillis();
		long currentTime = System.currentTimeMillis();
			
		@Override
		protected String doInBackground(String... arg0)
		{
			Log("WaitForUpdateTask: starting");				
			while ( currentTime - lastTime < 1000)
			{
				if (debugLevel > 1)
					Log("WaitForUpdateTask: waiting for update...");
				
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				currentTime = System.currentTimeMillis();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			String buf = Garmeza.getLogBuffer();
			Log(buf);
				
			runningUpdateTask = false;
			if (debugLevel > 1)
				Log("WaitForUpdateTask: finished");
		}

	}
	
	public String getUserId()
	{
		// The account email serves as the user id; null is returned until the SDK has an account.
		User garmezaUser = GarmezaEngine.getInstance().getUserAccount();
		if (garmezaUser == null)
		{
			return null;
		}
		else
		{
			return garmezaUser.email;
		}
	}

	public void registerUser()
	{
		User garmezaUser = GarmezaEngine.getInstance().getUserAccount();
		// The email is registered only when an account exists and its email is non-null and
		// non-empty; otherwise nothing happens.
		if (!(garmezaUser == null || garmezaUser.email == null || garmezaUser.email
		        .isEmpty()))
		{
			GarmezaEngine.registerUserEmail(garmezaUser.email);
		}	
	}
		
}
