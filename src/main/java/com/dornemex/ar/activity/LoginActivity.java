/*
 * Shows a login screen that waits two seconds, fetches the server's account list (账套) and then
 * sends the user name, password and chosen account ID to the server. Both requests go through
 * HttpUtil helpers that report back to this activity's callbacks, which switch on the request flag
 * to tell the account-list reply from the login reply. The LoginPreferences object read in
 * onCreate is shared state: the account menu, the checkboxes and input validation write into it,
 * and a successful login saves it. The server address and port live in separate SharedPreferences,
 * edited through a dialog.
 */
package com.dornemex.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.ar.R;
import com.dornemex.ar.common.Const;
import com.dornemex.ar.data.entity.Account;
import com.dornemex.ar.data.entity.LoginPreferences;
import com.dornemex.ar.data.entity.QueryResponse;
import com.dornemex.ar.http.KDHttpRequest;
import com.dornemex.ar.util.AlertFactory;
import com.dornemex.ar.util.HttpUtil;
import com.dornemex.ar.util.NetStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录窗口
 */
public class LoginActivity extends Activity implements KDHttpRequest.KDHttpRequestLinstener {
	public static final String TAG = "LoginActivity";

	/** 网络连接对话框 **/
	public static final int NETWORK_ERROR_DIALOG = 1;
	/** 服务设置对话框 **/
	public static final int SETTING_DIALOG = 2;
	/** 退出对话框 **/
	public static final int EXIT_DIALOG = 3;

	/** 首次访问标识：true 已完成Request，false 未完成Request **/
	private boolean isRequestAccountSuccess = false;

	/**
	 * Holds the Account objects from the last successful account-list reply; it stays null until
	 * then, and onCreateContextMenu relies on that to show no menu.
	 */
	private List<Object> accountList;

	/**
	 * Launch image covering the form; it is hidden only after an account list with at least one
	 * entry arrives.
	 */
	private ImageView launch_layout;
	private TextView textViewAccount;
	private EditText txt_userName;
	private EditText txt_password;
	private CheckBox checkBoxRecordPassword;
	private CheckBox checkBoxAutoLogin;
	private Button btn_login;
	/**
	 * Bound from the setting dialog's view in onPrepareDialog, so these are null until that dialog
	 * is first shown; its positive button reads them.
	 */
	private EditText et_ip;
	private EditText et_port;

	/**
	 * Each request builds a new helper and replaces the reference, so onPause releases only the
	 * most recent one of each kind.
	 */
	private HttpUtil accountHttpUtil;
	private HttpUtil loginHttpUtil;

	/**
	 * Working copy of the saved login settings; fields are changed in place and persisted with
	 * LoginPreferences.save.
	 */
	private LoginPreferences login_pref;
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// Must be loaded before loadView, which fills the form from it and may start auto-login at
		// once.
		login_pref = LoginPreferences.read(LoginActivity.this);
		settings = getSharedPreferences(Const.PREFS_NAME,Activity.MODE_PRIVATE);
		this.loadView();

		// 延迟2秒，获取accountList
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Runs on the main thread after 2000 ms, while the launch image is still visible.
				requestAccount();
			}
		}, 2000);

		ImageButton bt_setting = (ImageButton) this.findViewById(R.id.setting);
		bt_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(SETTING_DIALOG);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The helpers are null if no request has been made yet, for example when paused within the
		// first two seconds.
		if (null != accountHttpUtil) {
			accountHttpUtil.release();
		}
		if (null != loginHttpUtil) {
			loginHttpUtil.release();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case SETTING_DIALOG:
			// Managed dialogs run this on every show, so the fields are refilled from settings
			// each time and unsaved edits are dropped.
			et_ip = (EditText) dialog.findViewById(R.id.ip);
			et_ip.setText(settings.getString("IP",
					Const.IP));
			et_port = (EditText) dialog.findViewById(R.id.port);
			// The port defaults to Const.PORT when none has been saved.
			et_port.setText(settings.getInt("PORT", Const.PORT)+"");
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of finishing right away.
		this.showDialog(EXIT_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any unknown id yields null.
		Dialog dialog = null;
		switch (id) {
		case NETWORK_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(LoginActivity.this)
					.setTitle(R.string.setting_network)
					.setMessage(R.string.networkSettingMessage)
					.setPositiveButton(R.string.setting,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 设置网络
									Intent intent = new Intent(
											Settings.ACTION_WIFI_SETTINGS);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case SETTING_DIALOG:
			// Inflated once, because a managed dialog is created once per id; onPrepareDialog
			// fills it on each show.
			View settingView = LayoutInflater.from(this).inflate(
					R.layout.setting, null);
			dialog = new AlertDialog.Builder(LoginActivity.this)
					.setTitle(R.string.server_setting)
					.setView(settingView)
					.setPositiveButton(R.string.setting,
							new DialogInterface.OnClickListener() {
								// 设置服务器地址
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("IP", et_ip.getText().toString().trim());
									// A port that is not a number saves nothing.
									try {
										editor.putInt("PORT",
												Integer.valueOf(et_port.getText().toString().trim()));
									} catch (NumberFormatException e) {
										Toast.makeText(LoginActivity.this, "请输入正确的端口", 2000).show();
										return;
									}
									editor.commit();
									// If no account list has loaded yet, a fresh request starts
									// right after the new address is saved.
									if (isRequestAccountSuccess == false) {
										requestAccount();
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case EXIT_DIALOG:
			dialog = new AlertDialog.Builder(LoginActivity.this)
					.setTitle(R.string.tishi)
					.setMessage(R.string.exit_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onRequsetError(KDHttpRequest request, Exception error) {
		// One listener serves both helpers, so the flag decides which screen state to restore.
		switch (request.getFlag()) {
		case HttpUtil.ACCOUNTLIST_FLAG:
			requestAccountFailed(error.getMessage());
			break;
		case HttpUtil.LOGIN_FLAG:
			// The loading view is removed first so the login button is usable again behind the
			// alert.
			login_end();
			Log.d(TAG, "login error = " + error);
			AlertFactory.makeDilaog(LoginActivity.this, "提示", "登陆失败，请检查网络设置!").show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequsetFailed(KDHttpRequest request) {
		switch (request.getFlag()) {
		case HttpUtil.ACCOUNTLIST_FLAG:
			requestAccountFailed("Requset Failed.");
			break;
		case HttpUtil.LOGIN_FLAG:
			login_end();
			Log.d(TAG, "login failed : request code = "
					+ request.getResponse().getStatusLine().getStatusCode());
			AlertFactory.makeDilaog(LoginActivity.this, "提示", "登陆失败，请检查网络设置!").show();
			break;
		default:
			break;
		}

	}

	@Override
	public void onRequsetSuccess(KDHttpRequest request) {
		try {
			// Both replies share the QueryResponse envelope; malformed JSON goes to the catch
			// block below.
			QueryResponse qr = QueryResponse.valueOf(new JSONObject(request
					.getResponseString()));
			switch (request.getFlag()) {
			// Any flag other than the account-list and login replies is ignored.
			case HttpUtil.ACCOUNTLIST_FLAG:
				if (null != qr) {
					// 成功获取到请求返回对象
					if (qr.getResult() == 1) {
						int len = qr.getData().length();
						if (len > 0) {
							accountList = new ArrayList<Object>();
							for (int i = 0; i < len; i++) {
								Account account = Account.valueOf(qr.getData()
										.getJSONObject(i));
								if (null != account) {
									accountList.add(account);
									// The account whose ID matches the saved one has its name
									// shown in the label; if none matches, the label keeps its
									// text.
									if (account.getAccountID() == login_pref.accountID) {
										textViewAccount.setText(account.getAccountName());
									}
								}
							}
							// Set whenever the data array is non-empty, even if every entry failed
							// to parse; for example, 3 entries with 2 valid give a 2-item list,
							// the flag set and the launch image hidden.
							isRequestAccountSuccess = true;
							launch_layout.setVisibility(View.GONE);
						} else {
							// An empty list counts as failure and offers a retry; the launch image
							// stays up.
							requestAccountFailed("账套列表为空");
						}
					} else {
						requestAccountFailed(qr.getMessage());
					}
				} else {
					// A null envelope only shows a toast, with no retry dialog, so the launch
					// image stays up.
					Toast.makeText(LoginActivity.this, "服务器返回数据异常!", 2000).show();
				}
				break;
			case HttpUtil.LOGIN_FLAG:
				// 成功与失败，都不会再次尝试请求登陆
				login_end();
				if (null != qr) { // 成功获取到请求返回对象
					if (qr.getResult() == 1) {
						// Settings are persisted only here, on success, keeping what inputValid
						// wrote: user name, password and both checkbox states.
						LoginPreferences.save(LoginActivity.this, login_pref);
						Intent intent = new Intent(LoginActivity.this,
								SearchActivity.class);
						startActivity(intent);
						Toast.makeText(LoginActivity.this, "登陆成功", 1000).show();
					} else if (qr.getResult() == 10) {
						// Result 10 gets its own timeout dialog; any other code shows the server's
						// message.
						AlertFactory.makeTimeoutDilaog(LoginActivity.this).show();
					} else {
						AlertFactory
								.makeDilaog(LoginActivity.this, "提示", qr.getMessage())
								.show();
					}
				} else {
					Toast.makeText(LoginActivity.this, "服务器返回数据异常!", 2000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Only a login reply needs the loading view removed; an unparsable account list leaves
			// the launch image in place.
			if (request.getFlag() == HttpUtil.LOGIN_FLAG) {
				login_end();
			}
			Toast.makeText(LoginActivity.this, "服务器返回数据异常!", 2000).show();
		}
	}

	/**
	 * 开始登陆，等待loading画面
	 */
	private void login_start() {
		// Disabling the button stops a second login request while one is pending.
		btn_login.setEnabled(false);
		findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
	}

	/**
	 * 登陆结束，去掉loading画面
	 */
	private void login_end() {
		btn_login.setEnabled(true);
		findViewById(R.id.layout_loading).setVisibility(View.GONE);
	}

	/**
	 * 请求服务器账套列表
	 */
	private void requestAccount() {
		// A retry from the failure dialog comes back here and builds another helper.
		accountHttpUtil = new HttpUtil(LoginActivity.this);
		accountHttpUtil.setLinstener(LoginActivity.this);
		accountHttpUtil.getAccountList();
	}

	/**
	 * 申请accounlist失败，弹出dialog 重试，取消
	 * 
	 * @param message
	 *            失败原因
	 */
	private void requestAccountFailed(String message) {
		// Shown on each account-list failure; Cancel starts nothing more, so only the setting
		// dialog can trigger another fetch.
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("获取账套列表失败");
		builder.setMessage(message);
		builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				requestAccount();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the account label is registered for a context menu, in loadView.
		if (v == findViewById(R.id.textViewAccount)) {
			// 账套列表尚未获取成功
			if (accountList == null) {
				return;
			}
			Iterator<Object> iter = accountList.iterator();
			Account account;
			while (iter.hasNext()) {
				account = (Account) (iter.next());
				// The item ID is the account ID, so an account with ID 5 yields item 5, which
				// onContextItemSelected reads back.
				menu.add(0, account.getAccountID(), 0, account.getAccountName());
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any context item is taken as an account choice and saved at once.
		login_pref.accountID = item.getItemId();
		LoginPreferences.save(LoginActivity.this, login_pref);
		textViewAccount.setText(item.getTitle());
		return true;
	}

	/**
	 * 初始化view元素
	 */
	private void loadView() {
		// 启动画面
		this.launch_layout = (ImageView) this.findViewById(R.id.launch_layout);
		// 账套名
		this.textViewAccount = (TextView) this.findViewById(R.id.textViewAccount);
		// Registering plus this click listener makes a tap, not only a long press, open the
		// account menu.
		this.registerForContextMenu(this.findViewById(R.id.textViewAccount));
		this.textViewAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContextMenu(textViewAccount);
			}
		});

		// 用户名
		this.txt_userName = (EditText) this.findViewById(R.id.userName);
		this.txt_userName.setText(login_pref.userName);
		// 密码
		this.txt_password = (EditText) this.findViewById(R.id.password);
		// The saved password is shown only when remembering passwords is on.
		if (login_pref.isRecordPassword) {
			this.txt_password.setText(login_pref.password);
		}
		// 是否保存密码
		this.checkBoxRecordPassword = (CheckBox) this
				.findViewById(R.id.checkBoxRecordPassword);
		if (login_pref.isRecordPassword) {
			this.checkBoxRecordPassword.setChecked(true);
		}
		// 是否自动登陆
		this.checkBoxAutoLogin = (CheckBox) this.findViewById(R.id.checkBoxAutoLogin);
		if (login_pref.isAutoLogin) {
			this.checkBoxAutoLogin.setChecked(true);
		}

		/* 设置checkBoxRecordPassword的监听器，点击时执行 */
		this.checkBoxRecordPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unchecking clears the saved password and auto-login and persists at once;
				// checking persists nothing until a successful login.
				if (checkBoxRecordPassword.isChecked() == false) {
					// 取消记住密码checkBox时，自动登陆checkBox自动不选择
					checkBoxAutoLogin.setChecked(false);
					// 取消记住密码时，清空保存的密码
					login_pref.password = "";
					login_pref.isRecordPassword = false;
					login_pref.isAutoLogin = false;
					LoginPreferences.save(LoginActivity.this, login_pref);
				}
			}
		});

		/* 设置checkBoxAutoLogin的监听器，点击时执行 */
		this.checkBoxAutoLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checking auto-login also checks remember-password but saves nothing until login
				// succeeds.
				if (checkBoxAutoLogin.isChecked() == false) {
					login_pref.isAutoLogin = false;
					LoginPreferences.save(LoginActivity.this, login_pref);
				} else {
					// 选择自动登陆checkBox时，记住密码自动被选择
					checkBoxRecordPassword.setChecked(true);
				}
			}
		});

		// 登陆按钮
		this.btn_login = (Button) this.findViewById(R.id.login);
		this.btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 检查输入的合法性
				if (inputValid()) {
					login_start();
					// 检查网络是否通畅
					if (NetStatus.isNetWorked(LoginActivity.this) == false) {
						login_end();
						showDialog(NETWORK_ERROR_DIALOG);
					} else {
						requestLogin();
					}
				}
			}
		});
		
		// Auto-login sends the saved values directly, skipping inputValid, the network check and
		// login_start, and may fire before the account list arrives; the reply callbacks still
		// call login_end.
		if (login_pref.isAutoLogin)	{
			requestLogin();
		}
	}

	// 验证用户名密码与服务器有效性
	private void requestLogin() {
		loginHttpUtil = new HttpUtil(LoginActivity.this);
		loginHttpUtil.setLinstener(LoginActivity.this);
		// Sends whatever login_pref holds: values from inputValid after a manual login, or the
		// saved ones for auto-login.
		loginHttpUtil.login(login_pref.userName, login_pref.password, login_pref.accountID);
	}

	// 验证输入的合法性
	private boolean inputValid() {
		// The trimmed user name and password are written into login_pref even when validation
		// fails.
		boolean result = false;
		login_pref.userName = this.txt_userName.getText().toString().trim();
		login_pref.password = this.txt_password.getText().toString().trim();
		// A negative account ID is rejected before the user name is checked; an empty password
		// passes.
		if (login_pref.accountID < 0) {
			Toast.makeText(LoginActivity.this, "请选择账套", 2000).show();
		} else if (login_pref.userName.equalsIgnoreCase("")) {
			Toast.makeText(LoginActivity.this, "请输入用户名", 2000).show();
		} else {
			login_pref.isRecordPassword = this.checkBoxRecordPassword.isChecked();
			login_pref.isAutoLogin = this.checkBoxAutoLogin.isChecked();
			result = true;
		}
		return result;
	}

}
