/*
 * Shows a purchase screen that offers two things: an unlock key, bought through its store listing,
 * and an in-app item, bought through the billing service. onCreate reads the title, message and
 * item id from the intent extras, shows the progress layout and starts a background thread that
 * fills the four price fields. When that thread ends, setUp runs on the UI thread to show the main
 * layout and label the buttons. The billing service is bound at the same time; once it connects,
 * it starts buyNow at once if the buy-now extra is true. Every exit goes through finish, which
 * broadcasts closeIntent.
 */
package fema.premium;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class AbbiamoFame extends Activity {
	public static final String EXTRA_BOOLEAN_BUYNOW = "buyNow";
	public static final String EXTRA_STRING_INAPPID = "inAppId";
	public static final String EXTRA_STRING_MESSAGE = "message";
	public static final String EXTRA_STRING_TITLE = "title";
	/**
	 * Request code that onActivityResult matches to recognise the result of the billing purchase
	 * flow.
	 */
	final int IN_APP_REQUEST_CODE = 12345;
	String inAppId;

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; buyNow dereferences
	 * it inside its try, so a call before binding ends in the error toast.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);

			// The buy-now extra defaults to false, so when it is missing the screen only binds
			// without starting a purchase.
			if (getIntent().getExtras().getBoolean(EXTRA_BOOLEAN_BUYNOW, false))
				buyNow();
		}
	};

	LinearLayout mainLL;
	RelativeLayout progRL;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle b = getIntent().getExtras();

		setTitle(b.getString(EXTRA_STRING_TITLE, ""));

		setContentView(R.layout.abbiamo_fame);

		mainLL = (LinearLayout) findViewById(R.id.mainLL);
		progRL = (RelativeLayout) findViewById(R.id.progRL);

		// Null when the extra is absent; setUp then disables the in-app button.
		inAppId = b.getString(EXTRA_STRING_INAPPID, null);

		// Must run after the two layouts are looked up, because it switches their visibility
		// straight away.
		downloadPrices();

		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Written by the download thread and read by setUp only after that thread posts back to the UI
	 * thread; any field left null gives a button label without a price.
	 */
	String inAppPrice, unlockKeyPrice, saledUnlockKeyPrice, saledInAppPrice;

	public void setUp() {
		mainLL.setVisibility(View.VISIBLE);
		progRL.setVisibility(View.GONE);

		Bundle b = getIntent().getExtras();

		((TextView) findViewById(R.id.message)).setText(b.getString(EXTRA_STRING_MESSAGE, ""));

		Button b1 = (Button) findViewById(R.id.b1);
		setPriceText(b1, getString(R.string.buy_unlock_key), unlockKeyPrice, saledUnlockKeyPrice);
		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Premium.showUnlockKeyOnPlayStore(AbbiamoFame.this);
			}
		});

		Button unlockKeyHelp = (Button) findViewById(R.id.unlock_key_help);
		unlockKeyHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new UnlockKeyInfoDialog(AbbiamoFame.this).show();
			}
		});

		Button b2 = (Button) findViewById(R.id.b2);
		setPriceText(b2, getString(R.string.buy_app), inAppPrice, saledInAppPrice);
		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buyNow();
			}
		});
		// A blank or missing item id disables the button, so this button can never reach buyNow
		// with it.
		if (inAppId == null || inAppId.trim().isEmpty())
			b2.setEnabled(false);

		((Button) findViewById(R.id.b3)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Chooses one of three labels. A blank price gives the plain label. A missing or equal sale
	 * price gives "label - price". Otherwise the full price is shown struck through in grey,
	 * followed by the sale price in bold.
	 */
	public void setPriceText(TextView t, String mainString, String price, String saledPrice) {
		if (price == null || price.trim().isEmpty())
			t.setText(mainString);
		else if (saledPrice == null || saledPrice.trim().isEmpty() || saledPrice.equals(price))
			t.setText(mainString + " - " + price);
		else {
			mainString += " - ";
			// Example: mainString "Buy - " (6 chars) and price "$2" (2 chars) give sum 8. The
			// strikeout covers indices 6 to 8, the space sits at 8, and bold starts at 9.
			int sum = mainString.length() + price.length();
			SpannableString text = new SpannableString(mainString + price + " " + saledPrice);
			text.setSpan(new StrikethroughSpan(), mainString.length(), sum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new ForegroundColorSpan(0xff999999), mainString.length(), sum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), sum + 1, sum + 1 + saledPrice.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			t.setText(text);
		}
	}

	public void downloadPrices() {
		progRL.setVisibility(View.VISIBLE);
		mainLL.setVisibility(View.GONE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reset on every run so that prices from an earlier call never carry over into
					// this one.
					unlockKeyPrice = inAppPrice = saledInAppPrice = saledUnlockKeyPrice = null;
					ArrayList<PricedItem> prices = PricedItem.getPrices();
					for (PricedItem p : prices) {
						// Because of the else-if, an item id equal to the unlock-key id is counted
						// only as the in-app price.
						if (p.value.equals(inAppId))
							inAppPrice = p.getPriceString(AbbiamoFame.this);
						else if (p.value.equals("fema.serietv.premium"))
							unlockKeyPrice = p.getPriceString(AbbiamoFame.this);
					}

					// getSales returns null on failure; the loop then throws, the catch keeps the
					// prices found so far, and the finally still shows the screen.
					ArrayList<Deal> sales = Deal.getSales(null);
					String pack = getPackageName();
					for (Deal s : sales) {
						// The in-app sale price comes from a deal for this app's own package, not
						// from one matching inAppId.
						if (s.packageName.equals(pack))
							saledInAppPrice = s.price.getPrice(AbbiamoFame.this).toString();
						else if (s.packageName.equals("fema.serietv.premium"))
							saledUnlockKeyPrice = s.price.getPrice(AbbiamoFame.this).toString();
					}
				} catch (Exception e) {
					// prices that could not be loaded stay unset
				} finally {
					// Posted from finally so the progress layout is replaced even when loading
					// fails.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setUp();
						}
					});
				}
			}
		}).start();
	}

	public void buyNow() {
		try {
			// Billing API version 3, item type "inapp", empty developer payload. A response code
			// other than 0, or a missing one (read as 6), is treated as a failure.
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), inAppId, "inapp", "");
			if (buyIntentBundle.getInt("RESPONSE_CODE", 6) != 0)
				throw new Exception();

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The outcome comes back in onActivityResult under IN_APP_REQUEST_CODE.
			startIntentSenderForResult(pendingIntent.getIntentSender(), IN_APP_REQUEST_CODE, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, R.string.error_during_purchase, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null)
			unbindService(mServiceConn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result for the purchase request, bought or cancelled, triggers a premium re-check
		// with no receiver and closes the screen.
		if (requestCode == IN_APP_REQUEST_CODE) {
			if (Premium.getLastOfMe() != null)
				Premium.getLastOfMe().isPremium(this, null);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the screen as soon as a premium check reports true, for example on returning
		// after buying the unlock key in the store.
		if (Premium.getLastOfMe() != null)
			Premium.getLastOfMe().isPremium(this, new OnPremiumReceiver() {
				@Override
				public void onReceive(boolean isPremium, PremiumType type) {
					if (isPremium)
						finish();
				}
			});
	}

	/**
	 * Shared intent broadcast by every finish, so that other components can react when this screen
	 * closes.
	 */
	public static final Intent closeIntent = new Intent("fema.premium.AbbiamoFameClosed");

	@Override
	public void finish() {
		sendBroadcast(closeIntent);
		super.finish();
	}
}
