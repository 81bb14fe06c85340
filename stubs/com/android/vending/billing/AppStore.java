package com.android.vending.billing;

import android.content.Context;

/**
 * Stand-in for the app store's billing, which is not rebuilt here. It takes purchase requests and
 * answers unpaid; only a test's own call to answerPurchased(true) makes it answer purchased.
 */
public class AppStore {
	public enum PurchaseState { PURCHASED, CANCELED }

	private static boolean answerPurchased = false;

	public static void answerPurchased(boolean purchased) {
		answerPurchased = purchased;
	}

	public PurchaseState requestPurchase(Context context, String productId) {
		return answerPurchased ? PurchaseState.PURCHASED : PurchaseState.CANCELED;
	}
}
