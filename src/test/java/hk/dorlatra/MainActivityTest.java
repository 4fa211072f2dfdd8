package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startAppliesTheSavedLanguageShowsTheHomeGridAndSendsAGuestToLogin() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "zh").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("zh", main.getResources().getConfiguration().locale.getLanguage());

		ListAdapter tiles = ((GridView) main.findViewById(R.id.grid_home)).getAdapter();
		assertEquals(9, tiles.getCount());
		assertEquals("Messages", ((Map) tiles.getItem(0)).get("homeIconTitle"));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusesBadInputThenTheSyncStoresTheStudents() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = next(main, LoginActivity.class);
		View ok = login.findViewById(R.id.ok);
		ok.performClick();
		assertEquals("Phone is required", ShadowToast.getTextOfLatestToast());
		type(login, R.id.tel, TEL);
		ok.performClick();
		assertEquals("Password is required", ShadowToast.getTextOfLatestToast());
		type(login, R.id.passwd, "12345");
		ok.performClick();
		assertEquals("The password must have at least 6 characters", ShadowToast.getTextOfLatestToast());
		assertEquals(0, posted("user/login2").length());

		type(login, R.id.passwd, "wrong-password");
		ok.performClick();
		waitForToast("Wrong phone number or password");
		assertFalse(login.isFinishing());

		type(login, R.id.passwd, PASSWORD);
		String school = cutOff();
		ok.performClick();
		waitForToast("Network problem");
		Config.properties.setProperty("wsUrl", school);
		ok.performClick();
		waitForFinish(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("11", Config.getConfig().getUserMgr().getId());
		deliverResult(main, login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Chan Siu Ming".equals(main.getTitle().toString());
			}
		});
		assertEquals(2, Config.getConfig().getStudentMgr().getStudents().size());
		assertEquals(5, Config.getConfig().getMsgMgr().getMessages().size());
		assertEquals(4, Config.getConfig().getNtcMgr().getNotices().size());
	}

	@Test
	public void aDeviceOverTheLimitIsReplacedAndThenSynced() throws Exception {
		final MainActivity main = logIn("92345678", "parent12");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		SignupReplaceActivity replace = next(main, SignupReplaceActivity.class);
		assertEquals("Your account has reached its limit of 1 devices: replace one",
				((TextView) replace.findViewById(R.id.signupMsg)).getText().toString());
		ListView devices = (ListView) replace.findViewById(R.id.deviceList);
		assertEquals("Replace iOS iPhone 8", ((Map) devices.getItemAtPosition(0)).get("ItemTitle"));

		shadowOf(devices).performItemClick(0);
		waitForFinish(replace);
		assertEquals("1", posted("device/replace").getJSONObject(0).getString("id"));
		deliverResult(main, replace);
		assertEquals("Lee Ka Yan", main.getTitle().toString());
		assertEquals(1, Config.getConfig().getMsgMgr().getMessages().size());
	}

	static String school(String id, String name) {
		return "{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"enName\": \"" + name + "\", \"areaCode\": \"852\","
				+ " \"tel\": \"23456789\", \"link\": \"\", \"address\": \"\", \"attachmentPath\": \"school/" + id + "/\","
				+ " \"schoolPic\": \"\", \"calendar\": \"\", \"schoolCalendar\": \"\", \"homeworkSignature\": \"0\", \"modules\": \"\"}";
	}

	@Test
	public void aLaterSyncUpdatesEachSchoolByItsOwnMark() throws Exception {
		publish("schools", school("2", "Hillside College"));
		publish("students", "{\"id\": \"24\", \"studentName\": \"Chan Ka Ho\", \"schoolId\": \"2\", \"userId\": \"11\","
				+ " \"groupName\": \"6A\", \"classNo\": \"3\", \"photo\": \"\", \"photoUrl\": \"\", \"isCurrent\": \"0\", \"balance\": \"0\"}");
		signIn();
		publish("schools", school("2", "Hillside Academy"));
		publish("schools", school("1", "Sunrise Primary School"));
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Hillside Academy".equals(Config.getConfig().getStudentMgr().getStudents().get(2).get("schoolName"));
			}
		});
		assertEquals("1", Config.getConfig().getSchoolMgr().getSchoolId());
	}

	@Test
	public void switchingStudentMakesTheTappedOneTheDefault() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(MainActivity.menuStudent);
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		StudentActivity students = next(main, StudentActivity.class);
		ListView list = (ListView) students.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());

		shadowOf(list).performItemClick(1);
		assertEquals(2, shadowOf(students).getResultCode());
		shadowOf(main).receiveResult(intent, 2, shadowOf(students).getResultIntent());
		assertEquals("Chan Siu Fong", main.getTitle().toString());
		assertEquals("22", Config.getConfig().getStudentMgr().getStudentId());
		assertEquals(1, Config.getConfig().getMsgMgr().getMessages().size());
	}

	@Test
	public void changePasswordNeedsBothFieldsAndSixCharacters() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(MainActivity.menuPassword);
		ResetPwAty reset = next(main, ResetPwAty.class);
		View submit = reset.findViewById(R.id.submit);
		type(reset, R.id.newPw, "newpass1");
		submit.performClick();
		assertEquals("Password is required", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.currentPw, PASSWORD);
		type(reset, R.id.newPw, "short");
		submit.performClick();
		assertEquals("The password must have at least 6 characters", ShadowToast.getTextOfLatestToast());
		assertEquals(0, posted("user/resetPasswd").length());

		type(reset, R.id.newPw, "newpass1");
		submit.performClick();
		waitForToast("Your password is changed");
		assertTrue(reset.isFinishing());
		assertEquals("newpass1", posted("user/resetPasswd").getJSONObject(0).getString("NewPw"));

		ActivityController<ResetPwAty> left = Robolectric.buildActivity(ResetPwAty.class).setup();
		type(left.get(), R.id.currentPw, "newpass1");
		type(left.get(), R.id.newPw, "newpass2");
		left.get().findViewById(R.id.submit).performClick();
		left.pause().stop().destroy();
		waitForPosts("user/resetPasswd", 2);
		Thread.sleep(300);
		waitForLayout();
	}

	@Test
	public void logoutMakesTheParentAGuestAndOpensLogin() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(MainActivity.menuLogout);
		next(main, LoginActivity.class);
		assertTrue(Config.getConfig().getUserMgr().isGuest());

		Config.settings.edit().putString("profile", "{\"id\": \"11\", \"name\": \"Chan Tai Man\", \"areaCode\": \"852\","
				+ " \"tel\": \"91234567\", \"password\": \"parent11\", \"updated\": \"1\", \"status\": \"1\"}").commit();
		Config.getConfig().resetAllManager(true);
		assertTrue(Config.getConfig().getUserMgr().isGuest());
	}
}
