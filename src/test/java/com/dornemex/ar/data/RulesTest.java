package com.dornemex.ar.data;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.dornemex.ar.common.Utility;
import com.dornemex.ar.data.entity.ARByDay;
import com.dornemex.ar.data.entity.ARDetail;
import com.dornemex.ar.data.entity.Account;
import com.dornemex.ar.data.entity.Currency;
import com.dornemex.ar.data.entity.QueryResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void amountsFormatAndRound() {
		assertEquals("0.00", Utility.stringFromNumber(0d));
		assertEquals("0.00", Utility.stringFromNumber(0f));
		assertEquals("1,234,567.89", Utility.stringFromNumber(1234567.891));
		assertEquals("-1,500.50", Utility.stringFromNumber(-1500.5f));
		assertEquals(3.14, Utility.precision(3.14159, 2), 0);
		assertEquals(2.718f, Utility.precision(2.71828f, 3), 0);
		assertEquals("12.35", Utility.precision2(12.3456));
		assertEquals("1.50", Utility.precision2(1.5f));
	}

	@Test
	public void repliesParseAndMissingKeysGiveNull() throws Exception {
		QueryResponse bare = QueryResponse.valueOf(new JSONObject("{\"Result\":0,\"Message\":\"no\",\"Data\":null}"));
		assertEquals(0, bare.getTotalCount());
		assertNull(bare.getData());
		assertNull(QueryResponse.valueOf(new JSONObject("{\"Result\":1}")));

		assertEquals("人民币", Currency.valueOf(new JSONObject(
				"{\"CurrencyID\":1,\"CurrencyNo\":\"RMB\",\"CurrencyName\":\"人民币\"}")).getCurrencyName());
		assertNull(Currency.valueOf(new JSONObject("{\"CurrencyID\":1,\"CurrencyNo\":\"RMB\"}")));
		assertNull(Account.valueOf(new JSONObject("{\"AcctID\":1,\"AcctName\":\"A\"}")));
		assertNull(ARByDay.valueOf(new JSONObject(
				"{\"CustomerNo\":\"C1\",\"CustomerName\":\"N\",\"BeginBalance\":1,\"CurrentAR\":2,\"CurrentPaid\":3}")));

		String bill = "{\"BillTypeName\":\"T\",\"BillType\":0,\"BillID\":\"B1\",\"DeptName\":\"D\",\"EmpName\":\"E\","
				+ "\"CurrentAR\":1234567.89,\"CurrentPaid\":0,\"FinDay\":\"2026-11-02\",\"ARRecord\":%s}";
		ARDetail large = ARDetail.valueOf(new JSONObject(String.format(bill, "[]")));
		assertTrue(large.getRecords().isEmpty());
		assertEquals(1234567.89, large.getCurrentAR(), 0);
		ARDetail.ARRecord record = ARDetail.valueOf(new JSONObject(
				String.format(bill, "[{\"ARDate\":\"2026-11-03\",\"ARAmount\":5}]"))).getRecords().get(0);
		assertEquals(5, record.getARAmount(), 0);
		assertNull(ARDetail.valueOf(new JSONObject(String.format(bill, "[{\"ARDate\":\"2026-11-03\"}]"))));
		assertNull(ARDetail.valueOf(new JSONObject(bill.replace(",\"ARRecord\":%s", ""))));
	}

	@Test
	public void accountSurvivesParcel() {
		Parcel parcel = Parcel.obtain();
		new Account(7, "007", "账套七").writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Account copy = Account.CREATOR.createFromParcel(parcel);
		assertEquals(7, copy.getAccountID());
		assertEquals("007", copy.getAccountNo());
		assertEquals("账套七", copy.getAccountName());
	}
}
