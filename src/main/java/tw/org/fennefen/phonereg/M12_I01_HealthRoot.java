/*
 * Shows the top level of health topics. onCreate sets the title and calls loadHealthRoot, which
 * fetches root records on a background thread and hands off to a UI-thread Handler. The worker
 * drops records whose third field equals the symbol_note string, marks the rest Type "0", and
 * appends one Type "1" row for the medical-info entry when any rows remain. Tapping a Type "0" row
 * opens M12_I02_HealthList with that row's ID and name. The Type "1" row starts
 * M12_I04_MedicalInfo for a result, and onActivityResult then shows the returned "errMsg" or
 * Err02's text.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.RecordFiveA;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M12_I01_HealthRoot extends ActivityParent{
	private ListView healthList;
	private ProgressDialog progressDialog;
	private SimpleAdapter healthAdapter;
	private DialogHelper  alertHelper ;
	/**
	 * Holds the raw records, including note entries; list positions do not index this array, so
	 * clicks read healthData instead.
	 */
	private RecordFiveA[] healthItems;
	private ArrayList<HashMap<String,String>> healthData;
	
	private void startScan(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(M12_I01_HealthRoot.this,M12_I04_MedicalInfo.class);
		intent.putExtras(bundle);
		// Request code 1 is the one onActivityResult checks; any other code, or a result other
		// than RESULT_OK, shows nothing.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK && requestCode==1) {
			String errorMessage = data.getExtras().getString("errMsg");
			// An empty "errMsg" falls back to Err02's translated message, so both branches end
			// with a dialog.
			if (!"".equals(errorMessage)) {
				DialogHelper errorDialog = new DialogHelper(activityContext);
				errorDialog.showText(errorMessage);
			}else{
				DialogHelper errorDialog = new DialogHelper(activityContext);
				errorDialog.showText(RegUtils.translateErrorMessage(activityContext, "Err02", ""));
			}
		}
	}

	private void openHealthList(String hlID,String hlName){
		Bundle bundle = new Bundle();
		bundle.putString("HealthID", hlID);
		bundle.putString("title", hlName);
		Intent intent = new Intent(this,M12_I02_HealthList.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void loadHealthRoot(){
		final PhoneRegService service = new PhoneRegService();

	    progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
	    final Handler searchHandler = new Handler(){
	    		public void handleMessage(Message msg){
	   			progressDialog.dismiss();
	   			// Any non-empty error code stops here, before the data checks; a null code counts
	   			// as no error.
	   			if (service.errorCode!=null && ! service.errorCode.equals("")) {
					alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode,service.errorMessage));
		    	    return ;
	   			}
	   			// A null or empty record array shows Err02's text and leaves the list without an
	   			// adapter.
	   			if ( (healthItems==null) || (healthItems.length==0) ) {
	   				alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err02",""));
	    			return ;
	   			} 
	   			healthList.setAdapter(healthAdapter);
	   		    healthList.setTextFilterEnabled(true);
	    		}
	    };
        	
    	Thread searchThread = new Thread(){
    		public void run(){
    			healthItems  = service.getHealthRoot();
    			healthData = new ArrayList<HashMap<String,String>>();
    			if ((healthItems!=null)&& (!healthItems.equals(""))) {
    		    	for(int i=0;i<healthItems.length;i++){
    		    		if ( !healthItems[i].third.equals(getResources().getString(R.string.symbol_note)) ) {
        				HashMap<String,String> temp = new HashMap<String,String>();
        				temp.put("HealthID", healthItems[i].first);
	    				temp.put("HealthPreID", healthItems[i].second);
        				temp.put("HealthName", healthItems[i].third);
        				temp.put("HealthDir", healthItems[i].fourth);
        				temp.put("HealthSort", healthItems[i].fifth);
        				temp.put("Type", "0");
        				healthData.add(temp);
    		    		}
    				}
        			// Example: three records with one note give two Type "0" rows plus this Type
        			// "1" row, three rows in all; if every record is a note, no extra row is
        			// added.
        			if (healthData!=null && healthData.size()>0) {
            				HashMap<String,String> temp = new HashMap<String,String>();
            				temp.put("HealthName", getString(R.string.health_info_med));
            				temp.put("Type", "1");
            				healthData.add(temp);
					}
    			// Only HealthName is bound to the row view, so the appended row displays
    			// health_info_med's text.
    			healthAdapter = new SimpleAdapter(M12_I01_HealthRoot.this,healthData,
						  		R.layout.item_expandable_list_group, 
						  		new String[]{"HealthName"}, 
						  		new int[]{R.id.groupto});
    			}
    		// Sent even when healthItems is null, so the handler runs and dismisses the progress
    		// dialog in every case.
    		searchHandler.sendEmptyMessage(0);
        	}
    	};
    	
    	searchThread.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m12_i01_healthroot);
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.health_info);
		alertHelper = new DialogHelper(activityContext);		
		healthList      = (ListView)findViewById(R.id.lst_m12i01_healthlist);
		
		healthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (healthData!=null) {
					// Only the appended row lacks Type "0", so any other row goes to startScan.
					if ( ( (String) (healthData.get(position).get("Type"))).equals("0") ) {
						// Rows are read from the shown list, which skips note entries
						openHealthList(healthData.get(position).get("HealthID"), healthData.get(position).get("HealthName"));						
					}else{
						startScan();
					}
				}
			}
		});
		loadHealthRoot();
	}
}
