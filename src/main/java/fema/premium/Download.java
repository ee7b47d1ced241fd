/*
 * Opens HTTP connections and returns the response stream, or null on any failure. Parameters are
 * split into query-string and body parts, URL-encoded and joined with "&". A non-empty body is
 * written to the connection before the response is read. The caller closes the returned stream.
 */
package fema.premium;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Download {
	public static class Parametro {
		public enum Tipo {
			GET, POST
		}

		final String nome, valore;
		final Tipo tipo;

		public Parametro(String nome, String valore, Tipo tipo) {
			this.nome = nome;
			this.valore = valore;
			this.tipo = tipo;
		}

		public Parametro(String nome, String valore) {
			// A parameter created without a type defaults to POST.
			this(nome, valore, Tipo.POST);
		}
	}

	public static InputStream download(String ajaxPage, Parametro... p) {
		ArrayList<Parametro> ps = new ArrayList<Parametro>();
		for (Parametro pp : p)
			ps.add(pp);

		return download(ajaxPage, ps);
	}

	public static InputStream download(String ajaxPage, ArrayList<Parametro> p) {
		// _GET starts with "?" so that dropping its last character gives either "?a=1" from
		// "?a=1&" or an empty string when there are no GET parameters.
		StringBuilder _GET = new StringBuilder("?"), _POST = new StringBuilder(0);

		for (Parametro par : p)
			if (par != null) {
				if (par.tipo == Parametro.Tipo.GET)
					_GET.append(URLEncoder.encode(par.nome)).append("=").append(URLEncoder.encode(par.valore)).append("&");
				else
					_POST.append(URLEncoder.encode(par.nome)).append("=").append(URLEncoder.encode(par.valore)).append("&");
			}

		// drop the trailing "&" (or the lone "?")
		String GET = _GET.substring(0, _GET.length() - 1);

		// An empty body is passed as it is; otherwise its trailing "&" is removed.
		return download(ajaxPage, GET, _POST.length() == 0 ? _POST.toString() : _POST.substring(0, _POST.length() - 1));

	}

	private static InputStream download(String ajaxPage, String GET, String POST) {
		try {
			// Spaces in the page address become %20; the encoded parameters contain none.
			URL uc = new URL((ajaxPage + GET).replaceAll(" ", "%20"));
			URLConnection conn = uc.openConnection();

			// 120000 ms, which is two minutes, for both connecting and reading.
			int timeout = 120000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			if (POST.length() != 0) {
				// setDoOutput has to come before getOutputStream; for HTTP, writing a body turns
				// the request into a POST.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				try {
					wr.write(POST);
					wr.flush();
				} finally {
					wr.close();
				}
			}

			return conn.getInputStream();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
