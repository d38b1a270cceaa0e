/*
 * Runs one Tapjoy offerwall session and links Tapjoy currency to in-game currency. showOfferwall
 * sets offerwallIsOpen, registers a placement listener and an earned-currency listener, then
 * requests content. The placement listener shows content, reports open and close events through
 * GameService, and clears the flag on dismissal or request failure. Earned amounts go to
 * spendCurrency, and only a successful spend calls GameService to credit the same count in game.
 */
package com.dalbelio.doodleeverything;

import android.util.Log;

import com.dalbelio.doodleeverything.alarms.AlarmManager;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJAwardCurrencyListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

public class TapjoyOfferwallController {
	
	/**
	 * Callbacks for the offerwall placement; it writes the outer controller's offerwallIsOpen, so
	 * it is what lets showOfferwall run again.
	 */
	private class ImplTJPlacementListener implements TJPlacementListener {

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            // Content is shown here only if it came with the request; otherwise onContentReady
            // shows it once loaded.
            if(placement.isContentAvailable()) {
                placement.showContent();
            }
            // The balance is fetched after each successful request, whether or not anything was
            // shown.
            getBalance();
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            TapjoyLog.i(AlarmManager.TAG, "onContentReady for placement " + placement.getName());
            placement.showContent();
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            TapjoyLog.i(AlarmManager.TAG, "onContentShow for placement " + placement.getName());
            GameService.sendOfferwallEvent("offewall_screen_interaction","opened","Tapjoy");
        }
        

        @Override
        public void onContentDismiss(TJPlacement placement) {
        	// Clearing the flag lets the next showOfferwall call request a new placement.
        	offerwallIsOpen = false;
            TapjoyLog.i(AlarmManager.TAG, "onContentDismiss for placement " + placement.getName());
    		GameService.sendOfferwallEvent("offewall_screen_interaction","closed","Tapjoy");
    		
            getBalance();
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
        	// Nothing opened, so showOfferwall may try again.
        	offerwallIsOpen = false;
        }

        @Override
        public void onClick(TJPlacement placement) {
            TapjoyLog.i(AlarmManager.TAG, "onClick for placement " + placement.getName());
        }

    }
	
	/**
	 * Created lazily by getInstance; the private constructor keeps this the only instance.
	 */
	private static TapjoyOfferwallController instance = null;
	/**
	 * Package-private and shared with the placement listener; true from a showOfferwall call until
	 * dismissal or request failure.
	 */
	boolean offerwallIsOpen = false;
	
	private TJPlacement offerwallPlacement;
	private ImplTJPlacementListener placementListener;
	
	private TapjoyOfferwallController() {}
	
	public static TapjoyOfferwallController getInstance()
    {
        if (instance == null)
        {
            instance = new TapjoyOfferwallController();
        }
        return instance;
    }
	
	public void showOfferwall() {
		// Ignores calls while the offerwall is open; onContentDismiss or onRequestFailure clears
		// the flag.
		if(offerwallIsOpen) {
			return;
		}
		offerwallIsOpen = true;
        // Each opening replaces the previous placement and listener with new ones.
        offerwallPlacement = Tapjoy.getPlacement("Offerwall", placementListener = new ImplTJPlacementListener());

        // Earned currency is spent right away and converted into in-game currency
        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
			
			@Override
			public void onEarnedCurrency(String currency, int amount) {
				Log.i("Tapjoy", "You've just earned " + amount + " " + currency);
				// The earned amount is spent as is, e.g. earning 50 spends 50 and, on success,
				// credits 50 in game.
				spendCurrency(amount);
				GameService.sendOfferwallEvent("offerwall_task","completed","Tapjoy");
			}
		});
        
        offerwallPlacement.requestContent();
	
	}
	
	/**
	 * The result is only logged; nothing is stored or returned.
	 */
	public void getBalance() {
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
			
			@Override
			public void onGetCurrencyBalanceResponseFailure(String error) {
				Log.i("Tapjoy", "getCurrencyBalance error: " + error);
			}
			
			@Override
			public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
				Log.i(AlarmManager.TAG, "getCurrencyBalance returned " + currencyName + ":" + balance);
			}
		});
	}
	
	public void getCurrency() {
		// Awards a fixed 100 units per call; the new balance is only logged.
		Tapjoy.awardCurrency(100, new TJAwardCurrencyListener() {
			
			@Override
			public void onAwardCurrencyResponseFailure(String error) {
				Log.i("Tapjoy", "awardCurrency error: " + error);
			}
			
			@Override
			public void onAwardCurrencyResponse(String currencyName, int balance) {
				Log.i("Tapjoy", currencyName + ": " + balance);
			}
		});
	}
	
	public void spendCurrency(int count) {
		Tapjoy.spendCurrency(count, new TJSpendCurrencyListener() {
			
			@Override
			public void onSpendCurrencyResponseFailure(String error) {
				Log.i("Tapjoy", "spendCurrency error: " + error);
			}
			
			@Override
			public void onSpendCurrencyResponse(String currencyName, int balance) {
				Log.i("Tapjoy", currencyName + ": " + balance);
				// Runs only after Tapjoy confirms the spend, so a failed spend credits nothing in
				// game.
				GameService.convertVirtualCurrencyToIngame("Test",count);
			}
		});
	}
	
	protected void onCreate() {
	}

}
