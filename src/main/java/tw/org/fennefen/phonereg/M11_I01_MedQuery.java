/*
 * Searches medicines by keyword. The query button calls startScan, which validates the keyword,
 * then runs service.searchMedicine on a background thread and hands the results to a UI-thread
 * Handler. The worker builds row maps and a SimpleAdapter showing the scientific, Chinese and
 * product names; the handler attaches the adapter and shows Err06's message when the search
 * returns nothing. Tapping a row opens CImageViewer with "isURL" set to "Y", the record's fourth
 * field as title and its fifth as URL. The medicines array is shared by the worker, the handler
 * and the click listener.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.org.fennefen.phonereg.model.RecordFiveB;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M11_I01_MedQuery extends ActivityParent implements View.OnClickListener{
	private Button   queryButton;
	private Button   backButton;
	private ListView medicineList;
	private ProgressDialog progressDialog;
	private AutoCompleteTextView     keywordInput;
	private DialogHelper  alertHelper ;
	private SimpleAdapter medicineAdapter;
	private ArrayList<HashMap<String,String>> medicineData;
	/**
	 * Replaced by each query that passes validation; list positions index it directly because no
	 * records are filtered out.
	 */
	RecordFiveB[] medicines;
	private void startScan(){
		
		// A keyword containing a Chinese character may be shorter than three characters
		boolean check=false;
		// Walks the trimmed keyword one character at a time; check becomes true as soon as any
		// single character falls in the pattern's range.
		for (int i = 0 ;i < keywordInput.getText().toString().trim().length();i++) {
		   String letter = keywordInput.getText().toString().trim();
		   letter=letter.substring(i,i + 1);
		   // Each substring is one character long, so matches() succeeds only when that character
		   // lies in the bracketed range.
		   Pattern pat = Pattern.compile("[\u4e00-\u9fa5]");
		   Matcher mat=pat.matcher(letter);
		   boolean result = mat.matches();
			
		   if (result) {
			   check=true;
		   }
		   
		}
		if(check==false){
		// Example: "ab" has no matching character and a trimmed length of 2, so the message is
		// shown and no dialog or search starts; "abc" passes, and so does a single matching
		// character.
		if (keywordInput.getText().toString().trim().length()<3) {
			alertHelper.showMessage(R.string.PleaseInpueMorethan3word);
			return;
		}
		}
		
		final PhoneRegService service = new PhoneRegService();
		progressDialog =
                ProgressDialog.show(this, "", getString(R.string.loading), true);
		
		final Handler changeHandler = new Handler(){
			public void handleMessage(Message msg){
	     		 medicineList.setVisibility(View.VISIBLE);
	     		medicineList.setAdapter(medicineAdapter);
	     		medicineList.setTextFilterEnabled(true);
                 // An empty code and "Err05" both count as success; an empty result then shows
                 // Err06's text rather than Err05's.
                 if (service.errorCode.equals("")||service.errorCode.equals("Err05")) {
	    			    progressDialog.dismiss();
	    			    if (medicines.length==0) {
	    			    	alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err06", ""));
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
				// The keyword is sent as typed, untrimmed, while the length check above used the
				// trimmed text.
				medicines = service.searchMedicine(keywordInput.getText().toString());
				medicineData = new ArrayList<HashMap<String,String>>();
				for(int i=0;i<medicines.length;i++){
    				HashMap<String,String> temp = new HashMap<String,String>();
    				temp.put("medicineID", medicines[i].first);
    				temp.put("productName", medicines[i].second);
    				temp.put("scientificName", medicines[i].third);
    				temp.put("medicineName", medicines[i].fourth);
    				temp.put("contentUrl", medicines[i].fifth);
    				medicineData.add(temp);
				}
				
				// Only three keys are bound to the row views; medicineID and contentUrl stay in
				// the maps, and the click listener reads from medicines instead.
				medicineAdapter = new SimpleAdapter(M11_I01_MedQuery.this,medicineData,
						  R.layout.m11_i01_medquery_item,
						  new String[]{"scientificName","medicineName","productName"}, 
						  new int[]{R.id.txt_m11i01_scientificName,R.id.txt_m11i01_chineseName,
									R.id.txt_m11i01_productName});

				// Sent only after medicines and medicineAdapter are both assigned.
				changeHandler.sendEmptyMessage(0);
			}
		};
		changeThread.start();
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_m11i01_back:
		finish();
		break;
		case R.id.btn_m11i01_query:
			startScan();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i01_medquery);
		alertHelper = new DialogHelper(activityContext);
		queryButton     = (Button)  findViewById(R.id.btn_m11i01_query);
		keywordInput    = (AutoCompleteTextView)findViewById(R.id.edt_m11i01_keyword);
		medicineList    = (ListView)findViewById(R.id.lst_m11i01_MedQuery);
		backButton      = (Button)  findViewById(R.id.btn_m11i01_back);
		
		queryButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
		// Registered once in onCreate; it reads whatever medicines holds at the moment of the tap,
		// so it follows the latest query.
		medicineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				 Bundle medicineBundle = new Bundle();
				 medicineBundle.putString("isURL", "Y");
				 medicineBundle.putString("title", medicines[position].fourth);
				 medicineBundle.putString("URL", medicines[position].fifth);
				 Intent medicineIntent = new Intent(M11_I01_MedQuery.this,CImageViewer.class);
				 medicineIntent.putExtras(medicineBundle);
				 M11_I01_MedQuery.this.startActivity(medicineIntent);

			}
		});
		

	}
}
