/*
 * Settings screen for the wallpaper. It binds its preferences to the file named by
 * ALWService.PREFERENCES, starts BillingService, gives BillingHelper a completion handler and
 * forwards every preference change to the live ALWRenderer. Two click handlers depend on
 * ALWRenderer.isok: "getfull" requests a purchase only while it is false, and "selectfolder" opens
 * DirPicker only while it is true. A finished purchase returns through mTransactionHandler, which
 * calls ALWRenderer.main.update() so that isok is read again from the database.
 */
package selmeno.wallpaper.pwalw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class ALWPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener    {

	private static final String TAG = "BillingService";
	/**
	 * Set in onCreate and never cleared, so it points at the most recently created settings
	 * activity; ALWRenderer.PreferenceChanged uses it as its Toast context.
	 */
	public static ALWPreferences main = null;
  
	  @Override
	  protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    
	    main=this;
	    // Must come before addPreferencesFromResource so the inflated preferences read and write
	    // this file rather than the default one.
	    getPreferenceManager().setSharedPreferencesName(ALWService.PREFERENCES);
	    addPreferencesFromResource(R.xml.settings);	
        
	    startService(new Intent(main, BillingService.class));
		// The handler is installed before any click can request a purchase, so it is in place when
		// the purchase completes.
		BillingHelper.setCompletedHandler(mTransactionHandler);
	    
		// Removed again in onDestroy. The listener only relays to ALWRenderer.main, so changes
		// made while no renderer exists are not applied to it.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		Preference customPref = findPreference("getfull");
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            	
            	public boolean onPreferenceClick(Preference preference) {
                                        	
                	if(ALWRenderer.isok==true)
                	{
                		Toast.makeText(main, "You already purchased full version. Thank you." , Toast.LENGTH_LONG).show();            		
                	}
                	else{
                		// When billing is unsupported, no request is made and the user only gets a
                		// message.
                		if(BillingHelper.isBillingSupported())
                		{
                			BillingHelper.requestPurchase(main, "selmeno.wallpaper.pwalw.fp");      
                		}
                		else{
                			Toast.makeText(main, "Failed to show android market. Please check your internet connection." , Toast.LENGTH_LONG).show();
                		}
                	}
                    
                    return true;
                }

            });	
		
		customPref = findPreference("selectfolder");
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            	
            	public boolean onPreferenceClick(Preference preference) {
                                        	
                	if(ALWRenderer.isok==false)
                	{
                		Toast.makeText(main, "You need to purchase full version to select folder." , Toast.LENGTH_LONG).show();            		
                	}
                	else{
                		// Started with startActivity and not for a result, so the chosen folder is
                		// never delivered back to this activity.
                		Intent i_browse = new Intent(main,DirPicker.class);
                        i_browse.putExtra("startDir", "");
                        i_browse.putExtra("showHidden","showHidden");
                        i_browse.putExtra("onlyDirs", "onlyDirs");
                        startActivity(i_browse);
                	}                    
                    return true;
                }

            });	
		
	  }
	  
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {			
			// requestCode, resultCode and data are ignored; the toast depends only on the current
			// value of isok.
			if(ALWRenderer.isok)
			{
				Toast.makeText(this, "Thank you for purchasing animations pack.", Toast.LENGTH_LONG).show();
			}
	  }
	  
	  @Override
	  protected void onDestroy() {
		  getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	      super.onDestroy();
	  }
	  
	  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)    {

	     // Settings can be opened before the wallpaper service has built a renderer, and then main
	     // is null.
	     if (ALWRenderer.main!=null)
	     {
	    	 ALWRenderer.main.PreferenceChanged(sharedPreferences, key);
	     }	   

	  }
	  
	//The handler that is called when a purchase is completed.
	  public Handler mTransactionHandler = new Handler()
	  {
	  	public void handleMessage(Message msg)
	  	{
	  		Log.i(TAG, "Transaction complete");
	  		Log.i(TAG, "Transaction status: "+BillingHelper.latestPurchase.purchaseState);
	  		Log.i(TAG, "Item purchased is: "+BillingHelper.latestPurchase.productId);
	  		
	  		// Only a purchased state unlocks; the other states are just logged.
	  		if(BillingHelper.latestPurchase.isPurchased())
	  		{
	  			ALWRenderer.main.update();
	  			Toast.makeText(main, "Thank you for purchasing full version." , Toast.LENGTH_LONG).show();
	  		}
	  	}
	  };
}
