package fema.premium;

import android.content.Context;

import java.util.Date;

/**
 * Represent the type of the premium
 * 
 */
public enum PremiumType {
	NOT_PREMIUM, UNLOCK_KEY, IN_APP_PURCHASE, PROMOTION, BETA;

	/**
	 * Builds a short string describing the current version type
	 * 
	 * @param c
	 *            Context
	 * @param p
	 *            Premium
	 * @return The version string
	 */
	public String getVersionString(Context c, Premium p) {
		String version;
		switch (this) {
		case UNLOCK_KEY:
			version = c.getString(R.string.unlock_key_version);
			break;
		case IN_APP_PURCHASE:
			version = c.getString(R.string.in_app_version);
			break;
		case PROMOTION:
			Promotion pp;

			// With no Premium, or no promotion matching the stored id, the generic promotion
			// string is shown instead of the promotion's short message.
			if (p != null) {
				pp = p.getPromotionList(c).getFromID(
						p.getIDPromotionIfPresent(c));
			} else
				pp = null;

			version = pp != null ? pp.getPromotionShortMessageString() : c
					.getString(R.string.promotion);
			break;
		case BETA:
			version = c.getString(R.string.beta_version, StringUtils
					.toCompleteDateAndTime(c, new Date(p.getEndBetaTime()),
							false, true, true));
			break;
		default:
			version = c.getString(R.string.free_version);
			break;
		}
		return version;
	}

	/**
	 * 
	 * @return Name used in the database
	 */
	public String getDBString() {
		String s;
		// These strings are what gets stored, so renaming a constant must leave its string
		// unchanged. Anything not listed maps to NOT_PREMIUM.
		switch (this) {
		case UNLOCK_KEY:
			s = "UNLOCK_KEY";
			break;
		case IN_APP_PURCHASE:
			s = "IN_APP_PURCHASE";
			break;
		case PROMOTION:
			s = "PROMOTION";
			break;
		case BETA:
			s = "BETA";
			break;
		default:
			s = "NOT_PREMIUM";
			break;
		}
		return s;
	}
}
