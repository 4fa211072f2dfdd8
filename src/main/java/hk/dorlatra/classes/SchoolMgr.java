/*
 * Reads school rows from the shared database and answers questions about one selected school. The
 * constructor loads every school row into the schools list. init(id) then sets mapSchool to the
 * row for that id, and the path, module and subscription methods read from mapSchool, so they need
 * it to be non-null. addNew inserts a school, or rewrites it when its "updated" number is newer,
 * then downloads its picture and calendar.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SchoolMgr extends SchoolAppDBHelper {
    private String tableName = "school";
    private HashMap<String, String> mapSchool;
    /**
     * The columns copied between JSON, ContentValues and the maps; sjt exists in the table but is
     * not copied.
     */
    private String[] attr = new String[] {
        "id", "name", "enName", "areaCode", "tel", "link", "address", "attachmentPath", "schoolPic", "calendar", "schoolCalendar", "updated", "homeworkSignature", "modules"
    };
    /**
     * A snapshot taken in the constructor; addNew and init do not add to or refresh it.
     */
    private ArrayList<HashMap<String, String>> schools;
    private String schoolId;

    public SchoolMgr (Context ctx) {
        super(ctx);
        schools = new ArrayList<HashMap<String, String>>();
        // When the table is empty mapSchool stays null.
        Cursor cursor = db.rawQuery("select * from school", null);
        if(cursor.getCount() == 0) {
            Log.i("schoolapp", "school not found, return ...");
            cursor.close();
            return;
        }
        while(cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for(String s : attr) {
                map.put(s, cursor.getString(cursor.getColumnIndex(s)));
            }
            // Each row overwrites mapSchool, so after the loop it holds the last row read until
            // init selects one.
            mapSchool = map;
            schools.add(map);
        }
        cursor.close();

        Log.i("schoolapp", "schools=" + schools);
    }

    /**
     * Replaces mapSchool with the row for id, or with an empty map if none matches. It stores id
     * in schoolId so that addNew can reload this school after an update.
     */
    protected void init(String id) {
        Log.i("schoolapp", "SchoolMgr init");
        schoolId = id;
        mapSchool = new HashMap<String, String>();
        Cursor cursor = db.rawQuery("select * from school where id=?", new String[]{id});
        while(cursor.moveToNext()){
            for(String s : attr) {
                mapSchool.put(s, cursor.getString(cursor.getColumnIndex(s)));
            }
        }
        cursor.close();
        Log.i("schoolapp", "mapSchool: " + mapSchool.toString());

    }

    public void addNew(JSONObject jsonObj) {
        Log.i(this.toString(), "addSchool jsonObj="+ jsonObj);
        try {
            // An existing row is rewritten only when the incoming "updated" value is newer than
            // the one stored for this id.
            if(!isExist(tableName, "id", jsonObj.getString("id") )) {
                ContentValues values = new ContentValues();
                for(String s : attr) {
                    values.put(s, jsonObj.getString(s));
                }
                db.insert(tableName, null, values);
            } else {
                Log.i(this.toString(), "schoolMgr addNew isExist id=" + jsonObj.getString("id"));
                Cursor cursor = db.rawQuery("select updated from school where id=?", new String[]{jsonObj.getString("id")});
                // isExist has just found this id, so moveToFirst lands on a row and column 0 is
                // its stored "updated" value.
                cursor.moveToFirst();
                int updated = cursor.getInt(0);
                cursor.close();
                if(jsonObj.getInt("updated") > updated) {
                    Log.i("schoolapp", "school existing updated=" + updated + " new=" + jsonObj.getInt("updated") + " going to update");
                    update(jsonObj);
                    // Reloads after the update so that mapSchool reflects the new row, when it holds
                    // this school.
                    if(jsonObj.getString("id").equals(schoolId)) init(schoolId);
                }
            }
            // Downloads run for both new and existing schools, even when the incoming record was
            // not newer. A missing key throws, and the exception is caught below.
            if(!jsonObj.getString("schoolPic").equals("")) Config.download(jsonObj.getString("schoolPic"), jsonObj.getString("attachmentPath"));
            if(!jsonObj.getString("schoolCalendar").equals("")) Config.download(jsonObj.getString("schoolCalendar"), jsonObj.getString("attachmentPath"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("schoolapp", e.getMessage() + "  Exception on addSchool");
        }
    }

    /**
     * Returns whether today falls before the endDate in the JSON held under "subscription" in
     * mapSchool. Both dates are parsed at day precision.
     */
    public boolean checkSubscription() {
        boolean letgo = true;
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
        final Calendar currentDate = Calendar.getInstance();
        String todayText = sdf.format(currentDate.getTime());
        try {
            JSONObject json = new JSONObject( (String)mapSchool.get("subscription") );
            Date endDate = (Date) sdf.parse(json.getString("endDate"));
            Date today = (Date) sdf.parse(todayText);
            // On the end date itself, today equals endDate and before returns false, so that day
            // already counts as expired.
            letgo = today.before(endDate);
            if(!letgo) Log.i("schoolapp", "subscription expired id=" + json.getString("id") + " endDate="+endDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return letgo;
    }

    public HashMap<String, String> getSchool() {
        return mapSchool;
    }

    /**
     * Searches only the constructor's snapshot by id string and returns null when nothing matches.
     */
    public HashMap<String, String> getSchoolById(String schoolId) {
        HashMap<String, String> map;
        for(int i=0; i<schools.size(); i++) {
            map = schools.get(i);
            if(map.get("id").equals(schoolId)) return map;
        }
        return null;
    }

    public String getSchoolId(){
        return schoolId;
    }

    public String getCalendarPath() {
        String calendarPath = "";
        // Returns an empty string when no calendar is set. Otherwise the stored calendar value is
        // appended unchanged, unlike getPicPath, which keeps only the last path segment.
        if(!mapSchool.get("calendar").equals("")) {
            calendarPath = Config.appDir + mapSchool.get("attachmentPath") + "/" + mapSchool.get("calendar");
        }

        return calendarPath;
    }

    public ArrayList getModules() {
        // The list is fixed and does not depend on the modules column.
        String modules = "message,notice,homework,attendance,leave" ;
        return new ArrayList<String>(Arrays.asList(modules.split(",")));
    }

    public boolean enabledModule(String m) {
        // A substring test on the comma-joined list, not a split. With
        // "leave,homework,notice,message", both "homework" and "work" return true.
        return (((String) mapSchool.get("modules")).indexOf(m)) >= 0;
    }

    /**
     * The picture's link is "schoolPic"; addNew downloads it under the link's last segment.
     */
    public String getPicPath() {
        String picPath = "";
        String pic = mapSchool.get("schoolPic");
        if(!pic.equals("")) {
            // For a schoolPic of "x/y/pic.png", the result is Config.appDir + attachmentPath +
            // "/pic.png".
            picPath = Config.appDir + mapSchool.get("attachmentPath") + "/" + pic.substring(pic.lastIndexOf("/") + 1);
        }

        return picPath;
    }

    /**
     * Delegates to the generic update for the school table and attr, which also passes "updated"
     * to setUpdated.
     */
    public void update(JSONObject jsonObj) {
        super.update(tableName, attr, jsonObj);
    }
}
