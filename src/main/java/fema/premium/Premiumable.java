package fema.premium;

/**
 * Implement to know premium information
 * 
 */
public interface Premiumable {
	/**
	 * Called when premium status changes
	 * 
	 * @param premium
	 *            true if the app is premium
	 * @param pt
	 *            type of premium
	 * @see PremiumType
	 */
	public void onPremiumStatusChanged(Boolean premium, PremiumType pt);
}
