/*
 * Holds an account's id, number and name. valueOf fills it from a JSON object, and as a Parcelable
 * it can be passed between Android components.
 */
package com.dornemex.ar.data.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class Account implements Parcelable{
	private int accountID;  //账套号
	private String accountNo;    //账套编号
	private String accountName;   //账套名称
	
	/**
	 * Reads the fields in the order writeToParcel writes them: the int id, then the number, then
	 * the name. Changing one order without the other would mix up the values.
	 */
	public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
		@Override
		public Account createFromParcel(Parcel source) {
			Account account = new Account();
			account.accountID = source.readInt();
			account.accountNo = source.readString();
			account.accountName = source.readString();
			return account;
		}

		@Override
		public Account[] newArray(int size) {
			return new Account[size];
		}
	};

	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(accountID);
		dest.writeString(accountNo);
		dest.writeString(accountName);
	}
	
	/**
	 * The no-argument constructor lets CREATOR make an empty instance before it sets the fields.
	 */
	public Account(){
		
	}
	
	public Account(int accountID, String accountNo, String accountName) {
		super();
		this.accountID = accountID;
		this.accountNo = accountNo;
		this.accountName = accountName;
	}

	/**
	 * Maps the keys AcctID, AcctNo and AcctName. Returns null if any key is missing or AcctID is
	 * not an int.
	 */
	public static Account valueOf(JSONObject account){
		Account ret = null;
		try{
			int accountID = account.getInt("AcctID");
			String accountNo = account.getString("AcctNo");
			String accountName = account.getString("AcctName");
			ret = new Account(accountID,accountNo,accountName);
		}catch (Exception e) {
			Log.i("Account", "Error parsing JSON Account object");
		}
		return ret;
	}
	

	public int getAccountID() {
		return accountID;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public String getAccountName() {
		return accountName;
	}

}
