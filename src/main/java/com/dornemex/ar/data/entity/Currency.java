/*
 * Holds a currency's id, code and name, filled from JSON by valueOf. It is Serializable, so
 * SearchActivity can put the selected one into a Bundle.
 */
package com.dornemex.ar.data.entity;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Currency implements Serializable{   //序列化传递
	private static final long serialVersionUID = 1L;
	/**
	 * 币种ID 币种编号 币种名称
	 */
	private int mCurrencyID;
	private String mCurrencyNo;
	private String mCurrencyName;
	public int getCurrencyID() {
		return mCurrencyID;
	}
	public String getCurrencyNo() {
		return mCurrencyNo;
	}
	public String getCurrencyName() {
		return mCurrencyName;
	}
	public Currency(int currencyID, String currencyNo, String currencyName) {
		super();
		this.mCurrencyID = currencyID;
		this.mCurrencyNo = currencyNo;
		this.mCurrencyName = currencyName;
	}
	/**
	 * Returns null when CurrencyID, CurrencyNo or CurrencyName is missing or CurrencyID is not an
	 * int; SearchActivity skips such entries.
	 */
	public static Currency valueOf(JSONObject currency){
		Currency ret = null;
		try{
			int currencyID = currency.getInt("CurrencyID");
			String currencyNo = currency.getString("CurrencyNo");
			String currencyName = currency.getString("CurrencyName");
			ret = new Currency(currencyID,currencyNo,currencyName);
		}catch (Exception e) {
			Log.i("Currency", "Error parsing JSON Currency object");
		}
		return ret;
	}
}
