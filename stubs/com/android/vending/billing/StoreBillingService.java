// Stand-in for the store's in-app billing service, the one bound with the action
// com.android.vending.billing.InAppBillingService.BIND (API version 3). It sells nothing: every
// item is unpaid and every purchase is refused as unavailable. Only own(), a test's own call,
// marks an item as bought.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7;

	/** The items bought, by package. */
	private final Map<String, ArrayList<String>> owned = new HashMap<>();

	/** Marks an item as bought by the app; for tests only. */
	public synchronized void own(String packageName, String sku) {
		if (!owned(packageName).contains(sku))
			owned.computeIfAbsent(packageName, p -> new ArrayList<>()).add(sku);
	}

	/** Forgets every purchase; for tests only. */
	public synchronized void refundAll() {
		owned.clear();
	}

	private ArrayList<String> owned(String packageName) {
		return owned.containsKey(packageName) ? owned.get(packageName) : new ArrayList<String>();
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		if (apiVersion < 3 || !"inapp".equals(type)) {
			b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return b;
		}
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned(packageName)));
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (apiVersion < 3 || !"inapp".equals(type))
			b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		else
			b.putInt("RESPONSE_CODE", owned(packageName).contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
		return b;
	}
}
