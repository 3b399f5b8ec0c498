/*
 * Lists the symptom records stored for one hospital in a local SQLite database and lets the user
 * jump to a department's doctor list. onCreate reads the hospital id and name, wires the buttons
 * and lists, opens the database and then calls loadSymptoms, which fills symptoms and selects the
 * first entry. Tapping a symptom highlights it through the shared selectedPosition, shows its
 * symptom name in the title and records it in selectedIndex. The schedule button then opens
 * M03_I13_Reg_Doctor_List for that entry's department, and onDestroy closes the database.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.ThreeFieldRecordB;

public class M09_I11_Symption_Query extends Activity implements View.OnClickListener {

	private String hospitalId;
	private String hospitalName;	

  	private Button backButton;
  	private ListView symptomList;
  	private ListView detailList;
  	private TextView symptomTitle;
  	private Button scheduleButton;
    
	/**
	 * Starts as an empty array, so getCount returns 0 until a load finds rows. Each record holds
	 * the department id in first, the department name in second and the symptom name in third.
	 */
	private ThreeFieldRecordB[] symptoms = new ThreeFieldRecordB[0];
	private ThreeFieldRecordB[] details;
	/**
	 * Index of the symptom that the schedule button acts on. loadSymptoms sets it to 0, and each
	 * tap on the list updates it.
	 */
	private int selectedIndex;
	
	private SQLiteDatabase     database;
	private SymptomAdapter adapter;		
	private ArrayList<HashMap<String, String>> dbListdata;
	
	/**
	 * SymptomAdapter's setter writes this outer field, so the item listener and getView share the
	 * same highlighted row.
	 */
	private int selectedPosition = -1;//默认位置
	
	public final class SymptomHolder {
    	TextView   label;
    	ImageView arrow;
	}
	
	/**
	 * Shows each symptom's department name. The row at selectedPosition gets a white background,
	 * gray text and a visible arrow, and every other row gets the group background, white text and
	 * a hidden arrow. Both branches set all three, so reused views carry nothing over.
	 */
	private class SymptomAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
 
    	public SymptomAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
    	}

		public void setSelectedPosition(int position) {
		    selectedPosition = position;      
		}
		
		@Override
		public int getCount() {
			return symptoms.length;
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
		public View getView(final int position, View convertView, ViewGroup parent)  {
			SymptomHolder holder;
			
			if (convertView == null) {
		    	convertView = mInflater.inflate(R.layout.list_items_selector, null);
		    	holder = new SymptomHolder();
		    	holder.label = (TextView) convertView.findViewById(R.id.txtListItem);
		    	holder.arrow = (ImageView) convertView.findViewById(R.id.img_item_selector_arrow);
		    	convertView.setTag(holder);
			} else {
		    	holder = (SymptomHolder) convertView.getTag();
			}
	
			holder.label.setText(symptoms[position].second);
			if (position == selectedPosition) {
			    convertView.setBackgroundColor(getResources().getColor( R.color.colorWhite ));
			    holder.label.setTextColor(getResources().getColor( R.color.gray_text ));
			    holder.arrow.setVisibility(View.VISIBLE);
			} else {
			    convertView.setBackgroundColor(getResources().getColor( R.color.groupBackGround ));
			    holder.label.setTextColor(getResources().getColor( R.color.colorWhite ));
			    holder.arrow.setVisibility(View.GONE);
			}
	    
			return convertView;
		}
 
	}	

	private void openDivisionList(int pos) {		
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("DivNo", details[pos].first);
		bundle.putString("DivCName", details[pos].second);
				
		Intent intent =  new Intent(this, M03_I13_Reg_Doctor_List.class);
		
		intent.putExtras(bundle);					
	  	startActivity(intent);	
	}	
	
	/**
	 * Starts the doctor list for the department of the symptom at pos, passing the hospital id
	 * under the key hospitalID along with DivNo and DivCName.
	 */
	private void openSymptomDivisionList(int pos) {
		
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("DivNo", symptoms[pos].first);
		bundle.putString("DivCName", symptoms[pos].second);
		Intent intent =  new Intent(this, M03_I13_Reg_Doctor_List.class);	
		
		intent.putExtras(bundle);					
	  	startActivity(intent);
	}	
	
    /**
     * The query binds hospitalId as a parameter rather than concatenating it. symptoms stays
     * empty when the query returns no row, and the schedule button is then hidden.
     */
    public void loadSymptoms() {
    	String strSql = "select * from symption where hospitalID=? ";
    	Cursor cursor = database.rawQuery(strSql, new String[] { hospitalId }); 
    	
    	// moveToFirst fails on an empty result, which leaves symptoms as the empty array.
    	// Otherwise the loop reads getCount rows and advances the cursor once per record.
    	if (cursor.moveToFirst()) {

    		symptoms = new ThreeFieldRecordB[cursor.getCount()];

		    dbListdata = new ArrayList<HashMap<String, String>>();  
		    
		    for(int i=0; i< cursor.getCount(); i++) {
		    	ThreeFieldRecordB record = new ThreeFieldRecordB();
		    	record.third = cursor.getString(cursor.getColumnIndex("SymptionName"));
		    	record.first = cursor.getString(cursor.getColumnIndex("DeptId"));
		    	record.second = cursor.getString(cursor.getColumnIndex("DeptName"));
		    	
	            symptoms[i] = record;
	            
	            HashMap<String, String> maps = new HashMap<String, String>();  	
            	maps.put("symptoms", record.second);
            	dbListdata.add(maps);
	            		            
	            cursor.moveToNext();	
		    }
    	}
    	cursor.close();
        
        adapter = new SymptomAdapter(this);        
        symptomList.setAdapter(adapter);
        // Selection is set to the first row even when symptoms is empty. In that case getView is
        // never called, so nothing is highlighted.
        symptomList.setSelection(0);
        
        adapter.setSelectedPosition(0);
        
        if (symptoms.length > 0) symptomTitle.setText(symptoms[0].third);
        else scheduleButton.setVisibility(Button.GONE);
        selectedIndex = 0;
	}      
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		
		case R.id.btn_m09i11_back:
			finish();
			break;			
		
		// Opens the department of the last tapped symptom, or of the first one if none has been
		// tapped since loading.
		case R.id.btn_m09i11_schedule:
			
			openSymptomDivisionList(selectedIndex);
			break;			
			
		default:
			break;
		}		
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m09_i11_symptom_query);	
    	    	
    	Bundle bundle = this.getIntent().getExtras();			
		// The incoming hospital id arrives under the key hospital, and it filters the symptom
		// query.
		hospitalId = bundle.getString("hospital");        	    	 
		hospitalName = bundle.getString("hospitalName");        	    	 
    	
    	backButton = (Button) findViewById(R.id.btn_m09i11_back);
    	symptomList = (ListView) findViewById(R.id.lst_m09i11_stmptiom);    	
    	detailList = (ListView) findViewById(R.id.lst_m09i11_stmptiom_detail);    	
    	symptomTitle = (TextView)findViewById(R.id.txt_m09_i11_symption);
    	
    	scheduleButton = (Button)findViewById(R.id.btn_m09i11_schedule);
    	
    	scheduleButton.setOnClickListener(this);
        symptomList.setOnItemClickListener(  
                new AdapterView.OnItemClickListener() {    
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {  
                    	adapter.setSelectedPosition(position);
                    	// Setting the adapter again makes the list redraw every row, which clears
                    	// the old highlight and draws the new one.
                    	symptomList.setAdapter(adapter); 
                    	symptomTitle.setText(symptoms[position].third);
                    	// hide the schedule button when the symptom has no department
                    	if (symptoms[position].first.toString().equals("")) {
                    		scheduleButton.setVisibility(Button.GONE);
                    	} else {
                    		scheduleButton.setVisibility(Button.VISIBLE);
                    	}                    		
                    	symptomList.setSelection(position);
                    	selectedIndex = position;
                    }    
                }  
            );        
        
        detailList.setOnItemClickListener(  
                new AdapterView.OnItemClickListener() {    
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {  
                    	openDivisionList(position);
                    }    
                }  
            );
        
    	// The database must be open before loadSymptoms runs, since that method queries it.
    	database = SQLiteDatabase.openOrCreateDatabase( "/data/data/tw.org.fennefen.phonereg/database/Hospital.db",null);    	
    	backButton.setOnClickListener(this);
    	 
    	loadSymptoms();
    }        

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate before the activity is torn down.
        database.close();
        super.onDestroy();
    }
}
