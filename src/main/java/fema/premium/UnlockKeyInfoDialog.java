/*
 * Shows a dialog listing apps read from a remote XML file, and each row opens that app's store
 * page. show() builds a layout with a ViewSwitcher whose first child is a spinner. loadData() then
 * parses the list on a worker thread into the shared apps field and signals loadDataHandler. The
 * handler either installs the adapter and flips the switcher to the list, or dismisses the dialog
 * with an error toast when no app was read. Each row's logo is downloaded by its own AsyncTask and
 * scaled to the screen width.
 */
package fema.premium;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UnlockKeyInfoDialog extends AlertDialog.Builder {
	ViewSwitcher switcher;
	ListView list;
	ArrayList<App> apps;
	AlertDialog dialog;

	public UnlockKeyInfoDialog(Context context) {
		super(context);
	}

	public UnlockKeyInfoDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Builds the content view before super.show() so the dialog is created with it; the returned
	 * dialog is kept so loadDataHandler can dismiss it.
	 */
	public AlertDialog show() {
		setTitle(R.string.unlock_key_info);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		{
			TextView tv = new TextView(getContext());
			tv.setText(R.string.unlock_key_apps);
			int padding = MetricsUtils.DpToPx(8, getContext());
			tv.setPadding(padding, padding, padding, padding);
			
			layout.addView(tv);
		}

		switcher = new ViewSwitcher(getContext());
		{
			RelativeLayout relativeLayout = new RelativeLayout(getContext()) {
				{
					addView(new ProgressBar(getContext()), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
						{
							addRule(RelativeLayout.CENTER_IN_PARENT);
						}
					});
				}
			};
			switcher.addView(relativeLayout);
		}
		list = new ListView(getContext());
		switcher.addView(list);
		layout.addView(switcher);

		setView(layout);

		// When the builder is created and shown on the same looper thread, the handler message is
		// processed only after this method returns, so dialog is already set by then.
		loadData();

		return dialog = super.show();
	}

	public void loadData() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The list is replaced at the start of each load. An exception anywhere ends
					// parsing but keeps the apps already added, and the handler is still
					// signalled. This includes a missing attribute, for which getNamedItem returns
					// null.
					apps = new ArrayList<App>();
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					InputStream stream = Download.download("http://www.appmaker.example/apps/unlockKeyApps.xml");
					Document doc = dBuilder.parse(stream);
					doc.getDocumentElement().normalize();

					NodeList appsNodes = doc.getElementsByTagName("app");
					int len = appsNodes.getLength();
					for (int i = 0; i < len; i++) {
						Node appNode = appsNodes.item(i);
						NamedNodeMap attributes = appNode.getAttributes();
						apps.add(new App() {
							{
								packageName = attributes.getNamedItem("package").getTextContent();
								name = attributes.getNamedItem("name").getTextContent();
								logo = attributes.getNamedItem("logo").getTextContent();
							}
						});
					}
				} catch (Exception ex) {
				}
				loadDataHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Created when the builder is constructed, so it runs on that thread's looper. An empty apps
	 * list, whether from a failed download or from XML with no app elements, closes the dialog
	 * instead of showing an empty list.
	 */
	Handler loadDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (apps.size() > 0) {
				setAdapter();
			} else {
				if (dialog != null) {
					dialog.dismiss();
					Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	public void setAdapter() {
		list.setAdapter(new BaseAdapter() {
			// Written by the UI thread and by the logo downloads.
			Map<String, Bitmap> map = Collections.synchronizedMap(new HashMap<String, Bitmap>());

			@Override
			public int getCount() {
				return apps.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				Holder viewHolder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_row, null, true);
					viewHolder = new Holder();
					viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (Holder) convertView.getTag();
				}
				final App app = apps.get(position);
				viewHolder.name.setText(app.name);
				viewHolder.image.setTag(app.packageName);
				// Each bind starts a fresh logo download for this row and resets the cached bitmap
				// to null. The image view's tag records which package the row currently shows, so
				// late downloads can detect reuse.
				map.put(app.packageName, null);
				if (!viewHolder.downloading) {
					final Holder holder = viewHolder;
					new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params) {
							Bitmap b = loadFromStream(Download.download(app.logo));
							map.put(app.packageName, b);
							// the row has been recycled for another app meanwhile
							if (!holder.image.getTag().equals(app.packageName)) {
								holder.downloading = false;
								b = null;
							}
							return b;
						}

						@Override
						protected void onPostExecute(Bitmap b) {
							try {
								// checked again: the row may have been reused since the download
								if (b != null && app.packageName.equals(holder.image.getTag())) {
									MetricsUtils.init(getContext());
									// Scales to the screen width and keeps the aspect ratio: a
									// 200x100 logo on a 1080 px wide screen becomes 1080x540. The
									// original is recycled once the scaled copy exists.
									Bitmap bi = Bitmap.createScaledBitmap(b, MetricsUtils.Measuredwidth_px, MetricsUtils.Measuredwidth_px * b.getHeight() / b.getWidth(), false);
									b.recycle();
									holder.image.setImageBitmap(bi);
								}
							} catch (Exception e) {}
						}
					}.execute();
				} else {
					Bitmap b = map.get(app.packageName);
					if (b != null) viewHolder.image.setImageBitmap(b);
				}

				return convertView;
			}

			class Holder {
				ImageView image;
				TextView name;
				boolean downloading;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String pckg = apps.get(position).packageName;
				try {
					// Tries the Play Store app through a market URI first, and falls back to the
					// web store page when no activity handles it.
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pckg)));
				} catch (ActivityNotFoundException e) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pckg)));
				}
			}
		});
		// Moves from the spinner, the switcher's first child, to the list.
		switcher.showNext();
	}

	/**
	 * Decodes a bitmap using a 32 KB temporary buffer, and returns null when decoding fails, runs
	 * out of memory or throws.
	 */
	public static Bitmap loadFromStream(InputStream stream) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[32 * 1024];
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inDither = false;

			try {
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			} catch (OutOfMemoryError ex) {
			}
		} catch (Exception ex) {
		}
		return bitmap;
	}

	/**
	 * Holds three attribute values of one app element: store package, display name and logo URL.
	 */
	class App {
		String packageName;
		String name;
		String logo;
	}
}
