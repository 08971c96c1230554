/*
 * Stores this program's monitoring data in one SQLite database whose file name comes from
 * CoreConfig.getDbName(). The data covers per-app traffic traces, daily and per-place traffic
 * totals, speed tests, queued outgoing messages, connect tests, QoS durations, call and SMS
 * counters, scheduled tasks, feedback tickets, signal-strength histograms and per-app usage time.
 * The nested DatabaseHelper creates the 14 tables on a fresh file and migrates older schemas one
 * version at a time. The constructor opens the database and compiles reusable statements that most
 * save methods bind and execute. Collection saves delete old rows and insert new ones in one
 * transaction, loads read columns by position, and most methods count and log their exceptions and
 * return a neutral value.
 */
package com.lanberio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.SparseArray;

import com.tm.loctraffic.LocationTrafficMediator.Place;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.ConnectTestRecord;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.feedback.FeedbackTicket;
import com.tm.prefs.PrefsEditor;
import com.tm.qos.QosEntry;
import com.tm.schedule.ScheduledEvent;
import com.tm.signal.SignalEntry;
import com.tm.signal.SignalLevelExposure;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.tracing.AppUsageTrace;
import com.tm.tracing.AppUsageTrace.UsageSlot;
import com.tm.tracing.DebugTracer;
import com.tm.tracing.TrafficCounts;
import com.tm.tracing.TrafficTraceManager;
import com.tm.tracing.UidTrace;
import com.lanberio.util.FetchTask.PendingMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Data base access for traces, traffic, speed tests, CDR statistics, QoS,
 * connect tests, scheduled tasks, feedback tickets, signal strength and face
 * time data.
 */
public class DataHelper
{

	/**
	 * Keeps the database file at DATABASE_VERSION. SQLiteOpenHelper calls onCreate for a new file
	 * and onUpgrade when the stored version is lower, before getWritableDatabase hands the
	 * database back to openDatabase.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Database version.
		 */
		private final static int DATABASE_VERSION = 24;

		/**
		 * The null argument selects the default cursor factory. DATABASE_VERSION (24) is the
		 * number the stored version is compared against, so raising it needs a matching case in
		 * onUpgrade for the previous number.
		 */
		DatabaseHelper(Context context, String databaseName)
		{
			super(context, databaseName, null, DATABASE_VERSION);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database
		 * .sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase aDatabase)
		{
			// Builds every table directly at the current schema, so a new install never runs
			// onUpgrade. A column added here also needs a new upgrade case, or upgraded databases
			// will lack it. IF NOT EXISTS makes a rerun on existing tables do nothing.
			Logger.debug("RO.DataHelper", "create data base tables");

			// Table for application information
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS Trace(id INTEGER PRIMARY KEY, uid INTEGER, packagename TEXT, applicationname TEXT, iFlags INTEGER)");

			// Table for aggregated traces (each application has a list of trace entries)
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS TraceEntries(id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, startrxbytes LONG, stoprxbytes LONG, starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER, usagetime LONG, transfercounter INTEGER, lasttransfer BOOLEAN)");

			// Table for aggregation information of traces (aggregated by applications and hours)
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS TraceAggregations(id INTEGER PRIMARY KEY, uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER, rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)");

			// Column order matters here because loadSpeedtests reads rows by position. The ALTER
			// statements in onUpgrade append the later columns in this same order, so fresh and
			// upgraded tables line up column for column.
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS Speedtest(id INTEGER PRIMARY KEY, filesize INTEGER, speed INTEGER, network STRING, date LONG, min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, filesize_upload INTEGER, speed_upload INTEGER, website STRING, website_size INTEGER, website_time INTEGER, feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, networkdetail STRING, networktype INTEGER, networksubtype INTEGER, networkprovider STRING)");

			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, iType INTEGER)");

			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER, iResponseCode INTEGER, iErrorCode INTEGER)");

			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)");

			// The composite key (iDay, iType) lets one day appear once per traffic kind. Kind 1
			// holds daily totals, and 2 to 5 hold the place totals written by savePlaceTraffic.
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType))");

			// The key (dtTs, iType, iDir) is what saveCdr's update-then-insert relies on to keep a
			// single value per timestamp, type and direction.
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");

			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS TraceApps(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)");

			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING, "
							+ "iState INTEGER)");

			// ts is the primary key, so two tickets with the same timestamp cannot both be stored.
			// saveFeedback then fails its whole transaction.
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER, provider STRING, providername STRING)");

			// One row per date, connection type (stored in id) and dBm value, with count holding
			// how many samples fell on that value.
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");

			// One row per usage slot start and process name, as written by saveFaceTime and read
			// back by loadFaceTime.
			aDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name String, uid INTEGER, PRIMARY KEY (date,name) )");

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.
		 * database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Logger.error("RO.DataHelper", "Upgraded database from Version " + oldVersion);

			// Each case upgrades exactly one version step and then reaches the recursive call
			// below, which repeats with oldVersion + 1. The default case is reached at 24 or at
			// any number without a case, and it ends the chain. From version 21, for example,
			// cases 21, 22 and 23 run in turn, and the call with 24 returns.
			switch (oldVersion)
			{
			  case 1:
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN filesize_upload INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN speed_upload INTEGER DEFAULT 0");
			break;

			case 2:
				// The TxMessages table created at this step has no iZone and iType columns. Case
				// 14 adds them later in the same chain.
				db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)");
				break;

			case 3:
				// The new type column is filled from the old ismobile flag, which is compared as
				// text. Rows holding 'false' get 1 and rows holding 'true' get 3, while rows
				// matching neither keep the default 0.
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN type INTEGER DEFAULT 0");
				db.execSQL("UPDATE TraceEntries SET type = 1 WHERE ismobile = 'false'");
				db.execSQL("UPDATE TraceEntries SET type = 3 WHERE ismobile = 'true'");
				break;

			case 4:
				{
					final PrefsEditor editor = new PrefsEditor();
					Cursor cursor = null;
					// the legacy values are only parsed, not migrated
					try {					
						// Every lookup swallows its own failure. A missing Configuration table or
						// an unparsable value therefore does not stop the upgrade, and the table
						// is dropped afterwards in any case.
						cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);
						if (cursor.moveToFirst())
							Long.parseLong(cursor.getString(0));
					} catch (Exception e) {
						
					} finally {
						if (cursor != null)
							cursor.close();
					}
					
					try {					
						cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'", null);
						if (cursor.moveToFirst())
							Integer.parseInt(cursor.getString(0));
					} catch (Exception e) {
						
					} finally {
						if (cursor != null)
							cursor.close();
					}
					
					try {					
						cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'",null);
						if (cursor.moveToFirst())
							Boolean.parseBoolean(cursor.getString(0));
					} catch (Exception e) {
					
					} finally {
						if (cursor != null)
							cursor.close();
					}
					editor.commit();
					// remove "Configuration" table
					db.execSQL("DROP TABLE IF EXISTS Configuration");	
				}

				break;

			case 5:
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN website STRING");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_size INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_time INTEGER DEFAULT 0");
				break;

			case 6:
				// Rows written before this step get -1 as usage time, a transfer counter of 0 and
				// false as their last-transfer flag.
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN usagetime LONG DEFAULT -1");
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN transfercounter INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
				break;

			case 7:
				// The ConnectTest table created here lacks iResponseCode and iErrorCode, and the
				// QOS table of case 8 lacks iPowerOff. Cases 23 and 9 add those columns later in
				// the chain.
				db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)");
				break;

			case 8:
				db.execSQL("CREATE TABLE IF NOT EXISTS QOS(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER)");
				break;

			case 9:
				db.execSQL("ALTER TABLE QOS ADD COLUMN iPowerOff INTEGER DEFAULT 0");
				break;

			case 10:
				db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic(iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)");
				break;

			case 11:
				// SQLite cannot change a primary key with ALTER TABLE, so the table is copied
				// through TotalTraffic_temp and recreated with the key (iDay, iType). The ALTER
				// first adds iType with default 1, which marks every existing row as daily
				// traffic. It also gives the table six columns, so each SELECT * matches the
				// target layout column for column.
				db.execSQL("ALTER TABLE TotalTraffic ADD COLUMN iType INTEGER DEFAULT 1; ");
				db.execSQL("CREATE TABLE TotalTraffic_temp (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType)); ");
				db.execSQL("INSERT INTO TotalTraffic_temp SELECT * FROM TotalTraffic;");
				db.execSQL("DROP TABLE TotalTraffic;");
				db.execSQL("CREATE TABLE TotalTraffic (iDay INTEGER, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER, PRIMARY KEY(iDay,iType));");
				db.execSQL("INSERT INTO TotalTraffic SELECT * FROM TotalTraffic_temp;");
				db.execSQL("DROP TABLE TotalTraffic_temp;");
				break;

			case 12:
				db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))");
				break;

			case 13:
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_dl INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ul INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ping INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkdetail STRING");
				break;

			case 14:
				db.execSQL("ALTER TABLE TxMessages ADD COLUMN iZone INTEGER");
				db.execSQL("ALTER TABLE TxMessages ADD COLUMN iType INTEGER");
				break;

			case 15:
				db.execSQL("CREATE TABLE IF NOT EXISTS TraceApps(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)");
				break;

			case 16:
				db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)");
				// Removes TraceApps rows whose package name is the decimal text of one of the five
				// special type numbers from TrafficTraceManager. Any failure is ignored so the
				// rest of the upgrade still runs.
				try {
					// repair data in TraceApps table
					db.delete("TraceApps", "pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ?", new String[] { Integer.toString(TrafficTraceManager.getTotalType()), Integer.toString(TrafficTraceManager.getDebugType()),
						Integer.toString(TrafficTraceManager.getOtherType()),Integer.toString(TrafficTraceManager.getFourthType()),Integer.toString(TrafficTraceManager.getAppSumType()) });
				} catch (Exception e) {/**/}
				break;

			case 17:
				db.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets(ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER)");
				break;

			case 18:
				db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength(date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
				break;

			case 19:
				db.execSQL("CREATE TABLE IF NOT EXISTS FT(date INTEGER, starts INTEGER, duration INTEGER, name STRING, uid INTEGER, PRIMARY KEY (date, name) )");
				break;

			case 20:
				db.execSQL("ALTER TABLE SchedTasks ADD COLUMN iState INTEGER");
				break;

			case 21:
				db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN provider STRING");
				db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN providername STRING");		

				break;
			case 22:
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN networktype INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN networksubtype INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkprovider STRING");
				break;
			case 23:
				// Existing rows get -1 as response code. countFailedConnectTests does not count
				// that value unless the row's iErrorCode is above 0.
				db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iResponseCode INTEGER DEFAULT -1");
				db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iErrorCode INTEGER DEFAULT 0");
				break;

			default:
				return;
			}
			
			// Recursion depth equals the number of steps run, at most 23. "Database upgrade
			// finished" is logged once per level as the calls unwind, so a multi-step upgrade logs
			// it several times.
			onUpgrade(db, oldVersion + 1, newVersion);
			Logger.error("RO.DataHelper", "Database upgrade finished");

		}
 	}

	/**
	 * Table names used by every statement in the outer class. Each must match a name created in
	 * DatabaseHelper.onCreate.
	 */
	private final static String TABLE_TRACE_APPS = "TraceApps";
	private final static String TABLE_TRACE = "Trace";
	private final static String TABLE_TRACE_ENTRIES = "TraceEntries";
	private final static String TABLE_TRACE_AGGREGATIONS = "TraceAggregations";
	private final static String TABLE_TOTAL_TRAFFIC = "TotalTraffic";
	private final static String TABLE_SPEEDTEST = "Speedtest";
	private final static String TABLE_TX_MESSAGES = "TxMessages";
	private final static String TABLE_CONNECT_TEST = "ConnectTest";
	private final static String TABLE_QOS = "QOS";
	private final static String TABLE_CDR = "CdrStatistics";
	private final static String TABLE_SCHED_TASKS = "SchedTasks";
	private final static String TABLE_FEEDBACK = "FeedbackTickets";
	private final static String TABLE_SIGNAL_STRENGTH = "SignalStrength";
	private final static String TABLE_FACETIME = "FT";

	/**
	 * The context and config are fixed at construction. openDatabase uses the context and the
	 * config's database name, and trimSpeedtests and deleteDisabledTables read the config.
	 */
	private final Context context;
	private final CoreConfig monitorSettings;
	/**
	 * Null until openDatabase succeeds. Every compiled statement below belongs to this database
	 * object.
	 */
	private SQLiteDatabase database;

	/**
	 * Compiled once in prepareStatements and reused. Bound parameters stay set until rebound, so
	 * each method binds every placeholder before executing.
	 */
	private SQLiteStatement traceInsert;

	/**
	 * Public, so code outside this class can bind and run these two inserts. They are compiled in
	 * prepareStatements together with the private ones.
	 */
	public SQLiteStatement traceEntryInsert;

	public SQLiteStatement traceAggregationInsert;

	private SQLiteStatement traceCount;
	private SQLiteStatement tracePackageQuery;
	private SQLiteStatement traceAppNameQuery;
	private SQLiteStatement traceFlagsQuery;
	private SQLiteStatement traceUidQuery;
	private SQLiteStatement traceEntryCount;

	private SQLiteStatement speedtestCount;
	private SQLiteStatement speedtestInsert;

	private SQLiteStatement txMessageCount;
	private SQLiteStatement txMessageInsert;

	private SQLiteStatement connectTestInsert;

	private SQLiteStatement qosInsert;

	private SQLiteStatement totalTrafficInsert;

	private SQLiteStatement traceAppsInsert;

	private SQLiteStatement feedbackInsert;

	private SQLiteStatement signalStrengthInsert;
	private SQLiteStatement faceTimeInsert;

	/**
	 * Creates a new database helper object.
	 * 
	 * @param context
	 *            The context in which the database is used.
	 * @param settings
	 *            The config class to access some settings
	 */
	public DataHelper(Context context, CoreConfig settings)
	{
		this.context = context;
		this.monitorSettings = settings;

		// Opens the database at once. If that fails, database and every statement field stay null
		// until a later prepareStatements call succeeds.
		prepareStatements();
	}

	/**
	 * Opens the database and compiles all statements only when no open database is held. With an
	 * open database the call returns without recompiling, and after the database was closed it
	 * reopens it and replaces every statement field.
	 */
	public void prepareStatements()
	{
		if ((database == null) || (!database.isOpen()))
		{
			/*
			 * Open database
			 */
			openDatabase();
			// When opening failed, nothing is compiled. Methods that use the statements then raise
			// an exception, which most of them catch, count and log.
			if ((database == null) || (!database.isOpen()))
				return;

			/*
			 * Compile prepared statements
			 */
			traceEntryCount = database.compileStatement("SELECT COUNT(*) FROM " + TABLE_TRACE_ENTRIES + " where uid = ?");
			traceEntryInsert = database
					.compileStatement("insert into "
							+ TABLE_TRACE_ENTRIES
							+ "(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,type,usagetime,transfercounter,lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)");
			traceAggregationInsert = database.compileStatement("insert into " + TABLE_TRACE_AGGREGATIONS
					+ "(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)");
			traceCount = database.compileStatement("SELECT COUNT(" + "id" + ") FROM " + TABLE_TRACE);
			// The names PackageName and ApplicationName differ in case from packagename and
			// applicationname in onCreate. SQLite matches column names case-insensitively, so they
			// address the same columns.
			traceInsert = database.compileStatement("insert into " + TABLE_TRACE
					+ "(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)");
			tracePackageQuery = database.compileStatement("SELECT PackageName FROM " + TABLE_TRACE
					+ " where id = ?");
			traceAppNameQuery = database.compileStatement("SELECT ApplicationName FROM " + TABLE_TRACE
					+ " where id = ?");
			traceFlagsQuery = database.compileStatement("SELECT iFlags FROM " + TABLE_TRACE + " where id = ?");
			traceUidQuery = database.compileStatement("SELECT uid FROM " + TABLE_TRACE + " where id = ?");

			speedtestInsert = database
					.compileStatement("INSERT INTO "
							+ TABLE_SPEEDTEST
							+ "(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,filesize_upload,speed_upload,website,website_size,website_time,feedback_dl, feedback_ul, feedback_ping, networkdetail,networktype,networksubtype,networkprovider) values "
							+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			speedtestCount = database.compileStatement("select count(*) from " + TABLE_SPEEDTEST);

			txMessageCount = database.compileStatement("SELECT COUNT(" + "id" + ") FROM " + TABLE_TX_MESSAGES);
			txMessageInsert = database
					.compileStatement("insert into "
							+ TABLE_TX_MESSAGES
							+ "(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType) values (?,?,?,?,?,?)");

			connectTestInsert = database
					.compileStatement("insert into "
							+ TABLE_CONNECT_TEST
							+ "(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay,iResponseCode, iErrorCode) values (?,?,?,?,?,?,?,?,?)");

			qosInsert = database
					.compileStatement("insert into " + TABLE_QOS
							+ "(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff) values (?,?,?,?,?)");

			totalTrafficInsert = database
					.compileStatement("insert into " + TABLE_TOTAL_TRAFFIC
							+ "(iDay, rxmobile, txmobile, rxwifi, txwifi, iType) values (?,?,?,?,?,?)");

			traceAppsInsert = database
					.compileStatement("insert into " + TABLE_TRACE_APPS
							+ "(iDay, pkgName, totalmobile, totalwifi) values (?,?,?,?)");

			feedbackInsert = database
					.compileStatement("INSERT INTO "
							+ TABLE_FEEDBACK
							+ "(ts, ticket_id, lat, lon, type, comment, state,provider, providername) values (?,?,?,?,?,?,?,?,?)");

			signalStrengthInsert = database
					.compileStatement("INSERT INTO " + TABLE_SIGNAL_STRENGTH
							+ "(date, id, dBm_value, count) values (?,?,?,?)");

			faceTimeInsert = database
					.compileStatement("INSERT INTO " + TABLE_FACETIME + "(date, starts, duration, name, uid ) values (?,?,?,?,? )");

		}

	}

	public void openDatabase()
	{
		Logger.debug("RO.DataHelper", "open database");

		try
		{
			if (database != null && database.isOpen())
			{
				Logger.debug("RO.DataHelper", "db already open => exit method.");
				return;
			}

			// getWritableDatabase runs onCreate or onUpgrade when needed. Any exception, including
			// one thrown by a migration step, is counted and logged and leaves database unchanged.
			database = (new DatabaseHelper(context, monitorSettings.getDbName())).getWritableDatabase();
		}

		catch (Exception dbe)
		{
			CoreMediator.countException(dbe);
			Logger.info("RO.DataHelper", "open(): " + dbe.toString());
		}
	}

	public boolean isWritable()
	{
		// False both when no database is held and when it was opened read-only.
		return database != null && !database.isReadOnly();
	}

	public Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit)
	{
		// Returns the framework cursor unclosed, so the caller must close it. With no database
		// held, this throws a NullPointerException.
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Stores one application row and returns its new row id, or -1 on failure. The three booleans
	 * are packed into iFlags as bits 1, 2 and 4: a system app whose label is known but whose name
	 * is not gets 1 + 4 = 5. Values are bound as text, and the INTEGER affinity of uid and iFlags
	 * stores them as numbers. loadTrace reverses this packing.
	 */
	public long insertTrace(int uid, String packageName, String applicationName, boolean isSystem,
			boolean nameKnown, boolean labelKnown)
	{
		long ret = -1;

		try
		{
			traceInsert.bindString(1, Integer.toString(uid));
			traceInsert.bindString(2, packageName);
			traceInsert.bindString(3, applicationName);

			int iFlags = 0;

			iFlags |= (isSystem) ? 1 : 0;
			iFlags |= (nameKnown) ? 2 : 0;
			iFlags |= (labelKnown) ? 4 : 0;

			traceInsert.bindString(4, Integer.toString(iFlags));
			ret = traceInsert.executeInsert();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return ret;
	}

	/**
	 * Reads the Trace row with the given id through four single-value queries. The names go to
	 * setNames, the iFlags bits set isSystem, nameKnown and labelKnown (5 gives true, false,
	 * true), and the uid is returned. For an id with no row, the first query throws, which is
	 * caught, and -1 is returned. A failure in a later query also returns -1 but keeps whatever
	 * was already applied to aTrace.
	 */
	public int loadTrace(UidTrace aTrace, int aId)
	{
		int ret = -1;

		try
		{
			String id = Integer.toString(aId);
			tracePackageQuery.bindString(1, id);
			String packageName = tracePackageQuery.simpleQueryForString();
			traceAppNameQuery.bindString(1, id);
			String appName = traceAppNameQuery.simpleQueryForString();
			aTrace.setNames(packageName, appName);

			traceFlagsQuery.bindString(1, id);
			int iFlags = Integer.parseInt(traceFlagsQuery.simpleQueryForString());

			aTrace.isSystem = (iFlags & 0x01) != 0;
			aTrace.nameKnown = (iFlags & 0x02) != 0;
			aTrace.labelKnown = (iFlags & 0x04) != 0;

			traceUidQuery.bindString(1, id);
			ret = (int) traceUidQuery.simpleQueryForLong();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return ret;
	}

	/**
	 * Returns the number of Trace rows, or -1 if the query throws.
	 */
	public int countTraces()
	{
		int ret = -1;

		try
		{
			ret = (int) traceCount.simpleQueryForLong();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return ret;
	}

	// -------------------------------------------------------
	/**
	 * Deletes all information related to data stored in {@link #TABLE_TRACE}.
	 */
	public void deleteTraceData()
	{
		// Has no transaction or catch of its own. Inside saveTraces, its three deletes belong to
		// the caller's transaction and roll back with it, and any exception goes to the caller.
		if ((database == null) || (database.isReadOnly()))
			return;

		database.delete(TABLE_TRACE, null, null);
		database.delete(TABLE_TRACE_ENTRIES, null, null);
		database.delete(TABLE_TRACE_AGGREGATIONS, null, null);
	}

	public void deleteTraceApps()
	{
		deleteTable(TABLE_TRACE_APPS);
	}

	public void deleteTotalTraffic()
	{
		deleteTable(TABLE_TOTAL_TRAFFIC);
	}

	/** Delete feedback table contents. */
	public void deleteFeedbackTickets()
	{
		deleteTable(TABLE_FEEDBACK);
	}

	/** Delete all call entries in the CDR database. */
	public void deleteTotalCallCdrs()
	{
		try
		{
			// Call types 0, 1, 2 and 5 to 13 are the same set that loadCallCdrs reads. The SMS set
			// 3, 4, 14, 15 and 16 in deleteTotalSmsCdrs matches loadSmsCdrs. Together the two sets
			// cover 0 to 16, and each delete list is kept in step with its load list.
			if ((database != null) && (!database.isReadOnly()))
				database.delete(TABLE_CDR,
						"iType = " + String.valueOf(0) + " or iType = "
						+ String.valueOf(1) + " or iType = "
						+ String.valueOf(2) + " or iType = "
						+ String.valueOf(5) + " or iType = "
						+ String.valueOf(11) + " or iType = "
						+ String.valueOf(8) + " or iType = "
						+ String.valueOf(6) + " or iType = "
						+ String.valueOf(12) + " or iType = "
						+ String.valueOf(9) + " or iType = "
						+ String.valueOf(7) + " or iType = "
						+ String.valueOf(13) + " or iType = "
						+ String.valueOf(10), null);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e, "delete Total Call");
		}
	}

	/** Delete all SMS entries in the CDR database. */
	public void deleteTotalSmsCdrs()
	{
		try
		{
			if ((database != null) && (!database.isReadOnly()))
				database.delete(TABLE_CDR,
						"iType = " + String.valueOf(3) + " or iType = "
								+ String.valueOf(4) + " or iType = "
								+ String.valueOf(15) + " or iType = "
								+ String.valueOf(14) + " or iType = "
								+ String.valueOf(16), null);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e, "delete Total SMS");
		}
	}

	// -------------------------------------------------------
	/**
	 * Deletes all calculated QoS related data.
	 */
	public void deleteQos()
	{
		deleteTable(TABLE_QOS);
	}

	// -------------------------------------------------------
	/**
	 * Deletes all Speedtest related data.
	 */
	public void deleteSpeedtests()
	{
		deleteTable(TABLE_SPEEDTEST);
	}

	/**
	 * Deletes one single speedtest entry
	 * 
	 * @param entry
	 */
	public void deleteSpeedtestEntry(SpeedTestHistoryEntry entry)
	{
		try
		{
			// Only entries with a positive time are deleted. The match is on the date column, so
			// every stored row with that same timestamp is removed, not just one.
			if (entry != null && entry.getTime() > 0)
			{
				long date = entry.getTime();
				if ((database != null) && !database.isReadOnly())
				{
					database.delete(TABLE_SPEEDTEST, "date = " + String.valueOf(date), null);
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e, "delete speedtest entry");
		}
	}

	/**
	 * Counts all Speedtest entries.
	 * 
	 * @return the amount of entries, -1 on error
	 */
	private int countSpeedtests()
	{
		int ret = -1;

		try
		{
			ret = (int) speedtestCount.simpleQueryForLong();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return ret;
	}

	/**
	 * Keeps the table near the configured history size without deleting on every insert. A setting
	 * from 5 to 500 is the limit, with a margin of 10: with 50, nothing is deleted until 60 rows
	 * exist, then all but the 50 highest ids go. Any other setting falls back to 100 rows with a
	 * trigger at 110. Returns the number of rows deleted.
	 */
	private int trimSpeedtests()
	{
		int trimmed = 0;
		try
		{
			int param = monitorSettings.getSpeedTest().getMaxHistoryEntries();
			int maxEntries;
			int deleteUpTo;

			if (param >= 5 && param <= 500)
			{
				deleteUpTo = param + 10; // just to get a good buffer
				maxEntries = param;
			}
			else
			{
				deleteUpTo = 110;
				maxEntries = 100;
			}
			// countSpeedtests returns -1 on error, which is below every possible trigger (at least
			// 15), so a failed count deletes nothing. The subquery keeps the maxEntries rows with
			// the highest ids, with the limit passed as a bound argument.
			if (countSpeedtests() >= deleteUpTo)
			{
				// delete old rows if table contains at least deleteUpTo rows
				trimmed += database.delete(TABLE_SPEEDTEST, "id not in ( select id from " + TABLE_SPEEDTEST
						+ " order by id desc limit ? )", new String[] { String.valueOf(maxEntries) });
				Logger.debug("RO.DataHelper", "Deleted " + trimmed + " rows from table " + TABLE_SPEEDTEST + ".");
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return trimmed;
	}

	/**
	 * Adds a {@link SpeedTestHistoryEntry} to the history list
	 * 
	 * @param aSpeedTest
	 */
	public void saveSpeedtest(SpeedTestHistoryEntry aSpeedTest)
	{
		try
		{
			// Insert data of new speedtest
			bindSpeedtest(aSpeedTest);
			speedtestInsert.executeInsert();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		// Trimming runs after the insert attempt even when the insert threw, so the history limit
		// is applied after a failed save as well.
		trimSpeedtests();
	}

	/**
	 * Binds the entry's values to the insert statement
	 * 
	 * @param aSpeedTest
	 */
	private void bindSpeedtest(SpeedTestHistoryEntry aSpeedTest)
	{
		// Filesize,
		speedtestInsert.bindString(1, String.valueOf(aSpeedTest.getNetworkType()));

		// Speed,
		speedtestInsert.bindString(2, String.valueOf(aSpeedTest.getSpeedDownlink()));

		// Network
		speedtestInsert.bindString(3, (aSpeedTest.getNetwork() != null) ? aSpeedTest.getNetwork() : "");

		// Date
		speedtestInsert.bindLong(4, aSpeedTest.getTime());

		// Min (http ping min --- icmp ping min)
		speedtestInsert.bindDouble(5, packPings(aSpeedTest.getHttpPingMin(), aSpeedTest.getICMPPingMin()));

		// Avg (ping jitter --- ping min)
		speedtestInsert.bindDouble(6, packPings(aSpeedTest.getPingJitter(), aSpeedTest.getPingMin()));

		// Max (filesize downlink --- ping max)
		speedtestInsert.bindDouble(7, packPings(aSpeedTest.getDownloadVolume(), aSpeedTest.getPingMax()));

		// Stddev (filesize uplink --- ping avg)
		speedtestInsert.bindDouble(8, packPings(aSpeedTest.getUploadVolume(), aSpeedTest.getPingAvg()));

		// Longitude
		speedtestInsert.bindDouble(9, aSpeedTest.getLongitude());

		// Latitude
		speedtestInsert.bindDouble(10, aSpeedTest.getLatitude());

		// Filesize Upload --> ErrorCode
		speedtestInsert.bindString(11, String.valueOf(aSpeedTest.getErrorCode()));

		// --> Speed Upload (Data Transfer Speed)
		speedtestInsert.bindString(12, String.valueOf(aSpeedTest.getSpeedUplink()));

		// --> Website url
		speedtestInsert.bindString(13, (aSpeedTest.getServerUrl() != null) ? aSpeedTest.getServerUrl() : "");

		// --> Website file size
		speedtestInsert.bindString(14, String.valueOf(aSpeedTest.getWebSizeKb()));

		// --> Website response time
		speedtestInsert.bindString(15, String.valueOf(aSpeedTest.getWebTimeMs()));

		// --> feedback_downloadspeed
		speedtestInsert.bindString(16, String.valueOf(aSpeedTest.getFeedbackDownlink()));

		// --> feedback_uploadspeed
		speedtestInsert.bindString(17, String.valueOf(aSpeedTest.getFeedbackUplink()));

		// --> feedback_ping
		speedtestInsert.bindString(18, String.valueOf(aSpeedTest.getFeedbackPing()));

		// --> networkdetail
		speedtestInsert.bindString(19, (aSpeedTest.getNetworkDetail() != null) ? aSpeedTest.getNetworkDetail() : "");

		// -->networktype
		speedtestInsert.bindLong(20, aSpeedTest.getMode());

		// -->networksubtype
		speedtestInsert.bindLong(21, aSpeedTest.getNetworkSubtype());

		// -->networkprovider
		speedtestInsert.bindString(22, (aSpeedTest.getNetworkProvider() != null) ? aSpeedTest.getNetworkProvider() : "");
	}

	// -------------------------------------------------------
	/**
	 * Counts all pending x-messages.
	 */
	public int countTxMessages()
	{
		// Returns the number of queued messages, or -1 if the count query throws.
		int count = -1;

		try
		{
			count = (int) txMessageCount.simpleQueryForLong();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return count;
	}

	public boolean deleteTxMessage(int id)
	{
		boolean ok = false;

		try
		{
			// Returns true whenever the delete ran without an exception, even when no row had that
			// id.
			database.delete(TABLE_TX_MESSAGES, "id=" + id, null);
			ok = true;
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return ok;
	}

	public boolean updateTxFlags(int id, int txFlags)
	{
		boolean ok = false;

		try
		{
			// Like deleteTxMessage, reports true even when no row matched the id; only an
			// exception gives false.
			ContentValues values = new ContentValues();
			values.put("iTxFlags", txFlags);
			database.update(TABLE_TX_MESSAGES, values, "id=" + id, null);
			ok = true;
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return ok;
	}

	public int deleteTxMessagesOlderThan(long msAge)
	{
		int removed = -1;

		try
		{
			// Keeps only messages created within msAge of the current time in either direction.
			// With msAge 3,600,000 and current time T, rows before T minus one hour and rows after
			// T plus one hour are removed. Returns the total of both deletes, or -1 if either
			// throws, even when the first delete had already removed rows.
			long systemTime = (new Date()).getTime();
			long minDate = systemTime - msAge;
			long maxDate = systemTime + msAge;

			removed = 0;

			removed += database.delete(TABLE_TX_MESSAGES, "dtCreated < " + minDate, null);
			removed += database.delete(TABLE_TX_MESSAGES, "dtCreated > " + maxDate, null); // time
																							// inconsistency
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			removed = -1;
			Logger.logException("RO.DataHelper", e);
		}

		return removed;
	}

	public boolean loadTxMessage(PendingMessage aMessage)
	{
		boolean ok = false;

		// Reads one row with no ORDER BY, so no particular message is requested. Columns id,
		// dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone and iType go to rowId,
		// timestamp, sendCount, type, payload, operator and connectionType, the same pairing
		// saveTxMessage binds. This call is outside any try, so its exceptions reach the caller.
		Cursor cursor = queryTable(TABLE_TX_MESSAGES, null, null, null, null, null, null, "1");
		if (cursor.moveToFirst())
		{
			int col = 0;

			aMessage.rowId = cursor.getInt(col++);
			aMessage.timestamp = cursor.getLong(col++);
			aMessage.sendCount = cursor.getInt(col++);

			aMessage.type = cursor.getInt(col++);
			aMessage.payload = cursor.getString(col++);

			aMessage.operator = cursor.getInt(col++);
			aMessage.connectionType = cursor.getInt(col++);

			ok = true;
		}

		cursor.close();

		return ok;
	}

	/**
	 * Binds in the order of the compiled column list, with numbers as text. Returns the new row
	 * id, or -1 on failure. Android's bindString rejects null, so a null payload lands in the
	 * catch and gives -1.
	 */
	public long saveTxMessage(PendingMessage aMessage)
	{
		long ret = -1;

		try
		{
			txMessageInsert.bindString(1, Long.toString(aMessage.timestamp));
			txMessageInsert.bindString(2, Integer.toString(aMessage.sendCount));
			txMessageInsert.bindString(3, Integer.toString(aMessage.type));
			txMessageInsert.bindString(4, aMessage.payload);
			txMessageInsert.bindString(5, Integer.toString(aMessage.operator));
			txMessageInsert.bindString(6, Integer.toString(aMessage.connectionType));

			ret = txMessageInsert.executeInsert();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return ret;
	}

	// -------------------------------------------------------
	/**
	 * Reads speed test from database.
	 */
	public SpeedTestHistoryEntry[] loadSpeedtests(int minID)
	{
		// Returns every row, or only rows whose id is above minID when minID is positive. If an
		// exception occurs after the array is allocated, the array is still returned, with the
		// slots not yet filled left null.
		SpeedTestHistoryEntry[] speedTestArray = new SpeedTestHistoryEntry[0];

		String where = null;
		if (minID > 0)
			where = "id > " + String.valueOf(minID);

		Cursor cursor = null;
		try
		{
			cursor = queryTable(TABLE_SPEEDTEST, null, where, null, null, null, null, null);

			int count = cursor.getCount();
			if (count > 0)
			{
				speedTestArray = new SpeedTestHistoryEntry[count];
				if (cursor.moveToFirst())
				{
					// Fills the array from its last slot backwards, so the first cursor row ends
					// at the highest index. Rows yielded for ids 1, 2 and 3 give the order 3, 2,
					// 1.
					count--;
					do
					{
						SpeedTestHistoryEntry entry = new SpeedTestHistoryEntry();
						int col = 0;
						col++; // jump over ID column
						entry.setNetworkType(cursor.getInt(col++)); // Filesize
						entry.setSpeedDownlink(cursor.getInt(col++)); // Speed
						entry.setNetwork(cursor.getString(col++));
						entry.setTime(cursor.getLong(col++));

						// Each of the four packed columns is split back into the two values
						// packPings combined, in the same pairs bindSpeedtest wrote them.
						double[] dpings = splitPings(cursor.getDouble(col++));
						entry.setHttpPingMin(dpings[0]);
						entry.setICMPPingMin(dpings[1]);

						dpings = splitPings(cursor.getDouble(col++));
						entry.setPingJitter(dpings[0]);
						entry.setPingMin(dpings[1]);

						dpings = splitPings(cursor.getDouble(col++));
						entry.setDownloadVolume(dpings[0]);
						entry.setPingMax(dpings[1]);

						dpings = splitPings(cursor.getDouble(col++));
						entry.setUploadVolume(dpings[0]);
						entry.setPingAvg(dpings[1]);

						entry.setLongitude(cursor.getDouble(col++));
						entry.setLatitude(cursor.getDouble(col++));

						entry.setErrorCode(cursor.getInt(col++));
						entry.setSpeedUplink(cursor.getInt(col++));
						entry.setServerUrl(cursor.getString(col++));

						entry.setWebSizeKb(cursor.getInt(col++));
						entry.setWebTimeMs(cursor.getInt(col++));
						entry.setFeedbackDownlink(cursor.getInt(col++));

						entry.setFeedbackUplink(cursor.getInt(col++));
						entry.setFeedbackPing(cursor.getInt(col++));
						entry.setNetworkDetail(cursor.getString(col++));

						entry.setMode(cursor.getInt(col++));
						entry.setNetworkSubtype(cursor.getInt(col++));
						entry.setNetworkProvider(cursor.getString(col++));

						speedTestArray[count--] = entry;
					}
					while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return speedTestArray;
	}

	/**
	 * Packs two values into one double: the first times 100000 plus the
	 * second.
	 * 
	 * @param min
	 *            - value stored in the upper part
	 * @param max
	 *            - value stored in the lower part
	 * @return packed value
	 */
	private Double packPings(double min, double max)
	{
		// Packing 12 and 34.5 gives 12 × 100000 + 34.5 = 1200034.5. splitPings restores both
		// values only when min is a whole number and max lies in [0, 100000). For example, 12.7
		// and 34.5 pack to 1270034.5 but split to 12 and 70034.5.
		return Double.valueOf(max) + min * 100000;
	}

	/**
	 * Splits the double value down to two values
	 * 
	 * @param ping
	 * @return an array of the two packed values
	 */
	private double[] splitPings(Double ping)
	{
		// The integer part of value / 100000 becomes the first value, and the remainder becomes
		// the second. For 1200034.5, the quotient 12.000345 truncates to 12, and 1200034.5 minus
		// 1200000 leaves 34.5. Callers in this class pass autoboxed doubles from getDouble, so the
		// null branch only matters for other callers.
		double ret[] =
		{ 0, 0 };
		if (ping == null)
			return ret;
		int min = (int) (ping / 100000);
		double max = ping - 100000 * min;
		ret[0] = Double.valueOf(min);
		ret[1] = max;
		return ret;
	}

	public CdrRecord[] loadSmsCdrs()
	{
		CdrRecord[] cdrList = new CdrRecord[0];
		Cursor cursor = null;

		try
		{
			// Reads every CDR row of the SMS types 3, 4, 14, 15 and 16, in table column order
			// dtTs, iType, iDir, iValue. The array is filled backwards as in loadSpeedtests, so it
			// ends up in reverse cursor order.
			String where = "iType = " + String.valueOf(3) + " or iType = "
					+ String.valueOf(14) + " or iType = "
					+ String.valueOf(15) + " or iType = "
					+ String.valueOf(16) + " or iType = "
					+ String.valueOf(4);

			cursor = queryTable(TABLE_CDR, null, where, null, null, null, null, null);
			int count = cursor.getCount();
			if (count > 0)
			{
				cdrList = new CdrRecord[count];
				if (cursor.moveToFirst())
				{
					count--;
					do
					{
						CdrRecord rec = new CdrRecord();
						int col = 0;

						rec.setTimestamp(cursor.getLong(col++));
						rec.setType(cursor.getInt(col++));
						rec.setDirection(cursor.getInt(col++));
						rec.setValue(cursor.getInt(col++));

						cdrList[count--] = rec;
					}
					while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return cdrList;
	}

	public CdrRecord[] loadCallCdrs()
	{
		CdrRecord[] cdrList = new CdrRecord[0];
		Cursor cursor = null;

		try
		{
			// Reads every CDR row of the call types 0, 1, 2 and 5 to 13, using the same column
			// mapping and reverse filling as loadSmsCdrs.
			String where = "iType = " + String.valueOf(0) + " or iType = "
					+ String.valueOf(1) + " or iType = "
					+ String.valueOf(2) + " or iType = "
					+ String.valueOf(5) + " or iType = "
					+ String.valueOf(11) + " or iType = "
					+ String.valueOf(8) + " or iType = "
					+ String.valueOf(6) + " or iType = "
					+ String.valueOf(12) + " or iType = "
					+ String.valueOf(9) + " or iType = "
					+ String.valueOf(7) + " or iType = "
					+ String.valueOf(13) + " or iType = "
					+ String.valueOf(10);

			cursor = queryTable(TABLE_CDR, null, where, null, null, null, null, null);
			int count = cursor.getCount();
			if (count > 0)
			{
				cdrList = new CdrRecord[count];
				if (cursor.moveToFirst())
				{
					count--;
					do
					{
						CdrRecord rec = new CdrRecord();
						int col = 0;

						rec.setTimestamp(cursor.getLong(col++));
						rec.setType(cursor.getInt(col++));
						rec.setDirection(cursor.getInt(col++));
						rec.setValue(cursor.getInt(col++));

						cdrList[count--] = rec;
					}
					while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return cdrList;
	}

	/**
	 * Loads the stored QoS entries into the given map, keyed by day.
	 * 
	 * @return <code>true</code> if a loaded day was already contained in the
	 *         map.
	 */
	public boolean loadQos(TreeMap<Integer, QosEntry> aMapDayDuration)
	{
		// Returns true when any loaded day was already a key in the map. The map value is replaced
		// either way, so stored rows override entries the caller had.
		boolean bSucc = false;

		Cursor cursor = null;
		try
		{

			cursor = queryTable(TABLE_QOS, null, null, null, null, null, null, null);

			if (cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						QosEntry qosE = new QosEntry();

						// Column 0 is id and column 1 is dtDay, so the duration columns start at
						// index 2.
						int col = 2;
						qosE.setInServiceSeconds(cursor.getInt(col++));
						qosE.setOutOfServiceSeconds(cursor.getInt(col++));
						qosE.setEmergencyOnlySeconds(cursor.getInt(col++));
						qosE.setPowerOffSeconds(cursor.getInt(col++));

						Integer day = cursor.getInt(1);
						if (aMapDayDuration.containsKey(day))
							bSucc = true;

						aMapDayDuration.put(day, qosE);
					}
					while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return bSucc;
	}

	/**
	 * Saves the QoS entry for the given day and deletes outdated entries.
	 * 
	 * @return <code>true</code> if the QoS entry was stored.
	 */
	public boolean saveQos(QosEntry qos, int dayOfYear, int keepDays)
	{
		boolean bSucc = false;

		if (qos != null)
		{
			DebugTracer.getInstance().traceWithTimeAndDetail("QOSdbg", System.currentTimeMillis(), "saveQOS() thread id: " + Thread.currentThread().getId());

			Logger.verbose("RO.QOSMS", "saveQOS() last day of year: " + (dayOfYear - keepDays));

			String selClause = null;

			// Day keys older than the retention window are deleted, and so is any existing row for
			// dayOfYear, before the new row is inserted. With 100 and 30, cutoffDay is 70,
			// which deletes days <= 70 and day 100. With 10 and 30, cutoffDay is -20, which deletes
			// days in (10, 345] plus day 10, so the window wraps across the year end.
			int cutoffDay = dayOfYear - keepDays;

			try
			{

				// use a transaction to speed up the updates
				database.beginTransaction();
				try
				{

					if (cutoffDay < 1)
					{
						selClause = "(dtDay <= " + (cutoffDay + 365) + " and dtDay > " + dayOfYear + ")";
					}
					else
					{
						selClause = "(dtDay <= " + cutoffDay + ")";
					}

					if (selClause != null)
						selClause += " or ( dtDay = " + dayOfYear + ")";

					Logger.verbose("RO.QOSMS", "saveQOS() where clause: " + selClause);

					// delete entries which are older than the last year or
					// which match for the actual day
					database.delete(TABLE_QOS, selClause, null);

					// dayOfYear is the dtDay key of the stored row.
					qosInsert.bindLong(1, dayOfYear);
					qosInsert.bindLong(2, qos.getInServiceSeconds());
					qosInsert.bindLong(3, qos.getOutOfServiceSeconds());
					qosInsert.bindLong(4, qos.getEmergencyOnlySeconds());
					qosInsert.bindLong(5, qos.getPowerOffSeconds());

					qosInsert.execute();

					// The delete and the insert commit together. If the insert throws,
					// endTransaction rolls back the delete as well, so the old rows remain.
					database.setTransactionSuccessful();
					bSucc = true;

				}
				catch (Exception e)
				{
					CoreMediator.countException(e);
					Logger.logException("RO.DataHelper", e);
				}
				finally
				{
					database.endTransaction();
				}
			}
			catch (Exception e)
			{
				bSucc = false;
				CoreMediator.countException(e);
			}
		}

		return bSucc;
	}

	/**
	 * Loads the daily total traffic into the given map.
	 */
	public void loadTotalTraffic(TreeMap<Integer, TrafficCounts> aMapDayTraffic)
	{
		// Adds every daily-total row (iType 1) to the map keyed by iDay, replacing any entry for
		// the same day without clearing the others. Columns 1 and 2 hold mobile receive and send;
		// the wifi columns 3 and 4 fill otherRx and otherTx.
		Integer actDate = Integer.valueOf(0);
		Cursor cursor = null;
		try
		{
			// load only day traffic
			cursor = queryTable(TABLE_TOTAL_TRAFFIC, null, "iType = 1", null, null, null, null, null);
			if (cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						actDate = cursor.getInt(0);
						TrafficCounts actTraffic = new TrafficCounts();
						actTraffic.mobileRx = cursor.getLong(1);
						actTraffic.mobileTx = cursor.getLong(2);
						actTraffic.otherRx = cursor.getLong(3);
						actTraffic.otherTx = cursor.getLong(4);
						aMapDayTraffic.put(actDate, actTraffic);
					}
					while (cursor.moveToNext());
				}
			}

		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Replaces all daily-total rows with the map contents in one transaction, leaving place totals
	 * of other iType values untouched. An empty map clears the daily rows. If any insert throws,
	 * for example on a null TrafficCounts value, setTransactionSuccessful is skipped and
	 * endTransaction undoes the delete too, so the previous rows remain.
	 */
	public void saveTotalTraffic(TreeMap<Integer, TrafficCounts> aMapDayTraffic)
	{
		if (aMapDayTraffic == null)
			return;

		// use a transaction to speed up the updates
		try
		{
			database.beginTransaction();
			try
			{
				// delete the previous entries
				database.delete(TABLE_TOTAL_TRAFFIC, "iType = 1", null);

				// update with new values
				TrafficCounts callVals = null;

				Set<Entry<Integer, TrafficCounts>> iSetDayTraffic = aMapDayTraffic.entrySet();
				Iterator<Entry<Integer, TrafficCounts>> iterDay = iSetDayTraffic.iterator();
				while (iterDay.hasNext())
				{
					Entry<Integer, TrafficCounts> pairs = iterDay.next();
					callVals = pairs.getValue();

					// The day key is bound as text, and the INTEGER affinity of iDay stores it as
					// a number, which is what the loads read with getInt.
					totalTrafficInsert.bindString(1, pairs.getKey().toString());
					totalTrafficInsert.bindLong(2, callVals.mobileRx);
					totalTrafficInsert.bindLong(3, callVals.mobileTx);
					totalTrafficInsert.bindLong(4, callVals.otherRx);
					totalTrafficInsert.bindLong(5, callVals.otherTx);
					totalTrafficInsert.bindLong(6, 1);
					totalTrafficInsert.execute();
				}
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				Logger.logException("RO.DataHelper", e);
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}

	/**
	 * Writes traces to the current database. The stored traces are deleted
	 * first.
	 * 
	 * @param aTrace
	 *            the traces to store.
	 * @return <code>true</code> if everything was stored correctly.
	 */
	public boolean saveTraces(Hashtable<Integer, UidTrace> aTrace)
	{
		// Returns true only when the whole transaction committed. Each UidTrace writes itself
		// through persist(this). An Android transaction belongs to its thread, so statements it
		// runs on this database from this thread join the transaction after the old trace rows are
		// deleted. Hashtable key order is unspecified, so traces are written in no fixed order.
		boolean bSucc = false;

		// Perform database stuff in one transaction, to speed things up
		try
		{
			database.beginTransaction();
			try
			{
				deleteTraceData(); // delete the stored trace data first

				if (aTrace != null)
				{
					Enumeration<Integer> enumEntry = aTrace.keys();
					while (enumEntry.hasMoreElements())
					{
						UidTrace actTrace = aTrace.get(enumEntry.nextElement());
						if (actTrace != null)
							actTrace.persist(this);
					}
				}

				database.setTransactionSuccessful();
				bSucc = true;
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				Logger.logException("RO.DataHelper", e);
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			bSucc = false;
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return bSucc;
	}

	/**
	 * Loads the traffic for the given place type
	 * 
	 * @param aMapDayTraffic
	 * @param aPlace
	 */
	public void loadPlaceTraffic(TreeMap<Integer, TrafficCounts> aMapDayTraffic, Place aPlace)
	{
		// Maps the place to its iType: SPENT_OUT 2, HOME 3, WORK 4, ROAMING 5. Any other place
		// returns without touching the map; otherwise rows are read exactly as in
		// loadTotalTraffic.
		Integer actDate = Integer.valueOf(0);
		String where = null;
		switch (aPlace)
		{
		case SPENT_OUT:
			where = "iType = 2";
			break;
		case HOME:
			where = "iType = 3";
			break;
		case WORK:
			where = "iType = 4";
			break;
		case ROAMING:
			where = "iType = 5";
			break;
		default:
			return;
		}

		Cursor cursor = null;
		try
		{

			cursor = queryTable(TABLE_TOTAL_TRAFFIC, null, where, null, null, null, null, null);
			if (cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						actDate = cursor.getInt(0);
						TrafficCounts actTraffic = new TrafficCounts();
						actTraffic.mobileRx = cursor.getLong(1);
						actTraffic.mobileTx = cursor.getLong(2);
						actTraffic.otherRx = cursor.getLong(3);
						actTraffic.otherTx = cursor.getLong(4);
						aMapDayTraffic.put(actDate, actTraffic);
					}
					while (cursor.moveToNext());
				}
			}

		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Writes traffic for a given location type information to the database.
	 * First the older entries are deleted
	 */

	public void savePlaceTraffic(TreeMap<Integer, TrafficCounts> aMapDayTraffic, Place aPlace)
	{
		if (aMapDayTraffic == null)
			return;

		// Uses the same iType mapping as loadPlaceTraffic and the shared totalTrafficInsert
		// statement. The initial 4 is overwritten by every case that continues. As in
		// saveTotalTraffic, only the rows of this one type are replaced, and a failed insert rolls
		// back the delete.
		int placeType = 4;
		String selection = null;
		switch (aPlace)
		{
		case SPENT_OUT:
			selection = "iType = 2";
			placeType = 2;
			break;
		case HOME:
			selection = "iType = 3";
			placeType = 3;
			break;
		case WORK:
			selection = "iType = 4";
			placeType = 4;
			break;
		case ROAMING:
			selection = "iType = 5";
			placeType = 5;
			break;
		default:
			return;
		}

		// use a transaction to speed up the updates
		try
		{
			database.beginTransaction();
			try
			{
				// delete the previous entries
				database.delete(TABLE_TOTAL_TRAFFIC, selection, null);

				// update with new values
				TrafficCounts callVals = null;

				final Set<Entry<Integer, TrafficCounts>> dayEntries = aMapDayTraffic.entrySet();
				final Iterator<Entry<Integer, TrafficCounts>> dayIter = dayEntries.iterator();
				while (dayIter.hasNext())
				{
					Entry<Integer, TrafficCounts> pairs = dayIter.next();
					callVals = pairs.getValue();
					totalTrafficInsert.bindString(1, pairs.getKey().toString());
					totalTrafficInsert.bindLong(2, callVals.mobileRx);
					totalTrafficInsert.bindLong(3, callVals.mobileTx);
					totalTrafficInsert.bindLong(4, callVals.otherRx);
					totalTrafficInsert.bindLong(5, callVals.otherTx);
					totalTrafficInsert.bindLong(6, placeType);
					totalTrafficInsert.execute();
				}
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				Logger.logException("RO.DataHelper", e);
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}

	/**
	 * Reads feedback ticket information from database.
	 */
	public void loadFeedback(List<FeedbackTicket> aTickets)
	{
		// Appends one ticket per row to the given list without clearing it. Columns are read in
		// table order: ts, ticket_id, lat, lon, type, comment, state, provider, providername.
		Cursor cursor = null;

		try
		{
			cursor = queryTable(TABLE_FEEDBACK, null, null, null, null, null, null, null);
			if (cursor.getCount() > 0)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						FeedbackTicket ticket = new FeedbackTicket();

						int col = 0;
						ticket.setTimestamp(cursor.getLong(col++));
						ticket.setTicketId(cursor.getString(col++));
						ticket.setLatitude(cursor.getDouble(col++));
						ticket.setLongitude(cursor.getDouble(col++));
						ticket.setType(cursor.getInt(col++));
						ticket.setComment(cursor.getString(col++));
						ticket.setState(cursor.getInt(col++));
						ticket.setProvider(cursor.getString(col++));
						ticket.setProviderName(cursor.getString(col++));
						aTickets.add(ticket);
					}
					while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Writes feedback ticket information to the database. Old entries are
	 * deleted first.
	 */
	public void saveFeedback(List<FeedbackTicket> aFeedback)
	{
		// Replaces the whole table. bindString rejects null, so a ticket with a null id, comment,
		// provider or provider name aborts the loop, as do two tickets with the same timestamp.
		// The rollback then keeps the previous tickets.
		if (aFeedback == null)
			return;

		// use a transaction to speed up the updates
		try
		{
			database.beginTransaction();
			try
			{
				// delete the previous entries
				database.delete(TABLE_FEEDBACK, null, null);

				// update with new values
				Iterator<FeedbackTicket> iTickets = aFeedback.iterator();
				while (iTickets.hasNext())
				{
					FeedbackTicket actTicket = iTickets.next();
					feedbackInsert.bindLong(1, actTicket.getTimestamp());
					feedbackInsert.bindString(2, actTicket.getTicketId());
					feedbackInsert.bindDouble(3, actTicket.getLatitude());
					feedbackInsert.bindDouble(4, actTicket.getLongitude());
					feedbackInsert.bindLong(5, actTicket.getType());
					feedbackInsert.bindString(6, actTicket.getComment());
					feedbackInsert.bindLong(7, actTicket.getState());
					feedbackInsert.bindString(8, actTicket.getProvider());
					feedbackInsert.bindString(9, actTicket.getProviderName());

					feedbackInsert.execute();
				}
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				Logger.logException("RO.DataHelper", e);
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}

	/// Connect test ---
	/**
	 * @param aConnectRecord
	 */
	public void insertConnectTest(ConnectTestRecord aConnectRecord)
	{
		try
		{
			// The cell is stored as its toString() text. Any failure, including a null cell or a
			// null operator, is counted and logged, and the record is not stored.
			connectTestInsert.bindLong(1, aConnectRecord.getTimestamp());
			connectTestInsert.bindString(2, aConnectRecord.getNetworkOperator());
			connectTestInsert.bindLong(3, aConnectRecord.getNetworkType());
			connectTestInsert.bindString(4, aConnectRecord.getCell().toString());
			connectTestInsert.bindLong(5, aConnectRecord.getLocation());
			connectTestInsert.bindLong(6, aConnectRecord.getSignal());
			connectTestInsert.bindLong(7, aConnectRecord.getDelay());
			connectTestInsert.bindLong(8, aConnectRecord.getResponseCode());
			connectTestInsert.bindLong(9, aConnectRecord.getErrorCode());

			connectTestInsert.executeInsert();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
	}

	public int countFailedConnectTests(long timestamp)
	{
		long ct = 0;

		try
		{
			// Counts tests after the timestamp that failed: a response code other than 200, 304
			// and -1, or any error code above 0. For example, (500, 0) and (-1, 3) count, while
			// (200, 0) and (-1, 0) do not. The statement is compiled for each call and closed
			// after the query, and 0 is returned on error.
			SQLiteStatement countStatement = database
					.compileStatement("select count(*) from "
							+ TABLE_CONNECT_TEST
							+ " where dtTs > ? AND ((iResponseCode != 200 AND iResponseCode != 304 AND iResponseCode != -1) OR iErrorCode > 0)");

			countStatement.bindLong(1, timestamp);
			ct = countStatement.simpleQueryForLong();

			countStatement.close();
		}
		catch (SQLiteDoneException e)
		{
			// The query returned no row.
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return (int) ct;
	}

	public int countConnectTests(long timestamp)
	{
		long ct = 0;

		try
		{
			// Counts all tests with a timestamp after the given one, using a statement compiled
			// per call. Returns 0 on error.
			SQLiteStatement countStatement = database.compileStatement("select count(*) from "
					+ TABLE_CONNECT_TEST + " where dtTs > ?");

			countStatement.bindLong(1, timestamp);
			ct = countStatement.simpleQueryForLong();

			countStatement.close();
		}
		catch (SQLiteDoneException e)
		{
			// The query returned no row.
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}

		return (int) ct;
	}

	public void deleteConnectTests()
	{
		deleteTable(TABLE_CONNECT_TEST);
	}

	public int deleteOldConnectTests(int keepNoDays)
	{
		int removed = -1;

		try
		{
			// Adds the default time zone's offset to the current time and rounds down to a
			// multiple of DateUtil.MILLIS_PER_DAY, giving the start of the local day on that
			// shifted scale. It then steps back keepNoDays days, and rows with dtTs below the
			// result are deleted. With keepNoDays 0, everything before the current local day's
			// start goes. Returns the count, or -1 on error.
			long systemTime = System.currentTimeMillis();
			systemTime += TimeZone.getDefault().getOffset(systemTime);
			systemTime = systemTime - (systemTime % DateUtil.MILLIS_PER_DAY);
			long minDate = systemTime - keepNoDays * DateUtil.MILLIS_PER_DAY;

			removed = 0;

			String selection = "dtTs < ? "; // last n days
			String param[] =
			{ String.valueOf(minDate) };
			removed += database.delete(TABLE_CONNECT_TEST, selection, param);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			removed = -1;
			Logger.logException("RO.DataHelper", e);
		}

		return removed;
	}

	// ---------------------------------------------------------------------
	// CDR Statistics

	/**
	 * Saves CDR records into the database. For each CDR record it is checked
	 * first if there is already an entry created for a specific time and day.
	 * If this is the case, then the value has to be overwritten. If no value is
	 * available, it is saved.
	 * 
	 * @param aCdrRecords
	 *            Array of CDR records.
	 */
	public void saveCdrRecords(CdrRecord[] aCdrRecords)
	{
		// Null or empty arrays are ignored, and records whose value is 0 or less are skipped. An
		// existing row therefore cannot be set to zero through this method.
		if ((aCdrRecords == null) || (aCdrRecords.length <= 0))
			return;

		for (CdrRecord actCdr : aCdrRecords)
		{
			if (actCdr.getValue() > 0)
			{
				saveCdr(actCdr);
			}
		}
	}

	/**
	 * Updates a CDR record.
	 * 
	 * @param aCdrRecord
	 * @return Number of rows updated.
	 */
	public int updateCdr(CdrRecord aCdrRecord)
	{
		// Sets iValue on the row with the same (dtTs, iType, iDir) key and returns the number of
		// changed rows, which the primary key limits to 0 or 1. There is no catch here, so
		// exceptions reach the caller.
		ContentValues values = new ContentValues(1);

		values.put("iValue", (long) aCdrRecord.getValue());

		int rows = database.update(TABLE_CDR, values, "dtTs = ? AND iType = ? AND iDir = ?", new String[]
		{ String.valueOf(aCdrRecord.getTimestamp()), String.valueOf(aCdrRecord.getType()), String.valueOf(aCdrRecord.getDirection()) });

		return rows;
	}

	/**
	 * Save CDR entry to database. If an entry for given date and time already
	 * exists, then it will be overwritten instead of saving a new value.
	 * 
	 * @param aCdrRecord
	 */
	public void saveCdr(CdrRecord aCdrRecord)
	{
		// Update and check if an entry exists in db
		int rows = updateCdr(aCdrRecord);

		// Insert new entry only in case there was no entry in db
		if (rows <= 0)
		{
			// The insert runs only when the update matched nothing, which gives upsert behaviour
			// on the table's primary key. Only the insert is guarded, so an exception from
			// updateCdr propagates out of saveCdr.
			ContentValues values = new ContentValues(4);

			values.put("dtTs", aCdrRecord.getTimestamp());
			values.put("iType", aCdrRecord.getType());
			values.put("iDir", aCdrRecord.getDirection());
			values.put("iValue", aCdrRecord.getValue());

			try
			{
				database.insert(TABLE_CDR, null, values);
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				Logger.logException("RO.DataHelper", e);
			}
		}
	}

	/**
	 * Load CDR values from database. The values will be summed up over each
	 * day. The result will be returned in an array with the following
	 * structure:
	 * <ul>
	 * <li>X-axis: Days in time frame.
	 * <li>Y-axis: X^0: Timestamps, X{1}: summed up CDR values.
	 * </ul>
	 * 
	 * @param aStartTime
	 *            Start time of time frame for which data should be loaded.
	 * @param aEndTime
	 *            End time of time frame for which data should be loaded.
	 * @param aTypes
	 *            List with CDR types.
	 * @param aDirections
	 *            List with possible directions.
	 * @return Summed up values over each day in time frame.
	 */
	public long[][] loadCdrSeries(long aStartTime, long aEndTime, int[] aTypes, int[] aDirections)
	{
		// Stays null only if an exception occurs before the bucket array is allocated. A later
		// exception returns the sums gathered so far.
		long[][] seriesValues = null;
		Cursor cursor = null;

		try
		{
			// Build query
			StringBuilder query = new StringBuilder("select dtTs, iValue from ").append(TABLE_CDR).append(
					" where dtTs >= ? AND dtTs < ?");

			// Build queries for directions and types filtering
			if (aDirections.length == 1)
				query.append(" AND iDir = ?");
			else
			{
				// Directions {0, 1} and types {3}, for example, produce "dtTs >= ? AND dtTs < ?
				// AND (iDir = ? OR iDir = ?) AND iType = ?".
				query.append(" AND (iDir = ?");
				for (int aCount = 1; aCount < aDirections.length; aCount++)
				{
					query.append(" OR iDir = ?");
				}
				query.append(")");
			}
			if (aTypes.length == 1)
				query.append(" AND iType = ?");
			else
			{
				query.append(" AND (iType = ?");
				for (int aCount = 1; aCount < aTypes.length; aCount++)
				{
					query.append(" OR iType = ?");
				}
				query.append(")");
			}
			String queryString = query.toString();

			// Create query parameters
			int aCount = 0;
			// Parameters follow the placeholder order: start, end, every direction, then every
			// type. For the example above they are start, end, "0", "1", "3".
			String queryParams[] = new String[2 + aDirections.length + aTypes.length];
			queryParams[aCount++] = Long.toString(aStartTime);
			queryParams[aCount++] = Long.toString(aEndTime);
			for (int anInt = 0; anInt < aDirections.length; anInt++)
				queryParams[aCount++] = Integer.toString(aDirections[anInt]);
			for (int anInt = 0; anInt < aTypes.length; anInt++)
				queryParams[aCount++] = Integer.toString(aTypes[anInt]);

			// Calculate how many days there will be in the result:
			int xAxisCount = 0;
			// Counts one bucket per calendar day step from aStartTime while still before aEndTime,
			// so spans of exactly 3 days and of 2.5 days both give 3 buckets. Calendar.add keeps
			// the local time of day across daylight-saving changes, so a bucket can be longer or
			// shorter than 24 hours. If aStartTime is not before aEndTime, no bucket is made and
			// an empty array is returned.
			Calendar aCalendar = new GregorianCalendar();
			aCalendar.setTimeInMillis(aStartTime);
			while (aCalendar.getTimeInMillis() < aEndTime)
			{
				aCalendar.add(Calendar.DAY_OF_YEAR, 1);
				xAxisCount++;
			}

			// Check count of axis to be able fill data
			if (xAxisCount >= 0)
			{
				// Each row holds a bucket start and a sum; the starts come from the same calendar
				// walk as the count.
				seriesValues = new long[xAxisCount][2];

				// Fill first axis with time stamps
				aCalendar.setTimeInMillis(aStartTime);
				for (int anInt = 0; anInt < xAxisCount; anInt++)
				{
					seriesValues[anInt][0] = aCalendar.getTimeInMillis();
					aCalendar.add(Calendar.DAY_OF_YEAR, 1);
				}

				// Load CDR data
				cursor = database.rawQuery(queryString, queryParams);
				// Each value is added to the bucket whose start it has reached and whose
				// successor's start it has not, found by a linear scan, so the cost is rows times
				// buckets. With bucket starts 0, 86,400,000 and 172,800,000, a value at 90,000,000
				// lands in index 1.
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
				{
					do
					{
						// Get values from cursor
						long valueTime = cursor.getLong(0);
						long valueCdr = cursor.getLong(1);

						// Find the first matching day between start time
						// and end time
						for (int anInt = 0; anInt < xAxisCount; anInt++)
						{
							// Check if date is last and if it is, check if time
							// fits
							if (anInt == (xAxisCount - 1) && valueTime >= seriesValues[anInt][0])
							{
								seriesValues[anInt][1] += valueCdr;
								break;
							}

							// Check if it is not the last day, and check if
							// time fits
							else if (valueTime >= seriesValues[anInt][0] && valueTime < seriesValues[anInt + 1][0])
							{
								// A timestamp equal to the next day's start is left to the next
								// day. The last bucket takes everything from its start onward; the
								// query already excludes values >= aEndTime.
								seriesValues[anInt][1] += valueCdr;
								break;
							}
						}
					}
					while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return seriesValues;
	}

	/**
	 * Method to sum up CDR values with given parameters in given time frame.
	 * 
	 * @param aStartTime
	 *            Start time frame for which data should be summed up.
	 * @param aEndTime
	 *            End time frame for which data should be summed up.
	 * @param aTypes
	 *            Types of CDR values to be taken into account.
	 * @param aDirection
	 *            Direction to be filtered.
	 * @return Summed up values.
	 */
	public int sumCdrValues(long aStartTime, long aEndTime, int[] aTypes, int aDirection)
	{
		// Types {3, 14}, for example, build "( iType = ? OR iType = ?)", with the types bound to
		// positions 4 and 5 after start, end and direction. The sum is cast to int, and 0 is
		// returned on error. aTypes needs at least one entry, since aTypes[0] is always bound.
		int aValue = 0;
		SQLiteStatement aStatement = null;

		try
		{
			// Build query
			String query = "select sum(iValue) from " + TABLE_CDR
					+ " where dtTs >= ? AND dtTs < ? AND iDir = ? AND ( iType = ?";

			// Build query with given list of types
			if (aTypes.length > 1)
				for (int aCount = 1; aCount < aTypes.length; aCount++)
				{
					query = query + " OR iType = ?";
				}
			query = query + ")";

			// Load data from DB
			aStatement = database.compileStatement(query);
			aStatement.bindLong(1, aStartTime);
			aStatement.bindLong(2, aEndTime);
			aStatement.bindLong(3, aDirection);
			aStatement.bindLong(4, aTypes[0]);

			// Bind types
			if (aTypes.length > 1)
				for (int anInt = 1; anInt < aTypes.length; anInt++)
					aStatement.bindLong(anInt + 4, aTypes[anInt]);

			aValue = (int) aStatement.simpleQueryForLong();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (aStatement != null)
				aStatement.close();
		}

		return aValue;
	}

	/**
	 * Returns the maximum timestamp for a CDR entry of any of the given types
	 * with a timestamp larger than the given timestamp.
	 * 
	 * @param aTimestamp
	 * @param aMobileTypeCDRs
	 * @return Timestamp of the last CDR record.
	 */
	public long maxCdrTime(long aTimestamp, int[] aMobileTypeCDRs)
	{
		// Joins the types into an IN list, so {3, 4, 14} becomes "3,4,14" once setLength cuts the
		// trailing comma. The values are ints written into the SQL text; only the timestamp is
		// bound. Returns 0 on error.
		long max = 0;
		StringBuilder types = new StringBuilder();
		for (int aType : aMobileTypeCDRs)
		{
			types.append(aType).append(",");
		}
		int len = types.length();
		if (len > 1)
		{
			types.setLength(len - 1);
		}
		String qry = types.toString();

		SQLiteStatement statement = null;

		try
		{
			// the type list consists of integers only
			statement = database.compileStatement("select max(dtTs) from " + TABLE_CDR
					+ " where dtTs > ? AND  iType IN (" + qry + ")");

			statement.bindLong(1, aTimestamp);
			max = statement.simpleQueryForLong();
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (statement != null)
				statement.close();
		}

		return max;
	}

	/**
	 * Deletes CDR stamps which are older than n days.
	 * 
	 * @param keepNoDays
	 *            Amount of days which CDR records should be kept
	 * @return Amount of removed entries.
	 */
	public int deleteOldCdrs(int keepNoDays)
	{
		int removed = -1;

		try
		{
			// Uses the same local-day cutoff as deleteOldConnectTests and deletes CDR rows whose
			// dtTs falls below it. Returns the count, or -1 on error.
			long systemTime = System.currentTimeMillis();
			systemTime += TimeZone.getDefault().getOffset(systemTime);
			systemTime = systemTime - (systemTime % DateUtil.MILLIS_PER_DAY);
			long minDate = systemTime - keepNoDays * DateUtil.MILLIS_PER_DAY;

			removed = 0;

			String selection = "dtTs < ? "; // time
			String param[] =
			{ String.valueOf(minDate) };
			removed += database.delete(TABLE_CDR, selection, param);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			removed = -1;
			Logger.logException("RO.DataHelper", e);
		}

		return removed;
	}

	// ---------------------------------------------------------------------
	// Scheduled Tasks

	/**
	 * Load scheduled tasks from DB forming an array
	 * 
	 * @param aStartDate
	 *            Start time from which the tasks should returned
	 * @param aEndDate
	 *            End time to which the tasks should returned
	 * @return Array of scheduled task entries.
	 */
	public ScheduledEvent[] loadSchedTasks(long aStartDate, long aEndDate)
	{
		Cursor cursor = null;
		ScheduledEvent aSchedTasks[] = new ScheduledEvent[0];

		try
		{
			// Selects tasks whose span overlaps [aStartDate, aEndDate). For 100 and 200, a task
			// from 50 to 100 is included because dtEnd >= 100, while one from 200 to 300 is not,
			// because dtStart < 200 fails.
			String qry = "SELECT * FROM " + TABLE_SCHED_TASKS + " WHERE dtEnd >= " + aStartDate
					+ " AND dtStart < " + aEndDate;

			// Execute query
			cursor = database.rawQuery(qry, null);

			int count = cursor.getCount();
			if ((count > 0) && (cursor.moveToFirst()))
			{
				aSchedTasks = new ScheduledEvent[count];

				int tasksPos = 0;
				do
				{
					// Reverses saveSchedTask. Column 6 (sData) is Base64-decoded, deciphered in
					// place by ByteCipher with the same long constant, and parsed as JSON, and
					// column 7 supplies iState. Both directions use the platform default charset.
					// A row that fails to decode or parse ends the loop through the catch, leaving
					// its slot and all later ones null.
					byte[] decoded = Base64.decode((cursor.getString(6)).getBytes(), Base64.NO_WRAP);
					ByteCipher.decrypt(decoded, 0, decoded.length, -8526607216885045059L);
					String plain = new String(decoded);

					JSONObject schedTaskJSON = new JSONObject(plain);

					ScheduledEvent event = new ScheduledEvent(schedTaskJSON);
					event.setState(cursor.getInt(7));
					aSchedTasks[tasksPos++] = event;
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return aSchedTasks;
	}

	/**
	 * Save a task to the data base.
	 */
	public void saveSchedTask(String type, String name, String identifier, long dtStart, long dtEnd, String data)
	{
		// Stores the task with state 0.
		saveSchedTask(type, name, identifier, dtStart, dtEnd, data, 0);
	}

	/**
	 * Inserts or updates task to database
	 * 
	 * @param aType
	 *            Type of the task
	 * @param aName
	 *            Name of the task correspondent to the type
	 * @param aIdentifier
	 *            Unique identifier to identify the task
	 * @param aDtStart
	 *            timestamp of task start time
	 * @param aDtEnd
	 *            timestamp of task end time
	 * @param aData
	 *            json task data
	 * @param state
	 *            state of the task
	 */
	public void saveSchedTask(String aType, String aName, String aIdentifier, long aDtStart, long aDtEnd,
			String aData, int state)
	{
		// Tries an update of rows with the same sIdentifier first and inserts only when none
		// changed, so the identifier acts as the task key without a unique constraint; several
		// rows sharing it are all updated. The data bytes are enciphered with ByteCipher and
		// Base64-encoded without line breaks. This is the exact inverse of loadSchedTasks, with
		// the same key constant, and stored tasks decode only while both stay matched.
		int rows = 0;

		// Save all values in the content values for later insertion or update
		ContentValues contentValues = new ContentValues(7);

		contentValues.put("sType", aType);
		contentValues.put("sName", aName);
		contentValues.put("sIdentifier", aIdentifier);
		contentValues.put("dtStart", aDtStart);
		contentValues.put("dtEnd", aDtEnd);
		byte[] bytez = aData.getBytes();
		ByteCipher.encrypt(bytez, 0, bytez.length, -8526607216885045059L);
		bytez = Base64.encode(bytez, Base64.NO_WRAP);
		contentValues.put("sData", new String(bytez));
		contentValues.put("iState", state);

		try
		{
			rows = updateSchedTask(aIdentifier, contentValues);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}

		if (rows <= 0)
		{
			try
			{
				database.insert(TABLE_SCHED_TASKS, null, contentValues);
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
			}
		}
	}

	/**
	 * Update a scheduled task with the given values
	 * 
	 * @param aIdentifier
	 * @param aValues
	 * @return rows
	 */
	public int updateSchedTask(String aIdentifier, ContentValues aValues)
	{
		// Returns the number of rows whose sIdentifier matched. There is no catch here;
		// saveSchedTask catches for its own call.
		int rows = database.update(TABLE_SCHED_TASKS, aValues, "sIdentifier = ?", new String[]
		{ aIdentifier });
		return rows;
	}

	public int deleteSchedTasksBefore(long dtEnd)
	{
		// Deletes tasks that ended before dtEnd and returns their count, or 0 if the delete
		// throws.
		int removed = 0;

		try
		{
			removed += database.delete(TABLE_SCHED_TASKS, "dtEnd < ? ", new String[]
			{ String.valueOf(dtEnd) });
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}

		return removed;
	}

	/**
	 * Delete scheduled tasks matching all non-default parameters
	 * 
	 * @param type
	 * @param name
	 * @param identifier
	 * @param dtStart
	 * @param dtEnd
	 * @param state
	 *            -1 to ignore the state
	 * @return number of deleted rows
	 */
	public int deleteSchedTasks(String type, String name, String identifier, long dtStart, long dtEnd, int state)
	{
		// Empty strings, non-positive times and state -1 mean no filter on that column. Null
		// strings throw at length(). dtStart selects tasks starting after it and dtEnd selects
		// tasks ending before it. Type "a" with state 2, for example, gives "sType = ? AND iState
		// = ?" with values "a" and "2".
		int removed = 0;
		List<String[]> delParams = new ArrayList<String[]>();
		String[] keyValPair = new String[2];

		if (type.length() > 0)
		{
			keyValPair[0] = "sType = ?";
			keyValPair[1] = type;
			// keyValPair is reused for every filter, so each one is stored as a clone. Without the
			// clone every list entry would be the same array, holding only the last filter.
			delParams.add(keyValPair.clone());
		}
		if (name.length() > 0)
		{
			keyValPair[0] = "sName = ?";
			keyValPair[1] = name;
			delParams.add(keyValPair.clone());
		}
		if (identifier.length() > 0)
		{
			keyValPair[0] = "sIdentifier = ?";
			keyValPair[1] = identifier;
			delParams.add(keyValPair.clone());
		}
		if (dtStart > 0)
		{
			keyValPair[0] = "dtStart > ?";
			keyValPair[1] = String.valueOf(dtStart);
			delParams.add(keyValPair.clone());
		}
		if (dtEnd > 0)
		{
			keyValPair[0] = "dtEnd < ?";
			keyValPair[1] = String.valueOf(dtEnd);
			delParams.add(keyValPair.clone());
		}
		if (state != -1)
		{
			keyValPair[0] = "iState = ?";
			keyValPair[1] = String.valueOf(state);
			delParams.add(keyValPair.clone());
		}

		int len = delParams.size();
		String[] vals = new String[len];
		// With no filter set, the selection stays empty. SQLiteDatabase.delete adds no WHERE
		// clause for an empty selection, so every task is deleted.
		String selection = "";
		for (int i = 0; i < len; i++)
		{
			keyValPair = delParams.get(i);
			if (i == 0)
				selection = keyValPair[0];
			else
				selection += " AND " + keyValPair[0];
			vals[i] = keyValPair[1];
		}
		try
		{
			removed = database.delete(TABLE_SCHED_TASKS, selection, vals);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}

		return removed;
	}

	// ---------------------------------------------------------------------
	// save SignalStrength traces

	public void saveSignalEntries(List<SignalEntry> list)
	{

		// Each entry has its own try, so one failing insert, such as a duplicate (date, id,
		// dBm_value) key, is counted and skipped while the rest are still committed. Column id
		// receives the connection type. A null list throws in the outer try, and the transaction
		// ends without success.
		try
		{
			// Perform database stuff in one transaction, to speed things up
			database.beginTransaction();
			try
			{
				Logger.verbose("RO.DataHelper", "Started store SignalStrengthTrace to db");
				for (SignalEntry sste : list)
				{
					try
					{
						signalStrengthInsert.bindLong(1, sste.getTimestamp()); // time
						signalStrengthInsert.bindLong(2, sste.getConnectionType()); // connectionType
						signalStrengthInsert.bindLong(3, sste.getSignalStrength()); // signalStrength
						signalStrengthInsert.bindLong(4, sste.getCount()); // count

						signalStrengthInsert.executeInsert();

						Logger.verbose("RO.DataHelper", "insert SignalEntity: " + sste.toString());
					}
					catch (Exception e)
					{
						Logger.logException("RO.DataHelper", e);
						CoreMediator.countException(e);
					}
				}

				database.setTransactionSuccessful();
				Logger.verbose("RO.DataHelper", "Finished SignalStrengthTrace to db");
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				Logger.logException("RO.DataHelper", e);
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}

	}

	/**
	 * Load Signal Strength Traces, stored in database
	 * 
	 * @param signalStrengthStats
	 *            - hash map holding the aggregated traces
	 * @param thresholdTime
	 *            - the timestamp from which to load data
	 */
	public void loadSignalStats(HashMap<String, SignalLevelExposure> signalStrengthStats, long thresholdTime)
	{
		Cursor cursor = null;
		try
		{
			// Reads rows from thresholdTime on, parsing each column from its text form. Samples
			// are merged into one SignalLevelExposure per label: type 1 "mobile GSM", 2 "mobile
			// LTE", 3 "wifi GSM", 4 "wifi LTE", anything else "off". Existing entries are
			// extended, not replaced, so loading twice into the same map counts the rows twice.
			cursor = queryTable(TABLE_SIGNAL_STRENGTH, null, "date >= ?", new String[]
			{ String.valueOf(thresholdTime) }, null, null, null, null);
			if (cursor.moveToFirst())
			{
				do
				{
					SignalEntry sstEntry = new SignalEntry(Long.parseLong(cursor.getString(0)),
							Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(2)),
							Integer.parseInt(cursor.getString(3)));

					Logger.verbose("RO.DataHelper", "load SignalEntity:   " + sstEntry.toString());

					String connectionType = "off";
					if (sstEntry.getConnectionType() == 1)
						connectionType = "mobile GSM";
					else
						if (sstEntry.getConnectionType() == 2)
							connectionType = "mobile LTE";
						else
							if (sstEntry.getConnectionType() == 3)
								connectionType = "wifi GSM";
							else
								if (sstEntry.getConnectionType() == 4)
									connectionType = "wifi LTE";

					SignalLevelExposure strengthExp = signalStrengthStats.get(connectionType);
					if (strengthExp == null)
					{
						strengthExp = new SignalLevelExposure();
						strengthExp.addSample(sstEntry.getSignalStrength(), sstEntry.getCount(), 0L/* time not necessary */);
						signalStrengthStats.put(connectionType, strengthExp);
					}
					else
					{
						strengthExp.addSample(sstEntry.getSignalStrength(), sstEntry.getCount(), 0L/* time not necessary */);
					}

				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

	}

	public void deleteSignalStrengthBefore(long dtEnd)
	{
		Logger.verbose("RO.DataHelper", "Hello from deleteSST");
		// Deletes rows dated before dtEnd. There is no catch here, so a failure reaches the
		// caller.
		database.delete(TABLE_SIGNAL_STRENGTH, "date < ?", new String[]
		{ String.valueOf(dtEnd) });
	}

	private void deleteTable(String table)
	{
		// Does nothing when no database is held, when it is read-only or when the table is null.
		// Any exception from the delete is counted and logged.
		if ((database == null) || (database.isReadOnly()))
			return;
		if (table == null)
			return;

		try
		{
			database.delete(table, null, null);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e, "delete table " + table);
		}
	}

	public void deleteDisabledTables()
	{
		// With no config, every user table is cleared through deleteAllUserData. Otherwise each
		// reset flag clears its group. The trace flag covers all five trace and traffic tables,
		// and either the SMS flag or the call flag clears the whole CDR table, both kinds.
		// TxMessages belongs to no group.
		CoreConfig config = monitorSettings;
		if (config == null)
		{
			deleteAllUserData();
			return;
		}

		try
		{
			if (config.isResetAppTraces())
			{
				deleteTable(TABLE_TRACE);
				deleteTable(TABLE_TRACE_ENTRIES);
				deleteTable(TABLE_TRACE_AGGREGATIONS);
				deleteTable(TABLE_TOTAL_TRAFFIC);
				deleteTable(TABLE_TRACE_APPS);
			}

			if (config.isResetSmsData() || config.isResetCallData())
			{
				deleteTable(TABLE_CDR);
			}

			if (config.isResetQosTrace())
			{
				deleteTable(TABLE_QOS);
			}

			if (config.isResetConnectionSetup())
			{
				deleteTable(TABLE_CONNECT_TEST);
			}

			if (config.isResetSpeedTestHistory())
			{
				deleteTable(TABLE_SPEEDTEST);
			}
			
			if(config.isResetScheduledTasks())
			{
				deleteTable(TABLE_SCHED_TASKS);
			}

			if (config.isResetFeedbackTickets())
			{
				deleteTable(TABLE_FEEDBACK);
			}

			if (config.isResetFaceTime())
			{
				deleteTable(TABLE_FACETIME);
			}

			if (config.isResetSignalStrength())
			{
				deleteTable(TABLE_SIGNAL_STRENGTH);
			}
		}
		catch (Exception e)
		{
			Logger.logException("RO.DataHelper", e);
			CoreMediator.countException(e);
		}

	}

	/**
	 * Deletes all user data from the database.
	 */
	public void deleteAllUserData()
	{
		try
		{
			// Clears 11 of the 14 tables, keeping TxMessages, SchedTasks and FeedbackTickets.
			// deleteTable catches its own exceptions, so each later call still runs when an
			// earlier one failed.
			Logger.debug("RO.DataHelper", "Delete all user data.");

			deleteTable(TABLE_TRACE);
			deleteTable(TABLE_TRACE_ENTRIES);
			deleteTable(TABLE_TRACE_AGGREGATIONS);
			deleteTable(TABLE_TOTAL_TRAFFIC);
			deleteTable(TABLE_TRACE_APPS);
			deleteTable(TABLE_CONNECT_TEST);
			deleteTable(TABLE_QOS);
			deleteTable(TABLE_CDR);
			deleteTable(TABLE_SPEEDTEST);

			deleteTable(TABLE_SIGNAL_STRENGTH);
			deleteTable(TABLE_FACETIME);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e, "deleteAllUserData");
		}
	}

	public void saveFaceTime(final SparseArray<AppUsageTrace> usage)
	{

		try
		{
			// Perform database stuff in one transaction, to speed things up
			database.beginTransaction();
			try
			{
				// Replaces the whole FT table with one row per app and usage slot. The slot key
				// goes to date, sessions to starts, seconds to duration, the process name to name
				// and the SparseArray key to uid. A failing slot insert is counted and skipped,
				// such as a second uid with the same process name and slot, since the key is date
				// and name. A null usage array throws after the delete, and the rollback keeps the
				// old rows.
				database.delete(TABLE_FACETIME, null, null);

				Logger.verbose("RO.DataHelper", "Started store Facetime to db");
				for (int appUsageIndex = 0; appUsageIndex < usage.size(); appUsageIndex++)
				{
					AppUsageTrace sUT = usage.valueAt(appUsageIndex);
					Integer uid = usage.keyAt(appUsageIndex);
					SparseArray<UsageSlot> slots = sUT.getSlots();
					for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++)
					{
						try
						{
							UsageSlot sUTS = slots.valueAt(slotIndex);
							Integer start = slots.keyAt(slotIndex);

							Logger.verbose("RO.DataHelper", "insert Facetime entry: " + sUT.getProcessName()
									+ "|" + start + "|" + sUTS.sessions + "|" + sUTS.seconds + "|" + uid);

							faceTimeInsert.bindLong(1, start); // date
							faceTimeInsert.bindLong(2, sUTS.sessions); // starts
							faceTimeInsert.bindLong(3, sUTS.seconds); // duration
							faceTimeInsert.bindString(4, sUT.getProcessName()); // name
							faceTimeInsert.bindLong(5, uid); // uid
							faceTimeInsert.executeInsert();
						}
						catch (Exception e)
						{
							Logger.logException("RO.DataHelper", e);
							CoreMediator.countException(e);
						}
					}
				}
				database.setTransactionSuccessful();
				Logger.verbose("RO.DataHelper", "Finished SignalStrengthTrace to db");
			}
			catch (Exception e)
			{
				CoreMediator.countException(e);
				Logger.logException("RO.DataHelper", e);
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}

	public SparseArray<AppUsageTrace> loadFaceTime()
	{
		Cursor cursor = null;
		// Rebuilds the per-uid map. The first row for a uid creates its AppUsageTrace with that
		// row's name, and later rows only add slots. putSlot takes start, duration and then
		// visits, which differs from the column order starts, duration. On error the map built so
		// far is returned.
		SparseArray<AppUsageTrace> facetime = new SparseArray<AppUsageTrace>();
		try
		{
			cursor = queryTable(TABLE_FACETIME, null, null, null, null, null, null, null);
			if (cursor.moveToFirst())
			{
				do
				{
					int start = (int) cursor.getLong(0);
					int visits = (int) cursor.getLong(1);
					int duration = (int) cursor.getLong(2);
					String name = cursor.getString(3);
					int uid = (int) cursor.getLong(4);

					AppUsageTrace appTrace = facetime.get(uid);

					if (appTrace == null)
					{
						appTrace = new AppUsageTrace(name);
						facetime.put(uid, appTrace);

					}
					appTrace.putSlot(start, duration, visits);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			Logger.logException("RO.DataHelper", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return facetime;
	}
}
