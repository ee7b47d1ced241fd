package fema.time.utils;

public class XmlUtils {

    /**
     * Escapes a string for use inside a quoted XML attribute, e.g. Tom & "Jerry" becomes
     * Tom &amp; &quot;Jerry&quot;. null gives "".
     */
    public static String xmlEncode(String s) {
        if (s == null)
            return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\'':
                    b.append("&apos;");
                    break;
                default:
                    b.append(c);
            }
        }
        return b.toString();
    }
}
