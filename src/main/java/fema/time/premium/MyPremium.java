/*
 * Supplies the app's one Premium configuration, a constant anonymous subclass kept in a static
 * field and handed out by getInstance. It fixes the in-app product id and the premium message, and
 * it builds a promotion list holding a single promotion that unlocks both ads and features.
 */
package fema.time.premium;

import android.content.Context;

import fema.premium.OverridePremium;
import fema.premium.Premium;
import fema.premium.Promotion;
import fema.premium.PromotionList;
import fema.time.R;

/**
 * Modify our premium version's methods here.
 *
 * @see Premium
 */
public class MyPremium {

	/**
	 * Get our Premium implementation.
	 * @return app's Premium implementation
	 */
	public static Premium getInstance(){
		return PREMIUM;
	}
	/**
	 * Created once when the class loads, so every getInstance caller shares this same object.
	 */
	private static final Premium PREMIUM = new Premium() {
		@Override
		public String getInAppId() {
			return "fema.time.premium";
		}

		@Override
		public String getMessageString(Context context) {
			return context.getString(R.string.premium_features);
		}

		@Override
		public String getUnlockKeyPrice(Context context) {
			return null;
		}

		@Override
		public long getEndBetaTime() {
			return 0L;
		}

		@Override
		public int[] extraInts(Context context) {
			return new int[0];
		}

		@Override
		public OverridePremium getOverridePremium() {
			return null;
		}

		@Override
		public PromotionList getPromotionList(final Context context) {
			// A new list is built on each call, and its instance initializer adds the one
			// promotion. That promotion's strings are read from the passed context only when they
			// are asked for.
			return new PromotionList() {
				{
					add(new Promotion() {
						@Override
						public long getPromotionId() {
							return 1L;
						}

						@Override
						public String getPromotionMessageString() {
							return context.getString(R.string.app_of_the_day_message);
						}

						@Override
						public String getPromotionShortMessageString() {
							return context.getString(R.string.app_of_the_day_short_message);
						}

						@Override
						public long getDateStart() {
							// Start and end are epoch milliseconds, and the window is
							// 1389722400000 - 1389542400000 = 180,000,000 ms, which is 50 hours.
							return 1389542400000L;
						}

						@Override
						public long getDateEnd() {
							return 1389722400000L;
						}

						@Override
						public boolean unlockAds() {
							return true;
						}

						@Override
						public boolean unlockFeatures() {
							return true;
						}

						@Override
						public int getAppVersion() {
							return 13;
						}
					});
				}
			};
		}
	};
}
