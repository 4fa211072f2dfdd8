/*
 * Keeps the signed-in user's students in memory, read from the student table joined to school, and
 * tracks which one is the current (default) student. init loads the list and picks a default,
 * which setDefaultStudent stores through the isCurrent column before calling
 * cfg.resetAllManager(false). addStudent merges one student from JSON into the table, keeping
 * whichever copy has the greater updated value, then passes the nested school, message, notice,
 * attendance, homework and reply data to their managers. getSubjects lists the default student's
 * subjects after two fixed entries.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StudentMgr extends SchoolAppDBHelper {

	/**
	 * Column names copied from each cursor row into the per-student maps; insert and update
	 * receive the same list to pick fields out of the JSON.
	 */
	private String[] attr = {"id","studentName","schoolId","userId","groupName","classNo","updated","photo","isCurrent","balance"};
	private String[] attrSubject = {"id","name","code","studentId"};
	private String tableName = "student";
	/**
	 * Empty until a default is chosen; getStudentId fills it from mapStudent on first call.
	 */
	private String defaultStudentId = "";
	/**
	 * The default student's row; getStudents may also set it to the row flagged isCurrent.
	 */
	private HashMap<String, String> mapStudent;
	private ArrayList<HashMap<String, String>> students;

	public StudentMgr(Context context) {
		super(context);
		init();
	}

	public void init() {
		students = getStudents();
		if (students.size() == 0) {
			Log.i("schoolapp","Student not found, return ...");
		} else {
			Log.i("schoolapp","init Students="+students.toString());
			// If getStudents already set mapStudent to the isCurrent row it is kept; otherwise the
			// first row becomes the default.
			if (mapStudent==null) mapStudent = students.get(0);
			// setDefaultStudent does nothing when the id is unchanged, so repeated init calls
			// neither rewrite isCurrent nor reset the managers.
			setDefaultStudent(mapStudent);
			cfg.getSchoolMgr().init(mapStudent.get("schoolId"));
			Log.i("schoolapp","init defaultStudentId= "+ defaultStudentId);
			Log.i("schoolapp","init mapStudent= "+ mapStudent.toString());
		}
	}

	public void addStudent(JSONObject jsonObj, int updated) {
		try {
			Log.i("schoolapp","addStudent="+jsonObj);
			HashMap<String, String> map = getStudentById(jsonObj.getString("id"));
			if (map==null) {
				insert(tableName, attr, jsonObj);
			} else {
				// The stored row is replaced only when the incoming updated is strictly greater:
				// stored 5 and incoming 5 is skipped, incoming 6 updates.
				if (jsonObj.getInt("updated")>Integer.valueOf(map.get("updated"))) {
					Log.i("schoolapp","existing updated="+map.get("updated")+" new="+jsonObj.getInt("updated")+" going to update");
					update(jsonObj);
				}
			}
			if(!jsonObj.getString("photo").equals("")) Config.download(jsonObj.getString("photoUrl"),"/");
			JSONObject jsonSchool = new JSONObject(jsonObj.getString("school"));
			cfg.getSchoolMgr().addNew(jsonSchool);
			// A missing key throws a JSONException, so the remaining arrays are skipped and the
			// catch below only logs it.
			cfg.getMsgMgr().addNew(jsonObj.getJSONArray("msg"));
			cfg.getNtcMgr().addNew(jsonObj.getJSONArray("ntc"));
			cfg.getAttMgr().addNew(jsonObj.getJSONArray("att"));
			cfg.getHwkMgr().addNew(jsonObj.getJSONArray("hwk"));
			cfg.getHwkReply().addNew(jsonObj.getJSONArray("hwk_reply"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage()+"  Exception on addStudent");
		}

		// While no default student is known init picks one; otherwise only the in-memory list is
		// rebuilt, so a newly inserted student is found on the next sync.
		if(getId().equals("")) init(); else students = getStudents();
	}

	public String getId() {
		return getStudentId();
	}

	public String getSchoolId() {
		return mapStudent.get("schoolId");
	}

	public String getStudentId() {
		if (defaultStudentId.equals("")&&mapStudent!=null) {
			defaultStudentId = mapStudent.get("id");
		}
		return defaultStudentId;
	}

	/**
	 * Searches the in-memory list, not the table, so a row inserted since the last getStudents is
	 * not found; returns null when no id matches.
	 */
	public HashMap<String,String> getStudentById(String studentId) {
		HashMap<String, String> map = null;
		for(int i=0;i< students.size();i++) {
			map = students.get(i);
			if (map.get("id").equals(studentId)) return map;
		}
		return null;
	}

	public String getStudentName() {
		return mapStudent.get("studentName");
	}

	public String getStudentPhoto() {
		return mapStudent.get("photo");
	}

	public ArrayList<HashMap<String,String>> getStudents() {
		ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String,String>>();
		// The inner join drops students whose school row is absent, and only the current user's
		// students are read.
		String sql = "select stu.*, sch.name as schoolName from student stu join school sch on stu.schoolId=sch.id where userId=?";
		Cursor cursor = db.rawQuery(sql, new String[]{cfg.getUserMgr().getId()});
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			for(String s: attr) map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			// Stored photo paths are relative, so the app directory is prefixed for display.
			if (!map.get("photo").isEmpty())  map.put("photo", Config.appDir+map.get("photo"));
			map.put("schoolName", cursor.getString(cursor.getColumnIndex("schoolName")));
			// With a single row neither the status label nor mapStudent is set here; init then
			// falls back to the first row.
			if (cursor.getInt(cursor.getColumnIndex("isCurrent"))==1 && cursor.getCount()>1) {
				map.put("status", "("+cfg.getStr(R.string.defaultStudent)+")");
				mapStudent = map;
			}
			tmp.add(map);
		}
		cursor.close();
		return tmp;
	}

	public ArrayList<HashMap<String,String>> getSubjects() {
		ArrayList<HashMap<String, String>> subjects = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		// Two pseudo-subjects, id 0 and id -1, with localized labels always come before the real
		// subjects.
		map.put("id", "0");
		map.put("code",cfg.getStr(R.string.latest));
		subjects.add(map);
		map = new HashMap<String, String>();
		map.put("id", "-1");
		map.put("code",cfg.getStr(R.string.nearest));
		subjects.add(map);

		// Reads the field directly rather than getStudentId, so it matches nothing until a default
		// has been set.
		Cursor cursor = db.rawQuery("select * from subject where studentId=?", new String[]{defaultStudentId});
		while (cursor.moveToNext()) {
			HashMap<String, String> map2 = new HashMap<String, String>();
			for(String s: attrSubject) map2.put(s, cursor.getString(cursor.getColumnIndex(s)));
			subjects.add(map2);
		}
		cursor.close();
		return subjects;
	}

	public void setDefaultStudent(HashMap<String, String> map) {
		Log.i("schoolapp","setDefaultStudent start, defaultStudentId="+defaultStudentId+" map="+map);
		if (!defaultStudentId.equals(map.get("id"))) {
			defaultStudentId = map.get("id");
			// Flags this student as current and clears the flag on every other row.
			db.execSQL("update student set isCurrent=1 where id=? ", new String[]{defaultStudentId});
			db.execSQL("update student set isCurrent=0 where id !=? ", new String[]{defaultStudentId});
			mapStudent = map;
			// The key is per student, so each student keeps its own last-update value, and it is
			// set before getUpdated is called.
			lastUpdateKey = "lastUpdateStu_"+defaultStudentId;
			lastUpdate = getUpdated();
			cfg.resetAllManager(false);
			Log.i("schoolapp","setDefaultStudent finish defaultStudentId="+map.get("id"));
		}
	}

	public void setDefaultStudentById(String studentId) {
		setDefaultStudent(getStudentById(studentId));
	}

	/**
	 * Logs up to limit rows with id above lastId, building each map only for the log line.
	 */
	public void showAll(int lastId, int limit) {
		Log.i("schoolapp", tableName+" showAll");
		Cursor cursor = db.rawQuery("select * from "+tableName+" where id>? limit ?", new String[]{""+lastId,""+limit});
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			for(String s: attr) map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			Log.i("schoolapp",map.toString());
		}
		cursor.close();
	}

	public void update(JSONObject jsonObj) {
		update(tableName, attr, jsonObj);
	}
}
