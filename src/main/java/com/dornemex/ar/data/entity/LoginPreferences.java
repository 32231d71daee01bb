/*
 * Stores login settings in the private shared preferences file k3_login_pref and reads them back.
 * save writes all five fields in one commit, and read returns default values for keys never
 * written.
 */
package com.dornemex.ar.data.entity;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPreferences {
	public String userName;	//用户名
	public String password;	//密码
	public int accountID;	//账套ID
	public boolean isRecordPassword;	//是否记住密码
	public boolean isAutoLogin;	//是否自动登录
	
	public static void save(Context context, LoginPreferences login_pref){
		SharedPreferences sharedPreferences = context.getSharedPreferences("k3_login_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("userName", login_pref.userName);
		// The password is kept only while the user asks to remember it.
		editor.putString("password", login_pref.isRecordPassword ? login_pref.password : "");
		editor.putInt("accountID", login_pref.accountID);
		editor.putBoolean("isRecordPassword", login_pref.isRecordPassword);
		editor.putBoolean("isAutoLogin", login_pref.isAutoLogin);
		// commit writes synchronously, so the caller waits until the values are stored.
		editor.commit();
	}
	
	/**
	 * Missing keys give empty strings, -1 and false, so before any save the result reads as no
	 * user, no account and both options off.
	 */
	public static LoginPreferences read(Context context){
		LoginPreferences login_pref = new LoginPreferences();
		SharedPreferences sharedPreferences = context.getSharedPreferences("k3_login_pref", Context.MODE_PRIVATE);
		login_pref.userName = sharedPreferences.getString("userName", "");	//用户名
		login_pref.password = sharedPreferences.getString("password", "");	//密码
		login_pref.accountID = sharedPreferences.getInt("accountID", -1);	//当前选择账套ID
		login_pref.isRecordPassword = sharedPreferences.getBoolean("isRecordPassword", false);	//是否保持密码
		login_pref.isAutoLogin = sharedPreferences.getBoolean("isAutoLogin", false);	//是否自动登录
		return login_pref;
	}
	
}
