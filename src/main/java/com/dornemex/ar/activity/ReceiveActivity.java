/*
 * Shows a paged list of per-customer receivable summaries for one currency and date range, all
 * taken from the launching intent's extras. onCreate reads the extras, builds the views in
 * loadView and only then sends the first page request, because sending it switches the footer
 * built there into its loading state. HttpUtil reports each result back to this activity through
 * the three onRequset callbacks. A successful response appends parsed rows to mData, refreshes the
 * adapter, and either leaves the footer tappable for the next page or removes it. Tapping a row
 * opens ReceiveDetailActivity with that customer's filter and balances.
 */
package com.dornemex.ar.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornemex.ar.R;
import com.dornemex.ar.common.Utility;
import com.dornemex.ar.data.entity.ARByDay;
import com.dornemex.ar.data.entity.Currency;
import com.dornemex.ar.data.entity.QueryResponse;
import com.dornemex.ar.http.KDHttpRequest;
import com.dornemex.ar.util.AlertFactory;
import com.dornemex.ar.util.HttpUtil;
import com.dornemex.ar.view.LoadingView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity is its own HttpUtil listener, so every result for this screen arrives at
 * onRequsetSuccess, onRequsetFailed or onRequsetError.
 */
public class ReceiveActivity extends Activity implements KDHttpRequest.KDHttpRequestLinstener{

	/**
	 * Dialog ids for showDialog, turned into dialogs by onCreateDialog; they only need to differ
	 * from each other within this activity.
	 */
	public static final int ERROR_ALERT_ID   = 1;
	public static final int TIMEOUT_ALERT_ID = 2;

	/**
	 * Rows asked for per request; with mFetched it fixes the range that sendSearchHttpRequest
	 * sends.
	 */
	public static final int PAGESIZE = 5;

	/**
	 * The four filter values are read once in onCreate, reused unchanged for every page, and
	 * forwarded to the detail screen on a row tap.
	 */
	private Currency mCurrency;
	private String   mDayBegin;
	private String   mDayEnd;
	private String   mCustomer;
	
	private ListView listview;
	
	private Button btn_back;
	
	/**
	 * Holds only ARByDay objects; the adapter and the row click handler both cast its items to
	 * ARByDay.
	 */
	private ArrayList<Object> mData;
	
	/** Rows received so far, including those that failed to parse. */
	private int mFetched = 0;
	
	private MyAdapter adapter;
	
	private HttpUtil  http;
	
	private LoadingView loading_footer;
	
	private View listTitle;
	
	private ProgressBar pb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive);
		
		//getIntent
		Bundle bundle = this.getIntent().getExtras();

		// The currency must be put in as a Serializable under this key; loadView reads its name,
		// so it has to be set before loadView runs.
		mCurrency = (Currency) bundle.getSerializable("Currency");
		mDayBegin = bundle.getString("DayBegin");
		mDayEnd   = bundle.getString("DayEnd");	
		mCustomer = bundle.getString("Customer");
		
		//加载界面
		loadView();
        	
		// Until this line mData is null, and getCount returns 0 in that case, so the adapter set
		// in loadView can be created first.
		mData   = new ArrayList<Object>();
		http = new HttpUtil(this);
		http.setLinstener(this);
	
		this.sendSearchHttpRequest();
	}
	
	
	//	暂停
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
	private void loadView() {
		TextView tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setText(R.string.ar_result);
		
		listTitle = findViewById(R.id.listTitle);
		// The column header stays hidden until a response brings at least one row.
		listTitle.setVisibility(View.GONE);		
		
		TextView tv = (TextView) listTitle.findViewById(R.id.date);
		tv.setText(mDayBegin + " ~ " + mDayEnd);
		TextView tvCurrency = (TextView) listTitle.findViewById(R.id.currency);
		tvCurrency.setText(mCurrency.getCurrencyName());
		
		btn_back = (Button) this.findViewById(R.id.back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReceiveActivity.this.finish();
			}
		});
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		
		loading_footer = new LoadingView(ReceiveActivity.this, null);
		// The footer starts out finished; sendSearchHttpRequest switches it to loading right
		// after.
		loading_footer.finish();
		// Tapping the footer asks for the next page, which starts after mFetched.
		loading_footer.setListener(new View.OnClickListener(){
			public void onClick(View v) {
				ReceiveActivity.this.sendSearchHttpRequest();	
			}
			
		});
		listview = (ListView) this.findViewById(R.id.listViewStore);
		// The list stays invisible until a response brings at least one row.
		listview.setVisibility(View.INVISIBLE);
		
		// Added before setAdapter, which older ListView versions require for footer views.
		listview.addFooterView(loading_footer);    	
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// The footer sits at the position just past the last row, so positions from
				// mData.size() up are skipped; with 5 rows, a tap on position 5 is the footer.
				if (position < mData.size())
				{
					ARByDay arbd = (ARByDay)(mData.get(position));
					Intent intent = new Intent(ReceiveActivity.this, ReceiveDetailActivity.class);
					intent.putExtra("QueryType", "B");
					intent.putExtra("CustomerNo", arbd.getCustomerNo());
					intent.putExtra("CustomerName", arbd.getCustomerName());
					intent.putExtra("CurrencyID", mCurrency.getCurrencyID());
					intent.putExtra("CurrencyName", mCurrency.getCurrencyName());
					intent.putExtra("DayBegin", mDayBegin);
					intent.putExtra("DayEnd", mDayEnd);
					// Both balances travel with the intent so the detail header can show them
					// without a request of its own.
					intent.putExtra("StartAmount", arbd.getBeginBalance());
					intent.putExtra("EndAmount", arbd.getEndBalance());
					startActivity(intent);
				}
			}   		
		});	

	} 

	private void sendSearchHttpRequest() {
		loading_footer.loading();
		
		// The row range is 1-based and inclusive, and it starts after the rows already received.
		// The first call asks for 1 to 5; with 5 rows received it asks for 6 to 10.
		http.queryByDay("B", mCustomer, mCurrency.getCurrencyID(), mDayBegin, mDayEnd, mFetched + 1, mFetched + PAGESIZE);

	}
	/**
	 * Builds a dialog the first time showDialog asks for an id; Activity then keeps it and reuses
	 * it for that id. An unknown id yields null.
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
	public void onRequsetSuccess(KDHttpRequest request) {
	
		// Hidden on every response, including the ones ignored below.
		pb.setVisibility(View.INVISIBLE);
		
		Log.d("TAG",  "response : " + request.getResponseString());	
		int flag = request.getFlag();
		try {
			
			// Only the by-day query's responses are handled here; any other flag is ignored.
			if (flag == HttpUtil.DAY_FLAG) {
				
				// Malformed JSON throws and ends in the catch below; a null result means the JSON
				// parsed but did not form a response.
				QueryResponse qr = QueryResponse.valueOf(new JSONObject(request.getResponseString()));

				if (qr == null) {
					Toast.makeText(this, "服务器返回数据异常!", 2000).show();
					loading_footer.readying();
				} else if (qr.getResult() == 1) {
					int len = qr.getData().length(); 
					if (len > 0)
					{
						// Rows that ARByDay.valueOf returns null for are dropped, but they still
						// count toward the next page's start.
						mFetched += len;
						for (int i = 0; i < len; ++i){
							ARByDay arByDay = ARByDay.valueOf(qr.getData().getJSONObject(i));
							if (arByDay != null)
							{
								mData.add(arByDay);
							}
						}
						adapter.notifyDataSetChanged();
						listview.setVisibility(View.VISIBLE);
						listTitle.setVisibility(View.VISIBLE);
					}
					
					// The footer stays while the server reports more rows than were received. Once
					// all are received it is removed, so no further page can be asked for.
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
					// A failed paging request puts the footer back to tappable so the user can
					// retry; otherwise the footer is removed.
					if (loading_footer.isLoading()) {
						loading_footer.readying();
					} else {
						listview.removeFooterView(loading_footer);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, parse errors included, lands here; rows already appended during this
			// call stay in mData.
			Toast.makeText(this, "服务器返回数据异常!", 2000).show();
			loading_footer.readying();
		}
	
	}

	/**
	 * Failure and error are handled alike: network dialog, footer back to tappable if it was
	 * loading, progress bar hidden.
	 */
	public void onRequsetFailed(KDHttpRequest request) {
		showDialog(ERROR_ALERT_ID);
		if (loading_footer.isLoading())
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
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	public final class ViewHolder {
    	
        public TextView title;
        public TextView start_amount;
        public TextView receivable;
        public TextView receiva;
        public TextView end_amount;
        public Button viewBtn;
    }
	
    /**
     * Reads the activity's mData directly, so the list changes only after notifyDataSetChanged.
     */
    public class MyAdapter extends BaseAdapter{
    	public MyAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
    	}
    	
        public int getCount() {
        	return ReceiveActivity.this.mData == null ? 0 : ReceiveActivity.this.mData.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        private LayoutInflater mInflater;
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	if (convertView == null) {
        		holder = new ViewHolder();
        		convertView = mInflater.inflate(R.layout.listitem, null);
        		holder.title = (TextView) convertView.findViewById(R.id.title);
        		holder.start_amount = (TextView) convertView.findViewById(R.id.start_amount);
        		holder.receivable = (TextView) convertView.findViewById(R.id.receivable);
        		holder.receiva = (TextView) convertView.findViewById(R.id.receiva);
        		holder.end_amount = (TextView) convertView.findViewById(R.id.end_amount);
        		convertView.setTag(holder);
        	} else {
        		holder = (ViewHolder) convertView.getTag();
        	}
        	   
        	// Positions given here are below getCount, hence valid mData indices.
        	ARByDay arByDay = (ARByDay)ReceiveActivity.this.mData.get(position);
        	
        	holder.title.setText(arByDay.getCustomerName());
        	holder.start_amount.setText(Utility.stringFromNumber(arByDay.getBeginBalance()));
        	holder.receivable.setText(Utility.stringFromNumber(arByDay.getCurrentAR()));
        	holder.receiva.setText(Utility.stringFromNumber(arByDay.getCurrentPaid()));
        	holder.end_amount.setText(Utility.stringFromNumber(arByDay.getEndBalance()));
        	
        	// Both branches set a color because recycled rows keep their old one; position 0 is
        	// white, position 1 uses listitem_bg2.
        	if (position % 2 == 0) {
        		convertView.setBackgroundColor(ReceiveActivity.this.getResources().getColor(R.color.white));
        	} else {
        		convertView.setBackgroundColor(ReceiveActivity.this.getResources().getColor(R.color.listitem_bg2));
        	}
        	return convertView;
        }

    }

}
