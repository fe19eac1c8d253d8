/*
 * Manages the app's SQLite database: it creates tables for Bluetooth devices, temperature
 * readings, validated readings and family members, and offers helpers that run statements and read
 * rows back as maps from column name to string. One helper instance and one open database handle
 * are kept in static fields, so getHelper must run before any method touches `database`, since
 * every helper goes through that field. onCreate and onUpgrade also assign the field, because they
 * run inside getWritableDatabase before open() stores the handle. The row readers turn SQL NULL
 * into an empty string, and many of them catch their own errors and return empty results, false or
 * -1.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据访问类
 *
 */
public class SqliteDataHelper extends SQLiteOpenHelper {
	/**
	 * File name passed to SQLiteOpenHelper; the framework stores the database under the app's
	 * database directory with this name.
	 */
	private static final String DATABASE_NAME = "scan.db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which drops and
	 * recreates tables.
	 */
	public static final int DATABASE_VERSION = 3;
	/**
	 * Singleton shared by all callers; set once by getHelper and never cleared.
	 */
	private static SqliteDataHelper instance;
	/**
	 * The one handle every helper uses; open, onCreate, onUpgrade and BatchOperation assign it.
	 */
	private static SQLiteDatabase database;
	/**
	 * Written only by DeleteDB(String, Object[]) on failure; it holds the last error message with
	 * the SQL text appended.
	 */
	private static String ErrorMsg = "";
	private static Context myContext;
	
	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public SqliteDataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * 获取数据访问类的唯一实例中
	 * 
	 * @param context上下文
	 * @return数据访问类实例
	 */
	public static SqliteDataHelper getHelper(Context context) {
		// Only the first call builds the helper and opens the database; later calls ignore their
		// context and return the same instance.
		if (instance == null) {
			instance = new SqliteDataHelper(context);
			open();
		}
		return instance;
	}

	/**
	 * Stops open() from fetching the handle again; closedb resets it so the next open() fetches a
	 * fresh handle.
	 */
	private static boolean ifopen = false;

	/**
	 * 打开数据库
	 */
	public static void open() {
		if (ifopen)
			return;
		// getWritableDatabase may run onCreate or onUpgrade first; those also set `database` to
		// the same handle.
		database = instance.getWritableDatabase();
		if (database != null)
			ifopen = true;

	}

	/**
	 * 关闭数据库
	 */
	public static void closedb() {
		if (!ifopen)
			return;
		ifopen = false;
		// After this, UpdateDb(String, Object[]) and BatchOperation fetch the handle again
		// themselves, while the other helpers rely on the caller to call open() again.
		database.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// initDatabase goes through the static field, which open() has not assigned yet at this
		// point.
		database = db;
		initDatabase();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		database = db;
		// A downgrade or the same version leaves the schema untouched.
		if (newVer <= oldVer) {
			return;
		}
		// Drop and recreate commit together; if anything throws before setTransactionSuccessful,
		// endTransaction rolls both back and the error is swallowed.
		database.beginTransaction();
		try {
			// dropTables leaves the family table alone, so member rows survive an upgrade, and "if
			// not exists" keeps family as it was.
			dropTables();
			initDatabase();
			database.setTransactionSuccessful();
		} catch (Throwable e) {
		} finally {

			database.endTransaction();
		}
	}

	/**
	 * 初始化数据库
	 * 
	 * @return 异常消息
	 */
	public String initDatabase() {
		// Each table is created in its own try, so one failure does not skip the rest; an empty
		// result means every statement succeeded.
		String errorInfo = "";
		String sql = "";
		try {
			// "if not exists" lets cleanDataBase run this before each cleanup without failing on
			// tables that already exist.
			sql = "Create table if not exists bluetoothDevices ("
					+ "devId nvarchar(11),"
					+ "deviceName nvarchar(15),"
					+ "deviceMac nvarchar(20),"
					+ "serviceUUID nvarchar(40),"
					+ "notifyUUID nvarchar(40),"
					+ "writeUUID nvarchar(40),"
					+ "isChecked nvarchar(2),"
					+ "isCanAutoReconnect nvarchar(2),"
		            + "bindFamId nvarchar(11))";
			execSQL(sql);
		} catch (Exception e) {
			errorInfo += "创建设备表出错:" + e.getMessage() + "\r\n";
		}
		try {
			sql = "Create table if not exists temperature ("
					+ "famId nvarchar(11),"
					+ "devId nvarchar(11),"
					+ "detectionTime datetime,"
					+ "temperatureValue float(5))";
			execSQL(sql);
		} catch (Exception e) {
			errorInfo += "创建温度信息表出错:" + e.getMessage() + "\r\n";
		}
		
		/*
		 * 初始化有效温度信息表
		 * @tempId         唯一标识
		 * @famId          成员ID
		 * @detectionTime  检测时间
		 * @temperatureValue 体温
		 * @isUpload 是否已上传
		 * @tempCreateTime  温度创建时间
		 * @tempUpdateTime 温度更新时间
		 */
		try {
			sql = "Create table if not exists validityTemperature ("
					+ "tempId nvarchar(11),"
					+ "famId nvarchar(11),"
					+ "detectionTime datetime,"
					+ "temperatureValue float(5),"
					+ "isUpload nvarchar(2),"
					+ "tempCreateTime datetime,"
					+ "tempUpdateTime datetime)";
			execSQL(sql);
		} catch (Exception e) {
			errorInfo += "创建温度信息表出错:" + e.getMessage() + "\r\n";
		}
		/******************** 初始化成员信息表 *********************/
		try 
		{ 	 
			// 成员信息表 存储数据 成员信息内容
			sql = "Create table if not exists family ("
					+ 	"userId nvarchar(10),"
					+   "famId nvarchar(11),"
					+   "famName nvarchar(10),"
					+   "famSex nvarchar(6),"
					+   "famBirthday datetime,"
					+   "famIcon nvarchar(30),"
					+   "famHeight nvarchar(4),"
					+   "famWeight nvarchar(6),"
					+   "famBloodType nvarchar(2),"
					+   "famIsCheck nvarchar(2),"
					+   "famCreateTime datetime)";
			execSQL(sql);
		} 
		catch (Exception e) 
		{
			errorInfo += "创建成员信息表出错:" + e.getMessage() + "\r\n";
		}
		// Logs only when at least one table failed.
		if (errorInfo.isEmpty() == false)
			Log.e("main", "initDatabase: 初始化表格出错----" + errorInfo);
		return errorInfo;
	}

	/**
	 * 清空数据库
	 * 
	 * @param isRemoveDevice是否删除设备
	 * @return true-执行成功，false-执行过程发生异常
	 */
	public boolean cleanDataBase(boolean isRemoveDevice) {
		// Makes sure every table exists so the deletes below do not fail on a missing table.
		initDatabase();
		try { 
			// With false, devices and family members are kept and only the two reading tables are
			// emptied.
			if (isRemoveDevice) {
				this.execSQL("delete from bluetoothDevices");
				this.execSQL("delete from family"); // 删除成员表
			}
			this.execSQL("delete from temperature");// 删除温度表
			this.execSQL("delete from validityTemperature");// 删除生效的温度表
		} catch (Exception ex) {
			Log.e("main", "cleanDataBase: 删除数据表出错");
			return false;
		}
		return true;
	}

	public void dropTables() {
		// The first failing drop skips the remaining drops; the error is only logged.
		try {

			this.execSQL("drop table if exists temperature");
			this.execSQL("drop table if exists validityTemperature"); 
			this.execSQL("drop table if exists bluetoothDevices");
			Log.i("main", "dropTables: 删除重新创建表");
		} catch (Exception ex) {
			Log.e("main", "dropTables:删除数据表出错===" + ex.getMessage());
		}
	}

	/**
	 * 执行一组sql语句
	 * 
	 * @param sql
	 *            sql语句
	 * @param arrArgs
	 *            sql参数
	 * @return true-执行成功，false-执行过程发生异常
	 */
	public static boolean DeleteDB(String sql, Object[] arrArgs) {
		// Runs any statement with bound arguments, not only deletes; on failure it fills ErrorMsg
		// instead of throwing.
		try {
			database.execSQL(sql, arrArgs);
			return true;
		} catch (Exception ex) {
			ErrorMsg = "数据库错误：" + ex.getMessage() + sql;
			return false;
		}
	}

	/**
	 * 批量执行sql语句
	 * @param sql  sql语句
	 * @throws Exception
	 */
	public void BatchOperation(List<String> sql) throws Exception {
		// Fetches the handle again, so this works even after closedb.
		database = instance.getWritableDatabase();
		// Either all statements commit or none do; on error endTransaction rolls back after the
		// exception is rethrown.
		database.beginTransaction();
		try {
			for (String statement : sql) {
				execSQL(statement);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
            throw e;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * 执行一组sql语句
	 * 
	 * @param tableName
	 *            表名
	 * @param whereClause
	 *            where条件
	 * @param whereArgs
	 *            sql参数
	 * @return 删除的行数，-1 执行过程中发生异常
	 */
	public static int DeleteDB(String tableName, String whereClause,
			String[] whereArgs) {
		// -1 tells a failure apart from a delete that matched zero rows.
		int count = -1;
		try {
			count = database.delete(tableName, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 执行一组sql语句
	 * 
	 * @param sql
	 *            sql语句
	 * @throws Exception
	 */
	public void execSQL(String sql) throws Exception {
		try {
			database.execSQL(sql);
		} catch (SQLException ex) {
			// Both branches rethrow a plain Exception whose message is the cause text followed
			// directly by the SQL, with no separator.
			throw new Exception(ex.getMessage() + sql);
		} catch (Exception ex) {
			throw new Exception(ex.getMessage() + sql);
		}
	}

	/**
	 * 执行一组sql语句
	 * 
	 * @param sql
	 *            sql语句
	 * @param Prm
	 *            sql参数
	 * @throws Exception
	 */
	public void execSQL(String sql, String[] Prm) throws Exception {
		try {
			// Only SQLException is wrapped here; other exceptions propagate unchanged.
			database.execSQL(sql, Prm);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + Prm);
		}
	}

	/**
	 * 执行一条sql语句，返回一个字符串
	 * 
	 * @param sql
	 *            sql语句
	 * @return 执行结果
	 * @throws Exception
	 */
	public String execSQLString(String sql) throws Exception {
		String rVal = "";
		// rawQuery runs outside the try, so a statement that fails to compile propagates as the
		// original exception, not wrapped with the SQL.
		Cursor cur = database.rawQuery(sql, null);

		try {
			// Result is the first column of the first row; no rows, no columns or NULL all give
			// "".
			if (cur != null)
				if ((cur.getCount() > 0) && cur.getColumnCount() > 0) {
					cur.moveToFirst();
					rVal = cur.getString(0);
					if (rVal == null)
						rVal = "";
				}
		} catch (SQLException ex) {

			throw new Exception(ex.getMessage() + sql);
		} finally {
			if (cur != null)
				cur.close();
			cur = null;
		}
		return rVal;
	}

	/**
	 * 执行一条sql语句，返回一个数值
	 * 
	 * @param sql
	 *            sql语句
	 * @return 执行结果
	 * @throws Exception
	 */
	public int execSQLInt(String sql) throws Exception {
		// Returns the first column of the first row, or 0 if there are no rows; an SQLException
		// while reading is ignored and also gives 0.
		Cursor cur = database.rawQuery(sql, null);
		int rVal = 0;
		try {
			if ((cur.getCount() > 0) && cur.getColumnCount() > 0) {
				cur.moveToFirst();
				rVal = cur.getInt(0);
			}
		} catch (SQLException ex) {

		} finally {
			if (cur != null)
				cur.close();
		}
		return rVal;
	}

	/**
	 * 执行一条sql语句，返回一个字符串
	 * 
	 * @param sql
	 *            sql语句
	 * @param Prm
	 *            sql参数
	 * @return 执行结果
	 * @throws Exception
	 */
	public String execSQLString(String sql, String[] Prm) throws Exception {
		String rVal = "";
		// Same as the one-argument version but with bound parameters; rawQuery errors propagate
		// unwrapped.
		Cursor cur = database.rawQuery(sql, Prm);
		try {
			if ((cur.getCount() > 0) && cur.getColumnCount() > 0) {
				cur.moveToFirst();
				String value = cur.getString(0);
				rVal = value == null ? "" : value;
			}
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + sql);
		} finally {
			if (cur != null)
				cur.close();
		}
		return rVal;
	}
	
	/**
	 * 执行一条查询语句，返回所有行
	 *  
	 * @param sql
	 * @return
	 */
	public static List<Map<String,String>> exeselect(String sql) {
		// Each row becomes a new map; an error stops the loop and returns the rows read so far.
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		Cursor cursor = null;
		try {
			 	cursor = database.rawQuery(sql, null);
			int col = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				Map<String,String> map = new HashMap<String,String>();
				for (int i = 0; i < col; i++) {
					// Looking values up by name means duplicate column names share one key:
					// "select a.id, b.id" yields a single "id" entry.
					String colname = cursor.getColumnName(i);
					String value = cursor.getString(cursor
							.getColumnIndex(colname));
					if (value == null)
						value = "";
					map.put(colname, value);
				}
				list.add(map);
			}
		} catch (Exception e) {
		 
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	

	/**
	 * Every row writes into the same map, so later rows overwrite earlier values; with three rows
	 * the map holds the third row, and with none it is empty.
	 */
	public static Map<String,String> exeselect(String sql, String[] args) {
		Map<String,String> map = new HashMap<String,String>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, args);
			int col = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				for (int i = 0; i < col; i++) {
					String colname = cursor.getColumnName(i);
					String value = cursor.getString(cursor
							.getColumnIndex(colname));
					if (value == null)
						value = "";
					map.put(colname, value);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return map;
	}

	/**
	 * 执行一条查询语句，返回一个cursor
	 * 
	 * @param sql
	 *            sql语句
	 * @return 执行结果
	 * @throws Exception
	 */
	public Cursor getCursor(String sql) throws Exception {
		Cursor cursor = null;
		try {
			// The caller owns the returned cursor and must close it.
			cursor = database.rawQuery(sql, null);
			return cursor;
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + sql);
		}
	}

	/**
	 * 获取软件工作版本号
	 * 
	 * @return 版本号
	 */
	public String getVer() {
		try {
			// Any error, such as a missing table, and an empty result both give "".
			return execSQLString("select ver from sysinfo", null);
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * 对手表进行插入操作
	 * 
	 * @param sql
	 *            sql语句
	 * @param whereArgs
	 *            参数
	 * @return 执行结果
	 */
	public boolean InsertDb(String sql, Object[] whereArgs) {
		boolean rVal;
		try {
			// The statement runs with bound arguments; any exception is printed and reported as
			// false.
			database.execSQL(sql, whereArgs);
			rVal = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			rVal = false;
		}
		return rVal;
	}

	/**
	 * 对手表进行插入操作
	 * 
	 * @param tableName 表名
	 * @param nullColumnHack
	 *            未使用
	 * @param initialValues
	 *            同insert参数一致
	 * @return 如果插入成功，则返回true。插入失败，则返回false
	 */
	public boolean InsertDb(String tableName, String nullColumnHack,
			ContentValues initialValues) {
		try {
			// The nullColumnHack argument is ignored and null is always passed; insert returns -1
			// on failure.
			long result = database
					.insert(tableName, null, initialValues);
			if (result == -1) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			return false;

		}

	}

	public List<Map<String,String>> query(boolean distinct, String table,
			String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		Cursor cursor = null;
		try {
			 
			// limit is the SQL LIMIT text, for example "10"; an error returns the rows read so
			// far.
			cursor = database.query(distinct, table, columns,
					selection, selectionArgs, groupBy, having, orderBy,
					limit);
			int col = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				Map<String,String> map = new HashMap<String,String>();
				for (int i = 0; i < col; i++) {
					String colname = cursor.getColumnName(i);
					String value = cursor.getString(cursor
							.getColumnIndex(colname));
					if (value == null)
						value = "";
					map.put(colname, value);
				}
				list.add(map);
			}
		} catch (Exception e) {
		 
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	public List<Map<String, Object>> QueryDbList(String strSql,
			String[] strPrm) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		Cursor cursor = null;
		try {
			// Values are stored as String even though the map type allows Object.
			cursor = database.rawQuery(strSql, strPrm);
			int col = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				map = new HashMap<String, Object>();
				for (int i = 0; i < col; i++) {
					String colname = cursor.getColumnName(i);
					String value = cursor.getString(cursor
							.getColumnIndex(colname));
					if (value == null)
						value = "";
					map.put(colname, value);
				}
				data.add(map);
			}
		} catch (Exception e) {
	 		e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data;
	}
	public List<Map<String, String>> QueryDbList(String table, String[] columns, String selection,String[] selectionArgs) {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		Map<String, String> map = null;
		Cursor cursor = null;
		try {
			// Fixed to no distinct, grouping, having, ordering or limit; only the table, columns
			// and filter vary.
			cursor = database.query(false, table, columns,
					selection, selectionArgs, null, null, null, null);
			int col = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				map = new HashMap<String, String>();
				for (int i = 0; i < col; i++) {
					String colname = cursor.getColumnName(i);
					String value = cursor.getString(cursor.getColumnIndex(colname));
					if (value == null)
						value = "";
					map.put(colname, value);
				}
				data.add(map);
			}
		} catch (Exception e) {
	 		e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return data;
	}
	public Map<String, String> QueryDbMap(String table,
			String selection, String[] selectionArgs) {
		Map<String, String> map = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			// distinct with limit "1" and null columns reads every column of at most one row, so
			// the map is that row or empty.
			cursor = database.query(true, table, null,
					selection, selectionArgs, null, null, null, "1");
			int col = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				for (int i = 0; i < col; i++) {
					String colname = cursor.getColumnName(i);
					String value = cursor.getString(cursor
							.getColumnIndex(colname));
					if (value == null) {
						value = "";
					}
					map.put(colname, value);

				}
			}
		} catch (Exception e) {
	 		e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return map;
	}

	public Map<String, String> QueryDbMap(String strSql, String[] strPrm) {
		Map<String, String> map = new HashMap<String, String>();
		Cursor cur = null;
		try {
			// As with exeselect(String, String[]), a multi-row result leaves the last row's
			// values.
			cur = database.rawQuery(strSql, strPrm);
			int col = cur.getColumnCount();
			while (cur.moveToNext()) {
				for (int i = 0; i < col; i++) {
					String colname = cur.getColumnName(i);
					String value = cur.getString(cur.getColumnIndex(colname));
					if (value == null) {
						value = "";
					}
					map.put(colname, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return map;
	}

	public boolean IsExist(String sql, String[] selectionArgs) {
		int count = 0;
		Cursor cur = null;
		try {
			// True when the query returns any row; a count(*) query always returns one row, so it
			// gives true even when the count is 0.
			cur = database.rawQuery(sql,
					selectionArgs);
			count = cur.getCount();
			if (count > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	/**
	 * 更新表
	 * 
	 * @param table
	 *            要更新的表名
	 * @param values
	 *            ContentValues对象，数组中的每个对应，对应一行
	 * @param whereClause
	 *            where子句，不用加where
	 * @param whereArgs
	 *            where参数
	 * @return
	 */
	public int UpdateDb(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		try {
			// Returns the number of rows changed, or -1 when an exception is caught.
			return database.update(table, values, whereClause,
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public boolean UpdateDb(String strSql, Object[] whereArgs) {
		try {
			// Reopens the handle if closedb was called earlier; does nothing if it is already
			// open.
			open();
			 
			database.execSQL(strSql, whereArgs);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 执行一条sql语句,返回一个整形值
	 * 
	 * @param sql 语句
	 * @return 返回值
	 * @throws Exception
	 */
	public int execSqlReturnInt(String sql) throws Exception {
		// Same logic as execSQLInt: first column of the first row, 0 when empty or on an
		// SQLException while reading.
		Cursor cursor = database.rawQuery(sql, null);
		int rVal = 0;
		try {
			if ((cursor.getCount() > 0) && cursor.getColumnCount() > 0) {
				cursor.moveToFirst();
				rVal = cursor.getInt(0);
			}
		} catch (SQLException ex) {

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rVal;
	}

	/**
	 * 执行成功 返回true
	 * 
	 * @param sql sql语句
	 * @param selectionArgs  参数
	 * @return true  或者false 
	 */
	public boolean UpdateDb(String sql, List<Object[]> selectionArgs)throws Exception {
		 
			// Runs the statement once per argument array through UpdateDb(String, Object[]) and
			// stops at the first false; earlier runs stay applied, since there is no transaction.
			for (int i = 0; i < selectionArgs.size(); i++) {
				if (UpdateDb(sql, selectionArgs.get(i)) == false) {
					return false;
				}
			}
			return true;
		
	}

	/**
	 * 检查表是否存在
	 * 
	 * @param tabName
	 *            表名
	 * @return true-表存在，false-表不存在
	 */
	public boolean tabIsExist(String tabName) {
		boolean result = false;
		// A null name returns false before any query runs.
		if (tabName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			// sqlite_master lists every table by name; the name is trimmed, so " family " also
			// matches.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
			cursor = database.rawQuery(
					sql, new String[] { tabName.trim() });
			// count(*) always yields one row; any error leaves result false.
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					return true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

 
}
