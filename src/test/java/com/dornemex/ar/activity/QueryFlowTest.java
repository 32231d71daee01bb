package com.dornemex.ar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.ar.R;
import com.dornemex.ar.ServerTestBase;
import com.dornemex.ar.data.entity.Currency;
import com.dornemex.ar.util.HttpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class QueryFlowTest extends ServerTestBase {

	/** Logs in as the login screen does and returns the intent that it sent to open the search. */
	private Intent login() throws Exception {
		saveAccount(1);
		return logIn(launch(), "admin", "k3pass");
	}

	private SearchActivity search() throws Exception {
		SearchActivity search = start(SearchActivity.class, login());
		waitUntil(() -> text(search, R.id.currency_txt).equals("人民币"));
		return search;
	}

	private static void pickDate(SearchActivity search, int button, int year, int month, int day) {
		search.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** November's receivables in RMB, opened by the search button. */
	private ReceiveActivity receivables() throws Exception {
		SearchActivity search = search();
		pickDate(search, R.id.start_date, 2026, 10, 1);
		pickDate(search, R.id.end_date, 2026, 10, 30);
		search.findViewById(R.id.search).performClick();
		return next(search, ReceiveActivity.class);
	}

	/** The bills of the first customer, opened by tapping its row. */
	private ReceiveDetailActivity bills() throws Exception {
		ReceiveActivity receive = receivables();
		ListView list = receive.findViewById(R.id.listViewStore);
		waitUntil(() -> rows(list) == 5);
		list.performItemClick(row(list, 0), 0, 0);
		ReceiveDetailActivity detail = next(receive, ReceiveDetailActivity.class);
		ListView bills = detail.findViewById(R.id.listViewDetail);
		waitUntil(() -> rows(bills) == 6);
		return detail;
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static void more(ListView list) {
		row(list, rows(list)).findViewById(R.id.getMore).performClick();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void searchFormSendsCurrencyDatesAndCustomer() throws Exception {
		SearchActivity search = search();
		assertEquals(search.getString(R.string.ar_search), text(search, R.id.title));
		search.findViewById(R.id.currency_txt).performClick();
		AlertDialog currencies = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(currencies).clickOnItem(1);
		click(currencies, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("人民币", text(search, R.id.currency_txt));
		search.findViewById(R.id.currency_txt).performClick();
		currencies = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(currencies).clickOnItem(1);
		click(currencies, DialogInterface.BUTTON_POSITIVE);
		assertEquals("美元", text(search, R.id.currency_txt));

		pickDate(search, R.id.start_date, 2026, 0, 5);
		pickDate(search, R.id.end_date, 2026, 10, 30);
		assertEquals("2026-01-05", text(search, R.id.start_date));
		((EditText) search.findViewById(R.id.customer)).setText("C008");
		search.findViewById(R.id.search).performClick();

		Bundle extras = shadowOf(search).getNextStartedActivity().getExtras();
		assertEquals("美元", ((Currency) extras.getSerializable("Currency")).getCurrencyName());
		assertEquals("2026-01-05", extras.getString("DayBegin"));
		assertEquals("2026-11-30", extras.getString("DayEnd"));
		assertEquals("C008", extras.getString("Customer"));
	}

	@Test
	public void receivablesPageByFiveUntilTotalAndRowOpensDetail() throws Exception {
		ReceiveActivity receive = receivables();
		assertEquals(receive.getString(R.string.ar_result), text(receive, R.id.title));
		ListView list = receive.findViewById(R.id.listViewStore);
		waitUntil(() -> rows(list) == 5);
		assertEquals(1, list.getFooterViewsCount());
		View first = row(list, 0);
		assertEquals("上海华东商贸", text(first, R.id.title));
		assertEquals("4,000.00", text(first, R.id.start_amount));
		assertEquals("10,850.50", text(first, R.id.receivable));
		assertEquals("5,000.00", text(first, R.id.receiva));
		assertEquals("9,850.50", text(first, R.id.end_amount));

		more(list);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(7, rows(list));
		assertEquals("无锡太湖纺织", text(row(list, 6), R.id.title));

		list.performItemClick(row(list, 0), 0, 0);
		Intent intent = shadowOf(receive).getNextStartedActivity();
		assertEquals("C001", intent.getStringExtra("CustomerNo"));
		assertEquals(9850.5, intent.getDoubleExtra("EndAmount", 0), 0.001);
	}

	@Test
	public void billsPageBySixAndOnlyReceivableTypesLink() throws Exception {
		ReceiveDetailActivity detail = bills();
		View window = detail.getWindow().getDecorView();
		assertEquals(detail.getString(R.string.ar_detail), text(window, R.id.title));
		assertEquals("上海华东商贸", text(window, R.id.name));
		assertEquals("人民币", text(window, R.id.currency));
		assertEquals("2026-11-01 ～ 2026-11-30", text(window, R.id.date));
		assertEquals("4,000.00", text(window, R.id.startAmount));
		assertEquals("9,850.50", text(window, R.id.endAmount));

		ListView list = detail.findViewById(R.id.listViewDetail);
		more(list);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(8, rows(list));

		View invoice = row(list, 0);
		Button amount = invoice.findViewById(R.id.currentAR);
		assertEquals("销售发票/XSFP0001", text(invoice, R.id.bill));
		assertEquals("1,200.00", amount.getText().toString());
		assertEquals(1, ((Spanned) amount.getText()).getSpans(0, 8, UnderlineSpan.class).length);
		assertTrue(amount.isEnabled());

		View payment = row(list, 4);
		assertEquals(detail.getString(R.string.current_paid1), text(payment, R.id.currentARText));
		assertEquals("3,000.00", text(payment, R.id.currentAR));
		assertFalse(payment.findViewById(R.id.currentAR).isEnabled());

		row(list, 2).findViewById(R.id.currentAR).performClick();
		assertEquals("没有应收记录!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void recordsOfOneBillListDateAndAmount() throws Exception {
		ReceiveDetailActivity detail = bills();
		ListView bills = detail.findViewById(R.id.listViewDetail);
		row(bills, 1).findViewById(R.id.currentAR).performClick();
		ArRecordActivity records = next(detail, ArRecordActivity.class);
		assertEquals(records.getString(R.string.ar_condition), text(records, R.id.title));
		ListView list = records.findViewById(R.id.recordlistview);
		assertEquals(2, list.getAdapter().getCount());
		View second = row(list, 1);
		assertEquals("2026-11-20", text(second, R.id.date));
		assertEquals("1,000.00", text(second, R.id.amount));
		records.findViewById(R.id.back).performClick();
		assertTrue(records.isFinishing());
	}

	@Test
	public void failedRepliesShowAlertsAndSearchWaitsForCurrencies() throws Exception {
		Intent intent = login();
		pointAt(closedPort());
		SearchActivity search = start(SearchActivity.class, intent);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("请求失败！请检查网络状态", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		search.findViewById(R.id.currency_txt).performClick();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.currency_fail), shadowOf(retry).getMessage().toString());
		click(retry, DialogInterface.BUTTON_NEGATIVE);
		search.findViewById(R.id.search).performClick();
		assertTrue(retry.isShowing());
		assertNull(shadowOf(search).getNextStartedActivity());

		pointAtHtmlServer();
		start(SearchActivity.class, intent);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != retry);
		assertEquals(app.getString(R.string.currency_fail),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logoutEndsSessionSoNextQueryTimesOutBackToLogin() throws Exception {
		Intent intent = login();
		new HttpUtil(app).logout();
		waitUntil(() -> server.requests.contains("POST /Mobile/K3Logout"));
		SearchActivity search = start(SearchActivity.class, intent);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.timeout_title), shadowOf(timeout).getTitle().toString());
		click(timeout, DialogInterface.BUTTON_POSITIVE);
		Intent back = shadowOf(search).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
