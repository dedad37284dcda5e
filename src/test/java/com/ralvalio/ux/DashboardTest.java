/*
 * Robolectric tests of the dashboard, each reaching it through AppHost with the family or the
 * single member's sign-in. They check the plan texts each member sees and the generic popup when
 * the dashboard request is refused. They also check the dial, contact-insert and web intents built
 * from the numbers and links in the reply, the contacts permission result, and the nurse-line info
 * popup. The texts and click helpers are shared by most tests. click relies on Robolectric taking
 * each started intent off its queue as it is read, so every click sees only what it started
 * itself.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.CommonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * JUnit only accepts public rule fields. JUnit builds a new test instance for each test
	 * method, so each test gets its own Stub, and refusedReplyShowsTheGenericPopup restarts it
	 * partway through.
	 */
	@Rule
	public AppHost.Stub stub = new AppHost.Stub();

	List<String> texts(DashboardActivity dashboard) {
		return AppHost.visibleTexts(dashboard.findViewById(R.id.scroll_view));
	}

	/**
	 * Clicks the view and returns the intent it started, or null when it started none.
	 * getNextStartedActivity removes the intent from Robolectric's queue, so a leftover from an
	 * earlier click is not mistaken for this one's, as long as every earlier click went through
	 * here.
	 */
	Intent click(DashboardActivity dashboard, int id) {
		dashboard.findViewById(id).performClick();
		return shadowOf(dashboard).getNextStartedActivity();
	}

	@Test
	public void familyDashboardShowsTheMembersPlan() throws Exception {
		List<String> texts = texts(AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD));
		// Each expected string is also the failure message, so a failing run names the text that
		// is missing.
		for (String text : new String[] { "Jordan Rivera", "My Plan: Northwind Family PPO", "Member #: NW100234-01",
				"Subscriber #: NW100234", "Coverage Effective: 01/01/2026", "Family benefits",
				"Family deductible: $3,000.00", "$1,750.00 left", "Family out-of-pocket maximum: $6,000.00",
				"Max is reached", "Last updated: 11/02/2026", "You have 2 unread notifications.",
				"Talk to a nurse any time,\n24 hours a day, 7 days a week.", "Monday to Friday, 8 a.m. to 6 p.m." })
			assertTrue(text, texts.contains(text));
		assertTrue(texts.get(texts.size() - 1).matches("Copyright \u00A91995-\\d{4} Acme Care Group, Inc."));
	}

	@Test
	public void individualDashboardSaysSo() throws Exception {
		List<String> texts = texts(AppHost.dashboard(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD));
		assertTrue(texts.contains("Individual benefits"));
		assertTrue(texts.contains("Track my spending"));
		assertTrue(texts.contains("You have no unread notifications."));
	}

	@Test
	public void refusedReplyShowsTheGenericPopup() throws Exception {
		Intent next = AppHost.signInIntent(AppHost.launch(), AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD);
		// A new stub knows no session: the dashboard request is refused.
		stub.restart();
		// The intent from the sign-in is started only after the restart, so the dashboard's
		// request carries a token the new stub has never issued.
		DashboardActivity dashboard = (DashboardActivity) AppHost.start(next);
		// The test waits for the popup rather than reading it at once. The expected text is the
		// app's generic message, not the refusal message the stub sends, and dashboardDisplayed
		// must stay false.
		AppHost.waitUntil(() -> AppHost.popup() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.generic_error_msg),
				AppHost.text(AppHost.popup(), R.id.warning_msg));
		assertFalse(dashboard.dashboardDisplayed);
	}

	@Test
	public void callsAndContactsUseTheStubsNumbers() throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		Intent call = click(dashboard, R.id.call_nurse_line);
		// The nurse line is dialled, not called: ACTION_DIAL with a tel: URI, which leaves the
		// call to the user.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:800-555-0142", call.getDataString());
		assertEquals("tel:800-555-0199", click(dashboard, R.id.call_customer_service).getDataString());

		// The contact insert carries the nurse line's name and number, plus a DATA list whose
		// first row is a photo of at least one byte.
		Intent insert = click(dashboard, R.id.add_to_contacts);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("24-hour Nurse Line", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("800-555-0142", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		ArrayList<ContentValues> rows = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		assertEquals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, rows.get(0).getAsString(ContactsContract.Data.MIMETYPE));
		assertTrue(rows.get(0).getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO).length > 0);
		insert = click(dashboard, R.id.add_customer_service_to_contacts);
		assertEquals("800-555-0199", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// a reply without the nurse line or customer service: their links start nothing
		for (String name : new String[] { "mNurseLine", "mCustomerService" }) {
			// set(null, null) works because these fields are static, and setAccessible lets the
			// test write them even if they are private. The asserts below expect the links to read
			// these fields at click time.
			Field field = RemoteDataMgr.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// All four links, dial and add-to-contacts alike, must give null here. This relies on the
		// earlier clicks in this test having emptied the started-activity queue.
		for (int id : new int[] { R.id.call_nurse_line, R.id.add_to_contacts, R.id.call_customer_service,
				R.id.add_customer_service_to_contacts })
			assertNull(click(dashboard, id));
	}

	@Test
	public void grantedContactsPermissionInsertsTheContactRows() throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		// Calls the permission callback directly with the nurse line's request code and a granted
		// result, as the system would after the user answers.
		dashboard.onRequestPermissionsResult(dashboard.MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_NURSE,
				new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowContentResolver resolver = shadowOf(dashboard.getContentResolver());
		List<String> inserted = new ArrayList<>();
		// Each insert becomes a "mimetype|number" key. ContentValues.getAsString gives null for an
		// absent key, so a photo row, which has no number, gives the photo item type followed by
		// "|null".
		for (ShadowContentResolver.InsertStatement statement : resolver.getInsertStatements())
			inserted.add(statement.getContentValues().getAsString(ContactsContract.Data.MIMETYPE) + "|"
					+ statement.getContentValues().getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertTrue(inserted.toString(), inserted.contains(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "|800-555-0142"));
		assertTrue(inserted.toString(), inserted.contains(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "|null"));
	}

	@Test
	public void deniedContactsPermissionInsertsNothing() throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		// The same call with a denied result must leave the content resolver without any insert.
		dashboard.onRequestPermissionsResult(dashboard.MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_NURSE,
				new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(shadowOf(dashboard.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void nurseLinePopupOpensAndCloses() throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		// The info button opens a popup as wide as the screen less the two horizontal margins. For
		// example, a 480-pixel screen with 16-pixel margins gives a window 448 pixels wide.
		dashboard.findViewById(R.id.info_bttn).performClick();
		android.app.Dialog popup = AppHost.popup();
		assertNotNull(popup);
		int margin = dashboard.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		assertEquals(CommonUtil.getScreenWidth(dashboard) - 2 * margin, popup.getWindow().getAttributes().width);
		assertEquals("Nurses answer your health questions day and night.",
				((TextView) popup.findViewById(R.id.nurse_line_info)).getText().toString());
		// Clicking close must leave the dialog no longer showing.
		popup.findViewById(R.id.close_bttn).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void planOnlineOpensTheFooterLinkOrTheLoginPage() throws Exception {
		// The same button opens the plan page for the family member but the login page for the
		// single member, so its target depends on each member's reply.
		Intent web = click(AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD), R.id.access_my_plan_online);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://member.portal.example/plan", web.getDataString());
		web = click(AppHost.dashboard(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD), R.id.access_my_plan_online);
		assertEquals("https://member.portal.example/account/login", web.getDataString());
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		// ids and screens are parallel arrays: the click on ids[i] must start the activity class
		// at screens[i].
		int[] ids = { R.id.settings, R.id.view_benefits, R.id.view_cards, R.id.view_all_notifications };
		Class<?>[] screens = { SettingsActivity.class, IndividualBenefitActivity.class, CardActivity.class,
				NotificationActivity.class };
		for (int i = 0; i < ids.length; i++)
			assertEquals(screens[i].getName(), click(dashboard, ids[i]).getComponent().getClassName());
	}
}
