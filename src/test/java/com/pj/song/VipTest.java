/*
 * Follows one member from zero VIP days to ninety. Paying for the second option (price 28) creates
 * an unpaid order and adds no days, on the server or locally. A paid 90-day recharge recorded
 * directly on the server then shows as the record list's only row. Starting the splash again makes
 * the app log in anew, and the VIP page and side menu views held since the start must update to
 * 90.
 */
package com.pj.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.lib.pullrefresh.PullToRefreshListView;
import com.pj.song.activity.WelcomeActivity;
import com.pj.song.pojo.LoginUser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The side menu's VIP page, a recharge order, the recharge record and the days shown. */
public class VipTest extends AppHarness {

	@Test
	public void rechargeOrdersStayUnpaidAndAPaidRechargeIsListedAndShown() throws Exception {
		createMember("13800000011", "secret1");
		Activity main = login("13800000011", "secret1");
		main.findViewById(R.id.lay_chongzhi).performClick();
		Activity vip = follow(main);
		// Both views are kept as fields because the end of the test reads these same instances, so
		// those pages must refresh in place.
		TextView days = vip.findViewById(R.id.txt_vip_day), menuDays = main.findViewById(R.id.txt_vipday);
		assertEquals("0", days.getText().toString());

		vip.findViewById(R.id.btn_recharge).performClick();
		Activity recharge = follow(vip);
		// Waits until the fourth option shows before picking the second, so the price read next
		// comes from loaded options.
		waitFor(() -> recharge.findViewById(R.id.rb_charge_4).getVisibility() == View.VISIBLE);
		recharge.findViewById(R.id.rb_charge_2).performClick();
		assertEquals("28", ((TextView) recharge.findViewById(R.id.txt_price)).getText().toString());
		recharge.findViewById(R.id.btn_pay).performClick();
		waitFor(() -> !server.orders().isEmpty());
		Map<String, Object> order = server.orders().get(0);
		waitFor(() -> ("Order " + order.get("KeyId") + " created, waiting for payment").equals(ShadowToast.getTextOfLatestToast()));
		// ItemId 2 matches the rb_charge_2 choice, and IsPaid 0 marks the order as unpaid.
		assertEquals("2 0", order.get("ItemId") + " " + order.get("IsPaid"));
		assertEquals(0, server.member("13800000011").get("RemainDay"));
		assertEquals(0, LoginUser.getLoginUser(app).getRemainDay());

		server.recordPaidRecharge("13800000011", 90);
		vip.findViewById(R.id.lay_rechargerecode).performClick();
		Activity record = follow(vip);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		ListView list = ((PullToRefreshListView) record.findViewById(R.id.list)).getRefreshableView();
		// Counts data rows only, by subtracting headers and footers from the adapter count.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// Only the end is compared: the 90 days and a fixed suffix; the start of txt_cztime is not
		// checked.
		assertTrue(((TextView) row.findViewById(R.id.txt_cztime)).getText().toString().endsWith(" 90\u6fb6\ufffd"));

		// the app started again (splash) logs in anew: the open VIP page and side menu follow the new days
		open(WelcomeActivity.class, null);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		waitFor(() -> days.getText().toString().equals("90"));
		assertEquals("\u9417\u89c4\u6f48\u9353\ufffd90\u6fb6\ufffd", menuDays.getText().toString());
	}
}
