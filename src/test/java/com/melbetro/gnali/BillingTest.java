/*
 * Tests the payment screen against the server and a billing client whose purchase each test sets
 * with BillingClient.setTestPurchase. Each test signs in a fresh account, opens the payment screen
 * directly or from a reporter's settings screen, presses pay, and checks the 5300 requests that
 * account sent: the sequence of their mode bytes, and fields read at fixed offsets such as target
 * number, months, amount, currency, report id, order id and token. Account settings keyed "pay."
 * plus the report id show what was recorded for each payment. Helpers poll with runner.until and
 * let pending work finish with runner.settle before asserting.
 */
package com.melbetro.gnali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubserver.Request;
import stubserver.Store;

/** GoogleBillActivity: the Play Billing stand-in answers unpaid unless a test sets a purchase; 5300 on the stub server. */
public class BillingTest extends AppTestBase {
	/**
	 * The reporter number being paid for; the payment screen shows it as 010-1234-5678.
	 */
	static final long TARGET = 821012345678L;
	Store.Account account;

	@Before
	public void signIn() {
		// Clears a purchase left by an earlier test, so the store answers unpaid unless this test
		// sets one.
		BillingClient.setTestPurchase(null);
		// Id and number vary with nanoTime, so sent() can pick this account's requests by number
		// alone.
		account = server.store.addAccount("bill" + System.nanoTime(), "pw", 821070000000L + System.nanoTime() % 9999999);
		signedIn(account);
	}

	GoogleBillActivity open(long target) throws Exception {
		GoogleBillActivity bill = runner.launch(GoogleBillActivity.class, new Intent().putExtra("IMEI", "356938035643809").putExtra("MIN", target));
		// Six radio buttons means the product list has loaded.
		runner.until(() -> ((RadioGroup) bill.findViewById(R.id.pay_radio_group)).getChildCount() == 6, 5000);
		return bill;
	}

	/** The 5300 requests this account sent. */
	List<Request> sent() {
		List<Request> list = new ArrayList<>();
		for (Request r : server.store.requests()) if (r.trCode == 5300 && r.min() == account.min) list.add(r);
		return list;
	}

	String modes() {
		StringBuilder sb = new StringBuilder();
		// Joins the mode byte at offset 150 of each request in sending order; for example,
		// prepare, paid and consumed reports give "134".
		for (Request r : sent()) sb.append(r.u8(150));
		return sb.toString();
	}

	/** The showing message dialog with this title, or null. */
	static Dialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(R.id.dialog_title);
			// Dialogs shown earlier stay in the list, so isShowing keeps only the open ones.
			if (d.isShowing() && t != null && t.getText().toString().equals(title)) return d;
		}
		return null;
	}

	/** A purchase of the 6-month product as the Play Store gives it: state 0 purchased, 4 pending. */
	static Purchase purchase(String order, int state) throws Exception {
		// The purchase JSON with an empty signature.
		return new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"gnali_month_106\",\"purchaseState\":" + state + ",\"purchaseToken\":\"tok-" + order + "\"}", "");
	}

	/** Pay with the checked period; the server's answer to the prepare report arrives. */
	void pay(GoogleBillActivity bill) throws Exception {
		// Counting first makes the wait below end on a new 5300 request rather than an earlier
		// one.
		int before = sent().size();
		bill.findViewById(R.id.txt_btn_pay).performClick();
		runner.until(() -> sent().size() > before, 5000);
		runner.settle(300, 3000);
	}

	/** The reporter's settings screen with its service period read (2504). */
	ReporterActivity reporterScreen() throws Exception {
		// Without this reporter, the settings screen's 2504 request would return no period to wait
		// for.
		account.reporters.add(new Store.Reporter("356938035643809", TARGET, "Kid", "SM-A136"));
		ReporterActivity reporter = runner.launch(ReporterActivity.class, new Intent().putExtra("IMEI", "356938035643809").putExtra("MIN", Long.toString(TARGET)).putExtra("ADMINSEQ", "1"));
		runner.until(() -> text(reporter, R.id.txt_svcperiod).length() > 0, 5000);
		return reporter;
	}

	/** Pay from the reporter's settings screen: the payment screen opens with the products, 6 months checked. */
	GoogleBillActivity payFrom(ReporterActivity reporter) throws Exception {
		assertTrue(reporter.findViewById(R.id.btn_gopay).isShown());
		reporter.findViewById(R.id.btn_gopay).performClick();
		GoogleBillActivity bill = runner.until(GoogleBillActivity.class);
		runner.until(() -> ((RadioGroup) bill.findViewById(R.id.pay_radio_group)).getChildCount() == 6, 5000);
		RadioGroup group = bill.findViewById(R.id.pay_radio_group);
		// Checked id 3 and child 3 are both the fourth product, the 6-month one.
		assertEquals(3, group.getCheckedRadioButtonId());
		assertTrue(((TextView) group.getChildAt(3)).getText().toString().startsWith("gnali_month_106  "));
		pay(bill);
		return bill;
	}

	@Test
	public void reporterPayOpensTheScreen_unpaidStoreSendsNothingAsPaid() throws Exception {
		ReporterActivity reporter = reporterScreen();
		String period = text(reporter, R.id.txt_svcperiod);
		GoogleBillActivity bill = payFrom(reporter);
		assertEquals("010-1234-5678", ((TextView) bill.findViewById(R.id.googlebill_tgt_min)).getText().toString());
		// An unpaid store leaves only the prepare report (mode 1).
		assertEquals("1", modes());
		Request prepare = sent().get(0);
		// The prepare holds the target at 65, months at 74, amount at 75 and currency at 137; its
		// id at 77 keys the setting "1:6:<target>:" with no order id yet.
		assertEquals(TARGET, prepare.i64(65));
		assertEquals(6, prepare.u8(74));
		assertEquals(6000, prepare.s16(75));
		assertEquals("KRW", prepare.text(137, 5));
		assertEquals("1:6:" + TARGET + ":", account.settings.get("pay." + prepare.text(77, 30)));
		assertFalse(bill.isFinishing());
		assertTrue(runner.current() == bill);
		// With nothing paid, going back must leave the period unchanged.
		bill.findViewById(R.id.top_btn_back).performClick();
		runner.until(() -> runner.current() == reporter, 5000);
		runner.settle(300, 3000);
		assertEquals(period, text(reporter, R.id.txt_svcperiod));
	}

	@Test
	public void reporterPaidThroughTheStore_periodEndsSixMonthsLater() throws Exception {
		BillingClient.setTestPurchase(purchase("GPA.11", 0));
		ReporterActivity reporter = reporterScreen();
		String[] period = text(reporter, R.id.txt_svcperiod).split(" ~ ");
		GoogleBillActivity bill = payFrom(reporter);
		// The store's screen opened over the payment screen and closed; on resuming, the payment screen found the purchase.
		runner.until(() -> bill.isFinishing() && modes().equals("134"), 5000);
		// The paid report reuses the prepare's id and carries the order id at 107 and the token at
		// 157, with the token's length at 155.
		String id = sent().get(0).text(77, 30);
		Request paid = sent().get(1);
		assertEquals(id, paid.text(77, 30));
		assertEquals("GPA.11", paid.text(107, 30));
		assertEquals("tok-GPA.11", paid.text(157, paid.s16(155)));
		runner.until(() -> runner.current() == reporter, 5000);
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy.MM.dd");
		// plusMonths keeps the day of month, clamping it to the month's last day where needed.
		String end = LocalDate.parse(period[1], f).plusMonths(6).format(f);
		runner.until(() -> text(reporter, R.id.txt_svcperiod).equals(period[0] + " ~ " + end), 5000);
	}

	@Test
	public void pendingPurchaseIsReportedAsPending() throws Exception {
		BillingClient.setTestPurchase(purchase("GPA.12", 4));
		GoogleBillActivity bill = open(TARGET);
		pay(bill);
		runner.until(() -> bill.isFinishing(), 5000);
		// A pending purchase gives prepare then mode 2, and the setting gets state 2 with the
		// order id.
		assertEquals("12", modes());
		assertEquals("2:6:" + TARGET + ":GPA.12", account.settings.get("pay." + sent().get(0).text(77, 30)));
	}

	@Test
	public void purchaseFoundByAnotherScreenIsReportedConsumedAndToldNotApplied() throws Exception {
		BillingClient.setTestPurchase(purchase("GPA.13", 0));
		GoogleBillActivity first = open(TARGET);
		first.findViewById(R.id.txt_btn_pay).performClick();
		// The payment screen is gone while the store's screen is up: nothing resumes to find the purchase.
		runner.until(() -> runner.current() instanceof ProxyBillingActivity, 5000);
		// Finishing the first screen while the store's screen is up leaves nothing to resume.
		first.finish();
		runner.until(() -> runner.current() == null, 5000);

		GoogleBillActivity second = open(TARGET);
		// The second screen finds the purchase on opening, reports it paid and consumed, then
		// warns and stays open.
		runner.until(() -> modes().equals("134"), 5000);
		runner.settle(300, 3000);
		assertTrue(dialog("Period not applied") != null);
		assertFalse(second.isFinishing());
	}

	@Test
	public void manualOpensItsUrl_refusedPrepareOffersInquiry() throws Exception {
		GoogleBillActivity bill = open(0);
		bill.findViewById(R.id.linear_btn_manual).performClick();
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("http://test.server.example:19780/manual/extend.html?OsVer="));

		// For target 0 only the prepare goes out; the dialog's negative button opens the inquiry
		// screen.
		pay(bill);
		assertEquals("1", modes());
		dialog("Receipt not confirmed").findViewById(R.id.dialog_btn_negative).performClick();
		runner.until(CustomerActivity.class);
	}
}
