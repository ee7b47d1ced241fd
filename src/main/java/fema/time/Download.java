/*
 * Opens an HTTP request and returns its response stream. The public download encodes Parametro
 * name/value pairs into a query string and a form body. The private overload joins the query to
 * the url, writes the body when there is one and returns the connection's input stream, or null if
 * any step throws. Parametro defaults to POST when no Tipo is given.
 */
package fema.time;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Download {

    private static InputStream download(String url, String GET, String POST) {
        InputStream is = null;
        try {
            // Encoded parameters carry no spaces (URLEncoder turns them into +), so this
            // replacement only affects spaces in url itself.
            String getSend = url + GET;
            getSend = getSend.replaceAll(" ", "%20");
            URL uc = new URL(getSend);
            URLConnection conn = uc.openConnection();
            int timeout = 2 * 60 * 1000;// 2 minuti
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // A non-empty POST string turns the request into one with a body; with an empty string
            // nothing is written.
            if (POST.length() != 0) {
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(POST);
                wr.flush();
            }
            is = conn.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return is;
    }

    public static InputStream download(String url, Parametro... p) {
        StringBuilder _GET = new StringBuilder("?");
        StringBuilder _POST = new StringBuilder(0);
        for (Parametro par : p) {
            if (par == null)
                continue;
            if (par.tipo == Parametro.Tipo.GET) {
                // The one-argument URLEncoder.encode uses the platform default charset.
                _GET.append(URLEncoder.encode(par.nome))
                        .append("=")
                        .append(URLEncoder.encode(par.valore))
                        .append("&");
            } else {// è POST
                _POST.append(URLEncoder.encode(par.nome))
                        .append("=")
                        .append(URLEncoder.encode(par.valore))
                        .append("&");
            }
        }
        // Each pair ends with &, so the last character is dropped: "?a=1&b=2&" becomes "?a=1&b=2".
        // With no GET pairs, the lone ? is dropped and an empty string remains.
        String GET = _GET.substring(0, _GET.length() - 1), POST;
        POST = _POST.length() != 0 ? _POST.substring(0, _POST.length() - 1) : _POST.toString();
        return Download.download(url, GET, POST);
    }

    public static class Parametro {
        final String nome, valore;
        final Tipo tipo;

        public Parametro(String nome, String valore) {
            this(nome, valore, Tipo.POST);
        }

        public Parametro(String nome, String valore, Tipo tipo) {
            this.nome = nome;
            this.valore = valore;
            this.tipo = tipo;
        }

        public enum Tipo {
            GET, POST;
        }
    }
}
