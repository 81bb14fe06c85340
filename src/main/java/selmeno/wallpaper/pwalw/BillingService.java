/*
 * Only marks billing as available: onCreate puts a new AppStore in BillingHelper.store and
 * onDestroy clears it, so isBillingSupported is false again.
 */
package selmeno.wallpaper.pwalw;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.AppStore;

/** Connects BillingHelper to the app store while it runs. */
public class BillingService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		BillingHelper.store = new AppStore();
	}

	@Override
	public void onDestroy() {
		BillingHelper.store = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
