package fema.premium;

/**
 * Promotions are looked up by id and by app version. Only the first match is ever returned, so ids
 * must not repeat.
 */
public interface Promotion {
	/**
	 * 
	 * @return A long value uniquely representing this promotion. This value
	 *         must be different for all promotion
	 */
	public long getPromotionId();

	/**
	 * 
	 * @return A short message explaining the promotion
	 */
	public String getPromotionShortMessageString();

	/**
	 * 
	 * @return A message explaining the promotion
	 */
	public String getPromotionMessageString();

	/**
	 * 
	 * @return Start of the promotion
	 */
	public long getDateStart();

	/**
	 * 
	 * @return End of the promotion
	 */
	public long getDateEnd();

	/**
	 * 
	 * @return The app version this promotion is valid for
	 */
	public int getAppVersion();

	/**
	 * 
	 * @return If this promotion unlocks features
	 */
	public boolean unlockFeatures();
	
	
	/**
	 * 
	 * @return If this promotion removes ads
	 */
	public boolean unlockAds();
}
