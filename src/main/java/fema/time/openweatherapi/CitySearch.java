package fema.time.openweatherapi;

import android.content.Context;
import android.util.JsonReader;

import fema.time.Download;

import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Abstract class.<br>
 * Always override {@link CitySearch#onEnd(ArrayList)} and {@link CitySearch#onError()}
 *
 * {@link CitySearch} extends {@link Thread}
 */
public abstract class CitySearch extends Thread {
	private static final String PAGE_URL = "http://api.openweathermap.org/data/2.5/find";
	String query;
	double lat = 0;
	double lon = 0;
	Context c;

	/**
	 * constructor
	 * @param c
	 * @param query
	 */
	public CitySearch(Context c,String query) {
		this.c = c;
		this.query = query;
	}

	/**
	 * constructor
	 * @param c
	 * @param lat latitude of the client
	 * @param lon logitude of the client
	 */
	public CitySearch(Context c,double lat,double lon) {
		this.c = c;
		this.query = null;
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public void run() {
		ArrayList<CityWithOnlyCurrentInfo> results = new ArrayList<CityWithOnlyCurrentInfo>();
		JsonReader r = null;
		try {
			
			Download.Parametro[] params = new Download.Parametro[4]; // max
			
			params[0] = OpenWeartherApiUtils.getLanguageParameter();
			params[1] = new Download.Parametro("mode","json",Download.Parametro.Tipo.GET);
			if (query == null) {
				params[2] = new Download.Parametro("lat",String.valueOf(lat),Download.Parametro.Tipo.GET);
				params[3] = new Download.Parametro("lon",String.valueOf(lon),Download.Parametro.Tipo.GET);
			} else {
				params[2] = new Download.Parametro("type","like",Download.Parametro.Tipo.GET);
				params[3] = new Download.Parametro("q",query,Download.Parametro.Tipo.GET);
			}
			
			
			
			r = new JsonReader(new InputStreamReader(Download.download(PAGE_URL,
					params)));
			r.beginObject();

			while (!r.nextName().equals("list")){
				r.skipValue();
			}

			r.beginArray();
			while (r.hasNext()){
				r.beginObject();
				results.add(new CityWithOnlyCurrentInfo(new CityWithOnlyCurrentInfo.BaseInfo(r)));
				r.endObject();
			}
			r.endArray();

			// A list of city found
			onEnd(results);
		} catch (Exception e){
			e.printStackTrace();
			onError();	
		} finally {
			// Closing the reader closes the connection's stream under it.
			try {
				if (r != null)
					r.close();
			} catch (Exception e){}
		}
	}
	
	/**
	 * Override this method.
	 * This method will be called when the process will be done.
	 * @param results the results
	 */
	public abstract void onEnd(ArrayList<CityWithOnlyCurrentInfo> results);
	
	
	/**
	 * Override this method.
	 * This method will be called when  an error was throw
	 */
	public abstract void onError();
}
