/*
 * Lets the user pick a customer text, start and end dates and a currency, then opens
 * ReceiveActivity with those four values in a Bundle. The currency list is fetched over HTTP when
 * the activity is created, and HttpUtil reports back through the three listener callbacks. On
 * success, onRequsetSuccess fills currency_list and shows the first name on the currency button.
 * Both date buttons share one DatePickerDialog, and date_index records which button opened it so
 * the picked date lands on the right one. Searching and opening the currency menu both need a
 * non-empty currency_list; otherwise the retry dialog offers to fetch the list again.
 */
package com.dornemex.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.ar.R;
import com.dornemex.ar.data.entity.Currency;
import com.dornemex.ar.data.entity.QueryResponse;
import com.dornemex.ar.http.KDHttpRequest;
import com.dornemex.ar.util.AlertFactory;
import com.dornemex.ar.util.HttpUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class SearchActivity extends Activity implements KDHttpRequest.KDHttpRequestLinstener{
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog; the activity builds each dialog on
	 * first use and keeps it as a managed dialog afterwards.
	 */
	public static final int DATE_DIALOG_ID = 1;
	public static final int CURRENCY_RETRY_ID = 2;
	public static final int ERROR_ALERT_ID = 3;
	public static final int TIMEOUT_ALERT_ID = 4;
	private EditText txt_customer;
	private Button start_date;
	private Button end_date;
	private Button currency_txt;
	private Button search_btn;
	/**
	 * Last date set, shared by both buttons; mMonth is zero-based as in Calendar and DatePicker,
	 * so January is 0.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private HttpUtil http;
	/**
	 * Currencies parsed from the server reply: null until a successful reply with at least one
	 * entry, and replaced whole by each later one.
	 */
	private ArrayList<Object> currency_list;
	/**
	 * Starts at 0, the first currency, which is also the name put on the button when the list
	 * loads.
	 */
	private int index = 0;  //币别索引
	/**
	 * Pending choice while the currency menu is open; it is copied into index only on OK, so
	 * Cancel keeps the earlier selection.
	 */
	private int tempWhich = 0;
	private int date_index = 0;  //日期按钮的索引   主要用于dateSet 区别是起始日期还是结束日期
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchpage);
		loadView();
		http = new HttpUtil(this);
		// The listener is set before getCurrency so the reply comes back to this activity's
		// callbacks.
		http.setLinstener(this);
		// The reply arrives in onRequsetSuccess with CURRENCY_FLAG. Until then currency_list is null.
		http.getCurrency();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The retry dialog's positive button repeats the currency request, and its negative button
	 * only closes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DATE_DIALOG_ID:
			//日期选择对话框
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		case CURRENCY_RETRY_ID:
			dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage(R.string.currency_fail)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						http.getCurrency();
					}
				})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
			.create();
			break;
		case ERROR_ALERT_ID:
			// Shown for both failed and errored requests, whatever their flag.
			dialog = AlertFactory.makeDilaog(this, "提示", "请求失败！请检查网络状态");
			break;
		case TIMEOUT_ALERT_ID:
			dialog = AlertFactory.makeTimeoutDilaog(this);
		default:
			break;
		}
		return dialog;
	}
	
	//加载主界面组件
	 private void loadView(){
		((TextView)findViewById(R.id.title)).setText(R.string.ar_search);
		// Finds each view, attaches the click handlers and fills both date buttons with today's
		// date; currency_txt keeps its layout text until the list loads.
		txt_customer = (EditText) findViewById(R.id.customer);  //客户
		
		//起始日期
		start_date = (Button) findViewById(R.id.start_date);
		start_date.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Tells updateDisplay which button the shared date dialog writes to: 0 for start,
				// 1 for end.
				date_index = 0;
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		//截止日期
		end_date = (Button) findViewById(R.id.end_date);
		end_date.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				date_index = 1;
				showDialog(DATE_DIALOG_ID);
			}
		});
		setDateTime();  //初始化时间
		
		//币别
		currency_txt = (Button)findViewById(R.id.currency_txt);
		currency_txt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.d("TAG", "币别选择");
				showCurrencyMenu();
			}
		});
		
		//查询
		search_btn = (Button) findViewById(R.id.search);
		search_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// isInputValid shows the retry dialog itself when the list is missing, so a failed
				// check needs nothing more here.
				if(isInputValid()){
					Currency currency = (Currency)currency_list.get(index);
					// Dates go as the button text, in the yyyy-MM-dd form built by dateToString;
					// the customer text may be empty, since nothing checks it.
					String dayBegin = start_date.getText().toString().trim();
					String dayEnd = end_date.getText().toString().trim();
					String customer = txt_customer.getText().toString().trim();
					Intent intent = new Intent(SearchActivity.this, ReceiveActivity.class);
					// The four extras travel under the keys Currency, DayBegin, DayEnd and
					// Customer, and the Currency goes as a Serializable object.
					Bundle bundle = new Bundle();
					bundle.putSerializable("Currency", currency);   //币别
					bundle.putString("DayBegin", dayBegin);         //开始日期
					bundle.putString("DayEnd", dayEnd);             //结束日期
					bundle.putString("Customer", customer);         //客户
					intent.putExtras(bundle);
					SearchActivity.this.startActivity(intent);
				}
			}
		});
	 }
	 
	 //输入检验
	 private boolean isInputValid(){
		 // 币别列表尚未获取成功
		 if(currency_list == null || currency_list.isEmpty()){
			 // Checks only that the currencies have loaded; the dates and the customer are not
			 // checked.
			 showDialog(CURRENCY_RETRY_ID);
			 return false;
		 }
		 return true;
	 }
	 
	 //币别对话框
	 private void showCurrencyMenu(){
		 // When no currencies are loaded, the retry dialog shows instead of an empty menu.
		 if(!isInputValid()){
			 return;
		 }
		 // The pending choice is reset to the current one, so pressing OK without touching the
		 // list keeps the current currency.
		 tempWhich = index;
		 final int len = currency_list.size();
		 final String[] mItems = new String[len];
		 // Names are built in list order each time the menu opens, so menu position i is
		 // currency_list index i.
		 for(int i=0; i<len; i++){
			 mItems[i] = ((Currency)currency_list.get(i)).getCurrencyName();  //币别名称
		 }
		 AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
		 builder.setTitle("币种选择");
		 builder.setSingleChoiceItems(mItems, index, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 tempWhich = which;
			 }
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 index = tempWhich;
				 Log.d("TAG", "which:"+index);
				 // The button shows the chosen name, and search later reads the Currency at the
				 // same index.
				 currency_txt.setText(mItems[index]);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		 AlertDialog dialog = builder.create();
		 dialog.show();
	 }
	 
	// 初始化当前系统时间
	 private void setDateTime() {
		 // Seeds the shared date fields with today and shows that date on both buttons, so both
		 // start equal.
		 final Calendar c = Calendar.getInstance();
		 mYear = c.get(Calendar.YEAR);
		 mMonth = c.get(Calendar.MONTH);
		 mDay = c.get(Calendar.DAY_OF_MONTH);
		 String currentTime = dateToString(mYear, mMonth, mDay);
		 start_date.setText(currentTime);
		 end_date.setText(currentTime);
	 }
	 
	 //格式化日期数据
	 private String dateToString(int year, int month, int day){
		 // Builds year-MM-dd from a zero-based month: month 0 with day 5 ends in -01-05, and month
		 // 11 with day 23 ends in -12-23. The year is not padded.
		 String dateStr = "";
		 dateStr += year + "-";
		 if((month+1)<10){
			 dateStr += "0" + (month + 1);
		 }
		 else{
			 dateStr += (month + 1);
		 }
		 dateStr += "-";
		 if(day<10){
			 dateStr += "0" + day;
		 }
		 else{
			 dateStr += day;
		 }
		 return dateStr;
	 }

	// 日期选择对话框控件的事件处理对象
	 private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
	 // Stores the picked date, then shows it on whichever button last opened the dialog.
	 public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		 	mYear = year;
		 	mMonth = monthOfYear;
		 	mDay = dayOfMonth;
		 	updateDisplay();
		 }
	 };
	 
	 // 将日期中相应控件的值进行相应的更新
	 private void updateDisplay() {
	 	// Both buttons share mYear, mMonth and mDay, so after an end date is picked the fields
	 	// hold that date while the start button keeps its own text.
	 	if(date_index == 0){
	 		start_date.setText(dateToString(mYear, mMonth, mDay));
	 	}
	 	else{
	 		end_date.setText(dateToString(mYear, mMonth, mDay));
	 	}
	 }

	/**
	 * Only the currency list is handled. Result 1 is success, 10 is a timeout, and any
	 * other code shows the server's message.
	 */
	public void onRequsetSuccess(KDHttpRequest request) {
		// Replies with any other flag are ignored. An exception while parsing, such as invalid
		// JSON, shows the retry dialog. A result of 1 with an empty Data array changes nothing.
		// Entries that fail to parse are skipped, and if none remain the retry dialog shows.
		Log.d("TAG", "response : "+request.getResponseString());
		int flag = request.getFlag();
		try{
			if(flag == HttpUtil.CURRENCY_FLAG){  //币别	
				QueryResponse qr = QueryResponse.valueOf(new JSONObject(request.getResponseString()));
				if(qr==null){
					Toast.makeText(SearchActivity.this,"服务器返回数据异常!",2000).show();
				}
				else{
					if(qr.getResult() == 1){  //成功
						//处理Data
						int len = qr.getData().length();
						if(len > 0){
							// The old list is replaced only when Data has entries.
							currency_list = new ArrayList<Object>();
							for(int i=0; i<len; i++){
								Currency currency = Currency.valueOf(qr.getData().getJSONObject(i));
								if(currency != null){
									currency_list.add(currency);
									if(currency_list.size()==1){
										// The first currency parsed goes on the button, matching
										// the starting index of 0.
										currency_txt.setText(currency.getCurrencyName());
									}
								}
							}
							if(currency_list.size()==0){  
								showDialog(CURRENCY_RETRY_ID);
							}
						}
					}
					else if(qr.getResult() == 10){  //超时
						showDialog(TIMEOUT_ALERT_ID);
					}
					else{
						AlertFactory.makeDilaog(SearchActivity.this, "提示", qr.getMessage()).show();
					}
					return;
				}
			}
		}
		catch(Exception e){
			showDialog(CURRENCY_RETRY_ID);
		}
	}

	/**
	 * Both failure callbacks show the same network alert, whichever request failed.
	 */
	public void onRequsetFailed(KDHttpRequest request) {
		showDialog(ERROR_ALERT_ID);
	}

	public void onRequsetError(KDHttpRequest request,Exception e) {
		showDialog(ERROR_ALERT_ID);
	}
}
