package fema.premium;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An app, keyed by its package, or an in-app item, keyed by its id, together with the prices
 * parsed for it.
 */
public class PricedItem {
	String value;
	Prices prices;
	boolean inApp;

	public PricedItem(String value, Prices prices, boolean inApp) {
		this.value = value;
		this.prices = prices;
		this.inApp = inApp;
	}

	/**
	 * 
	 * @return true if this price belongs to an in-app purchase
	 */
	public boolean isInApp() {
		return inApp;
	}
	
	/**
	 * 
	 * @return true if this price belongs to an app
	 */
	public boolean isApp(){
		return !inApp;
	}

	/**
	 * Finds a suitable price to show
	 * 
	 * @param c
	 *            Context used to get country info
	 * @return A price suitable. The local currency for that country first,
	 *         then the local currency without country info, then USD, then
	 *         others
	 */
	public Price getPrice(Context c) {
		return prices.getPrice(c);
	}

	/**
	 * 
	 * @param c
	 *            Context used to get country info
	 * @return A nice string value to present the currently best price
	 * @see {@link #getPrice(Context)}
	 */
	public String getPriceString(Context c) {
		Price p = getPrice(c);
		// Null when no price could be parsed for this item.
		return p == null ? null : p.toString();
	}

	/**
	 * Download prices informations from internet
	 * 
	 * @return All {@link PricedItem} found, null in case of error
	 */
	public static ArrayList<PricedItem> getPrices() {
		ArrayList<PricedItem> arr;
		try {
			arr = new ArrayList<PricedItem>();
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				// Parsers that do not know this feature throw, and parsing then goes on without
				// it.
				docBuilderFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder docBuilder;
			docBuilder = docBuilderFactory.newDocumentBuilder();
			InputStream is = Download
					.download("http://www.prices-host.example/apps/prices.xml");
			Document doc = docBuilder.parse(is);

			/*
			 * Expected layout: <app package="..."> elements holding <price
			 * currency="..." country="..."> children and optional <inApp
			 * id="..."> children with their own prices.
			 */

			doc.getDocumentElement().normalize();

			// getElementsByTagName matches app elements at any depth, not only under the root.
			NodeList apps = doc.getElementsByTagName("app");
			for (int i = 0; i < apps.getLength(); i++) {
				Node app = apps.item(i);

				NamedNodeMap appAttr = app.getAttributes();
				if (appAttr != null) {
					Node pack = appAttr.getNamedItem("package");
					// An app without a package is not added, but its in-app children are still
					// read.
					if (pack != null)
						arr.add(new PricedItem(pack.getTextContent(), Price
								.getPrices(app), false));
				}

				// Any child element with an id attribute counts as an in-app item, whatever its
				// tag name.
				NodeList inApps = app.getChildNodes();

				if (inApps.getLength() > 0)
					for (int j = 0; j < inApps.getLength(); j++) {
						Node inApp = inApps.item(j);

						NamedNodeMap inAppAttr = inApp.getAttributes();
						if (inAppAttr != null) {
							Node id = inAppAttr.getNamedItem("id");
							if (id != null)
								arr.add(new PricedItem(id.getTextContent(),
										Price.getPrices(inApp), true));
						}
					}
			}
		} catch (Exception e) {
			// Any failure in download or parsing yields null rather than a partial list. An empty
			// list means the document held no usable items.
			arr = null;
		}

		return arr;
	}
}
