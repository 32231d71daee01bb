/*
 * Runs a batch of HTTP requests in parallel and passes each request's outcome to one optional
 * adapter. Requests are added with addOperation, then excute makes the queue the listener of each
 * one and starts it on its own thread. Outcomes come back through each request's handler. When the
 * cancel-on-error flag is set, the first error or non-200 failure aborts and detaches every
 * request and empties the list before the adapter is told.
 */
package com.dornemex.ar.http;

import android.util.Log;

import java.util.ArrayList;

public class KDHttpQuene implements KDHttpRequest.KDHttpRequestLinstener
{
	public static final String tag="KDHttpQuene";
	/**
	 * Each method has an empty default, so callers override only the outcomes they need.
	 */
	public static class KDHttpQueneAdapter
	{
		public void onRequsetError(KDHttpRequest httpRequest,Exception exp){}
		public void onRequsetSuccess(KDHttpRequest httpRequest){}
		public void onRequsetFailed(KDHttpRequest httpRequest){}
	}
	private ArrayList<KDHttpRequest> quene=new ArrayList<KDHttpRequest>();
	private KDHttpQueneAdapter httpAdapter;
	private boolean isCancelAllWhenOneError;

	public KDHttpQuene()
	{

	}

	public void excute()
	{
		for(KDHttpRequest request : quene)
		{
			request.setLinstener(this);
			request.startAsynchronous();
		}
	}

	public void addOperation(KDHttpRequest request)
	{
		quene.add(request);
	}
	public void cancelAllRequest()
	{
		Log.d(tag,"cancel all request");
		for(KDHttpRequest request : quene)
		{
			request.setLinstener(null);
			request.cancel();
		}
		quene.clear();
	}
	public void setHttpAdapter(KDHttpQueneAdapter httpAdapter)
	{
		this.httpAdapter=httpAdapter;
	}

	public void setIsCancelAllWhenOneError(boolean isCancelAllWhenOneError)
	{
		this.isCancelAllWhenOneError=isCancelAllWhenOneError;
	}

	@Override
	public void onRequsetError(KDHttpRequest httpRequest, Exception exp)
	{
		if(isCancelAllWhenOneError)
		{
			cancelAllRequest();
		}
		if(httpAdapter!=null)
			httpAdapter.onRequsetError(httpRequest,exp);
	}

	@Override
	public void onRequsetSuccess(KDHttpRequest httpRequest)
	{
		if(httpAdapter!=null)
			httpAdapter.onRequsetSuccess(httpRequest);
	}

	@Override
	public void onRequsetFailed(KDHttpRequest httpRequest)
	{
		if(isCancelAllWhenOneError)
		{
			cancelAllRequest();
		}
		if(httpAdapter!=null)
			httpAdapter.onRequsetFailed(httpRequest);
	}
}
