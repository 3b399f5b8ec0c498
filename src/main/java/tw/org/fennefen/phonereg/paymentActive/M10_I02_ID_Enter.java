/*
 * Collects an ID number and birthday for a payment query and opens M10_I03_Fee_List with them. The
 * values can be typed, picked from the saved family list through the autocomplete, or restored
 * from the last remembered entry. onCreate reads the hospital extras, wires the buttons to
 * onClick, fills the autocomplete from the serialized family map, and restores remembered values
 * from the "SaveUserData" preferences. birthdayQuery (sent to the query) and birthdayDisplay (the
 * shown text) are set together by the date picker, the family pick and the restore path. The scan
 * button asks for the camera first; onPermissionGranted then starts a QR scan, and
 * onActivityResult opens the fee list by clinic number.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.org.fennefen.phonereg.AutoCompleteAdapter;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;

public class M10_I02_ID_Enter extends PaymentActivityParent implements View.OnClickListener {
	
	/**
	 * Static, so it is shared by every instance and keeps its value between screens. It is set to
	 * "1" for a typed query and "2" before a scan, and queryPayment parses it with
	 * Integer.parseInt, so it must hold digits.
	 */
	public static String queryType;//用來判斷查詢類別

	/**
	 * Comes from the "HOSP_ID" extra and is forwarded to both the family list and the fee list.
	 */
	private String hospitalId;
	private String hospitalName;
	
	private tw.org.fennefen.phonereg.util.view.DialogHelper messageHelper;
	
	private Button backButton, birthdayButton,queryButton,paymentQueryButton,enterIdButton,scanButton;
	private TableRow tableRow;
	/**
	 * Birthday sent as the "Birthday" extra, e.g. "19960307" after a picker choice; onCreate
	 * resets it to empty.
	 */
	private String birthdayQuery;
	/**
	 * Birthday text as shown to the user, sent as "formatBirthday".
	 */
	private String birthdayDisplay;
	private boolean queryEnabled = false;
	
	private LinearLayout remindLayout,enterTypeLayout;
	private CheckBox remindCheckBox;
	/**
	 * remindDefault makes the remember box count as checked when no "RemindCheck" value has been
	 * saved yet.
	 */
	private Boolean remindChecked, remindDefault = true,remindFlag=false;
	
	//For Autocomplete
	private InstantAutoComplete idInput;
	/**
	 * Deserialized from the "myFamily" preference; its values are FamilyMember objects.
	 */
	private HashMap familyMap;
	private List<FamilyMember> familyMembers;
	
	//GestureDetector
	GestureDetector gestureDetector = null;
	
	private int requestType = 2;
	
	/**
	 * Opens the family list in "query" mode. FLAG_ACTIVITY_CLEAR_TOP reuses an instance of that
	 * list already in the task by finishing the activities above it.
	 */
	private void openFamilyList() {
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("fun","query");
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, M11_I02_My_Family_List.class);		
		startActivity(intent);
	}
	
	/**
	 * Turns a saved birthday like "民國85年3月7日" into "85,3,7", then pads it to "0850307" before
	 * passing it to toWesternDate; a saved "1996/03/07" becomes "19960307". Input that doesn't split
	 * into three parts leaves birthdayQuery unchanged. Non-numeric parts throw NumberFormatException.
	 */
	private void parseBirthday(String date) {
		// Both the ROC form and the slash form become comma-separated here, so a single split
		// handles either one.
		date = date.replace("/", ",").replace("民國", "")
						.replace("年", ",")
						.replace("月", ",")
						.replace("日", "");
    	String[] s = date.split(",");
    	if (s.length==3) {
    		// The "000" pattern gives a two-digit ROC year a leading zero, e.g. 85 to "085", while
    		// a four-digit year such as 1996 stays "1996". Parsing through Double also accepts
    		// parts like "85.0".
    		DecimalFormat myFormatter = new DecimalFormat("000");
    		String _year = myFormatter.format(Double.parseDouble(s[0])).toString();
    		myFormatter = new DecimalFormat("00");
    		String _month = myFormatter.format(Double.parseDouble(s[1])).toString();
    		String _day = myFormatter.format(Double.parseDouble(s[2])).toString();
    		String tmpDate = _year + _month + _day;
    		birthdayQuery = PaymentUtils.toWesternDate(tmpDate);
    	}
	}
	
    private void pickBirthday() {
		// The current birthdayQuery is passed so the picker can start from it. The picked text is
		// read with the "yyyy/MM/dd" pattern and rewritten as "yyyyMMdd", so "1996/03/07" gives a
		// query value of "19960307".
		RegUtils.PickerDialogs.showDatePicker(this, birthdayQuery, 
				new simonvt.net.holopicker.OnPickListener() {
					@Override
					public void onPick(int year, int month, String display) {
						// A null or empty display leaves both birthday fields and the button text
						// unchanged.
						if (display!=null && !display.equals("")) {
							birthdayDisplay = display;
							birthdayQuery = RegUtils.reformatDateWithWeekday(M10_I02_ID_Enter.this, display, "yyyy/MM/dd", "yyyyMMdd", 99);
		    				birthdayButton.setText(display);
						}
					}
				});
    }
	
	/**
	 * Checks the birthday button's text, not birthdayDisplay. The "Birthday" extra is the
	 * converted yyyyMMdd birthdayQuery, so "1996/03/07" is sent as "19960307".
	 */
	private void queryPayment() {
		// Validation stops at the first failure: an empty ID is reported before an empty birthday,
		// and no screen is opened.
		if (idInput.getText().toString().trim().length()==0) {
			messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputIDNumbers)));
			return;
		}
		if (birthdayButton.getText().toString().trim().length()==0) {
			messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputBirthday)));
			return;
		}
		Bundle b = new Bundle();
		b.putString("hospitalID", hospitalId);
		b.putString("hospitalName", hospitalName);
		b.putString("IDNumber", idInput.getText().toString().toUpperCase());
		b.putString("Birthday", birthdayQuery);
		b.putString("formatBirthday", birthdayDisplay);
		b.putInt("queryType", Integer.parseInt(queryType.toString()));
		
		Intent intent = new Intent(this, M10_I03_Fee_List.class);							        	
		intent.putExtras(b);
		startActivity(intent);
	}
	
	/**
	 * Clears the previous scan data first. When no network is available it shows the "Err01"
	 * message and stops; otherwise it launches the ZXing scanner on camera 0, limited to QR codes
	 * and with a locked orientation. The result returns through onActivityResult.
	 */
	private void startQrScan() {
		clearScanPrefs();
		if (!PaymentUtils.isNetworkAvailable(getApplicationContext())) {
			messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err01", ""));
			return;
		}
		
		com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats(java.util.Arrays.asList(new String [] {"QR_CODE"}));
		integrator.setCameraId(0);
		integrator.setOrientationLocked(true);
		integrator.initiateScan();
	}
	
	/**
	 * Empties the "myScanFile" preferences; commit writes them synchronously. This runs before
	 * each scan and when Back is pressed.
	 */
	private void clearScanPrefs() {
		SharedPreferences sps = this.getSharedPreferences("myScanFile", MODE_PRIVATE);   
		SharedPreferences.Editor sedit = sps.edit();
		try{
			sedit.clear();  
		}catch(Exception e)
		{e.printStackTrace();
		}
		sedit.commit();
	}
	
	/*
	 * Local keyboard's Enter key listener
	 */
	private class EnterKeyListener implements View.OnKeyListener {
    	@Override
    	public boolean onKey(View v, int keyCode, KeyEvent event) {
    		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
        			(keyCode == KeyEvent.KEYCODE_ENTER) ||
        				(keyCode == KeyEvent.KEYCODE_BACK)) {
        		// When the key matches, the field loses focus and the soft keyboard is hidden.
        		// Returning true consumes the event, so it goes no further.
        		idInput.clearFocus();
        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
        		return true;
        	}
    		return false;
    	}
	}	
	
	/**
	 * Reads the hex-serialized family map from "myFamilyFile", with a serialized empty map as the
	 * default. If deserializing throws, it falls back to an empty map. It then binds an
	 * AutoCompleteAdapter over the members to idInput and adds listeners that show the full list
	 * on focus and on deletion. It uses idInput and birthdayButton, so both views must already be
	 * assigned.
	 */
	@SuppressWarnings("unchecked")
	private void loadFamilyList() {
		SharedPreferences sharedPreferences = getSharedPreferences("myFamilyFile",MODE_PRIVATE);
		try{
			familyMap = (HashMap) HexSerializer.deserialize(sharedPreferences.getString("myFamily", HexSerializer.serialize(new HashMap())));	
		}catch(Exception e){e.printStackTrace(); familyMap = new HashMap();}
		
		List<String> values = new ArrayList<String>() ;
		// The order follows HashMap.values(), which has no defined order.
		familyMembers = new ArrayList<FamilyMember>(familyMap.values());
		for (int i=0; i<familyMembers.size(); i++) {
			values.add(familyMembers.get(i).name);
		}
		
		final AutoCompleteAdapter adapter = new AutoCompleteAdapter(familyMembers,getApplicationContext());
		idInput.setAdapter(adapter);
		// A threshold of 0 lets suggestions appear before anything is typed.
		idInput.setThreshold(0);
		
		idInput.setOnKeyListener(new EnterKeyListener());
    	idInput.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            }
    	});    	
    	idInput.addTextChangedListener(new TextWatcher() { 
			@Override
			public void afterTextChanged(Editable s) {
						
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				// after==0 means the edit only removes text, as when the field is cleared. The
				// adapter then shows every member instead of filtering.
				if (after==0)
					adapter.setShowAll(true);
				else adapter.setShowAll(false);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("","");
			}
		});
    	idInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView tv = (AutoCompleteTextView) v;
    			// Gaining focus opens the dropdown at once with every member listed.
    			if (hasFocus) {
    				adapter.setShowAll(true);
    				tv.showDropDown();
    			}			
			}
		});
    	
    	idInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long num) {
				// position indexes the adapter's (filtered) items, not familyMembers.
				FamilyMember member = (FamilyMember) arg0.getItemAtPosition(position);
				// Fills the ID and shows the member's birthday formatted with the "yyyy/MM/dd"
				// pattern. birthdayQuery takes the stored birthday exactly as saved.
				idInput.setText(member.idNumber);
				birthdayButton.setText(
						PaymentUtils.formatDateWithWeekday(getApplicationContext(), member.birthday,
								"yyyy/MM/dd", 99));
				birthdayDisplay = PaymentUtils.formatDateWithWeekday(getApplicationContext(), member.birthday,
						"yyyy/MM/dd", 99);
				birthdayQuery = member.birthday;
				idInput.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);								
			}    		
    	});
	}

    /**
     * Called after the camera request made by the scan button in onClick is granted.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        startQrScan();
    }	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
		// action is 1 for a returned intent with no action, which is read as a date result
		// carrying "DATE". It is 2 for a null intent or an action containing "SCAN", which is
		// handled as a barcode result. Any other action leaves 0, and nothing more happens.
		int action = 0;
		if (intent != null) {
			String mAction = intent.getAction();
			if (mAction == null) action = 1;
			else
			if (mAction.indexOf("SCAN") > -1) action = 2;
		} else action = 2;
		
		// parseActivityResult returns null when requestCode is not the scanner's, which leads to
		// the else branch in case 2.
		com.google.zxing.integration.android.IntentResult intentResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		
		switch (action) {
			case 1:
				if (resultCode==RESULT_OK) {
					Bundle b = intent.getExtras();
			    	birthdayQuery=b.getString("DATE").toString();    				
					Log.d("strBirthdayForQuery", birthdayQuery);
	    			birthdayButton.setText(birthdayQuery);  
				}
				birthdayButton.setEnabled(true);
				break;
			case 2:
				if (intentResult != null) {
					if (intentResult.getContents() != null && !intentResult.getContents().equals("")) {
						String strScanData = intentResult.getContents().toString();
						Bundle b = new Bundle();
						b.putString("hospitalID", hospitalId);
						b.putString("hospitalName", hospitalName);
						// A scan such as "A-12345" splits into two parts and opens the fee list
						// with clinic number "12345", an empty chart number, idType "1" and type
						// "S". Other shapes, such as "12345" or "A-", lead to the rescan message.
						String[] _scanData = strScanData.split("-");
			
						if (_scanData.length==2 && _scanData[1] != null && !_scanData[1].equals("")){
							b.putString("chartNo", "");
							b.putString("clinicNo", _scanData[1]);
							b.putString("idType", "1");
							b.putString("type", "S");
						
							Intent intent2 = new Intent(this, M10_I03_Fee_List.class);
							intent2.putExtras(b);
							startActivity(intent2);
						} else {
							messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseReScan)));
						}
					} else Toast.makeText(this, R.string.PaymentScanNothing, Toast.LENGTH_SHORT).show();
				} else {
					super.onActivityResult(requestCode, resultCode, intent);
				}
				break;
		}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_m10i02_Back:
				// Clears scan data before leaving, as startQrScan also does.
				clearScanPrefs();
				finish();
				break;
			case R.id.btn_m10i02_Birthday:
				pickBirthday();
				break;
			case R.id.btn_m10i02_query:
				queryType = "1";
				queryPayment();
				break;
				
			case R.id.btn_m10i02_payment_query:
				openFamilyList();
				break;
			case R.id.btnScanCode:	
				queryType = "2";
				permissionHelper.requestCamera(0);
				break;
			case R.id.cb_m10i02_Remind:
				 // Written to "SaveUserData", where the fee list decides whether to keep the ID and birthday.
				 remindChecked = ((CheckBox) v).isChecked()?true:false;
				 getSharedPreferences("SaveUserData", MODE_PRIVATE).edit().putBoolean("RemindCheck", remindChecked).commit();
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i02_id_enter);
		
		Bundle extras = getIntent().getExtras();
		birthdayDisplay = "";
		birthdayQuery = "";
		// Resets the static queryType, which may still hold "2" from an earlier scan.
		queryType = "1";

		hospitalId = extras.getString("HOSP_ID");
		hospitalName = extras.getString("HOSP_NAME");
		
		backButton = (Button) findViewById(R.id.btn_m10i02_Back);
		birthdayButton = (Button) findViewById(R.id.btn_m10i02_Birthday);
		queryButton = (Button) findViewById(R.id.btn_m10i02_query);
		paymentQueryButton = (Button) findViewById(R.id.btn_m10i02_payment_query);
		
		paymentQueryButton.setOnClickListener(this);
		enterIdButton = (Button) findViewById(R.id.btnEnterID);
		scanButton = (Button) findViewById(R.id.btnScanCode);
		
		backButton.setOnClickListener(this);
		birthdayButton.setOnClickListener(this);
		queryButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		
		idInput = (InstantAutoComplete) findViewById(R.id.at_m10i02_id_num);
		// The filters cap the ID at 10 characters and turn letters into capitals as they are
		// typed.
		idInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10), new InputFilter.AllCaps() });
		
		messageHelper = new tw.org.fennefen.phonereg.util.view.DialogHelper(this);
		loadFamilyList();
		
		tableRow = (TableRow) findViewById(R.id.tableRow2);
		remindLayout = (LinearLayout)findViewById(R.id.lin_m10i02_Remind);
		enterTypeLayout = (LinearLayout)findViewById(R.id.lin_m10i02_EnterType);
		remindCheckBox = (CheckBox) findViewById(R.id.cb_m10i02_Remind);
		remindCheckBox.setOnClickListener(this);
		

		SharedPreferences getPrefs = getSharedPreferences("SaveUserData", MODE_PRIVATE);
		remindChecked = getPrefs.getBoolean("RemindCheck", remindDefault);
		
		//讀取已儲存的緩存資料
		String lastIdNumber = getPrefs.getString("RemindIDNumber", "");
        String lastBirthday = getPrefs.getString("RemindBirthday","");
        
        // birthdayDisplay takes the saved text even when remembering is off. The ID, the button
        // text and birthdayQuery are restored only when RemindCheck is true.
        birthdayDisplay = lastBirthday;
        if (remindChecked) {
        	remindCheckBox.setChecked(remindChecked);
        	idInput.setText(lastIdNumber);
        	
        	if (lastBirthday.length() > 0) {
        		// Sets birthdayQuery from the saved text; the button shows that text unchanged.
        		parseBirthday(lastBirthday);
        		birthdayButton.setText(lastBirthday);
        	}
		}

	}
}
