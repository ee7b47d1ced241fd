/*
 * Downloads an XML list of deals, turns each deal element into a Deal with its text in the device
 * language, and filters the deals by package. getSales sets the parser to skip external entities
 * and DTDs, then builds one Deal for each deal element that has a package attribute. The
 * constructor reads the child elements, and getCorrectLang picks the language variant for each
 * text field. Any failure in getSales returns null, never a partial list.
 */
package fema.premium;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Deal {

	public static ArrayList<Deal> getSales(String packageFocus) {
		try {
			ArrayList<Deal> list = new ArrayList<Deal>();
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setExpandEntityReferences(false);
			// Each feature is set only where the parser supports it, so an unsupported feature
			// doesn't stop parsing.
			setFeatureIfSupported(docBuilderFactory, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(docBuilderFactory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(docBuilderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			InputStream is = Download.download("http://www.deals.example/apps/deals.xml");
			Document doc;
			try {
				doc = docBuilder.parse(is);
			} finally {
				// Closed in finally so the stream is released even when parsing throws. A null
				// stream from a failed download makes parse throw, and getSales returns null.
				if (is != null)
					is.close();
			}

			// normalize text representation
			doc.getDocumentElement().normalize();

			NodeList deals = doc.getElementsByTagName("deal");

			for (int i = 0; i < deals.getLength(); i++) {
				Node n = deals.item(i);
				final Node packNode = n.getAttributes().getNamedItem("package");
				final String pack = packNode == null ? null : packNode.getTextContent();
				if (pack == null)
					continue;
				// A null packageFocus keeps every deal that has a package attribute; otherwise
				// only exact matches are kept.
				if (packageFocus != null && pack.equals(packageFocus) || packageFocus == null)
					list.add(new Deal(deals.item(i)) {
						{
							// Set in an instance initializer of an anonymous subclass, which runs
							// after the Deal constructor has parsed the node.
							packageName = pack;
						}
					});
			}

			return list;
		} catch (Exception ex) {
			return null;
		}
	}

	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// the parser does not offer this feature
		}
	}

	public int id;
	public String title, description, descriptionBrief, icon, notificationIcon;
	public String packageName;
	public Prices price;

	public Deal(Node n) {
		NodeList childs = n.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node c = childs.item(i);
			String nodeName = c.getNodeName();

			// A non-numeric id throws NumberFormatException out of the constructor, which getSales
			// turns into a null result.
			if (nodeName.equals("id"))
				id = Integer.parseInt(c.getTextContent());
			else if (nodeName.equals("title"))
				title = getCorrectLang(c);
			else if (nodeName.equals("description"))
				description = getCorrectLang(c).replace("\\n", "\n");
			else if (nodeName.equals("description_brief"))
				descriptionBrief = getCorrectLang(c).replace("\\n", "\n");
			else if (nodeName.equals("icon"))
				icon = getCorrectLang(c);
			else if (nodeName.equals("notification_icon"))
				notificationIcon = getCorrectLang(c);
			else if (nodeName.equals("price"))
				price = Price.getPrices(c);
		}

	}

	/**
	 * Returns the first child named after the device language. Failing that, it returns the last
	 * child named "en". Failing that, it returns the text of the very first child node, or null
	 * when there are no children. Example: with device language "it", children en and it give the
	 * it text, while children en and fr give the en text.
	 */
	public static String getCorrectLang(Node n) {
		NodeList childs = n.getChildNodes();

		String currentLang = Locale.getDefault().getLanguage();
		String l, lang = null;
		for (int i = 0; i < childs.getLength(); i++) {
			Node nn = childs.item(i);
			l = nn.getNodeName();

			if (l.equals(currentLang)) {
				lang = nn.getTextContent();
				break;
			} else if (l.equals("en"))
				lang = nn.getTextContent();
		}

		if (lang == null)
			if (childs.getLength() == 0)
				lang = null;
			else
				lang = childs.item(0).getTextContent();

		return lang;
	}

	@Override
	public String toString() {
		return "id=" + id + ", desc=" + descriptionBrief + ", price=" + price + ", pack=" + packageName;
	}

}
