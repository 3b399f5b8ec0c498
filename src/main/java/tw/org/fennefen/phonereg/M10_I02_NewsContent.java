/*
 * Shows one news item. onCreate reads the "hospital" and "newsID" extras and calls startScan,
 * which fetches a single record on a background thread and hands off to a UI-thread Handler. On
 * success, the record's fourth field fills the date view and its third field fills the content
 * view. A non-empty fifth field is loaded as a URL into a WebView with zoom controls, JavaScript
 * and overview mode enabled. On any other error code, the translated error is shown.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import tw.org.fennefen.phonereg.model.RecordFiveC;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M10_I02_NewsContent extends ActivityParent implements View.OnClickListener{
	private Button   backButton;
	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread and read only in the handler, after the message has been sent.
	 */
	private RecordFiveC   news;
	private DialogHelper alertHelper;
	private String       hospital;
	private String       newsID;
	
			
	private void startScan(){
		final PhoneRegService service = new PhoneRegService();
		progressDialog =
                ProgressDialog.show(this, "", getString(R.string.loading), true);
		
		final Handler changeHandler = new Handler(){
			public void handleMessage(Message msg){
				// As in the list screen, "Err05" is treated the same as an empty error code.
				if (service.errorCode.equals("")||service.errorCode.equals("Err05")  ) {
					 
					 TextView   date = (TextView)findViewById(R.id.txt_m10i02_date);
					 TextView   content = (TextView)findViewById(R.id.txt_m10i02_content);
					 date.setText(news.fourth);
					 content.setText(news.third);
					 
					 if(news.fifth.length()!=0){
							// This local WebView shadows the news field, which is why the loadUrl
							// call reaches the record through M10_I02_NewsContent.this.news.
							WebView news = (WebView) findViewById(R.id.wb_m10i02_page);
							// 載入網址
							WebSettings set = news.getSettings();
							set.setBuiltInZoomControls(true);
							set.setJavaScriptEnabled(true);
							set.setLoadWithOverviewMode(true);
							news.loadUrl(M10_I02_NewsContent.this.news.fifth);
					 }
		    		// The dialog is dismissed after the views are filled, so it stays up while the
		    		// page load starts.
		    		progressDialog.dismiss(); 
		    		
	    	    }else{
	    			progressDialog.dismiss();
	    			alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(),service.errorCode,service.errorMessage));
	            }
			}
		};
		Thread changeThread = new Thread(){
			public void run(){
				// newsID is passed as the third argument; the second and fourth are empty strings.
				news = service.getEmptyRegInfo(hospital, "", newsID, "");
			    changeHandler.sendEmptyMessage(0);
			}
		};
		changeThread.start();
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_m10i02_back:
			finish();
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i02_news_content);
		alertHelper = new DialogHelper(activityContext);
		
		Bundle bundle = getIntent().getExtras();
		hospital = bundle.getString("hospital");
		newsID   = bundle.getString("newsID");

		backButton      = (Button)  findViewById(R.id.btn_m10i02_back);
				
		backButton.setOnClickListener(this);
		
		startScan();		
	}

}
