/*
 * Stores cities with cached weather text, alarms, clock widget settings, and saved stopwatches
 * with their laps in one SQLite database, shared through getInstance. Every method reaches the
 * connection through getDatabase, which reopens it when it has been closed. Changes to cities or
 * alarms are followed by ActionReceiver broadcasts, and alarm changes also reschedule alarms and
 * refresh widgets. The current-location city is the CITIES row with id -1 while shown and is
 * renumbered to -2 while hidden, so its cached data survives. List queries filter with _id>=-1 to
 * skip the hidden row.
 */
package fema.time.database;

import static fema.time.database.Database.TransitionHelper.execSQL;
import static fema.time.database.Database.TransitionHelper.rawQuery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import fema.time.alarm.Alarm;
import fema.time.intentutils.ActionReceiver;
import fema.time.openweatherapi.City;
import fema.time.openweatherapi.CityWithOnlyCurrentInfo;
import fema.time.openweatherapi.CurrentCity;
import fema.time.services.StopwatchService;
import fema.time.widgets.Widget;
import fema.time.widgets.WidgetUpdater;

import java.util.ArrayList;
import java.util.HashMap;

public class Database extends SQLiteOpenHelper
{
	
	
	public static final int DB_VERSION = 2;
	public static final String DB_NAME = "Time.db";
	/**
	 * Thin static forwarders to SQLiteDatabase; they are statically imported above, so the bare
	 * execSQL and rawQuery calls in this class go through them.
	 */
	public static class TransitionHelper
	{
		
		public static void execSQL(SQLiteDatabase db, String sql)
		{
			db.execSQL(sql);
		}
		public static Cursor rawQuery(SQLiteDatabase db,String sql,String[] selectionArgs)
		{
			
			return db.rawQuery(sql, selectionArgs);
		}
	}
	
	public Database(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	private static Database databaseHelper;
	
	/**
	 * Lazily creates one shared helper around the application context, so the instance is not tied
	 * to the lifetime of the caller's context.
	 */
	public static Database getInstance(Context c)
	{
		if (databaseHelper == null)
		{
			databaseHelper = new Database(c.getApplicationContext());
		}
		return databaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column order matters: getCityFromCursor reads columns by position as _id, current,
		// daily, three-hour, sort, timeZone.
		String sql = "create table CITIES  (_id integer primary key,lastCurrentConditions text,lastDailyForecast text,lastThreeHourForecast text,sort integer,timeZone text)";
		execSQL(db,sql);

		// Seeds the current-location row with id -1 and sort 0, so it sorts ahead of cities, which
		// are numbered from 1.
		sql = "INSERT INTO CITIES (_id,lastCurrentConditions,lastDailyForecast,lastThreeHourForecast,sort,timeZone) VALUES (-1,'','','',0,'')";
		execSQL(db,sql);

		sql = "create table ALARMS (_id integer primary key,time,flags integer,ringtone text,snooze integer,name text,silence integer)";
		execSQL(db,sql);

		// onUpgrade also calls createWidgetTable, so both fresh installs and databases upgraded
		// from version 1 end up with CLOCKWIDGET.
		createWidgetTable(db);

		sql = "create table SAVEDSTOPWATCHES (_id integer primary key,name text,time integer,saveTime integer)";
		execSQL(db,sql);

		sql = "create table SAVEDSTOPWATCHESLAPS (_id integer,lap integer)";
		execSQL(db,sql);
	}
	/**
	 * Synchronized so concurrent callers share one cached connection. A closed connection is
	 * replaced with a fresh writable one.
	 */
	public synchronized SQLiteDatabase getDatabase()
	{
		if (database == null || !database.isOpen())
		{
			if(database != null)
			{
				database.close();
			}
			database = getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldV, int newV)
	{
		// Only version 1 databases lack the widget table. Newer versions skip this step, and
		// creating the table again would fail because it already exists.
		if (oldV < 2)
		{
			createWidgetTable(sqLiteDatabase);
		}
	}

	private void createWidgetTable(SQLiteDatabase sqLiteDatabase)
	{
		String sql = "create table CLOCKWIDGET (id integer primary key,width integer,height integer,isWhite integer,clock integer,weather integer,alarm integer,date integer)";
		execSQL(sqLiteDatabase, sql);
	}

	private SQLiteDatabase database;
	private Context mContext;

	/**
	 * Assigns sort values 1..n in list order; for [A, B, C] the values are A=1, B=2, C=3. One
	 * broadcast follows the whole batch.
	 */
	public void setCitiesOrder(ArrayList<City> cities)
	{
		int order = 1;
		for (City c : cities)
		{
			setCityOrder(c.getDatabseId(), order++);
		}
		ActionReceiver.sendActionIntent(mContext, "cityUpdateAll");
	}

	public void setCityOrder(long id, long order)
	{
		execSQL(getDatabase(),"UPDATE CITIES SET sort=" + order + " WHERE _id=" + id);
	}

	/**
	 * Renumbers every row, including the hidden -2 row, to consecutive values from 1 in its
	 * current sort order. For example, sorts 0, 3 and MAX_VALUE become 1, 2 and 3.
	 */
	public void reordinateCities()
	{
		Cursor c = rawQuery(getDatabase(),"SELECT * FROM CITIES ORDER BY sort ASC", null);
		long order = 1;
		while (c.moveToNext())
		{
			long id = c.getLong(0);
			setCityOrder(id, order++);
		}
		c.close();
	}

	public void addCity(long id, String currentConditions, String dailyForecast, String threeHourForecast, String timeZone)
	{

		SQLiteDatabase db = getDatabase();
		// An existing id is removed first so the insert cannot clash on the primary key. For a
		// negative id, removeCity hides the current city instead of deleting it.
		if(cityExsist(id))
		{
			removeCity(id);
		}
		String sql = "INSERT INTO CITIES (_id,lastCurrentConditions,lastDailyForecast,lastThreeHourForecast,sort,timeZone) VALUES (?,?,?,?,?,?)";
		db.beginTransaction();
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, id);
		stmt.bindString(2, currentConditions);
		stmt.bindString(3, dailyForecast);
		stmt.bindString(4, threeHourForecast);
		// MAX_VALUE places the new city last, and reordinateCities below compacts it to the next
		// consecutive number.
		stmt.bindLong(5, Long.MAX_VALUE);
		stmt.bindString(6,timeZone);
		stmt.execute();
		stmt.clearBindings();
		stmt.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		reordinateCities();
		ActionReceiver.sendActionIntent(mContext, "cityAdded");
	}

	private City getCityFromCursor(Cursor c)
	{
		// A negative id builds a CurrentCity, which also needs the context; any other id builds a
		// plain City from the same columns.
		return c.getLong(0) < 0 ? 
		new CurrentCity(mContext, new CityWithOnlyCurrentInfo.BaseInfo(c.getLong(0), c.getString(1)), c.getString(2), c.getString(3), c.getLong(4), c.getString(5)):
		new City(new CityWithOnlyCurrentInfo.BaseInfo(c.getLong(0), c.getString(1)), c.getString(2), c.getString(3), c.getLong(4), c.getString(5));
	}
	/**
	 * Returns null when no row has this id. The filter does not exclude the hidden -2 row.
	 */
	public City getCity(long id)
	{
		City ct = null;
		Cursor c = rawQuery(getDatabase(),"SELECT * FROM CITIES WHERE _id=? ORDER BY sort ASC", new String[]
		{ Long.toString(id) });
		if (c.moveToNext())
		{
			ct = getCityFromCursor(c);
		}
		c.close();
		return ct;
	}
	public City getFirstCity()
	{
		City ct = null;
		// Skips the hidden -2 row and returns the city with the lowest sort, or null when none
		// remain.
		Cursor c = rawQuery(getDatabase(),"SELECT * FROM CITIES WHERE _id>=-1 ORDER BY sort ASC LIMIT 1", null);
		if (c.moveToNext())
		{
			ct = getCityFromCursor(c);
		}
		c.close();
		return ct;
	}

	public ArrayList<City> getAllCities()
	{
		ArrayList<City> ct = new ArrayList<City>();
		Cursor c = rawQuery(getDatabase(),"SELECT * FROM CITIES WHERE _id>=-1 ORDER BY sort ASC", null);
		while (c.moveToNext())
		{
			ct.add(getCityFromCursor(c));
		}
		c.close();
		return ct;
	}

	public void setDailyForecast(long idCity, String value)
	{
	    // The value is bound as a parameter. String.valueOf turns a null value into the text
	    // "null".
	    getDatabase().execSQL("UPDATE CITIES SET lastDailyForecast=? WHERE _id=" + idCity, new Object[]{ String.valueOf(value) });
	    
	}
	public void setThreeHourForecast(long idCity, String value)
	{
		getDatabase().execSQL("UPDATE CITIES SET lastThreeHourForecast=? WHERE _id=" + idCity, new Object[]{ String.valueOf(value) });

	}
	public void setCurrentConditions(long idCity, String value)
	{
		getDatabase().execSQL("UPDATE CITIES SET lastCurrentConditions=? WHERE _id=" + idCity, new Object[]{ String.valueOf(value) });

	}
	public void removeCity(long id)
	{
		// The current-location row is never deleted; it is only hidden by moving it to id -2.
		if (id < 0)
		{
			setCurrentCityEnabled(false);
		}
		else
		{
			execSQL(getDatabase(),"DELETE FROM CITIES WHERE _id=" + id);
		}

		ActionReceiver.sendActionIntent(mContext, "cityRemoved");
	}

	public void removeCities(long[] ids)
	{
		// An empty array does nothing and sends no broadcast.
		if (ids.length > 0)
		{
			StringBuilder sb = new StringBuilder();
			boolean anyToDelete = false;
			for (int i = 0; i < ids.length; i++)
			{

				if (ids[i] < 0)
				{
					setCurrentCityEnabled(false);
				}
				else
				{
					sb.append("," + ids[i]);
					anyToDelete = true;
				}
			}
			if(anyToDelete)
			{
				// The -10 entry only gives the IN list a first element, so each appended ",id"
				// fits after it. For ids {5, 9} the clause is IN (-10,5,9).
				execSQL(getDatabase(),"DELETE FROM CITIES WHERE _id IN (-10" + sb.toString() + ")");
			}
			// One broadcast covers the whole batch, even when only the current city was hidden.
			ActionReceiver.sendActionIntent(mContext, "cityRemoved");
		}
	}

	public boolean cityExsist(long id)
	{
		Cursor c = rawQuery(getDatabase(),"SELECT _id FROM CITIES WHERE _id=?", new String[]
		{ Long.toString(id) });
		boolean exsist = c.moveToFirst();
		c.close();
		return exsist;
	}

	public boolean alarmExsist(long id)
	{
		Cursor c = rawQuery(getDatabase(),"SELECT _id FROM ALARMS WHERE _id=" + id, null);
		boolean exsist = c.moveToFirst();
		c.close();
		return exsist;
	}

	/**
	 * Lets callers check whether an alarm name is already taken.
	 */
	public boolean alarmNameExsist(String name)
	{
		Cursor c = rawQuery(getDatabase(),"SELECT name FROM ALARMS WHERE name=?", new String[]{ String.valueOf(name) });
		boolean exsist = c.moveToFirst();
		c.close();
		return exsist;
	}

	public long addAlarm(Alarm a)
	{
		long id = -1;
		try
		{
			// The new id is one above the current highest id, or 1 for an empty table; ids 3 and 7
			// give 8.
			id = getNextAlarmId();
			getDatabase().execSQL("INSERT INTO ALARMS (_id,time,flags,ringtone,snooze,name,silence) VALUES (" + id + "," + a.getTime() + "," + a.getFlags() + ",?," + a.getSnooze() + ",?,"+a.getSilence()+")",
					new Object[]{ String.valueOf(a.getRingtone()), String.valueOf(a.getName()) });
			// Rescheduling and both broadcasts run only after the row is written.
			Alarm.setAlarms(mContext);
			ActionReceiver.sendActionIntent(mContext, "alarmAdded");
			WidgetUpdater.sendWidgetUpdateBroadcast(mContext);



		}
		catch (Exception e)
		{
			id = -1;
		}
		return id;
	}

	private Alarm getAlarmFromCursor(Cursor c)
	{
		// Reads columns by position in ALARMS table order: _id, time, flags, ringtone, snooze,
		// name, silence.
		return new Alarm(c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3), c.getLong(4), c.getString(5),c.getLong(6));
	}

	public Alarm getAlarm(long id)
	{
		Alarm a = null;
		Cursor c = rawQuery(getDatabase(),"SELECT * FROM ALARMS WHERE _id=" + id, null);
		if (c.moveToNext())
		{
			a = getAlarmFromCursor(c);
		}
		c.close();
		return a;
	}

	public ArrayList<Alarm> getAllAlarms()
	{
		Cursor c = rawQuery(getDatabase(),"SELECT * FROM ALARMS ORDER BY time ASC", null);
		ArrayList<Alarm> list = new ArrayList<Alarm>();
		while (c.moveToNext())
		{
			list.add(getAlarmFromCursor(c));
		}
		c.close();
		return list;
	}

	public boolean editAlarm(long id, Alarm a)
	{
		return editAlarm(id, a, true);
	}

	/**
	 * Returns false and changes nothing when the id is missing. sendIntent controls only the
	 * alarmChanged broadcast; rescheduling and the widget refresh always run.
	 */
	public boolean editAlarm(long id, Alarm a, boolean sendIntent)
	{
		boolean exsist = alarmExsist(id);
		if (exsist)
		{
			getDatabase().execSQL(
			"UPDATE ALARMS SET time=" + a.getTime() + ",flags=" + a.getFlags() + ",ringtone=?,snooze=" + a.getSnooze() + ",name=?,silence="+a.getSilence()+" WHERE _id=" + id,
			new Object[]{ String.valueOf(a.getRingtone()), String.valueOf(a.getName()) });
			Alarm.setAlarms(mContext);
			WidgetUpdater.sendWidgetUpdateBroadcast(mContext);
			if (sendIntent)
			{
				ActionReceiver.sendActionIntent(mContext, "alarmChanged");
			}
		}
		return exsist;
	}

	public void removeAlarm(long id)
	{
		execSQL(getDatabase(),"DELETE FROM ALARMS WHERE _id=" + id);
		Alarm.setAlarms(mContext);
		ActionReceiver.sendActionIntent(mContext, "alarmRemoved");
		WidgetUpdater.sendWidgetUpdateBroadcast(mContext);

	}
	public void widgetCreateClockWidget(Widget w)
	{
		// The positional VALUES list must follow the CLOCKWIDGET column order. isWhite is stored
		// as 1 or 0.
		execSQL(getDatabase(),
		"INSERT INTO CLOCKWIDGET VALUES(" + w.idWidget + "," + w.width + "," + w.height + "," + (w.isWhite ? "1" : "0") + "," + w.clockMode + "," + w.weather + "," + w.alarm + "," + w.date + ")");
		WidgetUpdater.scheduleUpdate(mContext);
	}

	public void widgetDeleteClockWidget(long id)
	{
		execSQL(getDatabase(),"DELETE FROM CLOCKWIDGET WHERE id=" + id);
		WidgetUpdater.scheduleUpdate(mContext);
	}
	public int getWidgetsCount()
	{
		int i=0;
		// COUNT(*) always yields one row, so i holds the table's row count.
		Cursor rawQuery = rawQuery(getDatabase(),"SELECT COUNT(*) FROM CLOCKWIDGET", null);
		if (rawQuery.moveToFirst())
		{
			i = rawQuery.getInt(0);
			rawQuery.close();
		}
		return i;
		
	}
	public ArrayList<Widget> widgetLoadAllClockWidget()
	{
		ArrayList<Widget> arr = new ArrayList<Widget>();
		Widget ret=null;
		Cursor rawQuery = rawQuery(getDatabase(),"SELECT * FROM CLOCKWIDGET", null);
		// Rebuilds each Widget from columns in table order and returns an empty list when the
		// table is empty.
		if (rawQuery.moveToFirst())
		{

			do
			{
				ret = new Widget();
				ret.idWidget = rawQuery.getInt(0);
				ret.width = rawQuery.getInt(1);
				ret.height = rawQuery.getInt(2);
				ret.isWhite = rawQuery.getInt(3) != 0;
				ret.clockMode = rawQuery.getInt(4);
				ret.weather = rawQuery.getInt(5);
				ret.alarm = rawQuery.getInt(6);
				ret.date = rawQuery.getInt(7);
				arr.add(ret);
			}
			while (rawQuery.moveToNext());
			rawQuery.close();
		}
		else
		{
			rawQuery.close();
		}
		return arr;
	}

	/**
	 * Returns null when no widget has this id.
	 */
	public Widget widgetLoadClockWidget(int id)
	{
		Widget ret = null;
		Cursor rawQuery = rawQuery(getDatabase(),"SELECT * FROM CLOCKWIDGET WHERE id=?", new String[]
		{ Long.toString(id) });
		if (rawQuery.moveToFirst())
		{
			ret = new Widget();
			ret.idWidget = id;
			ret.width = rawQuery.getInt(1);
			ret.height = rawQuery.getInt(2);
			ret.isWhite = rawQuery.getInt(3) != 0;
			ret.clockMode = rawQuery.getInt(4);
			ret.weather = rawQuery.getInt(5);
			ret.alarm = rawQuery.getInt(6);
			ret.date = rawQuery.getInt(7);
			rawQuery.close();
		}
		else
		{
			rawQuery.close();
		}
		return ret;
	}

	public void widgetUpgradeClockWidgetSize(long id, int height, int width)
	{
		// Note the parameter order: height comes before width.
		execSQL(getDatabase(),"UPDATE CLOCKWIDGET SET height=" + height + ", width=" + width + " WHERE id=" + id);

	}
	public void setCurrentCityEnabled(boolean enabled)
	{
		// The current city counts as enabled exactly when row -1 exists. When the requested state
		// already holds, nothing is written or broadcast.
		boolean currentStatus = cityExsist(-1);
		if (currentStatus != enabled)
		{
			if (enabled)
			{
				// Swapping the id between -1 and -2 keeps the row's cached weather and sort.
				execSQL(getDatabase(),"UPDATE CITIES SET _id =-1 WHERE _id=-2");
			}
			else
			{
				execSQL(getDatabase(),"UPDATE CITIES SET _id =-2 WHERE _id=-1");
			}
			ActionReceiver.sendActionIntent(mContext, "cityUpdateAll");
		}
	}

	public boolean getCurrentCityEnabled()
	{
		return cityExsist(-1);
	}
	public void setCurrentCity(String currentConditions, String dailyForecast, String threeHourForecast,String timeZone)
	{
		// Writes to whichever row currently exists, so cached weather keeps updating while the
		// current city is hidden.
		String id = getCurrentCityEnabled() ? "-1" : "-2";
		getDatabase().execSQL("UPDATE CITIES SET lastCurrentConditions=?,lastDailyForecast=?,lastThreeHourForecast=?,timeZone=? WHERE _id=" + id,
				new Object[]{ String.valueOf(currentConditions), String.valueOf(dailyForecast), String.valueOf(threeHourForecast), String.valueOf(timeZone) });
	}
	//
	// STOPWATCHES
	//
	public static class SavedStopwatch
	{
		/**
		 * An id of -1 asks saveStopwatch to assign the next free id.
		 */
		public long id;
		public String name;
		public long time;
		public long saveTime;
		public ArrayList<Long> laps;

		public SavedStopwatch(long id, String name, long time, long saveTime)
		{
			this(id, name, time, saveTime, new ArrayList<Long>());
		}

		public SavedStopwatch(long id, String name, long time, long saveTime, ArrayList<Long> laps)
		{
			this.id = id;
			this.name = name;
			this.time = time;
			this.saveTime = saveTime;
			// Stores the given list itself, and later lap loading adds to that same list.
			this.laps = laps;
		}
	}

	public long saveStopwatch(StopwatchService.Stopwatch s)
	{
		// The 0 saveTime is unused, because saveStopwatch writes the current time instead.
		return saveStopwatch(new SavedStopwatch(-1, s.getName(), s.getElapsedTime(), 0, s.getTimes()));
	}

	public long getNextSavedStopwatchId()
	{

		Cursor c = rawQuery(getDatabase(),"SELECT _id FROM SAVEDSTOPWATCHES ORDER BY _id DESC", null);
		try
		{
			// Returns one above the highest id, or 1 for an empty table.
			return c.moveToFirst() ? 1 + c.getLong(0) : 1;
		}
		finally
		{
			c.close();
		}
	}
	public long getNextAlarmId()
	{

		Cursor c = rawQuery(getDatabase(),"SELECT _id FROM ALARMS ORDER BY _id DESC", null);
		long next = c.moveToFirst() ? 1 + c.getLong(0) : 1;
		c.close();
		return next;
	}

	public long saveStopwatch(SavedStopwatch s)
	{
		long id = -1;
		try
		{
			SQLiteDatabase db = getDatabase();
			id = s.id == -1 ? getNextSavedStopwatchId() : s.id;
			// saveTime is always the current clock time; the s.saveTime field is not written.
			String sql = "INSERT INTO SAVEDSTOPWATCHES (_id,name,time,saveTime) VALUES (" + id + ",?," + s.time + "," + System.currentTimeMillis() + ")";
			db.execSQL(sql, new Object[]{ String.valueOf(s.name) });
			ArrayList<Long> times = s.laps;

			if (!times.isEmpty())
			{
				// Builds one multi-row insert. For id 4 and laps [100, 250], the result is VALUES
				// (4,100),(4,250), with the trailing comma cut off by substring.
				StringBuilder b = new StringBuilder("INSERT INTO SAVEDSTOPWATCHESLAPS (_id,lap) VALUES ");
				for (Long l : s.laps)
				{
					b.append("(" + id + "," + l + "),");
				}
				execSQL(db,b.toString().substring(0, b.length() - 1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			id = -1;
		}
		return id;
	}

	public ArrayList<SavedStopwatch> getSavedStopwatches()
	{
		// Keyed by id so the second pass can attach each lap to its stopwatch. Laps whose id has
		// no stopwatch are skipped.
		HashMap<Long, SavedStopwatch> st = new HashMap<Long, SavedStopwatch>();
		SQLiteDatabase db = getDatabase();
		Cursor c = rawQuery(getDatabase(),"SELECT _id,name,time,saveTime FROM SAVEDSTOPWATCHES", null);
		if (c.moveToFirst())
		{
			do
			{
				long id = c.getLong(0);
				st.put(id, new SavedStopwatch(id, c.getString(1), c.getLong(2), c.getLong(3)));
			}
			while (c.moveToNext());
		}
		c.close();
		c = rawQuery(db,"SELECT _id,lap FROM SAVEDSTOPWATCHESLAPS ORDER BY _id,lap ASC", null);
		if (c.moveToFirst())
		{
			do
			{
				long id = c.getLong(0);
				if (st.containsKey(id))
				{
					// Laps arrive ordered by value, so each list ends up ascending rather than in
					// insertion order.
					st.get(id).laps.add(c.getLong(1));
				}
			}
			while (c.moveToNext());
		}
		c.close();
		// The result order follows HashMap iteration, not id or save time.
		return new ArrayList<SavedStopwatch>(st.values());
	}

	public SavedStopwatch getSavedStopwatch(long id)
	{
		SavedStopwatch s = null;
		SQLiteDatabase db = getDatabase();

		Cursor c = rawQuery(getDatabase(),"SELECT _id,name,time,saveTime FROM SAVEDSTOPWATCHES WHERE _id=" + id, null);

		// _id is the primary key, so at most one row matches.
		if (c.moveToFirst())
		{
			do
			{

				s = new SavedStopwatch(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3));
			}
			while (c.moveToNext());
		}
		c.close();
		// Returns null when the stopwatch is missing, without querying the laps table.
		if (s == null)
		{
			return null;
		}
		else
		{

			c = rawQuery(db,"SELECT _id,lap FROM SAVEDSTOPWATCHESLAPS WHERE _id=" + id + " ORDER BY lap ASC", null);

			if (c.moveToFirst())
			{
				do
				{
					s.laps.add(c.getLong(1));
				}
				while (c.moveToNext());
			}
			c.close();
		}
		return s;
	}

	public void removeSavedStopwatch(long id)
	{
		// Laps are keyed only by the stopwatch id, so they must be deleted separately.
		execSQL(getDatabase(),"DELETE FROM SAVEDSTOPWATCHES WHERE _id=" + id);
		execSQL(getDatabase(),"DELETE FROM SAVEDSTOPWATCHESLAPS WHERE _id=" + id);
	}

	public void renameSavedStopwatch(long id, String newName)
	{
		getDatabase().execSQL("UPDATE SAVEDSTOPWATCHES SET name=? WHERE _id=" + id, new Object[]{ String.valueOf(newName) });

	}

	public boolean savedStopwatchNameExists(String name)
	{
		Cursor c = rawQuery(getDatabase(),"SELECT name FROM SAVEDSTOPWATCHES WHERE name=?", new String[]{ String.valueOf(name) });
		boolean exsist = c.moveToFirst();
		c.close();
		return exsist;
	}

	/**
	 * Appends a single lap row for an existing saved stopwatch id.
	 */
	public void addLap(long id, long lap)
	{
		execSQL(getDatabase(),"INSERT INTO SAVEDSTOPWATCHESLAPS (_id,lap) VALUES (" + id + "," + lap + ")");
	}

	public void changeTime(long id, long time)
	{
		execSQL(getDatabase(),"UPDATE SAVEDSTOPWATCHES SET time=" + time + " WHERE _id=" + id);
	}
	public int getCityCount()
	{
		// Counts only positive ids, so the current-location row is never included. COUNT always
		// returns a row, so -1 remains only if the query yields nothing.
		Cursor c = rawQuery(getDatabase(),"SELECT COUNT(*) FROM CITIES WHERE _id>-1", null);
		int ret = -1;
		if (c.moveToNext())
		{
			ret = c.getInt(0);
		}
		c.close();
		return ret;
	}
}
