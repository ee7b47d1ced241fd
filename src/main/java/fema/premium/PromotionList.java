/*
 * Linear lookups over the promotions; each returns the first match in list order, or null when
 * none matches.
 */
package fema.premium;

import java.util.ArrayList;

public class PromotionList extends ArrayList<Promotion> {
	public Promotion getFromVersion(int version) {
		for (Promotion p : this){
			if (p.getAppVersion() == version)
				return p;
		}
		return null;
	}

	public Promotion getFromID(long id) {
		for (Promotion p : this)
			if (p.getPromotionId() == id)
				return p;
		return null;
	}
}
