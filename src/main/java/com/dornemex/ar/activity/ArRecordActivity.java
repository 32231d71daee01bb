/*
 * Shows a list of records passed in the launching intent under the key "Records", each row giving
 * a date and an amount. On creation the activity makes the title and back button visible, reads
 * the records into mData, and attaches an inner adapter that reads mData directly. Rows are
 * recycled through a ViewHolder stored as each row view's tag.
 */
package com.dornemex.ar.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.ar.R;
import com.dornemex.ar.common.Utility;
import com.dornemex.ar.data.entity.ARDetail;

import java.util.ArrayList;

public class ArRecordActivity extends Activity {
	private MyAdapter adapter;
    private Button btn_back;
    private TextView txt_title;
    private ListView listview;
    private ArrayList<Parcelable> mData;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arrecord);
		loadView();
	}
	
	private void loadView() {
		txt_title=(TextView)findViewById(R.id.title);
		txt_title.setVisibility(View.VISIBLE);
		txt_title.setText(R.string.ar_condition);
		
		btn_back=(Button)findViewById(R.id.back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArRecordActivity.this.finish();
			}
		});
		
		// Null when the intent has no "Records" extra, in which case the list simply shows no
		// rows.
		mData=this.getIntent().getParcelableArrayListExtra("Records");
		listview=(ListView)findViewById(R.id.recordlistview);
		adapter=new MyAdapter(this);
		listview.setAdapter(adapter);	
	}
	public class MyAdapter extends BaseAdapter {	
        private LayoutInflater mInflater;
        
		public MyAdapter(Context context){		
			mInflater=LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {	
			// Guards the null case so an absent extra yields zero rows instead of a crash.
			return mData==null?0:mData.size();
		}

	
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {	
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder;
			// A new row is inflated and its two TextViews cached in a holder, while a recycled row
			// reuses the holder from its tag and skips the lookups.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.arrecordlistitem, null);
				holder.txt_date=(TextView)convertView.findViewById(R.id.date);
				holder.txt_amount=(TextView)convertView.findViewById(R.id.amount);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();			
			}		
			// Every element must be an ARDetail.ARRecord, or this cast throws.
			ARDetail.ARRecord record=(ARDetail.ARRecord)mData.get(position);

			holder.txt_date.setText(record.getARDate());
			holder.txt_amount.setText(Utility.stringFromNumber(record.getARAmount()));
			return convertView;
		}
	}
	/**
	 * Holds the two views of one row, kept as that row's tag.
	 */
	public final class ViewHolder
	{
		public TextView txt_date;
		public TextView txt_amount;	
	}
}
