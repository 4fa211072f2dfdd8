/*
 * Keeps a local copy of the current student's messages in the "message" table and syncs it with
 * the server. getNew posts the last stored update value, passes the returned array to addNew, and
 * then stores the update value from the server's reply. addNew inserts or updates each row by id.
 * Read methods build SQL and pass it to fetchBySql, which turns each row into a string map and
 * adds the "icon", "ItemTitle" and "ItemDate" keys. The constructor sets the per-student update
 * key only when a student id is present.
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

public class MsgMgr extends SchoolAppDBHelper {
	private String tableName = "message";
	/**
	 * Column names shared by addNew, fetchBySql and getLastMessage; every server object must carry
	 * each of these keys.
	 */
	private String[] attr = {"id", "studentId", "content", "pushType", "refId","updated","publishDate","groupName","m2sStatus","sender"};
	private ArrayList<HashMap<String,String>> messages;	
	private HashMap<String, String> msg;
	/**
	 * Set while getNew is in progress, so a second call returns 0 instead of sending another
	 * request.
	 */
	private boolean getNewRunning=false;
	
	public MsgMgr(Context context) {
		super(context);
		Log.i(toString(),"MsgMgr new");
		if (cfg.getStudentMgr().getStudentId()!=null){
			// Update state is keyed per student, e.g. student 12 uses "lastUpdateMsg_12".
			lastUpdateKey = "lastUpdateMsg_"+cfg.getStudentMgr().getStudentId();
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
					// getString throws on a missing key, which ends the whole loop in the catch
					// below; rows already written stay.
					values.put(s,jsonObj.getString(s));
				}
				// Upsert by id: a new id is inserted, and a known id has every listed column
				// overwritten.
				if (isExist(tableName, "id" , jsonObj.getString("id"))==false){
					db.insert(tableName, null, values);
				}else{
					db.update(tableName, values, "id = ?", new String[] {jsonObj.getString("id")});
					Log.i("schoolapp",	"MsgMgr update id="+jsonObj.getString("id"));
				}
				// Advances the stored update value row by row, so a failure part-way keeps the
				// progress of earlier rows.
				setUpdated(jsonObj.getInt("updated"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(toString(),e.getMessage()+"MsgMgr addNew Exception found");
		}
	}



	public void deleteOld(long t){
		String sql = "delete from "+tableName+" where updated < '"+t+"'";
		db.execSQL(sql);
	}
	
	public void dump(){
		super.dump(tableName,attr);
	}

	public ArrayList<HashMap<String,String>> fetchBySql(String sql){
		messages = new ArrayList<HashMap<String,String>>();
		Cursor cursor	= db.rawQuery(sql, null);
		int pushType;
		while (cursor.moveToNext()) {
			HashMap<String,String> map = new HashMap<String,String>();
			for (String s:attr){
				map.put(s, cursor.getString(cursor.getColumnIndex(s)));				
			}			
			// pushType must be numeric. The switch maps 2, 3, 4 and 6 to their own drawables, and
			// maps 5 or any other value to the same icon. The icon is stored as the resource id in
			// decimal text.
			pushType = Integer.valueOf(cursor.getString(cursor.getColumnIndex("pushType")));
			switch(pushType){
			case 5:
				map.put("icon",""+ R.drawable.ksirc);
				break;
			case 6:
				map.put("icon",""+ R.drawable.attendance);
				break;
			case 4:
				map.put("icon",""+ R.drawable.leave);
				break;
			case 3:
				map.put("icon",""+ R.drawable.kbruch);
				break;
			case 2:
				map.put("icon",""+ R.drawable.knotes);
				break;
			default:
				map.put("icon",""+ R.drawable.ksirc);
				break;
			}
			map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("content")));
			// Keeps only the first ten characters of publishDate; a shorter or null value throws.
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")).substring(0,10));			
			messages.add(map);
		}
		cursor.close();
		return messages;
	}
	
	public HashMap<String, String> getLastMessage(){
		HashMap<String,String> map = new HashMap<String,String>();
		String sql = "select * from "+ tableName+ " order by updated desc limit 1 ";
		Cursor cursor	= db.rawQuery(sql, null);
		// Returns null, not an empty map, when the table has no rows.
		if (cursor.getCount()==0){
			map = null;
		}else{
			while (cursor.moveToNext()) {
				for (String s:attr){
					int i = cursor.getColumnIndex(s);
					if (i>=0){
						map.put(s, cursor.getString(i));
					}				
				}
			}
		}
		cursor.close();
		return map;
		
	}
	
	public HashMap<String,String> getMessage(String id){
		// Single quotes are doubled so the id stays inside the SQL literal, e.g. a'b becomes
		// 'a''b'.
		String sql = "select * from "+ tableName + " where id= '"+String.valueOf(id).replace("'", "''")+"'";
		ArrayList  a = fetchBySql(sql);
		HashMap<String,String> ret;
		if (a.size()>0){
			Log.i(toString(),"a= "+a.toString());
			ret = (HashMap<String,String>) a.get(0);
		}else{
			Log.i(toString(),"return null ");
			ret = null;
		}
		return ret;
	}

	public HashMap<String,String> getMessageByPrefix(String id){
		// Matches ids that start with the given text; with no ORDER BY, the database decides which
		// match comes first.
		String sql = "select * from "+ tableName + " where id like '"+String.valueOf(id).replace("'", "''")+"%'";
		ArrayList<HashMap<String,String>>  a = fetchBySql(sql);
		Log.i(toString(),"a.size()= "+a.size());
		HashMap<String,String> ret;
		if (a.size()>0){
			Log.i(toString(),"a= "+a.toString());
			ret = a.get(0);
		}else{
			Log.i(toString(),"return null ");
			ret = null;
		}
		return ret;
	}
	
	public ArrayList<HashMap<String,String>> getMessages(){
		String sql = "select * from "+ tableName+ " where studentId=" + cfg.getStudentMgr().getStudentId()+" order by updated desc ";
		return  fetchBySql(sql);
	}

	/**
	 * Returns how many messages the server sent, or 0 when a call is already running or the reply
	 * can't be parsed.
	 */
	public int getNew(){
		int cnt=0;
		if (getNewRunning ==true){
			Log.i("schoolapp","  getNewRunning ");
		}else{
			getNewRunning =true;
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("updated", ""+getUpdated()));
			String ret = httpClient.doPost("message/getNew5", nvps);
			try {
				JSONObject json = new JSONObject(ret);
				JSONArray jsonRet = new JSONArray(json.getString("message"));
				cnt = jsonRet.length();
				if (cnt>0){
					Log.i("schoolapp","message/getNew cnt= "+cnt);
					addNew(jsonRet);
				}
				// Stored after addNew, so the server's value replaces the value from the last row.
				setUpdated(json.getInt("updated"));
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp",e.getMessage()+"  Exception found");
			}
			// Cleared after the catch, so a parse failure does not block later calls.
			getNewRunning=false;
		}
		return cnt;
	}

	/**
	 * Changes only m2sStatus of the row with this id; an unknown id updates nothing.
	 */
	public void updateM2sStatus(String id,int s) {
		ContentValues values = new ContentValues();
		values.put("m2sStatus", s);
		db.update(tableName, values, "id = ?", new String[] {id});
	}	
	
}
