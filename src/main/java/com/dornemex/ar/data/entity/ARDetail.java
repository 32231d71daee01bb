/*
 * Represents one bill: its type name and type code, id, department, employee, current receivable
 * and paid amounts, a day string, and a list of dated amounts held as ARRecord objects. valueOf
 * reads the bill's own fields from a JSON object, then builds its record list from the ARRecord
 * array through ARRecord.valueOf. A missing or mistyped bill field makes valueOf return null
 * instead of throwing.
 */
package com.dornemex.ar.data.entity;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARDetail {
	
	private String mBillTypeName;
	private int mBillType;
	private String mBillID;
	private String mDeptName;
	private String mEmpName;
	private double mCurrentAR;
	private double mCurrentPaid;
	private String mFinDay;
	private ArrayList<ARRecord> records;
	
	
	
	public ARDetail(String billTypeName, int billType, String billNo,
			String deptName, String empName, double currentAR,
			double currentPaid, String finDay, ArrayList<ARRecord> arrayList) {
		super();
		mBillTypeName = billTypeName;
		mBillType = billType;
		// The billNo parameter fills mBillID, which valueOf reads from the key BillID.
		mBillID = billNo;
		mDeptName = deptName;
		mEmpName = empName;
		mCurrentAR = currentAR;
		mCurrentPaid = currentPaid;
		mFinDay = finDay;
		// The list is stored as given, not copied, and getRecords returns that same list.
		this.records = arrayList;
	}

	/**
	 * Returns null when any bill field or the ARRecord array is missing; an empty array gives a
	 * bill with no records.
	 */
	public static ARDetail valueOf(JSONObject arDetail){
		ARDetail ret = null;
		try{
			String billTypeName = arDetail.getString("BillTypeName");
			int billType = arDetail.getInt("BillType");
			String billNo = arDetail.getString("BillID");
			String deptName = arDetail.getString("DeptName");
			String empName = arDetail.getString("EmpName");
			double currentAR = arDetail.getDouble("CurrentAR");
			double currentPaid = arDetail.getDouble("CurrentPaid");
			String finDay = arDetail.getString("FinDay");
			ArrayList<ARRecord> _records = new ArrayList<ARRecord>();
			JSONArray ja = arDetail.getJSONArray("ARRecord");
			int len = ja.length();
			// Records keep the order of the JSON array.
			for(int i=0;i<len;++i){
				ARRecord record = ARRecord.valueOf(ja.getJSONObject(i));
				Log.d("ARDetail","aRDate aRAmount "+record.mARDate + " " + record.mARAmount);
				_records.add(record);
			}
			ret = new ARDetail(billTypeName,billType,billNo,
					deptName,empName,currentAR,currentPaid,finDay,_records);
		}catch (Exception e) {
			Log.i("ARDetail", "Error parsing JSON ARDetail object");
		}
		return ret;
	}

	   
	public String getBillTypeName() {
		return mBillTypeName;
	}

	public int getBillType() {
		return mBillType;
	}

	public String getBillID() {
		return mBillID;
	}

	public String getDeptName() {
		return mDeptName;
	}

	public String getEmpName() {
		return mEmpName;
	}

	public double getCurrentAR() {
		return mCurrentAR;
	}
	public double getCurrentPaid() {
		return mCurrentPaid;
	}

	public ArrayList<ARRecord> getRecords() {
		return records;
	}

	/**
	 * A date string and an amount. It is Serializable, so it can go through Java serialization,
	 * unlike the enclosing ARDetail.
	 */
	public static class ARRecord implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String mARDate;
		private double mARAmount;
		
		public String getARDate() {
			return mARDate;
		}
		public double getARAmount() {
			return mARAmount;
		}
		public ARRecord(String aRDate, double aRAmount) {
			super();
			mARDate = aRDate;
			mARAmount = aRAmount;
		}
		/**
		 * Returns null when ARDate or ARAmount is missing or cannot be converted.
		 */
		public static ARRecord valueOf(JSONObject arRecord){
			ARRecord ret = null;
			try{
				String aRDate = arRecord.getString("ARDate");
				double aRAmount = arRecord.getDouble("ARAmount");
				ret = new ARRecord(aRDate,aRAmount);
			}catch (Exception e) {
				Log.i("ARRecord", "Error parsing JSON ARDetail object");
			}
			return ret;
		}
		
		
	}

	public String getFinDay() {
		return mFinDay;
	}
	
}
