/*
 * Keeps the school calendar in two local tables, schedule rows and their per-day rows in
 * schedule_day, and lists the entries for a date prefix. getNew posts the update mark and school
 * id to "calendar/getNew4". When the reply holds any entries, clearRecord first deletes all of the
 * school's schedules and their days, and addNew then writes the received ones. getCalendars joins
 * the two tables and returns one display map per scheduled day.
 */
package hk.dorlatra.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalMgr extends SchoolAppDBHelper {
    
	private String tableName = "schedule";
	private String[] attr = {"id","type","title","schoolId","sDate","eDate","created","updated"};
	private String[] attrDays = {"scheduleId","sDate"};
	private ArrayList<HashMap<String, String>> calendars;

	public CalMgr(Context ctx){
    	super(ctx);
        Log.i(this.toString(), "CalMgr dump start");
        Log.i(this.toString(), "CalMgr init");
        // The key for the update mark uses the student id, even though the calendar data is
        // filtered by school.
        if (cfg.getStudentMgr().getStudentId() != null) {
	    	lastUpdateKey = "lastUpdateCal_"+cfg.getStudentMgr().getStudentId();
	    	lastUpdate = getUpdated();
        }
	}
	
    @SuppressLint("NewApi")
    public void addNew(JSONArray jsonRet) {
    	JSONObject jsonObj;
    	for (int i=0; i<jsonRet.length(); i++){
    		// A record that fails is skipped, so the ones after it are still stored.
    		try{
    			jsonObj = jsonRet.getJSONObject(i);
    			// When insert reports that the record is not new, update overwrites the stored
    			// row.
    			boolean isNewRecord = insert(tableName, attr, jsonObj);

    			if (!isNewRecord)
    				update(tableName, attr, jsonObj);
    			
        		// Day rows are rebuilt from the "days" array each time, so days removed on the
        		// server disappear here. A non-string id makes the cast fail, which skips the days
        		// after the schedule row has been saved.
        		db.execSQL("delete from schedule_day where scheduleId=? ", 
        				new String[] {(String)jsonObj.get("id")});
        		JSONArray dayAry = (JSONArray)jsonObj.get("days");
        		for (int j=0; j<dayAry.length(); j++){
        			JSONObject jsonDay = dayAry.getJSONObject(j);
        			db.execSQL("insert into schedule_day (scheduleId, sDate) values (?, ?) ", 
        					new String[] {(String)jsonObj.get("id"), (String)jsonDay.get("sDate")});
        		}
    		}catch(Exception e){
    			e.printStackTrace();
    			Log.i(this.toString(), "CalMgr addNew Exception found");
    			Log.i(this.toString(), e.getMessage());
    			e.printStackTrace();
    		}
    	}
    }	
    
    /**
     * Each schedule's day rows are deleted before the schedule itself, so no day row is left
     * pointing at a removed schedule.
     */
    public void clearRecord() {
    	String sql = "select s.id, s.title from schedule s where schoolId='"+cfg.getSchoolMgr().getSchoolId()+"' ";
		Cursor c = db.rawQuery(sql, null);
		String sql2;
		while (c.moveToNext()) {
			sql2 = "delete from  schedule_day where scheduleId='"+c.getString(c.getColumnIndex("id"))+"' ";
			db.execSQL(sql2);
			sql2 = "delete from  schedule where id='"+c.getString(c.getColumnIndex("id"))+"' ";
			db.execSQL(sql2);		
		}
		c.close();
    }

     public void dump() {
    	super.dump(tableName, attr);
    }
    
    public ArrayList<HashMap<String, String>> getCalendars(String dateSelected) {
    	calendars = new ArrayList<HashMap<String, String>>();
    	HashMap<String, String> hm;
		// The LIKE prefix sets the span: a year-month prefix lists every day of that month, and a
		// full date lists only that day. An event spanning several days gives one map per day.
		Cursor cursor = db.rawQuery("select s.type, s.title, sd.sDate from "+tableName+" s JOIN schedule_day sd " +
    			"ON sd.scheduleId = s.id " +
    			"where schoolId=? and sd.sDate like ? order by  sd.sDate ", 
    			new String[] {cfg.getSchoolMgr().getSchoolId(), dateSelected+"%"});
		while (cursor.moveToNext()) {
			hm = new HashMap<String, String>();
  	      	hm.put("icon", ""+ R.drawable.accessories_date);
  	      	// A type "Exam" with title "Maths" gives "Exam: Maths"; an empty type gives the title
  	      	// alone.
  	      	if (!cursor.getString(cursor.getColumnIndex("type")).equals("")) {
  	      		hm.put("ItemTitle", cursor.getString(cursor.getColumnIndex("type"))+": "+ 
  	      				cursor.getString(cursor.getColumnIndex("title")) );
  	      	} else {
    			hm.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
  	      	}
			hm.put("ItemDate", cursor.getString(cursor.getColumnIndex("sDate")));
			calendars.add(hm);
		}
		cursor.close();
    	return calendars;
    }
    
    public int getNew() {
		int cnt = 0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("updated", ""+getUpdated()));
		nameValuePairs.add(new BasicNameValuePair("schoolId", cfg.getSchoolMgr().getSchoolId()));
		String ret = httpClient.doPost("calendar/getNew4", nameValuePairs);
		try{
	    	JSONArray jsonRet = new JSONArray(ret);
	    	cnt = jsonRet.length();
			// An empty array leaves local data untouched. Any entries clear the whole school
			// calendar first, so afterwards only the entries in this reply remain.
			if (cnt > 0) {
				Log.i("schoolapp", "calendar/getNew4 cnt= "+cnt);
				clearRecord();
		    	addNew(jsonRet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage()+"  Exception found");
		}
		return cnt;
    }

}
