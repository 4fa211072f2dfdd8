/*
 * Keeps the current student's notices in the "notice" table and syncs them with the server. getNew
 * posts the last stored update value, addNew upserts each returned notice by id, and the reply's
 * update value is stored afterwards. fetchBySql reads rows for every query method and for
 * deleteOld. To each row map it adds an icon, a title, a date, a reply-status label and an
 * optional attachment icon. getMenus supplies the filter ids that getNoticesByStatus understands.
 * updateAnswer and updateN2sStatus change a notice's reply state in place.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.wss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NtcMgr extends SchoolAppDBHelper {
	private String tableName = "notice";
	/**
	 * Every server notice must carry all of these keys, since addNew reads each one with
	 * getString, which throws when a key is absent.
	 */
	private String[] attr = {"id", "groupName",  "studentId", "title","content","code","fileName","attachment","attachmentPath","attachmentUrl",
			"updated", "publishDate", "signDate", "n2sStatus", "n2sUpdated", "expiryDate","expire","needReply","noticeFieldAnswer","sender","attachments"}
		;
	private ArrayList<HashMap<String, String>> notices;
	
	private HashMap<String,String> ntc;

	
	public NtcMgr(Context context) {
		super(context);
		Log.i("schoolapp","NtcMgr init");
		if (cfg.getStudentMgr().getStudentId()!=null){
			lastUpdateKey = "lastUpdateNtc_"+cfg.getStudentMgr().getStudentId();
			lastUpdate    = this.getUpdated();
		}
	}
	
	public void addNew(JSONArray ary){
		JSONObject jsonObj;
		try {
			for (int i=0;i<ary.length();i++){
				jsonObj = ary.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (String s:attr){
					values.put(s,jsonObj.getString(s));
				}
				// Upsert: an unknown id is inserted, and a known id has all listed columns
				// overwritten.
				if (isExist(tableName, "id" , jsonObj.getString("id"))==false){
					db.insert(tableName, null, values);
				}else{
					db.update(tableName, values, "id = ?", new String[] {jsonObj.getString("id")});
					Log.i("schoolapp",	"NtcMgr update id="+jsonObj.getString("id"));
				}
				// Stored per row, so the progress made before a failing row is kept.
				setUpdated(jsonObj.getInt("updated"));
			}
		} catch (Exception e) {			
			e.printStackTrace();
			Log.i("schoolapp","NtcMgr addNew Exception found: "+e.getMessage());
		}		
	}

	public void dump(){
		super.dump(tableName,attr);
	}

	public HashMap<String,String> getNotice(String id) {
		// Quotes are doubled to keep the id inside the literal; returns null when no row matches.
		String sql = "select * from "+ tableName + " where id= '"+String.valueOf(id).replace("'", "''")+"'";
		ArrayList<HashMap<String,String>>  a = fetchBySql(sql);
		HashMap<String,String> ret;
		if (a.size()>0){
			ret = a.get(0);
		}else{
			ret = null;
		}
		return ret;
	}	
	
	public ArrayList<HashMap<String,String>> fetchBySql(String sql){
		notices = new ArrayList<HashMap<String,String>>();
		Cursor cursor	= db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			HashMap<String,String> map = new HashMap<String,String>();
			for (String s:attr){
				map.put(s, cursor.getString(cursor.getColumnIndex(s)));				
			}			
			// n2sStatus "6" counts as replied: it selects the red circle here and the Replied
			// label below.
			if (cursor.getString(cursor.getColumnIndex("n2sStatus")).equals("6")){				
				map.put("icon",""+ R.drawable.circle_red);				
			}else{
				map.put("icon",""+ R.drawable.circle_gray);
			}
			map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")).substring(0,10));
			// Label order matters: needReply "0" wins over any status, so such a notice shows
			// NoReply even with status 6.
			if (cursor.getString(cursor.getColumnIndex("needReply")).equals("0")){
				map.put("signed", cfg.getStr(R.string.NoReply));
			}else if(cursor.getString(cursor.getColumnIndex("n2sStatus")).equals("6")){
				map.put("signed", cfg.getStr(R.string.Replied));
			}else {
				map.put("signed", cfg.getStr(R.string.Pending) );				
			}
			// attachmentIcon is added only when attachment is non-empty, so views must cope with
			// its absence; a null attachment throws here.
			if (!cursor.getString(cursor.getColumnIndex("attachment")).equals("")){
				map.put("attachmentIcon",""+ R.drawable.file_download);
			}
			notices.add(map);
		}
		cursor.close();
		return notices;
	}
	
	/**
	 * The ids 0, 1 and 2 are the values getNoticesByStatus expects: all notices, those awaiting a
	 * reply, and those replied.
	 */
	public ArrayList<HashMap<String,String>> getMenus(){
		ArrayList<HashMap<String,String>> ret = new  ArrayList<HashMap<String,String>>();
		HashMap<String,String> map;
		
		map= new HashMap<String,String>();
		map.put("id", "0");
		map.put("code", cfg.getStr(R.string.all));
		ret.add(map);
		
		map= new HashMap<String,String>();
		map.put("id", "1");
		map.put("code", cfg.getStr(R.string.notSigned));
		ret.add(map);
		
		map= new HashMap<String,String>();
		map.put("id", "2");
		map.put("code", cfg.getStr(R.string.signed));
		ret.add(map);
		
		return ret;
	}
	
	public void deleteOld(long t){
		// Rows are read through fetchBySql so that each row's attachment path is known before the
		// row is removed.
		String sql = "select * from "+ tableName+ " where updated <"+t+" order by updated  ";
		ArrayList<HashMap<String,String>> items = fetchBySql(sql);
		File file;
		for (int i=0;i<items.size();i++){
			HashMap<String, String> map = items.get(i);
			// The attachment file lives at Config.appDir plus attachmentPath, a slash and the file
			// name; missing files are skipped.
			file = new File(Config.appDir+map.get("attachmentPath") + "/" + map.get("attachment"));			
	        if (file.exists()){	        	
				Log.i("schoolapp","deleting ntc file="+file);
				file.delete();
	        }
	        // The row is deleted by id whether or not a file was found for it.
	        db.delete(tableName, "id="+map.get("id"), null);
		}
	}
	
	public ArrayList<HashMap<String,String>> getNotices(){
		String sql = "select * from "+ tableName;
		sql += " where studentId= " + cfg.getStudentMgr().getStudentId();
		sql += " order by updated desc, id desc ";
		return fetchBySql(sql);
	}

	public ArrayList<HashMap<String,String>> getNoticesByDate(String publishDate){
		String sql = "select * from "+ tableName;
		sql += " where studentId= " + cfg.getStudentMgr().getStudentId();
		sql += " AND publishDate= '"+String.valueOf(publishDate).replace("'", "''")+"' order by id desc ";
		return fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String,String>> getNoticesByStatus(String id){
		String sql = "select * from "+ tableName;
		sql += " where studentId= " + cfg.getStudentMgr().getStudentId();
		// "1" keeps notices that need a reply and are not yet replied; "2" keeps replied ones; any
		// other id, such as "0", adds no filter.
		if (id.equals("1"))
			sql += " AND needReply=1 AND n2sStatus!=6 ";
		else if (id.equals("2"))
			sql += " AND n2sStatus=6";
		sql += " order by publishDate desc, id desc ";
		return fetchBySql(sql);
	}
	
	/**
	 * Returns the number of notices the server sent, or 0 when the reply can't be parsed.
	 */
	public int getNew(){
		int cnt=0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("updated", ""+getUpdated()));
		String ret = httpClient.doPost("notice/getNew4", nvps);
		try {
			JSONObject json = new JSONObject(ret);
			JSONArray jsonRet = new JSONArray(json.getString("notice"));
			cnt = jsonRet.length();
			if (cnt>0){
				addNew(jsonRet);
			}
			// Saved after addNew, so the server's overall value follows the per-row values.
			setUpdated( json.getInt("updated"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp",e.getMessage()+"  Exception found");
		}		
		return cnt;
	}

	/**
	 * notice is a JSON object with n2sStatus, n2sUpdated and noticeFieldAnswer; if any key is
	 * missing or the text won't parse, nothing is written.
	 */
	public void updateAnswer(String id,String notice){
		Log.i(toString(),"update notice id="+id);
		try {
			JSONObject jsonObj= new  JSONObject(notice);
			ContentValues values = new ContentValues();
			values.put("n2sStatus", jsonObj.getString("n2sStatus"));
			values.put("n2sUpdated", jsonObj.getString("n2sUpdated"));
			values.put("noticeFieldAnswer", jsonObj.getString("noticeFieldAnswer"));            
			db.update(tableName, values, "id = ?", new String[] {id});
		} catch (Exception e) {
			e.printStackTrace();
		}         
	}
	
	
	/**
	 * Sets only n2sStatus; passing 6 makes the notice count as replied in fetchBySql and in the
	 * status filters.
	 */
	public void updateN2sStatus(String id,int s) {
		ContentValues values = new ContentValues();
		values.put("n2sStatus", s);
		db.update(tableName, values, "id = ?", new String[] {id});
	}
	
}
