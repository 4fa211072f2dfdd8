/*
 * Keeps a local SQLite copy of one student's attendance records and turns it into display maps.
 * getNew posts the last update mark to "attendance/getNew" and passes the returned records to
 * addNew. addNew inserts or updates each row by id and downloads its in and out pictures; getNew
 * then stores the server's new mark. fetchBySql, getMessages and getMessage read the table back
 * for the current student, as per-day maps with titles and picture paths or as monthly totals. The
 * mark is kept under a key tied to the student id, which is set only when a student is selected at
 * construction.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.wss.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttMgr extends SchoolAppDBHelper {
    
	private String tableName = "attendance_report";
	/**
	 * Column names read from each JSON record and from each cursor row. Every one must exist in
	 * both, or that record or that query fails.
	 */
	private String[] attr = {"id", "studentId", "payDate", "leaveType", "inDate", "inTime", "inPic", "outDate", 
			"outTime", "outPic", "exempt", "remark", "late", "early", "status", "updated"};
	private ArrayList<HashMap<String, String>> messages;
	private HashMap<String, String> msg;
	/**
	 * Per-instance flag: while one getNew call is running on this object, a second call returns 0
	 * at once.
	 */
	private boolean getNewRunning = false;	

	public AttMgr(Context ctx){
    	super(ctx);
    	// With no student selected, lastUpdateKey and lastUpdate keep their inherited values.
    	if (cfg.getStudentMgr().getStudentId() != null) {
    		lastUpdateKey = "lastUpdateAtt_"+cfg.getStudentMgr().getStudentId();
        	lastUpdate = getUpdated();
        	Log.i(this.toString(), "AttMgr new lastUpdateKey="+lastUpdateKey+" lastUpdate="+lastUpdate);
    	}
	}

	public void addNew(JSONArray jsonRet) {
    	JSONObject jsonObj;
    	for (int i=0; i<jsonRet.length(); i++){
    		// A record that fails is skipped, so the ones after it are still stored.
    		try{
    			jsonObj = jsonRet.getJSONObject(i);
    			Log.i(this.toString(), "AttMgr addNew jsonObj="+jsonObj);
    			ContentValues values = new ContentValues();
    			for (String a: attr) {
        			values.put(a, jsonObj.getString(a));
    			}
    			// Records are matched by id: one seen before replaces the stored row, so a record
    			// sent twice leaves a single row.
    			if (!isExist(tableName, "id", jsonObj.getString("id")))
    				db.insert(tableName, null, values);
    			else {
    				db.update(tableName, values, "id = ?", new String[] {jsonObj.getString("id")});
     				Log.i("schoolapp", "AttMgr update id="+jsonObj.getString("id"));
    			}
    			// A picture is fetched only when both its file name and its URL are non-empty. A
    			// missing "inPicUrl" key throws here, after the row has already been written.
    			if (!jsonObj.getString("inPic").equals("") && !jsonObj.getString("inPicUrl").equals("")) {
    				String attachmentPath =  "attendance/"+jsonObj.getString("studentId");
    				// The file name comes from the server, so its resolved path is checked against
    				// the attendance folder before any download. A name such as "../../x" escapes
    				// the folder and is only logged.
    				if (isWithinAttendanceDir(attachmentPath, jsonObj.getString("inPic")))
    					Config.downloadAtt(jsonObj.getString("inPicUrl"), attachmentPath, jsonObj.getString("inPic"));
    				else
    					Log.i(this.toString(), "AttMgr addNew invalid inPic path id="+jsonObj.getString("id"));
    			}
    			if (!jsonObj.getString("outPic").equals("") && !jsonObj.getString("outPicUrl").equals("")) {
    				String attachmentPath =  "attendance/"+jsonObj.getString("studentId");
    				if (isWithinAttendanceDir(attachmentPath, jsonObj.getString("outPic")))
    					Config.downloadAtt(jsonObj.getString("outPicUrl"), attachmentPath, jsonObj.getString("outPic"));
    				else
    					Log.i(this.toString(), "AttMgr addNew invalid outPic path id="+jsonObj.getString("id"));
    			}
    			Log.i(this.toString(), 
    					"AttMgr addNew id="+jsonObj.getString("id")+
    					" studentId="+jsonObj.getString("studentId")+
    					" inPicUrl="+jsonObj.getString("inPicUrl")+
    					" outPicUrl="+jsonObj.getString("outPicUrl"));
    			// The mark moves forward record by record, so after one record fails, the records
    			// after it still move the mark to their own "updated" value.
    			setUpdated(jsonObj.getInt("updated"));
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.i(this.toString(), e.getMessage()+" , AttMgr addNew Exception found");
    		}
    	}
    }	

	private static boolean isWithinAttendanceDir(String attachmentPath, String fileName) throws IOException {
		File base = new File(Config.appDir + "attendance").getCanonicalFile();
		File target = new File(new File(Config.appDir + attachmentPath), fileName).getCanonicalFile();
		// Canonical paths resolve ".." and links. The trailing separator keeps a sibling folder
		// such as "attendance2" from passing as inside "attendance". An IOException goes to
		// addNew's catch and skips the rest of that record.
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	public void deleteOld(long reserved) {
		// Removes every row whose updated value is below reserved, for all students.
		String sql = "delete from "+tableName+" where updated < '"+reserved+"'";
		db.execSQL(sql);
	}
	
    public void dump() {
    	super.dump(tableName, attr);
    }
    
	/**
	 * q must select every column in attr, because each one is looked up by name. The returned list
	 * is also kept in messages, which is replaced on each call.
	 */
	public ArrayList<HashMap<String, String>> fetchBySql(String q) {
		messages = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(q, null);
		while (cursor.moveToNext()){
		  HashMap<String, String> hm = new HashMap<String, String>();
	      for (String a: attr) {
	    	  hm.put(a, cursor.getString(cursor.getColumnIndex(a)));
	      }
	      // A zero inDate means no check-in, so the title is empty and no inPicPath key is added.
	      // Otherwise the title is the first five characters of inTime: "08:15:32" gives "08:15".
	      // This holds only when inTime is longer than five characters, so "08:15" itself gives
	      // "".
	      if (cursor.getString(cursor.getColumnIndex("inDate")).equals("0000-00-00")) {
	    	  hm.put("inTitle", "");
	      } else {
	    	  String inTime = cursor.getString(cursor.getColumnIndex("inTime"));
	    	  if (inTime.length() > 5)
	    		  hm.put("inTitle", inTime.substring(0, 5));
	    	  else
	    		  hm.put("inTitle", "");
	          if (cursor.getString(cursor.getColumnIndex("inPic")).equals("") || cursor.getString(cursor.getColumnIndex("inPic")).equals("null"))
	        	  hm.put("inPicPath", cfg.getStudentMgr().getStudentPhoto());
	          else 
	        	  hm.put("inPicPath", Config.appDir+"attendance/"+cursor.getString(cursor.getColumnIndex("studentId"))+
	        		  "/"+cursor.getString(cursor.getColumnIndex("inPic")));
	      }
	      if (cursor.getString(cursor.getColumnIndex("outDate")).equals("0000-00-00")) {
	    	  hm.put("outTitle", "");
	      } else {
	    	  // Here five characters are enough. When outTime is shorter or is "null", no outTitle
	    	  // key is put at all, so readers must handle a missing key.
	    	  if (cursor.getString(cursor.getColumnIndex("outTime")).length() >= 5 && 
	    			  	!cursor.getString(cursor.getColumnIndex("outTime")).equals("null")) 
	    		  hm.put("outTitle", cursor.getString(cursor.getColumnIndex("outTime")).substring(0, 5));
	          if (cursor.getString(cursor.getColumnIndex("outPic")).equals("") || cursor.getString(cursor.getColumnIndex("outPic")).equals("null"))
	        	  hm.put("outPicPath", cfg.getStudentMgr().getStudentPhoto());
	          else 
	        	  hm.put("outPicPath", Config.appDir+"attendance/"+cursor.getString(cursor.getColumnIndex("studentId"))+
	        		  	"/"+cursor.getString(cursor.getColumnIndex("outPic")));
	      }
	      // Only the string "1" marks a late arrival; the label is the localized Late text in
	      // brackets.
	      if (cursor.getString(cursor.getColumnIndex("late")).equals("1")) {
	    	  hm.put("inLate", "("+cfg.getStr(R.string.Late)+")");
	      }else {
	    	  hm.put("inLate", "");
	      }
  	      hm.put("ItemDate", cursor.getString(cursor.getColumnIndex("payDate")));
	      messages.add(hm);
	    }
	    cursor.close();
		Log.i(this.toString(), "fetchBySql messages="+messages.toString());
		return messages;
	}
	
	public HashMap<String, String> getMessage(int yy, int mm) {
		HashMap<String, String> hm = new HashMap<String, String>();
		boolean isEmpty = true;
		String attrCnt[] = {"total", "present", "absent", "pleave", "sleave", "late", "early"};
		// The month is padded to two digits, so mm = 3 matches payDate values that start with yy
		// followed by "-03-".
		String m = String.format("%d-%02d-", yy, mm);
		// Status 1 counts as present, 0 and 2 as absent, and 3 and 4 as the two kinds of leave.
		// Late and early are counted apart from status, so one row can add to both present and
		// late.
		String sql = 
			"SELECT count(*) as total, "+
			"sum(CASE WHEN ar.status=1 THEN 1 ELSE 0 END) as present, " +
			"sum(CASE WHEN ar.status=0 OR ar.status=2 THEN 1 ELSE 0 END) as absent, "+
			"sum(CASE WHEN ar.status=3 THEN 1 ELSE 0 END) as pleave, "+
			"sum(CASE WHEN ar.status=4 THEN 1 ELSE 0 END) as sleave, "+
			"sum(CASE WHEN ar.late=1 THEN 1 ELSE 0 END) as late, "+
			"sum(CASE WHEN ar.early=1 THEN 1 ELSE 0 END) as early "+
			"FROM "+tableName+" ar WHERE studentId="+cfg.getStudentMgr().getStudentId()+" and payDate like '"+m+"%'  ";
		messages = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql, null);
		// An aggregate without GROUP BY returns one row even when no record matches. In that case
		// total is "0" and the sums come back null rather than "0".
		while (cursor.moveToNext()){
		  for (String a: attrCnt) {
			  hm.put(a, cursor.getString(cursor.getColumnIndex(a)));
		  }
		  isEmpty = false;
		  break;
	    }
	    cursor.close();
	    if (isEmpty)
	    	hm = null;
		return hm;
	}
	
    public ArrayList<HashMap<String, String>> getMessages() {
    	String sql =
    		"select * from "+tableName+" where studentId="+cfg.getStudentMgr().getStudentId()+
    		" order by payDate desc ";
    	return fetchBySql(sql);
    }

    public ArrayList<HashMap<String, String>> getMessages(int yy, int mm) {
    	String m = String.format("%d-%02d-", yy, mm);
    	String sql =
    		"select * from "+tableName+" where studentId="+cfg.getStudentMgr().getStudentId()+
    		" and payDate like '"+m+"%' order by payDate desc ";
    	return fetchBySql(sql);
    }

    public int getNew() {
		int cnt = 0;
		if (getNewRunning) {
			Log.i("schoolapp", " att getNew Running ");
			return cnt;
		}
		getNewRunning = true;
    	AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	// The stored mark tells the server which records are newer than the last sync.
    	nameValuePairs.add(new BasicNameValuePair("updated", ""+getUpdated()));
    	String ret = httpClient.doPost("attendance/getNew", nameValuePairs);
    	try{
    		// The reply must be an object with an "attendance" array and an "updated" number. An
    		// empty reply from doPost fails to parse here, so getNew returns 0 and the mark stays
    		// unchanged.
    		JSONObject json = new JSONObject(ret);
    		JSONArray jsonRet = new JSONArray(json.getString("attendance"));
    		cnt = jsonRet.length();
    		if (cnt > 0) {
    			Log.i("schoolapp", "attendance/getNew cnt= "+cnt);
    			addNew(jsonRet);
    		}
    		// Runs even when the array is empty, so the mark ends at the server's value, not at
    		// the last record's value.
    		setUpdated(json.getInt("updated"));
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.i("schoolapp", e.getMessage()+"  Exception found");
    	}
		// Also reached after any exception caught above, so a failed sync does not block later
		// calls.
		getNewRunning = false;
		return cnt;
    }

}
