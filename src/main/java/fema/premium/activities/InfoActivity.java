/*
 * Displays an about screen for an app whose name, version, logo, package, publisher, Facebook
 * link, FAQ screen and Premium object come from a subclass. onCreate binds each button to an
 * action and hides it when its show hook returns false; every hook returns true here. Each
 * onResume asks the Premium object for the current status. The callback then updates the status
 * text and hides the buy button for premium users.
 */
package fema.premium.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fema.premium.OnPremiumReceiver;
import fema.premium.Premium;
import fema.premium.PremiumType;
import fema.premium.R;
import fema.premium.views.ButtonAlwaysMarquee;

public abstract class InfoActivity extends PremiumableActivity {
	TextView premiumStatus;
	Button buy, readFaqs, contactUs, rateUs, otherApps, facebook;
	
	/**
	 * Subclasses override these hooks to hide single buttons; each hook is read once, in onCreate.
	 */
	public boolean showReadFAQs() {
		return true;
	}
	public boolean showRateUsOnPlayStore() {
		return true;
	}
	public boolean showLookOtherApps() {
		return true;
	}
	public boolean showContactUs() {
		return true;
	}
	public boolean showLikeFacebookPage() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.info);
		((TextView) findViewById(R.id.app_name)).setText(getAppName());
		((TextView) findViewById(R.id.app_version)).setText(getString(R.string.version_x, getAppVersion()));
		((ImageView) findViewById(R.id.image)).setImageResource(getLogo());

		premiumStatus = (TextView) findViewById(R.id.premium_status);
		// The layout's buttons must be ButtonAlwaysMarquee views for these casts to succeed.
		buy = (ButtonAlwaysMarquee) findViewById(R.id.buy);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPremium().showBuyMeActivity(InfoActivity.this);
			}
		});

		readFaqs = (ButtonAlwaysMarquee) findViewById(R.id.read_faqs);
		readFaqs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InfoActivity.this, getFaqActivityClass()));
			}
		});
		readFaqs.setVisibility(showReadFAQs() ? View.VISIBLE : View.GONE);

		rateUs = (ButtonAlwaysMarquee) findViewById(R.id.rate_us);
		rateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the Play Store app for this package, or the store's web page when no
					// activity can handle the market URI.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getAppPackageName())));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getAppPackageName())));
				}

			}
		});
		rateUs.setVisibility(showRateUsOnPlayStore() ? View.VISIBLE : View.GONE);

		contactUs = (ButtonAlwaysMarquee) findViewById(R.id.contact_us);
		contactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
				builder.setTitle(R.string.contact_us);
				// Asks whether the FAQs were read. No opens the FAQ activity with a reminder
				// toast; yes starts an email chooser to the support address with the app name in
				// the subject.
				builder.setMessage(R.string.have_you_read_faqs_question);
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(InfoActivity.this, getFaqActivityClass()));
						Toast.makeText(InfoActivity.this, R.string.read_faqs_please, Toast.LENGTH_LONG).show();
					}
				});
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@appmaker.example" });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getAppName() + " - Contact form");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please use only english or italian language");
						startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
					}
				});
				builder.show();
			}
		});
		contactUs.setVisibility(showContactUs() ? View.VISIBLE : View.GONE);

		otherApps = (ButtonAlwaysMarquee) findViewById(R.id.other_apps);
		otherApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a Play Store web search limited to apps of the subclass's publisher name.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + getPublisherName())));
			}
		});
		otherApps.setVisibility(showLookOtherApps() ? View.VISIBLE : View.GONE);
		
		facebook = (ButtonAlwaysMarquee) findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageLink())));
			}
		});
		facebook.setVisibility(showLikeFacebookPage() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The answer arrives through the OnPremiumReceiver callback and is forwarded to
	 * onPremiumStatusChanged.
	 */
	public void refreshPremium() {
		getPremium().isPremium(InfoActivity.this, new OnPremiumReceiver() {
			@Override
			public void onReceive(boolean premium, PremiumType type) {
				onPremiumStatusChanged(premium, type);
			}
		});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying on every resume means a status change made while another activity was in front
		// shows when the user returns.
		refreshPremium();
	}

	@Override
	public void onPremiumStatusChanged(Boolean isPremium, PremiumType premiumType) {
		// The status text comes from the premium type; the buy button is shown only while the app
		// is not premium.
		premiumStatus.setText(premiumType.getVersionString(this, getPremium()));
		buy.setVisibility(isPremium ? View.GONE : View.VISIBLE);
	}

	/**
	 * Supplied by subclasses; getFaqActivityClass names the activity started by the FAQ and
	 * contact buttons.
	 */
	public abstract Premium getPremium();
	public abstract int getLogo();
	public abstract String getAppVersion();
	public abstract String getAppName();
	public abstract String getAppPackageName();
	public abstract Class getFaqActivityClass();
	public abstract String getPublisherName();
	public abstract String getFacebookPageLink();
}
