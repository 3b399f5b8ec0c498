/*
 * Lets the user choose whether to receive mail, pick a city and district from a bundled SQLite
 * database, enter an address, and return these as the activity result. onCreate reads the previous
 * choice from the extras, loads the fee notice through a thread and Handler, fills the city
 * spinner and then the district spinner, and restores the earlier selection when a "MailAddress"
 * extra is present. Selecting a city reloads its districts. Save checks the input and returns
 * Checked, Zip, MailAddress, serviceFee and both spinner positions. Back returns only Checked, and
 * only when mailing is off.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.paymentActive.data.PaymentApiClient;
import tw.org.fennefen.phonereg.paymentActive.data.StatusRecord;

public class M10_I04_Address extends FragmentActivity implements View.OnClickListener {

	private EditText addressInput;
	private Button backButton;
	private TextView mailNoticeView;
	private Button saveButton;
	private ToggleButton mailToggle;
	private LinearLayout mailLayout;
	private Spinner citySpinner;
	private Spinner divSpinner;
	
	private String[] cityIds;
	private String[] cityNames;
	private String[] divIds;
	private String[] divNames;
	/**
	 * Spinner positions are kept as strings and parsed with Integer.valueOf, so they must be
	 * numeric whenever MailAddress is supplied.
	 */
	private String cityPosition;
	private String divPosition; 
	private String hospitalId;
	
	private ProgressDialog dialog;
	
	private String mailAddress;
	/**
	 * Holds "true" or "false" to match the toggle, and is returned as "Checked".
	 */
	private String checked;
	
	/**
	 * rec.code is shown in the fee notice and returned as "serviceFee".
	 */
	private StatusRecord rec;
	
	@Override
	public void onClick(View v) {	
		switch (v.getId()) {	
			case R.id.btn_m10i04_back:
				// With mailing off, Back returns RESULT_OK and Checked "false". With mailing on,
				// no result is set, so the caller receives the default canceled result.
				if(checked.equalsIgnoreCase("false")){
					Intent i = new Intent(this, this.getClass());
					Bundle b = new Bundle();
					b.putString("Checked",checked);
					i.putExtras(b);
	        		setResult(RESULT_OK,i);
				}
				finish();
				break;
			case R.id.btn_m10i04_save:
				saveAddress();
				break;
				
			case R.id.tb_m10i04_mail:
				updateMailLayout();
				break;
		}
	}
	
	/**
	 * The toggle state sets checked and shows or hides both the address area and the save button.
	 */
	private void updateMailLayout() {
		if(mailToggle.isChecked()){
			checked = "true";
			mailLayout.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
		}else{
			checked = "false";
			mailLayout.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there and can touch views. It dismisses the
	 * dialog opened by loadFeeAsync, which must already be assigned, and writes rec.code into the
	 * notice.
	 */
	private Handler feeHander = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		dialog.dismiss();
    		mailNoticeView.setText("#需加收行政處理與郵寄掛號費"+rec.code+"元");
    	}
    };
	
    private void loadFeeAsync() {
		new PaymentApiClient();
		// The progress dialog is assigned before the thread starts, so the handler always finds
		// it.
		dialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
		
		Thread thread = new Thread() {
    		@Override
    		public void run() {
    			feeHander.sendEmptyMessage(0);
    		}
    	};
    	thread.start();
	}
    
	private void saveAddress() {
		// City position 0 counts as no city chosen. These checks apply only while mailing is on,
		// and the city check comes before the empty-address check.
		if (mailToggle.isChecked() && citySpinner.getSelectedItemPosition()==0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(M10_I04_Address.this);				
			dialog.setMessage(R.string.PaymentPleaseSelectCity);   		
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                   		
				@Override
				public void onClick(DialogInterface dialog, int which) { 
				}                  		
			});	
			dialog.create();
			dialog.show();	
			return;
		}		
		
		if (mailToggle.isChecked() && addressInput.getText().toString().trim().length()==0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(M10_I04_Address.this);				
			dialog.setMessage(R.string.PaymentPleaseInputAddress);   		
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                   		
				@Override
				public void onClick(DialogInterface dialog, int which) { 
				}                  		
			});	
			dialog.create();
			dialog.show();	
			return;
		}
		
		Intent i = new Intent(this, this.getClass());//getClass ()在Android中表示取得該類別的物件；this表示此類別本身
		Bundle b = new Bundle();
		b.putString("Checked",checked);
		// Zip is the div_id at the selected district position, taken from divIds as filled by the
		// last loadDivisions.
		b.putString("Zip",divIds[divSpinner.getSelectedItemPosition()]);
		b.putString("MailAddress",addressInput.getText().toString().trim());
		b.putString("serviceFee", rec.code);
		b.putString("CityPosition", String.valueOf(citySpinner.getSelectedItemPosition()));
		b.putString("CityDivPosition", String.valueOf(divSpinner.getSelectedItemPosition()));
		i.putExtras(b);
		setResult(RESULT_OK,i);
		finish();			
	}
	
	/*
	 * pay.db comes with the assets and is copied beside the other databases when absent
	 */
	private String payDb() {
		// Uses a fixed path. When the file is missing it is copied from the assets in 1024-byte
		// chunks. If copying throws, the error is printed and the same path is still returned.
		File f = new File("/data/data/tw.org.fennefen.phonereg/database/pay.db");
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			try {
				InputStream myInput = getAssets().open("pay.db");
				OutputStream myOutput = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.close();
				myInput.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return f.getPath();
	}

	/*
	 * Change the post code by city selected
	 */	
	private void loadDivisions() {
		// The query uses the city id at the city spinner's current position. The database is
		// opened again on each call.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(payDb(), null);
		Cursor c = db.rawQuery("select div_id,city_id,div_name from city_divition where city_id=?",
					new String[] { cityIds[citySpinner.getSelectedItemPosition()] });
		int i = 0;
		// With no rows, both arrays stay empty and the district spinner gets an empty adapter.
		divIds = new String[0];
		divNames = new String[0];
		if (c.moveToFirst()) {
			divIds = new String[c.getCount()];
			divNames = new String[c.getCount()];
			do {
				divIds[i] = c.getString(c.getColumnIndex("div_id"));
				divNames[i] = c.getString(c.getColumnIndex("div_name"));
				i++;
			} while (c.moveToNext());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, divNames);//設定一個 ArrayAdapter物件
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//setDropDownViewResource 設定陣列內容，選項內顯示的每一行資料格式。
		divSpinner.setPrompt(getString(R.string.PaymentCitydivition));//Spinner 標題
		divSpinner.setAdapter(adapter);//將 adapter 指定給你的 Spinner 物件實體
	}
	
	private void loadCities() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(payDb(), null);
		// Reads every city row in the order the database returns it; index 0 of cityIds lines up
		// with spinner position 0.
		Cursor c = db.rawQuery("select city_id,city_name from city", null);
		int i = 0;
		cityIds = new String[0];
		cityNames = new String[0];
		if (c.moveToFirst()) {
			cityIds = new String[c.getCount()];
			cityNames = new String[c.getCount()];
			do {
				cityIds[i] = c.getString(c.getColumnIndex("city_id"));
				cityNames[i] = c.getString(c.getColumnIndex("city_name"));
				i++;
			} while (c.moveToNext());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, cityNames);//設定一個 ArrayAdapter物件
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//setDropDownViewResource 設定陣列內容，選項內顯示的每一行資料格式。
		citySpinner.setPrompt(getString(R.string.PaymentCity));//Spinner 標題
		citySpinner.setAdapter(adapter);//將 adapter 指定給你的 Spinner 物件實體
	}
	
	/**
	 * Cities must load first because loadDivisions reads the city spinner's selection.
	 */
	private void loadSpinners() {
		loadCities();
		loadDivisions();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i04_address);
		
		Bundle extras = getIntent().getExtras();
		hospitalId = extras.getString("hospitalID");
		cityPosition = extras.getString("CityPosition");
		divPosition = extras.getString("CityDivPosition");
		mailAddress = extras.getString("MailAddress");
		addressInput = (EditText) findViewById(R.id.edt_m10i04_address);
		mailNoticeView = (TextView) findViewById(R.id.tv_m10i04_mailNotice);
		backButton = (Button) findViewById(R.id.btn_m10i04_back);
		backButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.btn_m10i04_save);
		saveButton.setOnClickListener(this);
		citySpinner = (Spinner) findViewById(R.id.cmb_m10i04_city);
		divSpinner = (Spinner) findViewById(R.id.cmb_m10i04_citydivition);
		mailLayout = (LinearLayout) findViewById(R.id.ll_m10i04_LL1);
		mailToggle =(ToggleButton) (Button)findViewById(R.id.tb_m10i04_mail);
		mailToggle.setOnClickListener(this);
		
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> item, View v, int position, long id) {
				// The districts are reloaded before any selection is made, so setSelection indexes
				// the new city's list.
				loadDivisions();
				// The saved city keeps its saved district; another city starts at its first district.
				if (mailAddress != null && String.valueOf(position).equals(cityPosition)) {
					divSpinner.setSelection(Integer.valueOf(divPosition));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> item) {
			}
		});
		
		// rec must exist before loadFeeAsync, because its handler reads rec.code.
		rec = new StatusRecord();
		loadFeeAsync();
		loadSpinners();
		
		if(mailAddress != null){
			checked = "true";
			mailToggle.setChecked(true);
			updateMailLayout();
			// Changing the city selection later fires onItemSelected. That reloads the districts
			// and selects divPosition again, because the position matches cityPosition.
			citySpinner.setSelection(Integer.valueOf(cityPosition));
			divSpinner.setSelection(Integer.valueOf(divPosition));
			addressInput.setText(mailAddress.trim());
		}else{
			checked = "false";
		}		
	}
}
