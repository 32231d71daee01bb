/*
 * Immutable record of a customer number and name with four amounts, the begin and end balances and
 * the current receivable and paid, filled from a server JSON object by valueOf.
 */
package com.dornemex.ar.data.entity;

import android.util.Log;

import org.json.JSONObject;

public class ARByDay {
	
	private String mCustomerNo;
	private String mCustomerName;
	private double mBeginBalance;
	private double mCurrentAR;
	private double mCurrentPaid;
	private double mEndBalance;
	
	
	public String getCustomerNo() {
		return mCustomerNo;
	}


	public String getCustomerName() {
		return mCustomerName;
	}


	public double getBeginBalance() {
		return mBeginBalance;
	}


	public double getCurrentAR() {
		return mCurrentAR;
	}


	public double getCurrentPaid() {
		return mCurrentPaid;
	}


	public double getEndBalance() {
		return mEndBalance;
	}


	public ARByDay(String customerNo, String customerName, double beginBalance,
			double currentAR, double currentPaid, double endBalance) {
		super();
		mCustomerNo = customerNo;
		mCustomerName = customerName;
		mBeginBalance = beginBalance;
		mCurrentAR = currentAR;
		mCurrentPaid = currentPaid;
		mEndBalance = endBalance;
	}

	/**
	 * Every one of the six keys is required. If any is missing or has the wrong type, the
	 * exception is logged and null is returned rather than thrown, so callers get null instead of
	 * a partly filled object.
	 */
	public static ARByDay valueOf(JSONObject arByDay){
		ARByDay ret = null;
		try{
			String customerNo = arByDay.getString("CustomerNo");
			String customerName = arByDay.getString("CustomerName");
			double beginBalance = arByDay.getDouble("BeginBalance");
			double currentAR = arByDay.getDouble("CurrentAR");
			double currentPaid = arByDay.getDouble("CurrentPaid");
			double endBalance = arByDay.getDouble("EndBalance");
			ret = new ARByDay(customerNo,customerName,beginBalance,currentAR,currentPaid,endBalance);
		}catch (Exception e) {
			Log.i("ARByDay", "Error parsing JSON ARByDay object");
		}
		return ret;
	}

	
}
