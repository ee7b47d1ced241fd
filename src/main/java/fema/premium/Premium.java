/*
 * Decides whether premium features are on by trying, in order, a beta deadline, a one-time install
 * promotion, a signed companion unlock key app queried by broadcast, and an in-app purchase
 * queried through the billing service. isPremium drives the decision, and its branches report
 * through setPremium, which stores the PREMIUM and PREMIUM_TYPE pair, calls the caller's
 * OnPremiumReceiver, broadcasts a change when the type differs and starts a stats upload. The
 * unlock key path is asynchronous: a PremiumStatusReceiver waits for the key app's reply while a
 * timer relaunches that app if nothing arrives. Subclasses supply the beta end, promotions,
 * override switches and purchase id.
 */
package fema.premium;

import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings.Secure;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import fema.premium.Download.Parametro;
import fema.premium.Download.Parametro.Tipo;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import static fema.premium.Download.download;

/**
 * Main class for managing premium features. <br>
 * It automatically checks for:<br>
 * - the beta period <br>
 * - promotions <br>
 * - the Unlock Key app <br>
 * - in app purchases <br>
 * Please be also sure to add the {@link AbbiamoFame} activity to your AndroidManifest.xml 
 */
public abstract class Premium {

	/**
	 * Set by every constructor, so getLastOfMe returns the most recently created instance.
	 */
	private static Premium lastOfMe = null;
	
	public Premium() {
		lastOfMe = this;
	}

	public abstract long getEndBetaTime();
	
	public abstract String getMessageString(Context c);
	
	public abstract int[] extraInts(Context c);
	
	public abstract String getInAppId();
	
	public abstract PromotionList getPromotionList(Context c);
		
	public abstract OverridePremium getOverridePremium();
	
	public abstract String getUnlockKeyPrice(Context c);
	
	/**
	 * True after the key app sent a real verdict; with lastDefinitiveCheck it lets isPremium reuse
	 * that verdict for an hour, and every failure path clears it.
	 */
	boolean definitive = false;
	/**
	 * False while a PremiumStatusReceiver waits for a reply; the retry timer relaunches the key
	 * app only while it stays false.
	 */
	private boolean received = true;
	/**
	 * Keeps isPremium from registering a second PremiumStatusReceiver; cleared only when a reply
	 * with ack false unregisters it.
	 */
	private boolean listenerON = false;
	/**
	 * Time of the last upgrade dialog, used for the ten-minute throttle.
	 */
	private long lastDialog = 0;
	/**
	 * Pending retry timer, replaced on each retry and cancelled once a verdict arrives.
	 */
	private Timer t;
	/**
	 * Cut-off instant in epoch milliseconds read by beforeOctober.
	 */
	private final long FIRST_OCTOBER_2013_TIMESTAMP = 1380639777000L;

	private void openActivityIFNOResponse(final Context c, final OnPremiumReceiver receiver) {
		openActivityIFNOResponse(c, 0, receiver);
	}

	/**
	 * Each level waits one second and relaunches the key app if no reply came, then recurses with
	 * deep + 1: depths 0 to 3 each launch once, so after the fourth launch the call at depth 4
	 * gives up at once and reports not premium.
	 */
	private void openActivityIFNOResponse(final Context c, final int deep, final OnPremiumReceiver receiver) {
		if (deep > 3) {
			setPremium(c, false, PremiumType.NOT_PREMIUM, receiver);
			sysout("Invalid unlock key due to no activity response, PREMIUM = false");
			showInvaliUnlockKeyMessage(c);
		} else {
			// Cancelling the previous timer keeps only one retry chain alive.
			if (t != null) {
				t.cancel();
				t.purge();
			}
			t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!received) {
						try {
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setComponent(new ComponentName("fema.serietv.premium", "fema.serietv.premium.MainActivity"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							c.startActivity(intent);
							sysout("Trying to open unlock key activity...");
							openActivityIFNOResponse(c, deep + 1, receiver);
						} catch (Exception e) {
							setPremium(c, false, PremiumType.NOT_PREMIUM, receiver);
							sysout("Error opening unlock key activity, so PREMIUM = FALSE");
							showInvaliUnlockKeyMessage(c);
						}
					}
				}
			}, 1000);
		}
	}

	private long lastDefinitiveCheck;

	/**
	 * Constructing it sets received to false and listenerON to true, which arms the retry chain
	 * started right after registration.
	 */
	private class PremiumStatusReceiver extends BroadcastReceiver {
		final Context c;
		final OnPremiumReceiver receiver;

		public PremiumStatusReceiver(Context c, OnPremiumReceiver receiver) {
			listenerON = true;
			this.c = c;
			received = false;
			this.receiver = receiver;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any reply, even a bare ack, stops further relaunches.
			received = true;
			try {
				boolean ack = intent.getExtras().getBoolean("ack", false);
				sysout("ack = " + ack);
				// An ack of true only confirms the request arrived; the receiver stays registered
				// for the verdict.
				if (!ack) {
					c.unregisterReceiver(this);
					listenerON = false;
					// A missing indeterminate extra counts as true, so such a reply reports
					// premium with UNLOCK_KEY straight to the callback, bypassing setPremium, so
					// PREMIUM and definitive stay as they were.
					if (intent.getExtras().getBoolean("indeterminate", true)) {
						sysout("Indeterminate state.");
						if (receiver != null) {
							PREMIUM_TYPE = PremiumType.UNLOCK_KEY;
							receiver.onReceive(received, PREMIUM_TYPE);
						}
					} else {
						// The allow value must equal the same device check InstallDetails.getCheck
						// computes and allowB must be true; without an ANDROID_ID only allowB
						// counts.
						String android_id = Secure.getString(c.getContentResolver(), Secure.ANDROID_ID);
						boolean isPremium;
						if (android_id != null) {
							isPremium = (intent.getLongExtra("allow", -1) == (android_id.hashCode() % "OMammaMiaQuantoSonoSicuro".hashCode())
									&& intent.getBooleanExtra("allowB", false));
						} else {
							isPremium = intent.getBooleanExtra("allowB", false);
						}
						definitive = true;
						lastDefinitiveCheck = System.currentTimeMillis();
						// Stops the pending timer so it cannot relaunch the key app or overwrite
						// this verdict.
						if (t != null) {
							t.cancel();
							t.purge();
							t = null;
						}
						setPremium(context, isPremium, PremiumType.UNLOCK_KEY, receiver);
						sysout("Controlled received response, PREMIUM = " + isPremium);
						if (!isPremium)
							showInvaliUnlockKeyMessage(context);
					}
				}
			} catch (Exception e) {
				// Missing extras throw here; clearing definitive makes the next isPremium ask the
				// key app again.
				sysout("Unlock Key receiver exception");
				setPremium(context, false, PremiumType.NOT_PREMIUM, receiver);
				definitive = false;
			}
		}
	}

	/**
	 * Asks the user to upgrade the unlock key, at most once every ten minutes.
	 */
	private void costringiLUtenteAdUpgradareLaChiave(final Context c) {
		boolean beforeOctober = beforeOctober();
		// Before the cut-off the dialog needs an active network and uses the softer message; after
		// it, the forced message is shown regardless of network.
		if (lastDialog + 10 * 60 * 1000 < System.currentTimeMillis()
				&& (!beforeOctober || ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null)) {
			Builder ab = new Builder(c);
			ab.setTitle(R.string.key_upgrade_needed);
			ab.setMessage(beforeOctober ? R.string.key_upgrade_needed_details : R.string.key_upgrade_needed_details_forced);
			ab.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=fema.serietv.premium"));
					c.startActivity(intent);
				}
			});
			ab.setNeutralButton(R.string.ask_me_later, null);
			ab.show();
			// Only an actually shown dialog restarts the ten-minute window.
			lastDialog = System.currentTimeMillis();
		}
	}

	private boolean beforeOctober() {
		return System.currentTimeMillis() < FIRST_OCTOBER_2013_TIMESTAMP;
	}

	/**
	 * Null until the first decision; getLastPremium exposes it as is.
	 */
	private Boolean PREMIUM = null;
	private PremiumType PREMIUM_TYPE = null;
	/**
	 * Expected sum of the signed bytes of the key app's signing certificate, compared in
	 * isPremium.
	 */
	private final int keySum = 17284;

	/**
	 * The callback always gets a non-null flag, null mapping to false; the broadcast fires only
	 * when the type changes, so UNLOCK_KEY followed by UNLOCK_KEY sends nothing even if the flag
	 * flipped.
	 */
	private void setPremium(Context c, Boolean premium, PremiumType premiumType, OnPremiumReceiver receiver) {
		PREMIUM = premium;
		boolean hasChanged = PREMIUM_TYPE != premiumType;
		PREMIUM_TYPE = premiumType;
		if (receiver != null) {
			receiver.onReceive(premium != null ? premium : false, premiumType);
		}
		if (hasChanged) {
			PremiumReceiver.sendPremiumStateChangedIntent(c, premium, premiumType);
		}
		// Uploads once per process until a send succeeds, and again on every type change.
		if (!uploaded || hasChanged) {
			uploadPremium(c);
		}
	}

	/**
	 * Set before the thread starts so overlapping calls do not upload twice; the thread resets it
	 * to false on failure so the next setPremium retries.
	 */
	private boolean uploaded = false;

	/**
	 * Posts the device id, current type, package name and each extraInts value as extraInt1,
	 * extraInt2 and so on from a background thread.
	 */
	public void uploadPremium(final Context c) {
		uploaded = true;
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<Parametro> params = new ArrayList<Parametro>();
					params.add(new Parametro("deviceId", Secure.getString(c.getContentResolver(), Secure.ANDROID_ID), Tipo.POST));
					// PREMIUM_TYPE is read when the thread runs, so a later setPremium may already
					// have changed it; a null type throws and lands in the catch.
					params.add(new Parametro("premiumType", PREMIUM_TYPE.getDBString(), Tipo.POST));
					params.add(new Parametro("app", c.getPackageName(), Tipo.POST));
					int[] ints = extraInts(c);
					for (int i = 0; i < ints.length; i++) {
						params.add(new Parametro("extraInt" + (i + 1), String.valueOf(ints[i]), Tipo.POST));
					}
					Scanner s = new Scanner(download("http://stats.example/stats/sendData.php", params));
					// Only a reply whose first integer is 1 counts as accepted; parse or network
					// errors leave uploaded false.
					if (s.nextInt() == 1)
						uploaded = true;
					else
						uploaded = false;
				} catch (Exception e) {
					uploaded = false;
				}
			}
		}.start();
	}

	/**
	 * allow is -1 when never evaluated, 0 when no promotion applied and 1 when a promotion granted
	 * premium; check ties a grant to this device.
	 */
	public static class InstallDetails {
		public long allow;
		public long check;
		private static InstallDetails cache;

		public InstallDetails(long allow, long check) {
			this.allow = allow;
			this.check = check;
		}

		/**
		 * A grant copied to another device fails because its stored check no longer matches.
		 */
		public boolean isAppGratis(Context c) {
			return allow == 1 && isValid(c);
		}

		public static void invalidateCache() {
			cache = null;
		}

		private boolean isValid(Context c) {
			return check == getCheck(c);
		}

		/**
		 * Returns 0 without an ANDROID_ID; otherwise a remainder that keeps the sign of the id's
		 * hash, since Java's % follows the dividend.
		 */
		public static long getCheck(Context c) {
			long check = 0;
			String deviceId = Secure.getString(c.getContentResolver(), Secure.ANDROID_ID);
			if (deviceId != null)
				check = deviceId.hashCode() % "OMammaMiaQuantoSonoSicuro".hashCode();
			return check;
		}
	}

	/**
	 * Defaults of -1 and 0 make the first isPremium run the promotion lookup.
	 */
	public InstallDetails loadInstallDetails(Context c) {
		SharedPreferencesUtils sp = new SharedPreferencesUtils(c);
		return new InstallDetails(sp.getLong("allow", -1), sp.getLong("check", 0));
	}

	public void saveInstallDetails(Context c, InstallDetails pd, Promotion p) {
		SharedPreferencesUtils sp = new SharedPreferencesUtils(c);
		// Also stores the promotion id that getIDPromotionIfPresent reads back.
		sp.putLong("allow", pd.allow).putLong("check", pd.check).putLong("promotionID", p.getPromotionId()).commit();
	}

	/**
	 * Only isPremium fills the cache, so before that each call rereads preferences.
	 */
	public InstallDetails getInstallDetailsInstance(Context c) {
		return InstallDetails.cache != null ? InstallDetails.cache : loadInstallDetails(c);
	}

	/**
	 * Stores the current versionCode and returns true only when a different one was stored: with 5
	 * stored and 6 installed it returns true and stores 6, the next call returns false; the first
	 * run returns false.
	 */
	private boolean isToUpgrade(Context c) {
		int version = 0;
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (Exception e) {}
		SharedPreferencesUtils sp = new SharedPreferencesUtils(c);
		int lastVersion = sp.getInt("lastVersion", -1);
		boolean toUpgrade = false;
		if (lastVersion == -1) {
			sp.putInt("lastVersion", version);
		} else if (lastVersion != version) {
			toUpgrade = true;
			sp.putInt("lastVersion", version);
		}
		sp.commit();
		return toUpgrade;
	}

	/**
	 * Returns -1 when no promotion was ever granted.
	 */
	long getIDPromotionIfPresent(Context c) {
		return new SharedPreferencesUtils(c).getLong("promotionID", -1);
	}

	/**
	 * Checks if premium is activated. The result is sent to the application by the
	 * {@link OnPremiumReceiver listener} you just attached, possibly asynchronously.
	 * A {@link PremiumReceiver} with a {@link Premiumable implementation} is easier than 
	 * an {@link OnPremiumReceiver}.
	 * <br><br>
	 * A definitive unlock key response is reused for one hour.
	 */
	public boolean isPremium(Context c, OnPremiumReceiver onReceive) {
		return isPremium(c, onReceive, false);
	}
	
	/**
	 * Only a cached positive result short-circuits; negative ones always recheck. Paths that await
	 * an asynchronous answer still return true, so there the callback carries the verdict.
	 */
	public boolean isPremium(Context c, OnPremiumReceiver onReceive, boolean forceRecheck) {
		sysout("isPremium() -> forceRecheck = " + forceRecheck);
		if(!forceRecheck && 
				(PREMIUM != null && PREMIUM && PREMIUM_TYPE != null)) {
			if (onReceive != null)
				onReceive.onReceive(true, PREMIUM_TYPE);
			return true;
		}
		
		// A no-op receiver lets later branches call it without null checks.
		if (onReceive == null)
			onReceive = new OnPremiumReceiver() {
				public void onReceive(boolean premium, PremiumType premiumType) {};
			};

		OverridePremium overridePremium = getOverridePremium();
		// The default override bypasses nothing: nulls mean run the real unlock key and in-app
		// checks.
		if (overridePremium == null)
			overridePremium = new OverridePremium() {
				@Override
				public Boolean bypassUnlockKey() {
					return null;
				}
				@Override
				public Boolean bypassInAppPurchase() {
					return null;
				}
				@Override
				public boolean bypassAnyPromotion() {
					return false;
				}
			};

		// The beta period wins over every other source.
		if (System.currentTimeMillis() < getEndBetaTime()) {
			setPremium(c, true, PremiumType.BETA, onReceive);
			sysout("In beta period, so Premium = TRUE");
			return true;
		} else {
			if (!overridePremium.bypassAnyPromotion()) {
				InstallDetails pd = getInstallDetailsInstance(c);
				// isToUpgrade stores the current version, so it must be asked only once
				boolean toUpgrade = isToUpgrade(c);
				sysout("Checking promotion (allow = " + pd.allow + " - isToUpgrade = " + toUpgrade + ")");
				// Looks for a promotion on the first run, or once after a version change for a
				// device denied before; a stored grant of 1 is never re-evaluated here.
				if (pd.allow == -1 || (pd.allow == 0 && toUpgrade)) {
					SharedPreferencesUtils sp = new SharedPreferencesUtils(c);
					PromotionList pl = getPromotionList(c);
					int version = 0;
					try {
						version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
					} catch (Exception e) {}
					// Without a promotion list nothing is saved, so the lookup repeats on the next
					// call.
					if (pl != null) {
						Promotion p = pl.getFromVersion(version);
						if (p != null && InstallTimeChecker.isPromotionTime(c, p)) {
							pd = new InstallDetails(1, InstallDetails.getCheck(c));
							InstallDetails.cache = pd;
							saveInstallDetails(c, pd, p);
							Builder ab = new Builder(c);
							ab.setTitle(R.string.promotion);
							ab.setMessage(p.getPromotionMessageString());
							ab.setPositiveButton(android.R.string.ok, null);
							ab.show();
							setPremium(c, true, PremiumType.PROMOTION, onReceive);
							sysout("Is promotion day for promotion id = " + p.getPromotionId() + ", so PREMIUM = true");
						} else {
							sysout("Not in promotion day");
							// Stores the denial so later calls skip the lookup until the version
							// changes.
							pd = new InstallDetails(0, 0);
							InstallDetails.cache = pd;
							sp.putLong("allow", pd.allow).putLong("check", pd.check).commit();
						}
					}
				}
				if (pd.isAppGratis(c)) {
					setPremium(c, true, PremiumType.PROMOTION, onReceive);
					sysout("Promotion checked and ok, so PREMIUM = true");
					return true;
				}
			} else {
				sysout("Bypassing any promotion, nomatter what.");
			}

			boolean ok = false;
			try {
				// Null means verify the key app for real; getPackageInfo throws when it is not
				// installed, which falls through to the in-app check.
				if (overridePremium.bypassUnlockKey() == null) {
					PackageManager packageManager = c.getPackageManager();
					Signature[] sigs = packageManager.getPackageInfo("fema.serietv.premium", PackageManager.GET_SIGNATURES).signatures;
					long sum;
					// Each signature's bytes are summed as signed values; the key passes when any
					// signature's sum equals keySum.
					for (Signature sig : sigs) {
						sum = 0;
						byte[] bytes = sig.toByteArray();
						for (byte b : bytes)
							sum += b;
						ok |= sum == keySum;
						if (ok)
							break;
					}
					// If the version lookup fails the default 8 sends a signed key to the upgrade
					// path.
					int unlockKeyVersion = 8;
					try {
						unlockKeyVersion = packageManager.getPackageInfo("fema.serietv.premium", 0).versionCode;
					} catch (Exception e) {}
					if (ok) {
						if (unlockKeyVersion >= 9) {
							// Reuses a verdict for 3,600,000 ms: checked at T, a call at T plus 30
							// minutes reuses it, one at T plus 61 minutes asks again.
							if (definitive && lastDefinitiveCheck + 60 * 60 * 1000 >= System.currentTimeMillis()) {
								onReceive.onReceive(PREMIUM, PREMIUM_TYPE);
								sysout("Unlock Key already checked, PREMIUM = " + PREMIUM);
							} else {
								sysout("Checking unlock key...");
								// The reply listener filters on a different action than the
								// request broadcast below.
								if (!listenerON) {
									c.registerReceiver(new PremiumStatusReceiver(c, onReceive), new IntentFilter("fema.serietv.premium"));
								}
								c.sendBroadcast(new Intent("fema.serietv2.PREMIUM"));
								openActivityIFNOResponse(c, onReceive);
							}
							return true;
						} else {
							costringiLUtenteAdUpgradareLaChiave(c);
							setPremium(c, false, PremiumType.NOT_PREMIUM, onReceive);
							sysout("Old unlock key, upgrade needed.");
							return false;
						}
					} else {
						setPremium(c, false, PremiumType.NOT_PREMIUM, onReceive);
						sysout("Unlock Key signature failed. PREMIUM = FALSE");
						return false;
					}
				} else if (!overridePremium.bypassUnlockKey()) {
					sysout("Bypassing unlock key, assuming there isn't. Going forward.");
					throw new Exception();
				} else {
					setPremium(c, true, PremiumType.UNLOCK_KEY, onReceive);
					sysout("Bypassing unlock key check, assuming there is so, PREMIUM = TRUE");
					return true;
				}
			} catch (Exception e) {
				// Clears definitive so a later key check does not reuse an old verdict.
				definitive = false;
				sysout("No unlock key, now checking in app...");
				if (overridePremium.bypassInAppPurchase() == null) {
					checkInApp(c, onReceive);
				} else if (!overridePremium.bypassInAppPurchase()) {
					setPremium(c, false, PremiumType.NOT_PREMIUM, onReceive);
					sysout("Bypassing in app, assuming there isn't, so PREMIUM = false");
					return false;
				} else {
					setPremium(c, true, PremiumType.IN_APP_PURCHASE, onReceive);
					sysout("Bypassing in app, assuming there is, so PREMIUM = true");
				}
				// Returns true while the in-app answer is pending and when the override grants it.
				return true;
			}
		}
	}

	/**
	 * Binds the billing service, asks API version 3 for owned inapp items and grants premium when
	 * the response code is 0 and getInAppId is in the list; the thanks toast shows only once,
	 * remembered by a stored flag.
	 */
	private void checkInApp(final Context c, final OnPremiumReceiver onReceive) {
		try {
			c.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {} 
				public void onServiceConnected(ComponentName name, IBinder service) {       
					try {
						IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);
						Bundle ownedItems = mService.getPurchases(3, c.getPackageName(), "inapp", null);
						if (ownedItems.getInt("RESPONSE_CODE") == 0 && ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(getInAppId())) {
							SharedPreferencesUtils sp = new SharedPreferencesUtils(c);
							if (!sp.getBoolean("thanked_user", false)) {
								Toast.makeText(c, R.string.thanks_for_buying_this_app, Toast.LENGTH_LONG).show();
								sp.putBoolean("thanked_user", true).commit();
							}
							setPremium(c, true, PremiumType.IN_APP_PURCHASE, onReceive);
							sysout("In app owned, so PREMIUM = true");
						} else {
							setPremium(c, false, PremiumType.NOT_PREMIUM, onReceive);
							sysout("In app not owned, so PREMIUM = false");
						}
					} catch (Exception e) {
						setPremium(c, false, PremiumType.NOT_PREMIUM, onReceive);
						sysout("In app caught Exception asking service, so PREMIUM = false");
					}
					// Unbinding right after the answer keeps each connection to a single query.
					c.unbindService(this);
				}
			}, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			// Reached when binding itself throws, before any callback.
			setPremium(c, false, PremiumType.NOT_PREMIUM, onReceive);
			sysout("In app caught Exception binding service, so PREMIUM = false");
		}
	}

	public static boolean isFacebookFan(Context c) {
		// Only reads a stored flag; nothing here sets it.
		return new SharedPreferencesUtils(c).getBoolean("liked_on_facebook", false);
	}

	public static void showUnlockKeyOnPlayStore(Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fema.serietv.premium")));
		} catch (ActivityNotFoundException anfe) {
			// Falls back to the web store page when no app handles the market scheme.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=fema.serietv.premium")));
		}
	}
	
	/**
	 * Also called from the timer thread, where Toast.makeText can throw; the exception is
	 * swallowed.
	 */
	private static void showInvaliUnlockKeyMessage(Context context) {
		try {
			Toast.makeText(context, 
					"Invalid Unlock Key. If you think it is an error please contact us at support@company.example", 
					Toast.LENGTH_LONG).show();
		} catch(Exception e) {}
	}
	
	/**
	 * Shows the {@link AbbiamoFame}, with generic dialog messages
	 */
	public void showBuyMeActivity(Context context) {
		showBuyMeActivity(context, null, null, null, null, false);
	}
	
	/**
	 * Shows the {@link AbbiamoFame}, using {@link #getInAppId()} and generic dialog messages
	 */
	public void showBuyMeActivity(Context context, boolean buyNow) {
		showBuyMeActivity(context, null, null, null, null, buyNow);
	}

	/**
	 * Shows the {@link AbbiamoFame}, using {@link #getInAppId()} and the custom dialog messages
	 */
	public void showBuyMeActivity(Context context, String title, String message, String inAppPrice, String unlockKeyPrice, boolean buyNow) {
		context.startActivity(getAbbiamoFameIntent(context, title, message, inAppPrice, unlockKeyPrice, buyNow));
	}
		
	/**
	 * Returns an intent to show the {@link AbbiamoFame}, using {@link #getInAppId()} and the custom dialog messages
	 */
	public Intent getAbbiamoFameIntent(Context context, String title, String message, String inAppPrice, String unlockKeyPrice, boolean buyNow) {
		// Null title and message fall back to string resources, the message being prefixed with
		// getMessageString.
		return new Intent(context, AbbiamoFame.class)
			.putExtra("title", 			title 			== null ? context.getString(R.string.premium_version_needed) 	: title)
			.putExtra("message", 		message 		== null ? (getMessageString(context) + context.getString(R.string.premium_message)) 		: message)
			.putExtra("inAppId", getInAppId())
			.putExtra("buyNow", buyNow);
	}
	
	static Premium getLastOfMe() {
		return lastOfMe;
	}
	
	public Boolean getLastPremium() {
		// Null before the first decision; isPremium fills it.
		return PREMIUM;
	}
	
	public PremiumType getLastPremiumType() {
		return PREMIUM_TYPE;
	}
	
	/**
	 * With DEBUG false, sysout prints nothing.
	 */
	private static final boolean DEBUG = false;
	public void sysout(String s) {
		if(DEBUG) {
			System.out.println(s);
		}
	}

}
