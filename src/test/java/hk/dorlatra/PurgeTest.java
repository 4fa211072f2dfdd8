/*
 * Tests that each manager's deleteOld drops old records together with their downloaded attachment
 * files. They also check that it leaves alone a file whose path leads outside the app folder.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PurgeTest extends AppTestBase {

	@Test
	public void recordsOlderThanTheMarkGoWithTheirFiles() throws Exception {
		signIn();
		// Opening these detail screens downloads their attachments, so the purge has files to
		// remove.
		Robolectric.buildActivity(NtcDetailAty.class, new Intent().putExtra("id", "100021")).setup();
		Robolectric.buildActivity(HwkDetailAty.class, new Intent().putExtra("id", "701")).setup();
		NoticesTest.waitForFile("notice/21/circular.txt");
		NoticesTest.waitForFile("homework/21/worksheet.txt");
		Config cfg = Config.getConfig();

		cfg.getMsgMgr().deleteOld(13);
		assertEquals(2, cfg.getMsgMgr().getMessages().size());
		cfg.getNtcMgr().deleteOld(21);
		assertEquals(3, cfg.getNtcMgr().getNotices().size());
		assertFalse(new File(Config.appDir + "notice/21/circular.txt").exists());
		cfg.getHwkMgr().deleteOld(31);
		// getHomework still returns a map for a removed record, so removal shows up as a null id.
		assertEquals(null, cfg.getHwkMgr().getHomework("701").get("id"));
		assertFalse(new File(Config.appDir + "homework/21/worksheet.txt").exists());
		cfg.getAttMgr().deleteOld(41);
		assertEquals(6, cfg.getAttMgr().getMessages().size());
	}

	@Test
	public void homeworkKeepsAFileOutsideTheAppFolder() throws Exception {
		signIn();
		File outside = new File(new File(Config.appDir).getParentFile(), "photo.jpg");
		assertTrue(outside.createNewFile());
		HwkMgr hwkMgr = Config.getConfig().getHwkMgr();
		JSONObject homework = new JSONObject(hwkMgr.getHomework("702"));
		// Copies record 702 as 710 with attachmentPath ../, so its attachment resolves to
		// photo.jpg in the folder above Config.appDir.
		homework.put("id", "710").put("updated", "1").put("attachment", "photo.jpg").put("attachmentPath", "../");
		hwkMgr.addNew(new JSONArray().put(homework.put("subjectName", "English").put("subjectCode", "ENG")));

		hwkMgr.deleteOld(2);
		assertEquals(null, hwkMgr.getHomework("710").get("id"));
		assertTrue(outside.exists());
	}
}
