/*
 * Picks the price to show for the device's country. getPrice finds the country and its currency,
 * sorts this list in place by a weight per price, and returns the first entry, or null when the
 * list is empty.
 */
package fema.premium;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class Prices extends ArrayList<Price> {
	public Price getPrice(Context c) {
		Locale country = getCountry(c);
		Currency localCurrency = Currency.getInstance(country);
		sortMe(localCurrency, country);
		return isEmpty() ? null : get(0);
	}

	/**
	 * Lower weight sorts first: -1 for local currency with a matching country, 0 for local
	 * currency with no country, 1 for USD otherwise, 2 for the rest. For country IT with EUR:
	 * EUR/IT gives -1, EUR/none 0, EUR/FR 2, USD 1.
	 */
	private int calcWeight(Price p, Currency localCurrency, Locale country) {
		boolean sameCurrency = p.getCurrency().equals(localCurrency);
		boolean hasCountry = p.getCountry() != null;
		boolean sameCountry = hasCountry ? p.getCountry().equalsIgnoreCase(
				country.getCountry()) : false;

		int weight;

		if (!sameCurrency
				|| (sameCurrency && (hasCountry && !sameCountry)))
			weight = p.getCurrency().getCurrencyCode()
					.equalsIgnoreCase("USD") ? 1 : 2;
		else if (sameCurrency && !hasCountry)
			weight = 0;
		else if (sameCurrency && hasCountry && sameCountry)
			weight = -1;
		else
			weight = 0;

		return weight;
	}

	private void sortMe(Currency localCurrency, Locale country) {
		final HashMap<Price, Integer> weights = new HashMap<Price, Integer>();
		for (Price p : this)
			weights.put(p, calcWeight(p, localCurrency, country));

		// Collections.sort is stable, so prices with equal weight keep their list order.
		Collections.sort(this, new Comparator<Price>() {
			@Override
			public int compare(Price lhs, Price rhs) {
				return weights.get(lhs) - weights.get(rhs);
			}
		});
	}

	/**
	 * Uses the mobile network's two-letter country code, upper-cased, and falls back to the
	 * default locale when the code is absent, has another length, or reading it throws.
	 */
	private static Locale getCountry(Context c) {
		try {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			String networkCountry = tm.getNetworkCountryIso();
			if (networkCountry != null && networkCountry.length() == 2)
				return new Locale("", networkCountry.toUpperCase(Locale.US));
		} catch (Exception e) {
		}

		return Locale.getDefault();
	}

}
