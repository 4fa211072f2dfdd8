/*
 * Holds the app's active user as a string map and a JSON profile, loaded from the user table or,
 * when no row is active, from the saved "profile" preference. setProfile stores a profile given as
 * JSON, inserting a new row and reloading through init, or setting an existing row's status back
 * to 1. Status 4 marks a logged-out user: logout sets it and isGuest reports it. init also passes
 * the loaded values to setUserProfile as "oldUser".
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class UserMgr extends SchoolAppDBHelper {

	/**
	 * Left empty when no user is found, so getId then returns null.
	 */
	private HashMap<String, String> map;
	private String[] attr = {"id","name","areaCode","tel","password","updated","status"};
	private String tableName = "user";
	private JSONObject userProfile;

	public UserMgr(Context context) {
		super(context);
		init();
	}

	public JSONObject getProfile() {
		return userProfile;
	}

	public String getId() {
		return map.get("id");
	}

	public int getStatus() {
		// A missing status counts as 1, the active value init queries for.
		return map.containsKey("status") ? Integer.valueOf(map.get("status")) : 1;
	}

	public String getTel() {
		return map.get("tel");
	}

	public String getUserId() {
		// Loads the user on demand when init has not yet set the map.
		if (map==null) {
			Log.i(this.toString(),"user map is null, call init() ...");
			init();
		}
		if (map==null) {
			Log.i(this.toString(),"user map is still null, return 0");
			return "0";
		}
		return map.get("id");
	}

	public void init() {
		map = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		// Only one active row is read; with no active user the saved profile preference is used
		// instead, unless a user has logged out (status 4) on this device.
		String sql = "select * from user where `status`=1 limit ?";
		Cursor cursor = db.rawQuery(sql, new String[]{"1"});
		// The query is limited to one row, so this loop runs at most once.
		if (cursor.getCount()>0) {
			while (cursor.moveToNext()) {
				for(String s: attr) {
					map.put(s, cursor.getString(cursor.getColumnIndex(s)));
					try {
						json.put(s, cursor.getString(cursor.getColumnIndex(s)));
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("schoolapp", e.getMessage()+"  Exception on add json value");
					}
				}
			}
			this.userProfile = json;
		} else {
			String userProfile = settings.getString("profile","");
			if (!userProfile.equals("") && !isExist(tableName, "status", "4")) {
				Log.i("schoolapp", "getSharedPreferences userProfile is "+userProfile);
				try {
					this.userProfile = new JSONObject(userProfile);
					// When the preference user has no row, setProfile inserts it and calls init
					// again, which then reads it from the table.
					setProfile(userProfile);
					for(String s: attr) {
						// getString throws on any missing key, leaving map partly filled when the
						// catch runs.
						map.put(s, this.userProfile.getString(s));
						json.put(s, this.userProfile.getString(s));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("schoolapp", e.getMessage()+"  Exception on init userProfile");
				}
			} else {
				Log.i(this.toString(),"no user in db or SharedPreferences");
			}
		}
		cursor.close();
		Log.i(this.toString(),"user init map="+map.toString());
		// Called even when nothing was loaded, in which case the JSON is empty.
		setUserProfile("oldUser",json.toString());

	}

	public void setProfile(String jsonStr) {
		Log.i(this.toString(),"userMgr setProfile: "+ jsonStr);
		ContentValues values = new ContentValues();
		try {
			userProfile = new JSONObject(jsonStr);
			for(String s: attr) {
				map.put(s, userProfile.getString(s));
			}
			// A new id inserts a row and re-runs init, which replaces map; an existing id only has
			// its status set to 1.
			if(!isExist(tableName, "id", userProfile.getString("id"))) {
				for(String s: attr) {
					values.put(s, userProfile.getString(s));
				}
				db.insert("user", null, values);
				init();

			} else {
				this.updateStatus(1);
				Log.i(this.toString(),"user already exist id="+userProfile.getString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(this.toString(),e.getMessage()+"  Exception on setProfile");
		}
	}

	public boolean isGuest() {
		// No id means no user was loaded; status "4" means the user logged out.
		return !map.containsKey("id") || map.get("status").equals("4");
	}

	public void logout() {
		updateStatus(4);
	}

	public void updateStatus(int status) {
		// The map is changed before the row so memory and table agree, and the row is chosen by
		// the id in map.
		map.put("status", ""+status);
		String sql = "UPDATE user set status=? where id=?;";
		Log.i(this.toString(),"updateStatus SQL: "+sql);
		db.execSQL(sql, new Object[]{""+status, map.get("id")});
	}

}
