/*
 * Stores school data in one SQLite database (users, students, schools, subjects, messages,
 * notices, homework, leave, schedules, attendance) and keeps a "last updated" number in shared
 * preferences. The first instance opens the database into the static db field, and every later
 * instance and subclass reuses it. Opening the database runs onCreate on a fresh install, or
 * onUpgrade's chain of version steps. The generic insert, update and isExist take a table name and
 * a column list, and copy those keys from a JSON object. Each successful write passes the record's
 * "updated" value to setUpdated, which stores it only when it is higher than the value already
 * kept.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class SchoolAppDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "schoolapp.db";
    private static final int DATABASE_VERSION = 15;
    /**
     * Static, so the connection is shared by all instances. It is opened once, by the first
     * constructor that finds it null.
     */
    protected static SQLiteDatabase db;
    /**
     * While this stays empty, getUpdated returns 0 and setUpdated only logs, so no timestamp is
     * read or stored.
     */
    protected String lastUpdateKey = "";
    /**
     * Holds the cached timestamp for lastUpdateKey. A value of 0 means it has not been read yet,
     * so getUpdated reloads it from settings.
     */
    protected int lastUpdate = 0;
    protected int page=0;
    protected int rpp=10;
    protected Config cfg = Config.getConfig();
    protected SharedPreferences settings;
    protected SharedPreferences.Editor editor;

    public SchoolAppDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The config is initialised before its settings are read, and editor is created before
        // getWritableDatabase. Opening the database may run upgradeV1, which clears preferences
        // through editor.
        cfg.init(context);
        settings = cfg.getSettings();
        editor = settings.edit();
        // Later instances skip opening the database, so onCreate and onUpgrade run at most once
        // per process through this path.
        if(db == null) {
            db = this.getWritableDatabase();
        }
    }

    /**
     * Logs each row of the table as a map holding only the requested columns. This is a debugging
     * aid with no effect on the data.
     */
    public void dump(String tableName, String[] attr) {
        Log.i("schoolapp", tableName + " dump start");
        Cursor cursor = db.rawQuery("select * from " + tableName + " ", null);
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (String s : attr) {
                // getColumnIndex returns -1 for a column the table lacks, so names not in the
                // table are left out of the map instead of failing.
                int i = cursor.getColumnIndex(s);
                if (i >= 0) {
                    map.put(s, cursor.getString(i));
                }
            }
            Log.i("schoolapp", map.toString());
        }
        cursor.close();
    }

    /**
     * Adds a row only when no row has the same id, copying each column in attr from the JSON key
     * of the same name. It returns true only after the insert and the setUpdated call have both
     * run. A missing key makes getString throw, and the exception is caught and reported as false.
     */
    public boolean insert(String tableName, String[] attr, JSONObject jsonObj) {
        boolean b = false;
        try {
            if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                ContentValues values = new ContentValues();
                for (String s : attr) {
                    values.put(s, jsonObj.getString(s));
                }
                db.insert(tableName, null, values);
                // Keeps the stored timestamp at the highest "updated" value of any record
                // inserted.
                if (jsonObj.has("updated")) setUpdated(jsonObj.getInt("updated"));
                Log.i(this.toString(), tableName+" addNew id=" + jsonObj.getString("id"));
                b = true;
            } else {
                Log.i(this.toString(), tableName+" addNew isExist id=" + jsonObj.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), tableName+" addNew Exception found");
            Log.i(this.toString(), e.getMessage());
        }
        return b;
    }

    public boolean isExist(String TableName, String dbfield, String fieldValue) {

        boolean isEx = false;
        // The table and column names are joined into the SQL text, so they must be valid
        // identifiers. Only fieldValue is passed as a bound parameter.
        String Query = "Select * from " + TableName + " where " + dbfield + "= ?";
        Cursor cursor = db.rawQuery(Query, new String[] { fieldValue });
        if (cursor.getCount() > 0) {
            isEx = true;
        }
        cursor.close();
        return isEx;
    }

    /**
     * Runs the same single-column query as isExist, with fieldValue bound as one parameter.
     */
    public boolean isExistCompound(String TableName, String dbfield, String fieldValue) {

        boolean isEx = false;
        String Query = "Select * from " + TableName + " where " + dbfield + "= ?";

        Cursor cursor = db.rawQuery(Query, new String[] { fieldValue });
        if (cursor.getCount() > 0) {
            isEx = true;
        }
        cursor.close();
        return isEx;
    }

    /**
     * Creates the full current schema in one pass; a fresh install runs this and no upgrade step.
     * Each table here must equal what the upgrade chain produces. For example, attendance_report
     * has outPic here, while upgraded databases get it from upgradeV9 followed by upgradeV10.
     */
    public void onCreate(SQLiteDatabase db) {
        String[] sql = {
                "CREATE TABLE user ( id INTEGER PRIMARY KEY, name CHAR, areaCode CHAR, tel CHAR, password CHAR, updated INTEGER, status INTEGER  );",
                "CREATE TABLE student ( id INTEGER PRIMARY KEY, studentName CHAR, schoolId INTEGER, userId INTEGER, groupName CHAR, classNo CHAR, updated INTEGER, isCurrent INTEGER, photo CHAR, balance CHAR );",
                "CREATE TABLE school ( id INTEGER PRIMARY KEY, name CHAR, enName CHAR, areaCode CHAR, tel CHAR, link CHAR, address CHAR, attachmentPath CHAR, schoolPic CHAR, calendar CHAR, schoolCalendar CHAR, updated INTEGER, homeworkSignature INTEGER, sjt CHAR, modules CHAR );",
                "CREATE TABLE subject ( id INTEGER, studentId INTEGER, name CHAR, code CHAR  );",
                "CREATE TABLE message ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, pushType INTEGER, refId INTEGER, updated INTEGER, publishDate CHAR , groupName CHAR, m2sStatus INTEGER, sender CHAR );",
                "CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR, groupName CHAR, sender CHAR, attachments CHAR );",
                "CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER, missing INTEGER, remark CHAR, marks CHAR, groupName CHAR );",
                "CREATE TABLE leave ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, startDate CHAR, ampmStartDate CHAR, endDate CHAR, ampmEndDate CHAR, remark CHAR, created CHAR, leaveType INTEGER, status CHAR, sta INTEGER, updated INTEGER );",
                "CREATE TABLE schedule ( id INTEGER PRIMARY KEY, schoolId INTEGER, type CHAR, title CHAR, sDate CHAR, eDate CHAR, created CHAR, updated INTEGER );",
                "CREATE TABLE schedule_day (  scheduleId INTEGER, sDate CHAR );",
                "CREATE TABLE homework_reply ( id INTEGER PRIMARY KEY, studentId INTEGER, publishDate CHAR, userId INTEGER, status INTEGER, updated INTEGER );",
                "CREATE TABLE group2student ( id INTEGER PRIMARY KEY, studentId INTEGER, groupName CHAR, groupId INTEGER );",
                "CREATE TABLE attendance_report ( id INTEGER PRIMARY KEY, studentId INTEGER, payDate CHAR, leaveType INTEGER, inDate CHAR, inTime CHAR, inPic CHAR, outDate CHAR, outTime CHAR, outPic CHAR, exempt CHAR, remark CHAR, late INTEGER, early INTEGER, status INTEGER, updated INTEGER );",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }
    }

    /**
     * The checks are not else-if, so every step above oldVersion runs in ascending order. For
     * example, with oldVersion 12 the steps upgradeV12, upgradeV13 and upgradeV14 run, reaching
     * version 15.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("schoolapp", " DBHelper onUpgrade: oldVersion="+oldVersion+" newVersion="+newVersion);
        if(oldVersion < 2) upgradeV1(db);
        if(oldVersion < 3) upgradeV2(db);
        if(oldVersion < 4) upgradeV3(db);
        if(oldVersion < 5) upgradeV4(db);
        if(oldVersion < 6) upgradeV5(db);
        if(oldVersion < 7) upgradeV6(db);
        if(oldVersion < 8) upgradeV7(db);
        if(oldVersion < 9) upgradeV8(db);
        if(oldVersion < 10) upgradeV9(db);
        if(oldVersion < 11) upgradeV10(db);
        if(oldVersion < 12) upgradeV11(db);
        if(oldVersion < 13) upgradeV12(db);
        if(oldVersion < 14) upgradeV13(db);
        if(oldVersion < 15) upgradeV14(db);
    }

    /**
     * Drops and recreates message, notice, homework and leave, losing their rows. It then clears
     * every preference key, so getUpdated later falls back to the "0" default.
     */
    private void upgradeV1(SQLiteDatabase db) {
           String[] sql = {
                   "DROP TABLE message ",
                   "DROP TABLE notice  ",
                   "DROP TABLE homework  ",
                   "DROP TABLE leave ",
                "CREATE TABLE message ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, pushType INTEGER, refId INTEGER, updated INTEGER, publishDate CHAR )",
                "CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR )",
                "CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER )",
                "CREATE TABLE leave ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, startDate CHAR, ampmStartDate CHAR, endDate CHAR, ampmEndDate CHAR, remark CHAR, created CHAR, leaveType INTEGER, status CHAR, sta INTEGER, updated INTEGER )"
           };
           for (int i = 0; i < sql.length; i++) {
               Log.i(this.toString(), sql[i]);
               db.execSQL(sql[i]);
           }
        editor.clear();
        editor.commit();

    }

    private void upgradeV2(SQLiteDatabase db) {
        String sql = "";
         // ALTER TABLE ... ADD without a default leaves existing rows with null in the new
         // columns.
         sql = "ALTER TABLE homework ADD missing INTEGER;";
         db.execSQL(sql);
        Log.i(this.toString(), sql);
         sql = "ALTER TABLE homework ADD remark CHAR;";
         db.execSQL(sql);
        Log.i(this.toString(), sql);
         sql = "ALTER TABLE homework ADD marks CHAR;";
         db.execSQL(sql);
        Log.i(this.toString(), sql);
    }

    private void upgradeV3(SQLiteDatabase db) {
        String sql = "";
        sql  = "ALTER TABLE school ADD modules CHAR;";
        db.execSQL(sql);
        Log.i(this.toString(), sql);

        sql  = "ALTER TABLE user ADD status INTEGER;";
        db.execSQL(sql);
        Log.i(this.toString(), sql);

        sql  = "ALTER TABLE notice ADD attachmentUrl CHAR;";
        db.execSQL(sql);
        Log.i(this.toString(), sql);

        sql  = "ALTER TABLE homework ADD attachmentUrl CHAR;";
        db.execSQL(sql);
        Log.i(this.toString(), sql);

    }

    private void upgradeV4(SQLiteDatabase db) {
        // Overwrites the modules value of every school row with the same fixed list.
        String sql = "UPDATE school set modules='leave,homework,notice,message';";
        db.execSQL(sql);
        Log.i(this.toString(), sql);
    }

    private void upgradeV5(SQLiteDatabase db) {
        // Sets status to 1 for every existing user row.
        String sql = "UPDATE user set status=1;";
        db.execSQL(sql);
        Log.i(this.toString(), sql);
    }

    /**
     * The DEFAULT '' clause fills the new groupName column with an empty string in rows that
     * already exist.
     */
    private void upgradeV6(SQLiteDatabase db) {
        String[] sql = {
                "ALTER TABLE message ADD groupName CHAR DEFAULT '' ",
                "ALTER TABLE notice ADD groupName CHAR DEFAULT '' ",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }
    }

    private void upgradeV13(SQLiteDatabase db) {
        String[] sql = {
                "ALTER TABLE notice ADD attachments CHAR DEFAULT '' ",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }
    }

    private void upgradeV14(SQLiteDatabase db) {
        String[] sql = {
                "ALTER TABLE student ADD balance CHAR DEFAULT '' ",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }
    }

    private void upgradeV12(SQLiteDatabase db) {
        String[] sql = {
                "ALTER TABLE homework ADD groupName CHAR DEFAULT '' ",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }
    }


    private void upgradeV11(SQLiteDatabase db) {

    }

    /**
     * Existing students get the default photo file name, and existing attendance rows get an empty
     * outPic.
     */
    private void upgradeV10(SQLiteDatabase db) {
        String[] sql = {
                "ALTER TABLE student ADD photo CHAR DEFAULT 'avatar-240x320.png' ",
                "ALTER TABLE attendance_report ADD outPic CHAR DEFAULT '' ",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }

    }

    /**
     * Creates attendance_report without outPic; upgradeV10, which runs next in the chain, adds
     * that column.
     */
    private void upgradeV9(SQLiteDatabase db) {
        String[] sql = {
          "CREATE TABLE attendance_report ( id INTEGER PRIMARY KEY, studentId INTEGER, payDate CHAR, leaveType INTEGER, inDate CHAR, inTime CHAR, inPic CHAR, outDate CHAR, outTime CHAR, exempt CHAR, remark CHAR, late INTEGER, early INTEGER, status INTEGER, updated INTEGER );",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }

    }

    /**
     * Existing schedule rows get the default literal as their type.
     */
    private void upgradeV8(SQLiteDatabase db) {
        String[] sql = {
                "ALTER TABLE schedule ADD type CHAR DEFAULT '假期' ",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }

    }

    /**
     * Existing messages get m2sStatus 0 and sender 'Admin', and existing notices get sender
     * 'Admin'.
     */
    private void upgradeV7(SQLiteDatabase db) {
        String[] sql = {
                "ALTER TABLE message ADD m2sStatus INTEGER DEFAULT 0 ",
                "ALTER TABLE message ADD sender CHAR DEFAULT 'Admin' ",
                "ALTER TABLE notice ADD sender CHAR DEFAULT 'Admin' ",
        };
        for (int i = 0; i < sql.length; i++) {
            Log.i(this.toString(), sql[i]);
            db.execSQL(sql[i]);
        }
    }

    /**
     * Returns the cached value, reading it from settings the first time or whenever the cache is
     * 0. For example, if settings hold "120" and the cache is 0, the cache becomes 120 and 120 is
     * returned.
     */
    public int getUpdated() {
        int i = 0;
        if(lastUpdateKey.equals("")) {
            i = 0;
        } else {
            if(lastUpdate == 0)
                lastUpdate = Integer.valueOf(settings.getString(lastUpdateKey, "0"));
            i = lastUpdate;
        }
        return i;
    }

    /**
     * The stored value only moves upward. With 100 stored, 120 replaces it in both the cache and
     * settings, while 90 or 100 leaves it unchanged.
     */
    public void setUpdated(int update) {
        if(lastUpdateKey.equals("")) {
            Log.d("schoolapp", "setUpdated lastUpdateKey is empty");
        } else {
            // Calling getUpdated first makes sure the comparison uses the persisted value, not an
            // unread cache of 0.
            if (update > getUpdated()) {
                lastUpdate = update;
                editor.putString(lastUpdateKey, update + "");
                editor.commit();
                Log.i("schoolapp", "setUpdated lastUpdateKey=" + lastUpdateKey + "  update=" + update);
            }
        }
    }

    /**
     * Writes any key into the same preferences that hold the timestamps; commit writes
     * synchronously.
     */
    public void setUserProfile(String k, String str) {
        editor.putString(k, str);
        editor.commit();
        Log.i("schoolapp", "SchoolAppDBHelper setUserProfile k="+k + " str="+str);
    }

    /**
     * The counterpart of insert. It changes a row only when one with that id exists, and otherwise
     * logs and returns false. It returns true only after db.update and setUpdated have both run,
     * and failures are caught and reported as false.
     */
    public boolean update(String tableName, String[] attr, JSONObject jsonObj) {
        boolean b = false;

        try {
            if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                Log.i(this.toString(), tableName+" update id=" + jsonObj.getString("id"));
            } else {
                ContentValues values = new ContentValues();
                for (String s : attr) {
                    values.put(s, jsonObj.getString(s));
                }
                db.update(tableName, values, "id = ?", new String[] { jsonObj.getString("id") });
                if (jsonObj.has("updated")) setUpdated(jsonObj.getInt("updated"));
                Log.i(this.toString(), tableName+" update success id=" + jsonObj.getString("id"));
                b = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), tableName+" update Exception found");
            Log.i(this.toString(), e.getMessage());
        }
        return b;
    }
}
