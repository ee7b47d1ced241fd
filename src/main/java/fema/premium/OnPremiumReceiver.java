/*
 * Callback that delivers whether the app is premium and its premium type.
 */
package fema.premium;

public interface OnPremiumReceiver {
    public abstract void onReceive(boolean premium, PremiumType premiumType);
}
