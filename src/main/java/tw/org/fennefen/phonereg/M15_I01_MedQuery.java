/*
 * Searches medicines by keyword. queryMedicine first validates the input, then calls the service
 * on a worker thread and builds a SimpleAdapter there. A Handler on the UI thread then attaches
 * the adapter to the list and reports errors. Codes other than empty or Err05 show a translated
 * message, and an empty result shows the Err06 message. Tapping a row opens CImageViewer with that
 * medicine's name and URL, read from the medicines array by list position, which matches because
 * medicineData is built in array order.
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

public class M15_I01_MedQuery extends ActivityParent implements View.OnClickListener
{
	private Button queryButton, backButton;
	private AutoCompleteTextView keywordInput;
	private ListView medicineList;

	private ProgressDialog progressDialog;

	/**
	 * Filled by the worker thread and read by the handler and the row click listener; null until
	 * the first search completes.
	 */
	RecordFiveB[] medicines;
	
	private ArrayList<HashMap<String, String>> medicineData;
	private SimpleAdapter medicineAdapter;

	private DialogHelper dialogHelper;

	private void queryMedicine()
	{
		boolean isCN=false;
		
		// 檢查關鍵字是否含有中文字
		for(int i=0;i<keywordInput.getText().toString().trim().length();i++ )
		{			
			// Each trimmed character is tested against the CJK ideograph range U+4E00 to U+9FA5;
			// one match is enough to set isCN.
			String patternStr="[\u4e00-\u9fa5]";		
			Pattern pattern =Pattern.compile(patternStr);
			String chK=keywordInput.getText().toString().trim().substring(i,i+1);
			Matcher matcher =pattern.matcher(chK);
			if (matcher.matches())
				isCN=true;			
		}
		
		// A keyword with no Chinese character needs at least three characters after trimming, so
		// "ab" is rejected while a single Chinese character passes.
		if (!isCN && (keywordInput.getText().toString().trim().length() < 3))
		{
			dialogHelper.showMessage(R.string.PleaseInpueMorethan3word);
			return;
		}
		
		final PhoneRegService service = new PhoneRegService();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The adapter is attached and the list shown before the error check, so the list
				// becomes visible even when an error dialog follows.
				medicineList.setVisibility(View.VISIBLE);
				medicineList.setAdapter(medicineAdapter);
				medicineList.setTextFilterEnabled(true);
				
				if (!service.errorCode.equals("") && !service.errorCode.equals("Err05"))
				{
					progressDialog.dismiss();
					dialogHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode,
							service.errorMessage));
					return;
				}
				else
				{
					progressDialog.dismiss();
					
					// An empty result uses Err06's message, unlike the other screens here, which
					// use Err05.
					if (medicines.length == 0) {
						dialogHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err06", ""));
					}
					progressDialog.dismiss();
				}
			}
		};

		new Thread()
		{
			@Override
			public void run()
			{
				// Sends the untrimmed text, while the length check above used the trimmed text.
				medicines = service.searchMedicine(keywordInput.getText().toString());
				
				medicineData = new ArrayList<HashMap<String, String>>();
				
				for (int i = 0; i < medicines.length; i++)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("medicineID", medicines[i].first);
					map.put("productName", medicines[i].second);
					map.put("scientificName", medicines[i].third);
					map.put("medicineName", medicines[i].fourth);
					map.put("contentUrl", medicines[i].fifth);
					medicineData.add(map);
				}

				// Binds scientificName, medicineName and productName, in that order, to the three
				// row text views; the id and URL stay in the map for no bound view.
				medicineAdapter = new SimpleAdapter(M15_I01_MedQuery.this, medicineData, R.layout.m15_i01_medquery_item,
						new String[] { "scientificName", "medicineName", "productName" }, new int[] {
								R.id.txt_m11i01_scientificName, R.id.txt_m11i01_chineseName, R.id.txt_m11i01_productName });
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_m11i01_back:
			finish();
			break;
		case R.id.btn_m11i01_query:
			queryMedicine();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m15_i01_medquery);
		
		dialogHelper = new DialogHelper(activityContext);

		queryButton = (Button) findViewById(R.id.btn_m11i01_query);
		queryButton.setOnClickListener(this);


		keywordInput = (AutoCompleteTextView) findViewById(R.id.edt_m11i01_keyword);

		medicineList = (ListView) findViewById(R.id.lst_m11i01_MedQuery);

		backButton = (Button) findViewById(R.id.btn_m11i01_back);
		backButton.setOnClickListener(this);

		medicineList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle bundle = new Bundle();
				bundle.putString("isURL", "Y");
				// The fourth field becomes the viewer's title and the fifth its URL, with isURL
				// set to Y.
				bundle.putString("title", medicines[position].fourth);
				bundle.putString("URL", medicines[position].fifth);
				
				Intent I = new Intent(M15_I01_MedQuery.this, CImageViewer.class);
				I.putExtras(bundle);
				startActivity(I);
			}
		});		
	}
}
