/*
 * Wraps a server reply envelope: a result code, a message, an optional total count and an optional
 * data array, all parsed by valueOf.
 */
package com.dornemex.ar.data.entity;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResponse {
	private int result;
	private String message;
	private int totalCount;
	private JSONArray data;
	public QueryResponse(int result,String message, int totalCount, JSONArray data) {
		super();
		this.result = result;
		this.message = message;
		this.totalCount = totalCount;
		this.data = data;
	}
	/**
	 * Result and Message are required, otherwise null is returned. A missing or JSON-null
	 * TotalCount becomes 0, and a missing or null Data stays null, so getData can return null.
	 */
	public static QueryResponse valueOf(JSONObject qr){
		QueryResponse ret = null;
		try{
			int result = qr.getInt("Result");
			String message = qr.getString("Message");
			int totalCount = 0;
			if(!qr.isNull("TotalCount")){
				totalCount = qr.getInt("TotalCount");
			}
			JSONArray data = null;
			if(!qr.isNull("Data")){
				data = qr.getJSONArray("Data");
			}
			ret = new QueryResponse(result, message, totalCount, data);
		}catch (Exception e) {
			Log.i("QueryResponse", "Error parsing JSON QueryResponse object");
		}
		return ret;
	}
	public int getResult() {
		return result;
	}
	public String getMessage() {
		return message;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public JSONArray getData() {
		return data;
	}
	
}
