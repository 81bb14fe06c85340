/*
 * Shares billing state in statics between BillingService, which sets store while it runs so that
 * isBillingSupported is true only then, and the settings screen. requestPurchase asks that store
 * synchronously and keeps the answer, with its product id, in latestPurchase. It then posts
 * message 0 to the handler given to setCompletedHandler, so that handler runs later on its looper
 * and can read latestPurchase.
 */
package selmeno.wallpaper.pwalw;

import android.content.Context;
import android.os.Handler;

import com.android.vending.billing.AppStore;

/** The app's side of in-app billing: purchase requests to the app store and their answers. */
public class BillingHelper {

	/** A purchase as the store answered it. */
	public static class Purchase {
		public final String productId;
		public final AppStore.PurchaseState purchaseState;

		Purchase(String productId, AppStore.PurchaseState purchaseState) {
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == AppStore.PurchaseState.PURCHASED;
		}
	}

	public static Purchase latestPurchase = null;
	/** Set by BillingService while it runs. */
	static AppStore store = null;
	private static Handler completedHandler = null;

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	public static boolean isBillingSupported() {
		return store != null;
	}

	/** Asks the store for the product; its answer becomes latestPurchase and the completed handler is told. */
	public static void requestPurchase(Context activityContext, String productId) {
		// Needs BillingService created and a handler set first: with store or completedHandler
		// null these calls throw NullPointerException.
		latestPurchase = new Purchase(productId, store.requestPurchase(activityContext, productId));
		completedHandler.sendEmptyMessage(0);
	}
}
