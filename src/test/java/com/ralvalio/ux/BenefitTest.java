/*
 * Drives IndividualBenefitActivity through AppHost: sign in, reach the dashboard and tap
 * view_benefits. The helper then waits until the benefits are loaded with no query task running,
 * or until a popup shows. Most tests read the visible texts of the screen's panels in view-tree
 * order and compare them with the stub's data. They cover a family account with a member dropdown
 * and a single member without one. Other tests pick a member while a refused refresh is pending,
 * check how the bars fill with spent amounts, and check that a refused reply shows a popup whose
 * close button finishes the screen.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BenefitTest {
	@Rule
	public AppHost.Stub stub = new AppHost.Stub();

	IndividualBenefitActivity benefits(String user, String password) throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(user, password);
		IndividualBenefitActivity benefits = (IndividualBenefitActivity) AppHost.open(dashboard, R.id.view_benefits);
		// && binds before ||, so the wait ends when the load is done and its task cleared, or when
		// a popup appears.
		AppHost.waitUntil(() -> benefits.mBenefitInfo != null && benefits.mQueryTask == null || AppHost.popup() != null);
		return benefits;
	}

	List<String> texts(IndividualBenefitActivity benefits, int id) {
		return AppHost.visibleTexts(benefits.findViewById(id));
	}

	/** Opens the member dropdown and picks the member at the position; returns the dropdown. */
	PopupWindow pick(IndividualBenefitActivity benefits, int position) {
		View dropdown = benefits.findViewById(R.id.dropdown_bttn);
		assertEquals(View.VISIBLE, dropdown.getVisibility());
		dropdown.performClick();
		// Runs the main looper for 100 ms so the dropdown's popup window exists before it is read.
		AppHost.settle(100);
		PopupWindow popup = shadowOf(benefits.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		// The family account has three entries in the dropdown.
		assertEquals(3, list.getAdapter().getCount());
		// The item view is built from the adapter, so the list's click listener receives the
		// picked position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return popup;
	}

	@Test
	public void familyBenefitsShowEachPartAndAnotherMemberCanBePicked() throws Exception {
		IndividualBenefitActivity benefits = benefits(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		assertEquals("Jordan Rivera", ((TextView) benefits.findViewById(R.id.member_name)).getText().toString());
		assertEquals("Benefit status for\n01/01/2026 - 12/31/2026",
				((TextView) benefits.findViewById(R.id.member_status)).getText().toString());
		assertEquals(Arrays.asList("Deductible: $1,500.00", "$600.00 left", "Out-of-pocket maximum: $3,000.00",
				"$1,900.00 left"), texts(benefits, R.id.benefit_data_panel));
		assertEquals(Arrays.asList("Family deductible: $3,000.00", "$1,750.00 left",
				"Family out-of-pocket maximum: $6,000.00", "Max is reached"), texts(benefits, R.id.family_benefit_wrapper));
		assertEquals(Arrays.asList("In network", "Office visit", "$25 copay", "Emergency room", "$150 copay",
				"Out of network", "Office visit", "40% after deductible"), texts(benefits, R.id.what_you_pay_data_panel));
		assertEquals(Arrays.asList("Generic drugs", "$10", "Brand drugs", "$40"),
				texts(benefits, R.id.what_you_pay_for_pharmacy_data_panel));

		// Position 2 switches the screen to another member, whose panel shows only the deductible,
		// and the pick closes the dropdown.
		PopupWindow popup = pick(benefits, 2);
		assertEquals("Sam Rivera", ((TextView) benefits.findViewById(R.id.member_name)).getText().toString());
		assertEquals(Arrays.asList("Deductible: $1,500.00", "$1,500.00 left"), texts(benefits, R.id.benefit_data_panel));
		assertTrue(!popup.isShowing());
	}

	@Test
	public void pickingAMemberWhileARefreshRunsShowsTheLoadedBenefits() throws Exception {
		IndividualBenefitActivity benefits = benefits(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		// a pull to refresh whose reply is refused, picked from before the screen hears of it
		stub.restart();
		// mLastRefreshTime is zeroed before startBackgroundQuery runs. mQueryTask.get() then waits
		// for the background part, whose reply the restarted stub refuses, while its result is
		// still queued on the main looper.
		benefits.mLastRefreshTime = 0;
		benefits.startBackgroundQuery();
		benefits.mQueryTask.get();
		pick(benefits, 2);
		// After the pick the panel shows the picked member's loaded benefits, not the outcome of
		// the refused refresh.
		assertEquals(Arrays.asList("Deductible: $1,500.00", "$1,500.00 left"), texts(benefits, R.id.benefit_data_panel));
	}

	@Test
	public void oneMemberGetsNoDropdown() throws Exception {
		IndividualBenefitActivity benefits = benefits(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD);
		// With one member, neither the dropdown nor the family part is shown.
		assertEquals(View.GONE, benefits.findViewById(R.id.dropdown_bttn).getVisibility());
		assertEquals(View.GONE, benefits.findViewById(R.id.family_benefit_wrapper).getVisibility());
		assertEquals(Arrays.asList("Deductible: $2,000.00", "$1,600.00 left"), texts(benefits, R.id.benefit_data_panel));
		// this member's pharmacy table comes under the reply's other key, "TextBlob"
		assertEquals(Arrays.asList("Generic drugs", "$15"), texts(benefits, R.id.what_you_pay_for_pharmacy_data_panel));
	}

	@Test
	public void barsFillWithWhatIsSpent() throws Exception {
		IndividualBenefitActivity benefits = benefits(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD);
		ViewGroup panel = benefits.findViewById(R.id.benefit_data_panel);
		// The line is built straight from SHPBenefitItem values. Equal second and third arguments,
		// 100 and 100, leave both the fill and the divider hidden.
		View nothingSpent = IndividualBenefitActivity.createBenefitLineWrapper(
				new RemoteDataMgr.SHPBenefitItem("A", 100, 100), benefits, panel);
		assertEquals(View.GONE, nothingSpent.findViewById(R.id.partial_purple_fill).getVisibility());
		assertEquals(View.GONE, nothingSpent.findViewById(R.id.benefit_divider).getVisibility());

		// 100 and 0 gives the full bar without a divider, while 100 and 50 below gives a bar with
		// a divider.
		View allSpent = IndividualBenefitActivity.createBenefitLineWrapper(
				new RemoteDataMgr.SHPBenefitItem("B", 100, 0), benefits, panel);
		View half = IndividualBenefitActivity.createBenefitLineWrapper(
				new RemoteDataMgr.SHPBenefitItem("C", 100, 50), benefits, panel);
		int full = allSpent.findViewById(R.id.partial_purple_fill).getLayoutParams().width;
		int border = benefits.getResources().getDimensionPixelSize(R.dimen.benefit_status_bar_border_thinkness);
		assertEquals(View.GONE, allSpent.findViewById(R.id.benefit_divider).getVisibility());
		assertEquals(View.VISIBLE, half.findViewById(R.id.benefit_divider).getVisibility());
		// The half bar is half the width inside the border plus the border. With a full width of
		// 202 and a border of 2: (202 - 2) / 2 + 2 = 102.
		assertEquals((full - border) / 2 + border, half.findViewById(R.id.partial_purple_fill).getLayoutParams().width);
	}

	@Test
	public void refusedReplyShowsThePopupAndCancellingClosesTheScreen() throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD);
		// A restarted stub knows no session, so the benefits reply is refused.
		stub.restart();
		IndividualBenefitActivity benefits = (IndividualBenefitActivity) AppHost.open(dashboard, R.id.view_benefits);
		AppHost.waitUntil(() -> AppHost.popup() != null);
		AppHost.popup().findViewById(R.id.close_bttn).performClick();
		AppHost.waitUntil(benefits::isFinishing);
	}
}
