/*
 * Shows a paged list of bill lines for one customer, currency and date range, with the filter and
 * both balances taken from intent extras such as those ReceiveActivity sends. onCreate reads the
 * extras, builds the views and footer in loadView, then asks for the first page through HttpUtil;
 * results come back to the three onRequset callbacks. Each successful response appends ARDetail
 * objects to mData, fills the header from the intent values and either keeps the footer tappable
 * or removes it, based on the server's total count. The amount button on a receivable line opens
 * ArRecordActivity with that line's records, or shows a toast when it has none.
 */
package com.dornemex.ar.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.ar.R;
import com.dornemex.ar.common.Utility;
import com.dornemex.ar.data.entity.ARDetail;
import com.dornemex.ar.data.entity.QueryResponse;
import com.dornemex.ar.http.KDHttpRequest;
import com.dornemex.ar.util.AlertFactory;
import com.dornemex.ar.util.HttpUtil;
import com.dornemex.ar.view.LoadingView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity is its own HttpUtil listener, so all page results reach the onRequset callbacks
 * below.
 */
public class ReceiveDetailActivity extends Activity implements KDHttpRequest.KDHttpRequestLinstener {

	/**
	 * Ids for showDialog and onCreateDialog; they only need to differ from each other within this
	 * activity.
	 */
	public static final int ERROR_ALERT_ID   = 2;
	public static final int TIMEOUT_ALERT_ID = 3;

	/**
	 * Six lines per request, so the first range is 1 to 6.
	 */
	public static final int PAGESIZE = 6;

 	/**
 	 * Filter values sent unchanged with every page request.
 	 */
 	private String queryType;
 	private String customerNo;
 	/**
 	 * Falls back to 0 when the extra is missing.
 	 */
 	private int currencyID;
 	private String dayBegin;
 	private String dayEnd;
 	
 	private TextView txt_title;
 	private TextView txt_name;
 	private TextView txt_currency;
 	private TextView txt_date;
 	/**
 	 * Shown only in the header; each falls back to 0 when its extra is missing.
 	 */
 	private double startAmount;
 	private double endAmount;
 	private TextView txt_start_amount;
 	private TextView txt_end_amount;
 	
 	private String customerName;
 	private String currencyName;
 	
 	/**
 	 * Holds only ARDetail objects; the adapter and gotoDetailView cast its items to ARDetail.
 	 */
 	private ArrayList<Object> mData;
 	
 	/** Lines received so far, including those that failed to parse. */
 	private int mFetched = 0;
 	
	private ListView listview;
	
	private Button btn_back;
	
	private MyAdapter adapter;
	
	private HttpUtil  http;
	
	private LoadingView loading_footer;
	
	private ProgressBar pb;
	
	/**
	 * Records of the line whose button was pressed last; overwritten on every press that hits a
	 * valid position.
	 */
	private ArrayList<ARDetail.ARRecord> records;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receivedetail);
	
		//getIntent
		Intent intent = this.getIntent();
		queryType = intent.getStringExtra("QueryType");
		customerNo = intent.getStringExtra("CustomerNo");
		currencyID = intent.getIntExtra("CurrencyID", 0);
		dayBegin = intent.getStringExtra("DayBegin");
		dayEnd = intent.getStringExtra("DayEnd");	
		customerName = intent.getStringExtra("CustomerName");
		currencyName = intent.getStringExtra("CurrencyName");
		startAmount = intent.getDoubleExtra("StartAmount", 0);
		endAmount = intent.getDoubleExtra("EndAmount",0);
			
		//加载界面
		loadView();
        	
		mData   = new ArrayList<Object>();
		http = new HttpUtil(this);
		http.setLinstener(this);
	
		// Runs after loadView, because the request switches the footer built there into loading.
		this.sendDetailHttpRequest();
	}

//	 暂停
	@Override
	protected void onPause() {
		super.onPause();
		http.release();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    mData.clear();
	}
	 private void sendDetailHttpRequest() {
	 	Log.d("tag", "startSize = " + mData.size() + "  endSize = " + (mData.size() + PAGESIZE));
	 	 loading_footer.loading();
	 	 // Same 1-based inclusive range as the summary list. The first call asks for rows 1 to 6;
	 	 // with 6 rows received it asks for 7 to 12.
	 	 http.queryDetail(queryType, customerNo, currencyID, dayBegin, dayEnd, mFetched + 1, mFetched + PAGESIZE);
	 	
	  }
	 
	 /**
	  * Creates a dialog the first time showDialog asks for an id; Activity keeps and reuses it
	  * afterwards. An unknown id yields null.
	  */
	 protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;

			switch (id) {
			case ERROR_ALERT_ID:
				dialog = AlertFactory.makeDilaog(this, "提示", "请求失败！请检查网络状态");
				break;
			case TIMEOUT_ALERT_ID:
				dialog = AlertFactory.makeTimeoutDilaog(this);
				break;
			}

			return dialog;
		}
   /**
    * Caches a row's child views in the row's tag, so lookups run only when a row is inflated.
    */
   public final class ViewHolder {
    	
        public TextView mBill;
        public TextView mDept;
        public TextView currentARText;
        public Button currentAR;
        public TextView financeDate;
    }
   
   private void loadView() {
	   	pb = (ProgressBar) findViewById(R.id.progressBar);
	   	
		txt_name = (TextView)findViewById(R.id.name);
		
		txt_currency = (TextView)findViewById(R.id.currency);
		
		txt_date = (TextView)findViewById(R.id.date);
		
		txt_title = (TextView)findViewById(R.id.title);
		txt_title.setText(R.string.ar_detail);
		
		
		txt_start_amount = (TextView) findViewById(R.id.startAmount);
		
		txt_end_amount = (TextView) findViewById(R.id.endAmount);
		
			
		btn_back = (Button) this.findViewById(R.id.back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReceiveDetailActivity.this.finish();
			}
		});
		
		// Unlike the summary list, the footer is not set to finished here; sendDetailHttpRequest
		// puts it into loading straight after.
		loading_footer = new LoadingView(ReceiveDetailActivity.this, null);
		loading_footer.setListener(new View.OnClickListener(){
			public void onClick(View v) {
				ReceiveDetailActivity.this.sendDetailHttpRequest();	
			}
			
		});
		
		listview = (ListView) this.findViewById(R.id.listViewDetail);
		// Stays invisible until the first successful response.
		listview.setVisibility(View.INVISIBLE);
		
		// Added before setAdapter, as older ListView versions require for footer views.
		listview.addFooterView(loading_footer);
		
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
		
	}
   /**
    * pos comes from the amount button's tag; a pos at or past mData.size() does nothing. A line
    * with null or empty records shows a toast instead of opening a screen.
    */
   private void gotoDetailView(int pos) {
		
	   Log.d(this.getClass().getSimpleName(), "gotoDetailView " + pos);
	   ARDetail detail;
		if (pos < mData.size()) {
			detail = (ARDetail)(mData.get(pos));
			records = detail.getRecords();
			if (records != null && records.size() > 0) {
				Intent intent = new Intent(ReceiveDetailActivity.this, ArRecordActivity.class);
				// putExtra takes the ArrayList as a Serializable, so the ARRecord items must be
				// serializable for the intent to be delivered.
				intent.putExtra("Records", records);
				startActivity(intent);
			} else {
				Toast.makeText(ReceiveDetailActivity.this, "没有应收记录!", 2000).show();
			}
		}
	}
   
	public void onRequsetSuccess(KDHttpRequest request) {
		
		pb.setVisibility(View.INVISIBLE);
		
		Log.d("TAGDetail",  "response : " + request.getResponseString());	
		
		try {
			
				// Every response is parsed as a detail page; no request flag is checked here.
				QueryResponse qr = QueryResponse.valueOf(new JSONObject(request.getResponseString()));

				if (qr == null) {
					Toast.makeText(this, "服务器返回数据异常!", 2000).show();
					loading_footer.readying();
				} else if (qr.getResult() == 1) {
					// Unlike the summary list, an empty page still shows the list and the header:
					// with len 0 and a total count of 0, mFetched stays 0, 0 > 0 fails and the
					// footer is removed.
					int len = qr.getData().length(); 
					Log.d("totalSize:", String.valueOf(len));
					// Lines that ARDetail.valueOf returns null for are dropped, but they still count
					// toward the next page's start.
					mFetched += len;
					for (int i = 0; i < len; ++i){
						ARDetail arDetail = ARDetail.valueOf(qr.getData().getJSONObject(i));
						if (arDetail != null)
						{
							mData.add(arDetail);
						}
					}
					//通知listview 更新数据  
					adapter.notifyDataSetChanged();
					listview.setVisibility(View.VISIBLE);
					
					// The header comes from intent values, not from the response, so each page
					// rewrites the same text.
					loadDetailHeader();//加载listview  header
					 
					// The footer stays while the server reports more lines than were received;
					// otherwise it is removed and paging stops.
					if (qr.getTotalCount() > mFetched)
					{
						loading_footer.readying();
					}
					else
					{						
						listview.removeFooterView(loading_footer);
					}
					
				} else if  (qr.getResult() == 10) {
					showDialog(TIMEOUT_ALERT_ID);
				} else {
					AlertFactory.makeDilaog(this, "提示", qr.getMessage()).show();
					// A failed paging request leaves the footer tappable for a retry; otherwise it
					// is removed.
					if(loading_footer.isLoading()) {
						loading_footer.readying();
					} else {
						listview.removeFooterView(loading_footer);
					}
				}
			
		}catch(Exception e) {
			// Any exception, parse errors included, ends here; lines already appended during this
			// call stay in mData.
			Toast.makeText(this, "服务器返回数据异常!", 2000).show();
			loading_footer.readying();
		}
	}

	/**
	 * Makes the header block visible and fills it with the customer, currency, date range and both
	 * balances from the intent.
	 */
	private void loadDetailHeader() {
		
		
	RelativeLayout listheader =(RelativeLayout) findViewById(R.id.listheader);
		listheader.setVisibility(View.VISIBLE);
		
		txt_name.setText(customerName);
		
		txt_currency.setText(currencyName);
		
		txt_date.setText(dayBegin + " ～ " + dayEnd);
		
		txt_start_amount.setText(Utility.stringFromNumber(startAmount));
		
		txt_end_amount.setText(Utility.stringFromNumber(endAmount));
	}
	/**
	 * Failure and error share one path: network dialog, footer back to tappable if it was loading,
	 * progress bar hidden.
	 */
	public void onRequsetFailed(KDHttpRequest request) {
        
		showDialog(ERROR_ALERT_ID);
        if ( loading_footer.isLoading() )
        	loading_footer.readying();
        pb.setVisibility(View.INVISIBLE);
		
	}

	public void onRequsetError(KDHttpRequest request, Exception e) {
		 showDialog(ERROR_ALERT_ID);
	        if ( loading_footer.isLoading() )
	        	loading_footer.readying();
	        pb.setVisibility(View.INVISIBLE);
	}
	
    /**
     * Reads the activity's mData directly; the list changes only after notifyDataSetChanged.
     */
    public class MyAdapter extends BaseAdapter{
    	
		public MyAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
    	}
    	
        public int getCount() {
        	return ReceiveDetailActivity.this.mData == null ? 0 : ReceiveDetailActivity.this.mData.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        private LayoutInflater mInflater;
        
        public View getView(final int position, View convertView, ViewGroup parent) {
           
              ViewHolder holder;
        	 	
        	
        	if (convertView == null) {
        		holder = new ViewHolder();
        		convertView = mInflater.inflate(R.layout.detaillistitem, null);
        		
        		holder.mBill = (TextView) convertView.findViewById(R.id.bill);	        		
        		holder.mDept = (TextView) convertView.findViewById(R.id.dept);
        		holder.currentARText = (TextView)convertView.findViewById(R.id.currentARText);
        		holder.currentAR = (Button) convertView.findViewById(R.id.currentAR);
        		holder.financeDate = (TextView) convertView.findViewById(R.id.financeDate);
        		
        		convertView.setTag(holder);
        		
        	} else {
        		holder = (ViewHolder) convertView.getTag();
        		
        	}
        	   
        	// Positions given here are below getCount, hence valid mData indices.
        	ARDetail arDetail = (ARDetail)ReceiveDetailActivity.this.mData.get(position);
			
        	holder.mBill.setText(arDetail.getBillTypeName() + "/" + arDetail.getBillID());
        	
        	holder.mDept.setText(arDetail.getDeptName() + "/" + arDetail.getEmpName());
        	    	
        	// Tag and listener are set on every call, so a recycled button always opens the line
        	// it now shows.
        	holder.currentAR.setTag(position);
        	
        	holder.currentAR.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					
					// The tag set above is an Integer; toString and parseInt turn it back into the
					// row position.
					int pos = Integer.parseInt(v.getTag().toString());

					gotoDetailView(pos);
				}
				
        	});
        	
        	// Bill types -1, 0, 1 and 3 get the enabled, underlined receivable amount; every other
        	// type gets the disabled, red paid amount.
        	if (arDetail.getBillType() == -1 || arDetail.getBillType() == 0 || arDetail.getBillType() == 1 || arDetail.getBillType() == 3) {
        		
        		holder.currentARText.setText(getString(R.string.current_ar1));
        		holder.currentAR.setTextColor(getResources().getColorStateList(R.color.blue2));
        		holder.currentAR.setEnabled(true);
        		String amount = Utility.stringFromNumber(arDetail.getCurrentAR());
        		// The amount is wrapped in <u> tags and passed through Html.fromHtml so the button
        		// text shows underlined.
        		holder.currentAR.setText(Html.fromHtml("<u>"+amount+"</u>"));
        		
        	} else {
        		
        		holder.currentARText.setText(getString(R.string.current_paid1));
        		holder.currentAR.setBackgroundDrawable(null);
        		holder.currentAR.setTextColor(getResources().getColorStateList(R.color.red));
        		holder.currentAR.setText(Utility.stringFromNumber(arDetail.getCurrentPaid()));
        		holder.currentAR.setEnabled(false);
        	}
        	
        	// Joining with "" makes a String whatever getFinDay returns, so setText never reads
        	// the value as a resource id.
        	holder.financeDate.setText("" + arDetail.getFinDay());

        	// Both branches set a color because recycled rows keep their old one; position 0 is
        	// white, position 1 uses listitem_bg2.
        	if (position % 2 == 0) {
        		convertView.setBackgroundColor(ReceiveDetailActivity.this.getResources().getColor(R.color.white));
        	} else {
        		convertView.setBackgroundColor(ReceiveDetailActivity.this.getResources().getColor(R.color.listitem_bg2));
        	}
        	return convertView;
        }
    }    
 
}
