/*
 * Keeps homework fetched from the server in the local "homework" and "subject" tables and reads it
 * back as lists of string maps for list and detail screens. getNew posts the value from getUpdated
 * to "homework/getNew3", hands the homework array to addNew and the "homework_reply" array to the
 * HwkReply held by cfg, then passes the response's own updated value to setUpdated. addNew inserts
 * or overwrites rows by id, and adds a subject row the first time a homework brings a new subject
 * for a student. Most list queries go through fetchBySql, which adds colour, code and display
 * texts. The subjectId field set by getHomeworksBySubject also steers later getHomeworks calls.
 * deleteOld drops rows older than a timestamp together with their attachment files.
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

public class HwkMgr extends SchoolAppDBHelper {
	
	private String tableName = "homework";
	/**
	 * Each JSON item must carry every one of these keys, since getString throws on a missing key
	 * and addNew then skips that item; the same names are read back from cursors.
	 */
	private String[] attr = {"id", "studentId", "title", "subjectId", "groupId", "fileName", "attachment",
			"attachmentPath", "attachmentUrl", "publishDate", "handinDate", "updated", "marks", "remark", "missing", "groupName"};
	private String[] attrSubject = {"id", "studentId", "name", "code"};

	private ArrayList<HashMap<String, String>> homeworks;
	private HashMap<String, String> hwk;
	/**
	 * Picked by subjectId modulo the 10 entries, e.g. subjectId 23 gives index 3, "#6DCA48", so
	 * each subject keeps one colour.
	 */
	private String[] subjectColors = {"#2C6644",  "#6D3131", "#F074D9", "#6DCA48", "#C64A6D", "#858E88", "#4B59D0", "#EBBA29","#BB65EA","#65B0EA"};
	/**
	 * Filter mode set by getHomeworksBySubject and read again by getHomeworks: a positive value
	 * filters by that subject, -1 lists hand-in dates from today on, and anything else lists
	 * everything by publish date.
	 */
	private int subjectId = 0 ;
	

	public HwkMgr(Context con) {
		super(con);
		Log.i("schoolapp", "HwkMgr init");
		// The per-student key and the stored update value are set only when a student id is known;
		// otherwise both stay as they were.
		if(cfg.getStudentMgr().getStudentId()!=null) {
			lastUpdateKey = "lastUpdateHwk_" + cfg.getStudentMgr().getStudentId(); 
			lastUpdate = getUpdated();
		}
	}
	
	
	public void addNew(JSONArray ary) {
		for(int i=0;i<ary.length();i++) {				
			// An item that fails is skipped, so the ones after it are still stored.
			try {
				JSONObject jsonObj = ary.getJSONObject(i);				
				Log.i("schoolapp", "HwkMgr addNew jsonObj : "+ jsonObj);
				ContentValues values =  new ContentValues();
				
				for (String s : attr) {
					values.put(s, jsonObj.getString(s));
				}
				// Only a new homework id can add a subject row; updating an existing homework
				// leaves the subject table alone.
				if (!isExist(tableName, "id", jsonObj.getString("id"))) {
					db.insert (tableName, null, values);
					// Insert subject table
					if(!jsonObj.getString("subjectId").equals("0")) {
						// Subjects are keyed by the pair (subjectId, studentId), so the same
						// subject is stored once for each student.
						if (!isExistSubject(jsonObj.getString("subjectId"),jsonObj.getString("studentId") )) {
							values =  new ContentValues();
							values.put("id", jsonObj.getString("subjectId"));
							values.put("studentId", jsonObj.getString("studentId"));
							values.put("name", jsonObj.getString("subjectName"));
							values.put("code", jsonObj.getString("subjectCode"));
							db.insert ("subject", null, values);
						}
					}	
				}
				else {
					db.update(tableName, values, "id = ?", new String[]{jsonObj.getString("id")});
					Log.i("schoolapp", "HwkMgr update id="+jsonObj.getString("id"));
				}
				// Reached only when the write did not throw, so a skipped item does not pass its
				// updated value on.
				setUpdated(jsonObj.getInt("updated"));
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp", "HwkMgr addNew Exception found: "+ e.getMessage());
			}
		}
        
	}
	
	
	public void deleteOld(long timestamp) {
		// Selects rows whose updated value is below the timestamp; the join only adds the subject
		// code, and the deletion itself uses just the homework columns.
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id WHERE hwk.updated < "+ timestamp+" order by updated  ";
		Log.i("schoolapp", "HwkMgr deleteOld sql: " + sql);
		ArrayList<HashMap<String, String>> items = fetchBySql(sql);
		for(int j=0;j<items.size();j++) {
			HashMap<String, String> item = items.get(j);
			if (!item.get("attachment").equals("")) {
				// The path is appDir + attachmentPath + "/" + attachment, e.g. appDir "/sd/app/",
				// attachmentPath "hwk" and attachment "a.pdf" give "/sd/app/hwk/a.pdf".
				File f1 = new File (Config.appDir + item.get("attachmentPath") + "/" + item.get("attachment"));	    			
			    // The file is deleted only if it exists and its resolved path lies under the app
			    // directory, so a stored path with ".." cannot point the deletion elsewhere.
			    if(f1.exists() && isInsideAppDir(f1)) {	    				
    				Log.i("schoolapp", "deleting homework file=" + f1);
    				f1.delete();
	    		}
			}
			// The row is removed whether or not a file was deleted.
			db.delete(tableName, "id="+item.get("id"),null); 
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test, and the added
	 * separator stops a sibling such as "/sd/app2" from matching base "/sd/app"; e.g.
	 * "/sd/app/../x" resolves to "/sd/x" and fails.
	 */
	private static boolean isInsideAppDir(File f) {
		try {
			String base = new File(String.valueOf(Config.appDir)).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so its file is kept.
			return false;
		}
	}

	public void dump() {
		super.dump(tableName, attr);
	}
	
	
	/**
	 * Returns an empty map when no row matches the id; the join matches subject on id alone, so if
	 * several rows come back, the values of the last one remain.
	 */
	public HashMap<String, String> getHomework(String id) {
		HashMap<String, String> hwk = new HashMap<String, String> ();
		Cursor cursor = db.rawQuery("select hwk.*, sjt.code, sjt.name as subjectName from " + tableName + " hwk LEFT join subject sjt on hwk.subjectId=sjt.id where hwk.id=? ", new String[]{id});
	    while (cursor.moveToNext()) {
	    	for (String s : attr) {
	    		hwk.put(s , cursor.getString(cursor.getColumnIndex(s)));
	    	}
	    	// Uses the same colour rule as fetchBySql, so a homework has one colour in the list
	    	// and in the detail view.
	    	int subjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
	    	int idx = subjectId % subjectColors.length;
    		hwk.put("bgColor",  subjectColors[idx]);
	    	hwk.put("code",  cursor.getString(cursor.getColumnIndex("code"))); 
	    	hwk.put("subjectName",  cursor.getString(cursor.getColumnIndex("subjectName"))); 
	    }
	    cursor.close();
		return hwk;
	}
	
	
	/**
	 * Replaces the homeworks field with a fresh list on each call. attr columns missing from the
	 * result are skipped, but subjectId, code, title, publishDate, handinDate and attachment must
	 * be in the result, because their column index is used directly.
	 */
	public ArrayList<HashMap<String, String>>  fetchBySql(String sql) {
		homeworks = new ArrayList<HashMap<String, String>> ();
		Cursor cursor = db.rawQuery(sql, null);
	    while (cursor.moveToNext()) {
	    	HashMap<String, String> hwk = new HashMap<String, String> ();
	    	for (String s : attr) {
	    		int i = cursor.getColumnIndex(s); 
	    		if(i>=0)
	    			hwk.put(s , cursor.getString(i));
	    	}
	    	// Map bgColor, code and list item texts
	    	int subjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
	    	int idx = subjectId % subjectColors.length;
    		hwk.put("bgColor",  subjectColors[idx]);
	    	hwk.put("code",  cursor.getString(cursor.getColumnIndex("code"))); 
	    	hwk.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
	    	hwk.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")));
	    	// Puts the localized hand-in label from cfg.getStr, then ": ", then the stored
	    	// handinDate.
	    	hwk.put("ItemHandinDate", cfg.getStr(R.string.handinDate) + ": " + cursor.getString(cursor.getColumnIndex("handinDate")));
	    	if(!cursor.getString(cursor.getColumnIndex("attachment")).equals("")) {
	    		// The drawable id is kept as a decimal string; rows with an empty attachment get
	    		// no attachmentIcon key at all.
	    		hwk.put("attachmentIcon", ""+ R.drawable.attachment_icon);
	    	}
	    	homeworks.add(hwk);
	    }
	    cursor.close();
		return  homeworks;
	}
	
	public ArrayList<HashMap<String, String>> getHomeworks() {
		homeworks = new ArrayList<HashMap<String, String>> ();
		// Also left joins homework2student on the homework id, so its columns appear in each row,
		// and a homework with several matching rows there is listed once per match.
		String sql = "select hwk.*, sjt.code, h2s.* from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId LEFT JOIN homework2student h2s ON hwk.id=h2s.homeworkId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId()+"'";
		// Reads the subjectId field left by the last getHomeworksBySubject call; its starting
		// value 0 lists all homework by publish date, newest first.
		if(subjectId>0)
			sql += " AND subjectId= " + subjectId + " order by id desc ";		
		else if (subjectId==-1)
			sql += " AND handinDate >= date('now')  order by handinDate ";
		else
			sql += " order by publishDate desc ";
		return fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksByDate(String date) {
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() + "'";
		// The date string must equal publishDate exactly.
		sql += " AND publishDate= '" + date + "' order by id desc ";		
		return fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksByHandin(String date) {
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() + "'";
		sql += " AND handinDate= '" + date + "' order by id desc ";		
		return fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksByGroup(String groupId) {
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() + "'";
		// An empty groupId adds no filter and no ORDER BY, so every homework of the student comes
		// back in unspecified order.
		if(!groupId.isEmpty())
			sql += " AND groupId= " + groupId + " order by id desc ";		
		return fetchBySql(sql);
	}
		
	public ArrayList<HashMap<String, String>> getHomeworksBySubject(String subId) {
		// Integer.valueOf throws on a non-numeric id before any query runs; the value stays in the
		// field for later getHomeworks calls.
		subjectId = Integer.valueOf(subId);
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id and hwk.studentId=sjt.studentId where hwk.studentId= '" + cfg.getStudentMgr().getStudentId() + "'";
		if(subjectId>0)
			sql += " AND subjectId= " + subjectId + " order by id desc ";
		else if (subjectId==-1)
			sql += " AND handinDate >= date('now')  order by handinDate ";
		else
			sql += " order by publishDate desc ";			
		return fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> getHwkGroup()
	{
		ArrayList<HashMap<String, String>> l = new ArrayList<HashMap<String, String>> ();
		// DISTINCT applies to the (groupId, groupName) pair, so a group stored under two names is
		// listed twice.
		String sql = "select DISTINCT groupId, groupName from " + tableName + " where studentId= '" + cfg.getStudentMgr().getStudentId()+"'  ORDER BY groupName";
		Cursor cursor = db.rawQuery(sql, null);
	    while (cursor.moveToNext()) {
	    	HashMap<String, String> g = new HashMap<String, String> ();
	    	g.put("groupId" , cursor.getString(cursor.getColumnIndex("groupId")));
	    	g.put("groupName" , cursor.getString(cursor.getColumnIndex("groupName")));
	    	l.add(g);		    	
	    }
	    cursor.close();
		return l;
	}
	

	/**
	 * Returns the number of homework items received, replies not counted, or 0 when the response
	 * cannot be parsed; if a later step throws, the count already set is still returned.
	 */
	public int getNew() {
		int cnt = 0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    nvps.add(new BasicNameValuePair("updated", ""+ getUpdated()));
	    String ret = httpClient.doPost("homework/getNew3", nvps);
        try {	
        	JSONObject json = new JSONObject(ret);
        	// Add homework
        	JSONArray jsonRet  = new JSONArray(json.getString("homework"));
        	cnt = jsonRet.length();	        
	        if (cnt > 0) {
	        	Log.i("schoolapp", "homework/getNew3 homework cnt= " + cnt);
	        	addNew(jsonRet);        
        	}
	        //Add homework reply
	        JSONArray jsonReply  = new JSONArray(json.getString("homework_reply"));
	        if (jsonReply.length()>0) {
	        	cfg.getHwkReply().addNew(jsonReply);
        	}
        	// Runs after addNew has passed each item's value on, and is skipped if any earlier
        	// step threw.
        	setUpdated(json.getInt("updated"));
        } 
		
		catch (Exception e) {        	
        	e.printStackTrace();
        	Log.i("schoolapp", e.getMessage()+ "  Exception found");
			
        }
        return cnt;
	}
	
	
	/**
	 * True when at least one subject row has this id for this student; both values are bound as
	 * query parameters.
	 */
	public boolean isExistSubject(String subjectId, String studentId) {
		boolean isEx = false;		
		String Query = "Select * from subject  where id=? and studentId=?";
	    Cursor cursor = db.rawQuery(Query, new String[]{subjectId, studentId});
	    if(cursor.getCount() > 0){
	        isEx = true;
	    }
	    cursor.close();
	    return isEx;
	}
	
	
}
