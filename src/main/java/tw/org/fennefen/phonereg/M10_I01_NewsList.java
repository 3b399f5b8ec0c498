/*
 * Shows a hospital's news list. onCreate reads the "hospital" extra and calls startScan, which
 * shows a progress dialog and fetches records on a background thread. That thread builds one row
 * map per record and a SimpleAdapter, then messages a Handler, which attaches the adapter and
 * reports errors. Tapping a row opens M10_I02_NewsContent with the hospital and the record's first
 * field as "newsID". The news array is shared by the worker thread, the handler and the click
 * listener, and list positions index it directly.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.RecordFiveC;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M10_I01_NewsList extends ActivityParent implements View.OnClickListener{
	private Button   backButton;
	private ListView newsList;
	private ProgressDialog progressDialog;
	/**
	 * Assigned by the worker thread in startScan; row positions in the list map one-to-one to
	 * indices of this array.
	 */
	private RecordFiveC[] news;
	private String       hospital;
	private SimpleAdapter newsAdapter;
	private ArrayList<HashMap<String,String>> newsData;
	private DialogHelper  alertHelper ;
	private void startScan(){
		final PhoneRegService service = new PhoneRegService();
		progressDialog =
                ProgressDialog.show(this, "", getString(R.string.loading), true);
		// Created on the UI thread, so handleMessage runs there and may touch views; the worker
		// thread only builds data and leaves view updates to this handler.
		final Handler changeHandler = new Handler(){
			public void handleMessage(Message msg){
	     		 newsList.setVisibility(View.VISIBLE);
	    		 newsList.setAdapter(newsAdapter);
                 newsList.setTextFilterEnabled(true);
                 // An empty error code and "Err05" both count as success; with zero records,
                 // Err05's translated message is shown over the empty list.
                 if (service.errorCode.equals("")||service.errorCode.equals("Err05")) {
	    			    progressDialog.dismiss();
	    			    if (news.length==0) {
	    			    	alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err05", ""));	    			    	
	    		    	}
		    			progressDialog.dismiss();
	    	    }else{
	    			progressDialog.dismiss();
	            	alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode,service.errorMessage)); 
	            }    
			}
		};
		Thread changeThread = new Thread(){
			public void run(){
				// Runs off the UI thread because the service call blocks; the last two arguments
				// are passed as empty strings.
				news = service.getEmptyMedicineList(hospital, "", "");
				newsData = new ArrayList<HashMap<String,String>>();
				for(int i=0;i<news.length;i++){
    				HashMap<String,String> temp = new HashMap<String,String>();
    				temp.put("newsID", news[i].first);
    				temp.put("title", news[i].second);
    				temp.put("newsDate", news[i].fourth);
    				newsData.add(temp);
				}
				// Only "title" and "newsDate" are bound to row views; "newsID" stays in each map
				// without being displayed.
				newsAdapter = new SimpleAdapter(M10_I01_NewsList.this,newsData,
						  R.layout.m10_i01_news_item, 
						  new String[]{"title","newsDate"}, 
						  new int[]{R.id.m10_i01_new_item_title,R.id.m10_i01_news_item_date});
				// Sent only after news and newsAdapter are both assigned, so the handler sees
				// both.
				changeHandler.sendEmptyMessage(0);
			}
		};
		changeThread.start();
		
	}
	private void openNewsContent(String newsID){
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospital);
		bundle.putString("newsID", newsID);
		
		Intent intent = new Intent(this,M10_I02_NewsContent.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_m10i01_back:
			finish();
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i01_newslist);
		alertHelper = new DialogHelper(activityContext);
		newsList        = (ListView)findViewById(R.id.lst_m10i01_newslist);
		backButton      = (Button)  findViewById(R.id.btn_m10i01_back);
		
		backButton.setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		hospital = bundle.getString("hospital");
		
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			     // The position indexes news directly, which holds because newsData was built in
			     // the same order with no records skipped.
			     openNewsContent(news[position].first);	
			}
		});
		
		startScan();
	}

}
