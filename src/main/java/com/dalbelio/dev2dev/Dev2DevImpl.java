/*
 * Bridges the app's analytics interface to the devtodev SDK: it initializes the SDK, forwards
 * selected events, purchases, ad revenue and profile attributes, and reports A/B-test remote
 * config back to the analytics manager. init stores the argument map and reads two flags. Without
 * A/B testing the SDK starts at once. With it, start-up waits until setDefaultConfig or
 * initWithAbTest adds default values to the same stored map, and the SDK then starts with this
 * object as its remote-config listener. Persisted counters and marks live in the manager's user
 * shared preferences, so they survive restarts and stop repeat sends.
 */
package com.dalbelio.dev2dev;

import com.devtodev.analytics.external.DTDLogLevel;
import com.devtodev.analytics.external.abtest.DTDRemoteConfig;
import com.devtodev.analytics.external.abtest.DTDRemoteConfigChangeResult;
import com.devtodev.analytics.external.abtest.DTDRemoteConfigListener;
import com.devtodev.analytics.external.abtest.DTDRemoteConfigReceiveResult;
import com.devtodev.analytics.external.abtest.DTDRemoteConfigValue;
import com.devtodev.analytics.external.analytics.DTDAnalytics;
import com.devtodev.analytics.external.analytics.DTDAnalyticsConfiguration;
import com.devtodev.analytics.external.analytics.DTDCustomEventParameters;
import com.devtodev.analytics.external.anticheat.DTDAntiCheat;
import com.devtodev.analytics.external.anticheat.DTDReceiptStatus;
import com.devtodev.analytics.external.people.DTDUserCard;
import com.dalbelio.iAnalytics.AnalyticsEverything;
import com.dalbelio.iAnalytics.IAnalyticsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Dev2DevImpl extends AnalyticsEverything implements DTDRemoteConfigListener
{
    private static final String TAG = "!*** Dev2DevAnalytics";
    
    /**
     * Set from the "dev2dev_ab_test_enable" argument in init; it decides whether init starts the
     * SDK directly or waits for default config.
     */
    boolean m_abTestEnable = false;
    boolean m_needCheckOldUsers = false;
    /**
     * Once true, the two-argument Event returns at its first line, so no further events from it
     * reach the SDK.
     */
    boolean m_isOldUser = false;
    
    /**
     * Filled from the "initial_app_version" argument during SDK start-up; checkOldUser parses its
     * digits.
     */
    String m_initialAppVersion = "";
    
    /**
     * Remote-config keys that onChanged copies onto the user card when present.
     */
    String TEST_ID = "test_id";
    String GROUP_NAME = "group_name";
    
    /**
     * Kept from init so initWithAbTest can add "defaultConfig" and reuse the other arguments;
     * initWithAbTest therefore needs init to have run first.
     */
    Map<String, Object> m_args = null;
    
    /**
     * Only these event names are passed to customEvent by either Event overload; other names get
     * only the special handling in the two-argument Event, or none.
     */
    ArrayList<String> allowEvents = new ArrayList<String>() {{
        add("jb_reactions_total");
        add("level_play_time");
        add("d2d_extended_event");
    }};

    @Override
    public void init(IAnalyticsListener manager, Map<String, Object> args)
    {
        Log("try createImpl");
        super.init(manager, args);

        m_args = args;
        // Both flags must be present as Booleans, since a missing key unboxes null and throws.
        m_needCheckOldUsers = (boolean)args.get("checkOldUsers");
        m_abTestEnable = (boolean)args.get("dev2dev_ab_test_enable");

        if (!m_abTestEnable)
        {
            initDevToDev(args);
        }
    }
    
    public void initWithAbTest(Map<String, Object> defaultAbTestConfig)
    {
        m_args.put("defaultConfig", defaultAbTestConfig);
        initDevToDev(m_args);
    }
    
    private void initDevToDev(Map<String, Object> initArgs)
    {
        Log("initDevToDev>>");
        
        if (initArgs != null)
        {
            String appId = (String)initArgs.get("appId");
            Log("appId: " + appId);
            
            // Registered before initialize so the callback is in place when start-up completes; it
            // sets the inherited m_initialized flag.
            DTDAnalytics.INSTANCE.setInitializationCompleteCallback(() -> {
                Log("Initialized has been finished.");
                m_initialized = true;
                return null;
            });
            
            DTDAnalyticsConfiguration configuration = new DTDAnalyticsConfiguration();
            configuration.setLogLevel(DTDLogLevel.Error);
            
            if(m_abTestEnable)
            {
                DTDRemoteConfig.INSTANCE.setRemoteConfigWaiting(5.0);
                DTDRemoteConfig.INSTANCE.setGroupDefinitionWaiting(5.0);
                
                // The defaults must be a HashMap with non-null values, as the cast and the log
                // loop require; setDefaultConfig supplies such a map.
                HashMap<String, Object> cfg = (HashMap<String, Object>)initArgs.get("defaultConfig");
                Log("----------------------------");
                for(String key : cfg.keySet())
                {
                    Log("default: key: " + key + " value: " + cfg.get(key).toString());
                }
                Log("----------------------------");
                
                DTDRemoteConfig.INSTANCE.setDefaults(cfg);
                DTDAnalytics.INSTANCE.initializeWithAbTest(appId, configuration, m_context, this);
            }
            else
            {
                DTDAnalytics.INSTANCE.initialize(appId, configuration, m_context);
            }

            // The argument must be present as a String; an empty value leaves the user card
            // unchanged.
            m_initialAppVersion = (String)initArgs.get("initial_app_version");
            if(!m_initialAppVersion.isEmpty())
            {
                DTDUserCard.INSTANCE.set("initial_app_version", m_initialAppVersion);
            }
            
            // The stored mark starts at 0, so tutorial(-1) is sent only on the first start-up;
            // afterwards the stored -1 blocks it.
            long tutorialSend = m_analyticsManager.getUserSharedPreferences("d2d_tutorial", 0);
            if (tutorialSend == 0) {
                m_analyticsManager.setUserSharedPreferences("d2d_tutorial", -1); // mark as send
                DTDAnalytics.INSTANCE.tutorial(-1);
            }
        }
    }

    public void connect()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
        Log("onResume");
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void EventInApp(Events event, Map<String, String> params)
    {
        Log("EventInApp");
        
        String sku = params.get("FullProductId");
        String currency = params.get("InAppCurrency");
        // Prices arrive in micro-units, for example "4990000" becomes 4990000 / 1000000 = 4.99.
        long priceAmount = Long.parseLong(params.get("InAppPriceAmountMicros"));
        String transactionId = params.get("OrderId");
        
        double price = (double)priceAmount / 1000000;

        Log("EventInApp: sku: " + sku + "  currency: " + currency + "  price: " + price + "   orderId: " + transactionId);

        String sign = params.get("PurchaseData");
        String signature = params.get("DataSignature");
        String key = params.get("PublicKey");

        // Verification is asynchronous: the payment is recorded and verifyInAppCallback is called
        // only for a valid receipt.
        DTDAntiCheat.INSTANCE.verifyPayment(sign, signature, key, (verifyResponse) -> {

            if (verifyResponse.getReceiptStatus() == DTDReceiptStatus.ReceiptValid)
            {
                Log("DTDReceiptStatus.ReceiptValid");
                
                DTDAnalytics.INSTANCE.realCurrencyPayment(transactionId, price, sku, currency);
                m_analyticsManager.verifyInAppCallback(true, params);
            }
            else
            {
                Log("DTDReceiptStatus: " + verifyResponse.getReceiptStatus());
                
                // Any other status increments a persisted counter, for example 2 becomes 3, and
                // the new total is also written as a profile attribute.
                int inapp_cheat = (int)m_analyticsManager.getUserSharedPreferences("inapp_cheat", 0) + 1;
                m_analyticsManager.setUserSharedPreferences("inapp_cheat", inapp_cheat);

                setProfileAttribute("inapp_cheat", inapp_cheat);
            }
            
            return null;
        });
    }

    @Override
    public void Event(String eventName, Map<String, Object> eventValues)
    {
        if (m_isOldUser) return;
        
        // This event serves only the old-user check and is never forwarded; parse failures, such
        // as a missing "save", are silently ignored.
        if(eventName.compareTo("user_have_save") == 0)
        {
            if(m_needCheckOldUsers)
            {
                try
                {
                    int save = Integer.parseInt((String)eventValues.get("save"));
                    boolean save_exists = save == 1;
                    checkOldUser(save_exists);
                    if (m_isOldUser)
                    {
                        // tutorial(-2) marks the old user to the SDK; m_isOldUser then blocks
                        // every later call of this method.
                        DTDAnalytics.INSTANCE.tutorial(-2);
                    }
                }
                catch(Exception ex)
                {
                }
            }
            
            return;
        }

        String mode = "";
        
        if(eventName.startsWith("element_opened"))
        {
            // Level-ups only move forward: the stored maximum starts at -1, so a first value of 0
            // counts, while a value equal to or below the stored one sends nothing. The value must
            // be a boxed Integer.
            int numOpened = (int)eventValues.get("value");
            
            int max_numOpened = (int)m_analyticsManager.getUserSharedPreferences("d2d_element_level", -1);
            
            if(max_numOpened < numOpened)
            {
                m_analyticsManager.setUserSharedPreferences("d2d_element_level", numOpened);
                
                Log("event: " + eventName + "  numOpened: " + numOpened);
                
                DTDAnalytics.INSTANCE.levelUp(numOpened);
                DTDAnalytics.INSTANCE.sendBufferedEvents();
            }
        }

        // No return after the element_opened branch, so a name matching several checks is handled
        // by each.
        if(eventName.compareTo("jb_gamemodes_progression") == 0)
        {
            mode = (String)eventValues.get("gamemode");
            String gamestate = (String)eventValues.get("source");

            Log("event: " + eventName + "  gameMode: " + mode);
            
            DTDAnalytics.INSTANCE.startProgressionEvent(mode);
            DTDAnalytics.INSTANCE.sendBufferedEvents();
        }

        if(eventName.compareTo("jb_gamemodes_total") == 0)
        {
            // Every entry becomes a user-card property, stored as an int when its text parses as
            // one, otherwise as text. For example, "3" is stored as 3 and "hard" as "hard".
            for( Map.Entry<String, Object> entry : eventValues.entrySet())
            {
                Integer val_int = tryParseInt("" + entry.getValue());
                if(val_int != null)
                {
                    DTDUserCard.INSTANCE.set(entry.getKey(), val_int.intValue());
                }
                else
                {
                    DTDUserCard.INSTANCE.set(entry.getKey(), ("" + entry.getValue()));
                }
            }
            DTDAnalytics.INSTANCE.sendBufferedEvents();
            return;
        }

        for(String eventAllowed : allowEvents)
        {
            if(eventAllowed.compareTo(eventName) == 0)
            {
                if(eventValues.isEmpty())
                {
                    DTDAnalytics.INSTANCE.customEvent(eventName);
                }
                else
                {
                    // Each value is typed in a fixed order: int, then boolean, then float, then
                    // text. For example "3" is an int, "true" a boolean, "2.5" a float and "abc"
                    // text; "3" also parses as a float, but the int check wins.
                    DTDCustomEventParameters eventParams = new DTDCustomEventParameters();
                    
                    for( Map.Entry<String, Object> entry : eventValues.entrySet())
                    {
                        Float val_float = tryParseFloat("" + entry.getValue());
                        Integer val_int = tryParseInt("" + entry.getValue());
                        Boolean val_bool = tryParseBoolean("" + entry.getValue());

                        if(val_int != null)
                        {
                            eventParams.add(entry.getKey(), val_int.intValue());
                        }
                        else if(val_bool != null)
                        {
                            eventParams.add(entry.getKey(), val_bool.booleanValue());
                        }
                        else if(val_float != null)
                        {
                            eventParams.add(entry.getKey(), val_float.floatValue());
                        }
                        else
                        {
                            eventParams.add(entry.getKey(), ("" + entry.getValue()));
                        }
                    }
                    
                    Log("-------------------------->>>>>");
                    Log("eventId: " + eventName);
                    eventParams.getAllParameters();
                    for(Map.Entry<String, Object> entry : eventValues.entrySet())
                    {
                        Log("key: " + entry.getKey() + "  value: " + entry.getValue());
                    }
                    
                    Log("--------------------------<<<<<");
                    
                    DTDAnalytics.INSTANCE.customEvent(eventName, eventParams);
                }
                // Flushes after each match so an allowed event is sent at once rather than held in
                // the SDK buffer.
                DTDAnalytics.INSTANCE.sendBufferedEvents();
            }
        }
        
    }

    /**
     * This overload does not check m_isOldUser, so events without values are still sent for old
     * users.
     */
    @Override
    public void Event(String eventName)
    {
        for(String eventAllowed : allowEvents)
        {
            if(eventAllowed.compareTo(eventName) == 0)
            {
                Log("eventId: " + eventName);

                DTDAnalytics.INSTANCE.customEvent(eventName);
                DTDAnalytics.INSTANCE.sendBufferedEvents();
            }
        }
    }

    @Override
    public void EventAdRevenue(Map<String, Object> params)
    {
        String network = (String)params.get("Network");
        String adType = (String)params.get("AdType");
        // "Revenue" must hold a boxed Double; another numeric type fails the cast.
        double revenue = (Double)params.get("Revenue");

        String placement = (String)params.get("Placement");

        DTDAnalytics.INSTANCE.adImpression(network, revenue, placement, adType);
        DTDAnalytics.INSTANCE.sendBufferedEvents();
        
        Log("EventAdRevenue: " + revenue);
    }

    @Override
    public void EventAdRevenueMaxAd(Object maxAd)
    {
    }

    @Override
    public void EventVideoCount(String advertType)
    {
    }

    @Override
    public void FlushBuffer()
    {
    }

    @Override
    public void setProfileAttribute(String attrName, boolean attrValue)
    {
    }

    @Override
    public void setProfileAttribute(String attrName, int attrValue)
    {
        DTDUserCard.INSTANCE.set(attrName, attrValue);

        Log("attr name: " + attrName + "  attr value: " + attrValue);
    }

    @Override
    public void setProfileAttribute(String attrName, String attrValue)
    {
        DTDUserCard.INSTANCE.set(attrName, attrValue);

        Log("attr name: " + attrName + "  attr value: " + attrValue);
    }

    @Override
    public void concatProfileAttribute(String attrName, String attrValue)
    {
        Log("updateProfileAttribute");
        // The SDK returns the stored value in a callback, so the new value is built and set there.
        // For example, "a" plus "b" gives "a, b", while a null or empty old value gives just "b".
        // The old value must be a String.
        DTDUserCard.INSTANCE.getValue(attrName, (oldValue) -> {

            Log(attrName + " : " + oldValue);
            
            String newValue = "";
            if (oldValue != null)
            {
                newValue = ((String)oldValue);
                if (!newValue.isEmpty())
                {
                    newValue += ", ";
                }
            }
            newValue += attrValue;

            DTDUserCard.INSTANCE.set(attrName, newValue);

            return null;
        });
        
        Log("attr name: " + attrName + "  attr value: " + attrValue);
    }

    @Override
    public void setProfileAttribute(Map<String, String> params)
    {
        Log("updateProfileAttribute>>");
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String attrName = entry.getKey();
            String attrValue = entry.getValue();
            
            // An "adjust_adid" entry is also copied to "ad_tracker_id", and then still stored
            // under its own name.
            if (attrName.equalsIgnoreCase("adjust_adid"))
            {
                DTDUserCard.INSTANCE.set("ad_tracker_id", attrValue);
            }
            
            DTDUserCard.INSTANCE.set(attrName, attrValue);
            Log("attr name: " + attrName + "  attr value: " + attrValue);
        }
        Log("updateProfileAttribute<<");
    }

    @Override
    public void tutorialProgress(String jsonStr)
    {
        try 
        {
            JSONObject jObject = new JSONObject(jsonStr);
            
            // The value must be a JSON integer; only progress greater than the stored maximum,
            // which starts at -1, is sent. For example, with a stored 2, progress 3 is sent and
            // recorded, while 2 is skipped.
            int progress = (Integer)jObject.get("progress");

            Log("tutorial progress: " + progress);
            
            int progressMax = (int)m_analyticsManager.getUserSharedPreferences("d2d_tutorial_step", -1);
            if(progressMax < progress)
            {
                m_analyticsManager.setUserSharedPreferences("d2d_tutorial_step", progress);
                
                DTDAnalytics.INSTANCE.tutorial(progress);
                DTDAnalytics.INSTANCE.sendBufferedEvents();
            }
        } 
        catch (JSONException e) 
        {
        }
    }

    /**
     * Copies each top-level key as a string into a new map. On a parse error the map is returned
     * with whatever entries were added before the failure, possibly none.
     */
    HashMap<String, String> parseJson(String jsonStr)
    {
        HashMap<String, String> map = new HashMap<String, String>();

        try
        {
            JSONObject jObject = new JSONObject(jsonStr);
            Iterator<String> iter = jObject.keys();
            while(iter.hasNext())
            {
                String key = iter.next();
                map.put(key, jObject.getString(key));
            }
        }
        catch (JSONException e)
        {
        }

        return map;
    }

    @Override
    public void onChanged(DTDRemoteConfigChangeResult result, Exception error)
    {
        Log("* onChanged:" + result.toString());
        if(error != null)
        {
            Log("* onChanged:" + error.getMessage());
            
            error.printStackTrace();
        }
        
        Log("***********");
        
        // The config is applied before getRemoteConfig reads it, so the values reported are those
        // just applied.
        if(result == DTDRemoteConfigChangeResult.Success)
        {
            DTDRemoteConfig.INSTANCE.applyConfig();
        }

        HashMap<String, String> abTestUserCfg = getRemoteConfig();
        
        if(result == DTDRemoteConfigChangeResult.Success)
        {
            if(abTestUserCfg.containsKey(GROUP_NAME))
            {
                DTDUserCard.INSTANCE.set(GROUP_NAME, abTestUserCfg.get(GROUP_NAME));
            }
            if(abTestUserCfg.containsKey(TEST_ID))
            {
                DTDUserCard.INSTANCE.set(TEST_ID, abTestUserCfg.get(TEST_ID));
            }
            
            m_analyticsManager.onAbTestConfigUpdate(true, abTestUserCfg);
        }
        else
        {
            m_analyticsManager.onAbTestConfigUpdate(false, abTestUserCfg);
        }
        Log("********** onChanged<<");
    }

    @Override
    public void onPrepareToChange()
    {
        Log("********** onPrepareToChange:");
    }

    @Override
    public void onReceived(DTDRemoteConfigReceiveResult result)
    {
        Log("************ onReceived:" + result.toString());
        if(result == DTDRemoteConfigReceiveResult.Success)
        {
        }
        
        // The manager is told on every receive, whatever the result.
        m_analyticsManager.onAbTestConfigReceived();
    }

    private HashMap<String, String> getRemoteConfig(String grp)
    {
        Log("getRemoteConfig");
        HashMap<String, String> abTestUserCfg = new HashMap<>();
        
        if(grp == "control")
        {
            abTestUserCfg.put("group_name", "control");  
        }
        else if(grp == "A")
        {
            abTestUserCfg.put("group_name", "A");
        }
        
        Log("----------------------------");
        
        return abTestUserCfg;
    }

    private HashMap<String, String> getRemoteConfig()
    {
        Log("getRemoteConfig>>");
        
        Set<Map.Entry<String, DTDRemoteConfigValue>> entries = DTDRemoteConfig.INSTANCE.getConfig().entrySet();
        
        HashMap<String, String> abTestUserCfg = new HashMap<>();
        
        for (Map.Entry<String,DTDRemoteConfigValue> entry : entries)
        {
            String key = entry.getKey();

            String stringValue = entry.getValue().getStringValue();
            // Null string values become "" and others are trimmed, so callers always get non-null
            // text.
            String val = (stringValue != null) ? stringValue.trim() : "";

            abTestUserCfg.put(key, val);
            Log("Received: key: " + key + " value: " + val);
        }
        
        Log("getRemoteConfig<<");
        
        return abTestUserCfg;
    }

    @Override
    public void setDefaultConfig(String defList)
    {
        Log("--->");
        HashMap<String, Object> map = new HashMap<>();

        // Each line is lower-cased and must split on single spaces into exactly two tokens. For
        // example "Coins 100" gives "coins" mapped to the int 100, "mode hard" gives the text
        // "hard", and "a  b" (two spaces) splits into three parts and is skipped.
        Scanner scanner = new Scanner(defList);
        while (scanner.hasNextLine()) 
        {
            String line = scanner.nextLine().trim().toLowerCase();
            
            if (!line.isEmpty())
            {
                String[] parts = line.split(" ");
                if (parts.length == 2)
                {
                    String key = parts[0];
                    String stringVal = parts[1];
                    
                    Integer intVal = tryParseInt(stringVal);
                    if (intVal != null)
                    {
                        map.put(key, intVal.intValue());
                    }
                    else
                    {
                        map.put(key, stringVal);
                    }
                }
            }
        }
        scanner.close();
        
        // This triggers SDK start-up, so it relies on init having stored the arguments.
        initWithAbTest(map);
        
        Log("---<");
    }
    
    /**
     * Returns null instead of throwing when the text is not an integer, letting callers fall back
     * to another type.
     */
    public Integer tryParseInt(String value)
    {
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
    
    public Float tryParseFloat(String value)
    {  
        try
        {  
            return Float.parseFloat(value);  
        }
        catch (NumberFormatException e)
        {  
            return null;  
        }  
    }

    /**
     * Only the exact lower-case strings "true" and "false" count; anything else gives null.
     */
    public Boolean tryParseBoolean(String value)
    {  
        try 
        {  
            Boolean v = null;
            
            if (value.equals("true")) v = Boolean.valueOf("true");
            if (value.equals("false")) v = Boolean.valueOf("false");

            return v;  
        }
        catch (NumberFormatException e)
        {  
            return null;  
        }  
    }

    void checkOldUser(boolean save_exists)
    {
        m_isOldUser = false;
        
        // A stored old_user mark above 0 decides at once. Otherwise the first call with no
        // "dev2dev" mark sets that mark, so the version test runs at most once per user.
        long oldUser = m_analyticsManager.getUserSharedPreferences("old_user", 0);
        
        m_isOldUser =  oldUser > 0;
        if (!m_isOldUser)
        {
            long sendMark = m_analyticsManager.getUserSharedPreferences("dev2dev", 0);
            if (sendMark <= 0)
            {
                m_analyticsManager.setUserSharedPreferences("dev2dev", 1);
                
                // Punctuation is stripped and the digits are read as one number. For example
                // "1.3.55" becomes 1355, which is at least 1355, so with a save this is an old
                // user, while "1.4.0" becomes 140 and is not. The result is stored only when the
                // digits parse.
                String numOnly = m_initialAppVersion.replaceAll("[-+.^:,]","");
                Integer intVal = tryParseInt(numOnly);
                
                if (intVal != null)
                {
                    m_isOldUser = intVal >= 1355 && save_exists;
                    
                    m_analyticsManager.setUserSharedPreferences("old_user", m_isOldUser ? 1 : 0);
                }
            }
        }
    }

    private void Log(String message)
    {
    }

}
