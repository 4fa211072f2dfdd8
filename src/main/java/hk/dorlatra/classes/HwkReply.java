/*
 * Stores homework replies in the "homework_reply" table and reads them back for a student and
 * publish date. HwkMgr.getNew hands it the reply array, and addNew inserts only ids not yet
 * stored, leaving existing rows unchanged. getHomeworkReply returns the matching row as a map, and
 * setHomeworkReply sets the status of every matching row to 2. The constructor gives it its own
 * per-student update key.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HwkReply extends SchoolAppDBHelper {
	
	private String tableName = "homework_reply";
	/**
	 * Keys each JSON reply must carry; the same names are read back in getHomeworkReply.
	 */
	private String[] attr = {"id", "studentId", "publishDate", "userId", "status",	"updated"};
	

	public HwkReply(Context con) {
		super(con);
		Log.i("schoolapp", "HwkReply init");
		if(cfg.getStudentMgr().getStudentId()!=null) {
			lastUpdateKey = "lastUpdateHwkReply_" + cfg.getStudentMgr().getStudentId(); 
			lastUpdate = getUpdated();
		}
	}
	
	
	/**
	 * A single try wraps the whole loop, so one bad item stops the remaining ones while earlier
	 * inserts stay; unlike HwkMgr.addNew, no updated value is passed on here.
	 */
	public void addNew(JSONArray ary) {
        try {
			for(int i=0;i<ary.length();i++) {				
				JSONObject jsonObj = ary.getJSONObject(i);				
				if (!isExist(tableName, "id", jsonObj.getString("id"))) {
					ContentValues values =  new ContentValues();
					for (String s : attr) {
						values.put(s, jsonObj.getString(s));
					}
					db.insert (tableName, null, values);
					Log.i("schoolapp", "HwkReply addNew id="+jsonObj.getString("id"));
					
				} else {
					Log.i("schoolapp", "HwkReply addNew isExist id="+jsonObj.getString("id"));
					
				}
			}
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.i("schoolapp", "HwkReply addNew Exception found: "+ e.getMessage());
        }
        
	}

	
	public HashMap<String, String> getHomeworkReply(String studentId, String publishDate) {
		HashMap<String, String> hwk = new HashMap<String, String> ();
		// limit 1 returns at most one row, and the map stays empty when nothing matches.
		Cursor cursor = db.rawQuery("select * from " + tableName + "  where studentId=? AND publishDate=? limit 1", new String[]{studentId, publishDate});
	    while (cursor.moveToNext()) {
	    	for (String s : attr) {
	    		hwk.put(s, cursor.getString(cursor.getColumnIndex(s)));
	    	}
	    }
	    cursor.close();
		return hwk;
	}
	
	public void setHomeworkReply(String studentId, String publishDate) {
		// Both values are bound as parameters, and every row matching the student and publish date
		// gets status 2.
		db.execSQL("update " + tableName + " set status=2  where studentId=? AND publishDate=? ", new String[]{studentId, publishDate});
		    
	}
	
}
