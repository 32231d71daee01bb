package com.dornemex.ar.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dornemex.ar.ServerTestBase;
import com.dornemex.ar.http.KDHttpRequest.HttpMethod;
import com.dornemex.ar.util.HttpUtil;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KDHttpTest extends ServerTestBase {

	/** Hears a request's or a queue's callbacks, as "kind flag". */
	static class Calls extends KDHttpQuene.KDHttpQueneAdapter implements KDHttpRequest.KDHttpRequestLinstener {
		final List<String> heard = new ArrayList<>();

		public void onRequsetError(KDHttpRequest request, Exception exp) { heard.add("error " + request.getFlag()); }

		public void onRequsetSuccess(KDHttpRequest request) { heard.add("success " + request.getFlag()); }

		public void onRequsetFailed(KDHttpRequest request) { heard.add("failed " + request.getFlag()); }
	}

	private KDHttpRequest request(int port, String path, int flag) {
		KDHttpRequest request = new KDHttpRequest("http://127.0.0.1:" + port + path, HttpMethod.GET);
		request.setFlag(flag);
		return request;
	}

	@Test
	public void queueRunsAllAndRelaysEachCallback() throws Exception {
		Calls calls = new Calls();
		KDHttpQuene queue = new KDHttpQuene();
		queue.setHttpAdapter(calls);
		queue.addOperation(request(server.getPort(), "/Mobile/AccountList", 1));
		queue.addOperation(request(server.getPort(), "/Mobile/NoSuchPath", 2));
		queue.excute();
		waitUntil(() -> calls.heard.size() == 2);
		assertTrue(calls.heard.contains("success 1"));
		assertTrue(calls.heard.contains("failed 2"));
	}

	@Test
	public void queueCancelsTheRestOnFirstError() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			silent.setSoTimeout(10000);
			Calls calls = new Calls();
			KDHttpQuene queue = new KDHttpQuene();
			queue.setHttpAdapter(calls);
			queue.setIsCancelAllWhenOneError(true);
			queue.addOperation(request(silent.getLocalPort(), "/Mobile/AccountList", 1));
			queue.addOperation(request(closedPort(), "/Mobile/AccountList", 2));
			queue.excute();
			try (Socket waiting = silent.accept()) {
				waitUntil(() -> !calls.heard.isEmpty());
				// the unanswered request is aborted at once, long before its 10 s read timeout
				waiting.setSoTimeout(5000);
				InputStream in = waiting.getInputStream();
				while (in.read() != -1) {
				}
			}
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of("error 2"), calls.heard);
		}
	}

	@Test
	public void synchronousRequestReturnsWithTheReplyAndNoCallback() throws Exception {
		Calls calls = new Calls();
		KDHttpRequest request = request(server.getPort(), "/Mobile/AccountList", 0);
		request.setLinstener(calls);
		// a shut-down client gives way to a new one
		request.shutdown();
		request.startSynchronous();
		assertEquals(200, request.getResponse().getStatusLine().getStatusCode());
		assertTrue(request.getResponseString().contains("华东演示账套"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.heard.isEmpty());
	}

	@Test
	public void detailQueryIsTaggedAsDetail() throws Exception {
		Calls calls = new Calls();
		HttpUtil http = new HttpUtil(app);
		http.setLinstener(calls);
		http.queryDetail("B", "C001", 1, "2026-11-01", "2026-11-30", 1, 6);
		waitUntil(() -> !calls.heard.isEmpty());
		assertEquals(List.of("success " + HttpUtil.DETAIL_FLAG), calls.heard);
	}
}
