package com.dornemex.ar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dornemex.ar.R;
import com.dornemex.ar.ServerTestBase;
import com.dornemex.ar.common.Const;
import com.dornemex.ar.data.entity.LoginPreferences;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTestBase {

	private static void waitForList(LoginActivity login) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> login.findViewById(R.id.launch_layout).getVisibility() == View.GONE);
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void launchLoadsAccountSetsAndShowsTheSavedOne() throws Exception {
		saveAccount(2);
		LoginActivity login = launch();
		assertEquals(View.VISIBLE, login.findViewById(R.id.launch_layout).getVisibility());
		waitForList(login);
		assertEquals("华南演示账套", ((TextView) login.findViewById(R.id.textViewAccount)).getText().toString());
	}

	@Test
	public void failedAccountListOffersRetryThatAsksAgain() throws Exception {
		pointAt(closedPort());
		LoginActivity login = launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("获取账套列表失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.launch_layout).getVisibility());

		pointAt(server.getPort());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> login.findViewById(R.id.launch_layout).getVisibility() == View.GONE);
	}

	@Test
	public void serverSettingShowsDefaultsSavesAndAsksForTheList() throws Exception {
		SharedPreferences settings = app.getSharedPreferences(Const.PREFS_NAME, 0);
		settings.edit().clear().commit();
		LoginActivity login = launch();
		login.findViewById(R.id.setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText ip = dialog.findViewById(R.id.ip);
		EditText port = dialog.findViewById(R.id.port);
		assertEquals(Const.IP, ip.getText().toString());
		assertEquals(String.valueOf(Const.PORT), port.getText().toString());

		ip.setText("127.0.0.1");
		port.setText(String.valueOf(server.getPort()));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("127.0.0.1", settings.getString("IP", null));
		assertEquals(server.getPort(), settings.getInt("PORT", 0));
		// the list is asked for at once, before the start's 2 s delay has passed
		waitUntil(() -> login.findViewById(R.id.launch_layout).getVisibility() == View.GONE);

		login.findViewById(R.id.setting).performClick();
		port.setText("");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("请输入正确的端口", ShadowToast.getTextOfLatestToast());
		assertEquals(server.getPort(), settings.getInt("PORT", 0));
	}

	@Test
	public void accountSetFieldOffersTheServersSets() throws Exception {
		LoginActivity login = launch();
		waitForList(login);
		login.findViewById(R.id.textViewAccount).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		assertEquals(1, LoginPreferences.read(app).accountID);
		assertEquals("华东演示账套", ((TextView) login.findViewById(R.id.textViewAccount)).getText().toString());
	}

	@Test
	public void loginOpensSearchAndSavesPreferences() throws Exception {
		saveAccount(1);
		Intent search = logIn(launch(), "admin", "k3pass");
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("admin", LoginPreferences.read(app).userName);
		assertEquals("", LoginPreferences.read(app).password);
	}

	@Test
	public void loginChecksAccountUserNetworkAndServerAnswer() throws Exception {
		LoginActivity login = launch();
		View button = login.findViewById(R.id.login);
		button.performClick();
		assertEquals("请选择账套", ShadowToast.getTextOfLatestToast());

		login.onContextItemSelected(new RoboMenuItem(1));
		button.performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.userName)).setText("admin");
		button.performClick();
		waitUntil(() -> button.isEnabled());
		assertEquals("用户名或密码错误", latestMessage());
		assertNull(shadowOf(login).getNextStartedActivity());

		pointAtHtmlServer();
		button.performClick();
		waitUntil(() -> button.isEnabled());
		assertEquals("服务器返回数据异常!", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		button.performClick();
		assertEquals(app.getString(R.string.networkSettingMessage), latestMessage());
	}

	@Test
	public void rememberedPasswordAndAutoLoginUntilUnticked() throws Exception {
		saveAccount(1);
		LoginActivity first = launch();
		first.findViewById(R.id.checkBoxAutoLogin).performClick();
		logIn(first, "admin", "k3pass");

		LoginActivity again = launch();
		assertEquals("k3pass", ((EditText) again.findViewById(R.id.password)).getText().toString());
		waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(SearchActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		again.findViewById(R.id.checkBoxRecordPassword).performClick();
		LoginPreferences pref = LoginPreferences.read(app);
		assertEquals("", pref.password);
		assertFalse(pref.isAutoLogin);
	}

	@Test
	public void backAsksBeforeLeaving() {
		LoginActivity login = launch();
		login.onBackPressed();
		assertFalse(login.isFinishing());
		assertEquals(app.getString(R.string.exit_message), latestMessage());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}
}
