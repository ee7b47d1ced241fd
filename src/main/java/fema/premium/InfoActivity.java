/*
 * Shows an app's info screen: name, version, logo, premium status, and buttons for buying, FAQs,
 * rating, contact, the publisher's other apps and a social page. The concrete subclass supplies
 * every app-specific value through the abstract getters and can turn buttons off through the show
 * hooks. onCreate inflates the layout, wires each click handler and applies each hook's
 * visibility. Each onResume asks getPremium() for the status through an OnPremiumReceiver, whose
 * answer feeds onPremiumStatusChanged; that needs the views found in onCreate, which the lifecycle
 * runs before onResume.
 */
package fema.premium;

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

import fema.premium.views.ButtonAlwaysMarquee;

public abstract class InfoActivity extends PremiumableActivity {

    public abstract Premium getPremium();

    public abstract String getAppName();

    public abstract String getAppVersion();

    public abstract String getAppPackageName();

    public abstract int getLogo();

    public abstract Class getFaqActivityClass();

    public abstract String getPublisherName();

    /**
     * Each show hook defaults to true; when a subclass overrides one to return false, onCreate
     * sets that button to GONE so it takes no layout space.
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

    public abstract String getFacebookPageLink();

    /**
     * Assigned in onCreate and rewritten by onPremiumStatusChanged with the version text for the
     * current premium type.
     */
    TextView premiumStatus;

    /**
     * Held as a field so onPremiumStatusChanged can toggle it later; the other buttons are only
     * used inside onCreate.
     */
    Button buy;
    Button readFaqs;
    Button rateUs;
    Button contactUs;
    Button otherApps;
    Button facebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.info);
        // The Up arrow enabled here is handled by onMenuItemSelected, which closes the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.info);

        ((TextView) findViewById(R.id.app_name)).setText(getAppName());
        ((TextView) findViewById(R.id.app_version)).setText(getString(R.string.version_x, getAppVersion()));

        ((ImageView) findViewById(R.id.image)).setImageResource(getLogo());

        premiumStatus = (TextView) findViewById(R.id.premium_status);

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
        // The hook is read once per onCreate, and a hidden button keeps its click handler.
        readFaqs.setVisibility(showReadFAQs() ? View.VISIBLE : View.GONE);

        rateUs = (ButtonAlwaysMarquee) findViewById(R.id.rate_us);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getAppPackageName())));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getAppPackageName())));
                }
            }
        });
        rateUs.setVisibility(showRateUsOnPlayStore() ? View.VISIBLE : View.GONE);

        contactUs = (ButtonAlwaysMarquee) findViewById(R.id.contact_us);
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answering No sends the user to the FAQ activity with a long toast asking them to
                // read it; Yes opens an email chooser.
                AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                builder.setTitle(R.string.contact_us);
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
                        // Builds a plain-text send intent to the support mailbox, with the subject
                        // built as the app name plus " - Contact form", and a body naming the
                        // accepted languages; the chooser lets the user pick the sending app.
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getAppName() + " - Contact form");
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please use only english or italian language");
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.contact_us)));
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
                // Opens a store search limited to one publisher, e.g. a publisher name of Example
                // gives the query pub:Example.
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

    public void refreshPremium() {
        // Called from onResume, so the label and buy button are re-read each time the screen
        // returns to the foreground; the result goes unchanged to onPremiumStatusChanged.
        getPremium().isPremium(this, new OnPremiumReceiver() {
            @Override
            public void onReceive(boolean isPremium, PremiumType premiumType) {
                onPremiumStatusChanged(isPremium, premiumType);
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Any menu item, not only the Up arrow, finishes the activity and reports the event as
        // handled.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPremium();
    }

    @Override
    public void onPremiumStatusChanged(Boolean isPremium, PremiumType premiumType) {
        premiumStatus.setText(premiumType.getVersionString(this, getPremium()));
        // Buy is hidden while the user is premium and shown otherwise, so it reappears if a later
        // check reports non-premium.
        buy.setVisibility(isPremium ? View.GONE : View.VISIBLE);
    }
}
