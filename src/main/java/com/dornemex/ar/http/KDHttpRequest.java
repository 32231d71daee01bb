/*
 * Wraps one GET or POST sent through a lazily built, process-wide Apache HttpClient whose pooled
 * connection manager is shared by all instances. A synchronous start leaves the results in fields
 * for the caller to read after the call returns and sends no callback. An asynchronous start runs
 * on a new thread and posts the outcome to a Handler on the creating thread, which calls the
 * listener there. A 200 status reads the body into a string and counts as success, any other
 * status counts as failure, and a thrown exception is stored and reported as an error.
 */
package com.dornemex.ar.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class KDHttpRequest
{
	public static interface KDHttpRequestLinstener
	{
		public void onRequsetError(KDHttpRequest httpRequest, Exception exp);

		public void onRequsetSuccess(KDHttpRequest httpRequest);

		public void onRequsetFailed(KDHttpRequest httpRequest);
	}
	/**
	 * Message codes sent from the worker thread to the handler; each one maps to one listener
	 * method.
	 */
	private static final int REQUSET_SUCCESS = 0;
	private static final int REQUSET_FAILED = 1;
	private static final int REQUSET_ERROR = 2;
	/**
	 * Built on first use by getHttpClient and set back to null by shutdown; both lock on the class
	 * object.
	 */
	private static HttpClient httpClient;
	private static final String tag = "KDHttpRequest";
	private static final String CHARSET = "UTF-8";

	public static enum HttpMethod {GET, POST}

	private KDHttpRequestLinstener linstener;
	private HttpEntity entity;
	private String strEntity;
	private String uriStr;
	private URI uri;
	private int flag;
	private Header header;
	private InputStream responseStream;
	private String responseString;
	private HttpMethod method;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this request;
	 * that thread needs a Looper, and listener calls run on it rather than on the worker thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case REQUSET_SUCCESS:
					if (linstener != null)
						linstener.onRequsetSuccess(KDHttpRequest.this);
					break;
				case REQUSET_FAILED:
					if (linstener != null)
						linstener.onRequsetFailed(KDHttpRequest.this);
					break;
				case REQUSET_ERROR:
					if (linstener != null)
						linstener.onRequsetError(KDHttpRequest.this, exception);
					break;
			}
		}
	};
	private boolean isAsynchronous;
	/**
	 * Set before the error message is sent, so the handler passes on the exception that caused it.
	 */
	private Exception exception;
	private HttpResponse response;
	private int timeout;
	/**
	 * Kept so cancel can abort the request in flight from another thread; it stays null until get
	 * or post has built one.
	 */
	private HttpRequestBase request;

	public KDHttpRequest(URI uri, HttpMethod method)
	{
		this.uri = uri;
		this.method = method;
	}

	public KDHttpRequest(String uriStr, HttpMethod method)
	{
		this.uriStr = uriStr;
		this.method = method;
	}

	/**
	 * Does nothing until get or post has assigned the request.
	 */
	public void cancel()
	{
		if (request != null)
		{
			if (!request.isAborted())
			{
				request.abort();
			}
		}
	}

	/**
	 * This shuts down the shared connection manager for every request. The static client is
	 * dropped, so later calls build a new one.
	 */
	public void shutdown()
	{
		synchronized (KDHttpRequest.class)
		{
			getHttpClient().getConnectionManager().shutdown();
			httpClient = null;
		}
	}

	public void startSynchronous()
	{
		isAsynchronous = false;
		if (method == HttpMethod.GET)
		{
			get();
		} else if (method == HttpMethod.POST)
		{
			post();
		}
	}

	public void startAsynchronous()
	{
		isAsynchronous = true;
		// Each call starts a fresh thread, so calling it twice sends the request twice.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (method == HttpMethod.GET)
				{
					get();
				} else if (method == HttpMethod.POST)
				{
					post();
				}
			}
		}).start();
	}

	private void get()
	{
		HttpGet httpRequest = null;
		try
		{
			// A non-empty uriStr wins over uri. For example, uriStr "" with a URI set builds the
			// request from the URI. If both are missing, the method returns without sending a
			// message, so an asynchronous listener is never called.
			if ((uriStr != null) && (!uriStr.equals("")))
			{
				httpRequest = new HttpGet(uriStr);
			} else if (uri != null)
			{
				httpRequest = new HttpGet(uri);
			}
			if (httpRequest == null)return;
			if (header != null) httpRequest.setHeader(header);
			applyTimeout(httpRequest);
			// Stored before execute blocks, so cancel can reach the request while it waits.
			request = httpRequest;
			response = getHttpClient().execute(httpRequest);

			// Only exactly 200 counts as success; 201 or 204 take the failure path.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity respEntity = response.getEntity();
				responseStream = respEntity.getContent();
				// Reads the whole body, so the stream kept in responseStream is already at its end
				// afterwards.
				responseString = stream2String(responseStream);
				if (isAsynchronous)
					handler.sendEmptyMessage(REQUSET_SUCCESS);
			} else
			{
				if (isAsynchronous)
					handler.sendEmptyMessage(REQUSET_FAILED);
			}

		} catch (ClientProtocolException e)
		{
			Log.e(tag, "ClientProtocolException", e);
			exception = e;
			if (isAsynchronous)
				handler.sendEmptyMessage(REQUSET_ERROR);
		} catch (IOException e)
		{
			Log.e(tag, "IOException", e);
			exception = e;
			if (isAsynchronous)
				handler.sendEmptyMessage(REQUSET_ERROR);
		} catch (Exception e)
		{
			Log.e(tag, "Exception", e);
			exception = e;
			if (isAsynchronous)
				handler.sendEmptyMessage(REQUSET_ERROR);
		} finally
		{
			// Aborting once the request is done frees the connection it held, whether or not the
			// body was read or an exception was thrown.
			if (httpRequest != null)
				httpRequest.abort();
		}
	}

	private void post()
	{
		HttpPost httpRequest = null;
		try
		{
			if ((uriStr != null) && (!uriStr.equals("")))
			{
				httpRequest = new HttpPost(uriStr);
			} else if (uri != null)
			{
				httpRequest = new HttpPost(uri);
			}
			if (httpRequest == null)return;
			if (header != null) httpRequest.setHeader(header);
			applyTimeout(httpRequest);
			request = httpRequest;
			// The entity given to setEntity becomes the request body.
			httpRequest.setEntity(entity);
			response = getHttpClient().execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity respEntity = response.getEntity();
				responseStream = respEntity.getContent();
				responseString = stream2String(responseStream);
				if (isAsynchronous)
					handler.sendEmptyMessage(REQUSET_SUCCESS);
			} else
			{
				if (isAsynchronous)
					handler.sendEmptyMessage(REQUSET_FAILED);
			}
		} catch (ClientProtocolException e)
		{
			Log.e(tag, "ClientProtocolException", e);
			exception = e;
			if (isAsynchronous)
				handler.sendEmptyMessage(REQUSET_ERROR);
		} catch (IOException e)
		{
			Log.e(tag, "IOException", e);
			exception = e;
			if (isAsynchronous)
				handler.sendEmptyMessage(REQUSET_ERROR);
		} catch (Exception e)
		{
			Log.e(tag, "Exception", e);
			exception = e;
			if (isAsynchronous)
				handler.sendEmptyMessage(REQUSET_ERROR);
		} finally
		{
			if (httpRequest != null)
				httpRequest.abort();
		}
	}

	/**
	 * A timeout set on this request replaces the shared client's connect and read timeouts.
	 */
	private void applyTimeout(HttpRequestBase httpRequest)
	{
		// Zero or a negative value leaves the client's 10000 ms defaults in force.
		if (timeout > 0)
		{
			HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), timeout);
			HttpConnectionParams.setSoTimeout(httpRequest.getParams(), timeout);
		}
	}

	/**
	 * Copies the stream 1024 bytes at a time until read returns -1, then decodes all the bytes at
	 * once with the platform default charset.
	 */
	private String stream2String(InputStream is) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (true)
		{
			int count = is.read(buf);
			if (count == -1)
			{
				break;
			}
			baos.write(buf, 0, count);
		}
		return new String(baos.toByteArray());
	}

	public HttpEntity getEntity()
	{
		return entity;
	}

	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}

	public String getStrEntity()
	{
		return strEntity;
	}

	public void setStrEntity(String strEntity)
	{
		this.strEntity = strEntity;
	}

	public void setLinstener(KDHttpRequestLinstener linstener)
	{
		this.linstener = linstener;
	}

	public HttpResponse getResponse()
	{
		return response;
	}

	public InputStream getResponseStream()
	{
		return responseStream;
	}

	public String getResponseString()
	{
		return responseString;
	}

	public Header getHeader()
	{
		return header;
	}

	public void setHeader(Header header)
	{
		this.header = header;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getFlag()
	{
		return flag;
	}

	public void setFlag(int flag)
	{
		this.flag = flag;
	}

	/**
	 * Static and synchronized, so concurrent first calls build only one client.
	 */
	public synchronized static HttpClient getHttpClient()
	{
		if (httpClient == null)
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, CHARSET);
			// Waits up to 5000 ms for a free pooled connection; connect and read each time out
			// after 10000 ms unless a request sets its own timeout.
			ConnManagerParams.setTimeout(httpParams, 5000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe manager lets the worker threads of many requests share this one
			// client.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);

			httpClient = new DefaultHttpClient(conMgr, httpParams);
		}
		return httpClient;
	}
}
