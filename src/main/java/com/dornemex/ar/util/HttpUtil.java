package com.dornemex.ar.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornemex.ar.common.Const;
import com.dornemex.ar.http.KDHttpRequest;
import com.dornemex.ar.http.KDHttpRequest.HttpMethod;
import com.dornemex.ar.http.KDHttpRequest.KDHttpRequestLinstener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {

	public static final String TAG = "HttpUtil";

	public static final String LOGIN_ACTION = "/Mobile/K3Login";
	public static final String LOGOUT_ACTION = "/Mobile/K3Logout";
	public static final String ACCOUNT_ACTION = "/Mobile/AccountList";
	public static final String CURRENCY_ACTION = "/Mobile/arap/CurrencyList";
	public static final String DAY_ACTION = "/Mobile/arap/QueryARByDay";
	public static final String PEROID_ACTION = "/Mobile/arap/QueryARByPeroid";
	public static final String DETAIL_ACTION = "/Mobile/arap/QueryARDetail";

	/**
	 * Each action has its own distinct flag from 0 to 6, set on the request so the shared listener
	 * can tell which call a response answers.
	 */
	public static final int ACCOUNTLIST_FLAG = 0;
	public static final int LOGIN_FLAG = 1;
	public static final int LOGOUT_FLAG = 2;
	public static final int CURRENCY_FLAG = 3;
	public static final int PEROID_FLAG = 4;
	public static final int DAY_FLAG = 5;
	public static final int DETAIL_FLAG = 6;

	// 服务器地址
	private String ip;
	private int port;
	
	/**
	 * When this is null, requests are started without a listener; replacing it does not affect
	 * requests already started.
	 */
	private KDHttpRequestLinstener linstener;

	/**
	 * Entries are removed only by release(), so the list grows with every started request.
	 */
	private ArrayList<KDHttpRequest> stack;

	public HttpUtil(Context cxt) {
		// Reads keys "IP" and "PORT" from the private preferences file, falling back to the Const
		// defaults when a key is absent.
		SharedPreferences setting = cxt.getSharedPreferences(
				Const.PREFS_NAME, Context.MODE_PRIVATE);
		ip = "http://" + setting.getString("IP", Const.IP);
		port = setting.getInt("PORT", Const.PORT);
		stack = new ArrayList<KDHttpRequest>();
	}

	/**
	 * Cancels every request recorded since construction or the last release, then clears the list;
	 * the instance can still send new requests afterwards.
	 */
	public void release() {
		for (KDHttpRequest request : stack) {
			request.cancel();
		}
		stack.clear();
	}

	/*
	 * 获取帐套列表
	 */
	public void getAccountList() {
		// GET with no body.
		KDHttpRequest request = new KDHttpRequest(
				new StringBuilder(ip).append(":").append(port)
						.append(HttpUtil.ACCOUNT_ACTION).toString(),
				HttpMethod.GET);
		request.setFlag(HttpUtil.ACCOUNTLIST_FLAG);
		if(linstener!=null){
			request.setLinstener(linstener);
		}
		request.startAsynchronous();
		stack.add(request);
	}

	/*
	 * 登陆
	 */
	public void login(String userName, String password, int accountId) {
		// The form keys below are the exact names sent to the server and must match what it reads.
		KDHttpRequest request = new KDHttpRequest(
				new StringBuilder(ip).append(":").append(port)
						.append(HttpUtil.LOGIN_ACTION).toString(),
				HttpMethod.POST);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UseName", userName));
		params.add(new BasicNameValuePair("Password", password));
		params.add(new BasicNameValuePair("AccountID", Integer
				.toString(accountId)));
		HttpEntity entity = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch branch is not
			// expected to run.
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		request.setEntity(entity);
		request.setFlag(HttpUtil.LOGIN_FLAG);
		if(linstener!=null){
			request.setLinstener(linstener);
		}
		request.startAsynchronous();
		stack.add(request);
	}

	/*
	 * 注销
	 */
	public void logout() {
		// POST with no body.
		KDHttpRequest request = new KDHttpRequest(
				new StringBuilder(ip).append(":").append(port)
						.append(HttpUtil.LOGOUT_ACTION).toString(),
				HttpMethod.POST);
		request.setFlag(HttpUtil.LOGOUT_FLAG);
		if(linstener!=null){
			request.setLinstener(linstener);
		}
		request.startAsynchronous();
		stack.add(request);
	}

	/*
	 * 获取币别
	 */
	public void getCurrency() {
		// GET with no body.
		KDHttpRequest request = new KDHttpRequest(
				new StringBuilder(ip).append(":").append(port)
						.append(HttpUtil.CURRENCY_ACTION).toString(),
				HttpMethod.GET);
		request.setFlag(HttpUtil.CURRENCY_FLAG);
		if(linstener!=null){
			request.setLinstener(linstener);
		}
		request.startAsynchronous();
		stack.add(request);
	}

	/*
	 * 按天查询对方账
	 */
	public void queryByDay(String queryType, String customer, int currencyID,
			String dayBegin, String dayEnd, int from, int to) {
		KDHttpRequest request = new KDHttpRequest(
				new StringBuilder(ip).append(":").append(port)
						.append(HttpUtil.DAY_ACTION).toString(),
				HttpMethod.POST);
		// The numbers are sent as decimal strings, e.g. from 0 and to 20 give From=0 and To=20;
		// the date strings are passed on exactly as given.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("QueryType", queryType));
		params.add(new BasicNameValuePair("Customer", customer));
		params.add(new BasicNameValuePair("CurrencyID", Integer
				.toString(currencyID)));
		params.add(new BasicNameValuePair("DayBegin", dayBegin));
		params.add(new BasicNameValuePair("DayEnd", dayEnd));
		params.add(new BasicNameValuePair("From", Integer.toString(from)));
		params.add(new BasicNameValuePair("To", Integer.toString(to)));
		// Unlike login, the flag, listener, start and recording all sit inside the try block.
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			request.setFlag(HttpUtil.DAY_FLAG);
			if(linstener!=null){
				request.setLinstener(linstener);
			}
			request.startAsynchronous();
			stack.add(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 查询对账明细
	 */
	public void queryDetail(String queryType, String customerNo, int currencyID,
			String dayBegin, String dayEnd, int from, int to) {
		KDHttpRequest request = new KDHttpRequest(
				new StringBuilder(ip).append(":").append(port)
						.append(HttpUtil.DETAIL_ACTION).toString(),
				HttpMethod.POST);
		// Same fields as queryByDay except that the customer key is "CustomerNo".
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("QueryType", queryType));
		params.add(new BasicNameValuePair("CustomerNo", customerNo));
		params.add(new BasicNameValuePair("CurrencyID", Integer
				.toString(currencyID)));
		params.add(new BasicNameValuePair("DayBegin", dayBegin));
		params.add(new BasicNameValuePair("DayEnd", dayEnd));
		params.add(new BasicNameValuePair("From", Integer.toString(from)));
		params.add(new BasicNameValuePair("To", Integer.toString(to)));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			request.setFlag(HttpUtil.DETAIL_FLAG);
			if(linstener!=null){
				request.setLinstener(linstener);
			}
			request.startAsynchronous();
			stack.add(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public KDHttpRequestLinstener getLinstener() {
		return linstener;
	}

	public void setLinstener(KDHttpRequestLinstener linstener) {
		this.linstener = linstener;
	}
}
