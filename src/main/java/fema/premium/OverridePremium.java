/*
 * Declares three bypass queries: two return nullable Boolean, one a primitive boolean.
 */
package fema.premium;

public interface OverridePremium {
    public abstract Boolean bypassInAppPurchase();

    public abstract Boolean bypassUnlockKey();

    public abstract boolean bypassAnyPromotion();
}
