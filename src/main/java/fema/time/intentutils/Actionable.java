/*
 * Declares the callback ActionReceiver invokes and ActionMap, which turns a received intent back
 * into a map from action name to its extras Bundle.
 */
package fema.time.intentutils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public interface Actionable {
	public void onAction(Context c, ActionMap args);

	public static class ActionMap {
		private HashMap<String,Bundle> hash;

		public ActionMap(Intent intent) {
			/* rebuild string array */
			String[] actions = (String[])intent.getCharSequenceArrayExtra("actions");
			Bundle[] bundles = new Bundle[actions.length];
			Bundle extras = intent.getBundleExtra("extras");

			for (int i=0;i <actions.length;i++) {
				try {
					// Index i pairs with the extras key the sender wrote; a missing key gives
					// null.
					bundles[i] = extras.getBundle(String.valueOf(i));
				} catch(Exception e){}
			}

			hash = new HashMap<String,Bundle>();

			for (int i=0;i < actions.length || i < bundles.length;i++){
				// A repeated action name keeps only its last bundle.
				hash.put(actions[i],bundles[i]);
			}
		}

		public boolean hasAction(String name) {
			return hash.containsKey(name);
		}

		public Bundle getExtra(String name) {
			return hash.get(name);
		}
	}
}
