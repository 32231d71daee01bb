package com.dornemex.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dornemex.ar.activity.LoginActivity;
import com.dornemex.ar.common.Const;
import com.dornemex.ar.data.entity.LoginPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import mobileserver.MobileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Starts the server stand-in on a free port and points the app's own server setting at it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
public abstract class ServerTestBase {
	protected Application app;
	protected MobileServer server;
	private HttpServer html;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new MobileServer(0, Path.of("stubs/mobileserver/data.txt"));
		server.start();
		pointAt(server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
		if (html != null) html.stop(0);
	}

	protected void pointAt(int port) {
		app.getSharedPreferences(Const.PREFS_NAME, 0).edit().putString("IP", "127.0.0.1").putInt("PORT", port).commit();
	}

	/** Points the app at a server on this machine that answers every path with a page that is not JSON. */
	protected void pointAtHtmlServer() throws IOException {
		html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		html.createContext("/", exchange -> {
			byte[] body = "<html>busy</html>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		html.start();
		pointAt(html.getAddress().getPort());
	}

	/** A port on this machine where nothing listens, so a connection to it is refused. */
	protected static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs the main looper until the replies of the worker threads make the condition true. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected LoginActivity launch() {
		return start(LoginActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	protected void saveAccount(int accountID) {
		LoginPreferences pref = LoginPreferences.read(app);
		pref.accountID = accountID;
		LoginPreferences.save(app, pref);
	}

	/** Fills in the login form, presses login and returns the intent sent once the server has answered. */
	protected static Intent logIn(LoginActivity login, String user, String password) throws InterruptedException {
		((EditText) login.findViewById(R.id.userName)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Presses a dialog button; Android handles the press on the main looper. */
	protected static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity that the given one started last, built from the intent that it sent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}
}
