package fema.premium;

import java.util.Currency;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the price of one item, read from an XML node.
 * 
 */
public class Price {
	private final String value;
	private final Currency currency;
	private final String country;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            A string representing the value of the price
	 * @param currency
	 *            The {@link Currency} of the price, all valid ISO
	 * @param country
	 *            The country code, blank values are stored as null
	 */
	public Price(String value, Currency currency, String country) {
		this.value = value;
		this.currency = currency;
		// A blank or whitespace-only country becomes null, so Prices treats the price as
		// country-free rather than one for a country that never matches.
		if (country != null && country.trim().isEmpty())
			this.country = null;
		else
			this.country = country;
	}

	/**
	 * 
	 * @return The {@link Currency} of the price, all valid ISO
	 */
	public Currency getCurrency() {
		return currency;
	}

	/**
	 * 
	 * @return A string representing the value of the price
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 
	 * @return The country code, or null if not set
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * 
	 * @return A prettify string representing this price
	 */
	@Override
	public String toString() {
		String sym = getCurrency().getSymbol(Locale.getDefault());
		String ccode = getCurrency().getCurrencyCode();
		// For example, value "0.99" in USD gives "0.99 $ (USD)". Where getSymbol returns the code
		// itself, the code is not repeated: "0.99 USD".
		return getValue() + " " + sym
				+ (sym.equals(ccode) ? "" : " (" + ccode + ")");
	}

	/**
	 * This method converts a node into a list of {@link Price}
	 * 
	 * @param n
	 *            The item containing the prices
	 * @return The list, if present
	 */
	public static Prices getPrices(Node n) {
		Prices prices = new Prices();

		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node p = nl.item(i);

			NamedNodeMap nnm = p.getAttributes();
			// Text nodes have no attributes, so only element children named "price" pass.
			if (nnm != null && p.getNodeName().equals("price")) {
				Node curr = nnm.getNamedItem("currency"), country = nnm
						.getNamedItem("country");

				// A price without a currency is skipped. An unknown ISO code makes
				// Currency.getInstance throw, and that price is dropped.
				if (curr != null)
					try {
						prices.add(new Price(p.getTextContent(), Currency
								.getInstance(curr.getTextContent().trim()),
								country != null ? country.getTextContent()
										: null));
					} catch (IllegalArgumentException e) {
					}
			}
		}

		return prices;
	}
}
