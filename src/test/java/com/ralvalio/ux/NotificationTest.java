/*
 * Robolectric tests of the notification screen, opened from the dashboard. They cover the family
 * member's rows and their new-notification marks, and the unread count dropping to zero after the
 * screen has been shown for a while. They also cover no report when the screen is left at once,
 * the empty message for the single member, and the no-internet popup.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Rule
	public AppHost.Stub stub = new AppHost.Stub();

	/**
	 * Waits until the list has arrived and the query task has been cleared, or until a popup
	 * appears, so a failed load also ends the wait.
	 */
	NotificationActivity notifications(String user, String password) throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(user, password);
		NotificationActivity notifications = (NotificationActivity) AppHost.open(dashboard, R.id.view_all_notifications);
		AppHost.waitUntil(() -> notifications.mNotifications != null && notifications.mQueryTask == null
				|| AppHost.popup() != null);
		return notifications;
	}

	@Test
	public void rowsShowAndTheUnreadOnesAreReportedRead() throws Exception {
		NotificationActivity notifications = notifications(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		ViewGroup rows = notifications.findViewById(R.id.notification_data_panel);
		assertEquals(3, rows.getChildCount());
		assertEquals(Arrays.asList("12/01/2026", "Your new ID cards are ready."), AppHost.visibleTexts(rows.getChildAt(0)));
		assertEquals(Arrays.asList("10/15/2026", "Flu shots are covered at no cost."), AppHost.visibleTexts(rows.getChildAt(2)));
		// Only the first two rows are marked new. The third mark is INVISIBLE, which keeps its
		// space in the row layout.
		int[] marks = { View.VISIBLE, View.VISIBLE, View.INVISIBLE };
		for (int i = 0; i < 3; i++)
			assertEquals(marks[i], rows.getChildAt(i).findViewById(R.id.new_notification_icon).getVisibility());
		assertEquals(Arrays.asList("Questions? Call Customer Service at 800-555-0199."),
				AppHost.visibleTexts(notifications.findViewById(R.id.bussiness_text)));

		// Two notifications are unread before the screen reports. After 1.5 seconds on screen, the
		// test waits for the count to reach zero, both as fetched directly and as the stored new
		// count.
		assertEquals(2, RemoteDataMgr.getUnreadMsgThroughDirectAPI(notifications));
		AppHost.settle(1500);
		AppHost.waitUntil(() -> RemoteDataMgr.getUnreadMsgThroughDirectAPI(notifications) == 0);
		assertEquals(0, RemoteDataMgr.getNewNotificationCount());
	}

	@Test
	public void leavingAtOnceReportsNothing() throws Exception {
		NotificationActivity notifications = notifications(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		// Pausing before the 1.5 seconds pass must leave both notifications unread.
		notifications.onPause();
		AppHost.settle(1500);
		assertEquals(2, RemoteDataMgr.getUnreadMsgThroughDirectAPI(notifications));
	}

	@Test
	public void memberWithoutNotificationsIsToldSo() throws Exception {
		NotificationActivity notifications = notifications(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD);
		assertEquals(Arrays.asList("You have no notifications."),
				AppHost.visibleTexts(notifications.findViewById(R.id.notification_wrapper)));
	}

	@Test
	public void withoutNetworkTheNoInternetPopupShows() throws Exception {
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_msg),
				AppHost.offlinePopup(AppHost.dashboard(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD), R.id.view_all_notifications));
	}
}
