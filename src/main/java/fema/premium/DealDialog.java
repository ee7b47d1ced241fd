/*
 * Advertises deals to users who are not premium, either as a dialog or as a notification. Both
 * static entry points first ask Premium whether the user is premium. If not, they fetch deals for
 * the app's own package on a worker thread and pick one at random. checkSales shows a DealDialog,
 * which shows a downloaded image scaled to screen width above the description. setNotification
 * posts a notification whose tap opens the purchase screen, and the dialog's buy button opens that
 * same screen with buy-now set.
 */
package fema.premium;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DealDialog extends AlertDialog.Builder {
	public DealDialog(Context c) {
		super(c);
	}

	Deal sale;
	Premium premium;
	Typeface typeface;

	/**
	 * The setters return this so they can be chained. sale must be set before show, which reads
	 * sale.icon and sale.description.
	 */
	public DealDialog setSale(Deal sale) {
		this.sale = sale;
		return this;
	}

	public DealDialog setPremium(Premium premium) {
		this.premium = premium;
		return this;
	}

	public DealDialog setTypeface(Typeface typeface) {
		this.typeface = typeface;
		return this;
	}

	@Override
	public AlertDialog show() {

		setView(new ScrollView(getContext()) {
			{
				addView(new LinearLayout(getContext()) {
					{
						setOrientation(LinearLayout.VERTICAL);
						addView(new ImageView(getContext()) {
							{
								// Started from the ImageView's initializer; onPostExecute sets the
								// image only when decoding produced a bitmap.
								new AsyncTask<String, Void, Bitmap>() {
									@Override
									protected Bitmap doInBackground(String... urls) {
										InputStream in = null;
										try {
											if ((in = Download.download(urls[0])) == null)
												return null;
											// Initialised here because the target width comes from
											// Measuredwidth_px. Example: a 400x200 image on a
											// screen 1080 px wide becomes 1080x540.
											MetricsUtils.init(getContext());
											Bitmap b = BitmapFactory.decodeStream(in);
											Bitmap bb = Bitmap.createScaledBitmap(b, MetricsUtils.Measuredwidth_px,
													MetricsUtils.Measuredwidth_px * b.getHeight() / b.getWidth(), false);
											// The source bitmap is recycled once the scaled copy
											// exists, since only the copy is used.
											b.recycle();

											return bb;
										} catch (Exception e) {
											return null;
										} finally {
											if (in != null)
												try {
													in.close();
												} catch (IOException e) {
												}
										}
									}

									@Override
									protected void onPostExecute(Bitmap result) {
										if (result != null)
											try {
												setImageBitmap(result);
											} catch (Throwable e) {
											}
									}
								}.execute(sale.icon);
							}
						}, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

						addView(new TextView(getContext()) {
							{
								setText(sale.description);
								int dp4 = MetricsUtils.DpToPx(4, getContext());

								setPadding(dp4, dp4, dp4, dp4);
								setTextColor(0xff333333);
								setTextSize(16);
								setGravity(Gravity.CENTER);
								if (typeface != null)
									setTypeface(typeface);
							}
						}, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				});
			}
		});

		setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a Premium set, the buy button only closes the dialog.
				if (premium != null)
					premium.showBuyMeActivity(getContext(), true);

			}
		});
		setNegativeButton(android.R.string.cancel, null);

		return super.show();
	}

	public static void setNotification(final Context c, final Premium premium, final int logo) {
		if (premium == null)
			return;

		premium.isPremium(c, new OnPremiumReceiver() {
			@Override
			public void onReceive(boolean isPremium, PremiumType type) {
				if (!isPremium)
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs on this worker thread because getSales downloads and parses
							// synchronously.
							ArrayList<Deal> sales = Deal.getSales(c.getPackageName());
							if (sales != null && !sales.isEmpty()) {
								// Math.random() is below 1, so the index always falls in 0 to
								// size-1.
								final Deal s = sales.get((int) (Math.random() * sales.size()));

								new AsyncTask<String, Void, Bitmap>() {
									@Override
									protected Bitmap doInBackground(String... urls) {
										Bitmap bitmap = null;
										InputStream in = null;
										try {
											if ((in = Download.download(urls[0])) == null)
												return null;
											bitmap = BitmapFactory.decodeStream(in);
										} catch (Exception e) {
											// the notification is shown without a large icon
										} finally {
											if (in != null)
												try {
													in.close();
												} catch (IOException e) {
												}
										}
										// Null when the download or the decoding fails; the
										// notification is still posted, just without a large icon.
										return bitmap;
									}

									@Override
									protected void onPostExecute(Bitmap result) {
										// The fixed notification id means each new deal
										// notification replaces the previous one.
										NotificationCompat.Builder b = new NotificationCompat.Builder(c);

										if (result != null)
											try {
												b.setLargeIcon(result);
											} catch (Throwable e) {
											}

										b.setContentTitle(s.title).setTicker(s.title).setContentText(s.descriptionBrief)
												.setSmallIcon(logo)
												.setStyle(new NotificationCompat.BigTextStyle(b).bigText(s.description))
												.setContentIntent(
														PendingIntent.getActivity(c, 456,
																premium.getAbbiamoFameIntent(c, null, null, null, null, true),
																PendingIntent.FLAG_CANCEL_CURRENT));

										((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
												.notify(12422543, b.build());

									}
								}.execute(s.notificationIcon);

							}
						}
					}).start();
			}
		});

	}

	public static void checkSales(final Context c, final Premium premium, final Typeface typeface) {
		if (premium == null)
			return;

		// Created on the calling thread so the dialog can later be posted back to it; that thread
		// needs a looper.
		final Handler h = new Handler();
		premium.isPremium(c, new OnPremiumReceiver() {
			@Override
			public void onReceive(boolean isPremium, PremiumType type) {
				if (!isPremium)
					new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<Deal> sales = Deal.getSales(c.getPackageName());
							SharedPreferencesUtils sp = new SharedPreferencesUtils(c);

							if (sales != null && !sales.isEmpty()) {
								final Deal s = sales.get((int) (Math.random() * sales.size()));

								// each deal is shown every other time it is picked
								if (!sp.getBoolean("sale_" + s.id, false)) {
									h.post(new Runnable() {
										@Override
										public void run() {
											new DealDialog(c).setSale(s).setPremium(premium).setTypeface(typeface).show();
										}
									});

									// The flag is written right after posting, so the next time
									// the same deal is picked it is flipped back instead of shown;
									// commit blocks only this worker thread.
									sp.putBoolean("sale_" + s.id, true).commit();
								} else
									sp.putBoolean("sale_" + s.id, false).commit();
							}
						}
					}).start();
			}
		});

	}
}
