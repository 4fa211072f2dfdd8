/*
 * Stores leave records in the "leave" table and returns them as string maps with display fields
 * added. addNew parses one JSON leave string and inserts it only if its id is new. getNew posts
 * the value from getUpdated to "leave/getUpdate" and passes the returned array to updateStatus,
 * which inserts new ids and, for known ids, overwrites only sta, status and remark. Both write
 * paths pass the item's updated value to setUpdated. getLeave and getLeaves build SQL and go
 * through fetchBySql, which adds the status icon, the leave type text and the combined start and
 * end strings.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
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

public class LveMgr extends SchoolAppDBHelper {
	
	private String tableName = "leave";
	/**
	 * Every JSON leave must carry all of these keys, or getString throws and the item is not
	 * stored.
	 */
	private String[] attr = {"id","studentId","content","startDate","ampmStartDate","endDate","ampmEndDate",
			"remark","leaveType","created","updated", "status"};

	private ArrayList<HashMap<String, String>> leaves;

	public LveMgr(Context con) {
		super(con);
		Log.i(this.toString(), "LveMgr init");
		if(cfg.getStudentMgr().getStudentId()!=null) {
			lastUpdateKey = "lastUpdateLve_" + cfg.getStudentMgr().getStudentId(); 
			lastUpdate = getUpdated();
		}
	}
	
	/**
	 * setUpdated is called only when a new row is inserted; a known id leaves both the row and the
	 * update value unchanged.
	 */
	public void addNew(String strLeave) {
        try {
        	JSONObject jsonObj = new JSONObject(strLeave);
			
			if (!isExist(tableName, "id", jsonObj.getString("id"))) {
				ContentValues values =  new ContentValues();
				for (String s : attr) {
					values.put(s, jsonObj.getString(s));
				}
	            db.insert ( tableName, null, values);
    			setUpdated(jsonObj.getInt("updated"));
    			Log.i(this.toString(), "LveMgr addNew id="+jsonObj.getString("id") + " content=" + jsonObj.getString("content"));
			}
			else {
				Log.i(this.toString(), "LveMgr addNew isExist id="+jsonObj.getString("id"));
			}
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.i(this.toString(), e.getMessage() +"LveMgr addNew Exception found");
        }

	}
		
	public ArrayList<HashMap<String, String>>  fetchBySql(String sql) {
		leaves = new ArrayList<HashMap<String, String>> ();
		// leaveType is used as an index into this resource array; a value outside its range throws
		// and abandons the whole fetch.
		String[] aryLeaveType = Config.getStringArray(R.array.aryLeaveType);
		Cursor cursor = db.rawQuery(sql, null);
	    while (cursor.moveToNext()) {
	    	HashMap<String, String> lve = new HashMap<String, String> ();
	    	for (String s : attr) {
	    		lve.put(s, cursor.getString(cursor.getColumnIndex(s)));
	    	}
	    	// Status "1" gets a red circle and any other status a gray one; the drawable id is
	    	// kept as a string.
	    	if (cursor.getString(cursor.getColumnIndex("status")).equals("1") )
	    		lve.put("icon", ""+ R.drawable.circle_red);	    		
	    	else
	    		lve.put("icon", ""+ R.drawable.circle_gray);

	    	lve.put("leaveTypeStr", aryLeaveType[Integer.valueOf(lve.get("leaveType"))]);
	    	// Joins the date and its AM/PM part with one space, e.g. startDate D and ampmStartDate
	    	// "AM" give "D AM".
	    	lve.put("startDateStr", lve.get("startDate") + " " + lve.get("ampmStartDate"));
	    	lve.put("endDateStr", lve.get("endDate") + " " + lve.get("ampmEndDate"));	    	
	    	leaves.add(lve); 
	    	
	    }
	    cursor.close();
		return  leaves;
	}

	
	public HashMap<String, String> getLeave(String id) {
		// The id is placed in the SQL as a bare value; null is returned when no row matches.
		String sql = "select * from "+ tableName + " where id= " + id;
		Log.i("schoolapp", " getLeave sql=" + sql);
		ArrayList<HashMap<String, String>> lves = fetchBySql(sql);
		return lves.size() > 0 ? lves.get(0) : null;
	}
	
	public ArrayList<HashMap<String, String>> getLeaves() {
		// Filters by cfg.getStudentMgr().getId() and lists the most recently updated leave first.
		String sql = "select * from "+ tableName + " where studentId=" + cfg.getStudentMgr().getId() + " order by updated desc ";
		return fetchBySql(sql);
	}
	

	/**
	 * Returns how many items the response held, or 0 when it cannot be parsed as a JSON array.
	 */
	public int getNew() {
		int cnt = 0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    nvps.add(new BasicNameValuePair("updated", ""+ getUpdated()));
	    String ret = httpClient.doPost("leave/getUpdate", nvps);
        try {
        		
        	// This endpoint's body is a bare JSON array, unlike the object returned for homework.
        	JSONArray jsonRet  = new JSONArray(ret);	        
	        cnt = jsonRet.length();	        
	        if (cnt > 0) {
	        	Log.i("schoolapp", "leave/getUpdate cnt= " + cnt);
				updateStatus(jsonRet);
			}
      
        } 
		
		catch (Exception e) {
        	
        	e.printStackTrace();
        	Log.i("schoolapp", e.getMessage()+ "  Exception found");
		
        }
        return cnt;
	}
	
	
	/**
	 * One try wraps the loop, so a failing item stops the rest while earlier writes and update
	 * values stay.
	 */
	public void updateStatus(JSONArray ary) {
        try {			
			for(int i=0;i<ary.length();i++) {				
				JSONObject jsonObj = ary.getJSONObject(i);	
				ContentValues values =  new ContentValues();
				if (!isExist(tableName, "id", jsonObj.getString("id"))) {					
					for (String s : attr) {
						values.put(s, jsonObj.getString(s));
					}
					db.insert (tableName, null, values);
					Log.i(this.toString(), "LveMgr addNew id="+jsonObj.getString("id") + " content=" + jsonObj.getString("content"));
				}
				else {
					// sta is written only on update; it is not among attr, so inserted rows do not
					// receive it.
					values.put("sta", jsonObj.getString("sta"));
					values.put("status", jsonObj.getString("status"));
					values.put("remark", jsonObj.getString("remark"));
					db.update(tableName, values, "id = ?", new String[]{jsonObj.getString("id")});
					Log.i("schoolapp", "LveMgr updateStatus id="+jsonObj.getString("id"));
				}
				// Called for every item, inserted or updated, in array order.
				setUpdated(jsonObj.getInt("updated"));
			}
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.i("schoolapp", "LveMgr updateStatus Exception found: "+ e.getMessage());
        }
        
	}

}
