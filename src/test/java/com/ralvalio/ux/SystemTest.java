/*
 * Robolectric tests of two app-wide helpers: notifications sent through CommonUtil, and the log
 * file that KLog writes under the data folder.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralvalio.ui.ui.R;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.Constants;
import com.ralvalio.util.KLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
	@Test
	public void notificationsOpenSignInAndTheirIdsCycle() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Four notifications are sent but only three are kept. The ids run from 100 to 102 and
		// then start again at 100, so the fourth replaces the first.
		for (String text : new String[] { "first", "second", "third", "fourth" })
			CommonUtil.sendNotification(text, app);

		assertEquals(3, shadowOf(manager).getAllNotifications().size());
		Notification fourth = shadowOf(manager).getNotification(100);
		assertEquals("fourth", fourth.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Northwind Care", fourth.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.shp_notification, fourth.getSmallIcon().getResId());
		assertEquals("second", shadowOf(manager).getNotification(101).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("third", shadowOf(manager).getNotification(102).extras.getString(Notification.EXTRA_TEXT));

		// The saved intent of the content PendingIntent shows that tapping a notification opens
		// sign-in.
		Intent tap = shadowOf(fourth.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void errorsAreWrittenToTheLogFileInTheDataFolder() throws Exception {
		KLog.e("SystemTest", "card images could not be read");
		// The debug line is expected to be dropped while the error line is written, so the log
		// level must lie between the two.
		KLog.d("SystemTest", "below the log level");
		// The file is read from the sdCardDir and dataDir constants joined together, under the
		// fixed name onek-log.txt.
		String log = new String(Files.readAllBytes(Paths.get(Constants.sdCardDir + Constants.dataDir, "onek-log.txt")));
		assertTrue(log, log.contains("ERROR, tag: SystemTest, msg: card images could not be read"));
		assertTrue(log, !log.contains("below the log level"));
	}
}
